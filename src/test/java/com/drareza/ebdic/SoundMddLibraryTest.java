/*
 * Drives the audio library screen under Robolectric. Setup lays the sample book, puts two empty
 * .mdd files in the audio folder and creates the web service. The test then opens the screen
 * through its settings preference, switches one entry off, drags the other above it and leaves
 * with back, checking the result code and the saved list file. It then reopens the screen and
 * picks another folder through the menu, checking that the stored folder path and the listed files
 * follow it. The service is destroyed after each test.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.ListView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The audio library screen, opened from EBDicSettings, over .mdd files in the audio folder. */
@RunWith(RobolectricTestRunner.class)
public class SoundMddLibraryTest {
    /**
     * The dictionary folder on external storage. The audio folder, the voices folder and
     * data/mdd_audio_list.dat are all resolved against it.
     */
    File dicDir = new File(Environment.getExternalStorageDirectory(), "ebdic");
    ServiceController<IWebHttpServer> service;

    @Before
    public void start() throws Exception {
        SampleBook.lay();
        File audio = new File(dicDir, "audio");
        audio.mkdirs();
        // Empty files are enough, because the screen lists the .mdd files it finds there; the
        // two-row check below depends on exactly these two.
        new File(audio, "a.mdd").createNewFile();
        new File(audio, "b.mdd").createNewFile();
        service = Robolectric.buildService(IWebHttpServer.class).create();
        // Runs whatever the service's creation posted to the main looper, so it has finished
        // before the test starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void stop() {
        // Destroying the service lets the next test's setup create a fresh one.
        service.destroy();
    }

    @Test
    public void enableOrderAndRelocateLibraries() throws Exception {
        EBDicSettings settings = Robolectric.buildActivity(EBDicSettings.class,
                new Intent(RuntimeEnvironment.getApplication(), EBDicSettings.class)).setup().get();
        settings.findPreference(EBDicSettings.KEY_AUDIO_LIBRAY).performClick(settings.getPreferenceScreen());
        ShadowActivity.IntentForResult open = shadowOf(settings).getNextStartedActivityForResult();
        // Request code 10 is what the settings screen starts the library with, and the result code
        // checked later answers that request.
        assertEquals(10, open.requestCode);
        ActivityController<SoundMddLibraryActivity> c = Robolectric.buildActivity(SoundMddLibraryActivity.class, open.intent).setup();
        SoundMddLibraryActivity a = c.get();
        ListView list = a.getListView();
        assertEquals(2, list.getChildCount());
        // Element 1 of each entry is the file path. Both paths are saved before the reorder so the
        // swapped order can be checked.
        String first = EBDic.sound_mdd_data_list.get(0)[1], second = EBDic.sound_mdd_data_list.get(1)[1];

        ((CheckBox) list.getChildAt(0).findViewById(R.id.CheckBox01)).performClick(); // off
        // Drags row 1 onto row 0, so the second file moves to the top.
        DicNamesListTest.drag(list, 1, 0, 100);
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(SoundMddLibraryActivity.SOUND_MDD_RESULT_CODE, shadowOf(a).getResultCode());
        // Each line of the list file is a flag, a bar and a path. After the untick and the drag,
        // the second file comes first with 1 and the unticked first file follows with 0.
        assertEquals(Arrays.asList("1|" + second, "0|" + first),
                Files.readAllLines(new File(dicDir, "data/mdd_audio_list.dat").toPath(), StandardCharsets.UTF_8));
        c.pause().stop().destroy();

        // another folder, chosen with the folder picker
        File other = new File(dicDir, "voices");
        other.mkdirs();
        new File(other, "c.mdd").createNewFile();
        c = Robolectric.buildActivity(SoundMddLibraryActivity.class, open.intent).setup();
        a = c.get();
        shadowOf(a).clickMenuItem(Menu.FIRST + 3); // audio library folder
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PathSelectOtherActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The picker's answer is faked as RESULT_FIRST_USER carrying the chosen folder under
        // "filePath".
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_FIRST_USER, new Intent().putExtra("filePath", other.getPath()));
        assertEquals(other.getPath(), PreferenceManager.getDefaultSharedPreferences(a).getString("audio_library_path", ""));
        // Only voices/c.mdd is listed now, so the old audio folder's files are gone from both the
        // adapter and the static list.
        assertEquals(1, a.getListView().getAdapter().getCount());
        assertEquals(new File(other, "c.mdd").getPath(), EBDic.sound_mdd_data_list.get(0)[1]);
        c.pause().stop().destroy();
    }
}
