package com.drareza.webserver;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;

import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.WidgetHost;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notebook from the capture window: add the shown word, open it, tag, copy, delete. */
public class IWebHttpServerNotebookTest extends IWebHttpServerBaseTest {

    static String dataDir() {
        return Environment.getExternalStorageDirectory() + "/ebdic/data/";
    }

    /** The rows of a notebook file, as {id, word, extra}. */
    static String rows(String db) {
        DbAdapter a = new DbAdapter(RuntimeEnvironment.getApplication());
        a.openfullPathDB(dataDir() + db);
        StringBuilder sb = new StringBuilder();
        Cursor c = a.getall();
        while (c.moveToNext())
            sb.append(c.getLong(0)).append('|').append(c.getString(1)).append('|')
                    .append(c.getString(c.getColumnIndexOrThrow("extra"))).append('\n');
        c.close();
        a.close();
        return sb.toString();
    }

    @Override
    void beforeCreate() {
        // notebook rows open in the window from the flash-card widget, bound as a home screen binds it
        try {
            new WidgetHost().bind();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void addShownWordThenTagCopyAndDeleteIt() {
        show();
        search(2, "cat");
        View add = field("addBtn");
        add.performClick();
        String added = rows("word.db");
        assertTrue(added, added.contains("cat"));
        long rowId = Long.parseLong(added.substring(0, added.indexOf('|')));

        // the widget opens a notebook row so
        Intent open = cmd("cmd_send_row_id");
        open.putExtra("command_value", rowId);
        open.putExtra("command_value2", "word.db");
        open.putExtra("command_value3", 1);
        send(open);
        waitFor(() -> content().contains("furry animal"));
        assertTrue(content(), content().contains("furry animal"));
        assertTrue((Boolean) field("isCaptureViewNote"));

        ((View) field("tagBtn")).performClick();
        assertTrue(rows("word.db"), rows("word.db").contains("check=true"));

        rows("other.db"); // a second notebook
        add.performClick(); // in a notebook row: move or copy to another notebook
        AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        int other = pick.getListView().getAdapter().getItem(0).equals("other.db") ? 0 : 1;
        pick.getListView().performItemClick(null, other, other);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // copy
        waitFor(() -> rows("other.db").contains("cat"));
        assertTrue(rows("other.db").contains("cat"));

        add.performLongClick(); // delete, after a confirmation
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows("word.db").isEmpty());
        assertEquals("", rows("word.db"));
    }

}
