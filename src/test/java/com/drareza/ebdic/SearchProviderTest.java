/*
 * Checks the search suggestion provider end to end. start lays the sample book into the dictionary
 * folder and creates the IWebHttpServer service, so the book is loaded before the provider is
 * queried by content URI. The test follows the third suggestion: its query and extra data go to
 * ReceiveSendActivity as a SEARCH intent, and the activity forwards an EBDic intent with
 * sendSearchAction. EBDic, built from that intent, loads the entry into SearchResultWebView. stop
 * destroys the service after each test.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.drareza.webserver.IWebHttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Suggestions for the system search box from the sample book; a chosen one opens in EBDic. */
@RunWith(RobolectricTestRunner.class)
public class SearchProviderTest {
    Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that stop can destroy the service created in start.
     */
    ServiceController<IWebHttpServer> service;

    @Before
    public void start() throws Exception {
        SampleBook.lay();
        service = Robolectric.buildService(IWebHttpServer.class).create();
        // Runs the work the service posted while creating, so the book is loaded before a query
        // arrives.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        service.destroy();
    }

    @Test
    public void suggestionsOpenInEBDic() {
        // The last path segment, ban, is the text typed in the search box; no projection,
        // selection or sort is given.
        Cursor c = app.getContentResolver().query(
                Uri.parse("content://com.drareza.ebdic.search/search_suggest_query/ban"), null, null, null, null);
        List<String> words = new ArrayList<String>();
        while (c.moveToNext())
            words.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // Each row's text is prefixed with the book's short name in brackets, and three words of
        // the sample book start with ban.
        assertEquals("[Sam] banana", words.get(0));
        assertEquals(3, words.size());
        // Answering the query starts the IWebHttpServer service, seen as the next started service
        // of the application.
        assertEquals(IWebHttpServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // the user picks "bandage": the search box sends its row as the searchable's SEARCH intent
        c.moveToPosition(2);
        // The intent the search box would send for the picked row: QUERY from its query column,
        // EXTRA_DATA_KEY from its extra data column.
        Intent search = new Intent(Intent.ACTION_SEARCH).setClassName(app, ReceiveSendActivity.class.getName())
                .putExtra(SearchManager.QUERY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)))
                .putExtra(SearchManager.USER_QUERY, "ban")
                .putExtra(SearchManager.EXTRA_DATA_KEY, c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA)));
        // Closed once the row's values have been read into the intent.
        c.close();
        Activity r = Robolectric.buildActivity(ReceiveSendActivity.class, search).setup().get();
        Intent open = shadowOf(r).getNextStartedActivity();
        assertEquals("com.drareza.ebdic.sendSearchAction", open.getStringExtra("action"));
        // The row's extra data passes unchanged from EXTRA_DATA_KEY into intent_extra_data_key.
        assertEquals("4:0:0", open.getStringExtra("intent_extra_data_key"));

        ActivityController<EBDic> main = Robolectric.buildActivity(EBDic.class, open).setup();
        // Lets EBDic's posted lookup run so the web view has been loaded before it is read.
        ShadowLooper.idleMainLooper();
        // The HTML last loaded into the result view holds the definition text of the chosen entry.
        assertTrue(shadowOf(main.get().SearchResultWebView).getLastLoadDataWithBaseURL().data.contains("bind a wound"));
        // Runs the rest of the lifecycle so the activity is torn down before the service is
        // destroyed in stop.
        main.pause().stop().destroy();
    }
}
