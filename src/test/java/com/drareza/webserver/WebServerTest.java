package com.drareza.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicRemoteSettings;
import com.drareza.ebdic.R;
import com.drareza.ebdic.ReceiveSendActivity;
import com.drareza.ebdic.SampleBook;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The web server, started with WebHttpServerUI's button on a free port of 127.0.0.1: its API, its
 * page, its WebSocket pushes, and the remote-device client pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

    /**
     * The settings screen whose start and stop buttons drive the server; it lives for the whole
     * test.
     */
    ActivityController<WebHttpServerUI> ui;
    /**
     * Null until deliverCommand first builds it from a delivered intent.
     */
    ServiceController<IWebHttpServer> service;
    String base;

    /** Delivers the command the screen sent to the service, as Android would. */
    void deliverCommand() {
        // The next service intent Robolectric recorded, so this must follow a start or stop click.
        Intent cmd = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The first delivered intent creates the service; later ones reuse the same controller.
        if (service == null)
            service = Robolectric.buildService(IWebHttpServer.class, cmd).create();
        service.withIntent(cmd).startCommand(0, 1);
        // Runs the work the service posted to the main looper, which Robolectric holds until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startServer() throws Exception {
        SampleBook.lay();
        // Port 0 lets the system pick a free port; the socket is closed right after the port is
        // saved, so the server can bind it.
        ServerSocket free = new ServerSocket(0);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(WebHttpServerUI.__PORT, free.getLocalPort()).commit(); // as the settings screen saves it
        free.close();
        base = "http://127.0.0.1:" + free.getLocalPort();

        ui = Robolectric.buildActivity(WebHttpServerUI.class).setup();
        ui.get().findViewById(R.id.start).performClick();
        deliverCommand();
        // The start click must have started the server and disabled its own button.
        assertTrue(IWebHttpServer.isRunning());
        assertFalse(ui.get().findViewById(R.id.start).isEnabled());
    }

    /**
     * Puts the search method back to 0 through the API while the server is still up and clears the
     * pro flag some tests raise. It then stops the server and destroys the service, checking that
     * the start button is enabled again.
     */
    @After
    public void stopServer() throws Exception {
        get(base + "/api/setSearchMethod?value=0");
        EBDic.PROFESSION_VERSION = false;
        ui.get().findViewById(R.id.stop).performClick();
        deliverCommand();
        service.destroy();
        assertFalse(IWebHttpServer.isRunning());
        assertTrue(ui.get().findViewById(R.id.start).isEnabled());
    }

    /**
     * Fails the test on any status other than 200, and returns the whole body decoded as UTF-8.
     */
    static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        return read(conn.getInputStream(), -1);
    }

    /**
     * Reads one byte at a time until n bytes are read or the stream ends; a negative n reads to
     * the end. n counts bytes, so each byte of a multi-byte character counts toward it.
     */
    static String read(InputStream in, int n) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((n < 0 || out.size() < n) && (c = in.read()) >= 0)
            out.write(c);
        return out.toString("UTF-8");
    }

    /**
     * Checks the condition, then polls every 20 ms for up to 10 seconds, idling the main looper
     * between checks so posted callbacks can make it true; running out of time fails with "timed
     * out".
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void searchAnswersWithTheEnginesHits() throws Exception {
        get(base + "/api/setSearchMethod?value=0");
        String entry = get(base + "/api/searchWord?word=ban&increment=0&from_increment=0&multi_id=-1&multi_book_index=-1");
        assertTrue(entry, entry.contains("<b>banana</b>"));
        String list = get(base + "/api/getWordList?search=1&increment=0&from_increment=0&multi_id=-1&multi_book_index=-1&keyword=ban");
        // The list is a JSON array of exactly three strings, for banana, band and bandage in that
        // order, each ending in its ref tag.
        assertTrue(list, list.matches("\\[\"[^\"]*banana<ref 2:0:0>\",\"[^\"]*band<ref 3:0:0>\",\"[^\"]*bandage<ref 4:0:0>\"\\]"));
    }

    @Test
    public void consoleListsEveryAddressOfTheDevice() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as connected, and pausing and resuming the screen makes it build the address
        // list again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ui.pause().resume(); // the screen lists the addresses again when it comes back
        String console = ((TextView) ui.get().findViewById(R.id.console)).getText().toString();
        // Every non-loopback address of the machine's interfaces must appear with __SERVER_PORT;
        // loopback addresses are skipped.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (!a.isLoopbackAddress())
                    assertTrue(console, console.contains("http://" + a.getHostAddress() + ":" + WebHttpServerUI.__SERVER_PORT));
    }

    @Test
    public void pageLoads() throws Exception {
        // The root path serves the page with its search input "q".
        assertTrue(get(base + "/").contains("<input id=\"q\""));
    }

    @Test
    public void webSocketClientGetsTheFullTextProgress() throws Exception {
        // Connects to __SERVER_PORT and writes the upgrade request by hand; the 10 s read timeout
        // keeps a missing reply from hanging the test.
        Socket ws = new Socket("127.0.0.1", WebHttpServerUI.__SERVER_PORT);
        ws.setSoTimeout(10000);
        OutputStream out = ws.getOutputStream();
        out.write(("GET /ws HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes("UTF-8"));
        InputStream in = ws.getInputStream();
        String head = "";
        // Reads the reply one byte at a time up to the blank line that ends the headers, so no
        // byte of a later frame is consumed.
        while (!head.endsWith("\r\n\r\n"))
            head += read(in, 1);
        // The server must answer 101 with the accept value the WebSocket handshake derives from
        // the sent key.
        assertTrue(head, head.startsWith("HTTP/1.1 101") && head.contains("s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
        waitFor(() -> wsClients() == 1); // the server adds the client just after its reply

        EBDic.PROFESSION_VERSION = true; // full-text search is pro
        get(base + "/api/setSearchMethod?value=4");
        get(base + "/api/searchWord?word=pet&increment=0&from_increment=0&multi_id=-1&multi_book_index=-1");
        // 0x81 starts a final text frame.
        assertEquals(0x81, in.read());
        // The frame's next byte is read as the payload length, and that many bytes are read as the
        // message.
        String push = read(in, in.read());
        // The push must be the full-text search's info message naming the sample book.
        assertTrue(push, push.contains("\"cmd\":\"rsp_get_search_full_info\"") && push.contains("\"dic_name\":\"Sample English Dictionary\""));
        ws.close();
    }

    static int wsClients() throws Exception {
        // Reads IWebHttpServer's static field "server" by reflection, passing null since no
        // instance is needed, and asks it for its WebSocket client count.
        java.lang.reflect.Field f = IWebHttpServer.class.getDeclaredField("server");
        f.setAccessible(true);
        return ((WebHttpServer) f.get(null)).connectWSCount();
    }

    @Test
    public void remoteClientSendsAWordAndGetsTheNotebookList() throws Exception {
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        pre.edit().putBoolean(EBDicRemoteSettings.KEY_REMOTE_DEVICE_CLIPBOARD_SEARCH, true).commit();
        Intent lookup = new Intent("ebdic.intent.action.SEARCH").putExtra("EXTRA_QUERY", "banana");
        // with no usable address set, nothing is sent
        Robolectric.buildActivity(ReceiveSendActivity.class, lookup).setup();
        // With only the clipboard-search flag set and no device URL, the launch ends in this
        // toast.
        assertEquals("Invalid remote device address", ShadowToast.getTextOfLatestToast());

        // a lookup sent by another app goes to the remote device, which opens its main screen on it
        pre.edit().putString(EBDicRemoteSettings.KEY_REMOTE_DEVICE_URL, base).commit();
        Robolectric.buildActivity(ReceiveSendActivity.class, lookup).setup();
        // A one-element array lets the lambda store the activity it finds.
        final Intent[] opened = new Intent[1];
        // Each poll takes the next started activity off Robolectric's list, so activities without
        // the keyword are passed over until the main screen's banana one appears.
        waitFor(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && "banana".equals(opened[0].getStringExtra("keyword")));
        assertEquals(EBDic.class.getName(), opened[0].getComponent().getClassName());
        assertFalse(opened[0].hasExtra("from")); // the local lookup would say from 4

        // "download a notebook from the remote device" lists the remote device's notebooks
        new File(EBDic.getDataEBDicDir(RuntimeEnvironment.getApplication()) + "/data", "remote.db").createNewFile();
        // An empty remote.db is created in the data directory just before this, so the server has
        // two notebooks to list.
        EBDicRemoteSettings settings = Robolectric.buildActivity(EBDicRemoteSettings.class).setup().get();
        Preference download = settings.findPreference(EBDicRemoteSettings.KEY_DOWNLOAD_DB_FROM_REMOTE_DEVICE);
        download.getOnPreferenceClickListener().onPreferenceClick(download);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        List<CharSequence> names = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        // Compared as sets, so the order of the dialog items does not matter.
        assertEquals(new HashSet<CharSequence>(Arrays.asList("remote.db", "word.db")), new HashSet<CharSequence>(names));

        // choosing one: the remote device uploads it to this device's server, which has it already
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(names.indexOf("remote.db"));
        waitFor(() -> "Already exists: remote.db".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** As the capture window does when words go to the remote device: the list, then word.db. */
    AlertDialog addToRemoteNotebook(String word) throws Exception {
        // Both are cleared, so the waits below see only the dialog and toast that this call
        // causes.
        ShadowAlertDialog.reset();
        ShadowToast.reset();
        // The word travels in the static ajax_keyword, which must be set before the notebook list
        // is fetched.
        EBDic.ajax_keyword = word;
        EBDic.ajaxGetNotebookList(service.get());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Only word.db is listed, and its item is clicked to add the word to it.
        assertArrayEquals(new CharSequence[] {"word.db"}, shadowOf(list).getItems());
        shadowOf(list).clickOnItem(0);
        // Returned so the caller can wait for a different dialog to appear after it.
        return list;
    }

    @Test
    public void remoteClientAddsTheWordToARemoteNotebook() throws Exception {
        EBDic.PROFESSION_VERSION = true; // the remote device's addSearchWord is pro
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(EBDicRemoteSettings.KEY_REMOTE_DEVICE_URL, base).commit();
        addToRemoteNotebook("banana");
        waitFor(() -> "Added to word".equals(ShadowToast.getTextOfLatestToast()));

        // the word is there already: added again once confirmed
        final AlertDialog list = addToRemoteNotebook("banana");
        // The second add finds the word already in word.db, so a new dialog replaces the list; its
        // positive button adds the word anyway.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != list);
        assertEquals("The word already exists. Add it anyway?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Added to word".equals(ShadowToast.getTextOfLatestToast()));
    }
}
