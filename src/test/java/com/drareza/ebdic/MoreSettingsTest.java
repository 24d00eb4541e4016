/*
 * Robolectric tests for the more settings screen: each one taps a preference, drives any dialog it
 * opens, and checks the static fields on EBDicMoreSettings or EBDic, the default preferences and
 * the row's summary. Those statics outlive a single test, so restore() puts three of them back and
 * closes WordNet after every test, and tests that change other statics undo them in their own
 * finally blocks. The WordNet test serves a small gzipped tar from the JDK's built-in HttpServer
 * and sends https requests to it through a URL stream handler factory installed for the whole JVM.
 * The engine test creates the IWebHttpServer service over the sample book to see a setting change
 * the search output.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.drareza.webserver.IWebHttpServer;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "more" settings screen, opened from the main settings screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreSettingsTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test so the next test starts from the same values for these statics.
     */
    @After
    public void restore() {
        EBDicMoreSettings.more_settings_click_search = 0;
        EBDicMoreSettings.more_settings_list_item_long_click = 0;
        EBDicMoreSettings.more_settings_english_past_detect = true;
        WordNet.close();
    }

    EBDicMoreSettings open() {
        return Robolectric.buildActivity(EBDicMoreSettings.class, new Intent(app, EBDicMoreSettings.class)).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * performClick with the preference screen runs the same handler as a user tap; idling the main
     * looper then lets posted work, such as showing a dialog, finish before the test looks.
     */
    static void tap(EBDicMoreSettings s, String key) {
        s.findPreference(key).performClick(s.getPreferenceScreen());
        idle();
    }

    @Test
    public void clickBehaviour() {
        // Starting from 0 means the tap below must be what changes it to 1.
        EBDicMoreSettings.more_settings_click_search = 0;
        EBDicMoreSettings s = open();
        tap(s, "more_settings_alt_click_search");
        assertEquals(1, EBDicMoreSettings.more_settings_click_search);
        // The setting is stored as the string "1", not as an int.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("more_settings_click_search", ""));

        ListPreference longClick = (ListPreference) s.findPreference("more_settings_list_item_long_click");
        tap(s, "more_settings_list_item_long_click");
        // Item 2 of the list dialog becomes both the static value and, through its label
        // text_double_tap_full_screen, the summary.
        shadowOf((AlertDialog) longClick.getDialog()).clickOnItem(2);
        idle();
        assertEquals(2, EBDicMoreSettings.more_settings_list_item_long_click);
        assertEquals(s.getString(R.string.text_double_tap_full_screen), longClick.getSummary());
    }

    /** Paragraph titles (shown in the tnw edition) reach the engine: the entry loses its bold title. */
    @Test
    public void engineOption() throws Exception {
        // The sample book is laid out before the service is created, so that searchWord has an
        // entry to find.
        SampleBook.lay();
        ServiceController<IWebHttpServer> controller = Robolectric.buildService(IWebHttpServer.class).create();
        IWebHttpServer service = controller.get();
        EBDic.tnw_flag = 1;
        try {
            EBDicMoreSettings s = open();
            // Before the tap, the entry comes back with a bold headword; this is the baseline the
            // setting must change.
            assertTrue(service.searchWord("banana", null, 0, 0, -1, -1).contains("<b>banana</b>"));
            tap(s, "paragraph_title");
            assertFalse(EBDicMoreSettings.more_settings_paragraph_title);
            assertFalse(service.searchWord("banana", null, 0, 0, -1, -1).contains("<b>banana</b>"));
        } finally {
            // The finally block undoes the edition flag, the static and the engine setting, then
            // destroys the service, even when an assertion fails.
            EBDic.tnw_flag = 0;
            EBDicMoreSettings.more_settings_paragraph_title = true;
            EBDic.JniSetting(1, 1);
            controller.destroy();
        }
    }

    /** https URLs go to this machine's server while a test sets the port (0: the network as usual). */
    static volatile int localPort = 0;
    /**
     * Set once the factory is installed. URL.setURLStreamHandlerFactory throws an Error if it is
     * called twice in one JVM, so later calls return early.
     */
    static boolean redirecting = false;

    /**
     * Synchronized, so two callers cannot both pass the check and install a factory.
     */
    static synchronized void redirectHttps() throws Exception {
        if (redirecting)
            return;
        // This URL is made before the factory exists, so it carries the JDK's built-in https
        // handler. Building new URL(plain, spec) for an https spec reuses that handler instead of
        // asking the factory again, which would recurse.
        final URL plain = new URL("https://localhost/"); // keeps the JDK's own https handler
        // For any protocol but https the factory returns null, which leaves the JDK's default
        // handler in use.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                // Port 0 means no test server, so the request goes out unchanged through the
                // built-in handler.
                if (localPort == 0)
                    return new URL(plain, u.toExternalForm()).openConnection();
                return new URL("http://127.0.0.1:" + localPort + u.getFile()).openConnection();
            }
        });
        redirecting = true;
    }

    @Test
    public void wordNetDownloaded() throws Exception {
        // An in-memory .tar.gz holding a dict/ directory and one index.noun file, the layout the
        // test later expects under stemdict.
        ByteArrayOutputStream tgz = new ByteArrayOutputStream();
        TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(tgz));
        byte[] index = "  1 This software and database is being provided\n".getBytes("UTF-8");
        tar.putArchiveEntry(new TarArchiveEntry("dict/"));
        tar.closeArchiveEntry();
        TarArchiveEntry e = new TarArchiveEntry("dict/index.noun");
        // Commons Compress needs the entry size before the data is written, and it rejects writing
        // more bytes than that size.
        e.setSize(index.length);
        tar.putArchiveEntry(e);
        tar.write(index);
        tar.closeArchiveEntry();
        tar.close();
        final byte[] body = tgz.toByteArray();
        // Port 0 lets the system choose a free port, which is read back after start().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Only the archive path gets status 200; any other path gets 404, though the same body
            // is still sent.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/wn3.1.dict.tar.gz") ? 200 : 404, body.length);
            OutputStream o = ex.getResponseBody();
            o.write(body);
            o.close();
        });
        server.start();
        redirectHttps();
        // The port is set after the factory is in place and before the tap, so the download
        // reaches this server.
        localPort = server.getAddress().getPort();
        try {
            EBDicMoreSettings.more_settings_english_past_detect = false;
            EBDicMoreSettings s = open();
            tap(s, "more_settings_download_wordnet_db");
            String done = s.getString(R.string.toast_download_successfully);
            // The download finishes off the main thread. The loop polls up to 200 times at 50 ms
            // (about 10 s), idling the looper so the success toast can be posted, and stops as
            // soon as the toast appears.
            for (int i = 0; i < 200 && !done.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals(done, ShadowToast.getTextOfLatestToast());
            assertTrue(new File(EBDic.getDataEBDicDir(s) + "/stemdict/dict/index.noun").exists());
            // A finished download removes its row and turns past detection on, both in the static
            // and in the preferences, although it was false before.
            assertNull(s.findPreference("more_settings_download_wordnet_db"));
            assertTrue(EBDicMoreSettings.more_settings_english_past_detect);
            assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("more_settings_english_past_detect", false));
        } finally {
            // Port 0 sends later https traffic to the network again; the factory itself stays
            // installed for the rest of the JVM.
            localPort = 0;
            server.stop(0);
        }
    }

    @Test
    public void historyDatabase() throws Exception {
        EBDic.PROFESSION_VERSION = true;
        try {
            // Opening and closing an adapter on hist.db creates the file, so it appears in the
            // screen's list.
            new DbAdapter(app).open("hist.db").close();
            EBDicMoreSettings s = open();
            tap(s, "more_settings_history_db");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The search starts at row 1 and walks down until it finds hist.db; if the name is
            // absent, it runs past the end of the list and throws.
            int row = 1;
            while (!"hist.db".equals(dialog.getListView().getAdapter().getItem(row)))
                row++;
            shadowOf(dialog).clickOnItem(row);
            idle();
            assertEquals("hist.db", s.findPreference("more_settings_history_db").getSummary());
            assertEquals("hist.db", PreferenceManager.getDefaultSharedPreferences(app).getString("history_db", ""));

            // a searched word now goes into that notebook
            EBDic.addHistorySearchWord(app, "apple", 0);
            // A fresh adapter reads back what was written to the hist.db file.
            DbAdapter db = new DbAdapter(app).open("hist.db");
            Cursor c = db.getall();
            assertTrue(c.moveToFirst());
            assertEquals("apple", c.getString(c.getColumnIndexOrThrow("keyword")));
            c.close();
            db.close();
        } finally {
            // The pro flag and the chosen history file name are both cleared, so later tests use
            // the default notebook.
            EBDic.PROFESSION_VERSION = false;
            EBDic.current_history_dbfile = "";
        }
    }

    @Test
    public void ankiDroidAbsent() {
        EBDicMoreSettings s = open();
        tap(s, "anki_auto_add_word");
        // No AnkiDroid package is installed, so the tap shows only the no_anki toast.
        assertEquals(s.getString(R.string.no_anki), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ankiDroidAutoAdd() {
        PackageInfo anki = new PackageInfo();
        anki.packageName = "com.ichi2.anki";
        // A package named com.ichi2.anki in the shadow package manager makes the screen open the
        // dialog instead of the toast.
        shadowOf(app.getPackageManager()).installPackage(anki);
        EBDic.auto_add_anki_word = false;
        try {
            EBDicMoreSettings s = open();
            tap(s, "anki_auto_add_word");
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            CheckBox exists = dialog.findViewById(R.id.export_ankidroid_checkbox_exist);
            CheckBox images = dialog.findViewById(R.id.export_ankidroid_checkbox_copy_imgs);
            // The card-exists box stays disabled until the auto-add box is ticked.
            assertFalse(exists.isEnabled());
            dialog.<CheckBox>findViewById(R.id.anki_auto_add_word_checkbox).performClick();
            assertTrue(EBDic.auto_add_anki_word);
            assertTrue(exists.isEnabled());
            exists.performClick();
            images.performClick();
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(app);
            // Each preference is read with the default opposite to the expected value, so a key
            // that was never written fails the check.
            assertTrue(pre.getBoolean("anki_auto_add_word", false));
            assertTrue(pre.getBoolean("auto_add_ankidroid_check_card_exists", false));
            assertFalse(pre.getBoolean("auto_add_ankidroid_copy_imgs", true));
            assertEquals(s.getString(R.string.yes), s.findPreference("anki_auto_add_word").getSummary());
        } finally {
            EBDic.auto_add_anki_word = false;
        }
    }
}
