package com.drareza.webserver;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drareza.ebdic.R;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The capture window's toolbar settings dialog. */
public class IWebHttpServerToolbarTest extends IWebHttpServerBaseTest {

    @Test
    public void chosenKeysChangeTheToolbarAndComeBackAfterRestart() {
        show();
        view(R.id.windowSettingsBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5); // user interface settings
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0); // toolbar settings
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = d.findViewById(R.id.toolbar_settings_search_list);
        ListAdapter a = list.getAdapter();
        ((CheckBox) a.getView(0, null, list).findViewById(R.id.CheckBox01)).setChecked(false); // drop the first key
        ((CheckBox) a.getView(6, null, list).findViewById(R.id.CheckBox01)).setChecked(true); // add key 4 (rows 5 on are the unused keys in order: 1, 4, ...)
        d.findViewById(R.id.toolbar_settings_dialog_ok_button).performClick();
        assertEquals(Arrays.asList(8, 9, 2, 3, 4), field("search_tool_bar_button"));

        controller.destroy(); // the service starts again and reads the stored keys
        IWebHttpServer.search_tool_bar_button.clear();
        controller = Robolectric.buildService(IWebHttpServer.class, cmd("cmd_show_capture_window")).create();
        service = controller.get();
        show();
        assertEquals(Arrays.asList(8, 9, 2, 3, 4), field("search_tool_bar_button"));
    }
}
