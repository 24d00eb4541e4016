/*
 * Unit checks of EBDic's static helpers on hand-built inputs. They cover notebook extras read from
 * a cursor row, web-search labels, orders saved to and read from file, the search list adapter,
 * alternate spellings and gesture map parsing, as well as hit label parsing and word emphasis.
 * orderSavedThenRead replaces EBDic.dicInfos and EBDic.mDicOrderList, and gestureMapsAndHitEntry
 * rewrites EBDic.gesture_index_map.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of EBDic's helpers that the notebook, the web search and the orders rest on. */
@RunWith(RobolectricTestRunner.class)
public class EBDicHelpersTest {

    static MatrixCursor row(String extra) {
        // Builds a one-row cursor with the notebook's columns, where only extra varies;
        // moveToFirst puts getExtra on that row.
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "word", "created", "page", "offset", "dicname", "keyword", "extra"});
        c.addRow(new Object[] {1L, "w", 0L, -2, -1, "d", "k", extra});
        c.moveToFirst();
        return c;
    }

    @Test
    public void notebookExtraRoundTrip() {
        // The text holds "=", "&" and "%", the characters that separate and escape key=value pairs
        // in the extra, so the round trip shows encodeNote escapes them.
        String content = "a=b & c%d 100% <b>漢字</b>";
        String kanji = "漢字&かな";
        String extra = "content=" + EBDic.encodeNote(content) + "&kanji=" + EBDic.encodeNote(kanji) + "&check=true";
        MatrixCursor c = row(extra);
        assertEquals(content, EBDic.decodeNote(EBDic.getExtra("content", c)));
        assertEquals(kanji, EBDic.decodeNote(EBDic.getExtra("kanji", c)));
        assertEquals("true", EBDic.getExtra("check", c));
        assertNull(EBDic.getExtra("highlight", c));
        // plain text is stored as it is (the notebook shows the encoded kanji in titles)
        assertEquals("漢字", EBDic.encodeNote("漢字"));

        // With a null base string, setExtra reads the current extra from the cursor and changes
        // only "check", so kanji survives.
        String updated = EBDic.setExtra(null, "check", "false", c);
        assertEquals(kanji, EBDic.decodeNote(EBDic.getExtra("kanji", row(updated))));
        assertEquals("false", EBDic.getExtra("check", row(updated)));
        // With a string and no cursor a new key is appended; a null value, as on the next call,
        // removes the key.
        updated = EBDic.setExtra(updated, "tagLevel", "2", null);
        assertEquals("2", EBDic.getExtra("tagLevel", row(updated)));
        updated = EBDic.setExtra(updated, "content", null, null);
        assertNull(EBDic.getExtra("content", row(updated)));
        // An empty base string gives just "key=value" with no leading "&".
        assertEquals("check=false", EBDic.setExtra("", "check", "false", null));
    }

    @Test
    public void webSiteLabelRoundTrip() {
        // The values hold ":" and ">", which would break both the [^>]* match and the split on
        // ":". Getting exactly three fields back shows encodeWebSite removes them.
        String url = "https://example.org/search?q=%s&x=1";
        String name = "Site: <one>";
        String keyword = "a:b>c";
        // as the service writes a web-search row and reads it back
        String label = "<!--website " + EBDic.encodeWebSite(url) + ":" + EBDic.encodeWebSite(name) + ":"
                + EBDic.encodeWebSite(keyword) + "--><ref -4:-1:-1>";
        Matcher m = Pattern.compile("<!--website ([^>]*)-->").matcher(label);
        m.find();
        String[] k2 = m.group(1).split(":");
        assertEquals(3, k2.length);
        assertEquals(url, EBDic.decodeWebSite(k2[0]));
        assertEquals(name, EBDic.decodeWebSite(k2[1]));
        assertEquals(keyword, EBDic.decodeWebSite(k2[2]));
    }

    static EBDic.DicInfo book(String name, int type, int id) {
        EBDic.DicInfo d = new EBDic.DicInfo();
        d.name = name;
        d.type = type;
        d.id = id;
        // Every book gets size 3, which shows up as ":3" in the saved info string.
        d.paragrah_size = 3;
        return d;
    }

    @Test
    public void orderSavedThenRead() {
        Context ctx = RuntimeEnvironment.getApplication();
        EBDic.dicInfos = new EBDic.DicInfo[] {book("Alpha", 1, 11), book("Beta", 1, 12), book("Gamma", 0, 0)};
        EBDic.mDicOrderList = null;
        // No order file exists yet, so the read returns null rather than an empty list.
        assertNull(EBDic.dicOrder_getListsFromFile(ctx));

        ArrayList<String> dics = new ArrayList<String>(Arrays.asList("Gamma", "Alpha", "Beta"));
        ArrayList<Boolean> sels = new ArrayList<Boolean>(Arrays.asList(true, false, true));
        ArrayList<Integer> idx = new ArrayList<Integer>(Arrays.asList(2, 0, 1));
        EBDic.dicOrder_add(ctx, "Mine", dics, sels, idx, true);
        EBDic.dicOrder_add(ctx, "Other", dics, sels, idx, true);
        EBDic.dicOrder_delete(ctx, "Other", true);

        // Clears the in-memory list so the next read comes from the file.
        EBDic.mDicOrderList = null;
        List<DicOrder> read = EBDic.dicOrder_getListsFromFile(ctx);
        assertEquals(1, read.size());
        DicOrder order = read.get(0);
        assertEquals("Mine", order.getName());
        assertEquals(dics, order.getDics());
        assertEquals(sels, order.getSelections());
        // Types follow the saved order: Gamma is type 0, while Alpha and Beta are type 1.
        assertEquals(Arrays.asList(0, 1, 1), order.getTypes());
        // One id:size pair per book in saved order: Gamma 0:3, Alpha 11:3, Beta 12:3.
        assertEquals("0:3,11:3,12:3", order.getInfosString());

        EBDic.mDicOrderList = new ArrayList<DicOrder>(read);
        assertEquals(true, EBDic.dicOrder_checkName("Mine"));
        // Gamma is found at 2, its position in dicInfos. Beta is found at 1 with -1 as the second
        // argument, while 1 with 99 matches nothing and gives -1.
        assertEquals(2, EBDic.getDicIndex("Gamma", 0, 0));
        assertEquals(1, EBDic.getDicIndex("Beta", -1, 0));
        assertEquals(-1, EBDic.getDicIndex("Beta", 1, 99));
    }

    @Test
    public void searchListShowsLabels() {
        Context ctx = RuntimeEnvironment.getApplication();
        String[] items = {"<font color=#f77400> Dic </font> apple<ref 0:0:0>", "<font color=#f77400> Dic </font> apply<ref 1:0:0>"};
        EBDic.SearchListAdapter<String> adapter = new EBDic.SearchListAdapter<String>(ctx,
                android.R.layout.simple_list_item_1, items, 0).setListIndex(0).setMainList(true);
        assertEquals(2, adapter.getCount());
        assertEquals(items[1], adapter.getItem(1));
        android.widget.TextView tv = (android.widget.TextView) adapter.getView(1, null, new android.widget.ListView(ctx));
        // The adapter drops the font tag and the ref marker and shows only "Dic apply".
        assertEquals("Dic apply", tv.getText().toString());
        adapter.setObjects(new String[] {"x"});
        assertEquals(1, adapter.getCount());
    }

    @Test
    public void alternateSpelling() throws Exception {
        // The bundled database is copied to a temp file so the test never writes to the asset
        // itself; the path is relative to the module folder the tests run in.
        java.io.File f = java.io.File.createTempFile("alternate", ".db");
        java.nio.file.Files.copy(new java.io.File("src/main/assets/alternate.db").toPath(), f.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        DbAlternateAdapter db = new DbAlternateAdapter(RuntimeEnvironment.getApplication());
        db.openfullPathDB(f.getAbsolutePath());
        // A spelling found in the table comes back replaced, while a word with no entry comes back
        // unchanged.
        assertEquals("\u9ad8\u6a4b", EBDic.AlternateSearchWord("\u9ad9\u6a4b", db));
        assertEquals("word", EBDic.AlternateSearchWord("word", db));
        db.close();
    }

    @Test
    public void gestureMapsAndHitEntry() {
        // Ten comma-separated values; value 1 (3) lands at [0][1] and value 4 (4) at [2][0].
        EBDic.setGestrueIndexMap("0,3,0,0,4,0,0,0,0,0", 0);
        assertEquals(3, EBDic.gesture_index_map[0][1]);
        assertEquals(4, EBDic.gesture_index_map[2][0]);
        assertEquals("0,0,0,0,0,0,0,0,0,0", EBDic.getGestureDefaultPrefString(1));

        String[] words = {"", ""};
        // words[0] receives the reading before the bracket and words[1] the first spelling inside
        // it, while the return value holds every spelling split at the bracket's separator.
        String[] kanjis = EBDic.parseHitEntry("<font color=#f77400> Dic </font> かんじ【漢字・感じ】<ref 1:0:0>", words);
        assertEquals("かんじ", words[0]);
        assertEquals("漢字", words[1]);
        assertEquals(Arrays.asList("漢字", "感じ"), Arrays.asList(kanjis));
        // Matches ignore case and stay within text between tags, so both "Word" and "word" are
        // coloured; "amp" inside the entity &amp; is left alone, while the standalone "amp" is
        // coloured.
        assertEquals("<b><font color=#f77400>Word</font>s</b> <i><font color=#f77400>word</font></i> &amp;",
                EBDic.EmphasizeSearchWord("<b>Words</b> <i>word</i> &amp;", "word", 0xF77400, 0, 1, -1));
        assertEquals("a &amp; <font color=#f77400>amp</font>", EBDic.EmphasizeSearchWord("a &amp; amp", "amp", 0xF77400, 0, 1, -1));
    }
}
