/*
 * Robolectric tests that drive the EBDic activity the way a user or another app would. Each test
 * lays the sample book and starts the activity. It then builds the web server service from the
 * intent the activity recorded, and idles the main looper so the books load. After that it types
 * words, clicks hits, buttons, popup entries or links, or delivers intents, and checks the hit
 * list and the HTML last loaded into the result web view. The helpers type, shown, hits, hit,
 * popup, tap and deliverNextActivity all read the screen and ebdic fields, so start, or code that
 * sets those fields, must run first. The teardown destroys what start built and resets static
 * flags that a test may have changed.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The main screen, started from the launcher on the sample book (apple, apply, banana, band, bandage, cat, catalog, dog). */
@RunWith(RobolectricTestRunner.class)
public class EBDicMainTest {
    /**
     * The Robolectric application; its shadow records the activities and services started, and it
     * gives the default shared preferences the tests read and write.
     */
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Both controllers stay null until start runs, which is why stop checks them before tearing
     * down.
     */
    ActivityController<EBDic> screen;
    ServiceController<IWebHttpServer> service;
    EBDic ebdic;

    @Before
    public void layBook() throws Exception {
        // Runs before every test, so tests that write extra books with SampleBook.write still find
        // the sample book as well.
        SampleBook.lay();
    }

    @After
    public void stop() {
        // Guards a test that fails before start assigned the controllers.
        if (screen != null)
            screen.pause().stop().destroy();
        if (service != null)
            service.destroy();
        // multiSearchFormResultsShowInTheList sets this static flag; resetting it here keeps later
        // tests in the same process from seeing the pro popup.
        EBDic.PROFESSION_VERSION = false;
    }

    /** Starts the launcher activity with this intent; the service it starts loads the books. */
    EBDic start(Intent intent) {
        // setup takes the activity through create, start and resume with the given intent.
        screen = Robolectric.buildActivity(EBDic.class, intent).setup();
        ebdic = screen.get();
        // Robolectric only records the service intent the activity asks for, so the test creates
        // the service itself from that recorded intent; getNextStartedService consumes it.
        service = Robolectric.buildService(IWebHttpServer.class, shadowOf(app).getNextStartedService()).create();
        // Lets work posted to the main looper, with delays up to one second, run, so the book
        // loading started by the service finishes before any assertion.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return ebdic;
    }

