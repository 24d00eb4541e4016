/*
 * Checks under Robolectric that, with the pro flag and the lock-screen preference set before a
 * widget is added, the service sends media-button broadcasts to the widget's component. It then
 * checks that the play, pause, next and previous keys change the play status, which play/stop view
 * shows, and the card shown. A WidgetHost built with three cards supplies the app, the service and
 * the widget views. Each step sends a key through press and runs the host before asserting, and
 * tearDown stops the host.
 */
package com.drareza.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.R;
import com.drareza.ebdic.WidgetHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lock-screen media controls (pro): the service registers the widget for media buttons, which then play, pause and turn cards. */
@RunWith(RobolectricTestRunner.class)
public class WidgetLockScreenTest {
    WidgetHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    void press(int keyCode) {
        // The intent names mbCN explicitly, so only the component the service registered receives
        // the key.
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(host.service.mbCN);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        host.app.sendBroadcast(button);
        // Running the host after sending lets the broadcast's effects happen before the asserts
        // read the service's state.
        host.run();
    }

    @Test
    public void mediaButtonsPlayPauseAndTurnCards() throws Exception {
        host = new WidgetHost("apple", "banana", "cherry");
        // Both the flag and the preference must be set before addWidget, because the next asserts
        // expect the lock-screen controls to be switched on by then.
        EBDic.PROFESSION_VERSION = true;
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putBoolean("widget_lock_screen_control", true).commit();
        int id = host.addWidget();
        assertTrue(IWebHttpServer.useRemoteLockScreenControls);
        assertEquals(new ComponentName(host.app, EBDicAppWidget.class), host.service.mbCN);

        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1, host.service.widget_note_play_status);
        assertEquals(View.VISIBLE, host.view(id, R.id.widget_note_play_stop).getVisibility());
        host.service.callStateListener.onCallStateChanged(TelephonyManager.CALL_STATE_RINGING, ""); // a call stops playing
        host.run();
        assertEquals(0, host.service.widget_note_play_status);
        // After the call stopped playback, a fresh play key starts it again (status 1).
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals(1, host.service.widget_note_play_status);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals(0, host.service.widget_note_play_status);
        assertEquals(View.VISIBLE, host.view(id, R.id.widget_note_play).getVisibility());
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        // Cards are apple, banana, cherry, so one next from apple shows banana and one previous
        // returns to apple.
        assertEquals("banana", host.card(id));
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("apple", host.card(id));
    }
}
