/*
 * Tests that drive DbAdapter and DbHistoryAdapter directly, together with EBDic's static helpers,
 * on database files under the app's data directory. word() builds an EB_Position whose label
 * follows the notebook format "<font color=#f77400> dictionary </font> keyword<ref page:0:0>". In
 * these tests, adding an entry that is already present returns -2 instead of a row id, whether
 * through exportCustomWord, copyDBWord or create2. Per-row data sits in one extra column as &
 * separated key=value pairs, read with getExtra and changed with updateNoteExtra; the test opens a
 * new cursor after each update. The last test writes a version 1 history file by hand and opens it
 * with the adapter.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The notebook (DbAdapter) and the search history (DbHistoryAdapter), used as the app uses them. */
@RunWith(RobolectricTestRunner.class)
public class NotebookTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private static EBDic.EB_Position word(String keyword, int page) {
        EBDic.EB_Position addw = new EBDic.EB_Position();
        addw.word = "<font color=#f77400> Sample English Dictionary </font> " + keyword + "<ref " + page + ":0:0>";
        addw.page = page;
        addw.offset = 0;
        addw.dicname = "Sample English Dictionary";
        addw.keyword = keyword;
        return addw;
    }

    /**
     * Asserts that the notebook holds exactly one row and moves the cursor onto it.
     */
    private static Cursor only(DbAdapter db) {
        Cursor c = db.getall();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        return c;
    }

    @Test
    public void wordsAndCustomWordsAreAddedTaggedAndHighlighted() {
        DbAdapter db = new DbAdapter(ctx);
        db.open("word.db");
        // a dictionary word, added tagged as the service adds words (exportCustomWord)
        long apple = EBDic.exportCustomWord(db, ctx, true, 0, 5, null, null, null, 0, word("apple", 0));
        // A non-negative id means the word was added; adding the same word again returns -2.
        assertTrue(apple >= 0);
        assertEquals(-2, EBDic.exportCustomWord(db, ctx, true, 0, 5, null, null, null, 0, word("apple", 0)));
        // a custom word in the service's editCustomWord form: page -2, text kept as HTML in content=
        String label = "<font color=#f77400> " + EBDic.custom_word_heading + " </font> kumo<ref -2:-2:-1>";
        // Page -2 marks a custom word; its text is turned into HTML and then encoded before it is
        // stored in content=.
        long kumo = db.create(label, -2, -2, EBDic.custom_word_heading, "kumo",
                "content=" + EBDic.encodeNote(EncodingUtil.textToHtml("cloud & sky")), true);
        assertTrue(kumo > apple);

        Cursor c = db.get(kumo);
        // Decoding and then converting from HTML gives back the original text, "&" included.
        assertEquals("cloud & sky", EncodingUtil.htmlToText(EBDic.decodeNote(EBDic.getExtra("content", c))));
        c.close();
        // Only one row is checked at this point; the custom word counts only after check=true is
        // set below.
        c = db.getCheckedAll();
        assertEquals(1, c.getCount());
        c.close();

        // tag the custom word at level 2, as the notebook's tag buttons do
        c = db.get(kumo);
        EBDic.updateNoteExtra("check", "true", db, c);
        c.close();
        c = db.get(kumo);
        EBDic.updateNoteExtra("tagLevel", "2", db, c);
        c.close();
        c = db.getCheckedAll();
        assertEquals(2, c.getCount());
        c.close();
        // getChecked(2) returns only rows with tagLevel 2, which here is kumo alone.
        c = db.getChecked(2);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(kumo, c.getLong(0));
        c.close();

        // highlight notes on the word, as updateNotebookHighlight stores them
        c = db.get(apple);
        // The highlight value is encoded as a whole; getNotebookHighlight splits it into a map
        // keyed by n1 and n2 and a sorted list of two pairs.
        EBDic.updateNoteExtra("highlight", EBDic.encodeNote("type:textContent|n1|n2"), db, c);
        c.close();
        c = db.get(apple);
        HashMap<String, String[]> map = new HashMap<String, String[]>();
        List<EBDic.NotePair> sorted = new ArrayList<EBDic.NotePair>();
        EBDic.getNotebookHighlight(0, c, map, sorted);
        assertEquals(2, sorted.size());
        assertTrue(map.containsKey("n1") && map.containsKey("n2"));
        // Writing the highlight leaves the row's check key in place.
        assertEquals("true", EBDic.getExtra("check", c));
        c.close();
        db.close();
    }

    @Test
    public void wordsMoveAndCopyBetweenNotebooksAndAreDeleted() {
        DbAdapter db = new DbAdapter(ctx);
        db.open("word.db");
        DbAdapter other = new DbAdapter(ctx);
        other.open("other.db");
        long apple = db.create(word("apple", 0), false);
        long band = db.create(word("band", 3), false);

        // copy (CaptureCopyWord): the source keeps it, a second copy is a duplicate
        Cursor c = db.get(apple);
        assertTrue(EBDic.copyDBWord(c, other, false) >= 0);
        // The copy is still in the other notebook, so copying again returns -2, and the source
        // keeps both its rows.
        assertEquals(-2, EBDic.copyDBWord(c, other, false));
        c.close();
        assertEquals(2, db.getall().getCount());
        // move (CaptureMoveWord): copy, then delete from the source
        c = db.get(band);
        assertTrue(EBDic.copyDBWord(c, other, false) >= 0);
        c.close();
        // A delete returns true the first time and false once the row is gone.
        assertTrue(db.delete(band));
        assertFalse(db.delete(band));

        assertEquals("apple", only(db).getString(6));
        c = other.getallasc(0);
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("band", c.getString(6));
        // Column 3 keeps the page number, 3, across the copy.
        assertEquals(3, c.getInt(3));
        c.close();
        // Opening other.db created the file under the data directory.
        assertTrue(new File(EBDic.getDataEBDicDir(ctx) + "/data/other.db").exists());
        db.close();
        other.close();
    }

    @Test
    public void importedSearchWordsKeepAQuotedTitleOnce() {
        DbAdapter db = new DbAdapter(ctx);
        db.open("word.db");
        // The blank word " " is skipped, so the call returns 1. Quotes in the word and in the
        // title are stored literally, the colour 0xff0000 becomes #ff0000, the kanji x is added in
        // 【】 and kept as kanji=x, and page -3 is used.
        assertEquals(1, db.createSearchWords(Arrays.asList("it's", " "), "a'b", 0xff0000, true,
                Arrays.asList("x", ""), true));
        Cursor c = db.getallasc(0);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("a'b", c.getString(5));
        assertEquals("<font color=#ff0000> a'b </font> it's【x】<ref -3:-1:-1>", c.getString(1));
        assertEquals("it's", c.getString(6));
        assertEquals("kanji=x", c.getString(7));
        c.close();
        db.close();
    }

    @Test
    public void searchHistoryAndPositionHistoryOnANewFile() {
        DbHistoryAdapter h = new DbHistoryAdapter(ctx);
        h.openfullPathDB(EBDic.getDataEBDicDir(ctx) + "/data/history.dat");
        h.create("apple");
        h.create("band");
        // addHistoryWordEXE: an old entry of the word is deleted, so it comes back as the newest
        Cursor old = h.get("apple");
        assertTrue(h.delete(old.getLong(0)));
        old.close();
        h.create("apple");
        // Rows come back newest first, so the re-added apple is the first row.
        Cursor c = h.getall();
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("apple", c.getString(1));
        c.close();

        EBDic.EB_Position pos = word("band", 3);
        // create2 writes to the position history; adding the same position again returns -2, and
        // update2 changes the keyword in column 6 to "bands".
        long id = h.create2(pos);
        assertTrue(id >= 0);
        assertEquals(-2, h.create2(pos));
        assertTrue(h.update2(id, pos.word, 1L, 3, 0, pos.dicname, "bands"));
        c = h.get2(id);
        assertEquals("bands", c.getString(6));
        c.close();
        assertTrue(h.delete2(id));
        assertEquals(0, h.getall2().getCount());
        h.close();
    }

    @Test
    public void versionOneHistoryFileKeepsItsWordsAndGainsPositionHistory() {
        String path = EBDic.getDataEBDicDir(ctx) + "/data/history.dat";
        // A version 1 file holds only the search_history table, with one word in it.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("create table search_history(_id INTEGER PRIMARY KEY,word TEXT,created INTEGER);");
        v1.execSQL("Create Index word_index ON search_history(word);");
        v1.execSQL("insert into search_history(word, created) values('apple', 1)");
        v1.setVersion(1);
        v1.close();

        DbHistoryAdapter h = new DbHistoryAdapter(ctx);
        h.openfullPathDB(path);
        Cursor c = h.getall();
        assertEquals(1, c.getCount());
        c.close();
        // After opening, the position history can be written, and the old apple row is still
        // there.
        assertTrue(h.create2(word("apple", 0)) >= 0);
        assertEquals(1, h.getall2().getCount());
        h.close();
    }
}
