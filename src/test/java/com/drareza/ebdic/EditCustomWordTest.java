/*
 * Robolectric tests for the custom word form. In add mode (ADD_OR_EDIT 1) it starts with empty
 * fields; in edit mode (0) it is filled from the intent's heading, content, HTML flag and row id.
 * Pressing OK sends these fields as extras to EBDic and finishes, unless the heading is empty. An
 * open edit screen also listens for a broadcast naming removed rows and finishes when its own row
 * is among them.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Adding and editing a custom word: the form goes back to EBDic as adCustomWordAction. */
@RunWith(RobolectricTestRunner.class)
public class EditCustomWordTest {

    /**
     * Builds the intent that opens the form in add (1) or edit (0) mode.
     */
    private static Intent open(int addOrEdit) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditCustomWordActivity.class);
        intent.putExtra(EditCustomWordActivity.ADD_OR_EDIT, addOrEdit);
        return intent;
    }

    @Test
    public void addedWordGoesToEBDic() {
        EditCustomWordActivity activity = Robolectric.buildActivity(EditCustomWordActivity.class, open(1)).setup().get();
        // In add mode the title is the add-custom-word menu text.
        assertEquals(activity.getString(R.string.menu_add_custom_word), activity.getTitle().toString());
        ((EditText) activity.findViewById(R.id.CustomWordHeading)).setText("kumo");
        ((EditText) activity.findViewById(R.id.CustomWordContent)).setText("<b>cloud</b>");
        // Clicking the checkbox turns HTML on, so use_html is sent as 1 and the content keeps its
        // tags.
        activity.findViewById(R.id.CustomWordUseHtml).performClick();
        activity.findViewById(R.id.custom_word_ok_button).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.drareza.ebdic.adCustomWordAction", sent.getStringExtra("action"));
        assertEquals("kumo", sent.getStringExtra("heading"));
        assertEquals("<b>cloud</b>", sent.getStringExtra("content"));
        assertEquals(1, sent.getIntExtra("use_html", -1));
        // A new word has no row yet, so row_id is -1.
        assertEquals(-1L, sent.getLongExtra("row_id", 0));
        assertEquals(1, sent.getIntExtra("add_or_edit", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editedWordKeepsItsRowAndShowsPlainText() {
        Intent intent = open(0);
        intent.putExtra(EditCustomWordActivity.HEADING, "kumo");
        // The content is given as HTML made from plain text; with USE_HTML 0 the form shows it
        // back as plain text, with the ampersand and newline restored.
        intent.putExtra(EditCustomWordActivity.CONTENT, EncodingUtil.textToHtml("cloud & sky\nspider"));
        intent.putExtra(EditCustomWordActivity.USE_HTML, 0);
        intent.putExtra(EditCustomWordActivity.ROW_ID, 7L);
        EditCustomWordActivity activity = Robolectric.buildActivity(EditCustomWordActivity.class, intent).setup().get();
        EditText content = (EditText) activity.findViewById(R.id.CustomWordContent);
        assertEquals("cloud & sky\nspider", content.getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.CustomWordUseHtml)).isChecked());

        content.setText("spider");
        activity.findViewById(R.id.custom_word_ok_button).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // The edited content is sent as typed, and row 7 is kept so EBDic updates that row.
        assertEquals("spider", sent.getStringExtra("content"));
        assertEquals(0, sent.getIntExtra("use_html", -1));
        assertEquals(7L, sent.getLongExtra("row_id", 0));
        assertEquals(0, sent.getIntExtra("add_or_edit", -1));
    }

    @Test
    public void emptyHeadingIsRefusedAndTheEditScreenClosesWhenItsRowGoes() {
        EditCustomWordActivity add = Robolectric.buildActivity(EditCustomWordActivity.class, open(1)).setup().get();
        ((EditText) add.findViewById(R.id.CustomWordContent)).setText("cloud");
        add.findViewById(R.id.custom_word_ok_button).performClick();
        // With an empty heading, nothing is started, a toast says the input is empty and the form
        // stays open.
        assertNull(shadowOf(add).getNextStartedActivity());
        assertEquals(add.getString(R.string.toast_input_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        Intent intent = open(0);
        intent.putExtra(EditCustomWordActivity.HEADING, "kumo");
        intent.putExtra(EditCustomWordActivity.CONTENT, "cloud");
        intent.putExtra(EditCustomWordActivity.ROW_ID, 7L);
        EditCustomWordActivity edit = Robolectric.buildActivity(EditCustomWordActivity.class, intent).setup().get();
        // The close broadcast carries a type and the removed row ids; the edit screen is showing
        // row 7.
        Intent close = new Intent(EditCustomWordActivity.__CHECK_CLOSE_ACTIVITY_ACTION).addCategory("ebdic");
        close.putExtra("type", 1);
        close.putExtra("indexes", new long[] {3});
        edit.sendBroadcast(close);
        // Idling the looper delivers the broadcast to the screen's receiver.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Only row 3 was removed, so the screen for row 7 stays open.
        assertFalse(edit.isFinishing());
        close.putExtra("indexes", new long[] {3, 7});
        edit.sendBroadcast(close);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Now that 7 is among the ids, the screen finishes.
        assertTrue(edit.isFinishing());
    }
}
