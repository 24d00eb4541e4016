/*
 * Tests the flash-card widget against a notebook, word.db, holding apple, banana and cherry, with
 * pro turned on; host.stop turns pro off again. Each test taps widget views, which sends the
 * PendingIntents behind them. host.run then carries broadcasts and service starts through until
 * nothing is left. Results are read back from the word last sent for the card, from the views the
 * widget manager shadow holds and from preferences. The last test covers the path without pro
 * after a boot.
 */
package com.drareza.ebdic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** The home-screen flash-card widget, joined to the service's handleAppWidgetCmd. */
@RunWith(RobolectricTestRunner.class)
public class WidgetAppWidgetTest {
    WidgetHost host;

    @Before
    public void setUp() throws Exception {
        host = new WidgetHost("apple", "banana", "cherry");
        // The pro flag is static, so it is set after the host is built and host.stop resets it.
        EBDic.PROFESSION_VERSION = true;
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Reads text from the view the shadow widget manager inflated for that widget.
     */
    String text(int id, int viewId) {
        return ((TextView) host.view(id, viewId)).getText().toString();
    }

    int visibility(int id, int viewId) {
        return host.view(id, viewId).getVisibility();
    }

    @Test
    public void addingAWidgetShowsTheNotebooksWord() throws Exception {
        int id = host.addWidget();
        // The 250 comes from host.bind, which reads minWidth from the appwidget-provider xml named
        // in the manifest.
        assertEquals(250, AppWidgetManager.getInstance(host.app).getAppWidgetInfo(id).minWidth); // from the provider xml
        assertEquals("apple", host.card(id));
        assertEquals("Sample English Dictionary", text(id, R.id.dictTitle));
        // The notebook name is shown without ".db": word.db becomes word, as verbs.db becomes
        // verbs below.
        assertEquals("word", text(id, R.id.dictDBName));
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_note_play));
        assertEquals(View.GONE, visibility(id, R.id.widget_note_play_stop));
    }

    @Test
    public void nextAndPreviousStepThroughTheNotebook() throws Exception {
        int id = host.addWidget();
        // Steps apple → banana → cherry, then prev goes back to banana.
        host.tap(id, R.id.note_next);
        assertEquals("banana", host.card(id));
        host.tap(id, R.id.note_next);
        assertEquals("cherry", host.card(id));
        host.tap(id, R.id.note_prev);
        assertEquals("banana", host.card(id));
    }

    @Test
    public void playStartsATimerThatTurnsTheCards() throws Exception {
        int id = host.addWidget();
        host.tap(id, R.id.widget_note_play);
        assertEquals(View.GONE, visibility(id, R.id.widget_note_play));
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_note_play_stop));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
        // Play schedules a repeating alarm every 3000 ms. Firing it once by hand moves the card
        // one step, from apple to banana.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(3000, alarm.getIntervalMs());
        alarms.fireAlarm(alarm);
        host.run();
        assertEquals("banana", host.card(id));
        host.tap(id, R.id.widget_note_play_stop);
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_note_play));
        // Stopping play cancels the alarm, so none is left scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void ignoredWordIsSkippedUntilIgnoresAreReset() throws Exception {
        int id = host.addWidget();
        // Ignoring apple moves the card to banana. With apple skipped, two taps on next go banana
        // → cherry → banana, wrapping over the two words left.
        host.tap(id, R.id.widget_ignore);
        assertEquals("banana", host.card(id));
        host.tap(id, R.id.note_next);
        host.tap(id, R.id.note_next);
        assertEquals("banana", host.card(id));

        // The reset dialog's first item clears ignored words. Afterwards banana → cherry → apple
        // shows apple is back in the rotation.
        host.tap(id, R.id.widget_reset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.widget_clear_ignored), dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        host.run();
        host.tap(id, R.id.note_next);
        host.tap(id, R.id.note_next);
        assertEquals("apple", host.card(id));
    }

    @Test
    public void tagChoiceShowsOnlyTaggedWords() throws Exception {
        host.note("word.db", "date", "check=true");
        int id = host.addWidget();
        host.tap(id, R.id.dictTitle);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        host.run();
        assertEquals("date", host.card(id));
        assertTrue(text(id, R.id.dictTitle).startsWith("\u25a0"));
        host.tap(id, R.id.note_next);
        assertEquals("date", host.card(id));
    }

    @Test
    public void databaseChoiceShowsTheOtherNotebook() throws Exception {
        host.note("verbs.db", "run", "");
        int id = host.addWidget();
        host.tap(id, R.id.dictDBName);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Looks for "verbs.db" among the dialog's items instead of assuming a fixed position.
        int verbs = -1;
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if ("verbs.db".equals(dialog.getListView().getAdapter().getItem(i))) verbs = i;
        shadowOf(dialog).clickOnItem(verbs);
        host.run();
        assertEquals("run", host.card(id));
        assertEquals("verbs", text(id, R.id.dictDBName));
        // The chosen notebook is saved in the widget_use_db preference.
        assertEquals("verbs.db", PreferenceManager.getDefaultSharedPreferences(host.app).getString("widget_use_db", null));
    }

    @Test
    public void testModeHidesTheWordAndTheHintShowsIt() throws Exception {
        int id = host.addWidget();
        // Test mode shows the hint button, hides ignore and starts the static hint level below
        // 1000. A hint tap raises it to 1000, and a second status tap turns the mode off again.
        host.tap(id, R.id.widget_test_satus);
        assertTrue(EBDicAppWidgetSettings.test_mode);
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_hint));
        assertEquals(View.GONE, visibility(id, R.id.widget_ignore));
        assertTrue(EBDicAppWidgetSettings.test_mode_hint_level < 1000);
        host.tap(id, R.id.widget_hint);
        assertEquals(1000, EBDicAppWidgetSettings.test_mode_hint_level);
        host.tap(id, R.id.widget_test_satus);
        // The default is true, so this passes only if false was actually saved.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).getBoolean("widget_test_mode", true));
        assertEquals(View.VISIBLE, visibility(id, R.id.widget_ignore));
    }

    @Test
    public void homeOpensTheWordInEBDic() throws Exception {
        int id = host.addWidget();
        host.tap(id, R.id.widget_note_home);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(EBDic.class.getName(), opened.getComponent().getClassName());
        assertEquals("com.drareza.ebdic.sendAction", opened.getStringExtra("action"));
        // The keyword is the notebook label exactly as host.note stored it, with parse set to 1.
        assertEquals("<font color=#f77400> Sample English Dictionary </font> apple<ref 1:0:0>", opened.getStringExtra("keyword"));
        assertEquals(1, opened.getIntExtra("parse", 0));
    }

    @Test
    public void withoutProTheWidgetShowsExpiredInTheSavedTheme() throws Exception {
        EBDic.PROFESSION_VERSION = false;
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putInt(EBDic.THEME_BACKGROUND_COLOR_INDEX_KEY, 2).commit();
        // The static theme index is saved here and restored in finally, because other tests in the
        // same process read it.
        int loaded = EBDic.THEME_BACKGROUND_COLOR_INDEX;
        EBDic.THEME_BACKGROUND_COLOR_INDEX = 0; // after a boot nothing has loaded the theme yet
        try {
            // Only binds the widget, with no update, so the boot broadcast alone has to draw it.
            int id = host.bind();
            host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            host.run();
            // Without pro, nothing starts the service.
            assertTrue(host.started.isEmpty());
            assertFalse(host.view(id, R.id.dictImageWindow).hasOnClickListeners());
            assertFalse(host.view(id, R.id.note_next).hasOnClickListeners());
            assertEquals(View.GONE, visibility(id, R.id.widget_play_sound));
            // The black background and white title come from the saved index 2, not the static 0,
            // so the widget read the theme from preferences.
            assertEquals(R.drawable.appwidget_bg_black, shadowOf(host.view(id, R.id.appwidgetContainer).getBackground()).getCreatedFromResId());
            assertEquals(Color.WHITE, ((TextView) host.view(id, R.id.dictTitle)).getCurrentTextColor());

            // Even an explicit update gives the views no click handlers without pro.
            host.app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(host.app, EBDicAppWidget.class))
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
            host.run();
            assertFalse(host.view(id, R.id.note_next).hasOnClickListeners());
        } finally {
            EBDic.THEME_BACKGROUND_COLOR_INDEX = loaded;
        }
    }
}
