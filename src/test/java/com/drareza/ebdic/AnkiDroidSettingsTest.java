/*
 * Drives ReceiveSendActivity with two SEND intents. The first must open EBDicAnkiDroidSettings,
 * where clicking the auto-play option sets its static flag. The second, a startUp command for a
 * word, must then start exactly one service asking to play that word's sound.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AnkiDroid opens its settings through a SEND command; the option decides whether its words are spoken. */
@RunWith(RobolectricTestRunner.class)
public class AnkiDroidSettingsTest {
    final Application app = RuntimeEnvironment.getApplication();

    Intent send(String cmd) {
        return new Intent(Intent.ACTION_SEND).setClass(app, ReceiveSendActivity.class).setType("text/plain").putExtra("cmd", cmd);
    }

    @Test
    public void autoPlaySound() {
        // The flag is static and lives across tests, so it is set false here and again at the end.
        EBDicAnkiDroidSettings.ankidroid_auto_play_sound = false;
        Robolectric.buildActivity(ReceiveSendActivity.class, send("com.drareza.ebdic.ankidroid_settings")).setup();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EBDicAnkiDroidSettings.class.getName(), open.getComponent().getClassName());
        EBDicAnkiDroidSettings s = Robolectric.buildActivity(EBDicAnkiDroidSettings.class, open).setup().get();
        s.findPreference("ankidroid_auto_play_sound").performClick(s.getPreferenceScreen());
        // Runs the main thread's queued tasks so the click's effects land before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(EBDicAnkiDroidSettings.ankidroid_auto_play_sound);

        // Drains the services started so far, so the next one read comes from the second intent.
        while (shadowOf(app).getNextStartedService() != null) { }
        Robolectric.buildActivity(ReceiveSendActivity.class, send("com.drareza.ebdic.commandAction")
                .putExtra("param1", "startUp").putExtra("param2", "apple")).setup();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals("cmd_play_sound", play.getStringExtra("command"));
        assertEquals("apple", play.getStringExtra("command_play_sound_word"));
        // Exactly one service must follow the command.
        assertNull(shadowOf(app).getNextStartedService());
        EBDicAnkiDroidSettings.ankidroid_auto_play_sound = false;
    }
}
