/*
 * Robolectric tests that open the two gesture-binding screens, pick an action for one gesture row,
 * and check where the choice lands. Each choice is checked in up to three places: a static index
 * map on EBDic or IWebHttpServer, the preference summary, and a comma list in the default shared
 * preferences. The content screen is built straight from an intent, while the window screen is
 * reached by tapping a row of the capture settings and replaying the intent that screen started.
 * The reset tests add to the static EBDic.selections list before opening a screen and take the
 * entry off again in finally, because that list is shared by every test run in the same process.
 */
package com.drareza.ebdic;

import static com.drareza.ebdic.SettingsScreen.pick;
import static com.drareza.ebdic.SettingsScreen.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.drareza.webserver.IWebHttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Gesture bindings: of the content view (EBDicGestureSettings, where=1, from the main settings)
 * and of the capture window (EBDicCaptureGestureSettings, where=2, from the capture settings).
 */
@RunWith(RobolectricTestRunner.class)
public class GestureSettingsTest {

    /**
     * setup() runs the whole create, start and resume lifecycle, so the preferences are inflated
     * and findPreference works on the returned screen.
     */
    static EBDicGestureSettings openContentGestures() {
        // as EBDicSettings opens it from its "gestures" row
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EBDicGestureSettings.class).putExtra("where", 1);
        return Robolectric.buildActivity(EBDicGestureSettings.class, intent).setup().get();
    }

    static EBDicCaptureGestureSettings openWindowGestures() {
        // The gesture screen is reached through the real capture settings screen, so it receives
        // whatever extras EBDicCaptureSettings puts on its intent rather than extras built by
        // hand.
        EBDicCaptureSettings capture = Robolectric.buildActivity(EBDicCaptureSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), EBDicCaptureSettings.class)).setup().get();
        tap(capture, "capture_gesture_or_other");
        // The shadow records the intents an activity starts without launching them; this takes the
        // one the tap produced.
        Intent intent = shadowOf(capture).getNextStartedActivity();
        return Robolectric.buildActivity(EBDicCaptureGestureSettings.class, intent).setup().get();
    }

    /** The menu's reset, confirmed with yes. */
    static void reset(Activity screen) {
        // The reset entry is looked up by menu item id 1.
        MenuItem item = shadowOf(screen).getOptionsMenu().findItem(1);
        screen.onOptionsItemSelected(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Work posted by the yes button runs here, before the caller reads the maps and
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored comma list, cell [row][col] of a map of two columns. */
    static int stored(String key, int row, int col) {
        // Each row takes two entries, so cell [row][col] is at index row*2+col: row 2, col 0 is
        // index 4, and row 1, col 0 is index 2. A missing key gives "", which splits into one
        // empty string, so the lookup then throws instead of returning a default.
        return Integer.parseInt(prefs().getString(key, "").split(",")[row * 2 + col]);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void contentGestureBinding() {
        EBDicGestureSettings screen = openContentGestures();
        // the free build offers the first gesture_option_pro_index actions
        assertEquals(EBDic.gesture_option_pro_index,
                ((ListPreference) screen.findPreference("gesture_right_doubleTap")).getEntries().length);
        // The right double tap is held in row 1, column 0 of gesture_index_map, which the next
        // line reads.
        pick(screen, "gesture_right_doubleTap", "5");
        assertEquals(5, EBDic.gesture_index_map[1][0]);
        pick(screen, "gesture_top_right_longPress", "7");
        assertEquals(7, EBDic.gesture_top_index_map[2][0]);
        // The summary is the string resource of action 7, found through gesture_option_string_ids
        // with the same index that was stored.
        assertEquals(screen.getString(EBDic.gesture_option_string_ids[7]),
                screen.findPreference("gesture_top_right_longPress").getSummary());
        // Each map has its own stored list, so both picks must also appear in the persisted text.
        assertEquals(5, stored("content_gesture_settings", 1, 0));
        assertEquals(7, stored("content_top_gesture_settings", 2, 0));
    }

    @Test
    public void contentGestureReset() {
        EBDic.selections.add(true); // the menu offers the reset once a dictionary is listed
        // Whatever an assertion does, the finally block removes the entry added above, so later
        // tests see the list as it was.
        try {
            EBDicGestureSettings screen = openContentGestures();
            // A non-default action is picked first, so the reset has a change to undo.
            pick(screen, "gesture_left_singleTap", "4");
            reset(screen);
            assertEquals(0, EBDic.gesture_index_map[0][1]);
            // After the reset, both stored lists equal the defaults EBDic builds: index 0 for the
            // main map and index 1 for the top-row map.
            assertEquals(EBDic.getGestureDefaultPrefString(0), prefs().getString("content_gesture_settings", null));
            assertEquals(EBDic.getGestureDefaultPrefString(1), prefs().getString("content_top_gesture_settings", null));
        } finally {
            EBDic.selections.remove(EBDic.selections.size() - 1);
        }
    }

    @Test
    public void windowGestureBinding() {
        EBDicCaptureGestureSettings screen = openWindowGestures();
        // every action of the capture window, and no top-right corner
        assertEquals(IWebHttpServer.gesture_option_string_ids.length,
                ((ListPreference) screen.findPreference("gesture_left_singleTap")).getEntries().length);
        // This screen defines no top-right row, so the lookup returns null.
        assertNull(screen.findPreference("gesture_top_right_singleTap"));
        pick(screen, "gesture_left_singleTap", "24");
        // The pick goes into IWebHttpServer's map, not EBDic's, at row 0, column 1 for the left
        // single tap.
        assertEquals(24, IWebHttpServer.gesture_index_map[0][1]);
        // The window keeps its own capture_ key, apart from the content view's list.
        assertEquals(24, stored("capture_content_gesture_settings", 0, 1));
    }

    @Test
    public void windowGestureReset() {
        EBDic.selections.add(true);
        try {
            EBDicCaptureGestureSettings screen = openWindowGestures();
            pick(screen, "gesture_top_left_doubleTap", "9");
            assertEquals(9, IWebHttpServer.gesture_top_index_map[1][1]);
            reset(screen);
            // The reset zeroes both cells of row 1, not only the cell that was picked.
            assertArrayEquals(new int[] {0, 0}, IWebHttpServer.gesture_top_index_map[1]);
            assertEquals(IWebHttpServer.getGestureDefaultPrefString(1), prefs().getString("capture_content_top_gesture_settings", null));
        } finally {
            EBDic.selections.remove(EBDic.selections.size() - 1);
        }
    }
}
