package com.drareza.webserver;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.drareza.ebdic.R;
import com.drareza.ebdic.SampleBook;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The capture window's toolbar settings dialog and buttons it puts on the bar. */
public class IWebHttpServerToolbarTest extends IWebHttpServerBaseTest {

    @Override
    void beforeCreate() {
        try {
            SampleBook.write("quince", "Quince", "quince", "A quince is a fruit; quince jam is sweet.");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Ticks or unticks the given rows of the toolbar settings dialog and presses OK. */
    void toggleKeys(int... rows) {
        view(R.id.windowSettingsBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5); // user interface settings
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // toolbar settings
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.toolbar_settings_search_list);
        for (int row : rows) {
            CheckBox box = list.getAdapter().getView(row, null, list).findViewById(R.id.CheckBox01);
            box.setChecked(!box.isChecked());
        }
        d.findViewById(R.id.toolbar_settings_dialog_ok_button).performClick();
    }

    @Test
    public void chosenKeysChangeTheToolbarAndComeBackAfterRestart() {
        show();
        toggleKeys(0, 6); // drop the first key, add key 4 (rows 5 on are the unused keys in order: 1, 4, ...)
        assertEquals(Arrays.asList(8, 9, 2, 3, 4), field("search_tool_bar_button"));

        controller.destroy(); // the service starts again and reads the stored keys
        IWebHttpServer.search_tool_bar_button.clear();
        controller = Robolectric.buildService(IWebHttpServer.class, cmd("cmd_show_capture_window")).create();
        service = controller.get();
        show();
        assertEquals(Arrays.asList(8, 9, 2, 3, 4), field("search_tool_bar_button"));
    }

    /** Records the content view's find calls, which Robolectric's WebView does not do. */
    @Implements(WebView.class)
    public static class FindingWebView extends ShadowWebView {
        final List<String> finds = new ArrayList<>();

        @Implementation
        protected void findAllAsync(String find) {
            finds.add(find);
        }

        @Implementation
        protected void findNext(boolean forward) {
            finds.add(forward ? "next" : "previous");
        }
    }

    @Test
    @Config(shadows = FindingWebView.class)
    public void emphasizedWordButtonsFindTheShownWordInTheContent() {
        show();
        toggleKeys(10, 11); // keys 10 and 11, the previous and next emphasized word
        search(2, "quince");
        toolButton(10);
        toolButton(10);
        toolButton(11);
        assertEquals(1, windows().size()); // the service is still up
        FindingWebView web = Shadow.extract(field("mDictContentView"));
        assertEquals(Arrays.asList("quince", "previous", "previous", "next"), web.finds); // found once, then stepped
    }
}
