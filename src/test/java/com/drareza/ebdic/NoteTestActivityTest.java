/*
 * Tests of NoteTestActivity, opened the way a user opens it from EBDic's options menu, with
 * word.db as the current notebook. The activity keeps its row, cursor position, range and mode in
 * static fields, so setUp resets them, and the range size is saved and restored around each test.
 * Rows are written through a DbAdapter the test holds open. The counters the activity keeps per
 * row are read back from column 7 as & separated key=value pairs. Menu actions are clicked by
 * numeric id. Resets of a range or of all words show a progress dialog, and awaitReset polls until
 * it closes.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The flash-card test over the current notebook, opened from EBDic. */
@RunWith(RobolectricTestRunner.class)
public class NoteTestActivityTest {
    /**
     * addNotes uses these words when count is 3 or less; above that it uses w0, w1 and so on.
     */
    private static final String[] WORDS = {"apple", "band", "cat"};
    private EBDic ebdic;
    private DbAdapter db;
    private int rangeSize;

    @Before
    public void setUp() {
        rangeSize = EBDicSettings.TestRangeSize;
        // These statics survive between tests in the same JVM, so they are set to starting values
        // before EBDic is built.
        NoteTestActivity.rowId = -1;
        NoteTestActivity.note_current_cursor_pos = -1;
        NoteTestActivity.range_current_pos = 0;
        NoteTestActivity.all_range_current_pos = 0;
        NoteTestActivity.CheckListmode = 0;
        // Set before EBDic is built, so EBDic and the adapter below use the same notebook file.
        EBDic.current_database_file = "word.db";
        ebdic = Robolectric.buildActivity(EBDic.class).setup().get();
        db = new DbAdapter(ebdic);
        db.open(EBDic.current_database_file);
    }

    @After
    public void tearDown() {
        db.close();
        EBDicSettings.TestRangeSize = rangeSize;
    }

    /** Custom-word rows as the notebook stores them: the keyword is the answer, the note the question. */
    private void addNotes(int count, String extra) {
        for (int i = 0; i < count; i++) {
            // A count of 3 gives apple, band, cat; a count of 100 gives w0 to w99.
            String w = count <= WORDS.length ? WORDS[i] : "w" + i;
            String label = "<font color=#f77400> " + EBDic.custom_word_heading + " </font> " + w + "<ref -2:-1:-1>";
            String content = "content=" + EBDic.encodeNote("The word is " + w + " & more");
            // A non-empty extra comes before the content with an & between them, e.g.
            // "check=true&incorrect_count=2&content=...".
            db.create(label, -2, -1, EBDic.custom_word_heading, w, extra.length() > 0 ? extra + "&" + content : content, true);
        }
    }

    /** Opens the test from EBDic's options menu. */
    private NoteTestActivity open() {
        // The menu is filled by EBDic's own onCreateOptionsMenu and searched by title, because no
        // item id is fixed here. If no title matches, item stays null and the getItemId call
        // throws.
        Menu menu = new RoboMenu(ebdic);
        ebdic.onCreateOptionsMenu(menu);
        MenuItem item = null;
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(ebdic.getString(R.string.menu_note_test)))
                item = menu.getItem(i);
        assertTrue(shadowOf(ebdic).clickMenuItem(item.getItemId()));
        Intent intent = shadowOf(ebdic).getNextStartedActivity();
        assertEquals(NoteTestActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(NoteTestActivity.class, intent).setup().get();
    }

    private String extra(long id) {
        Cursor c = db.get(id);
        // Column 7 holds the extra string of key=value pairs; column 6, used elsewhere, is the
        // keyword.
        String e = c.getString(7);
        c.close();
        return e;
    }

    private static ViewGroup navBar(NoteTestActivity a) {
        ViewGroup root = (ViewGroup) a.findViewById(R.id.testContentRelativeLayout);
        // The navigation bar is the last child of the content layout: child 0 is the hint, child 2
        // the next word.
        return (ViewGroup) root.getChildAt(root.getChildCount() - 1);
    }

