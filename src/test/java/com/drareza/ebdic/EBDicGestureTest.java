package com.drareza.ebdic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The content view's corner gestures on the main screen, bound in the gesture settings (where=1). */
@RunWith(RobolectricTestRunner.class)
public class EBDicGestureTest {
    EBDicMainTest main = new EBDicMainTest(); // its start of the screen on the sample book

    @After
    public void stop() {
        main.stop();
    }

    @Test
    public void cornerDoubleTapRunsItsBoundAction() throws Exception {
        Settings2Prefs.pick(Settings2GestureTest.openContentGestures(), "gesture_right_doubleTap", "18"); // next paragraph
        EBDic.setGestrueIndexMap(EBDic.getGestureDefaultPrefString(0), 0); // a new process: only the stored setting is left
        main.layBook();
        main.start();
        main.type("apple");
        WebView web = main.ebdic.SearchResultWebView;
        int x = Math.max(0, web.getWidth() - 1), y = Math.max(0, web.getHeight() - 1); // bottom right
        long t = SystemClock.uptimeMillis();
        web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, x, y, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 120, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(main.shown().contains("formal request"));
        assertFalse(main.shown().contains("round fruit"));
    }
}
