/*
 * Checks how the service sets up stem lookup and related words when it starts. Before each test
 * WordNet is closed and the sample book laid; afterwards the service is destroyed and WordNet
 * closed again, so nothing opened in one test reaches the next. One test writes a tiny WordNet
 * folder under external storage before creating the service and expects WordNet to be used. The
 * other creates the service with no such folder and expects Hunspell suggestions instead.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * Stems and related words as the service opens WordNet when it loads the books: from a small
 * WordNet folder (stemdict/dict in jwi's file layout), or without one, from Hunspell.
 */
@RunWith(RobolectricTestRunner.class)
public class WordNetTest {
    /**
     * Assigned inside each test; stop() destroys it.
     */
    ServiceController<IWebHttpServer> service;

    @Before
    public void layBook() throws Exception {
        WordNet.close();
        SampleBook.lay();
    }

    @After
    public void stop() {
        service.destroy();
        WordNet.close();
    }

    static void write(File dir, String name, String line) throws Exception {
        // Each file holds one US-ASCII line ending in a newline.
        Files.write(new File(dir, name).toPath(), (line + "\n").getBytes(StandardCharsets.US_ASCII));
    }

    /** One synset per file, at offset 0: happy (adj) and happiness (noun) derived from each other, run (verb). */
    public static void layWordNet() throws Exception {
        // Every synset sits at byte offset 0 of its data file, so each index line points at
        // 00000000.
        File dict = new File(Environment.getExternalStorageDirectory(), "ebdic/stemdict/dict");
        dict.mkdirs();
        // The "+" pointers make happy and happiness derivationally related forms of each other,
        // word 1 to word 1.
        write(dict, "data.adj", "00000000 00 a 01 happy 0 001 + 00000000 n 0101 | feeling joy");
        write(dict, "index.adj", "happy a 1 1 + 1 0 00000000");
        write(dict, "data.noun", "00000000 26 n 01 happiness 0 001 + 00000000 a 0101 | state of joy");
        write(dict, "index.noun", "happiness n 1 1 + 1 0 00000000");
        write(dict, "data.verb", "00000000 38 v 01 run 0 000 01 + 02 00 | move fast");
        write(dict, "index.verb", "run v 1 0 1 0 00000000");
        // The verb exception list maps the irregular form ran to run.
        write(dict, "verb.exc", "ran run");
    }

    @Test
    public void stemsAndRelatedWordsFromWordNet() throws Exception {
        layWordNet();
        service = Robolectric.buildService(IWebHttpServer.class).create();
        assertTrue(WordNet.useWordnetDB());
        assertEquals("run", WordNet.getStemWord("ran"));
        // A word that is already its base form gives "" instead of itself.
        assertEquals("", WordNet.getStemWord("run"));
        assertEquals("run one's race", WordNet.getStemWord("ran his race"));
        // The related words list the word itself first, then its derived form.
        assertArrayEquals(new String[] { "happy", "happiness" }, WordNet.getRelativeWords(5, "happy"));
    }

    @Test
    public void hunspellSuggestionsWithoutWordNet() {
        service = Robolectric.buildService(IWebHttpServer.class).create();
        // The second call checks that running copyDBAssets again leaves a working speller:
        // mHunspell must be non-null and still suggest words.
        service.get().copyDBAssets(); // as the web server's copyDBAssets call does
        service.get().copyDBAssets(); // again: the speller stays open
        assertFalse(WordNet.useWordnetDB());
        assertNotNull(EBDic.mHunspell);
        String[] words = WordNet.getRelativeWords(5, "aple");
        // The array text is the failure message, so a miss shows what was suggested instead.
        assertTrue(Arrays.toString(words), Arrays.asList(words).contains("apple"));
    }
}
