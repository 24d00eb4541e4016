package com.drareza.webserver;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.drareza.ebdic.R;
import com.drareza.ebdic.SampleBook;
import com.drareza.ebdic.WordNetTest;
import com.drareza.ebdic.WordNet;

import org.junit.After;
import org.junit.Test;

/** The capture window's related-words action (search method 5), from WordNet and Hunspell. */
public class IWebHttpServerRelatedWordsTest extends IWebHttpServerBaseTest {

    @Override
    void prefs(SharedPreferences.Editor e) {
        // as the gesture settings store them: double tap at the bottom right -> related words (30)
        e.putString("capture_content_gesture_settings", "0,0,30,0,0,0,0,0,0,0");
    }

    @Override
    void beforeCreate() {
        try {
            SampleBook.write("related1", "Related One", "happy", "feeling joy", "happening", "an event",
                    "run", "move fast", "running", "the act of running");
            SampleBook.write("related2", "Related Two", "happiness", "state of joy", "apple", "red fruit",
                    "apples", "more than one");
            WordNetTest.layWordNet();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void closeWordNet() {
        WordNet.close();
    }

    /** Types the word, double-taps the bound corner and returns the listed headwords. */
    String related(String word) {
        ((EditText) view(R.id.keywordTxt)).setText(word);
        settle();
        doubleTapCorner();
        settle();
        return String.join(" ", rows().stream().map(r -> r.replaceAll(".*</font> |<ref.*", "")).toArray(String[]::new));
    }

    @Test
    public void wordWithItsRelatedWordsStemOrSpellingSuggestions() {
        show();
        assertEquals("happy happiness", related("happy")); // WordNet's derived word, not happening
        assertTrue(content(), content().contains("feeling joy"));
        assertEquals("run", related("ran")); // the stem
        assertTrue(content(), content().contains("move fast"));
        assertEquals("apple apple", related("aple")); // Hunspell's suggestion, in both books that have it
        assertTrue(content(), content().contains("red fruit"));
    }
}
