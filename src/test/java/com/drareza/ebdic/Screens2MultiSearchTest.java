package com.drareza.ebdic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The multi-search method: the engine's forms for the chosen book become one tab each, and the
 * filled-in form goes back to EBDic as multiSarchAction.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens2MultiSearchTest {

    @Before
    public void openSampleBook() throws Exception {
        // FragmentActivity needs android.arch.lifecycle:runtime, whose runtime-1.1.1.aar the build
        // copies over android.arch.core's file of the same name (copy-dependencies needs prependGroupId)
        Assume.assumeTrue(getClass().getClassLoader().getResource("android/arch/lifecycle/LifecycleRegistry.class") != null);
        File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
        dicDir.mkdirs();
        for (File f : new File("stubs/sample/ebdic").listFiles())
            Files.copy(f.toPath(), new File(dicDir, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        new IWebHttpServer().initEB(dicDir.getAbsolutePath());
        assertTrue(EBDic.haveMultiSearch(0));

        // what EBDic does for the multi-search method, as the service's GetMultiSearchInfo does
        EBDic.multi_search_list.clear();
        EBDic.multi_search_entry_lists.clear();
        EBDic.StopSearchWord(0);
        synchronized (IWebHttpServer.lock) {
            EBDic.getMultiSearchInfo(0);
        }
        EBDic.multi_search_selected_book_index = 0;
    }

    private static MultiSearchActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MultiSearchActivity.class);
        return Robolectric.buildActivity(MultiSearchActivity.class, intent).setup().get();
    }

    private static LinearLayout form(MultiSearchActivity activity) {
        MultiSearchFragment tab = (MultiSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EBDic.multi_search_list.get(0));
        return tab.fragment_container;
    }

    @Test
    public void filledFormGoesBackToEBDic() {
        MultiSearchActivity activity = start();
        assertEquals("Sample English Dictionary", activity.getTitle().toString());
        TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
        // one tab per multi search, labelled with its name (Robolectric's TabHost keeps the specs)
        assertEquals(1, EBDic.multi_search_list.size());
        assertEquals("Sample English Dictionary", host.getCurrentTabTag());
        assertEquals("Sample English Dictionary", shadowOf(shadowOf(host).getSpecByTag(host.getCurrentTabTag())).getIndicatorLabel());

        LinearLayout form = form(activity);
        assertEquals("Headword", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("Text", ((TextView) form.getChildAt(2)).getText().toString());
        ((EditText) form.getChildAt(1)).setText("ban");
        ((EditText) form.getChildAt(3)).setText("fruit");
        ((ImageButton) form.getChildAt(4)).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.drareza.ebdic.multiSarchAction", sent.getStringExtra("action"));
        assertEquals(0, sent.getIntExtra("multi_id", -1));
        assertArrayEquals(new String[] {"ban", "fruit"}, sent.getStringArrayExtra("inputs"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void candidatePickerOpensForAFieldWithCandidates() {
        // StarDict fields have none; an EPWING field would be marked so by the engine
        EBDic.multi_search_entry_lists.get(0).get(0).haveCandidates = true;
        MultiSearchActivity activity = start();
        LinearLayout row = (LinearLayout) form(activity).getChildAt(1);
        Button picker = (Button) row.getChildAt(1);
        assertEquals(">", picker.getText().toString());
        picker.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Headword", shadowOf(dialog).getTitle().toString());
        assertEquals(0, ((ListView) dialog.findViewById(R.id.dialog_candidates_list)).getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.candidates_backward_button).getVisibility());
        dialog.findViewById(R.id.candidates_cancel_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
