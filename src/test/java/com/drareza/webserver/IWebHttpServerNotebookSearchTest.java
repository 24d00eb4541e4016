package com.drareza.webserver;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.drareza.ebdic.R;
import com.drareza.ebdic.WidgetHost;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Searching the notebook in its list dialog, and picking the found word. */
public class IWebHttpServerNotebookSearchTest extends IWebHttpServerBaseTest {

    @Override
    void beforeCreate() {
        // the notebook list belongs to the flash-card widget, bound as a home screen binds it
        try {
            new WidgetHost("cat", "dog").bind(); // a notebook holding two words
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void notebookSearchDialogFindsTypedWordAndPicksIt() {
        show();
        // the widget's notebook list, with its search box
        Intent list = cmd("cmd_appwidget");
        list.putExtra("cmd_appwidget_action", "cmd_appwidget_action_select_index");
        list.putExtra("rowId", -1L);
        list.putExtra("cursor_index", -1);
        send(list);
        Dialog d = ShadowDialog.getLatestDialog();
        ListView words = d.findViewById(R.id.dialog_search_notebook_list);
        assertEquals(2, words.getCount());
        int first = words.getSelectedItemPosition();
        ((EditText) d.findViewById(R.id.search_notebook_edit)).setText(first == 0 ? "ca" : "do");
        int found = words.getSelectedItemPosition();
        assertEquals(1 - first, found);
        words.performItemClick(null, found, found); // the flash card moves to the picked word
        assertFalse(d.isShowing());
        android.database.Cursor card = field("mWidgetNotesCursor");
        assertTrue(card.getString(1), card.getString(1).contains(first == 0 ? "cat" : "dog"));
    }
}
