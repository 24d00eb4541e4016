/*
 * Checks that exportOneAnkiWord sends only the newest notebook row to AnkiDroidHelper, and only
 * while EBDic.auto_add_anki_word is set. A package under AnkiDroidHelper's package name is
 * registered so the export finds it installed. Two note rows are written, and the export runs once
 * with the flag off and once with it on.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.fennovex.apisample.AnkiDroidHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A word added to a notebook goes to AnkiDroid (its stand-in) when auto-add is on. */
@RunWith(RobolectricTestRunner.class)
public class EBDicAnkiExportTest {

    @Test
    public void newestNotebookWordBecomesANote() {
        Context ctx = RuntimeEnvironment.getApplication();
        PackageInfo anki = new PackageInfo();
        anki.packageName = AnkiDroidHelper.ANKIDROID_PACKAGE;
        // Registering the package with Robolectric's package manager makes lookups by that name
        // succeed.
        shadowOf(ctx.getPackageManager()).installPackage(anki);

        DbAdapter db = new DbAdapter(ctx);
        db.open("anki_test.db");
        String label = "<font color=#f77400> Note </font> first<ref -2:-1:-1>";
        // The note body is stored through encodeNote; field 3 of the exported note holds it
        // decoded.
        db.create(label, -2, -1, "Note", "first", "content=" + EBDic.encodeNote("a & b"), true);
        label = "<font color=#f77400> Note </font> second<ref -2:-1:-1>";
        db.create(label, -2, -1, "Note", "second", "content=" + EBDic.encodeNote("<b>x=1</b>"), true);
        db.close();

        AnkiDroidHelper.notes.clear();
        EBDic.auto_add_anki_word = false;
        EBDic.exportOneAnkiWord(ctx, false, "anki_test.db", false);
        assertEquals(0, AnkiDroidHelper.notes.size());

        EBDic.auto_add_anki_word = true;
        EBDic.exportOneAnkiWord(ctx, false, "anki_test.db", false);
        // Only "second", the row written last, becomes a note, in a deck named after the database
        // file without ".db".
        assertEquals(1, AnkiDroidHelper.notes.size());
        String[] fields = AnkiDroidHelper.notes.get(0).fields;
        assertEquals("Note", fields[1]);
        assertEquals("second", fields[2]);
        assertEquals("<b>x=1</b>", fields[3]);
        assertEquals("anki_test", AnkiDroidHelper.decks.get(0));
        // The flag is static, so it is reset for later tests.
        EBDic.auto_add_anki_word = false;
    }
}
