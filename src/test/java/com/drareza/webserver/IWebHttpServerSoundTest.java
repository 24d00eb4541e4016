/*
 * Builds two SQLite voice databases in the data directory before the service starts: an English
 * one keyed by file_name, and a Japanese one with kana and kanji columns. It then checks that
 * playing a shown word uses the stored voice, and that a lookup by kana and kanji returns the
 * stored bytes. The same hook sets up Robolectric's MediaPlayer and TextToSpeech shadows, so
 * either path could run.
 */
package com.drareza.webserver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Pronouncing the shown word from the voice databases, which come before text-to-speech. */
public class IWebHttpServerSoundTest extends IWebHttpServerBaseTest {

    @Override
    void beforeCreate() {
        File data = new File(Environment.getExternalStorageDirectory(), "ebdic/data");
        data.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(data, "eng_voices.dat"), null);
        db.execSQL("CREATE TABLE voices (id INTEGER PRIMARY KEY, file_name TEXT, data BLOB)");
        ContentValues v = new ContentValues();
        v.put("file_name", "cat");
        v.put("data", new byte[] { 1, 2, 3 });
        db.insert("voices", null, v);
        db.close();
        db = SQLiteDatabase.openOrCreateDatabase(new File(data, "voices.dat"), null);
        db.execSQL("CREATE TABLE voices (id INTEGER PRIMARY KEY, file_name TEXT, file_name_kana TEXT, file_name_kanji TEXT, data BLOB)");
        // The ContentValues from the English row is reused; every key it held is put again here,
        // so the Japanese row holds only its own values.
        v.put("file_name", "ねこ - 猫");
        v.put("file_name_kana", "ねこ");
        v.put("file_name_kanji", "猫");
        v.put("data", new byte[] { 4, 5 });
        db.insert("voices", null, v);
        db.close();
        // Robolectric's MediaPlayer needs media info for a source before it can be prepared and
        // started; here every source gets 500 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // English text-to-speech is available too, so a started MediaPlayer with nothing spoken
        // shows that the database voice was chosen over it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
    }

    @Test
    public void voiceDatabaseIsPlayedBeforeTextToSpeech() {
        show();
        search(2, "cat");
        ((IWebHttpServer.OnEBDicToolBarListener) service.toolbar_search_map_array[3][0]).run(false, null); // play sound
        MediaPlayer mp = field("mp");
        assertNotNull(mp);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(mp).getState());
        assertNull(shadowOf((TextToSpeech) field("tts")).getLastSpokenText());
    }

    @Test
    public void japaneseWordIsFoundInTheJapaneseVoiceDatabase() {
        // The row stored under kana "ねこ" and kanji "猫" holds the bytes 4 and 5, and those are what
        // come back.
        assertArrayEquals(new byte[] { 4, 5 }, service.generateDBSound(false, "ねこ", "猫"));
    }
}
