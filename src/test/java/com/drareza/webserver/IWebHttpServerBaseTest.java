package com.drareza.webserver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drareza.ebdic.EBDic;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Starts the service on the sample dictionary (pro, as the capture window needs) and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class IWebHttpServerBaseTest {
    ServiceController<IWebHttpServer> controller;
    IWebHttpServer service;

    static Intent cmd(String command) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), IWebHttpServer.class);
        i.setAction("com.drareza.webserver.servicecommand");
        i.putExtra("command", command);
        return i;
    }

    @Before
    public void start() throws Exception {
        File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
        dicDir.mkdirs();
        for (File f : new File("stubs/sample/ebdic").listFiles())
            Files.copy(f.toPath(), new File(dicDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        EBDic.PROFESSION_VERSION = true; // the capture window is pro-only
        controller = Robolectric.buildService(IWebHttpServer.class, cmd("cmd_show_capture_window")).create();
        service = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        EBDic.PROFESSION_VERSION = false;
    }

    void send(Intent i) {
        controller.withIntent(i).startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    /** Opens the window with an empty clipboard and waits for its first (empty) lookup. */
    void show() {
        send(cmd("cmd_show_capture_window"));
        waitFor(() -> content() != null);
    }

    void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            return (T) fieldOf(name).get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            fieldOf(name).set(service, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Field fieldOf(String name) throws NoSuchFieldException {
        Field f = IWebHttpServer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    <T extends View> T view(int id) {
        View window = field("mCaptureWindowLayout");
        return window.findViewById(id);
    }

    List<View> windows() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    String content() {
        ShadowWebView web = shadowOf((WebView) field("mDictContentView"));
        return web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().data : web.getLastLoadedUrl();
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListAdapter a = ((ListView) field("mDictListView")).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++)
            rows.add(String.valueOf(a.getItem(i)));
        return rows;
    }
}
