/*
 * Opens the colour picker through the window settings menus and clicks grid cells. After each pick
 * it checks the static CAPTURE_THEME_COLOR and the value saved in the default preferences.
 * pickerGrid walks the menus again from the settings button for every pick.
 */
package com.drareza.webserver;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The capture window's theme colour, picked in its colour picker. */
public class IWebHttpServerThemeColorTest extends IWebHttpServerBaseTest {

    @Test
    public void pickedColourIsStoredAndTheFirstEntryRestoresTheDefault() {
        show();
        int[] colors = EBDic.colorChoice(RuntimeEnvironment.getApplication(), 2);
        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        pickerGrid().performItemClick(null, 2, 2);
        // Picking cell 2 stores the colour at index 2 of colorChoice's array, both in the static
        // field and under CAPTURE_THEME_COLOR_KEY.
        assertEquals(colors[2], IWebHttpServer.CAPTURE_THEME_COLOR);
        assertEquals(colors[2], pre.getInt(IWebHttpServer.CAPTURE_THEME_COLOR_KEY, 0));

        pickerGrid().performItemClick(null, 0, 0);
        // Cell 0 stores 1 in both places instead of colors[0]; this is how the first entry is
        // expected to restore the default.
        assertEquals(1, IWebHttpServer.CAPTURE_THEME_COLOR);
        assertEquals(1, pre.getInt(IWebHttpServer.CAPTURE_THEME_COLOR_KEY, 0));
    }

    /** Window settings, user interface settings, then the theme colour entry, as a user goes. */
    private GridView pickerGrid() {
        view(R.id.windowSettingsBtn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 5, 5); // user interface settings
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The theme entry is found by its label rather than a fixed position, and each matching
        // row is clicked.
        String entry = RuntimeEnvironment.getApplication().getString(R.string.select_theme_color);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (entry.equals(menu.getAdapter().getItem(i).toString()))
                menu.performItemClick(null, i, i);
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The colour dialog's content view holds the grid as its first child.
        return (GridView) content.getChildAt(0);
    }
}