    EBDic start() {
        // The launcher intent, as the home screen would send it.
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, EBDic.class.getName()));
    }

    void type(String word) {
        EditText edit = (EditText) ebdic.findViewById(R.id.KeywordEditText);
        edit.setText(word);
        // The text must be set first; the search action then searches it as the keyboard's search
        // key would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    String shown() {
        // Reads the data argument of the last loadDataWithBaseURL call, so a page opened with
        // loadUrl is not seen here; sharedUrlOpensInTheResultView uses getLastLoadedUrl instead.
        return shadowOf(ebdic.SearchResultWebView).getLastLoadDataWithBaseURL().data;
    }

    ListView hits() {
        return (ListView) ebdic.findViewById(R.id.HitListView);
    }

    String hit(int i) {
        // The adapter holds the full list labels; the tests compare only the headword that EBDic
        // extracts from each label.
        return EBDic.getSearchWordKeyword((String) hits().getAdapter().getItem(i));
    }

    /** Delivers what another screen started for EBDic, as Android does for the running single-task activity. */
    void deliverNextActivity() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Checks that the other screen started EBDic, then hands the intent to the running
        // activity with newIntent instead of building a second one.
        assertEquals(EBDic.class.getName(), next.getComponent().getClassName());
        screen.newIntent(next);
    }

    /** Picks an entry of the search-method popup by its key (Begin, Exact, Backward, ...). */
    void popup(String entry) {
        ebdic.findViewById(R.id.SearchMethodButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // The five method names live in mMethodStrings and are shown in corpus_grid; any other
        // key, such as Backward, Forward, Menu or Multi Search, is looked up in mAppStrings and
        // corpus_grid2. For example, "Exact" selects the method grid.
        String[] keys = entry.matches("Begin|End|Exact|Cross|Full") ? CorpusSelectionDialog.mMethodStrings : CorpusSelectionDialog.mAppStrings;
        GridView grid = (GridView) d.findViewById(keys == CorpusSelectionDialog.mMethodStrings ? R.id.corpus_grid : R.id.corpus_grid2);
        int i = java.util.Arrays.asList(keys).indexOf(entry);
        // The key's index in its array is its grid position; the entry is the failure message, so
        // an unknown key fails and names itself.
        assertTrue(entry, i >= 0);
        grid.performItemClick(null, i, i);
    }

    @Test
    public void startShowsSearchBarListAndResultAndLoadsBooks() {
        start();
        assertNotNull(ebdic.findViewById(R.id.LinearLayout01));
        assertNotNull(hits());
        assertNotNull(ebdic.SearchResultWebView);
        assertTrue(EBDic.self == ebdic);
        // dics holds the book titles, filled by the service's loading during start.
        assertTrue(EBDic.dics.contains("Sample English Dictionary"));
    }

    @Test
    public void typedWordShowsHitsAndFirstEntry() {
        start();
        type("app");
        // A begin search for "app" lists apple and apply in headword order, and the first hit's
        // entry is shown without a click.
        assertEquals(2, hits().getCount());
        assertEquals("apple", hit(0));
        assertEquals("apply", hit(1));
        assertTrue(shown().contains("round fruit"));
    }

    @Test
    public void pickedHitShowsItsEntry() {
        start();
        type("ban");
        // "ban" lists banana, band and bandage, so position 2 is bandage, whose text replaces
        // banana's.
        shadowOf(hits()).performItemClick(2);
        assertTrue(shown().contains("bind a wound"));
        assertFalse(shown().contains("sweet flesh"));
    }

    @Test
    public void nextAndPreviousParagraph() {
        start();
        type("apple");
        // From apple, the next paragraph is apply's entry, and the previous one brings apple back.
        ebdic.findViewById(R.id.NextParagraphButton).performClick();
        assertTrue(shown().contains("formal request"));
        assertFalse(shown().contains("round fruit"));
        ebdic.findViewById(R.id.PrevParagraphButton).performClick();
        assertTrue(shown().contains("round fruit"));
        assertFalse(shown().contains("formal request"));
    }

    @Test
    public void historyBackAndForwardFromThePopup() {
        start();
        type("cat");
        shadowOf(hits()).performItemClick(1);
        assertTrue(shown().contains("goods for sale"));
        // catalog was picked after cat, so Backward shows cat again.
        popup("Backward");
        assertTrue(shown().contains("furry animal"));
        // With cat, the first page shown, back on screen, history offers no further backward step.
        assertFalse(ebdic.history.showBackward());
        popup("Forward");
        assertTrue(shown().contains("goods for sale"));
    }

    @Test
    public void methodPickedInThePopupSearchesWithIt() {
        start();
        type("band");
        assertEquals(2, hits().getCount());
        // Picking Exact stores method 2 and searches the typed word again, keeping only band out
        // of band and bandage.
        popup("Exact");
        assertEquals(2, EBDicSettings.searchMethod);
        assertEquals(1, hits().getCount());
        assertEquals("band", hit(0));
        // Puts the static method back to Begin, since EBDicSettings.searchMethod outlives this
        // test.
        popup("Begin");
    }

    @Test
    public void sharedTextIsLookedUp() {
        start();
        // ReceiveSendActivity receives a plain text share and starts EBDic with it;
        // deliverNextActivity hands that intent to the running screen.
        Robolectric.buildActivity(ReceiveSendActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "dog")).setup();
        deliverNextActivity();
        assertEquals("dog", ((EditText) ebdic.findViewById(R.id.KeywordEditText)).getText().toString());
        assertTrue(shown().contains("barks"));
    }

    /** Books of their own: lime (linked to limestone), lime kiln and limestone; another lime and limb. */
    void writeLimeBooks() throws Exception {
        // The arguments are a file name, a title, then pairs of headword and entry text; lime's
        // entry links to limestone.
        SampleBook.write("lime", "Lime Book", "lime", "a green citrus fruit; see <a href=\"bword://limestone\">limestone</a>",
                "lime kiln", "a kiln for burning lime", "limestone", "a sedimentary rock");
        SampleBook.write("trees", "Tree Book", "lime", "the linden tree", "limb", "a large branch");
    }

    @Test
    public void selectedTextClickedWithExactSearchShowsOnlyTheExactEntries() throws Exception {
        writeLimeBooks();
        start();
        // Setting "2" before the command arrives makes a clicked selected text use exact search.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("more_settings_selected_text_click", "2").commit(); // Exact search
        // Command intents carry the command name and its parameters as extras.
        Robolectric.buildActivity(ReceiveSendActivity.class, new Intent(Intent.ACTION_SEND).putExtra("cmd", "com.drareza.ebdic.commandAction")
                .putExtra("param1", "clickSelectedText").putExtra("param2", "lime")).setup();
        deliverNextActivity();
        // An exact search for "lime" finds one lime in each of the two books and leaves out lime
        // kiln and limestone.
        assertEquals(2, hits().getCount());
        assertEquals("lime", hit(0));
        assertEquals("lime", hit(1));
        assertTrue(shown().contains("green citrus"));
    }

    /** Taps a link of the shown page by its text (null: the given url), as the result view's client gets it. */
    void tap(String text, String url) {
        // Finds the href of the anchor whose visible text is the given text; the text goes into
        // the pattern as it is.
        Matcher m = Pattern.compile("href=\"([^\"]+)\">" + text + "<").matcher(shown());
        // The whole page is the failure message; with a null text, find is never run and the url
        // argument is used instead.
        assertTrue(shown(), text == null || m.find());
        WebViewClient client = shadowOf(ebdic.SearchResultWebView).getWebViewClient();
        // True from the client means the activity handled the url itself rather than letting the
        // view load it.
        assertTrue(client.shouldOverrideUrlLoading(ebdic.SearchResultWebView, text == null ? url : m.group(1)));
    }

    @Test
    public void linksOfAnEntryAndOfTheMenuShowTheLinkedEntry() throws Exception {
        writeLimeBooks();
        start();
        type("lime");
        tap("limestone", null); // bword://limestone/<book>
        assertTrue(shown().contains("sedimentary rock"));
        popup("Backward");
        assertTrue(shown().contains("green citrus"));

        // Menu shows the book's headword index, whose links take the page:offset:book form.
        popup("Menu");
        tap("lime kiln", null); // page:offset:book
        assertTrue(shown().contains("burning lime"));

        // An external https link is passed to another app as an ACTION_VIEW intent rather than
        // shown here.
        tap(null, "https://localhost/?q=lime");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void searchSuggestionShowsItsHit() {
        start();
        Robolectric.buildActivity(ReceiveSendActivity.class, new Intent(Intent.ACTION_SEARCH)
                .putExtra("query", "cat").putExtra("intent_extra_data_key", "6:0:0")).setup();
        deliverNextActivity();
        assertEquals(2, hits().getCount());
        assertTrue(shown().contains("goods for sale"));
    }

    @Test
    public void customWordIsAddedToTheNotebookAndShown() {
        start();
        ActivityController<EditCustomWordActivity> edit = Robolectric.buildActivity(EditCustomWordActivity.class).setup();
        ((EditText) edit.get().findViewById(R.id.CustomWordHeading)).setText("kiwi");
        ((EditText) edit.get().findViewById(R.id.CustomWordContent)).setText("a small brown fruit");
        edit.get().findViewById(R.id.custom_word_ok_button).performClick();
        deliverNextActivity();
        // Adding a word through the form shows its content right away.
        assertTrue(shown().contains("a small brown fruit"));
        // Opens the current notebook under the data folder to check that the word was stored.
        DbAdapter db = new DbAdapter(app);
        db.openfullPathDB(IWebHttpServer.sdcardEbdicDir + "/data/" + EBDic.current_database_file);
        Cursor c = db.getBySelect("keyword='kiwi'");
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The custom word is stored with page -2, the value this test expects for a word that
        // belongs to no book.
        assertEquals(-2, c.getInt(DbAdapter.FIELD_PAGE));
        c.close();
        db.close();
    }

    @Test
    public void multiSearchFormResultsShowInTheList() {
        EBDic.PROFESSION_VERSION = true; // the popup offers multi search to pro only
        start();
        popup("Multi Search");
        // The popup opens the multi search form instead of searching.
        assertEquals(MultiSearchActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // as MultiSearchFragment's search button sends it: first field begins the headword
        screen.newIntent(new Intent(app, EBDic.class).putExtra("action", "com.drareza.ebdic.multiSarchAction")
                .putExtra("multi_id", 0).putExtra("inputs", new String[] { "ban", "" }));
        // The first field "ban" matches headwords that begin with it: banana, band and bandage.
        // The empty second field adds no condition, and banana, the first hit, is shown.
        assertEquals(3, hits().getCount());
        assertTrue(shown().contains("sweet flesh"));
    }

    @Test
    public void dictionaryChangeSearchesTheCheckedBooksAgain() {
        start();
        type("dog");
        assertEquals(1, hits().getCount());
        // Index 0 is the sample book, the only loaded book.
        EBDic.selections.set(0, false); // unchecked in the dictionary list
        ActivityController<DicNamesListActivity> list = Robolectric.buildActivity(DicNamesListActivity.class).setup();
        // The back key in the list screen sends EBDic the change, and "dog" is searched again over
        // no checked books.
        list.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        deliverNextActivity();
        assertEquals(0, hits().getCount());
        // The saved selection begins with the unchecked first book's value.
        assertTrue(android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString("dictionary_select", "").startsWith("false"));
        EBDic.selections.set(0, true);
        // Checks the book again and sends the change, so the static selection is restored for
        // later tests.
        screen.newIntent(new Intent(app, EBDic.class).putExtra("action", "com.drareza.ebdic.dictinoaryChange"));
    }

    @Test
    public void widgetRowIdShowsTheNotebookWord() {
        start();
        DbAdapter db = new DbAdapter(app);
        db.openfullPathDB(IWebHttpServer.sdcardEbdicDir + "/data/word.db");
        // Stores a notebook row for bandage at page 4, offset 0 of the sample book; the returned
        // row id is what the goToRowId intent carries.
        long row = db.create("<font color=#f77400> Sample English Dictionary </font> bandage<ref 4:0:0>", 4, 0,
                "Sample English Dictionary", "bandage", "", true);
        db.close();
        screen.newIntent(new Intent(Intent.ACTION_MAIN).setClassName(app, EBDic.class.getName())
                .putExtra("action", "com.drareza.ebdic.goToRowId").putExtra("rowId", row).putExtra("db_name", "word.db"));
        assertTrue(shown().contains("bind a wound"));
    }

    @Test
    public void actionBeforeTheBooksLoadWaitsForThem() {
        // An empty book list stands for a cold start, so the action in the launch intent has
        // nothing to search yet.
        EBDic.dicInfos = new EBDic.DicInfo[0]; // a cold start: the service has not run yet
        screen = Robolectric.buildActivity(EBDic.class, new Intent(Intent.ACTION_MAIN).setClassName(app, EBDic.class.getName())
                .putExtra("action", "com.drareza.ebdic.sendAction").putExtra("keyword", "cat")).setup();
        ebdic = screen.get();
        // No hits while the books are not loaded.
        assertEquals(0, hits().getCount());
        service = Robolectric.buildService(IWebHttpServer.class, shadowOf(app).getNextStartedService()).create();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // Once the service has loaded the books, the waiting "cat" search runs and lists cat and
        // catalog.
        assertEquals(2, hits().getCount());
    }

    @Test
    public void optionsMenuOpensEachScreen() {
        start();
        Class<?>[] screens = { EBDicSettings.class, DicNamesListActivity.class, NoteTestActivity.class,
            EditCustomWordActivity.class, EBDicRemoteSettings.class, com.drareza.webserver.WebHttpServerUI.class };
        for (int i = 0; i < screens.length; i++) {
            // clickMenuItem takes a menu item id, so the array follows ids 0 to 5, each starting
            // its own screen.
            assertTrue(shadowOf(ebdic).clickMenuItem(i));
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void fontSizeSetInTheSettingsReshowsTheEntry() {
        start();
        type("cat");
        EBDicSettings settings = Robolectric.buildActivity(EBDicSettings.class).setup().get();
        // Calls the settings listener directly with "31"; the entry on screen is shown again with
        // the new size.
        settings.onPreferenceChange(settings.findPreference(EBDicSettings.KEY_FONT_SIZE), "31");
        assertTrue(shown().contains("font-size:31px"));
        assertTrue(shown().contains("furry animal"));
    }

    @Test
    public void notebookChosenInTheSettingsBecomesCurrent() {
        start();
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("database_file", "other.db").commit();
        // The receiver registered by EBDic listens for this action with the ebdic category; idling
        // the looper delivers the broadcast.
        app.sendBroadcast(new Intent("com.drareza.ebdic.setNotebookDb").addCategory("ebdic"));
        ShadowLooper.idleMainLooper();
        assertEquals("other.db", EBDic.current_database_file);
        // Restores the static notebook and the preference so later tests use word.db.
        EBDic.current_database_file = "word.db";
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("database_file", "word.db").commit();
    }

    @Test
    public void wordWithNoHitSaysNotFound() {
        start();
        type("zebra");
        assertEquals(0, hits().getCount());
        // A search with no hits shows the not-found title instead of an entry.
        assertTrue(shown().contains(app.getString(R.string.title_not_found)));
    }

    @Test
    public void sharedUrlOpensInTheResultView() {
        start();
        Robolectric.buildActivity(ReceiveSendActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://localhost/page")).setup();
        deliverNextActivity();
        // A shared url is loaded with loadUrl, not as a search word.
        assertEquals("https://localhost/page", shadowOf(ebdic.SearchResultWebView).getLastLoadedUrl());
    }

    @Test
    public void dictionaryFolderChosenInTheSettingsIsKeptAndTheServiceReloads() {
        start();
        File other = new File(Environment.getExternalStorageDirectory(), "books");
        other.mkdirs();
        EBDicSettings settings = Robolectric.buildActivity(EBDicSettings.class).setup().get();
        // Calls the listener directly with a new folder; it saves the path and stops the service.
        settings.onPreferenceChange(settings.findPreference(EBDicSettings.KEY_DIC_DIR_PATH), other.getPath());
        assertEquals(other.getPath(), android.preference.PreferenceManager.getDefaultSharedPreferences(app)
                .getString(EBDicSettings.KEY_DIC_DIR_PATH, ""));
        assertEquals(IWebHttpServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void widgetNoteLabelIsParsedToItsHeadword() {
        start();
        // as the widget's "open in EBDic" sends its note: the list label, parse 1
        screen.newIntent(new Intent(Intent.ACTION_MAIN).setClassName(app, EBDic.class.getName())
                .putExtra("action", "com.drareza.ebdic.sendAction").putExtra("from", 2).putExtra("parse", 1)
                .putExtra("keyword", "<font color=#f77400> Sample English Dictionary </font> bandage<ref 4:0:0>"));
        // With parse 1, the list label is reduced to the headword bandage before searching.
        assertEquals("bandage", ((EditText) ebdic.findViewById(R.id.KeywordEditText)).getText().toString());
        assertTrue(shown().contains("bind a wound"));
    }

    @Test
    public void bookMenuFromThePopupListsItsEntries() {
        start();
        popup("Menu");
        // The menu lists all eight headwords in order, so position 7 is dog.
        assertEquals(8, hits().getCount());
        shadowOf(hits()).performItemClick(7);
        assertTrue(shown().contains("barks"));
    }
}
