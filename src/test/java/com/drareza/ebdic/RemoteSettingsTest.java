/*
 * Opens EBDicRemoteSettings as a real activity and works its preference rows as a user would.
 * enterUrl taps the address row, types into the dialog's edit field and confirms, then idles the
 * main looper so posted work has run before the asserts. The tests check three things: an accepted
 * address is stored under remote_deivce_url and shown as the summary; one without a port is
 * refused with a hint toast; each toggle flips both its static flag and its stored boolean.
 */
package com.drareza.ebdic;

import static com.drareza.ebdic.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The remote device screen: the address of the other device's web server and two toggles. */
@RunWith(RobolectricTestRunner.class)
public class RemoteSettingsTest {
    /**
     * Built fresh by open before each test; pre is the default preference file the screen writes
     * to.
     */
    EBDicRemoteSettings screen;
    SharedPreferences pre;

    @Before
    public void open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EBDicRemoteSettings.class);
        screen = Robolectric.buildActivity(EBDicRemoteSettings.class, intent).setup().get();
        // Read through the screen's context, the same default preference file that the screen's
        // rows save into.
        pre = PreferenceManager.getDefaultSharedPreferences(screen);
    }

    void enterUrl(String url) {
        // tap comes from SettingsScreen: it clicks the row and idles the looper, so the address
        // dialog is showing before getLatestDialog runs.
        tap(screen, "remote_deivce_url");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.service_port_edit)).setText(url);
        // The positive button is what stores the address; the main looper is idled next so any
        // work it posted has finished.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void remoteDeviceUrl() {
        enterUrl("http://127.0.0.1:8787");
        assertEquals("http://127.0.0.1:8787", pre.getString("remote_deivce_url", null));
        assertEquals("http://127.0.0.1:8787", screen.findPreference("remote_deivce_url").getSummary());

        // an address without a port is refused and the stored one kept
        enterUrl("http://127.0.0.1");
        // After the refused entry, the value stored by the first call is still there.
        assertEquals("http://127.0.0.1:8787", pre.getString("remote_deivce_url", null));
        assertEquals(screen.getString(R.string.remote_address_invalid) + "\nHINT: http://ip_address:port",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toggles() {
        // The starting value is read rather than assumed, so the check holds for either default;
        // using it as getBoolean's default makes the assert fail unless a new value was written.
        boolean add = EBDicRemoteSettings.bAddWordToRemoteDevice;
        tap(screen, "key_add_word_to_remote_device");
        assertEquals(!add, EBDicRemoteSettings.bAddWordToRemoteDevice);
        assertEquals(!add, pre.getBoolean("key_add_word_to_remote_device", add));

        boolean clipboard = EBDicRemoteSettings.bRemoteDeviceClipboardSearch;
        tap(screen, "remote_device_clipboard_search");
        assertEquals(!clipboard, EBDicRemoteSettings.bRemoteDeviceClipboardSearch);
        assertEquals(!clipboard, pre.getBoolean("remote_device_clipboard_search", clipboard));
    }
}
