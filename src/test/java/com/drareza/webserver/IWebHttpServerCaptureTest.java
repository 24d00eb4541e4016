package com.drareza.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.drareza.ebdic.EBDic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The capture window driven by the service's own commands, on the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class IWebHttpServerCaptureTest {
    ServiceController<IWebHttpServer> controller;
    IWebHttpServer service;

    static Intent cmd(String command) {
        Intent i = new Intent("com.drareza.webserver.servicecommand");
        i.setClass(RuntimeEnvironment.getApplication(), IWebHttpServer.class);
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
        service.onStartCommand(i, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) {
        try {
            java.lang.reflect.Field f = IWebHttpServer.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    int windows() {
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().size();
    }

    @Test
    public void showLoadsBooksAndOpensWindow() {
        assertTrue((Boolean) field("bIntEB"));
        controller.startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue((Boolean) field("bHasAddedView"));
        assertEquals(1, windows());
    }
}
