/*
 * Writes a one-site web-search list before the service is created and turns on AnkiDroid auto-add
 * in prefs. It then checks two paths from the capture window: a word with no dictionary hit loads
 * the site's URL with the word in place of %s, and adding a shown word hands a note to
 * AnkiDroidHelper. Static state the tests touch is reset afterwards: the web-search list in stop,
 * and the auto-add flag in a finally block.
 */
package com.drareza.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;

import com.drareza.ebdic.EBDic;
import com.fennovex.apisample.AnkiDroidHelper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Web search in the content view, and a notebook word from the window reaching AnkiDroid. */
public class IWebHttpServerWebAnkiTest extends IWebHttpServerBaseTest {

    @Override
    void beforeCreate() {
        // one search site, as the web-search settings save it
        File data = new File(Environment.getExternalStorageDirectory(), "ebdic/data");
        data.mkdirs();
        try {
            // One line: a site name, a tab, then the URL with %s where the word goes.
            Files.write(new File(data, "websites.dat").toPath(),
                    "Local\thttp://localhost/search?q=%s\n".getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    void prefs(SharedPreferences.Editor e) {
        e.putBoolean("anki_auto_add_word", true); // as the AnkiDroid auto-add dialog saved it before this start
    }

    @Override
    public void stop() {
        super.stop();
        // web_search_data_list is static, so it is cleared after each stop to keep the next start
        // from holding this test's site.
        IWebHttpServer.web_search_data_list.clear();
    }

    @Test
    public void wordWithoutHitIsSearchedOnTheWeb() {
        show();
        search(2, "zebra");
        // zebra has no entry, so the list holds a single row and the content view gets the search
        // URL instead.
        assertEquals(1, rows().size());
        ShadowWebView web = shadowOf((android.webkit.WebView) field("mDictContentView"));
        assertEquals("http://localhost/search?q=zebra", web.getLastLoadedUrl());
    }

    @Test
    public void wordAddedFromWindowGoesToAnkiDroid() {
        PackageInfo anki = new PackageInfo();
        anki.packageName = AnkiDroidHelper.ANKIDROID_PACKAGE;
        // Installs a package under AnkiDroid's name so the package manager reports it as present.
        shadowOf(service.getPackageManager()).installPackage(anki);
        // notes is static; clearing it makes the size check count only this test's note.
        AnkiDroidHelper.notes.clear();
        try {
            show();
            search(2, "cat");
            ((View) field("addBtn")).performClick();
            assertEquals(1, AnkiDroidHelper.notes.size());
            String[] fields = AnkiDroidHelper.notes.get(0).fields;
            // Field 2 holds the word and field 3 its entry text.
            assertEquals("cat", fields[2]);
            assertTrue(fields[3], fields[3].contains("furry animal"));
        } finally {
            // auto_add_anki_word is static and is reset even when an assertion fails.
            EBDic.auto_add_anki_word = false;
        }
    }
}
