/*
 * Opens the widget settings screen the way a user does, then checks each setting's effect. Setup
 * creates empty word.db and toefl.db files and registers a provider with one bound widget id. It
 * feeds the widget an update broadcast, clicks the widget's settings button and builds the
 * activity from the intent that click started. Each test changes a preference through
 * SettingsScreen.pick or tap. It then checks the static fields of EBDicAppWidgetSettings, the
 * stored preference and, in order, the commands queued for the service. Pro mode is switched on
 * before setup and off after each test.
 */
package com.drareza.ebdic;

import static com.drareza.ebdic.SettingsScreen.nextCommand;
import static com.drareza.ebdic.SettingsScreen.pick;
import static com.drareza.ebdic.SettingsScreen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The word-card widget's settings (pro only), opened from the widget's settings button. */
@RunWith(RobolectricTestRunner.class)
public class WidgetSettingsTest {
    EBDicAppWidgetSettings screen;

    @Before
    public void openFromWidget() throws Exception {
        EBDic.PROFESSION_VERSION = true;
        Application app = RuntimeEnvironment.getApplication();
        // createNewFile needs the data folder to exist already and leaves an existing file
        // untouched.
        String data = EBDic.getDataEBDicDir(app) + "/data/";
        new File(data + "word.db").createNewFile();
        new File(data + "toefl.db").createNewFile();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // the home screen holds the widget (as ebdic_appwidget_info describes it)
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(app, EBDicAppWidget.class);
        info.minWidth = 250;
        info.minHeight = 110;
        info.initialLayout = R.layout.appwidget_layout;
        widgets.addInstalledProvider(info);
        // Any id works as long as the bind and the update intent below use the same one.
        int id = 7;
        widgets.bindAppWidgetId(id, info.provider);
        // the widget gets the word the service shows (IWebHttpServer.notifyAppWidgetUpdate)
        new EBDicAppWidget().onReceive(app, new Intent("android.appwidget.action.EBDIC_WIDGET_CMD").putExtra("cmd", "update")
                .putExtra("widget_ids", new int[] {id}).putExtra("msgs", new String[] {"word"})
                .putExtra("dbs", new String[] {"word.db"}).putExtra("rowIds", new long[] {1})
                .putExtra("play_status", new int[] {0}));
        // Runs the posted widget update so the widget's views exist before getViewFor reads them.
        shadowOf(Looper.getMainLooper()).idle();
        widgets.getViewFor(id).findViewById(R.id.widget_setting).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EBDicAppWidgetSettings.class.getName(), open.getComponent().getClassName());
        // Built from the intent the click started, so the screen sees whatever extras the widget
        // put in it; setup() takes the activity to resumed.
        screen = Robolectric.buildActivity(EBDicAppWidgetSettings.class, open).setup().get();
        // Drops commands recorded while opening, so each test's first nextCommand comes from its
        // own action.
        SettingsScreen.clearCommands();
    }

    @After
    public void licence() {
        // Put back so tests in other classes start in the non-pro build.
        EBDic.PROFESSION_VERSION = false;
    }

    /** The widget's command to the service; timer_directly_send_to_server routes them there. */
    static Intent assertWidgetCommand(String action) {
        // Takes the next recorded command, so calls must follow the order in which the screen
        // sends commands. Returns the intent for checks on its extras.
        Intent sent = nextCommand();
        assertEquals(IWebHttpServer.class.getName(), sent.getComponent().getClassName());
        assertEquals("cmd_appwidget", sent.getStringExtra("command"));
        assertEquals(action, sent.getStringExtra("cmd_appwidget_action"));
        return sent;
    }

    @Test
    public void notebook() {
        // Choosing a notebook both stores the file name and tells the service to switch to it
        // through db_name.
        pick(screen, "widget_use_db", "toefl.db");
        assertEquals("toefl.db", assertWidgetCommand("cmd_appwidget_action_update_db").getStringExtra("db_name"));
        assertEquals("toefl.db", PreferenceManager.getDefaultSharedPreferences(screen).getString("widget_use_db", null));
    }

    @Test
    public void tags() {
        // the pro build offers tag levels instead of the plain checkbox
        assertNull(screen.findPreference("widget_use_tag_word"));
        // Picks whichever level differs from the current one, so the pick always changes the
        // value. If a previous test left 2, "orange" gives 3; otherwise "green" gives 2.
        int before = EBDicAppWidgetSettings.tagOrAllWord;
        pick(screen, "widget_tag_or_all_word", before == 2 ? "orange" : "green");
        assertEquals(before == 2 ? 3 : 2, EBDicAppWidgetSettings.tagOrAllWord);
        // Choosing a tag level sets useTagWord to 0 while the stored widget_use_tag_word
        // preference becomes "yes".
        assertEquals(0, EBDicAppWidgetSettings.useTagWord);
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(screen).getString("widget_use_tag_word", null));
        // The use_tag command carries the level from before the pick, not the new one.
        assertEquals(before, assertWidgetCommand("cmd_appwidget_action_use_tag").getIntExtra("value", -1));

        int keep = EBDicAppWidgetSettings.keepIgnore;
        tap(screen, "widget_keep_ignore");
        // keepIgnore flips between 0 and 1, and one tap queues two commands: ignore_change, then
        // update_all.
        assertEquals(1 - keep, EBDicAppWidgetSettings.keepIgnore);
        assertWidgetCommand("cmd_appwidget_action_ignore_change");
        assertWidgetCommand("cmd_appwidget_action_update_all");
    }

    @Test
    public void autoAdvanceAndPlayback() {
        pick(screen, "widget_update_play_period", "10");
        assertEquals(10, EBDicAppWidgetSettings.updatePlayPeriod);
        assertWidgetCommand("cmd_appwidget_action_update_play_period");

        // Each pick of the word count queues its own command. The -1 pick sends type 0, the 20
        // pick sends type 1, and the field keeps the last value, 20.
        pick(screen, "widget_update_auto_play_word_num", "-1");
        pick(screen, "widget_update_auto_play_word_num", "20");
        assertEquals(20, EBDicAppWidgetSettings.updateAutoPlayWordNum);
        assertEquals(0, assertWidgetCommand("cmd_appwidget_action_play_word_num").getIntExtra("type", -1));
        assertEquals(1, assertWidgetCommand("cmd_appwidget_action_play_word_num").getIntExtra("type", -1));

        int sound = EBDicAppWidgetSettings.updateAutoPlaySound;
        tap(screen, "widget_update_auto_play_sound");
        // Like keepIgnore, the sound switch flips between 0 and 1.
        assertEquals(1 - sound, EBDicAppWidgetSettings.updateAutoPlaySound);
        assertWidgetCommand("cmd_appwidget_action_auto_play_sound_change");

        // Changing the repeat count resets the service's play counter.
        pick(screen, "widget_update_auto_play_sound_count", "3");
        assertEquals(3, EBDicAppWidgetSettings.updateAutoPlaySoundCount);
        assertWidgetCommand("cmd_appwidget_action_reset_play_count");
    }

    @Test
    public void fontAndQuizHints() {
        pick(screen, "widget_font_size", "20");
        assertEquals(20, EBDicAppWidgetSettings.fontSize);
        // A font change redraws every widget through update_all.
        assertWidgetCommand("cmd_appwidget_action_update_all");

        pick(screen, "widget_initial_test_hint_count", "3");
        // The hint count is only checked on the static field here; no command is asserted for it.
        assertEquals(3, EBDicAppWidgetSettings.test_mode_hint_default_level);
    }

    @Test
    public void optionsComeBackWhenTheServiceStartsAgain() throws Exception {
        tap(screen, "widget_keep_ignore");
        tap(screen, "widget_update_auto_play_sound");
        tap(screen, "widget_update_auto_play_word_content");
        pick(screen, "widget_update_play_period", "30");
        pick(screen, "widget_tag_or_all_word", "blue");
        // Values read after the taps and picks, that is, what the preferences now hold.
        int keep = EBDicAppWidgetSettings.keepIgnore, sound = EBDicAppWidgetSettings.updateAutoPlaySound;
        int content = EBDicAppWidgetSettings.updateAutoPlayWordContent;
        // Overwritten with values no setting produced, so the asserts after restartService can
        // only pass if the fields are reloaded from preferences.
        EBDicAppWidgetSettings.keepIgnore = EBDicAppWidgetSettings.updateAutoPlaySound = 7;
        EBDicAppWidgetSettings.updateAutoPlayWordContent = 7;
        EBDicAppWidgetSettings.updatePlayPeriod = EBDicAppWidgetSettings.tagOrAllWord = 0;

        SettingsScreen.restartService();
        assertEquals(keep, EBDicAppWidgetSettings.keepIgnore);
        assertEquals(sound, EBDicAppWidgetSettings.updateAutoPlaySound);
        assertEquals(content, EBDicAppWidgetSettings.updateAutoPlayWordContent);
        assertEquals(30, EBDicAppWidgetSettings.updatePlayPeriod);
        // "blue" reloads as tag level 4.
        assertEquals(4, EBDicAppWidgetSettings.tagOrAllWord);
    }
}
