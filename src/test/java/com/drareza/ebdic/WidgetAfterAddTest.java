/*
 * Starts with an empty notebook and adds a widget. It then shows the service's capture window with
 * a service command, adds two words through the window, opens the widget's notebook list and picks
 * one entry, checking the card it shows. Reflection reads the service's private fields: the window
 * layout, its search thread and its add button. The host stops the service and turns pro off after
 * the test.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.drareza.webserver.IWebHttpServer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The widget's flash card after words are added from the capture window. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAfterAddTest {
    WidgetHost host;

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads a private IWebHttpServer field from the running service, so host.service must already
     * be set.
     */
    Object field(String name) throws Exception {
        Field f = IWebHttpServer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(host.service);
    }

    View window(int id) throws Exception {
        return ((View) field("mCaptureWindowLayout")).findViewById(id);
    }

    void addFromWindow(String word) throws Exception {
        window(R.id.windowSettingsBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        ((EditText) window(R.id.keywordTxt)).setText(word);
        window(R.id.windowSchBtn).performClick();
        // Polls up to 100 times, 25 ms apart, which is about 2.5 s, idling the main looper each
        // round so results the search thread posts get delivered. Polling stops once the thread
        // field is null or the thread has ended.
        for (int i = 0; i < 100; i++) { // the window's search thread, then what it posted
            Thread t = (Thread) field("thread_search_capture");
            if (t == null || !t.isAlive())
                break;
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pause and idle catch anything the thread posted just before it ended.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        ((View) field("addBtn")).performClick();
        host.run(); // the service's own notice of the notebook change (cmd_appwidget_action_db_op) refreshes the widget's cursor
    }

    @Test
    public void pickingAnAddedWordInTheNotebookListShowsIt() throws Exception {
        host = new WidgetHost();
        EBDic.PROFESSION_VERSION = true;
        // The widget is added before any word exists, so the words can only reach it through the
        // service's refresh.
        int id = host.addWidget(); // on an empty notebook
        Intent show = new Intent(host.app, IWebHttpServer.class).setAction("com.drareza.webserver.servicecommand");
        // Uses the controller that host.run() set when adding the widget started the service.
        host.controller.withIntent(show.putExtra("command", "cmd_show_capture_window")).startCommand(0, 0);
        host.run();
        addFromWindow("cat");
        addFromWindow("dog");

        host.tap(id, R.id.widget_note_select_item); // the widget's notebook list
        ListView words = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_search_notebook_list);
        assertEquals(2, words.getCount());
        // The list is newest first, so row 1 is cat, the first word added.
        words.performItemClick(null, 1, 1); // newest first: dog, cat
        host.run();
        assertEquals("cat", host.card(id));
    }
}
