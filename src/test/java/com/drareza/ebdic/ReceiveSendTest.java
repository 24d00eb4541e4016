/*
 * Drives ReceiveSendActivity with the intents other apps send, and checks where each one is
 * forwarded. A share can go to an EBDic activity intent with an action extra, to a command for the
 * IWebHttpServer service, to a settings screen, or to a toast with nothing started. receive builds
 * and sets up the activity around an intent. ebdic and service then take the next started activity
 * or service from the Robolectric shadow and check the fields the receiver filled in. Tests that
 * flip statics shared with the app (EBDic.PROFESSION_VERSION,
 * EBDicAnkiDroidSettings.ankidroid_auto_play_sound, IWebHttpServer.thread_db_operation) put them
 * back, since statics outlive a single test.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.drareza.webserver.IWebHttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Text and commands that other apps send to ReceiveSendActivity, and where each lands. */
@RunWith(RobolectricTestRunner.class)
public class ReceiveSendTest {
    /**
     * The Robolectric application, used as the package context for setClassName and as the owner
     * of the default shared preferences the tests write.
     */
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // PROFESSION_VERSION is static, so the true value set by
        // sharedTextOpensEBDicOrGoesToTheService would otherwise carry into every later test in
        // the same process.
        EBDic.PROFESSION_VERSION = false;
    }

    /** Started as Android starts it for another app's intent; it has no screen and finishes. */
    Activity receive(Intent intent) {
        // The explicit component makes the intent reach ReceiveSendActivity whatever its action;
        // setup runs create, start and resume, so the activity has already acted when this
        // returns.
        intent.setClassName(app, ReceiveSendActivity.class.getName());
        return Robolectric.buildActivity(ReceiveSendActivity.class, intent).setup().get();
    }

    /** The EBDic intent the activity started, checked as EBDic reads it. */
    Intent ebdic(Activity a, String action) {
        // The receiver forwards and finishes within setup, so finishing is checked before looking
        // at what it started.
        assertTrue(a.isFinishing());
        // getNextStartedActivity takes the intent off the shadow's queue, so each call sees the
        // next one; when nothing was started it returns null and getComponent throws.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), i.getComponent().getClassName());
        assertEquals(action, i.getStringExtra("action"));
        return i;
    }

    /**
     * The service counterpart of ebdic: the command must target IWebHttpServer with the service
     * command action, and its command extra must match.
     */
    Intent service(Activity a, String command) {
        assertTrue(a.isFinishing());
        Intent i = shadowOf(a).getNextStartedService();
        assertEquals(IWebHttpServer.class.getName(), i.getComponent().getClassName());
        assertEquals("com.drareza.webserver.servicecommand", i.getAction());
        assertEquals(command, i.getStringExtra("command"));
        return i;
    }

    @Test
    public void sharedTextOpensEBDicOrGoesToTheService() {
        // The same send intent is reused below; putExtra changes this object rather than a copy,
        // so the later call carries both the text and the type extra.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "apple");
        Intent i = ebdic(receive(send), "com.drareza.ebdic.sendAction");
        assertEquals("apple", i.getStringExtra("keyword"));
        // The default is true, so this passes only when the receiver put a url extra and set it
        // false for a plain word.
        assertFalse(i.getBooleanExtra("url", true));
        // No MIME type here, and the text starts with http, so the url flag must be present and
        // true (the default false would fail).
        i = ebdic(receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "http://localhost/a")), "com.drareza.ebdic.sendAction");
        assertTrue(i.getBooleanExtra("url", false));

        EBDic.PROFESSION_VERSION = true; // a word goes to the capture window
        // With PROFESSION_VERSION on and the ankidroid type extra, the word goes to the service as
        // cmd_send_word instead of opening EBDic.
        i = service(receive(send.putExtra("type", "com.drareza.ebdic.ankidroid")), "cmd_send_word");
        assertEquals("apple", i.getStringExtra("command_play_sound_word"));
        // The default 0 makes the check fail unless parse was put as 1.
        assertEquals(1, i.getIntExtra("parse", 0));
    }

    @Test
    public void sharedTextWhileTheNotebookIsBusy() throws Exception {
        // Kept asleep for up to five seconds so it is still alive while the share is handled; the
        // empty catch just lets it end when interrupted.
        Thread busy = new Thread(() -> {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }
        });
        busy.start();
        // A static shared with the service; with a live thread in it, the share shows the busy
        // toast and starts no activity.
        IWebHttpServer.thread_db_operation = busy;
        try {
            Activity a = receive(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "apple"));
            assertEquals(a.getString(R.string.toast_notebook_operation_busy), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getNextStartedActivity());
            assertTrue(a.isFinishing());
        } finally {
            // Cleared and interrupted in finally, so a failed assert cannot leave later tests
            // seeing a busy notebook or a sleeping thread.
            IWebHttpServer.thread_db_operation = null;
            busy.interrupt();
        }
    }

    @Test
    public void lookupIntentsOfDictionaryApps() {
        // Three search actions that carry their word in EXTRA_QUERY; each must give sendAction
        // with the word as keyword and type 1.
        String[] actions = { "colordict.intent.action.SEARCH", "goldendict.intent.action.SEARCH", "ebdic.intent.action.SEARCH" };
        for (String action : actions) {
            Intent i = ebdic(receive(new Intent(action).putExtra("EXTRA_QUERY", "band")), "com.drareza.ebdic.sendAction");
            assertEquals("band", i.getStringExtra("keyword"));
            // The default 0 means the type extra must be present and equal to 1.
            assertEquals(1, i.getIntExtra("type", 0));
        }
        // This lookup action carries its word in HEADWORD rather than EXTRA_QUERY.
        Intent i = ebdic(receive(new Intent("com.ngc.fora.action.LOOKUP").putExtra("HEADWORD", "dog")), "com.drareza.ebdic.sendAction");
        assertEquals("dog", i.getStringExtra("keyword"));

        // to another device's web server, when its address is set
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remote_device_clipboard_search", true).commit();
        // With remote clipboard search on and no remote address stored, the search shows
        // remote_address_invalid and starts no EBDic activity.
        Activity a = receive(new Intent("colordict.intent.action.SEARCH").putExtra("EXTRA_QUERY", "band"));
        assertEquals(a.getString(R.string.remote_address_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void processTextLooksUpTheSelection() {
        // The text selection menu action: the selected text arrives in EXTRA_PROCESS_TEXT and
        // becomes the keyword.
        Intent i = ebdic(receive(new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                .putExtra(Intent.EXTRA_PROCESS_TEXT, "catalog")), "com.drareza.ebdic.sendAction");
        assertEquals("catalog", i.getStringExtra("keyword"));
    }

    @Test
    public void commandExtras() {
        // A cmd extra selects a command whatever the text; the AnkiDroid settings command opens
        // EBDicAnkiDroidSettings.
        Intent cmd = new Intent(Intent.ACTION_SEND).putExtra("cmd", "com.drareza.ebdic.ankidroid_settings");
        Activity a = receive(cmd);
        assertEquals(EBDicAnkiDroidSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The play sound command passes EXTRA_TEXT to the service as the word to play.
        cmd = new Intent(Intent.ACTION_SEND).putExtra("cmd", "com.drareza.ebdic.playSoundAction").putExtra(Intent.EXTRA_TEXT, "dog");
        assertEquals("dog", service(receive(cmd), "cmd_play_sound").getStringExtra("command_play_sound_word"));

        cmd = new Intent(Intent.ACTION_SEND).putExtra("cmd", "com.drareza.ebdic.commandAction")
                .putExtra("param1", "startUp").putExtra("param2", "cat");
        // With ankidroid_auto_play_sound off, the startUp command starts no service; with it on,
        // the next receive plays param2.
        assertNull(shadowOf(receive(cmd)).getNextStartedService()); // auto play is off
        EBDicAnkiDroidSettings.ankidroid_auto_play_sound = true;
        assertEquals("cat", service(receive(cmd), "cmd_play_sound").getStringExtra("command_play_sound_word"));
        // A static, so it is set back at once for the rest of this test and the tests that follow.
        EBDicAnkiDroidSettings.ankidroid_auto_play_sound = false;

        // The stored click search mode "2" comes out as type 2 on the forwarded sendAction.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("more_settings_click_search", "2").commit();
        cmd = new Intent(Intent.ACTION_SEND).putExtra("cmd", "com.drareza.ebdic.commandAction")
                .putExtra("param1", "clickToSearch").putExtra("param2", "cat");
        Intent i = ebdic(receive(cmd), "com.drareza.ebdic.sendAction");
        assertEquals("cat", i.getStringExtra("keyword"));
        assertEquals(2, i.getIntExtra("type", 0));
        // The clickSelectedText mode "4" sends the word to the service to play instead; cmd is
        // reused with only param1 replaced, so param2 is still cat.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("more_settings_selected_text_click", "4").commit();
        cmd.putExtra("param1", "clickSelectedText");
        assertEquals("cat", service(receive(cmd), "cmd_play_sound").getStringExtra("command_play_sound_word"));
    }
}
