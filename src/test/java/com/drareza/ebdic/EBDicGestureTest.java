package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.drareza.webserver.IWebHttpServer;
import com.drareza.webserver.IWebHttpServerBaseTest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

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
        SettingsScreen.pick(GestureSettingsTest.openContentGestures(), "gesture_right_doubleTap", "18"); // next paragraph
        EBDic.setGestrueIndexMap(EBDic.getGestureDefaultPrefString(0), 0); // a new process: only the stored setting is left
        main.layBook();
        main.start();
        main.type("apple");
        doubleTapBottomRight();
        assertTrue(main.shown().contains("formal request"));
        assertFalse(main.shown().contains("round fruit"));
    }

    void doubleTapBottomRight() {
        IWebHttpServerBaseTest.doubleTapBottomRight(main.ebdic.SearchResultWebView);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the bottom right double tap to an action in the open gesture settings, then runs it. */
    void run(EBDicGestureSettings settings, String action) {
        SettingsScreen.pick(settings, "gesture_right_doubleTap", action);
        doubleTapBottomRight();
    }

    @Test
    public void everyOfferedActionWithAPieceOnTheMainScreenRuns() throws Exception {
        SampleBook.write("fruit", "Fruit Book", "apple", "a round fruit", "apricot", "a small orange fruit", "avocado", "a green fruit");
        SampleBook.write("tree", "Tree Book", "alder", "a birch kin", "ash", "an olive kin", "ashwood", "the wood of the ash");
        main.start();
        main.type("a");
        assertEquals(6, main.hits().getCount());
        EBDicGestureSettings settings = GestureSettingsTest.openContentGestures();
        Application app = RuntimeEnvironment.getApplication();

        // the hit list: next / previous item, first hit of the next / previous book
        run(settings, "12");
        assertTrue(main.shown().contains("small orange"));
        run(settings, "10");
        assertTrue(main.shown().contains("birch kin"));
        run(settings, "12");
        assertTrue(main.shown().contains("olive kin"));
        run(settings, "9");
        assertTrue(main.shown().contains("round fruit"));
        run(settings, "12");
        run(settings, "11");
        assertTrue(main.shown().contains("round fruit"));

        // full screen, toggled
        run(settings, "2");
        assertEquals(View.GONE, main.hits().getVisibility());
        assertEquals(View.GONE, main.ebdic.findViewById(R.id.LinearLayout01).getVisibility());
        run(settings, "2");
        assertEquals(View.VISIBLE, main.hits().getVisibility());
        assertEquals(View.VISIBLE, main.ebdic.findViewById(R.id.LinearLayout01).getVisibility());

        // the soft keyboard on the search field
        run(settings, "3");
        assertTrue(shadowOf((InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());

        // the sound of the shown word, by the service's command
        SettingsScreen.clearCommands();
        run(settings, "7");
        Intent play = SettingsScreen.nextCommand();
        assertEquals("cmd_play_sound", play.getStringExtra("command"));
        assertEquals("apple", play.getStringExtra("command_play_sound_word"));

        // the dictionary selection and the gesture settings
        run(settings, "1");
        assertEquals(DicNamesListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        run(settings, "8");
        Intent gestures = shadowOf(app).getNextStartedActivity();
        assertEquals(EBDicGestureSettings.class.getName(), gestures.getComponent().getClassName());
        assertEquals(1, gestures.getIntExtra("where", 0));

        // the search history: a picked word is searched
        DbHistoryAdapter history = new DbHistoryAdapter(app).openfullPathDB(IWebHttpServer.sdcardEbdicDir + "/data/history.dat");
        history.create("ashwood");
        history.close();
        run(settings, "5");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.shown().contains("wood of the ash"));

        // pro: zoom in / out and an exact search of the search field
        EBDic.PROFESSION_VERSION = true;
        settings = GestureSettingsTest.openContentGestures();
        List<String> zooms = new ArrayList<>();
        WebView web = main.ebdic.SearchResultWebView;
        Object engine = ReflectionHelpers.getField(web, "mProvider"); // Robolectric's WebView has no engine; this one records zooms
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(engine.getClass().getClassLoader(),
                engine.getClass().getInterfaces(), (p, m, a) -> {
                    if (m.getName().startsWith("zoom"))
                        zooms.add(m.getName());
                    return m.invoke(engine, a);
                }));
        run(settings, "21");
        run(settings, "22");
        assertEquals(Arrays.asList("zoomIn", "zoomOut"), zooms);
        ((EditText) main.ebdic.findViewById(R.id.KeywordEditText)).setText("ash");
        run(settings, "25");
        assertEquals(1, main.hits().getCount());
        assertTrue(main.shown().contains("olive kin"));
    }
}
