/*
 * Checks the foreground notification of the IWebHttpServer service by reading the last one
 * Robolectric's shadow recorded. Without the web server and with pro set, the text is the capture
 * prompt, and the content intent carries cmd_show_capture_window; tapping it opens the capture
 * window. With Wi-Fi shown as connected and the server started on a free port, the text is the
 * server address and a tap starts EBDic's launcher activity. The static server port is saved in a
 * field and restored in tearDown, because starting the server can change it.
 */
package com.drareza.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.R;
import com.drareza.ebdic.WidgetHost;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The service's foreground notification: what it says, and what a tap on it sends. */
@RunWith(RobolectricTestRunner.class)
public class WidgetNotificationTest {
    WidgetHost host;
    /**
     * JUnit makes a new instance for each test, so this holds the port as it stood before that
     * test ran.
     */
    int port = WebHttpServerUI.__SERVER_PORT;

    @Before
    public void setUp() throws Exception {
        host = new WidgetHost();
    }

    @After
    public void tearDown() {
        host.stop();
        WebHttpServerUI.__SERVER_PORT = port;
    }

    Notification notification() {
        return shadowOf(host.service).getLastForegroundNotification();
    }

    String text() {
        // String.valueOf turns a missing text into the string "null" rather than throwing, so a
        // wrong notification fails the assert instead of erroring.
        return String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    void tap() throws Exception {
        // Sending the PendingIntent delivers the saved intent, and running the host lets the
        // service act on it before the asserts.
        notification().contentIntent.send();
        host.run();
    }

    /**
     * Builds a service intent of the same kind the notification carries: the servicecommand action
     * with the command name in the "command" extra.
     */
    static Intent command(Context c, String command) {
        return new Intent(c, IWebHttpServer.class).setAction("com.drareza.webserver.servicecommand").putExtra("command", command);
    }

    @Test
    public void withoutTheServerItOffersTheCaptureWindow() throws Exception {
        EBDic.PROFESSION_VERSION = true;
        host.app.startService(new Intent(host.app, IWebHttpServer.class));
        host.run();
        assertEquals(host.app.getString(R.string.capture_notification), text());
        assertEquals("cmd_show_capture_window", shadowOf(notification().contentIntent).getSavedIntent().getStringExtra("command"));
        tap();
        assertTrue(IWebHttpServer.isShowCaptureWindow());
    }

    @Test
    public void withTheServerRunningItShowsItsAddressAndATapOpensEBDic() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is faked so the service has a network to look up an address
        // on.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Port 0 asks the OS for a free port, and the socket is closed before the service binds
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(WebHttpServerUI.__PORT, free.getLocalPort()).commit(); // as the settings screen saves it
        }
        host.app.startService(command(host.app, "cmd_start_webserver"));
        host.run();
        assertEquals(1, shadowOf(host.service).getLastForegroundNotificationId());
        assertEquals(IWebHttpServer.GetServerAddress(host.app, 1), text());
        // Either an address was found and ends in ":" plus the port the server took, or the
        // not-found string is shown.
        assertTrue(text().endsWith(":" + WebHttpServerUI.__SERVER_PORT) || text().equals(host.app.getString(R.string.server_address_not_found)));
        tap();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.hasCategory(Intent.CATEGORY_LAUNCHER));

        // Stopping the server without pro leaves nothing to show, so the foreground notification
        // id drops to 0.
        host.app.startService(command(host.app, "cmd_stop_webserver"));
        host.run();
        assertEquals(0, shadowOf(host.service).getLastForegroundNotificationId()); // without pro, nothing to offer
    }
}
