package com.drareza.webserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.R;
import com.drareza.ebdic.SampleBook;

import java.lang.reflect.Field;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;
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
        SampleBook.lay();
        EBDic.PROFESSION_VERSION = true; // the capture window is pro-only
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        prefs(e);
        e.commit();
        beforeCreate();
        controller = Robolectric.buildService(IWebHttpServer.class, cmd("cmd_show_capture_window")).create();
        service = controller.get();
    }

    /** Settings as the settings screens store them, before the service starts. */
    void prefs(SharedPreferences.Editor e) {
    }

    /** What the device holds before the service starts. */
    void beforeCreate() {
    }

    @After
    public void stop() {
        controller.destroy();
        EBDic.PROFESSION_VERSION = false;
    }

    void send(Intent i) {
        controller.withIntent(i).startCommand(0, 1);
        idle();
    }

    /** Opens the window with an empty clipboard and waits for its first (empty) lookup. */
    void show() {
        send(cmd("cmd_show_capture_window"));
        waitFor(() -> content() != null);
    }

    void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** Runs what is due on the main thread, frames (layout) included. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static boolean sleep() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return true;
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

    /** Picks a search method from the window's settings button, then searches the keyword box. */
    void search(int method, String word) {
        view(R.id.windowSettingsBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, method, method);
        ((EditText) view(R.id.keywordTxt)).setText(word);
        view(R.id.windowSchBtn).performClick();
        settle();
    }

    /** Waits for the window's search thread and runs what it posted. */
    void settle() {
        waitFor(() -> {
            Thread t = field("thread_search_capture");
            return t == null || !t.isAlive();
        });
        sleep();
        idle();
    }

    /** Double tap at the content's bottom right corner. */
    void doubleTapCorner() {
        doubleTapBottomRight(field("mDictContentView"));
    }

    /** Double tap at a view's bottom right corner. */
    public static void doubleTapBottomRight(View web) {
        int x = Math.max(0, web.getWidth() - 1), y = Math.max(0, web.getHeight() - 1);
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Runs what the search toolbar's button for that key runs (Robolectric's WebView has no width to lay buttons out in). */
    void toolButton(int key) {
        List<Integer> keys = field("search_tool_bar_button");
        assertTrue(keys.contains(key));
        assertTrue(((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[key][0]).run(false, null));
    }

    /** Drags the window by its move button to the given screen point. */
    void drag(int x, int y) {
        View move = view(R.id.windowMoveBtn);
        long t = SystemClock.uptimeMillis();
        move.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        move.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        move.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
