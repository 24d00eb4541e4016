/*
 * Tests the capture window on the service that the base class creates with a show command on the
 * sample dictionary. show() waits until the window has loaded its first content, and send() runs
 * each command and idles the main looper. The tests cover loading the books and adding a single
 * overlay, then minimise, restore, maximise, drag and close, with the position and size restored
 * on reopening. A search lists hits, a picked row shows its entry, and toolbar entries move
 * between paragraphs.
 */
package com.drareza.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.drareza.ebdic.R;

import org.junit.Test;

/** The capture window: show, min, max, close, search in it, pick from its list. */
public class IWebHttpServerCaptureTest extends IWebHttpServerBaseTest {

    @Test
    public void showLoadsBooksAndOpensWindow() {
        // The books are already loaded by create, before the window is shown.
        assertTrue((Boolean) field("bIntEB"));
        show();
        assertTrue((Boolean) field("bHasAddedView"));
        assertEquals(1, windows().size());
    }

    @Test
    public void minMaxCloseKeepPositionAndSize() {
        show();
        View window = windows().get(0);
        send(cmd("cmd_min_capture_window"));
        // Minimising is accepted if it either sets status 1 or marks the window smallest.
        assertTrue((Integer) field("mWinStatus") == 1 || (Boolean) field("mWinSmallest"));
        send(cmd("cmd_show_capture_window"));
        assertEquals(0, (int) (Integer) field("mWinStatus"));
        assertFalse((Boolean) field("mWinSmallest"));

        // A long click toggles maximise: the first makes the window as wide as the screen, the
        // second returns it to its own width.
        view(R.id.windowResizeBtn).performLongClick(); // maximise
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertEquals((int) (Integer) field("mScreenWidth"), lp.width);
        view(R.id.windowResizeBtn).performLongClick(); // back to its own size
        lp = (WindowManager.LayoutParams) window.getLayoutParams();
        assertNotEquals((int) (Integer) field("mScreenWidth"), lp.width);

        // The position is read back after the drag rather than assumed to be (60, 140), since the
        // window decides where it lands.
        drag(60, 140);
        int x = ((WindowManager.LayoutParams) window.getLayoutParams()).x;
        int y = ((WindowManager.LayoutParams) window.getLayoutParams()).y;
        int h = ((WindowManager.LayoutParams) window.getLayoutParams()).height;

        send(cmd("cmd_close_capture_window"));
        assertEquals(0, windows().size());
        // Closing stores the window's x in preferences, which the next show reads back along with
        // y and height.
        assertEquals(x, PreferenceManager.getDefaultSharedPreferences(service).getInt("capture_window_x", -1));
        show();
        lp = (WindowManager.LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(x, lp.x);
        assertEquals(y, lp.y);
        assertEquals(h, lp.height);
    }

    @Test
    public void searchListsHitsPickShowsEntryAndParagraphsMove() {
        show();
        search(0, "ban");
        // Searching "ban" with method 0 lists three rows, with "band" second, and shows the first
        // hit's entry.
        assertEquals(3, rows().size());
        assertTrue(rows().get(1).contains("band"));
        assertTrue(content(), content().contains("long curved fruit"));

        ListView list = field("mDictListView");
        // The lookup for a picked row runs off the main thread, so the test polls until the
        // content changes.
        list.performItemClick(null, 2, 2);
        waitFor(() -> content().contains("bind a wound"));
        assertTrue(content(), content().contains("bind a wound"));

        ((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[28][0]).run(false, null); // next paragraph
        // Toolbar entry 28 moves to the next paragraph; entry 27 below goes back to the previous
        // one.
        waitFor(() -> content().contains("furry animal"));
        assertTrue(content(), content().contains("furry animal"));
        ((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[27][0]).run(false, null); // previous
        waitFor(() -> content().contains("bind a wound"));
        assertTrue(content(), content().contains("bind a wound"));
    }
}
