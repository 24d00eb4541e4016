package com.drareza.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.drareza.ebdic.R;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Toolbar buttons, corner gestures, history and recent words in the capture window. */
public class IWebHttpServerToolsTest extends IWebHttpServerBaseTest {

    @Override
    void prefs(SharedPreferences.Editor e) {
        // as the gesture settings store them: double tap at the bottom right -> next paragraph (18)
        e.putString("capture_content_gesture_settings", "0,0,18,0,0,0,0,0,0,0");
        e.putString("capture_orientation", "1"); // list and content side by side
    }

    @Test
    public void toolbarSpeaksWordAndShowsRecentWords() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH); // the device's English voice
        show();
        search(2, "cat");
        assertEquals(java.util.Arrays.asList(0, 8, 9, 2, 3), field("search_tool_bar_button")); // the default bar
        toolButton(3); // play sound: no voice DB, so text-to-speech
        assertEquals("cat", shadowOf((TextToSpeech) field("tts")).getLastSpokenText());

        search(2, "dog");
        toolButton(2); // recent words
        waitFor(() -> recent().getCount() >= 2);
        ListView recent = recent();
        assertEquals(2, recent.getCount());
    }

    ListView recent() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d.findViewById(R.id.dialog_recent_words_list);
    }

    void back() {
        View edit = view(R.id.keywordTxt);
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void doubleTapInCornerRunsItsMappedActionAndGestureModeRemapsIt() {
        show();
        search(2, "band");
        doubleTapCorner();
        waitFor(() -> content().contains("bind a wound"));
        assertTrue(content(), content().contains("bind a wound")); // bandage, the next entry

        // gesture mode: the same double tap now asks which action to map there
        ((IWebHttpServer.OnEBDicGestureListener) service.gesture_selection_map_array[8][0]).run(0, 0);
        doubleTapCorner();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 17, 17); // previous paragraph
        assertEquals(17, IWebHttpServer.gesture_index_map[1][0]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(service)
                .getString("capture_content_gesture_settings", "").startsWith("0,0,17,"));
        back(); // leaves gesture mode
        assertFalse((Boolean) field("gesture_mode"));
        doubleTapCorner();
        waitFor(() -> content().contains("flat strip"));
        assertTrue(content(), content().contains("flat strip")); // back to band
    }

    @Test
    public void historyBackAndForward() {
        show();
        search(0, "ban");
        ((ListView) field("mDictListView")).performItemClick(null, 1, 1); // band
        waitFor(() -> content().contains("flat strip"));

        assertTrue(((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[12][0]).run(false, null));
        waitFor(() -> content().contains("curved fruit"));
        assertTrue(content(), content().contains("curved fruit"));
        assertTrue(((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[13][0]).run(false, null));
        waitFor(() -> content().contains("flat strip"));
        assertTrue(content(), content().contains("flat strip"));

        // the back key, with no sound, anchor or web page to go back from, closes the window
        back();
        assertEquals(0, windows().size());
    }
}
