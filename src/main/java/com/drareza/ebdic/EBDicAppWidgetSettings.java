/*
 * Shows the home-screen widget settings, fills each preference from the public static setting
 * fields, and writes user changes back into those same fields. Yes/no settings are stored both as
 * the static index and, for several keys, as the matching settings_yes_no string in the default
 * SharedPreferences. After each change the widget is told about it in one of two ways, chosen by
 * IWebHttpServer.timer_directly_send_to_server: a start-service command to IWebHttpServer, or a
 * broadcast. onCreate must run first, because it loads the resource arrays and looks up every
 * preference field that onPreferenceChange later reads.
 */
package com.drareza.ebdic;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;

import com.drareza.webserver.IWebHttpServer;

import java.io.File;

/**
 * One listener method, onPreferenceChange, serves every preference registered in onCreate and
 * branches on the preference key.
 */
public class EBDicAppWidgetSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

  private static final String TAG = "EBDicAppWidgetSettings";

  /**
   * These keys are passed to findPreference, so they must match the keys in the appwidget_settigs
   * XML. Several of them are also reused as SharedPreferences keys when values are written with
   * commit().
   */
  public static final String KEY_APPWIDGET_LOCK_SCREEN_CONTROL     = "widget_lock_screen_control";
  public static final String KEY_APPWIDGET_KEEP_IGNORE        = "widget_keep_ignore";
  public static final String KEY_APPWIDGET_FONT_SIZE               = "widget_font_size";
  
  public static final String KEY_UPDATE_PLAY_PERIOD    = "widget_update_play_period";
  public static final String KEY_UPDATE_ORDER          = "widget_update_order";
  public static final String KEY_USE_TAG_WORD          = "widget_use_tag_word";
  public static final String KEY_CONTINUOUS_PLAY       = "widget_continuous_play";
  public static final String KEY_WIDGET_USE_DB         = "widget_use_db";
  public static final String KEY_APPWIDGET_TEST_MODE   = "widget_test_mode";
  public static final String KEY_APPWIDGET_INITIAL_TEST_HINT_COUNT  = "widget_initial_test_hint_count";

  public static final String KEY_UPDATE_AUTO_PLAY_SOUND              = "widget_update_auto_play_sound";
  public static final String KEY_UPDATE_AUTO_PLAY_WORD_CONTENT       = "widget_update_auto_play_word_content";
  public static final String KEY_UPDATE_AUTO_PLAY_SOUND_COUNT        = "widget_update_auto_play_sound_count";
  public static final String KEY_UPDATE_AUTO_PLAY_WORD_NUM           = "widget_update_auto_play_word_num";
  public static final String KEY_APPWIDGET_TAG_OR_ALL_WORD           = "widget_tag_or_all_word";
  
  /**
   * Each field is assigned in onCreate. onPreferenceChange dereferences them, which is only valid
   * once onCreate has run.
   */
  private ListPreference mUpdatePlayPeriod;
  private ListPreference mFontSize;
  private ListPreference mUpdateOrder;
  private CheckBoxPreference mKeepIgnore;
  private CheckBoxPreference mUseTagWord;
  private CheckBoxPreference mLockScreenControl;
  private ListPreference mContinuousPlay;
  private CheckBoxPreference mUpdateAutoPlaySound;
  private CheckBoxPreference mUpdateAutoPlayWordContent;
  private ListPreference mUpdateAutoPlaySoundCount;
  private ListPreference mUpdateAutoPlayWordNum;
  private ListPreference mTagOrAllWord;
  private ListPreference mDbList;
  private ListPreference mInitialTestHintCount;
  
  /**
   * Filled from string-array resources in initSettings and onCreate. updatePlayPeriods holds
   * numeric strings, and updatePlayPeriod_labels holds their display labels at the same index.
   */
  public static String updatePeriods[];
  public static String updatePlayPeriods[];
  public static String useTagWords[];
  public static String updatePlayPeriod_labels[];
  public static String updateOrders[];

  // Yes/no settings are kept as indexes into settings_yes_no: 0 when enabled, 1 otherwise.
  public static int  updateOrder = 0;
  public static int  useTagWord = 1;
  public static int  updatePeriod = 30;
  /**
   * Compared against the parsed entries of updatePlayPeriods. If no entry matches, the summary
   * shows label 0.
   */
  public static int  updatePlayPeriod = 5;
  public static int  continuousPlay = 0;
  public static int  updateAutoPlaySound = 1;
  public static int  updateAutoPlayWordContent = 0;
  public static int  updateAutoPlaySoundCount = 1;
  /**
   * Holds the parsed number of the chosen entry, or -1 while the first entry is selected.
   */
  public static int  updateAutoPlayWordNum = -1;
  public static int  fontSize = 16;
  public static int  keepIgnore = 1;
  /**
   * Ranges over 0..4 and indexes both settings_tag_or_all_word and the five display options built
   * in onCreate. Any value above 0 also forces useTagWord to 0.
   */
  public static int  tagOrAllWord = 0;
  public static boolean  lock_screen_control = false;
  
  public static boolean test_mode = false; 
  public static boolean use_test_mode= true;
  public static int test_mode_hint_default_level = 2;
  /**
   * Copied from the default only once, when the class is initialized. Later changes to
   * test_mode_hint_default_level made in this screen do not update it.
   */
  public static int test_mode_hint_level = test_mode_hint_default_level;

  /**
   * Per-instance resource arrays loaded by initSettings. Code that indexes them must run after
   * that call.
   */
  String settings_update_order[];
  String settings_yes_no[];
  String settings_auto_play_word_num[];
  String settings_tag_or_all_word[];
  /**
   * Assigned in onCreate. onPreferenceChange writes through it with commit(), which saves
   * synchronously.
   */
  SharedPreferences pre;
  
  /**
   * Must run before any array lookup in onCreate. settings_tag_or_all_word is loaded from the
   * capture-tags-level array and is indexed by tagOrAllWord.
   */
  void initSettings()
  {
      settings_update_order = getResources().getStringArray(R.array.settings_widget_update_order);
      settings_yes_no = getResources().getStringArray(R.array.settings_yes_no);
      updatePlayPeriods = getResources().getStringArray(R.array.widget_settings_update_play_period);
      updatePlayPeriod_labels = getResources().getStringArray(R.array.widget_update_play_period);
      settings_auto_play_word_num = getResources().getStringArray(R.array.settings_widget_update_auto_play_word_num);
      settings_tag_or_all_word = getResources().getStringArray(R.array.settings_capture_tags_level);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    int i;

    super.onCreate(savedInstanceState);
    // Maps EBDicSettings.orientation values 0 to 3 onto a requested screen orientation. Any other
    // value leaves the activity's default orientation unchanged.
    if(EBDicSettings.orientation == 0) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
    else if(EBDicSettings.orientation == 1) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }
    else if(EBDicSettings.orientation == 2) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    else if(EBDicSettings.orientation == 3) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // The XML is inflated before any findPreference call, so those lookups can find their entries.
    addPreferencesFromResource(R.xml.appwidget_settigs);
    initSettings();

    setTitle(R.string.ebdic_appwidget_settings);

    int p_index = 0;

    PreferenceScreen screen = getPreferenceScreen();
    pre = PreferenceManager.getDefaultSharedPreferences(this);
    
    // Asks the running service to close its capture window if one is showing.
    closeCaptureWindow(this);

    mUpdatePlayPeriod = (ListPreference)findPreference(KEY_UPDATE_PLAY_PERIOD);
    mUpdatePlayPeriod.setOnPreferenceChangeListener(this);
    mUpdatePlayPeriod.setValue(Integer.toString(updatePlayPeriod));
    // Linear search for the stored period among the parsed entries. For example, if
    // updatePlayPeriod equals the entry at index 2, the label at index 2 becomes the summary. With
    // no match, p_index stays 0.
    for(i=0; i<updatePlayPeriods.length; i++) {
      int value = Integer.parseInt(updatePlayPeriods[i]);
      if (updatePlayPeriod == value) {
        p_index = i;
        break;
      }
    }
    mUpdatePlayPeriod.setSummary(updatePlayPeriod_labels[p_index]);
    
    mUpdateOrder = (ListPreference)findPreference(KEY_UPDATE_ORDER);
    mUpdateOrder.setOnPreferenceChangeListener(this);
    
    updateOrders = getResources().getStringArray(R.array.widget_update_order);
    // updateOrder is used directly as an index here, so it must be 0 or 1. Those are the only
    // values onPreferenceChange ever assigns.
    mUpdateOrder.setValue(settings_update_order[updateOrder]);
    mUpdateOrder.setSummary(updateOrders[updateOrder]);
    
    mUseTagWord = (CheckBoxPreference)findPreference(KEY_USE_TAG_WORD);
    mUseTagWord.setOnPreferenceChangeListener(this);
    // Checked when the field is 0, following the index convention stated above.
    mUseTagWord.setChecked(useTagWord == 0);
    
    mUpdateAutoPlaySound = (CheckBoxPreference)findPreference(KEY_UPDATE_AUTO_PLAY_SOUND);
    mUpdateAutoPlaySound.setOnPreferenceChangeListener(this);
    mUpdateAutoPlaySound.setChecked(updateAutoPlaySound == 0);

    mKeepIgnore = (CheckBoxPreference)findPreference(KEY_APPWIDGET_KEEP_IGNORE);
    mKeepIgnore.setOnPreferenceChangeListener(this);
    mKeepIgnore.setChecked(keepIgnore == 0);
    
    mLockScreenControl = (CheckBoxPreference)findPreference(KEY_APPWIDGET_LOCK_SCREEN_CONTROL);
    mLockScreenControl.setOnPreferenceChangeListener(this);
    mLockScreenControl.setChecked(lock_screen_control);
    
    // The lock-screen control stays on screen on API 14 and later, or when remote lock-screen
    // controls are enabled in IWebHttpServer.
    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
       IWebHttpServer.useRemoteLockScreenControls == false) {
      screen.removePreference(mLockScreenControl);
    }
    
    
    mContinuousPlay = (ListPreference)findPreference(KEY_CONTINUOUS_PLAY);
    mContinuousPlay.setOnPreferenceChangeListener(this);

    useTagWords = getResources().getStringArray(R.array.widget_use_tag_word);

    // continuousPlay indexes both settings_yes_no and useTagWords. The preference is removed from
    // the screen right after its value is set.
    mContinuousPlay.setValue(settings_yes_no[continuousPlay]);
    mContinuousPlay.setSummary(useTagWords[continuousPlay]);
    
    screen.removePreference(mContinuousPlay);
    
    mFontSize = (ListPreference)findPreference(KEY_APPWIDGET_FONT_SIZE);
    mFontSize.setOnPreferenceChangeListener(this);

    // The summary shows the raw value string, such as "16" for the default font size.
    mFontSize.setValue(Integer.toString(fontSize));
    mFontSize.setSummary(mFontSize.getValue());
    
    mInitialTestHintCount = (ListPreference)findPreference(KEY_APPWIDGET_INITIAL_TEST_HINT_COUNT);
    mInitialTestHintCount.setOnPreferenceChangeListener(this);
    
    // Shows the default hint level, not the current test_mode_hint_level.
    mInitialTestHintCount.setValue(Integer.toString(test_mode_hint_default_level));
    mInitialTestHintCount.setSummary(mInitialTestHintCount.getValue());
    
    if(use_test_mode == false)
    	screen.removePreference(mInitialTestHintCount);

    // The list is built from EBDic.getDbFileList. When that returns null the preference is removed
    // and gets no listener.
    mDbList = (ListPreference)findPreference(KEY_WIDGET_USE_DB);
    
    File list[] = EBDic.getDbFileList(this);
    if(list!=null) {
      int current_dbfile_index = 0;
      SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
      // Selection falls back through three sources: the widget's own key, then the app's
      // "database_file" setting, then "word.db". If no file name matches the result, index 0 is
      // selected.
      String default_current_database_file = pre.getString("database_file", "word.db");
      String database_file = pre.getString(KEY_WIDGET_USE_DB, default_current_database_file);
      String dbfiles_options[] = new String[list.length];
      for(i=0; i<list.length; i++) {
        dbfiles_options[i] = list[i].getName();
        if (database_file.equals(dbfiles_options[i])) current_dbfile_index = i;
      }
      // Entries and entry values are both the plain file names, so onPreferenceChange receives a
      // file name for this key.
      mDbList.setEntries(dbfiles_options);
      mDbList.setEntryValues(dbfiles_options);
      mDbList.setTitle(R.string.menu_select_db);
      mDbList.setDialogTitle(R.string.menu_select_db);
      mDbList.setValue(dbfiles_options[current_dbfile_index]);
      mDbList.setSummary(dbfiles_options[current_dbfile_index]);
      mDbList.setOnPreferenceChangeListener(this);
    }
    else {
      screen.removePreference(mDbList);
    }

    mUpdateAutoPlaySound = (CheckBoxPreference)findPreference(KEY_UPDATE_AUTO_PLAY_SOUND);
    mUpdateAutoPlaySound.setOnPreferenceChangeListener(this);
    mUpdateAutoPlaySound.setChecked(updateAutoPlaySound == 0);
    
    mUpdateAutoPlayWordContent = (CheckBoxPreference)findPreference(KEY_UPDATE_AUTO_PLAY_WORD_CONTENT);
    mUpdateAutoPlayWordContent.setOnPreferenceChangeListener(this);
    mUpdateAutoPlayWordContent.setChecked(updateAutoPlayWordContent == 0);
    
    if(!EBDic.havePlaySoundDic(this) && !IWebHttpServer.haveEnVoiceDB && 
       !IWebHttpServer.haveJpVoiceDB) {
    }
    
    mUpdateAutoPlaySoundCount = (ListPreference)findPreference(KEY_UPDATE_AUTO_PLAY_SOUND_COUNT);
    mUpdateAutoPlaySoundCount.setOnPreferenceChangeListener(this);
    mUpdateAutoPlaySoundCount.setValue(Integer.toString(updateAutoPlaySoundCount));
    mUpdateAutoPlaySoundCount.setSummary(Integer.toString(updateAutoPlaySoundCount));
    
    mUpdateAutoPlayWordNum = (ListPreference)findPreference(KEY_UPDATE_AUTO_PLAY_WORD_NUM);
    mUpdateAutoPlayWordNum.setOnPreferenceChangeListener(this);
    String AutoPlayWordNums[] = getResources().getStringArray(R.array.widget_update_auto_play_word_num);
    // By default the numeric value is both the stored value and the summary. The -1 case is
    // swapped for the first entry of each array.
    String AutoPlayWordNumValue = Integer.toString(updateAutoPlayWordNum);
    String AutoPlayWordNumSummary = Integer.toString(updateAutoPlayWordNum);
    // -1 stands for the first list entry
    if(updateAutoPlayWordNum == -1) {
      AutoPlayWordNumSummary =  AutoPlayWordNums[0];
      AutoPlayWordNumValue = settings_auto_play_word_num[0];
    }
    mUpdateAutoPlayWordNum.setValue(AutoPlayWordNumValue);
    mUpdateAutoPlayWordNum.setSummary(AutoPlayWordNumSummary);
    
    mTagOrAllWord = (ListPreference)findPreference(KEY_APPWIDGET_TAG_OR_ALL_WORD);
    mTagOrAllWord.setOnPreferenceChangeListener(this);
    
    // Each option label is wrapped in a font-colour tag and rendered through Html.fromHtml. With
    // EBDicSettings.bTagLevel the green option also lists orange and blue, and the orange option
    // also lists blue.
    String green = "<font color=#97E314>"+getString(R.string.highlight_green)+"</font>";
    String orange = "<font color=#FFCC00>"+getString(R.string.highlight_orange)+"</font>";
    String blue = "<font color=#5CD6FF>"+getString(R.string.highlight_blue)+"</font>";
    String green_options = green, orange_options = orange, blue_options = blue;
    if (EBDicSettings.bTagLevel) {
        green_options  = green + ", " + orange + ", " + blue;
        orange_options = orange +  ", " + blue;
    }
    // The order note, all, green, orange, blue must line up with tagOrAllWord values 0 to 4.
    CharSequence tagOrAllWordOptions[] = {Html.fromHtml(getString(R.string.tags_all_note)),
            Html.fromHtml(getString(R.string.tags_all)),
            Html.fromHtml(green_options), Html.fromHtml(orange_options), Html.fromHtml(blue_options)};

    mTagOrAllWord.setEntries(tagOrAllWordOptions);
    mTagOrAllWord.setValue(settings_tag_or_all_word[tagOrAllWord]);
    mTagOrAllWord.setSummary(tagOrAllWordOptions[tagOrAllWord]);
    
    // Exactly one of the two tag controls is kept. The level list is kept only when both
    // PROFESSION_VERSION and use_level_tag are set; otherwise the yes/no checkbox is kept.
    if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
        screen.removePreference(mUseTagWord);
    }
    else {
        screen.removePreference(mTagOrAllWord);
    }
    
  }
  
  @Override
  public void onRestart() {
    super.onRestart();
    EBLog.v(TAG, "onRestart");
  }
      	
  /**
   * In broadcast mode, sends an "updateAll" command of type 0 carrying every EBDicAppWidget id;
   * the loop over the ids only logs them. In service mode, starts an update-all command instead,
   * but sends nothing at all while EBDic reports a busy DB thread.
   */
  void notifyAppWidgetUpdate(Context context) { 
    if(IWebHttpServer.timer_directly_send_to_server == false) {
      AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
      ComponentName widgetComponent = new ComponentName(context, EBDicAppWidget.class);
      int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
      for(int i=0; i<widgetIds.length; i++) {
        EBLog.i("EBDicAppWidget", "[notifyAppWidgetUpdate] widgetIds["+i+"]="+widgetIds[i]);
      }
      Intent update = new Intent();
      update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
      update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
      update.putExtra("cmd", "updateAll");
      update.putExtra("type", 0);
      context.sendBroadcast(update);
    }
    else {
      if(EBDic.isThreadDBOperationBusy() == false) {
        Intent sIntent = getServerIntent(context, "cmd_appwidget_action_update_all");
        sIntent.putExtra("type", 0);
        sIntent.putExtra("timer", 0);
        context.startService(sIntent);
      }
    }
  }
  
  /**
   * Carries the chosen database file name as "db_name". The transport follows the same timer flag
   * as the other notifications.
   */
  void notifyAppWidgetDBChange(Context context, String db_name) {
    if(IWebHttpServer.timer_directly_send_to_server) {
      Intent sIntent = getServerIntent(context, "cmd_appwidget_action_update_db");
      sIntent.putExtra("db_name", db_name);
      context.startService(sIntent);
    }
    else {
      Intent update = new Intent();
      update.setAction("android.appwidget.action.EBDIC_DB_CHNAGE");
      update.putExtra("db_name", db_name);
      context.sendBroadcast(update);
    }
  }
  
  /**
   * Broadcasts a bare widget command. The overload below also attaches an int under "value".
   */
  void notifyAppWidgetCmd(Context context, String cmd) {
    Intent update = new Intent();
    update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
    update.putExtra("cmd", cmd);
    context.sendBroadcast(update);
  }
  
  void notifyAppWidgetCmd(Context context, String cmd, int value) {
    Intent update = new Intent();
    update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
    update.putExtra("cmd", cmd);
    update.putExtra("value", value);
    context.sendBroadcast(update);
  }
  
  /**
   * Every widget action goes to the service as command "cmd_appwidget", with the specific action
   * placed in "cmd_appwidget_action".
   */
  Intent getServerIntent(Context context, String cmd) {
    Intent intent = new Intent(context, IWebHttpServer.class);
    intent.setAction("com.drareza.webserver.servicecommand");
    intent.putExtra("command", "cmd_appwidget");
    intent.putExtra("cmd_appwidget_action", cmd);
    return intent;  
  }
	  
  /**
   * Handles one changed preference at a time, branching on its key. It always returns true, so the
   * framework also stores the new value. Keys that match no branch change nothing here.
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object objValue) {
    int i;
    final String key = preference.getKey();
    EBLog.v(TAG, "[onPreferenceChange] key = "+key);
    if(KEY_UPDATE_PLAY_PERIOD.equals(key)) {
      int p_index = 0;
      // List preferences deliver a String, which is parsed here. A non-numeric value would throw
      // NumberFormatException.
      updatePlayPeriod = Integer.parseInt((String)objValue);
      for(i=0; i<updatePlayPeriods.length; i++) {
        int value = Integer.parseInt(updatePlayPeriods[i]);
        if (updatePlayPeriod == value) {
          p_index = i;
          break;
        }
      }
      mUpdatePlayPeriod.setSummary(updatePlayPeriod_labels[p_index]);
      if(IWebHttpServer.timer_directly_send_to_server) {
        Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_update_play_period");
        startService(sIntent);
      }
      else {
        notifyAppWidgetCmd(EBDicAppWidgetSettings.this, "updatePlayPeriod");
      }
    }
    else if(KEY_UPDATE_AUTO_PLAY_SOUND_COUNT.equals(key)) {
      updateAutoPlaySoundCount = Integer.parseInt((String)objValue);
      mUpdateAutoPlaySoundCount.setSummary(Integer.toString(updateAutoPlaySoundCount));
      if(IWebHttpServer.timer_directly_send_to_server) {
        Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_reset_play_count");
        startService(sIntent);
      }
      else {
        notifyAppWidgetCmd(EBDicAppWidgetSettings.this, "restPlayCount");
      }
    }
    else if(KEY_UPDATE_AUTO_PLAY_WORD_NUM.equals(key)) {
      String AutoPlayWordNums[] = getResources().getStringArray(R.array.widget_update_auto_play_word_num);
      String AutoPlayWordNumSummary = (String)objValue;
      // type becomes 1 only when leaving the first entry (-1) for a number. For example, going
      // from -1 to "3" sends type 1, while going from 3 to 5 sends type 0.
      int old_updateAutoPlayWordNum = updateAutoPlayWordNum;
      if(AutoPlayWordNumSummary.equals(settings_auto_play_word_num[0])) {
        updateAutoPlayWordNum = -1;
        AutoPlayWordNumSummary = AutoPlayWordNums[0];
      }
      else {
        updateAutoPlayWordNum = Integer.parseInt(AutoPlayWordNumSummary);
      }
      int type = 0;
      if(old_updateAutoPlayWordNum == -1 && updateAutoPlayWordNum != -1) type=1;
      mUpdateAutoPlayWordNum.setSummary(AutoPlayWordNumSummary);
      if(IWebHttpServer.timer_directly_send_to_server) {
        Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_play_word_num");
        sIntent.putExtra("type", type);
        startService(sIntent);
      }
      else {
        notifyAppWidgetCmd(EBDicAppWidgetSettings.this, "playWordNum", type);
      }
    }
    else if(KEY_APPWIDGET_TAG_OR_ALL_WORD.equals(key)) {
      String newValue = (String)objValue;
      
      // The previous level, not the new one, is what gets sent to the widget.
      int prev_value = tagOrAllWord;
      
      // A value that matches none of entries 1 to 4 falls back to 0.
      tagOrAllWord = 0;
      if(newValue.equals(settings_tag_or_all_word[1]))
        tagOrAllWord = 1;
      else if(newValue.equals(settings_tag_or_all_word[2]))
        tagOrAllWord = 2;
      else if(newValue.equals(settings_tag_or_all_word[3]))
        tagOrAllWord = 3;
      else if(newValue.equals(settings_tag_or_all_word[4]))
        tagOrAllWord = 4;
      
      // Keeps the yes/no tag setting consistent with the level. For example, tagOrAllWord 2 sets
      // useTagWord to 0 and stores settings_yes_no[0].
      if(tagOrAllWord > 0)
        useTagWord = 0;
      else
        useTagWord = 1;
      pre.edit().putString(KEY_USE_TAG_WORD,    settings_yes_no[useTagWord]).commit();
      
      String green = "<font color=#97E314>"+getString(R.string.highlight_green)+"</font>";
      String orange = "<font color=#FFCC00>"+getString(R.string.highlight_orange)+"</font>";
      String blue = "<font color=#5CD6FF>"+getString(R.string.highlight_blue)+"</font>";
      String green_options = green, orange_options = orange, blue_options = blue;
      if (EBDicSettings.bTagLevel) {
          green_options  = green + ", " + orange + ", " + blue;
          orange_options = orange +  ", " + blue;
      }
      // The option labels are rebuilt exactly as in onCreate because the earlier array is not
      // kept, so the summary text matches the list entries.
      CharSequence tagOrAllWordOptions[] = {Html.fromHtml(getString(R.string.tags_all_note)),
              Html.fromHtml(getString(R.string.tags_all)),
              Html.fromHtml(green_options), Html.fromHtml(orange_options), Html.fromHtml(blue_options)};
      
      mTagOrAllWord.setSummary(tagOrAllWordOptions[tagOrAllWord]);
      
      if(IWebHttpServer.timer_directly_send_to_server) {
        Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_use_tag");
        sIntent.putExtra("value", prev_value);
        sIntent.putExtra("refresh", 0);
        
        startService(sIntent);
      }
      else {
        notifyAppWidgetCmd(EBDicAppWidgetSettings.this, "useTag", prev_value);
      }
    }
    else if(KEY_USE_TAG_WORD.equals(key)) {
      // A checkbox delivers a Boolean. A checked box maps to index 0.
      boolean newValue = (Boolean)objValue;
      if(newValue)
        useTagWord = 0;
      else
        useTagWord = 1;
      pre.edit().putString(KEY_USE_TAG_WORD,    settings_yes_no[useTagWord]).commit();
      if(IWebHttpServer.timer_directly_send_to_server) {
        Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_use_tag");
        sIntent.putExtra("value", 0);
        sIntent.putExtra("refresh", 0);
        startService(sIntent);
      }
      else {
        notifyAppWidgetCmd(EBDicAppWidgetSettings.this, "useTag");
      }
    }
    else if(KEY_APPWIDGET_LOCK_SCREEN_CONTROL.equals(key)) {
      // Sent to the service whatever the timer flag is. This branch writes nothing to
      // SharedPreferences itself.
      boolean newValue = (Boolean)objValue;
      lock_screen_control = newValue;
      
      Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_lock_screen_control");
      startService(sIntent);
    }
    else if(KEY_APPWIDGET_KEEP_IGNORE.equals(key)) {
      boolean newValue = (Boolean)objValue;
      if(newValue)
        keepIgnore = 0;
      else
        keepIgnore = 1;
      // Besides the "ignoreChange" command, a full widget update is requested afterwards.
      pre.edit().putString(KEY_APPWIDGET_KEEP_IGNORE,    settings_yes_no[keepIgnore]).commit();
      
      if(IWebHttpServer.timer_directly_send_to_server) {
        Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_ignore_change");
        startService(sIntent);
      }
      else {
        notifyAppWidgetCmd(EBDicAppWidgetSettings.this, "ignoreChange");
      }
      notifyAppWidgetUpdate(EBDicAppWidgetSettings.this);
    }
    else if(KEY_CONTINUOUS_PLAY.equals(key)) {
      String newValue = (String)objValue;
      // Any value other than the second yes/no entry counts as enabled. Only enabling the setting
      // broadcasts the start-timer action.
      continuousPlay = 0;
      if(newValue.equals(settings_yes_no[1]))
        continuousPlay = 1;
      mContinuousPlay.setSummary(useTagWords[continuousPlay]);
      if(continuousPlay==0) {
        Intent intent = new Intent();
        intent.setAction("android.appwidget.action.EBDIC_WIDGET_START_TIMER");
        sendBroadcast(intent);
      }
    }
    else if(KEY_APPWIDGET_FONT_SIZE.equals(key)) {
      fontSize = Integer.parseInt((String)objValue);
      mFontSize.setSummary((String)objValue);
      // Word search is stopped first, then the new size is applied while holding
      // IWebHttpServer.lock, and finally the widgets are refreshed.
      EBDic.StopSearchWord(0);
      synchronized(IWebHttpServer.lock) {
        EBDic.setAppWidgetFontSize(fontSize, 1);
      }
      notifyAppWidgetUpdate(EBDicAppWidgetSettings.this);
    }
    else if(KEY_APPWIDGET_INITIAL_TEST_HINT_COUNT.equals(key)) {
    	String sLevel = (String)objValue;
    	// Only the default level changes here; test_mode_hint_level keeps its current value.
    	test_mode_hint_default_level = Integer.parseInt(sLevel);
        mInitialTestHintCount.setSummary(Integer.toString(test_mode_hint_default_level));
    }
    else if(KEY_UPDATE_AUTO_PLAY_SOUND.equals(key)) {
      boolean newValue = (Boolean)objValue;
      int orig_value = updateAutoPlaySound;
      if(newValue)
        updateAutoPlaySound = 0;
      else
        updateAutoPlaySound = 1;
      pre.edit().putString(KEY_UPDATE_AUTO_PLAY_SOUND, settings_yes_no[updateAutoPlaySound]).commit();
      
      // The service is told only in direct-send mode, and only when the value actually changed.
      // Broadcast mode sends no notification for this key.
      if(IWebHttpServer.timer_directly_send_to_server) {
        if(orig_value != updateAutoPlaySound) {
          Intent sIntent = getServerIntent(EBDicAppWidgetSettings.this, "cmd_appwidget_action_auto_play_sound_change");
          sIntent.putExtra("change", 0);
          startService(sIntent);
        }
      }
    }
    else if(KEY_UPDATE_AUTO_PLAY_WORD_CONTENT.equals(key)) {
      boolean newValue = (Boolean)objValue;
      if(newValue)
        updateAutoPlayWordContent = 0;
      else
        updateAutoPlayWordContent = 1;
      // Only stored. No widget notification follows.
      pre.edit().putString(KEY_UPDATE_AUTO_PLAY_WORD_CONTENT, settings_yes_no[updateAutoPlayWordContent]).commit();
    }
    else if(KEY_UPDATE_ORDER.equals(key)) {
      String newValue = (String)objValue;
      // Only the second order entry maps to 1; every other value maps to 0.
      updateOrder = 0;
      if(newValue.equals(settings_update_order[1]))
        updateOrder = 1;
      mUpdateOrder.setSummary(updateOrders[updateOrder]);
      notifyAppWidgetUpdate(EBDicAppWidgetSettings.this);
    }
    else if(KEY_WIDGET_USE_DB.equals(key)) {
      // newValue is a file name, because entry values were set to the file names in onCreate.
      String newValue = (String)objValue;
      mDbList.setSummary(newValue);
      notifyAppWidgetDBChange(EBDicAppWidgetSettings.this, newValue);
    }
    return true;
  }

  /**
   * Does nothing unless the service is running and reports that its capture window is showing.
   */
  void closeCaptureWindow(Context context)
  {
    if(EBDic.isServiceRunning(context)) {
      if(IWebHttpServer.isShowCaptureWindow()) { 
        Intent intent = new Intent(context, IWebHttpServer.class);
        intent.setAction("com.drareza.webserver.servicecommand");
        intent.putExtra("command", "cmd_close_capture_window");
        context.startService(intent);
      }
    }
  }
}
