/*
 * Robolectric tests that drive the dictionary list activity through touches, menu items and
 * dialogs, then check EBDic's static order lists, its preferences and the files on disk. start()
 * lays the sample book and writes a renamed copy of its three files into the download folder. It
 * then clears EBDic's static order state and creates the IWebHttpServer service before any test
 * calls open(). Each test builds the screen through open(), acts through the static helpers, which
 * idle the main looper so posted work finishes, and stop() tears down the screen and service and
 * resets the static flags some tests raise.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The dictionary list screen, opened from EBDic's menu, over two books the service loads: the
 * sample, and a copy of it downloaded into Downloads/English_words (a name of the app's download
 * list).
 */
@RunWith(RobolectricTestRunner.class)
public class DicNamesListTest {
    ServiceController<IWebHttpServer> service;
    /**
     * Stays null until open() runs, which is why stop() checks it before tearing the screen down.
     */
    ActivityController<DicNamesListActivity> screen;
    /**
     * SampleBook.lay() leaves sample.ifo, sample.idx and sample.dict here, and start() reads them
     * back from this folder.
     */
    File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
    File download = new File(dicDir, "Downloads/English_words");

    @Before
    public void start() throws Exception {
        // mkdirs creates the Downloads parent as well, so the copies below have a folder to land
        // in.
        download.mkdirs();
        SampleBook.lay();
        // The .ifo is read as UTF-8 text and only its book name is replaced, so the copy lists as
        // English_words while keeping every other header field of the sample.
        String ifo = new String(Files.readAllBytes(new File(dicDir, "sample.ifo").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(download, "words.ifo").toPath(),
                ifo.replace("Sample English Dictionary", "English_words").getBytes(StandardCharsets.UTF_8));
        // The index and data files are copied byte for byte, so both books hold the same entries;
        // a search for "apple" hits both, and which book comes first shows the current order.
        Files.copy(new File(dicDir, "sample.idx").toPath(), new File(download, "words.idx").toPath());
        Files.copy(new File(dicDir, "sample.dict").toPath(), new File(download, "words.dict").toPath());
        // These statics survive from one test to the next in the same JVM; clearing them starts
        // each test with no loaded order list and no active order name.
        EBDic.mDicOrderList = null;
        EBDic.dic_order_name = null;
        service = Robolectric.buildService(IWebHttpServer.class).create();
        // Runs the work the service's creation posted to the main looper before any test opens the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        if (screen != null)
            screen.pause().stop().destroy();
        // Some tests raise these static flags before open(); resetting them keeps later tests on
        // the default false.
        EBDic.PROFESSION_VERSION = false;
        EBDic.haveEpwingInDics = false;
        service.destroy();
    }

    /** As EBDic's menu opens it. */
    DicNamesListActivity open() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DicNamesListActivity.class);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // ListView has laid-out child rows for drag() and longPress() to touch.
        screen = Robolectric.buildActivity(DicNamesListActivity.class, i).setup();
        return screen.get();
    }

    /** Down on a row's drag handle, move to another row, up after the given time. */
    static void drag(ListView list, int from, int to, long held) {
        // The touch is aimed at the handle inside the row, horizontally at its centre, and
        // vertically at the middle of the source row and then the target row.
        View handle = list.getChildAt(from).findViewById(R.id.ImageView01);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y0 = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
        float y1 = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        // All three events share the down time t; the move comes at t + held/2 and the up at t +
        // held. With held 100 the gesture is a quick drag, while with from equal to to and held
        // 1000 the finger rests on the handle, which holdOnHandleMovesRowToTopOrBottom expects to
        // open a dialog.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + held / 2, MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + held, MotionEvent.ACTION_UP, x, y1, 0));
        // Lets the reorder or the dialog the list posts take effect before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The book of the first hit of an exact search, as EBDic's search runs it. */
    static int firstHitBook(String word) {
        // Holds the same IWebHttpServer.lock as other code that locks it, so this search and the
        // read of its result list are not interleaved with that code.
        synchronized (IWebHttpServer.lock) {
            EBDic.SearchWord(word, word, null, 0, 0, 0, -1, -1, 1, 2, null, 0);
            // Element 0 is the book of the first hit. Both books hold the same words, so it reads
            // 0 while English_words leads the order and 1 once the sample book leads.
            return EBDic.getSearchListIndex()[0];
        }
    }

    static AlertDialog dialog() {
        // Idles first because dialogs are often shown from posted work, then takes the newest
        // AlertDialog.
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void longPress(ListView list, int pos) {
        // Calls the list's long-click listener directly instead of simulating a long touch; the
        // row position also serves as the item id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dragReordersAndBackReturnsToEBDic() {
        // The intent is built as the launcher would send it, so EBDic starts as the task's main
        // screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), EBDic.class.getName());
        ActivityController<EBDic> main = Robolectric.buildActivity(EBDic.class, launch).setup();
        EditText edit = (EditText) main.get().findViewById(R.id.KeywordEditText);
        edit.setText("apple");
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The first hit is in book 0, the downloaded copy, which leads the initial order.
        assertEquals(0, main.get().mHitIndex[0]);

        DicNamesListActivity a = open();
        ListView list = a.getListView();
        assertEquals(Arrays.asList("English_words", "Sample English Dictionary"), EBDic.dics);
        // Dragging row 1 onto row 0 swaps the two books. dicsIndexes then lists each book's
        // original index in the new order, giving [1, 0].
        drag(list, 1, 0, 100);
        assertEquals(Arrays.asList("Sample English Dictionary", "English_words"), EBDic.dics);
        assertEquals(Arrays.asList(1, 0), EBDic.dicsIndexes);
        assertEquals("Sample English Dictionary", ((TextView) list.getChildAt(0).findViewById(R.id.TextView01)).getText());

        // Back does not simply close the screen: it starts EBDic with the action extra, and
        // CLEAR_TOP with SINGLE_TOP hands the intent to the EBDic already running.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent back = shadowOf(a).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), back.getComponent().getClassName());
        assertEquals("com.drareza.ebdic.dictinoaryChange", back.getStringExtra("action"));
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        assertTrue(a.isFinishing());
        // Delivers the intent to the running EBDic, as the system would for a SINGLE_TOP activity
        // on top of the task.
        main.newIntent(back);
        assertEquals(1, main.get().mHitIndex[0]); // the search runs again, in the new order
        main.pause().stop().destroy();
    }

    @Test
    public void holdOnHandleMovesRowToTopOrBottom() {
        DicNamesListActivity a = open();
        // The row is held for 1000 ms without moving, which opens the move dialog; item 0 moves
        // the row to the top, giving the same order as a drag onto row 0.
        drag(a.getListView(), 1, 1, 1000);
        shadowOf(dialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Sample English Dictionary", "English_words"), EBDic.dics);
        assertEquals(Arrays.asList(1, 0), EBDic.dicsIndexes);
        // The list redraws through posted work, so the looper is idled again before the row text
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Sample English Dictionary", ((TextView) a.getListView().getChildAt(0).findViewById(R.id.TextView01)).getText());
    }

    @Test
    public void namedOrdersSaveSwitchAndDelete() {
        // Set before open() so the screen is built in this mode; stop() resets it.
        EBDic.PROFESSION_VERSION = true;
        DicNamesListActivity a = open();
        shadowOf(a).clickMenuItem(Menu.FIRST + 3);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.dbfilenameEdit)).setText("first");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("first", EBDic.dic_order_name);

        shadowOf(a).clickMenuItem(Menu.FIRST + 3);
        d = dialog();
        ((EditText) d.findViewById(R.id.dbfilenameEdit)).setText("first");
        click(d, DialogInterface.BUTTON_POSITIVE);
        // A name already saved is refused and the dialog stays open, so a second name can be typed
        // in the same dialog.
        assertTrue(d.isShowing()); // the name is taken
        ((EditText) d.findViewById(R.id.dbfilenameEdit)).setText("second");
        click(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("second", EBDic.dic_order_name);
        // After this drag, "second" holds the sample book first, while "first" keeps the download
        // first as it was saved.
        drag(a.getListView(), 1, 0, 100); // the active order follows the list

        shadowOf(a).clickMenuItem(Menu.FIRST + 4);
        // Picking item 0 switches to "first": its order replaces EBDic.dics, and the search
        // follows it, finding book 0 first.
        shadowOf(dialog()).clickOnItem(0);
        assertEquals("first", EBDic.dic_order_name);
        assertEquals(Arrays.asList("English_words", "Sample English Dictionary"), EBDic.dics);
        assertEquals(0, firstHitBook("apple"));
        shadowOf(a).clickMenuItem(Menu.FIRST + 4);
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(Arrays.asList("Sample English Dictionary", "English_words"), EBDic.dics);
        assertEquals(1, firstHitBook("apple"));

        shadowOf(a).clickMenuItem(Menu.FIRST + 4);
        // Item 1 is "second", the active order; confirming its deletion only shows the refusal
        // toast.
        longPress(dialog().getListView(), 1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.toast_current_order_no_deleted), ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(Menu.FIRST + 4);
        // Deleting "first", which is not active, drops it from both the in-memory list and the
        // saved file, leaving one order in each.
        longPress(dialog().getListView(), 0);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, EBDic.mDicOrderList.size());
        assertEquals(1, EBDic.dicOrder_getListsFromFile(a).size());
    }

    @Test
    public void infoDialogAndDictionarySetting() {
        DicNamesListActivity a = open();
        // Row 1 is the sample book. Its info dialog names the book's format, and its first
        // clickable span opens the text size list.
        longPress(a.getListView(), 1);
        AlertDialog info = dialog();
        TextView text = (TextView) info.findViewById(R.id.info_msg);
        assertTrue(text.getText().toString().contains("STARDICT"));
        ClickableSpan size = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0];
        size.onClick(text);
        ShadowLooper.idleMainLooper();
        String[] sizes = a.getResources().getStringArray(R.array.text_view_size);
        // The last size of R.array.text_view_size is picked. It is stored in dicInfos[1], the
        // sample book's slot, since the download holds slot 0.
        shadowOf(dialog()).clickOnItem(sizes.length - 1);
        assertEquals(Integer.parseInt(sizes[sizes.length - 1]), EBDic.dicInfos[1].paragrah_size);
        assertTrue(text.getText().toString().contains(sizes[sizes.length - 1])); // the dialog's text redrawn
        String last = sizes[sizes.length - 1];
        // The saved preference keeps one colon-ended entry per book, holding the book's name, then
        // 1 and 0, then the chosen size.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(a).getString("dictionary_paragrah_size", "")
                .contains("Sample English Dictionary,1,0," + last + ":"));
    }

    @Test
    public void deleteDownloadedDictionary() {
        String[] changed = new String[1];
        // The listener is static, so it is set before open(); the array lets the lambda record the
        // last key it is given.
        DicNamesListActivity.setOnSettingsChangedListener((key, val) -> changed[0] = key); // as EBDic sets it
        DicNamesListActivity a = open();
        // Row 0 is the downloaded copy. The neutral button of its info dialog asks to delete it,
        // and the positive button of the next dialog confirms.
        longPress(a.getListView(), 0);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The whole English_words folder is removed, the screen finishes, and the listener
        // receives dic_refresh_path.
        assertFalse(download.exists());
        assertTrue(a.isFinishing());
        assertEquals("dic_refresh_path", changed[0]);
    }

    /** Runs the main looper until the condition holds (background tasks post back to it). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 25 ms, about 5 seconds, sleeping so background threads can run and
        // idling so their posted results land. The final assert fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void importGaijiMapFolder() throws Exception {
        EBDic.PROFESSION_VERSION = true;
        EBDic.haveEpwingInDics = true; // an EPWING book, which the engine stand-in does not read
        File maps = new File(dicDir, "maps");
        maps.mkdirs();
        StringBuilder map = new StringBuilder();
        // Writes 250 lines, one per code; i = 0 gives "hA121<tab>u4E00" and i = 249 gives
        // "hA21A<tab>u4EF9".
        for (int i = 0; i < 250; i++)
            map.append(String.format("hA%03X\tu%04X%n", 0x121 + i, 0x4E00 + i));
        Files.write(new File(maps, "SAMPLE.MAP").toPath(), map.toString().getBytes(StandardCharsets.UTF_8));
        DicNamesListActivity a = open();
        // Item 0 of this menu's list starts PathSelectOtherActivity for a result with SELECT_TYPE
        // 0, and the test answers with the maps folder as the picker would.
        shadowOf(a).clickMenuItem(Menu.FIRST + 5);
        shadowOf(dialog()).clickOnItem(0);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(PathSelectOtherActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(0, pick.getIntExtra("SELECT_TYPE", -1));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("filePath", maps.getPath()));
        AlertDialog confirm = dialog();
        // The confirm dialog lists the map files found in the chosen folder.
        assertTrue(((TextView) confirm.findViewById(R.id.copyright_msg)).getText().toString().contains("SAMPLE.MAP"));
        click(confirm, DialogInterface.BUTTON_POSITIVE);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The import runs off the main thread; map_db_modification turning 1 marks its end, after
        // which the progress reads 100 and the dialog is closed.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(a).getInt("map_db_modification", 0) == 1);
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(a.getString(R.string.gaiji_map_import_successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resetGaijiMapAndAlternateDb() throws Exception {
        EBDic.PROFESSION_VERSION = true;
        EBDic.haveEpwingInDics = true;
        File data = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
        try {
            File alternate = new File(data, "alternate.db");
            // A one-byte file that the reset must replace with a full database.
            Files.write(alternate.toPath(), new byte[] { 1 });
            DicNamesListActivity a = open();
            // Marks a map as imported, so the reset has to remove the key, which waitFor then
            // checks.
            PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("map_db_modification", 1).commit();
            shadowOf(a).clickMenuItem(Menu.FIRST + 5);
            shadowOf(dialog()).clickOnItem(1);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            waitFor(() -> !PreferenceManager.getDefaultSharedPreferences(a).contains("map_db_modification"));
            assertTrue(new File(data, "GaijiMap.db").length() > 0);
            assertEquals(a.getString(R.string.reset_gaiji_map_successfully), ShadowToast.getTextOfLatestToast());

            shadowOf(a).clickMenuItem(Menu.FIRST + 5);
            // Item 3 resets the alternate database. The service is told to close it before the
            // file is replaced and to reopen it afterwards.
            shadowOf(dialog()).clickOnItem(3);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("cmd_close_alternate_db", shadowOf(a).getNextStartedService().getStringExtra("command"));
            waitFor(() -> a.getString(R.string.reset_alternate_db_successfully).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("cmd_open_alternate_db", shadowOf(a).getNextStartedService().getStringExtra("command"));
            byte[] head = Arrays.copyOf(Files.readAllBytes(alternate.toPath()), 15); // the bundled database again
            assertEquals("SQLite format 3", new String(head, StandardCharsets.US_ASCII));
        } finally {
            // Both files are deleted even when an assert fails, so the databases in the data
            // folder do not carry over into other tests.
            new File(data, "alternate.db").delete();
            new File(data, "GaijiMap.db").delete();
        }
    }
}
