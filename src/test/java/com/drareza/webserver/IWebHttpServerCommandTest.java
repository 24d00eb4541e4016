/*
 * Drives IWebHttpServer with command intents and clipboard changes, then checks the capture window
 * that results. Each test builds an intent with cmd(), adds the extras a sender would put, and
 * passes it to send(). It then reads the window's views, the service's fields, or the activities
 * Robolectric recorded as started. The prefs override sets the clipboard option the copied-text
 * test starts with, and that test sets the static option to 1 in code halfway through.
 */
package com.drareza.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.widget.EditText;

import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.R;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Commands other parts of the app send to the service, and copied text. */
public class IWebHttpServerCommandTest extends IWebHttpServerBaseTest {

    @Override
    void prefs(SharedPreferences.Editor e) {
        e.putInt("key_ebdic_clipboard_search_options", 2); // look copied text up in the window
    }

    @Test
    public void sendWordOpensWindowOnItsEntry() {
        // as ReceiveSendActivity sends a shared text
        Intent i = cmd("cmd_send_word");
        i.putExtra("command_play_sound_word", "cat");
        send(i);
        // The content is polled rather than read at once, because it may not be there right after
        // send returns.
        waitFor(() -> content() != null && content().contains("furry animal"));
        // Exactly one window is open, and its keyword box shows the word from the
        // command_play_sound_word extra.
        assertEquals(1, windows().size());
        assertEquals("cat", ((EditText) view(R.id.keywordTxt)).getText().toString());
        assertTrue(content(), content().contains("furry animal"));
    }

    @Test
    public void copiedTextIsLookedUpInWindowOrInEBDic() {
        // Makes the shadow ActivityManager report IWebHttpServer as a running service before any
        // clip is set.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(service, IWebHttpServer.class);
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ClipboardManager clip = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);

        // With option 2 from prefs, copying "dog" makes the window show its entry, polled until
        // the text contains "barks".
        clip.setPrimaryClip(ClipData.newPlainText("", "dog"));
        waitFor(() -> content() != null && content().contains("barks"));
        assertEquals(1, windows().size());
        assertTrue(content(), content().contains("barks"));

        // option 1: the text goes to the main screen instead
        com.drareza.ebdic.EBDicSettings.clipboardSearchOptions = 1;
        // Drops the activities recorded earlier, so getNextStartedActivity returns the one the
        // "apple" clip starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        clip.setPrimaryClip(ClipData.newPlainText("", "apple"));
        // Read right after setting the clip, without polling, so the test expects the start to
        // happen within setPrimaryClip.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), started.getComponent().getClassName());
        assertEquals("apple", started.getStringExtra("keyword"));
    }

    @Test
    public void settingsPushesChangeTheWindow() {
        show();
        // The window's starting x from x(). The drag must move it away, and the reset must bring
        // it back to this value.
        int defaultX = x();
        drag(defaultX + 77, 300);
        assertNotEquals(defaultX, x());
        // EBDicCaptureSettings.notifyServer puts its values as longs
        Intent reset = cmd("cmd_capture_windows_reset");
        reset.putExtra("command_value", 0L);
        reset.putExtra("command_value2", 0L);
        send(reset);
        assertEquals(defaultX, x());

        Intent single = cmd("cmd_update_list_appearance");
        single.putExtra("command_value", 0L);
        send(single);
        // After the list-appearance command with value 0, the window is gone and the static
        // list_view_appearance holds 0, so show() is needed before the next command.
        assertEquals(0, windows().size()); // closed, to reopen in the new layout
        assertEquals(0, IWebHttpServer.list_view_appearance);

        show();
        send(cmd("cmd_update_smaller_icon"));
        assertTrue((Boolean) field("mWinSmallest"));

        Intent noSwipe = cmd("cmd_update_context_swipe_gesture"); // swiping the text no longer pages
        noSwipe.putExtra("command_value", 0L);
        send(noSwipe);
        assertEquals(0, windows().size());
        // With the swipe gesture off, the window closes again and no content pager is built; the
        // search after show() checks that content still loads without it.
        assertNull(field("contentViewpager"));
        show();
        search(2, "apple");
        assertTrue(content(), content().contains("rose family"));
    }

    /**
     * Reads the x offset from the first open window's layout parameters; windows() must hold at
     * least one window, so callers show() first.
     */
    int x() {
        return ((WindowManager.LayoutParams) windows().get(0).getLayoutParams()).x;
    }
}
