package com.drareza.ebdic;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.drareza.webserver.IWebHttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What a user does on a preference screen: taps a row, picks an entry of a list's dialog. */
class SettingsScreen {

    static void tap(PreferenceActivity a, String key) {
        a.findPreference(key).performClick(a.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(PreferenceActivity a, String key, String value) {
        ListPreference p = (ListPreference) a.findPreference(key);
        tap(a, key);
        shadowOf((AlertDialog) p.getDialog()).clickOnItem(p.findIndexOfValue(value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next service command the screen sent, or null when it sent none. */
    static Intent nextCommand() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    static void clearCommands() {
        while (nextCommand() != null) { }
    }

    /** The service starts again on the sample dictionary, reading the stored settings back. */
    static void restartService() throws Exception {
        SampleBook.lay();
        Robolectric.buildService(IWebHttpServer.class).create().destroy();
    }
}
