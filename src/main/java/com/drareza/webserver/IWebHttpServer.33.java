package com.drareza.webserver;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
        AudioManager.OnAudioFocusChangeListener {

    public static boolean haveEnVoiceDB = false;
    public static int fontSize = 16;
    public static String sdcardEbdicDir = "/sdcard/ebdic";
    public static Object lock = new Object();
    DbPreferenceAdapter mDbPreferenceHelper = null;
    private static boolean currentVersionSupportLockScreenControls = false;

    // appwidget version
    public static boolean timer_directly_send_to_server = false;
    public static boolean use_appwedget_play_num = false;

    // app widget

    SharedPreferences pre;
    AudioManager mAudioManager;
    private DbAdapter mDbWidgetHelper;
    private Cursor mWidgetNotesCursor;
    public String current_widget_database_file;
    boolean initWidget;
    public int widget_note_play_status;
    private long current_appWidget_row_id;
    private RemoteControlClient remoteControlClient;
    String[] appwidget_flash_card_data;

    // play num play range
    private long play_start_rowId;
    private long play_end_rowId;

    String getNoteString(Cursor cursor) {
        // Column 2 holds a millisecond timestamp. The formatted date string is built but not used.
        Date date = new Date(cursor.getLong(2));
        String.format(
                "<font color=#F77400 ><small>%d-%d-%d</small></font>",
                date.getYear() + 1900, date.getMonth() + 1, date.getDate());
        int dic_type = 0;
        String dic_type_value = EBDic.getExtra("dic_type", cursor);
        if (dic_type_value != null && dic_type_value.length() > 0)
            dic_type = Integer.parseInt(dic_type_value);
        int dic_id = 0;
        String dic_id_value = EBDic.getExtra("dic_id", cursor);
        if (dic_id_value != null && dic_id_value.length() > 0)
            dic_id = Integer.parseInt(dic_id_value);
        Pattern p = Pattern.compile(
                "<img[^>]* src=\"([^>]*/16l[^>]*-[^>]*?.png)\"/>",
                Pattern.DOTALL);
        // Glyph images are only generated when the dictionary named in column 5 can be resolved to
        // an index.
        int index = EBDic.getDicIndex(cursor.getString(5), dic_type, dic_id);
        if (index >= 0) {
            Matcher m = p.matcher(cursor.getString(1));
            while (m.find()) {
                // Group 2 is the directory name, group 3 the text after "16l", and group 4 the hex
                // code point. For example, ".../narrow/16lA-2f.png" gives narrow, "A" and 0x2f =
                // 47.
                Pattern p2 = Pattern.compile("(.*?)/([^/]*?)/16l([^>]*)-(.*?).png", Pattern.DOTALL);
                Matcher m2 = p2.matcher(m.group(1));
                EBLog.v("IWebHttpServer[EBDic]", "m.group(1) =" + m.group(1));
                if (m2.find()) {
                    int narrow_or_wide = 0;
                    if (m2.group(2).equals("narrow"))
                        narrow_or_wide = 1;
                    // Font generation shares static state, so calls are serialised on the
                    // class-wide lock.
                    synchronized (lock) {
                        EBDic.generateListFont(narrow_or_wide,
                                Integer.parseInt(m2.group(4), 16), index, 2,
                                m2.group(3));
                    }
                }
            }
        }

        // The note text is returned unchanged. Only the glyph files needed to display it are
        // generated as a side effect.
        return cursor.getString(1);
    }

    /************************************************************
     * for app widget
     *****************************************************************/
    boolean AppWidgetInit(Context ctx) {
        /*******************
         * load appwegiet settings start
         ******************************************/
        String[] settings_update_order = ctx.getResources().getStringArray(
                R.array.settings_widget_update_order);
        String UpdateOrder = pre.getString("widget_update_order",
                settings_update_order[0]);
        EBDicAppWidgetSettings.updateOrder = 0;
        if (UpdateOrder.equals(settings_update_order[1]))
            EBDicAppWidgetSettings.updateOrder = 1;

        String[] settings_yes_no = ctx.getResources().getStringArray(
                R.array.settings_yes_no);
        String UseTagWord = pre.getString("widget_use_tag_word",
                settings_yes_no[1]);
        EBDicAppWidgetSettings.useTagWord = 0;
        if (UseTagWord.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.useTagWord = 1;

        String[] settings_tag_or_all_word = getResources().getStringArray(
                R.array.settings_capture_tags_level);
        String default_tag_or_all_word = settings_tag_or_all_word[0];
        // When tag words are off, the default filter is the second entry (index 1) rather than the
        // first (index 0).
        if (EBDicAppWidgetSettings.useTagWord == 0) {
            default_tag_or_all_word = settings_tag_or_all_word[1];
        }
        String TagOrAllWord = pre.getString("widget_tag_or_all_word",
                default_tag_or_all_word);
        EBDicAppWidgetSettings.tagOrAllWord = 0;
        if (TagOrAllWord.equals(settings_tag_or_all_word[1]))
            EBDicAppWidgetSettings.tagOrAllWord = 1;
        else if (TagOrAllWord.equals(settings_tag_or_all_word[2]))
            EBDicAppWidgetSettings.tagOrAllWord = 2;
        else if (TagOrAllWord.equals(settings_tag_or_all_word[3]))
            EBDicAppWidgetSettings.tagOrAllWord = 3;
        else if (TagOrAllWord.equals(settings_tag_or_all_word[4]))
            EBDicAppWidgetSettings.tagOrAllWord = 4;

        // In this mode, tagOrAllWord decides whether tags are used, and useTagWord is rewritten
        // and saved so the setting stays consistent with it.
        if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if (EBDicAppWidgetSettings.tagOrAllWord > 0)
                EBDicAppWidgetSettings.useTagWord = 0;
            else
                EBDicAppWidgetSettings.useTagWord = 1;
            pre.edit().putString("widget_use_tag_word",
                    settings_yes_no[EBDicAppWidgetSettings.useTagWord])
                    .commit();
        }

        // The stored hint count must be a number; a non-numeric string would make parseInt throw
        // here.
        final String testHintCount = pre.getString(
                "widget_initial_test_hint_count", "2");
        EBDicAppWidgetSettings.test_mode_hint_default_level = Integer
                .parseInt(testHintCount);
        EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;

        String KeepIgnore = pre.getString("widget_keep_ignore",
                settings_yes_no[1]);
        EBDicAppWidgetSettings.keepIgnore = 0;
        if (KeepIgnore.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.keepIgnore = 1;

        String ContinuousPlay = pre.getString("widget_continuous_play",
                settings_yes_no[0]);
        EBDicAppWidgetSettings.continuousPlay = 0;
        if (ContinuousPlay.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.continuousPlay = 1;

        EBDicAppWidgetSettings.test_mode = pre.getBoolean("widget_test_mode",
                false);

        String default_widget_current_database_file = pre.getString(
                "database_file", "word.db");
        current_widget_database_file = pre.getString("widget_use_db",
                default_widget_current_database_file);
        if (EBDic.use_db_preference && mDbPreferenceHelper != null)
            mDbPreferenceHelper
                    .setWidgetDBAccessTime(current_widget_database_file);

        String[] SettingsAutoPlayWordNum = ctx.getResources().getStringArray(
                R.array.settings_widget_update_auto_play_word_num);
        String UpdateAutoPlayWordNum = pre.getString(
                "widget_update_auto_play_word_num", SettingsAutoPlayWordNum[0]);
        // The first array entry means "no count limit". Clearing the stored row range keeps an old
        // range from being applied later.
        if (UpdateAutoPlayWordNum.equals(SettingsAutoPlayWordNum[0])) {
            use_appwedget_play_num = false;
            removePrefRowId(this, "", 1);
            EBDicAppWidgetSettings.updateAutoPlayWordNum = -1;
            play_start_rowId = -1;
        } else {
            use_appwedget_play_num = true;
            try {
                EBDicAppWidgetSettings.updateAutoPlayWordNum = Integer
                        .parseInt(UpdateAutoPlayWordNum);
            } catch (Exception e) {
                use_appwedget_play_num = false;
                removePrefRowId(this, "", 1);
                EBDicAppWidgetSettings.updateAutoPlayWordNum = -1;
                play_start_rowId = -1;
            }
        }

        String AppWidgetFontSize = pre.getString("widget_font_size",
                Integer.toString(fontSize));
        // The same applies to the font size, which is read as a string and parsed without a
        // fallback.
        EBDicAppWidgetSettings.fontSize = Integer.parseInt(AppWidgetFontSize);
        EBDic.setAppWidgetFontSize(EBDicAppWidgetSettings.fontSize, 0);
        /*********************
         * load appwegiet settings end
         *************************************/

        String noteDb = sdcardEbdicDir + "/data/"
                + current_widget_database_file;

        // db
        mDbWidgetHelper = new DbAdapter(ctx);

        try {
            if (mDbWidgetHelper != null) {
                mDbWidgetHelper.openfullPathDB(noteDb);

                mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
                int count = mWidgetNotesCursor.getCount();
                if (count > 0) {
                    long row_id = pre.getLong(getPrefWidgetKeyString(false), 0);
                    long start_row_id = pre.getLong(
                            getPrefWidgetKeyString(true), -1);
                    // to front record
                    if (!gotoRowid(mWidgetNotesCursor, row_id)) {
                        if (EBDicAppWidgetSettings.updateOrder == 0) {
                            mWidgetNotesCursor.moveToLast();
                        } else {
                            Random r = new Random();
                            int index = r.nextInt(count);
                            mWidgetNotesCursor.moveToPosition(index);
                        }
                    }
                    // Read the row id back from wherever the cursor ended up, so the saved id
                    // always names a row that actually exists.
                    row_id = mWidgetNotesCursor.getLong(0);
                    if (use_appwedget_play_num) {
                        // If either preference is missing, restart the play range at the current
                        // row. A stale start id that no longer resolves also restarts it.
                        if (!pre.contains(getPrefWidgetKeyString(false))
                                || !pre.contains(getPrefWidgetKeyString(true)))
                            play_start_rowId = row_id;
                        else if (start_row_id < 0
                                || getRowIdPos(mWidgetNotesCursor,
                                start_row_id) < 0)
                            play_start_rowId = row_id;
                        else
                            play_start_rowId = start_row_id;

                        // A start row that no longer contains the current row would give an empty
                        // play range, so the range restarts at the current row.
                        if (play_start_rowId != row_id
                                && !checkInAppWidgetPlayRange(row_id))
                            play_start_rowId = row_id;

                        pre.edit().putLong(getPrefWidgetKeyString(false),
                                row_id).commit();
                        pre.edit().putLong(getPrefWidgetKeyString(true),
                                play_start_rowId).commit();
                    }
                }
            }
        } catch (SQLiteException e) {
            EBLog.d("IWebHttpServer[EBDic]", "[open note db error]");
            e.printStackTrace();
            EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + e.getMessage());
            // With the helper nulled, later code must not query the note DB. If the cursor was
            // never created, the method returns false below.
            mDbWidgetHelper = null;
        }

        widget_note_play_status = 0;

        EBDicAppWidgetSettings.updatePlayPeriod = Integer.parseInt(pre
                .getString("widget_update_play_period", "3"));
        String UpdateAutoPlaySound = pre.getString(
                "widget_update_auto_play_sound", settings_yes_no[0]);
        EBDicAppWidgetSettings.updateAutoPlaySound = 0;
        if (UpdateAutoPlaySound.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.updateAutoPlaySound = 1;

        String UpdateAutoPlayWordContent = pre.getString(
                "widget_update_auto_play_word_content", settings_yes_no[0]);
        EBDicAppWidgetSettings.updateAutoPlayWordContent = 0;
        if (UpdateAutoPlayWordContent.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.updateAutoPlayWordContent = 1;

        EBDicAppWidgetSettings.updateAutoPlaySoundCount = Integer
                .parseInt(pre.getString("widget_update_auto_play_sound_count",
                        "1"));

        if (!EBDic.havePlaySoundDic(this) && !haveEnVoiceDB) {
        }

        if (mWidgetNotesCursor == null) {
            if (mDbWidgetHelper != null)
                mDbWidgetHelper.close();
            return false;
        } else {
            cancelUpdateTimer(ctx);
            // The play status was just set to 0, so no timer starts here. Only the earlier
            // cancelUpdateTimer call has an effect.
            if (widget_note_play_status != 0)
                startUpdateTimer(ctx, EBDicAppWidgetSettings.updatePlayPeriod);
            initWidget = true;
            return true;
        }
    }

    String getDBConditionStatusString() {
        // With no extra condition, every row is selected. Each branch below adds an AND clause on
        // the extra column, matching the key=value pairs inside it.
        String condition = "";
        if (EBDicAppWidgetSettings.useTagWord == 0)
            condition = " AND extra LIKE '%check=true%'";

        if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if (EBDicAppWidgetSettings.tagOrAllWord == 0)
                condition = "";
            else if (EBDicAppWidgetSettings.tagOrAllWord == 1)
                condition = " AND extra LIKE '%check=true%'";
            else if (EBDicAppWidgetSettings.tagOrAllWord >= 2) {
                // The tagOrAllWord values 2 to 4 map to tag levels 1 to 3.
                int level = EBDicAppWidgetSettings.tagOrAllWord - 1;

                if (EBDicSettings.bTagLevel) {
                    if (level == 1)
                        condition = " AND extra LIKE '%check=true%'";
                    else if (level == 2) {
                        // In bTagLevel mode, level 2 also includes level 3 tags, so the higher
                        // levels are cumulative.
                        condition = " And ( extra LIKE '%check=true%tagLevel=2%'" +
                                " OR extra LIKE '%tagLevel=2%check=true%' OR extra LIKE '%check=true%tagLevel=3%'" +
                                " OR extra LIKE '%tagLevel=3%check=true%' )";
                    } else {
                        condition = " AND " +
                                " ( extra LIKE '%check=true%tagLevel=" + level + "%'" +
                                " OR extra LIKE '%tagLevel=" + level + "%check=true%' )";
                    }
                }
                else {
                    // Without bTagLevel, level 1 means checked rows that have no level 2 or level
                    // 3 tag. Both key orders inside extra are excluded.
                    if (level == 1)
                        condition = " AND " +
                                " extra LIKE '%check=true%'" +
                                " AND " +
                                " extra NOT LIKE '%check=true%tagLevel=2%'" +
                                " AND extra NOT LIKE '%tagLevel=2%check=true%'" +
                                " AND extra NOT LIKE '%check=true%tagLevel=3%'" +
                                " AND extra NOT LIKE '%tagLevel=3%check=true%'" +
                                "";
                    else
                        condition = " AND " +
                                " ( extra LIKE '%check=true%tagLevel=" + level + "%'" +
                                " OR extra LIKE '%tagLevel=" + level + "%check=true%' )";
                }

            }
        }
        return condition;
    }

    // return row position

    int getRowIdPos(Cursor mCursor, long rowId) {
        int total = mCursor.getCount();
        if (total == 0)
            return -1;

        String condition = getDBConditionStatusString();

        // The LIKE patterns only match when check=true and tagLevel appear in the order the
        // pattern lists. That is why each level is tested in both orders.
        Cursor cursor = mDbWidgetHelper.getBySelect("_id<=" + rowId + condition);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return -1;
        }
        // Worked example: the widget cursor holds 10 rows and 4 matching rows have _id <= rowId,
        // so the position is 10 - 4 = 6. This only holds if the widget cursor is sorted by _id
        // descending and uses the same condition string as this count query. Otherwise the
        // position points at the wrong row.
        int position = total - count;
        cursor.close();
        return position;
    }

    boolean gotoRowid(Cursor mCursor, long rowId) {
        // A negative stored row id means none was saved, so the caller picks a start row itself.
        if (rowId < 0)
            return false;

        int total = mCursor.getCount();
        // An empty cursor reports success here even though there is nothing to move to. Callers
        // check getCount() > 0 before reading columns.
        if (total == 0)
            return true;
        else if (total == 1) {
            mCursor.moveToFirst();
            return true;
        }

        String condition = getDBConditionStatusString();

        Cursor cursor = mDbWidgetHelper.getBySelect("_id<=" + rowId + condition);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return false;
        }
        // The position is computed the same way as in getRowIdPos, total minus the number of
        // matching rows with _id <= rowId. If rowId is not in the cursor, this lands on the row
        // just below it in _id order, not on rowId.
        int position = total - count;
        cursor.close();
        return mCursor.moveToPosition(position);
    }

    // for appwidget
    void notifyAppWidgetDBOp(Context context, String db_name, int type) {
        if (timer_directly_send_to_server) {
            Intent sIntent = getServerIntent(context, "cmd_appwidget_action_db_op");
            sIntent.putExtra("db_name", db_name);
            sIntent.putExtra("type", type);
            // A rowId of -1 tells the receiver that no particular row is expected.
            sIntent.putExtra("rowId", -1L);
            context.startService(sIntent);
        } else {
            Intent update = new Intent();
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "db_op");
            update.putExtra("db_name", db_name);
            update.putExtra("type", type);
            context.sendBroadcast(update);
        }
    }

    // for appwidget
    void notifyAppWidgetDBOp(Context context, String db_name, int type, long expect_rowId) {
        if (timer_directly_send_to_server) {
            Intent sIntent = getServerIntent(context, "cmd_appwidget_action_db_op");
            sIntent.putExtra("db_name", db_name);
            sIntent.putExtra("type", type);
            sIntent.putExtra("rowId", expect_rowId);
            context.startService(sIntent);
        } else {
            Intent update = new Intent();
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "db_op");
            update.putExtra("db_name", db_name);
            update.putExtra("type", type);
            update.putExtra("rowId", expect_rowId);
            context.sendBroadcast(update);
        }
    }

    // for appwidget
    void notifyAppWidgetUpdate(Context context, int widgetIds[], String[] msgs,
                               String[] dbs, long rowIds[], int[] play_status,
                               int[] cusror_indexes) {
        if (widgetIds != null && widgetIds.length > 0) {
            Intent update = new Intent();
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "update");
            update.putExtra("widget_ids", widgetIds);
            update.putExtra("msgs", msgs);
            update.putExtra("dbs", dbs);
            update.putExtra("rowIds", rowIds);
            update.putExtra("play_status", play_status);
            // This extra is only added when indexes are supplied, so the receiver must accept it
            // being absent.
            if (cusror_indexes != null)
                update.putExtra("cusror_indexes", cusror_indexes);
            context.sendBroadcast(update);

            if (mWidgetNotesCursor != null && mWidgetNotesCursor.getCount() > 0) {
                if (mAudioManager != null
                        && currentVersionSupportLockScreenControls
                        && EBDicAppWidgetSettings.lock_screen_control) {
                    // A negative row id means a status message rather than a note. The lock-screen
                    // metadata then shows the message text only.
                    if (rowIds != null && rowIds.length > 0 && rowIds[0] < 0) {
                    	UpdateMetadata(msgs[0], "", "");
                    } else {
                        UpdateMetadata(mWidgetNotesCursor.getString(1),
                                current_widget_database_file,
                                mWidgetNotesCursor.getString(5));
                    }
                    
                    if (widget_note_play_status == 1) {
                    	remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    } else {
                    	remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    }
                }

                // The flash card array layout is: 0 text, 1 play status, 2 row id, 3 db, 4 tags, 5
                // dic_type, 6 dic_name, 7 dic_id.
                String[] data = new String[8];
                if (rowIds != null && rowIds.length > 0 && rowIds[0] < 0) {
                    data[0] = msgs[0];
                    data[1] = Integer.toString(widget_note_play_status);
                    data[2] = Long.toString(rowIds[0]);
                    data[3] = dbs[0];
                    data[4] = "";//tags
                    data[5] = "";//dic_type
                    data[6] = "";//dic_name
                    data[7] = "";//dic_id
                    current_appWidget_row_id = -1;
                    EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;
                } else {
                    data[0] = mWidgetNotesCursor.getString(1);
                    data[1] = Integer.toString(widget_note_play_status);
                    data[2] = Long.toString(mWidgetNotesCursor.getLong(0));
                    data[3] = current_widget_database_file;
                    data[4] = mWidgetNotesCursor.getString(6);//tags
                    data[5] = EBDic.getExtra("dic_type", mWidgetNotesCursor);
                    data[6] = mWidgetNotesCursor.getString(5);//dic_name
                    data[7] = EBDic.getExtra("dic_id", mWidgetNotesCursor); 
                    long cId = mWidgetNotesCursor.getLong(0);
                    // The hint level resets only when a different row is shown, so repeated
                    // updates of the same card keep the current hint progress.
                    if (cId != current_appWidget_row_id) {
                        EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;
                    }
                    current_appWidget_row_id = mWidgetNotesCursor.getLong(0);
                    pre.edit()
                            .putLong(getPrefWidgetKeyString(false),
                                    current_appWidget_row_id).commit();
                }
                appwidget_flash_card_data = data;
                SendFlashCardToService("update", data);
            }
        }
    }

    // for appwidget
    void notifyAppWidgetUpdateAll(Context context, String msg, int rowId,
                                  int widgetIds[]) {
        if (widgetIds != null && widgetIds.length > 0) {
            // A negative row id stops playback and cancels the timer before the status is
            // broadcast.
            if (rowId < 0) {
                cancelUpdateTimer(this);
                widget_note_play_status = 0;
            }

            String[] msgs = new String[widgetIds.length];
            String[] dbs = new String[widgetIds.length];
            long[] rowIds = new long[widgetIds.length];
            int[] play_staus = new int[widgetIds.length];
            for (int i = 0; i < widgetIds.length; ++i) {
                msgs[i] = msg;
                rowIds[i] = rowId;
                // The row id -5 sends an empty db name to every widget.
                if (rowId == -5)
                    dbs[i] = "";
                else
                    dbs[i] = current_widget_database_file;
                play_staus[i] = widget_note_play_status;
            }

            notifyAppWidgetUpdate(this, widgetIds, msgs, dbs, rowIds,
                    play_staus, null);
        }
    }

    // for appwidget
    void notifyAppWidgetUpdateAll(Context context, String msg, int rowId) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context,
                EBDicAppWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        notifyAppWidgetUpdateAll(context, msg, rowId, widgetIds);
    }

    int checkIgnoreGoPrevious() {
        calAppWidgetPlayRange();
        long cur_rowId=mWidgetNotesCursor.getLong(0);
        // When stepping back from the first row fails, the cursor wraps around to the start of the
        // play range.
        boolean go_prev=mWidgetNotesCursor.moveToPrevious();
        
        if (!go_prev) {
        	gotoRowid(mWidgetNotesCursor,play_start_rowId);
        }
        long rowId = mWidgetNotesCursor.getLong(0);
        // Row ids greater than play_end_rowId are outside the range, so the cursor jumps back to
        // the start row.
        if (rowId>play_end_rowId) {
        	gotoRowid(mWidgetNotesCursor,play_start_rowId);
            rowId = mWidgetNotesCursor.getLong(0);
        }
        boolean stop=false;
        // Ignored rows are skipped, wrapping at the end of the range. Coming back to the starting
        // row ends the loop, with 2 if that row is ignored and 1 if not. A return of 0 means a row
        // that is not ignored was found.
        while (!stop && AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)) {
            if (play_end_rowId == rowId) {
                gotoRowid(mWidgetNotesCursor, play_start_rowId);
            } else {
                mWidgetNotesCursor.moveToPrevious();
            }
            rowId = mWidgetNotesCursor.getLong(0);
            if (rowId == cur_rowId)
                return (AppWidgetIgnoreContains(
                        mWidgetNotesCursor, rowId) ? 2 : 1);
        }
        return 0;
    }
    /*********************************************
     * end for app widget
     *****************************************************************/
    
    
}