    private static String result(NoteTestActivity a) {
        return ((TextView) a.findViewById(R.id.TestResult)).getText().toString();
    }

    @Test
    public void answersCountersHintsAndWordReset() {
        addNotes(3, "");
        NoteTestActivity a = open();
        // rowId is the static id of the row now being asked.
        long id = NoteTestActivity.rowId;
        Cursor c = db.get(id);
        String answer = c.getString(6);
        c.close();
        // With three rows the range reads 1~3, and showing the first word already counts as one
        // test.
        assertTrue(result(a), result(a).contains("/1~3)") && result(a).contains("times: 1 correct : 0 incorrect : 0"));
        assertTrue(extra(id).endsWith("&test_count=1"));
        String page = shadowOf((WebView) a.findViewById(R.id.TestContent)).getLastLoadDataWithBaseURL().data;
        // The question text shows the answer word wrapped in the orange font tag.
        assertTrue(page, page.contains("The word is <font color=#f77400>" + answer + "</font>"));

        navBar(a).getChildAt(0).performClick();
        // The hint keeps the first letter and turns the rest into X: "apple" gives "aXXXX".
        String hidden = answer.charAt(0) + answer.substring(1).replaceAll(".", "X");
        assertTrue(result(a), result(a).endsWith("hint : " + hidden));

        EditText typed = (EditText) a.findViewById(R.id.AnswerText);
        typed.setText("wrong");
        a.findViewById(R.id.AnswerButton).performClick();
        assertTrue(result(a).contains("not correct"));
        typed.setText(answer);
        a.findViewById(R.id.AnswerButton).performClick();
        assertTrue(result(a).contains("The answer is correct"));
        String e = extra(id);
        // Counters are appended in the order they first occur: test, then incorrect, then correct.
        assertTrue(e, e.endsWith("&test_count=1&incorrect_count=1&correct_count=1"));

        shadowOf(a).clickMenuItem(3); // Reset Word
        // Resetting the word removes every count key from its extra.
        assertFalse(extra(id).contains("count"));

        navBar(a).getChildAt(2).performClick(); // next word
        assertTrue(result(a).contains("times: 1 correct : 0 incorrect : 0"));

        // One wrong answer after a word reset writes only incorrect_count=1; test_count does not
        // come back.
        id = NoteTestActivity.rowId; // a reset word answered again starts from the reset counters
        shadowOf(a).clickMenuItem(3);
        typed.setText("wrong");
        a.findViewById(R.id.AnswerButton).performClick();
        e = extra(id);
        assertTrue(e, e.endsWith("&incorrect_count=1") && !e.contains("test_count"));
    }

    @Test
    public void hintOnAWebSearchWordIsEmpty() {
        // page -4 rows (web search words) have no answer
        db.createWebSearchWord("<font color=#f77400> Web </font> kumo<ref -4:-1:-1>", -4, -1, "Web", "kumo",
                "web_url=" + EBDic.encodeNote("http://localhost/?q=kumo"), false);
        NoteTestActivity a = open();
        navBar(a).getChildAt(0).performClick();
        // The hint is empty, so the trimmed text ends right after "hint :".
        assertTrue(result(a), result(a).trim().endsWith("hint :"));
    }

    @Test
    public void checkedModeAsksOnlyTaggedWordsAndWithNoneShowsTheNotice() {
        addNotes(2, "");
        NoteTestActivity a = open();
        shadowOf(a).clickMenuItem(4); // Mode
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // checked: no word is tagged
        // Neither row carries check=true, so checked mode finds no word and shows the notice.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("There is no Word!!", shadowOf(notice).getTitle().toString());
        a.findViewById(R.id.AnswerButton).performClick();
        assertTrue(result(a).contains("Empty Word!!"));

        // Mode is set back to 0 so the reopened activity starts in normal mode; a tagged web word
        // is then added.
        NoteTestActivity.CheckListmode = 0;
        db.createWebSearchWord("<font color=#f77400> Web </font> kumo<ref -4:-1:-1>", -4, -1, "Web", "kumo", "check=true", false);
        a = open();
        shadowOf(a).clickMenuItem(4);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // kumo is the only tagged row, so it is the word asked.
        Cursor c = db.get(NoteTestActivity.rowId);
        assertEquals("kumo", c.getString(6));
        c.close();
    }

