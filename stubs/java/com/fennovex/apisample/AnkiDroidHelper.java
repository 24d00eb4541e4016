/*
 * Stand-in for the AnkiDroid side of the export: AnkiDroid is another app, reached through its
 * API library, which no registry here serves. It answers isApiAvailable as the device would (the
 * AnkiDroid package is installed), and keeps the models, decks and notes the app adds in memory,
 * where a test can read them back.
 */
package com.fennovex.apisample;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AnkiDroidHelper {
    public static final String ANKIDROID_PACKAGE = "com.ichi2.anki";

    /** What the stand-in's AnkiDroid holds: model names with their fields, deck names, notes. */
    public static final List<String> models = new ArrayList<String>();
    public static final List<String[]> modelFields = new ArrayList<String[]>();
    public static final List<String> decks = new ArrayList<String>();
    public static final List<Note> notes = new ArrayList<Note>();

    public static class Note {
        public final long modelId, deckId;
        public final String[] fields;
        public final Set<String> tags;

        Note(long modelId, long deckId, String[] fields, Set<String> tags) {
            this.modelId = modelId;
            this.deckId = deckId;
            this.fields = fields;
            this.tags = tags;
        }
    }

    public AnkiDroidHelper(Context context) {
    }

    public static boolean isApiAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ANKIDROID_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The id of the model with that name, or null when there is none. */
    public Long findModelIdByName(String name) {
        int i = models.indexOf(name);
        return i < 0 ? null : Long.valueOf(i + 1);
    }

    public Long addNewCustomModel(String name, String[] fields, String[] cards, String[] qfmt, String[] afmt, String css) {
        models.add(name);
        modelFields.add(fields);
        return Long.valueOf(models.size());
    }

    public Long findDeckIdByName(String name) {
        int i = decks.indexOf(name);
        return i < 0 ? null : Long.valueOf(i + 1);
    }

    public Long addNewDeck(String name) {
        decks.add(name);
        return Long.valueOf(decks.size());
    }

    /** Adds a note, or returns null when the model has other fields than the note. */
    public Long addNote(long modelId, long deckId, String[] fields, Set<String> tags) {
        if (modelId < 1 || modelId > models.size() || modelFields.get((int) modelId - 1).length != fields.length)
            return null;
        notes.add(new Note(modelId, deckId, fields, tags));
        return Long.valueOf(notes.size());
    }

    /** Whether a note of that model already has this first field. */
    public boolean noteExists(long modelId, String key) {
        for (Note n : notes)
            if (n.modelId == modelId && n.fields[0].equals(key))
                return true;
        return false;
    }
}
