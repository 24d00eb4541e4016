/*
 * Tests the dictionary engine through the web server service and EBDic's static calls. Before each
 * test the sample book is laid, and creating the service loads it. After each test the service is
 * destroyed and the static search method is reset through initSetting. The search helper sets the
 * method and searches like the web page, then reads the service's hit list. The method numbers as
 * used here are 0 begin, 1 end, 2 exact, 3 every word and 4 full text.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The engine behind EBDic's natives (the stand-in in stubs/libEBDic): the service loads the book
 * laid into the dictionary folder, and the calls, made as the service makes them, answer from it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    ServiceController<IWebHttpServer> controller;
    IWebHttpServer service;

    @Before
    public void loadBooks() throws Exception {
        File dir = SampleBook.lay();
        controller = Robolectric.buildService(IWebHttpServer.class).create();
        service = controller.get();
        // Loading also sets the image storage to the img_storage folder inside the laid book
        // folder.
        assertEquals(new File(dir, "img_storage").getPath(), service.getImageStorage());
        assertArrayEquals(new String[] {"Sample English Dictionary"}, EBDic.getDicNameList());
    }

    @After
    public void close() {
        controller.destroy();
        IWebHttpServer.searchMethod = 0;
        // searchMethod is static, so it is reset and applied here to keep later tests on the begin
        // search.
        IWebHttpServer.initSetting();
    }

    /** The headwords of the hit list the service keeps for the web page. */
    List<String> hits(String keyword) {
        List<String> words = new ArrayList<String>();
        for (String label : service.getWordList(1, 0, 0, -1, -1, keyword))
            words.add(label.replaceAll("^<font[^>]*>[^<]*</font> |<ref [^>]*>$", ""));
        return words;
    }

    /** Sets the method as setSearchMethod does, then searches as the web page does. */
    List<String> search(int method, String word) {
        IWebHttpServer.searchMethod = method;
        // initSetting must follow the assignment for the new method to take effect.
        IWebHttpServer.initSetting();
        service.searchWord(word, null, 0, 0, -1, -1);
        return hits(word);
    }

    @Test
    public void searchByEachMethod() {
        IWebHttpServer.searchMethod = 0;
        IWebHttpServer.initSetting();
        String first = service.searchWord("ban", null, 0, 0, -1, -1);
        // The search returns the HTML of the first hit only, banana, while the hit list keeps all
        // three.
        assertTrue(first, first.contains("<b>banana</b>") && !first.contains("<b>band</b>"));
        assertEquals(Arrays.asList("banana", "band", "bandage"), hits("ban"));
        // An end search for "OG" finds catalog and dog, so case is ignored.
        assertEquals(Arrays.asList("catalog", "dog"), search(1, "OG"));
        assertEquals(Arrays.asList("band"), search(2, "band"));
        // With method 3, both words must appear, which only bandage satisfies.
        assertEquals(Arrays.asList("bandage"), search(3, "age ban"));
        assertEquals(Arrays.asList("cat", "dog"), search(4, "as a pet"));
        // A word with no hit gives an empty page and an empty list.
        assertEquals("", service.searchWord("xyz", null, 0, 0, -1, -1));
        assertEquals(0, hits("xyz").size());
    }

    @Test
    public void positionWalksForwardAndBack() {
        search(2, "band");
        int[] end = EBDic.getEndPosition();
        // After the exact hit band on page 3, the end position is page 4, where bandage begins.
        assertEquals(4, end[0]);
        // forward, as GoToNextParagraph: the rest of the book
        assertEquals(1, EBDic.canForwardPosition(end[0], end[1], 0, 0, 1));
        String next = EBDic.goToEBPosition(end[0], end[1], 0, 0, 1, -1, null, null, 0, -1, 0);
        assertTrue(next, next.startsWith("<p><b>bandage</b>") && next.contains("<b>dog</b>"));
        end = EBDic.getEndPosition();
        assertEquals(0, EBDic.canForwardPosition(end[0], end[1], 0, 0, 1));
        // back, as GoToPrevParagraph: the entries before band
        int[] back = EBDic.getBackwardPosition(3, 0, 0, 0, 1);
        String prev = EBDic.goToEBPosition(back[0], back[1], 0, back[2], 1, -1, null, null, 0, -1, 0);
        assertTrue(prev, prev.startsWith("<p><b>apple</b>") && prev.contains("<b>banana</b>") && !prev.contains("<b>band</b>"));
        back = EBDic.getBackwardPosition(0, 0, 0, 0, 1);
        assertTrue(back[0] < 0 && back[1] < 0);
    }

    @Test
    public void menuIsTheHeadwordIndex() {
        // Menu links take the page:offset:book form, so banana, the third headword, links to
        // 2:0:0.
        String menu = service.getMenu(0, 0);
        assertTrue(menu, menu.contains("<a href=\"2:0:0\">banana</a>"));
        assertEquals(Arrays.asList("apple", "apply", "banana", "band", "bandage", "cat", "catalog", "dog"), hits(null));
        assertEquals("0:0:0", EBDic.getMenuLocation(0));
    }

    @Test
    public void multiSearchMatchesEveryFieldFilled() {
        List<String> forms = new ArrayList<String>();
        List<List<MultiSearchEntry>> fields = new ArrayList<List<MultiSearchEntry>>();
        // The book offers one multi search form with two fields, Headword and Text.
        service.GetMultiSearchInfo(0, forms, fields);
        assertEquals(1, forms.size());
        assertEquals("Headword", fields.get(0).get(0).label);
        assertEquals("Text", fields.get(0).get(1).label);
        // Every filled field must match: "ba" at the start of the headword and "strip" in the text
        // leave band and bandage. An empty field is skipped, and all fields empty gives an empty
        // page.
        service.searchWord(null, new String[] {"ba", "strip"}, 0, 0, 0, 0);
        assertEquals(Arrays.asList("band", "bandage"), hits(null));
        service.searchWord(null, new String[] {"", "pet"}, 0, 0, 0, 0);
        assertEquals(Arrays.asList("cat", "dog"), hits(null));
        assertEquals("", service.searchWord(null, new String[] {"", ""}, 0, 0, 0, 0));
    }

    @Test
    public void hunspellSuggestsFromTheCopiedDictionary() {
        // Copies the spelling data that the suggestion call reads; the misspelt "bananna" then
        // suggests banana.
        service.copyDBAssets();
        assertTrue(Arrays.asList(WordNet.getRelativeWords(0, "bananna")).contains("banana"));
    }

    @Test
    public void folderWithoutBooksOpensNothing() {
        File empty = new File(Environment.getExternalStorageDirectory(), "empty");
        empty.mkdirs();
        // A folder without books loads nothing: empty result, no names and no menu.
        assertEquals("", service.initEB(empty.getPath()));
        assertEquals(0, EBDic.getDicNameList().length);
        assertFalse(EBDic.haveMenu(0));
    }
}