    @Test
    public void hundredRowsMakeTwoRangesAndTheLastCanBeDrawn() {
        // With a range size of 50, 100 rows give exactly two ranges, 1~50 and 51~100.
        EBDicSettings.TestRangeSize = 50;
        addNotes(100, "");
        NoteTestActivity a = open();
        shadowOf(a).clickMenuItem(5); // Range
        AlertDialog ranges = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = ranges.getListView();
        assertEquals(2, list.getCount());
        assertEquals("1~50", list.getItemAtPosition(0));
        assertEquals("51~100", list.getItemAtPosition(1));
        shadowOf(ranges).clickOnItem(1);
        // After the second range is chosen, twenty draws of the next word all stay within cursor
        // positions 50 to 99.
        for (int i = 0; i < 20; i++) {
            navBar(a).getChildAt(2).performClick();
            assertTrue(NoteTestActivity.note_current_cursor_pos >= 50 && NoteTestActivity.note_current_cursor_pos < 100);
        }
        assertTrue(result(a).contains("/51~100)"));
    }

    @Test
    public void resettingARangeClearsEveryRowOfItsBlock() throws Exception {
        EBDicSettings.TestRangeSize = 50;
        // Every row starts with counters and the test_disable key, so a reset shows up as their
        // removal.
        addNotes(100, "correct_count=1&incorrect_count=2&test_disable=true");
        NoteTestActivity a = open();
        shadowOf(a).clickMenuItem(5);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);

        shadowOf(a).clickMenuItem(2); // Reset Range
        awaitReset();

        Cursor c = db.getallasc(0);
        while (c.moveToNext()) {
            String e = c.getString(7);
            // In getallasc(0) order, rows at positions 0 to 49 keep their counters and rows 50 to
            // 99 lose them: only the chosen block is reset.
            assertEquals(e, c.getPosition() < 50, e.contains("correct_count=1"));
            assertEquals(e, c.getPosition() < 50, e.contains("incorrect_count=2"));
        }
        c.close();
        assertTrue(result(a).contains("/51~100)"));
    }

    @Test
    public void resettingAllInCheckedModeLeavesUntaggedWords() throws Exception {
        // One tagged custom word with counters, and one untagged web word with test_count=4.
        addNotes(1, "check=true&incorrect_count=2");
        db.createWebSearchWord("<font color=#f77400> Web </font> kumo<ref -4:-1:-1>", -4, -1, "Web", "kumo", "test_count=4", false);
        NoteTestActivity.CheckListmode = 1;
        NoteTestActivity a = open();
        shadowOf(a).clickMenuItem(1); // Reset all
        awaitReset();
        Cursor c = db.getallasc(0);
        c.moveToFirst();
        // The tagged row loses its counters; the untagged row's extra is left exactly as it was.
        assertFalse(c.getString(7), c.getString(7).contains("incorrect_count"));
        c.moveToNext();
        assertEquals("test_count=4", c.getString(7));
        c.close();
    }

    /**
     * Polls up to 250 times at 20 ms (about 5 s), looping while no progress dialog has been seen
     * yet or while it is still showing. If none ever appears, progress stays null and the final
     * check throws.
     */
    private static void awaitReset() throws InterruptedException {
        Dialog progress = null;
        for (int i = 0; i < 250 && (progress == null || progress.isShowing()); i++) {
            ShadowLooper.idleMainLooper();
            // Only a ProgressDialog counts; any other latest dialog sets progress back to null.
            progress = ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog ? ShadowDialog.getLatestDialog() : null;
            Thread.sleep(20);
        }
        assertFalse(progress.isShowing());
    }
}
