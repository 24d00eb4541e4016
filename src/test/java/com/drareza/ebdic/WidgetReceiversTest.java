/*
 * Sends real system broadcasts and checks the app's receivers through a WidgetHost that each test
 * builds for itself. After each broadcast or service start, a test calls host.run() and then reads
 * what came out. The service intents the host recorded are in host.started. The foreground
 * notification, the broadcast intents and the shadowed system services give the rest. The three
 * tests cover the web server's Wi-Fi handling, refreshing home-screen detection when a package is
 * added, and restarting the clipboard timer on unlock.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.drareza.webserver.IWebHttpServer;
import com.drareza.webserver.WebHttpServerUI;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** EBDicConnReceiver and PackageChangeReceiver, reached by the broadcasts Android sends. */
@RunWith(RobolectricTestRunner.class)
public class WidgetReceiversTest {
    WidgetHost host;

    @After
    public void tearDown() {
        // The Wi-Fi test also stops the host in its own finally block, so for that test this is
        // the second stop.
        host.stop();
    }

    /**
     * Scans every intent the host recorded as started. An intent without a "command" extra gives
     * null, and command.equals(null) is false, so such intents never match.
     */
    boolean sentCommand(String command) {
        for (Intent i : host.started)
            if (command.equals(i.getStringExtra("command"))) return true;
        return false;
    }

    /**
     * Sets the Wi-Fi NetworkInfo on the shadow ConnectivityManager first, so that the receiver
     * woken by CONNECTIVITY_ACTION reads the new state.
     */
    void wifi(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // DetailedState.valueOf(state.name()) only works for states whose name also exists in
        // DetailedState, such as CONNECTED and DISCONNECTED. NetworkInfo.State.UNKNOWN has no
        // counterpart and would throw IllegalArgumentException.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.run();
    }

    /**
     * String.valueOf turns a notification with no text into the string "null" rather than
     * throwing.
     */
    String notificationText() {
        return String.valueOf(shadowOf(host.service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void wifiStateGoesToTheServiceOnlyWhileItRuns() throws Exception {
        host = new WidgetHost();
        EBDic.PROFESSION_VERSION = true;
        // The service has not been started yet, so a Wi-Fi change must start nothing.
        wifi(NetworkInfo.State.CONNECTED);
        assertTrue(host.started.isEmpty());

        // Kept so the finally block can put the static port back for later tests.
        int port = WebHttpServerUI.__SERVER_PORT;
        // Port 0 lets the OS pick a free port. The socket closes at the end of this try block, so
        // the port is free again when the web server binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(WebHttpServerUI.__PORT, free.getLocalPort()).commit(); // as the settings screen saves it
        }
        try {
            host.app.startService(new Intent(host.app, IWebHttpServer.class)
                    .setAction("com.drareza.webserver.servicecommand").putExtra("command", "cmd_start_webserver"));
            host.run();
            // While the server runs, the notification text is the server address.
            assertEquals(IWebHttpServer.GetServerAddress(host.app, 1), notificationText());

            // Losing Wi-Fi while the service runs sends it cmd_wifi_connect with value 0. It also
            // clears wifiAvailable, switches the notification to capture_notification and ends
            // with a wifi_status broadcast in the ebdic_web category.
            wifi(NetworkInfo.State.DISCONNECTED);
            Intent sent = host.started.get(host.started.size() - 1);
            assertEquals("cmd_wifi_connect", sent.getStringExtra("command"));
            assertEquals(0L, sent.getLongExtra("command_value", -1));
            assertEquals(0, IWebHttpServer.wifiAvailable);
            assertEquals(host.app.getString(R.string.capture_notification), notificationText());
            List<Intent> broadcasts = shadowOf(host.app).getBroadcastIntents();
            Intent status = broadcasts.get(broadcasts.size() - 1);
            assertEquals("com.drareza.webserver.wifi_status", status.getAction());
            assertTrue(status.hasCategory("ebdic_web"));
        } finally {
            // Done in finally, so the server is stopped and the port restored even when an
            // assertion fails.
            host.stop();
            WebHttpServerUI.__SERVER_PORT = port;
        }
    }

    @Test
    public void installedPackageRefreshesTheHomeScreens() throws Exception {
        host = new WidgetHost();
        // Records the home package list before the launcher exists. Then a launcher with a HOME
        // filter is installed and put on top of the task list, yet isHomeRunning stays false
        // because the recorded list is stale.
        DetectHomeScreen.updateHomePackageName(host.app);
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "org.example.launcher";
        shadowOf(host.app.getPackageManager()).installPackage(launcher);
        ComponentName home = new ComponentName("org.example.launcher", "org.example.launcher.Home");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(home);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(home, filter);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = home;
        shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        assertFalse(DetectHomeScreen.isHomeRunning(host.app));

        // Only after PACKAGE_ADDED for that package does the receiver refresh the list, so the
        // same top task now counts as the home screen.
        host.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.launcher")));
        host.run();
        assertTrue(DetectHomeScreen.isHomeRunning(host.app));
    }

    @Test
    public void unlockRestartsClipboardWatchOnlyWithTheCaptureWindow() throws Exception {
        host = new WidgetHost();
        EBDic.PROFESSION_VERSION = true; // the capture window is pro-only
        // The service is running but shows no capture window, so unlocking must not start the
        // clipboard timer.
        host.startService(new Intent(host.app, IWebHttpServer.class));
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.run();
        assertFalse(sentCommand("cmd_start_check_clipboard_timer"));

        // Once the capture window is shown, the same ACTION_USER_PRESENT broadcast sends
        // cmd_start_check_clipboard_timer.
        host.app.startService(new Intent(host.app, IWebHttpServer.class)
                .setAction("com.drareza.webserver.servicecommand").putExtra("command", "cmd_show_capture_window"));
        host.run();
        assertTrue(IWebHttpServer.isShowCaptureWindow());
        host.app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.run();
        assertTrue(sentCommand("cmd_start_check_clipboard_timer"));
    }
}
