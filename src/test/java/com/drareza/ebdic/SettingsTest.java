/*
 * Opens EBDicSettings with a listener that records each change as key=value in heard, then drives
 * the rows as a user would. tap clicks a preference, pick chooses a list entry by its stored
 * value, press clicks a button of the latest dialog, and answer replies to the picker the screen
 * started for a result. The main looper is idled after each step so posted work finishes before
 * the asserts. Some tests reach past the screen: a local HttpServer serves downloads, the
 * IWebHttpServer service is created again to see what it reloads, and a real socket checks the
 * saved web server port. Statics the tests change are captured when the test instance is built and
 * put back in restore.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drareza.webserver.IWebHttpServer;
import com.drareza.webserver.WebHttpServerUI;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main settings screen, opened as EBDic's menu opens it; EBDic hears the changes through its listener. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The application supplies the default preferences and the data folder that the screen writes.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in call order by the listener set in open, so a test compares the whole sequence as
     * one string.
     */
    final List<String> heard = new ArrayList<String>();

    EBDicSettings open() {
        // The listener is set before the activity is built, and each call adds key=value, e.g.
        // font_size=20.
        EBDicSettings.setOnSettingsChangedListener((key, val) -> heard.add(key + "=" + val));
        return Robolectric.buildActivity(EBDicSettings.class, new Intent(app, EBDicSettings.class)).setup().get();
    }

    /**
     * Runs everything posted to the main looper, such as dialog clicks and handlers.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the row as the preference screen would, then idles so any dialog or started activity
     * exists before the next step.
     */
    static void tap(EBDicSettings s, String key) {
        s.findPreference(key).performClick(s.getPreferenceScreen());
        idle();
    }

    /**
     * Opens the list's dialog and clicks the row whose stored value matches, which makes the
     * listener see the value, not the label.
     */
    static void pick(EBDicSettings s, String key, String value) {
        ListPreference p = (ListPreference) s.findPreference(key);
        tap(s, key);
        // findIndexOfValue maps the value to its row, e.g. "20" to the row whose entry value is
        // 20; it gives -1 for a value not in the list.
        shadowOf((AlertDialog) p.getDialog()).clickOnItem(p.findIndexOfValue(value));
        idle();
    }

    /**
     * Always the most recent dialog, so press is called right after the step that shows it.
     */
    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** The picker the screen started for the request, answered as the picker answers. */
    static void answer(EBDicSettings s, int request, String cls, Intent data) {
        // The request code and the picker's short class name show which row started it;
        // receiveResult then passes back the data with result code 1.
        ShadowActivity.IntentForResult asked = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(request, asked.requestCode);
        assertEquals(cls, asked.intent.getComponent().getShortClassName());
        shadowOf(s).receiveResult(asked.intent, 1, data);
        idle();
    }

    @Test
    public void dictionaryFolderChosenThenRescanned() throws Exception {
        // External storage is reported as mounted for the settings code under test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = new File(EBDicSettings.getSDCardPath(), "dics");
        dir.mkdirs();
        // The first pass starts with no dictionary folder set.
        EBDicSettings.sdcardEbdicDir = null;
        EBDicSettings s = open();
        tap(s, "dic_dir_path");
        // Request 1 goes to PathSelectActivity; the chosen filePath comes back to the listener as
        // dic_dir_path, and the screen finishes.
        answer(s, 1, ".PathSelectActivity", new Intent().putExtra("filePath", dir.getPath()));
        assertEquals("[dic_dir_path=" + dir.getPath() + "]", heard.toString());
        assertTrue(s.isFinishing());

        heard.clear();
        // The second pass has a folder set, so refreshing asks for confirmation and reports the
        // folder as dic_refresh_path.
        EBDicSettings.sdcardEbdicDir = dir.getPath();
        s = open();
        tap(s, "dic_refresh_path");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[dic_refresh_path=" + dir.getPath() + "]", heard.toString());
        assertTrue(s.isFinishing());
    }

    @Test
    public void fontsFromTheChosenFolder() throws Exception {
        File dejavu = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
        // Skips the test on machines without this font file.
        org.junit.Assume.assumeTrue(dejavu.exists());
        File fonts = new File(app.getFilesDir(), "myfonts");
        fonts.mkdirs();
        File ttf = new File(fonts, "DejaVuSans.ttf");
        Files.copy(dejavu.toPath(), ttf.toPath());

        EBDicSettings s = open();
        tap(s, "setting_phonetic_font_path");
        // Request 11 picks the phonetic font folder; fontsMap then holds the one font found, its
        // first field the family name.
        answer(s, 11, ".PathSelectOtherActivity", new Intent().putExtra("filePath", fonts.getPath()));
        assertEquals(1, EBDic.fontsMap.size());
        assertEquals("DejaVu Sans", EBDic.fontsMap.get(0)[0]);
        assertEquals(fonts.getPath(), s.findPreference("setting_phonetic_font_path").getSummary());

        // the content font in use goes back to the default, and EBDic redraws with it
        EBDic.setPrefTextFont(s, "DejaVu Sans", ttf.getPath());
        // After a text font is set, picking a text font folder (request 12) clears EBDic.textFont
        // and tells EBDic setting_text_font_path=0.
        tap(s, "setting_text_font_path");
        answer(s, 12, ".PathSelectOtherActivity", new Intent().putExtra("filePath", fonts.getPath()));
        assertEquals(fonts.getPath(), EBDic.getEBDicTextFontPath(s));
        assertNull(EBDic.textFont);
        assertEquals("[setting_text_font_path=0]", heard.toString());
    }

    HttpServer server;

    /** Serves body at /dl/name from this machine, its length not given (chunked); returns its URL. */
    String serve(String name, byte[] body) throws Exception {
        // Port 0 lets the system pick a free loopback port; the URL below reads back the bound
        // one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/dl/" + name, ex -> {
            // A length of 0 makes the server send the body chunked, so the client gets no content
            // length.
            ex.sendResponseHeaders(200, 0);
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dl/" + name;
    }

    // the statics these tests change, given back to the tests that follow
    final int port = WebHttpServerUI.__SERVER_PORT, fontSize = EBDicSettings.fontSize, listFontSize = EBDicSettings.ListfontSize,
            appearance = EBDicSettings.ListAppearance, link = EBDicSettings.LinkDecoration, ui = EBDicSettings.UILanguage;
    /**
     * JUnit builds a new instance for each test, so these initialisers read the statics before the
     * test body runs; restore writes them back.
     */
    final double lineHeight = EBDicSettings.TextLineHeight;
    final boolean transparent = EBDicSettings.ToolbarTransparent;
    final String dicDir = EBDicSettings.sdcardEbdicDir;
    final List<String[]> fonts = EBDic.fontsMap;

    @After
    public void restore() {
        // Only the download tests create a server.
        if (server != null)
            server.stop(0);
        WebHttpServerUI.__SERVER_PORT = port;
        EBDicSettings.fontSize = fontSize;
        EBDicSettings.ListfontSize = listFontSize;
        EBDicSettings.ListAppearance = appearance;
        EBDicSettings.LinkDecoration = link;
        EBDicSettings.UILanguage = ui;
        // Set to 0 rather than to a saved value, since the language tests change it.
        EBDicSettings.TTSLanguage = 0;
        EBDicSettings.TextLineHeight = lineHeight;
        EBDicSettings.ToolbarTransparent = transparent;
        EBDicSettings.sdcardEbdicDir = dicDir;
        EBDic.fontsMap = fonts;
        EBDic.textFont = null;
        // Set by the notebook import; cleared so later tests start without them.
        IWebHttpServer.ui_search_notebook_db_change = false;
        IWebHttpServer.ui_check_close_custom_word_activity = false;
    }

    /** Offers the URL as a StarDict download, picks it in the tabbed list and waits for the end. */
    ProgressDialog download(EBDicSettings s, String name, String url) throws Exception {
        // One entry of each kind makes the screen show its tabbed list; the StarDict entry is
        // clicked in stardict_list, its third field naming the folder it unpacks into.
        s.dics_download_urls.add(new String[] {"e", "Other EPWING", "other", url});
        s.dics_download_urls.add(new String[] {"s", name, "sample", url});
        tap(s, "dic_download");
        // EPWING, StarDict and notebook downloads: the tabbed list, StarDict tab
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.stardict_list);
        shadowOf(list).performItemClick(0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls for up to 200 × 50 ms = 10 s, idling each round so the download thread's posted
        // updates and the dialog's dismissal reach the main looper.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Returned whether it closed or the wait ran out; callers check the outcome themselves.
        return progress;
    }

    @Test
    public void dictionaryDownloadedFromUrl() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(zip);
        // Level 0 stores the files without compression.
        z.setLevel(0);
        for (File f : new File("stubs/sample/ebdic").listFiles()) {
            z.putNextEntry(new ZipEntry(f.getName()));
            z.write(Files.readAllBytes(f.toPath()));
        }
        // An entry that is not part of the book, written next to the book files.
        z.putNextEntry(new ZipEntry("readme.txt"));
        z.write(new byte[3000]);
        z.close();
        EBDicSettings s = open();
        ProgressDialog progress = download(s, "Sample StarDict", serve("sample.zip", zip.toByteArray()));
        // A finished download rescans the dictionaries and reports the current folder as
        // dic_refresh_path.
        assertEquals("[dic_refresh_path=" + EBDicSettings.sdcardEbdicDir + "]", heard.toString());
        // The archive is unpacked into Downloads/sample, the folder named by the entry's third
        // field, and the downloaded zip is removed.
        File got = new File(EBDic.getDataEBDicDir(s) + "/Downloads/sample");
        assertTrue(new File(got, "sample.ifo").exists());
        assertTrue(new File(got, "sample.dict").exists());
        // Next, since the length was unknown, the message shows bytes / 1024 with integer
        // division: 5000 bytes would show as 4 KB.
        assertFalse(new File(EBDic.getDataEBDicDir(s) + "/Downloads/sample.zip").exists());
        // unknown length: the bytes so far shown in KB
        assertEquals("Sample StarDict (" + zip.size() / 1024 + " KB)", shadowOf(progress).getMessage().toString());
        // the service, started again on the rescan, loads the new book
        ServiceController<IWebHttpServer> service = Robolectric.buildService(IWebHttpServer.class).create();
        // A service created after the download lists the new book's name.
        assertEquals("[Sample English Dictionary]", Arrays.toString(EBDic.getDicNameList()));
        service.destroy();
    }

    /** A gzip that holds no tar is not unpacked: the download fails and the dictionaries are not rescanned. */
    @Test
    public void plainGzipDownloadFails() throws Exception {
        // A gzip of the bare .dict file, with no tar inside.
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream g = new GZIPOutputStream(gz);
        g.write(Files.readAllBytes(new File("stubs/sample/ebdic/sample.dict").toPath()));
        g.close();
        EBDicSettings s = open();
        download(s, "Sample dict", serve("sample.dict.gz", gz.toByteArray()));
        // The failure toast names the entry; nothing reaches the listener and the screen stays
        // open.
        assertEquals(s.getString(R.string.toast_download_failed) + "Sample dict", ShadowToast.getTextOfLatestToast());
        assertTrue(heard.isEmpty());
        assertFalse(s.isFinishing());
    }

    @Test
    public void wordListImportedFromTheAssets() {
        EBDicSettings s = open();
        // With no download URLs added, the row offers a plain list of notebooks, with JLPT_N5
        // first.
        tap(s, "dic_download");
        // only notebooks are offered: a plain list of them
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("JLPT_N5", list.getListView().getAdapter().getItem(0));
        shadowOf(list).clickOnItem(0);
        idle();

        // The imported notebook opens as JLPT_N5.db and holds three rows.
        DbAdapter db = new DbAdapter(s);
        db.open("JLPT_N5.db");
        Cursor c = db.getall();
        assertEquals(3, c.getCount());
        c.close();
        db.close();
        // The imported notebook becomes the stored database_file.
        assertEquals("JLPT_N5.db", PreferenceManager.getDefaultSharedPreferences(s).getString("database_file", ""));
        List<String> commands = new ArrayList<String>();
        // Drains every started service in order; -1 marks a command sent without a value.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            commands.add(i.getStringExtra("command") + ":" + i.getLongExtra("command_value", -1));
        // The import sends these three commands in this order and sets
        // ui_search_notebook_db_change.
        assertEquals("[cmd_db_name_change:1, cmd_notebook_db_change:0, cmd_db_name_change:0]", commands.toString());
        assertTrue(IWebHttpServer.ui_search_notebook_db_change);
        assertTrue(s.isFinishing());
    }

    void backUp(EBDicSettings s, File dir) {
        tap(s, "save_preference");
        // Request 13 asks PathSelectActivity where to save; the answer gives the folder and the
        // file name backup.cfg.
        answer(s, 13, ".PathSelectActivity", new Intent().putExtra("filepath", dir.getPath()).putExtra("fileName", "backup.cfg"));
    }

    /** Picks the backup, ticks the parts asked for (web sites) and confirms. */
    void restore(EBDicSettings s, File dir, boolean sites) {
        tap(s, "restore_preference");
        // Request 14 picks the backup file; the confirm dialog then shows its full path.
        answer(s, 14, ".PathSelectOtherActivity", new Intent().putExtra("filePath", dir.getPath()).putExtra("fileName", "backup.cfg"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(dir.getPath() + "/backup.cfg", d.<TextView>findViewById(R.id.textview_export_file_name).getText().toString());
        if (sites)
            d.findViewById(R.id.chk_export_web_search_sites).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void settingsBackedUpAndRestored() {
        File dir = app.getFilesDir();
        // 22 is saved in the backup, 30 is stored afterwards, and the restore brings back 22,
        // heard as restore_preference with an empty value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size", "22").commit();
        EBDicSettings s = open();
        backUp(s, dir);
        assertTrue(new File(dir, "backup.cfg").length() > 0);
        assertEquals(s.getString(R.string.save_preference_successfully), ShadowToast.getTextOfLatestToast());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("font_size", "30").commit();
        restore(s, dir, false);
        assertEquals("22", PreferenceManager.getDefaultSharedPreferences(app).getString("font_size", ""));
        assertEquals("[restore_preference=]", heard.toString());
        assertTrue(s.isFinishing());
    }

    /** The dictionary folder stays this device's; the web sites come back only when ticked. */
    @Test
    public void restoreKeepsTheFolderAndTakesTheTickedParts() throws Exception {
        File dir = app.getFilesDir();
        List<String[]> sites = EBDic.web_search_data_list;
        try {
            // One web search site that the backup must carry.
            EBDic.web_search_data_list = new ArrayList<String[]>(Arrays.asList(new String[][] {{"Wiki", "http://127.0.0.1/w?q=%s"}}));
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dic_dir_path", "/old").commit();
            backUp(open(), dir);
            EBDic.web_search_data_list = new ArrayList<String[]>();
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("dic_dir_path", "/new").commit();
            // Restoring without the sites box ticked leaves the emptied list empty.
            restore(open(), dir, false);
            assertEquals(0, EBDic.web_search_data_list.size());
            restore(open(), dir, true);
            // Even after restoring a backup taken with /old, the folder stays /new.
            assertEquals("/new", PreferenceManager.getDefaultSharedPreferences(app).getString("dic_dir_path", ""));
            assertEquals("Wiki", EBDic.web_search_data_list.get(0)[0]);
            // The restored sites are also written to websites.dat, one line per site, as name,
            // tab, URL.
            String saved = new String(Files.readAllBytes(new File(EBDic.getDataEBDicDir(app) + "/data/websites.dat").toPath()), "UTF-8");
            assertEquals("Wiki\thttp://127.0.0.1/w?q=%s\n", saved);
        } finally {
            EBDic.web_search_data_list = sites;
        }
    }

    @Test
    public void webServerPort() throws Exception {
        int free;
        // The system picks a free port; try-with-resources closes the socket so the server can
        // bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            free = socket.getLocalPort();
        }
        EBDicSettings s = open();
        tap(s, "service_port");
        EditText port = ShadowDialog.getLatestDialog().findViewById(R.id.service_port_edit);
        port.setText(Integer.toString(free));
        // Confirming stores the port in the static and the preference, shows it as the summary,
        // and asks for a service restart.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(free, WebHttpServerUI.__SERVER_PORT);
        assertEquals(free, PreferenceManager.getDefaultSharedPreferences(app).getInt("com.drareza.webserver.port", 0));
        assertEquals(Integer.toString(free), s.findPreference("service_port").getSummary());
        assertEquals(s.getString(R.string.toast_restart_service), ShadowToast.getTextOfLatestToast());

        // the app started again, with the statics a new process has: the server listens on the saved port
        WebHttpServerUI.__SERVER_PORT = 8086;
        // __SERVER_PORT was just set to 8086, so a server reachable on free shows the port came
        // from the stored preference; a one-entry book is written into the dictionary folder
        // first.
        SampleBook.write("port", "Port Book", "harbour", "a place for ships");
        Intent start = new Intent(app, IWebHttpServer.class).setAction("com.drareza.webserver.servicecommand");
        // Created with the service command action, then started with cmd_start_webserver.
        ServiceController<IWebHttpServer> service = Robolectric.buildService(IWebHttpServer.class, start).create();
        service.withIntent(new Intent(start).putExtra("command", "cmd_start_webserver")).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        try {
            // A GET of the root on the saved port answers 200.
            assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:" + free + "/").openConnection()).getResponseCode());
        } finally {
            // Stopped and destroyed in finally, so the port is released even when the assert
            // fails.
            service.withIntent(new Intent(start).putExtra("command", "cmd_stop_webserver")).startCommand(0, 2);
            service.destroy();
        }
    }

    @Test
    public void displayOptions() throws Exception {
        EBDicSettings s = open();
        pick(s, "font_size", "20");
        assertEquals(20, EBDicSettings.fontSize);
        pick(s, "text_line_hight", "1.5");
        assertEquals(1.5, EBDicSettings.TextLineHeight, 0);
        assertEquals("[font_size=20, text_line_hight=1.5]", heard.toString());

        // the link style is hidden from the screen; its change names its own summary
        Field f = EBDicSettings.class.getDeclaredField("mlLinkDecoration");
        // mlLinkDecoration is a private field holding a row that is not on the screen, so it is
        // read by reflection.
        f.setAccessible(true);
        ListPreference link = (ListPreference) f.get(s);
        CharSequence ratio = s.findPreference("landscape_list_width_ratio").getSummary();
        // Calls the row's listener directly with "1": LinkDecoration becomes 1, the summary
        // becomes the second link_decoration entry, and the width ratio summary is left as it was.
        link.getOnPreferenceChangeListener().onPreferenceChange(link, "1");
        assertEquals(1, EBDicSettings.LinkDecoration);
        assertEquals(s.getResources().getStringArray(R.array.link_decoration)[1], link.getSummary());
        assertEquals(ratio, s.findPreference("landscape_list_width_ratio").getSummary());
    }

    @Test
    public void listOptions() {
        EBDicSettings s = open();
        // The list value single becomes 0 in the static, while the listener hears the value
        // string.
        pick(s, "list_appearance", "single");
        assertEquals(0, EBDicSettings.ListAppearance);
        pick(s, "list_font_size", "24");
        assertEquals(24, EBDicSettings.ListfontSize);
        assertEquals("[list_appearance=single, list_font_size=24]", heard.toString());
    }

    @Test
    public void toolbarOptions() {
        EBDicSettings s = open();
        boolean was = EBDicSettings.ToolbarTransparent;
        tap(s, "toolbar_transparent");
        assertEquals(!was, EBDicSettings.ToolbarTransparent);
        // The toggle is stored as the string yes or no, not as a boolean.
        String stored = was ? "no" : "yes";
        assertEquals(stored, PreferenceManager.getDefaultSharedPreferences(app).getString("toolbar_transparent", ""));
        assertEquals("[toolbar_transparent=" + stored + "]", heard.toString());
    }

    @Test
    public void languageOptions() {
        EBDicSettings s = open();
        // en_US becomes TTS language 1, and UI language 2 is stored as "2"; the screen is
        // finishing after these picks.
        pick(s, "tts_language", "en_US");
        assertEquals(1, EBDicSettings.TTSLanguage);
        pick(s, "ui_language", "2");
        assertEquals(2, EBDicSettings.UILanguage);
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("ui_language", ""));
        assertEquals("[tts_language=en_US, ui_language=2]", heard.toString());
        assertTrue(s.isFinishing());
    }

    /** Each speech language of the list is loaded again when the service next starts. */
    @Test
    public void speechLanguageKeptWhenTheServiceStartsAgain() throws Exception {
        SampleBook.lay();
        EBDicSettings s = open();
        // Korean is shown as the summary, and the speech locale becomes Locale.KOREA.
        pick(s, "tts_language", "ko");
        assertEquals("Korean", s.findPreference("tts_language").getSummary());
        assertEquals(Locale.KOREA, EBDic.getSettingTTSLanguage());
        // The static is zeroed, then a newly created service reads the stored choice back, so the
        // locale is Korea again.
        EBDicSettings.TTSLanguage = 0;
        Robolectric.buildService(IWebHttpServer.class).create().destroy();
        assertEquals(Locale.KOREA, EBDic.getSettingTTSLanguage());
    }

    @Test
    public void opensGesturesMoreAndAbout() {
        EBDicSettings s = open();
        // The gestures row starts EBDicGestureSettings with where=1; each started screen is then
        // built from its intent to check that it sets up.
        tap(s, "gesture_or_other");
        Intent gestures = shadowOf(s).getNextStartedActivity();
        assertEquals(EBDicGestureSettings.class.getName(), gestures.getComponent().getClassName());
        assertEquals(1, gestures.getIntExtra("where", 0));
        Robolectric.buildActivity(EBDicGestureSettings.class, gestures).setup();

        tap(s, "setting_more");
        Intent more = shadowOf(s).getNextStartedActivity();
        assertEquals(EBDicMoreSettings.class.getName(), more.getComponent().getClassName());
        Robolectric.buildActivity(EBDicMoreSettings.class, more).setup();

        tap(s, "app_version");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        TextView text = about.findViewById(R.id.copyright_msg);
        assertTrue(text.getText().toString().startsWith("This program is based on EB Library 4.4.3."));
    }
}
