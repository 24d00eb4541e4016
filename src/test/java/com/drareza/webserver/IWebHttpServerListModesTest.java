/*
 * Checks the capture window's two word-list layouts, using two books that hold the same entries.
 * beforeCreate copies the sample book's files under a new name before the service is created.
 * prefs, read together with the single flag, stores either a multi-list minimum or the single-list
 * settings. The multi-list test reads the MyViewGroup, pager and indicator from service fields;
 * the single-list test restarts the service after setting the flag.
 */
package com.drareza.webserver;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.easymorse.scroll.MyViewGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The word list as one list, or one page per book (MyViewGroup) with the content pager and tabs. */
public class IWebHttpServerListModesTest extends IWebHttpServerBaseTest {
    /**
     * Read by prefs. It is false by default, so setup stores the multi-list values;
     * singleListWithoutPager sets it between stop() and start().
     */
    boolean single;

    @Override
    void beforeCreate() {
        // a second book: the sample's entries under another name
        File dir = new File(Environment.getExternalStorageDirectory(), "ebdic");
        try {
            Files.copy(new File(dir, "sample.idx").toPath(), new File(dir, "second.idx").toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.copy(new File(dir, "sample.dict").toPath(), new File(dir, "second.dict").toPath(), StandardCopyOption.REPLACE_EXISTING);
            String ifo = new String(Files.readAllBytes(new File(dir, "sample.ifo").toPath()), StandardCharsets.UTF_8);
            // Same idx and dict data with only the name in the ifo text changed, so "ban" hits the
            // same three words in each book.
            Files.write(new File(dir, "second.ifo").toPath(), ifo.replace("Sample English", "Second").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // beforeCreate cannot throw a checked exception, so a failed copy fails the test as an
            // AssertionError.
            throw new AssertionError(e);
        }
    }

    @Test
    public void onePagePerBookWithPagerAndTabs() {
        show();
        search(0, "ban");
        MyViewGroup group = field("mViewListGroup");
        assertEquals(1, group.getType());
        // Two pages, one per book; the first page shows that book's three hits, and the content
        // pager also has one page per book.
        assertEquals(2, group.getScreenMaxCount());
        assertEquals(3, rows().size()); // the first book's page
        ViewPager pager = field("contentViewpager");
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, ((View) field("mPageIndicator")).getVisibility());

        ((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[9][0]).run(false, null); // next book
        settle();
        // The next-book action moves the list group and the content pager together to the second
        // book, index 1.
        assertEquals(1, group.getCurrentIndex());
        assertEquals(1, pager.getCurrentItem());
    }

    @Override
    void prefs(SharedPreferences.Editor e) {
        // as EBDicCaptureSettings stores them
        if (single)
            e.putString("capture_list_appearance", "single").putString("capture_context_swipe_gesture", "0");
        else
            e.putString("capture_multilist_min_size", "4"); // pages from 4 hits on
    }

    @Test
    public void singleListWithoutPager() throws Exception {
        stop();
        single = true;
        start();
        show();
        search(0, "ban");
        assertEquals(0, ((MyViewGroup) field("mViewListGroup")).getType());
        // One list for both books holds three hits from each, 3 + 3 = 6 rows, and there is no
        // content pager because the swipe gesture is stored as "0".
        assertEquals(6, rows().size());
        assertNull(field("contentViewpager"));
    }
}
