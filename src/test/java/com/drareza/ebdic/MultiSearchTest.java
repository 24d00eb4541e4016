/*
 * Each test lays out the sample book, sets the pro flag and starts EBDic. It then creates the
 * IWebHttpServer service from the intent EBDic started, and idles the main looper so start-up work
 * finishes. pickMultiSearch drives the search-method popup and returns the intent for
 * MultiSearchActivity, which each test builds itself, because Robolectric records started
 * activities without launching them. The first test fills in the form and feeds the intent it
 * sends back to EBDic. The second marks a field as having candidates before the form is built, so
 * it can open the picker. stop() destroys the activity and the service and clears the pro flag.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.drareza.webserver.IWebHttpServer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The multi-search method of EBDic's popup: the engine's form for the book opens as a tab, and
 * the filled-in form goes back to EBDic as multiSarchAction, which lists the hits.
 */
@RunWith(RobolectricTestRunner.class)
public class MultiSearchTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<EBDic> screen;
    private ServiceController<IWebHttpServer> service;

    @Before
    public void startEBDic() throws Exception {
        SampleBook.lay();
        EBDic.PROFESSION_VERSION = true; // the popup offers multi search to pro only
        screen = Robolectric.buildActivity(EBDic.class).setup();
        // This is the intent EBDic used to start the service during setup, so the service is
        // created with the same extras.
        service = Robolectric.buildService(IWebHttpServer.class, shadowOf(app).getNextStartedService()).create();
        // Advances the main looper's clock by one second, running every task that falls due in
        // that time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @After
    public void stop() {
        // If startEBDic failed before screen was set, there is nothing to tear down.
        if (screen != null) {
            screen.pause().stop().destroy();
            service.destroy();
        }
        EBDic.PROFESSION_VERSION = false;
    }

    /** Picks Multi Search in the search-method popup; EBDic starts the form. */
    private Intent pickMultiSearch() {
        screen.get().findViewById(R.id.SearchMethodButton).performClick();
        GridView apps = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.corpus_grid2);
        // The grid position comes from the name's index in CorpusSelectionDialog.mAppStrings, so
        // the test does not depend on where Multi Search sits; indexOf gives -1 if the name is
        // absent.
        int i = Arrays.asList(CorpusSelectionDialog.mAppStrings).indexOf("Multi Search");
        // The same index is passed as both position and id.
        apps.performItemClick(null, i, i);
        Intent form = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiSearchActivity.class.getName(), form.getComponent().getClassName());
        return form;
    }

    private static LinearLayout form(MultiSearchActivity activity) {
        // The tab's fragment is tagged with the first name in multi_search_list, which is the book
        // title here.
        MultiSearchFragment tab = (MultiSearchFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(EBDic.multi_search_list.get(0));
        return tab.fragment_container;
    }

    @Test
    public void filledFormGoesBackToEBDicWhichListsTheHits() {
        MultiSearchActivity activity = Robolectric.buildActivity(MultiSearchActivity.class, pickMultiSearch()).setup().get();
        assertEquals("Sample English Dictionary", activity.getTitle().toString());
        // one tab per multi search, labelled with its name (Robolectric's TabHost keeps the specs)
        TabHost host = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertEquals(1, EBDic.multi_search_list.size());
        assertEquals("Sample English Dictionary", host.getCurrentTabTag());
        assertEquals("Sample English Dictionary", shadowOf(shadowOf(host).getSpecByTag(host.getCurrentTabTag())).getIndicatorLabel());

        LinearLayout form = form(activity);
        // Even children are field labels and odd children are inputs, followed at index 4 by the
        // search button.
        assertEquals("Headword", ((TextView) form.getChildAt(0)).getText().toString());
        assertEquals("Text", ((TextView) form.getChildAt(2)).getText().toString());
        ((EditText) form.getChildAt(1)).setText("ban");
        ((EditText) form.getChildAt(3)).setText("fruit");
        ((ImageButton) form.getChildAt(4)).performClick();

        // The search button starts EBDic again, carrying the action string, multi_id as the index
        // of the search, and the inputs in field order.
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), sent.getComponent().getClassName());
        assertEquals("com.drareza.ebdic.multiSarchAction", sent.getStringExtra("action"));
        assertEquals(0, sent.getIntExtra("multi_id", -1));
        assertArrayEquals(new String[] {"ban", "fruit"}, sent.getStringArrayExtra("inputs"));
        assertTrue(activity.isFinishing());

        // newIntent hands the intent to the running EBDic, which runs the search; in the sample
        // book, "ban" with "fruit" gives one hit.
        screen.newIntent(sent);
        ListView hits = (ListView) screen.get().findViewById(R.id.HitListView);
        assertEquals(1, hits.getCount());
        // List items are raw strings, so the keyword is pulled out with getSearchWordKeyword.
        assertEquals("banana", EBDic.getSearchWordKeyword((String) hits.getAdapter().getItem(0)));
        assertTrue(shadowOf(screen.get().SearchResultWebView).getLastLoadDataWithBaseURL().data.contains("sweet flesh"));
    }

    @Test
    public void candidatePickerOpensForAFieldWithCandidates() {
        Intent form = pickMultiSearch();
        // StarDict fields have none; an EPWING field would be marked so by the engine
        EBDic.multi_search_entry_lists.get(0).get(0).haveCandidates = true;
        MultiSearchActivity activity = Robolectric.buildActivity(MultiSearchActivity.class, form).setup().get();
        // A field with candidates becomes a row holding the input and a ">" button at index 1, not
        // a bare EditText.
        Button picker = (Button) ((LinearLayout) form(activity).getChildAt(1)).getChildAt(1);
        assertEquals(">", picker.getText().toString());
        picker.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Headword", shadowOf(dialog).getTitle().toString());
        // The sample book has no candidates, so the list is empty and the backward button is
        // hidden; cancel closes the dialog.
        assertEquals(0, ((ListView) dialog.findViewById(R.id.dialog_candidates_list)).getCount());
        assertEquals(View.GONE, dialog.findViewById(R.id.candidates_backward_button).getVisibility());
        dialog.findViewById(R.id.candidates_cancel_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
