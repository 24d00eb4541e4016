/*
 * Opens EBDicCaptureSettings as a new-task activity before each test and works its preferences
 * through the tap and pick helpers of SettingsScreen. Each test checks the static fields a change
 * sets and, through assertCommand, the intents sent to the IWebHttpServer service, in the order
 * they are expected. The last test changes several options, spoils the static fields and checks
 * that restartService brings the chosen values back.
 */
package com.drareza.ebdic;

import static com.drareza.ebdic.SettingsScreen.nextCommand;
import static com.drareza.ebdic.SettingsScreen.pick;
import static com.drareza.ebdic.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.drareza.webserver.IWebHttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The capture window's settings, opened from the window's menu; each option reaches the service. */
@RunWith(RobolectricTestRunner.class)
public class CaptureSettingsTest {
    EBDicCaptureSettings screen;

    @Before
    public void open() {
        // as IWebHttpServer opens it from the capture window (search-method dialog, choice 6)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EBDicCaptureSettings.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        screen = Robolectric.buildActivity(EBDicCaptureSettings.class, intent).setup().get();
        // Cleared after setup, so commands the screen sends while opening are not read by a test.
        SettingsScreen.clearCommands();
    }

    /**
     * Reads the next command and checks its target class, action, command name and long value. A
     * missing value reads as -1, so the check fails unless -1 is expected.
     */
    static void assertCommand(String cmd, long value) {
        Intent sent = nextCommand();
        assertEquals(IWebHttpServer.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.drareza.webserver.servicecommand", sent.getAction());
        assertEquals(cmd, sent.getStringExtra("command"));
        assertEquals(value, sent.getLongExtra("command_value", -1));
    }

    @Test
    public void windowBehaviour() {
        int autoMin = EBDicCaptureSettings.AutoMin;
        tap(screen, "capture_auto_min");
        // AutoMin flips between 0 and 1. For example, from 0 it becomes 1 and the preference is
        // stored as yes.
        assertEquals(1 - autoMin, EBDicCaptureSettings.AutoMin);
        assertEquals(autoMin == 0 ? "no" : "yes",
                PreferenceManager.getDefaultSharedPreferences(screen).getString("capture_auto_min", null));

        tap(screen, "capture_stay_resident");
        // Only the notification update is checked here, not any stay-resident field.
        assertCommand("cmd_update_notification", 0);

        boolean small = IWebHttpServer.use_small_small_capture_icon;
        tap(screen, "capture_smaller_min_icon");
        assertEquals(!small, IWebHttpServer.use_small_small_capture_icon);
        assertCommand("cmd_update_smaller_icon", 0);

        boolean animated = EBDicCaptureSettings.window_capture_animated;
        tap(screen, "capture_window_animation");
        assertEquals(!animated, EBDicCaptureSettings.window_capture_animated);
        // The value sent is the new state. If animation was on before the tap, the command carries
        // 0.
        assertCommand("cmd_capture_window_animation", animated ? 0 : 1);

        tap(screen, "capture_windows_position_size_reset");
        assertCommand("cmd_capture_windows_reset", 0);
        // No command beyond the five checked above may have been sent.
        assertNull(nextCommand());
    }

    @Test
    public void windowLayout() {
        pick(screen, "capture_orientation", "0");
        assertEquals(0, EBDicCaptureSettings.orientation);
        // Orientation 0 also turns on the full capture screen list, and two commands follow in
        // this order.
        assertTrue(IWebHttpServer.use_full_capture_screen_list);
        assertCommand("cmd_update_capture_layout", 0);
        assertCommand("cmd_update_capture_split_view", 0);

        pick(screen, "capture_list_height_ratio", "0.5");
        // A delta of 0 asks for the exact double.
        assertEquals(0.5, EBDicCaptureSettings.ListHeightRatio, 0);
        assertCommand("cmd_update_capture_layout", 0);

        pick(screen, "capture_list_view_size", "50");
        // No command is checked for the list view size.
        assertEquals(50, EBDicCaptureSettings.ListViewSize);
        // list appearance and the multilist size belong to the tnw edition only
        assertNull(screen.findPreference("capture_list_appearance"));
    }

    @Test
    public void textInteraction() {
        pick(screen, "capture_text_double_tap", "3");
        assertEquals(3, EBDicCaptureSettings.TextDoubleTap);
        pick(screen, "capture_click_search", "2");
        assertEquals(2, EBDicCaptureSettings.capture_click_search);

        // Picks a value other than the current one, so the choice is a real change: 1 when the
        // current value is 2, otherwise 2.
        String swipe = EBDicCaptureSettings.context_swipe_gesture == 2 ? "1" : "2";
        pick(screen, "capture_context_swipe_gesture", swipe);
        assertCommand("cmd_update_context_swipe_gesture", Long.parseLong(swipe));

        boolean send = EBDicCaptureSettings.search_word_for_send_word;
        tap(screen, "capture_search_word_for_send_word");
        assertEquals(!send, EBDicCaptureSettings.search_word_for_send_word);

        tap(screen, "capture_gesture_or_other");
        Intent gestures = shadowOf(screen).getNextStartedActivity();
        assertEquals(EBDicCaptureGestureSettings.class.getName(), gestures.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing where extra fails the check.
        assertEquals(2, gestures.getIntExtra("where", 0));
    }

    @Test
    public void dictionaryOrderFollowsTheApp() {
        boolean synced = !IWebHttpServer.use_separate_capture_order;
        tap(screen, "capture_sync_dic_order");
        // Tapping flips the setting, so 0 is expected when the order was synced before the tap and
        // 1 when it was separate.
        assertCommand("cmd_sync_dic_order", synced ? 0 : 1);
    }

    @Test
    public void fontAndIndicator() {
        pick(screen, "capture_dic_context_font_size", "2");
        assertEquals(2, EBDicCaptureSettings.capture_context_font_size);
        // Choice 2 must show as 120% in the summary.
        assertEquals("120%", screen.findPreference("capture_dic_context_font_size").getSummary().toString());

        boolean indicator = IWebHttpServer.use_indicator;
        tap(screen, "capture_use_indicator");
        // 1 is expected when the indicator was off before the tap.
        assertCommand("cmd_capture_update_indicator_use", indicator ? 0 : 1);

        pick(screen, "capture_indicator_title_size", "5");
        assertCommand("cmd_capture_update_indicator_title_size", 5);
        pick(screen, "capture_indicator_font_size", "18");
        assertEquals(18, EBDicCaptureSettings.indicatorFontSize);
        assertCommand("cmd_capture_update_indicator_font_size", 18);
    }

    @Test
    public void optionsComeBackWhenTheServiceStartsAgain() throws Exception {
        tap(screen, "capture_auto_min");
        tap(screen, "capture_stay_resident");
        tap(screen, "capture_smaller_min_icon");
        tap(screen, "capture_window_animation");
        pick(screen, "capture_text_double_tap", "4");
        pick(screen, "capture_orientation", "2");
        pick(screen, "capture_list_height_ratio", "0.4");
        // The values the taps and picks left are saved before the fields are overwritten.
        int autoMin = EBDicCaptureSettings.AutoMin, stay = EBDicCaptureSettings.StayResident;
        boolean small = IWebHttpServer.use_small_small_capture_icon, animated = EBDicCaptureSettings.window_capture_animated;
        // The value 7, the flipped booleans and the zeros all differ from the values just chosen,
        // so each assertion below passes only if the restart sets the field again.
        EBDicCaptureSettings.AutoMin = EBDicCaptureSettings.StayResident = 7;
        IWebHttpServer.use_small_small_capture_icon = !small;
        EBDicCaptureSettings.window_capture_animated = !animated;
        EBDicCaptureSettings.TextDoubleTap = EBDicCaptureSettings.orientation = 0;
        EBDicCaptureSettings.ListHeightRatio = 0;

        SettingsScreen.restartService();
        assertEquals(autoMin, EBDicCaptureSettings.AutoMin);
        assertEquals(stay, EBDicCaptureSettings.StayResident);
        assertEquals(small, IWebHttpServer.use_small_small_capture_icon);
        assertEquals(animated, EBDicCaptureSettings.window_capture_animated);
        assertEquals(4, EBDicCaptureSettings.TextDoubleTap);
        assertEquals(2, EBDicCaptureSettings.orientation);
        assertEquals(0.4, EBDicCaptureSettings.ListHeightRatio, 0);
    }
}
