/*
 * Runs the application's settings screen: it inflates the preference hierarchy, seeds each entry
 * from the public static fields that the rest of the app reads, and in onPreferenceChange mostly
 * writes the chosen value back into those statics, refreshes the summary and forwards the change
 * through the static OnSettingsChangedListener. It also saves and restores the whole configuration
 * as one serialized EBDicConfiguration file. It downloads dictionaries listed in a bundled asset
 * and unpacks zip or compressed tar archives in a background AsyncTask, and it imports bundled
 * word lists into notebook databases on a worker thread. Path pickers and editors are opened with
 * startActivityForResult, and onActivityResult dispatches their results by request code. Many
 * handlers finish the activity and call mListener, so the listener must be registered before the
 * screen is opened.
 */
package com.drareza.ebdic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.text.InputType;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.drareza.webserver.IWebHttpServer;
import com.drareza.webserver.WebHttpServerUI;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/**
 * Every preference found in onCreate gets this activity as its change listener, so all edits
 * arrive in onPreferenceChange. Click-only entries such as paths, port, version, downloads, save
 * and restore use their own click listeners instead. The static fields below outlive the activity
 * and act as the app-wide current settings.
 */
public class EBDicSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Each key string is both the android:key of an entry in the settings XML and a
     * SharedPreferences key. Changing a value here detaches it from the layout entry and from any
     * value already saved under the old string.
     */
    public static final String KEY_SEARCH_METHOD = "search_method";

    public static final String KEY_ORIENTATION = "orientation";
    public static final String KEY_LIST_APPEARANCE = "list_appearance";

    public static final String KEY_FONT_SIZE = "font_size";
    public static final String KEY_LIST_FONT_SIZE = "list_font_size";
    public static final String KEY_LIST_VIEW_SIZE = "list_view_size";
    public static final String KEY_LIST_AUTO_SEARCH_VIEW_SIZE = "list_auto_search_view_size";
    public static final String KEY_TEXT_VIEW_SIZE = "text_view_size";
    public static final String KEY_TEXT_LINE_HEIGHT = "text_line_hight";
    public static final String KEY_FONT_IMAGE_ALGORITHM = "font_image_algorithm";
    public static final String KEY_MULTILIST_MIN_SIZE = "multilist_min_size";
    public static final String KEY_WEB_SEARCH_METHOD = "web_search_method";
    public static final String KEY_WEB_SEARCH_AUTO_LOAD = "web_search_auto_load";

    public static final String KEY_GESTURE_OR_OTHER = "gesture_or_other";
    public static final String KEY_SERVICE_PORT = "service_port";
    public static final String KEY_EMPHASIZE_WORD = "emphasize_word";
    public static final String KEY_RUN_SERVICE_ON_STARTUP = "run_service_on_startup";
    public static final String KEY_WORDS_ON_STARTUP = "words_on_startup";
    public static final String KEY_AUTO_COMPLETE_HISTORY = "auto_complete_history";
    public static final String KEY_TOOLBAR_TRANSPARENT = "toolbar_transparent";
    public static final String KEY_RTOOLBAR_TRANSPARENT = "rtoolbar_transparent";
    public static final String KEY_TOOLBAR_MORE_BUTTONS = "toolbar_more_buttons";
    /**
     * Clicking the save entry opens a folder picker with request code 13, and clicking the restore
     * entry opens a file picker with request code 14. Both results are handled in
     * onActivityResult.
     */
    public static final String KEY_SAVE_PREFERENCE = "save_preference";
    public static final String KEY_RESTORE_PREFERENCE = "restore_preference";
    public static final String KEY_REMOTE_DEVICE_URL = "remote_deivce_url";
    public static final String KEY_APP_VERSION = "app_version";

    /**
     * The refresh entry only asks for confirmation and then reports this key with the current
     * dictionary folder. The folder entry opens a picker with request code 1.
     */
    public static final String KEY_DIC_REFRESH_PATH = "dic_refresh_path";
    public static final String KEY_DIC_DIR_PATH = "dic_dir_path";

    public static final String KEY_CLIPBOARD_TEXT = "clipboard_text";
    public static final String KEY_AUTO_SEARCH = "auto_search";
    public static final String KEY_VOICE_INPUT = "voice_input";

    public static final String KEY_SEARCH_RESULT_WEBKIT = "search_result_webkit";
    public static final String KEY_BACKGOURND_COLOR = "background_color";
    public static final String KEY_TEXT_CONTINUOUS = "text_continuous";
    public static final String KEY_TEXT_CONTINUOUS_ACTION = "text_continuous_action";
    public static final String KEY_TEXT_DOUBLE_TAP = "text_double_tap";
    public static final String KEY_ADJUST_IMAGE = "adjust_image";
    public static final String KEY_IMAGE_RESOLUTION = "image_resolution";
    public static final String KEY_USE_TAG_LEVEL = "use_tag_level";

    public static final String KEY_ADD_WEB_SEARCH_WORD_HIGHLIGHT = "add_web_search_word_highlight";

    public static final String KEY_PLAY_SOUND = "play_sound";
    public static final String KEY_PLAY_SOUND_JAPANESE = "play_sound_japanese";
    public static final String KEY_PLAY_SOUND_ENGLISH = "play_sound_english";

    public static final String KEY_LIST_DICTIONARY_TITLE_SIZE = "list_dictionary_title_size";
    public static final String KEY_NOTE_PAGE_SIZE = "note_page_size";
    public static final String KEY_LIST_LAYOUT_SIZE = "list_layout_size";

    public static final String KEY_LANDSCAPE_LIST_WIDTH_RATIO = "landscape_list_width_ratio";
    public static final String KEY_LINK_VIBRATION = "link_vibration";
    public static final String KEY_LINK_DECORATION = "link_decoration";
    public static final String KEY_SETTINGS_SPLIT_SCREEN_MODE = "setting_split_screen_mode";
    public static final String KEY_DIC_DOWNLOAD = "dic_download";
    public static final String KEY_SETTING_MORE = "setting_more";
    public static final String KEY_UI_LANGUAGE = "ui_language";
    public static final String KEY_TTS_LANGUAGE = "tts_language";
    public static final String KEY_INDICATOR_USE = "use_indicator";
    public static final String KEY_INDICATOR_TITLE_SIZE = "indicator_title_size";
    public static final String KEY_INDICATOR_FONT_SIZE = "indicator_font_size";
    public static final String KEY_NOTEBOOK_SWIPE_GESTURE = "notebook_use_swipe_gesture";
    public static final String KEY_AUDIO_LIBRAY = "setting_audio_library";
    public static final String KEY_PHONETIC_FONT_PATH = "setting_phonetic_font_path";
    public static final String KEY_TEXT_FONT_PATH = "setting_text_font_path";

    public static final String KEY_CONTEXT_SWIPE_GESTURE = "context_swipe_gesture";
    /**
     * Folder of the last successful configuration save. It is the starting folder for both the
     * save and the restore pickers, falling back to the external storage root.
     */
    public static final String KEY_EXPORT_FILE_PREFERENCE_PATH = "export_file_preference_path";
    public static final String KEY_SHARE_SEND_TARGET = "share_send_target";

    /**
     * Stores the two check boxes of the restore dialog. Each toggle is committed at once, so the
     * next dialog opens with the last choice.
     */
    public static final String KEY_EXPORT_CONFIGURATION_WEB_SEARCH_SITES = "export_configuration_web_search_sites";
    public static final String KEY_EXPORT_CONFIGURATION_DICTIONARY_GROUP = "export_configuration_dictionary_group";

    /**
     * Preference objects located in onCreate by key. Some are taken off the screen right after
     * being configured, and the handlers below still use the field.
     */
    private CheckBoxPreference mToolbarTransparent;
    private CheckBoxPreference mWebSearchMethod;
    private CheckBoxPreference mWebSearchAutoLoad;
    private CheckBoxPreference mEmphasizeWord;
    private CheckBoxPreference mWordsOnStartup;
    private CheckBoxPreference mAutoCompleteHistory;
    private CheckBoxPreference mClipboardSearch;
    private CheckBoxPreference mToolbarMoreButtons;
    private CheckBoxPreference mAdjustImage;

    private CheckBoxPreference mTagLevel;
    private CheckBoxPreference mScreenSplitMode;
    private CheckBoxPreference mNotebookSwipe;
    private CheckBoxPreference mIndicatorUse;

    private CheckBoxPreference mLinkVibration;

    private ListPreference mSearchResultWebkit;
    private ListPreference mAutoSearch;
    private ListPreference mClipboardText;

    private ListPreference mFontSize;
    private ListPreference mListFontSize;
    private ListPreference mListViewSize;
    private ListPreference mListAutoSearchViewSize;
    private ListPreference mTextViewSize;
    private ListPreference mMultiListMinSize;
    private ListPreference mFontImageAlgorithm;
    private ListPreference mTextLineHeight;
    private ListPreference mLandscapeListWidthRatio;
    private ListPreference mlLinkDecoration;

    private ListPreference mOrientation;
    private ListPreference mListAppearance;
    private ListPreference mRunSerivceOnStartup;

    private ListPreference mTextContinuous;
    private ListPreference mTextContinuousAction;
    private ListPreference mSoundJp;
    private ListPreference mSoundEng;
    private ListPreference mTextDoubleTap;
    private ListPreference mImageResolution;
    private ListPreference mBackgroundColor;
    private ListPreference mShareSendTarget;
    private ListPreference mTTSLanguage;
    private ListPreference mUILanguage;

    private ListPreference mListDictionaryTitleSize;
    private ListPreference mIndicatorTitleSize;
    private ListPreference mIndicatorFontSize;

    private ListPreference mNotePageSize;
    private ListPreference mListLayoutSize;
    private ListPreference mVoiceInput;
    private ListPreference mContextSwipeGesuture;

    /**
     * Helper for the separate SQLite preference store in preference.dat, used only when
     * EBDic.use_db_preference is set. It stays null when opening fails. The export and restore
     * helpers close and replace it and leave it null afterwards.
     */
    private DbPreferenceAdapter mDbPreferenceHelper = null;

    private Preference mServicePort;
    private Preference mGestureOrOther;
    private Preference mMoreSetting;
    private Preference mRemoteDeviceUrl;

    private Preference mDicsPath;
    private Preference mRefreshDics;
    private Preference mAppVersion;
    private Preference mDicDownload;
    private Preference mPhoneticFontPath;
    private Preference mAudioLibrary;
    private Preference mTextFontPath;

    /**
     * Default SharedPreferences, assigned in onCreate. Click handlers and dialogs read and commit
     * through it, so they depend on onCreate having run.
     */
    SharedPreferences pre;

    /**
     * Display label arrays loaded from resources in onCreate and kept static. Each is indexed by
     * the matching static index field, so a label lookup made before the screen has been created
     * once finds null.
     */
    public static String[] WebSearchMethods = null;
    public static String[] searchOrientation = null;
    public static String[] searchListAppearance = null;
    public static String[] textContinuous = null;
    public static String[] textContinuousAction = null;
    public static String[] autoSearches = null;
    public static String[] AutoCompleteHistorys = null;
    public static String[] ClipboardTexts = null;
    public static String[] textDoubleTap = null;
    public static String[] imageResolution = null;
    public static String[] runServiceOnStartup = null;
    public static String[] wordsStartup = null;
    public static String[] toolbarsTransparents = null;
    public static String[] searchResultWebkits = null;
    public static String[] backgroundColor = null;
    public static String[] FontImageAlgorithms = null;

    public static String[] VoiceInputs = null;
    public static String[] ListLayoutSizeOptions = null;
    public static String[] ShareSendTargets = null;
    public static String[] TTSLanguages = null;
    public static String[] UILanguages = null;

    /**
     * Labels for the context swipe option, built in code rather than loaded from a resource.
     * Positions 0 to 2 match the stored values "0" to "2".
     */
    public String[] contextSwipeGesture;

    /**
     * Stored option values, read from resource arrays in initSettings. The static int settings are
     * positions in these arrays, and the label arrays above run parallel to them. For example,
     * orientation 2 sets the list value to settings_searchOrientation[2] and the summary to
     * searchOrientation[2]. Each static index must therefore stay below the length of both arrays.
     */
    String[] settings_searchOrientation;
    String[] settings_list_appearance;
    String[] settings_FontImageAlgorithms;
    String[] settings_text_continuous;
    String[] settings_text_double_tap;
    String[] settings_image_resolution;
    String[] settings_background_color;
    String[] settings_auto_search;
    String[] settings_yes_no;
    String[] settings_list_layout_size;
    String[] settings_share_send_target;
    String[] settings_web_search_method;
    String[] settings_tts_language;

    /**
     * Current settings shared with the rest of the app. They start at the defaults written here,
     * onCreate copies them into the preferences, and onPreferenceChange overwrites them when the
     * user picks something.
     */
    public static int searchMethod = 0;
    /**
     * Configuration.ORIENTATION_UNDEFINED is 0, so the default is the first orientation option,
     * which onCreate maps to SCREEN_ORIENTATION_SENSOR.
     */
    public static int orientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Configuration.ORIENTATION_PORTRAIT is 1, so the default list appearance is index 1 of both
     * settings_list_appearance and list_appearance.
     */
    public static int ListAppearance = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Numeric sizes are kept as ints, handed to their list preferences as Integer.toString, and
     * shown in the summary as that same raw number.
     */
    public static int fontSize = 22;
    public static int ListfontSize = 20;
    public static int ListViewSize = 20;
    public static int ListAutoSearchViewSize = 20;
    public static int TextViewSize = 5;
    public static int MultiListMinSize = 16;
    public static boolean ClipboardText = false;
    public static boolean AutoCompleteHistory = false;

    public static boolean VoiceInput = false;
    public static boolean EmphasizeWord = true;

    /**
     * Index into settings_text_continuous. The value 3 is also what onPreferenceChange falls back
     * to when the choice matches none of the first three entries.
     */
    public static int TextContinuous = 3;
    public static int TextContinuousAction = 0;
    public static boolean RunServiceOnStartup = false;
    public static boolean WordsOnStartup = true;

    public static boolean ToolbarTransparent = false;
    public static boolean RToolbarTransparent = false;
    public static boolean ToolbarMoreButtons = false;
    public static boolean SearchResultWebkit = true;

    /**
     * A negative AutoSearch selects the first option of settings_auto_search. Any other value is
     * itself the stored list value, so 3 is stored and shown as "3".
     */
    public static int AutoSearch = 3;
    public static int BackgroundColor = 1;
    public static int TextDoubleTap = 2;
    public static int ImageResolution = 1;
    public static boolean adjustImage = false;

    public static int listDictionaryTitleSize = 3;

    /**
     * Indicator title size. The value 0 is not among the generated options 1 to 30, so onCreate
     * turns it into 30.
     */
    public static int indicatorTitleSize = 3;

    public static int notePageSize = 8;

    /**
     * The value -1 stands for the first option of settings_list_layout_size. Any non-negative
     * value is stored and shown as its own decimal string.
     */
    public static int ListLayoutSize = -1;

    /**
     * Line height multiplier, written to the list preference with Double.toString, so the entry
     * values must use the same text: 1.15 becomes "1.15".
     */
    public static double TextLineHeight = 1.15;

    /**
     * Fraction of the width used for the list in landscape. It is handled like TextLineHeight:
     * parsed with Double.parseDouble and shown as the raw string.
     */
    public static double landScapeListWidthRatio = 0.3;
    public static int FontImageAlgorithm = 0;

    /**
     * For check-box settings kept as yes/no strings, 0 means ticked and 1 means unticked, matching
     * settings_yes_no[0] and settings_yes_no[1]. WebSearchMethod 0 therefore shows a ticked box.
     */
    public static int WebSearchMethod = 0;
    public static int WebSearchAutoLoad = 0;

    public static int TTSLanguage = 0;
    /**
     * Index of the UI language. The list's entry values are generated as "0" to "4", so this must
     * lie between 0 and 4.
     */
    public static int UILanguage = 0;

    /**
     * Uses the same inverted scheme as WebSearchMethod: 0 ticks the vibration box.
     */
    public static int LinkVibration = 0;
    public static int LinkDecoration = 0;

    public static int clipboardSearchOptions = 0;
    /**
     * Only consulted on API levels below 11, where onCreate adds a clipboard search check box in
     * code.
     */
    public static boolean bUseClipboardSearch = false;

    public static boolean bTagLevel = true;

    public static boolean bAddWebSearchWordHighlight = false;

    /**
     * Index 0 to 2 into contextSwipeGesture and its values "0" to "2".
     */
    public static int context_swipe_gesture = 1;

    public static boolean use_page_indicator = false;

    public static int indicatorFontSize = 22;

    public static String[] linkDecorations = null;

    public static int TestRangeSize = 20;

    private static final int FALLBACK_SCREEN_TIMEOUT_VALUE = 30000;
    private static final int FALLBACK_EMERGENCY_TONE_VALUE = 0;

    private static final String TAG = "EBDicSettings";
    private static final String KEY_EBDIC_SETTINGS = "ebdic_settings";

    /**
     * Resolved once, when the class is loaded. It is null when external storage is not mounted;
     * that hides the refresh entry and puts a prompt in the folder summary.
     */
    public static String sdcardEbdicDir = getSDCardPath();

    /**
     * Parallel arrays used by the sound preference handlers. The position where dir_dics equals
     * the chosen value selects the display name from dics.
     */
    String[] dics;
    String[] dir_dics;

    /**
     * Receives each forwarded change as a key and a value. The value is usually the raw preference
     * value, but some branches pass a yes/no string, a Boolean, an Integer or a folder path
     * instead.
     */
    static public interface OnSettingsChangedListener {
        void onSettingsChanged(String key, Object val);
    }

    /**
     * Set through setOnSettingsChangedListener. Handlers call it without a null check, so it must
     * be registered before this activity reports any change.
     */
    public static OnSettingsChangedListener mListener = null;

    /**
     * Loads the stored-value arrays. onCreate calls it right after inflating the preferences
     * because the code that follows indexes these arrays.
     */
    void initSettings() {

        settings_searchOrientation = getResources().getStringArray(R.array.settings_orientation);
        settings_list_appearance = getResources().getStringArray(R.array.settings_list_appearance);
        settings_FontImageAlgorithms = getResources().getStringArray(R.array.settings_font_image_algorithm);
        settings_text_continuous = getResources().getStringArray(R.array.settings_text_continuous);
        settings_auto_search = getResources().getStringArray(R.array.settings_auto_search);
        settings_background_color = getResources().getStringArray(R.array.settings_background_color);
        settings_text_double_tap = getResources().getStringArray(R.array.settings_text_double_tap);
        settings_image_resolution = getResources().getStringArray(R.array.settings_image_resolution);
        settings_list_layout_size = getResources().getStringArray(R.array.settings_list_layout_size);
        settings_yes_no = getResources().getStringArray(R.array.settings_yes_no);
        settings_share_send_target = getResources().getStringArray(R.array.settings_share_send_target);
        settings_web_search_method = getResources().getStringArray(R.array.settings_web_search_method);
        settings_tts_language = getResources().getStringArray(R.array.settings_tts_language);
    }

    /**
     * Builds the screen in a fixed order: open the optional preference database, inflate
     * R.xml.settings, load the value arrays, then, entry by entry, find it, attach this listener,
     * set value and summary from the statics, and remove entries that do not apply. findPreference
     * only works after addPreferencesFromResource, and the index lookups need initSettings to have
     * run first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.ebdic_settings);

        // An opening failure is logged and the helper is set to null, so the screen still opens
        // without the database store.
        if (EBDic.use_db_preference) {
            mDbPreferenceHelper = new DbPreferenceAdapter(this);

            try {
                if (mDbPreferenceHelper != null) {
                    mDbPreferenceHelper.open("preference.dat");
                }
            } catch (SQLiteException e) {
                EBLog.d(TAG, "[open history error]");
                e.printStackTrace();
                EBLog.e(TAG, "SQLiteException : " + e.getMessage());
                mDbPreferenceHelper = null;
            }
        }

        addPreferencesFromResource(R.xml.settings);

        initSettings();

        PreferenceScreen screen = this.getPreferenceScreen();

        // Must be assigned before the share target and remote URL entries below read from it.
        pre = PreferenceManager.getDefaultSharedPreferences(this);

// Orientation
        mOrientation = (ListPreference) this
                .findPreference(KEY_ORIENTATION);
        mOrientation.setOnPreferenceChangeListener(this);
        searchOrientation = getResources().getStringArray(
                R.array.orientation);

        // Value and summary come from the same index into the parallel arrays, so the highlighted
        // list entry is the one whose label the summary shows.
        mOrientation.setValue(settings_searchOrientation[orientation]);
        mOrientation.setSummary(searchOrientation[orientation]);

// List Appearance
        mListAppearance = (ListPreference) this
                .findPreference(KEY_LIST_APPEARANCE);
        mListAppearance.setOnPreferenceChangeListener(this);
        searchListAppearance = getResources().getStringArray(
                R.array.list_appearance);

        mListAppearance.setValue(settings_list_appearance[ListAppearance]);
        mListAppearance.setSummary(searchListAppearance[ListAppearance]);

// font size
        mFontSize = (ListPreference) this
                .findPreference(KEY_FONT_SIZE);
        mFontSize.setOnPreferenceChangeListener(this);
        // The summary is read back with getValue, so it shows the number exactly as stored:
        // fontSize 22 gives "22".
        mFontSize.setValue(Integer.toString(fontSize));
        mFontSize.setSummary(mFontSize.getValue());

// List font size
        mListFontSize = (ListPreference) this
                .findPreference(KEY_LIST_FONT_SIZE);
        mListFontSize.setOnPreferenceChangeListener(this);
        mListFontSize.setValue(Integer.toString(ListfontSize));
        mListFontSize.setSummary(mListFontSize.getValue());

// List view size
        mListViewSize = (ListPreference) this
                .findPreference(KEY_LIST_VIEW_SIZE);
        mListViewSize.setOnPreferenceChangeListener(this);
        mListViewSize.setValue(Integer.toString(ListViewSize));
        mListViewSize.setSummary(mListViewSize.getValue());

// List view auto search size
        mListAutoSearchViewSize = (ListPreference) this
                .findPreference(KEY_LIST_AUTO_SEARCH_VIEW_SIZE);
        mListAutoSearchViewSize.setOnPreferenceChangeListener(this);
        mListAutoSearchViewSize.setValue(Integer.toString(ListAutoSearchViewSize));
        mListAutoSearchViewSize.setSummary(mListAutoSearchViewSize.getValue());

// List multilist minimum size
        mMultiListMinSize = (ListPreference) this
                .findPreference(KEY_MULTILIST_MIN_SIZE);
        mMultiListMinSize.setOnPreferenceChangeListener(this);
        mMultiListMinSize.setValue(Integer.toString(MultiListMinSize));
        mMultiListMinSize.setSummary(mMultiListMinSize.getValue());

// text view size
        mTextViewSize = (ListPreference) this
                .findPreference(KEY_TEXT_VIEW_SIZE);
        mTextViewSize.setOnPreferenceChangeListener(this);
        mTextViewSize.setValue(Integer.toString(TextViewSize));
        mTextViewSize.setSummary(mTextViewSize.getValue());

// text line height
        mTextLineHeight = (ListPreference) this
                .findPreference(KEY_TEXT_LINE_HEIGHT);
        mTextLineHeight.setOnPreferenceChangeListener(this);
        mTextLineHeight.setValue(Double.toString(TextLineHeight));
        mTextLineHeight.setSummary(mTextLineHeight.getValue());

        mFontImageAlgorithm = (ListPreference) this
                .findPreference(KEY_FONT_IMAGE_ALGORITHM);
        mFontImageAlgorithm.setOnPreferenceChangeListener(this);
        FontImageAlgorithms = getResources().getStringArray(
                R.array.font_image_algorithm);

        // The entry is fully configured before it is taken off the screen, so the field and the
        // label array still hold valid state for onPreferenceChange.
        mFontImageAlgorithm.setValue(settings_FontImageAlgorithms[FontImageAlgorithm]);
        mFontImageAlgorithm.setSummary(FontImageAlgorithms[FontImageAlgorithm]);
        screen.removePreference(mFontImageAlgorithm);

        mLandscapeListWidthRatio = (ListPreference) this
                .findPreference(KEY_LANDSCAPE_LIST_WIDTH_RATIO);
        mLandscapeListWidthRatio.setOnPreferenceChangeListener(this);
        mLandscapeListWidthRatio.setValue(Double.toString(landScapeListWidthRatio));
        mLandscapeListWidthRatio.setSummary(mLandscapeListWidthRatio.getValue());

        mlLinkDecoration = (ListPreference) this
                .findPreference(KEY_LINK_DECORATION);
        linkDecorations = getResources().getStringArray(
                R.array.link_decoration);
        mlLinkDecoration.setOnPreferenceChangeListener(this);
        mlLinkDecoration.setValue(Integer.toString(LinkDecoration));
        // The summary uses LinkDecoration as a position in link_decoration, while the stored value
        // is its decimal string, so the resource's labels must be in value order.
        mlLinkDecoration.setSummary(linkDecorations[LinkDecoration]);
        screen.removePreference(mlLinkDecoration);

        mScreenSplitMode = (CheckBoxPreference) findPreference(KEY_SETTINGS_SPLIT_SCREEN_MODE);
        mScreenSplitMode.setOnPreferenceChangeListener(this);
        // The check box is the inverse of EBDic.bFullListMode: ticked means split screen.
        mScreenSplitMode.setChecked(!EBDic.bFullListMode);

        mNotebookSwipe = (CheckBoxPreference) findPreference(KEY_NOTEBOOK_SWIPE_GESTURE);
        mNotebookSwipe.setOnPreferenceChangeListener(this);
        mNotebookSwipe.setChecked(EBDic.use_viewpager_notebook);

        mIndicatorUse = (CheckBoxPreference) findPreference(KEY_INDICATOR_USE);
        mIndicatorUse.setOnPreferenceChangeListener(this);
        mIndicatorUse.setChecked(EBDic.use_indicator);

        mShareSendTarget = (ListPreference) this
                .findPreference(KEY_SHARE_SEND_TARGET);
        // Shown only in the professional build. Otherwise it is removed before any listener is
        // attached.
        if (!EBDic.PROFESSION_VERSION) {
            screen.removePreference(mShareSendTarget);
        } else {
            mShareSendTarget.setOnPreferenceChangeListener(this);
            ShareSendTargets = getResources().getStringArray(R.array.share_send_target);
            // Only two targets are told apart. A saved value equal to the second option gives
            // index 1; anything else, including a missing value, gives index 0.
            String sShareSendTarget = pre.getString(KEY_SHARE_SEND_TARGET, settings_share_send_target[0]);
            int shareSendTarget_value = 0;
            if (sShareSendTarget.equals(settings_share_send_target[1]))
                shareSendTarget_value = 1;
            mShareSendTarget.setValue(settings_share_send_target[shareSendTarget_value]);
            mShareSendTarget.setSummary(ShareSendTargets[shareSendTarget_value]);
        }

        mTTSLanguage = (ListPreference) this
                .findPreference(KEY_TTS_LANGUAGE);
        mTTSLanguage.setOnPreferenceChangeListener(this);
        TTSLanguages = getResources().getStringArray(R.array.tts_language);

        mTTSLanguage.setValue(settings_tts_language[TTSLanguage]);
        mTTSLanguage.setSummary(TTSLanguages[TTSLanguage]);

        mUILanguage = (ListPreference) this
                .findPreference(KEY_UI_LANGUAGE);
        mUILanguage.setOnPreferenceChangeListener(this);
        UILanguages = getResources().getStringArray(R.array.ui_language);
        // Entry values are generated as "0" to "4" so the chosen value parses straight to the
        // UILanguage index ("3" becomes 3). The ui_language label array therefore needs at least
        // five entries.
        String[] ui_language_options = new String[5];
        for (int i = 0; i < 5; i++)
            ui_language_options[i] = Integer.toString(i);
        mUILanguage.setEntryValues(ui_language_options);

        mUILanguage.setValue(ui_language_options[UILanguage]);
        mUILanguage.setSummary(UILanguages[UILanguage]);

        // Below API 11 a clipboard search check box is created in code and added to
        // other_category. Its literal key is matched by its own branch in onPreferenceChange, and
        // setPersistent keeps the box's state under that key.
        if (android.os.Build.VERSION.SDK_INT < 11) {
            PreferenceCategory mOtherCategory = (PreferenceCategory) findPreference("other_category");

            mClipboardSearch = new CheckBoxPreference(this);
            mClipboardSearch.setTitle(R.string.menu_clipboard_search);
            mClipboardSearch.setOnPreferenceChangeListener(this);
            mClipboardSearch.setKey("key_ebdic_clipboard_search");
            mClipboardSearch.setPersistent(true);
            mClipboardSearch.setChecked(bUseClipboardSearch);
            mOtherCategory.addPreference(mClipboardSearch);
        }

        mAutoCompleteHistory = (CheckBoxPreference) findPreference(KEY_AUTO_COMPLETE_HISTORY);
        mAutoCompleteHistory.setOnPreferenceChangeListener(this);
        mAutoCompleteHistory.setChecked(AutoCompleteHistory);

        screen.removePreference(mAutoCompleteHistory);

        mEmphasizeWord = (CheckBoxPreference) findPreference(KEY_EMPHASIZE_WORD);
        mEmphasizeWord.setOnPreferenceChangeListener(this);
        mEmphasizeWord.setChecked(EmphasizeWord);

        mTextContinuous = (ListPreference) this
                .findPreference(KEY_TEXT_CONTINUOUS);
        mTextContinuous.setOnPreferenceChangeListener(this);
        textContinuous = getResources().getStringArray(
                R.array.text_continuous);
        mTextContinuous.setValue(settings_text_continuous[TextContinuous]);
        mTextContinuous.setSummary(textContinuous[TextContinuous]);

        mTextContinuousAction = (ListPreference) this
                .findPreference(KEY_TEXT_CONTINUOUS_ACTION);

        // Labels and values are both set in code. The values "0" and "1" equal the positions, so
        // onPreferenceChange can parse the value straight into TextContinuousAction.
        textContinuousAction = new String[2];
        textContinuousAction[0] = getString(R.string.text_continuous_action_same_dic);
        textContinuousAction[1] = getString(R.string.text_continuous_action_next_prev_item);
        String[] textContinuousAction_values = new String[2];
        textContinuousAction_values[0] = "0";
        textContinuousAction_values[1] = "1";
        mTextContinuousAction.setEntries(textContinuousAction);
        mTextContinuousAction.setEntryValues(textContinuousAction_values);
        mTextContinuousAction.setValue(textContinuousAction_values[TextContinuousAction]);
        mTextContinuousAction.setSummary(textContinuousAction[TextContinuousAction]);
        mTextContinuousAction.setOnPreferenceChangeListener(this);

        mAutoSearch = (ListPreference) this
                .findPreference(KEY_AUTO_SEARCH);
        mAutoSearch.setOnPreferenceChangeListener(this);
        autoSearches = getResources().getStringArray(R.array.auto_search);
        // A negative AutoSearch maps to the first option and its label. Otherwise the number
        // itself becomes both value and summary, so 3 shows "3".
        if (AutoSearch < 0) {
            mAutoSearch.setValue(settings_auto_search[0]);
            mAutoSearch.setSummary(autoSearches[0]);
        } else {
            String AutoSearchValue = Integer.toString(AutoSearch);
            mAutoSearch.setValue(AutoSearchValue);
            mAutoSearch.setSummary(AutoSearchValue);
        }
        screen.removePreference(mAutoSearch);

        mWordsOnStartup = (CheckBoxPreference) findPreference(KEY_WORDS_ON_STARTUP);
        mWordsOnStartup.setOnPreferenceChangeListener(this);
        mWordsOnStartup.setChecked(WordsOnStartup);

        mToolbarTransparent = (CheckBoxPreference) findPreference(KEY_TOOLBAR_TRANSPARENT);
        mToolbarTransparent.setOnPreferenceChangeListener(this);
        mToolbarTransparent.setChecked(ToolbarTransparent);

        mToolbarMoreButtons = (CheckBoxPreference) findPreference(KEY_TOOLBAR_MORE_BUTTONS);
        mToolbarMoreButtons.setOnPreferenceChangeListener(this);
        mToolbarMoreButtons.setChecked(ToolbarMoreButtons);

        // The two comparisons take the longer and the shorter side of the display regardless of
        // rotation. Both 800x1280 and 1280x800 give screenHeight 1280 and screenWidth 800.
        Resources res = getResources();
        int screenHeight, screenWidth;

        if (res.getDisplayMetrics().widthPixels >= res.getDisplayMetrics().heightPixels) {
            screenHeight = res.getDisplayMetrics().widthPixels;
        } else {
            screenHeight = res.getDisplayMetrics().heightPixels;
        }

        if (res.getDisplayMetrics().widthPixels <= res.getDisplayMetrics().heightPixels) {
            screenWidth = res.getDisplayMetrics().widthPixels;
        } else {
            screenWidth = res.getDisplayMetrics().heightPixels;
        }

        // The extra toolbar buttons entry stays only when the longer side reaches 1024 pixels and
        // EBDic.use_tool_bar is off.
        if (screenHeight < 1024 || EBDic.use_tool_bar)
            screen.removePreference(mToolbarMoreButtons);

        mAdjustImage = (CheckBoxPreference) findPreference(KEY_ADJUST_IMAGE);
        mAdjustImage.setOnPreferenceChangeListener(this);
        mAdjustImage.setChecked(adjustImage);

        mLinkVibration = (CheckBoxPreference) findPreference(KEY_LINK_VIBRATION);
        mLinkVibration.setOnPreferenceChangeListener(this);
        // Ticked when LinkVibration is 0, following the inverted 0/1 scheme of the yes/no
        // settings.
        mLinkVibration.setChecked(LinkVibration == 0);

        mTagLevel = (CheckBoxPreference) this.findPreference(KEY_USE_TAG_LEVEL);
        mTagLevel.setOnPreferenceChangeListener(this);
        mTagLevel.setChecked(bTagLevel);
        if (!EBDic.PROFESSION_VERSION)
            screen.removePreference(mTagLevel);

        mBackgroundColor = (ListPreference) this
                .findPreference(KEY_BACKGOURND_COLOR);
        mBackgroundColor.setOnPreferenceChangeListener(this);
        backgroundColor = getResources().getStringArray(
                R.array.background_color);
        mBackgroundColor.setValue(settings_background_color[BackgroundColor]);
        mBackgroundColor.setSummary(backgroundColor[BackgroundColor]);
        screen.removePreference(mBackgroundColor);

        mTextDoubleTap = (ListPreference) this
                .findPreference(KEY_TEXT_DOUBLE_TAP);
        mTextDoubleTap.setOnPreferenceChangeListener(this);
        textDoubleTap = getResources().getStringArray(
                R.array.text_double_tap);
        mTextDoubleTap.setValue(settings_text_double_tap[TextDoubleTap]);
        mTextDoubleTap.setSummary(textDoubleTap[TextDoubleTap]);

        mImageResolution = (ListPreference) this
                .findPreference(KEY_IMAGE_RESOLUTION);
        mImageResolution.setOnPreferenceChangeListener(this);
        imageResolution = getResources().getStringArray(
                R.array.image_resolution);
        mImageResolution.setValue(settings_image_resolution[ImageResolution]);
        mImageResolution.setSummary(imageResolution[ImageResolution]);
        screen.removePreference(mImageResolution);

        mListDictionaryTitleSize = (ListPreference) this
                .findPreference(KEY_LIST_DICTIONARY_TITLE_SIZE);
        mListDictionaryTitleSize.setOnPreferenceChangeListener(this);
        mListDictionaryTitleSize.setValue(Integer.toString(listDictionaryTitleSize));
        mListDictionaryTitleSize.setSummary(mListDictionaryTitleSize.getValue());

        mIndicatorTitleSize = (ListPreference) this
                .findPreference(KEY_INDICATOR_TITLE_SIZE);
        mIndicatorTitleSize.setOnPreferenceChangeListener(this);
        // Options 1 to 30 are generated in code and serve as both labels and values.
        String[] mIndicatorTitleSize_options = new String[30];
        for (int i = 0; i < 30; i++)
            mIndicatorTitleSize_options[i] = Integer.toString(i + 1);
        mIndicatorTitleSize.setEntries(mIndicatorTitleSize_options);
        mIndicatorTitleSize.setEntryValues(mIndicatorTitleSize_options);
        // Because 0 is not an option, it is mapped to the largest option, 30, before being set.
        // Other values outside 1 to 30 are set as they are.
        if (indicatorTitleSize == 0)
            indicatorTitleSize = 30;
        mIndicatorTitleSize.setValue(Integer.toString(indicatorTitleSize));
        mIndicatorTitleSize.setSummary(mIndicatorTitleSize.getValue());

        mIndicatorFontSize = (ListPreference) this
                .findPreference(KEY_INDICATOR_FONT_SIZE);
        mIndicatorFontSize.setOnPreferenceChangeListener(this);
        mIndicatorFontSize.setValue(Integer.toString(indicatorFontSize));
        mIndicatorFontSize.setSummary(mIndicatorFontSize.getValue());

        mNotePageSize = (ListPreference) this
                .findPreference(KEY_NOTE_PAGE_SIZE);
        mNotePageSize.setOnPreferenceChangeListener(this);
        mNotePageSize.setValue(Integer.toString(notePageSize));
        mNotePageSize.setSummary(mNotePageSize.getValue());

        mListLayoutSize = (ListPreference) this
                .findPreference(KEY_LIST_LAYOUT_SIZE);
        mListLayoutSize.setOnPreferenceChangeListener(this);
        ListLayoutSizeOptions = getResources().getStringArray(R.array.list_layout_size);
        String ListLayoutSizeValue = Integer.toString(ListLayoutSize);
        // Negative means the first option, as in onPreferenceChange. For example, -1 selects
        // settings_list_layout_size[0] with its label, while 200 is set and shown as "200".
        if (ListLayoutSize < 0) {
            mListLayoutSize.setValue(settings_list_layout_size[0]);
            mListLayoutSize.setSummary(ListLayoutSizeOptions[0]);
        } else {
            mListLayoutSize.setValue(ListLayoutSizeValue);
            mListLayoutSize.setSummary(mListLayoutSize.getValue());
        }

        mWebSearchMethod = (CheckBoxPreference) findPreference(KEY_WEB_SEARCH_METHOD);
        mWebSearchMethod.setOnPreferenceChangeListener(this);
        // Ticked when WebSearchMethod is 0; onPreferenceChange maps the box back the same way.
        mWebSearchMethod.setChecked(WebSearchMethod == 0);

        mWebSearchAutoLoad = (CheckBoxPreference) findPreference(KEY_WEB_SEARCH_AUTO_LOAD);
        mWebSearchAutoLoad.setOnPreferenceChangeListener(this);
        mWebSearchAutoLoad.setChecked(WebSearchAutoLoad == 0);
        screen.removePreference(mWebSearchAutoLoad);

        mContextSwipeGesuture = (ListPreference) this
                .findPreference(KEY_CONTEXT_SWIPE_GESTURE);

        // Labels come from string resources, and the values "0" to "2" match their positions, so
        // context_swipe_gesture indexes both arrays.
        contextSwipeGesture = new String[3];
        contextSwipeGesture[0] = getString(R.string.no);
        contextSwipeGesture[1] = getString(R.string.context_swipe_gesture_next_prev_dic);
        contextSwipeGesture[2] = getString(R.string.context_swipe_gesture_next_prev_item);
        String[] contextSwipeGesture_values = new String[3];
        contextSwipeGesture_values[0] = "0";
        contextSwipeGesture_values[1] = "1";
        contextSwipeGesture_values[2] = "2";
        mContextSwipeGesuture.setEntries(contextSwipeGesture);
        mContextSwipeGesuture.setEntryValues(contextSwipeGesture_values);
        mContextSwipeGesuture.setValue(contextSwipeGesture_values[context_swipe_gesture]);
        mContextSwipeGesuture.setSummary(contextSwipeGesture[context_swipe_gesture]);
        mContextSwipeGesuture.setOnPreferenceChangeListener(this);

        // Both swipe entries are hidden only when the API level is below 19 and EBDic.tnw_flag is
        // 0. If either condition fails, they stay.
        if (Build.VERSION.SDK_INT < 19 && EBDic.tnw_flag == 0) {
            screen.removePreference(mContextSwipeGesuture);
            screen.removePreference(mNotebookSwipe);
        }

        // orientation is an index into the orientation options
        if (orientation == 0) {
            // Index 0 follows the sensor, 1 the user's rotation setting, and 2 and 3 lock portrait
            // and landscape. Any other value leaves the requested orientation unchanged.
            // onPreferenceChange repeats this mapping so the screen reacts at once to a new
            // choice.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } else if (orientation == 2) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == 3) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        mServicePort = this.findPreference(KEY_SERVICE_PORT);
        // The summary reads the server class's static port, which DialogButtonClickHandler updates
        // when a new port is saved.
        mServicePort.setSummary(Integer.toString(com.drareza.webserver.WebHttpServerUI.__SERVER_PORT));
        mServicePort
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        ShowPortEditDialog();
                        return true;
                    }
                });

        mGestureOrOther = this.findPreference(KEY_GESTURE_OR_OTHER);
        mGestureOrOther
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        Intent i = new Intent(EBDicSettings.this, EBDicGestureSettings.class);
                        i.putExtra("where", 1);
                        startActivity(i);
                        return true;
                    }
                });

        mMoreSetting = this.findPreference(KEY_SETTING_MORE);
        mMoreSetting
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        Intent i = new Intent(EBDicSettings.this, EBDicMoreSettings.class);
                        startActivity(i);
                        return true;
                    }
                });

        mRemoteDeviceUrl = this.findPreference(KEY_REMOTE_DEVICE_URL);
        // Falls back to the bare scheme prefix when nothing has been saved; the edit dialog starts
        // from the same default.
        String remote_device_url = pre.getString(KEY_REMOTE_DEVICE_URL, "http://");
        mRemoteDeviceUrl.setSummary(remote_device_url);
        mRemoteDeviceUrl
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        ShowRemoteDeviceUrlEditDialog();
                        return true;
                    }
                });
        screen.removePreference(mRemoteDeviceUrl);

        mDicDownload = this.findPreference(KEY_DIC_DOWNLOAD);
        // The download list is read from the bundled asset once, here. The count then decides
        // whether the entry is shown at all.
        if (EBDic.use_download_dics) {
            readDownloadDictsData(this, dics_download_urls);
            dl_dics_count = calDownloadCount();

            mDicDownload
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference p) {
                            // Recounting on each click refreshes the three per-kind counters that
                            // the test below and both dialogs read. Without it they would still
                            // reflect the state from when the screen opened.
                            dl_dics_count = calDownloadCount();
                            // a single kind of download goes to a plain list, several kinds to tabs
                            if (((dl_dics_e_count > 0 && dl_dics_s_count <= 0 && dl_dics_n_count <= 0)
                                    || (dl_dics_e_count <= 0 && dl_dics_s_count > 0 && dl_dics_n_count <= 0)
                                    || (dl_dics_e_count <= 0 && dl_dics_s_count <= 0 && dl_dics_n_count > 0))) {

                                // If exactly one kind has missing entries (for example two missing
                                // EPWING entries and nothing else), the plain list opens. Any mix,
                                // such as one EPWING and one notebook, opens the tab dialog
                                // instead.
                                showDownloadDicDialog(true);
                            } else
                                ShowTabsDownloadsDialog();
                            return true;
                        }
                    });

            // The entry is hidden when nothing is left to download. It is also removed when
            // downloads are switched off.
            if (dl_dics_count <= 0)
                screen.removePreference(mDicDownload);
        } else
            screen.removePreference(mDicDownload);

        mAppVersion = this.findPreference(KEY_APP_VERSION);
        // In the professional build, a remaining-days note is added to the version summary when
        // the package name differs from the one compared here and days remain. A failed package
        // lookup below leaves the summary empty.
        String pro_version = EBDic.PROFESSION_VERSION ? " (pro)" : "";
        if (EBDic.PROFESSION_VERSION && !EBDic.PACKAGE_NAME.equals("com.drareza.ebdic.pro") && EBDic.pro_rest_days > 0)
            pro_version = " (pro ," + EBDic.pro_rest_days + " days)";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            mAppVersion.setSummary(pinfo.versionName + pro_version);
        } catch (Exception e) {
            mAppVersion.setSummary("");
        }

        mAppVersion
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {
                        ShowAbout();
                        return true;
                    }
                });

        PreferenceCategory category = (PreferenceCategory) findPreference("category_dic_path");

        // Without an external storage path there is no folder to refresh, so the entry is removed.
        if (sdcardEbdicDir == null) {
            mRefreshDics = this.findPreference(KEY_DIC_REFRESH_PATH);
            screen.removePreference(mRefreshDics);
        } else {
            mRefreshDics = this.findPreference(KEY_DIC_REFRESH_PATH);
            mRefreshDics
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference p) {
                            ShowRefreshDicPath();
                            return true;
                        }
                    });
        }

        Preference mSavePreference = (Preference) findPreference(KEY_SAVE_PREFERENCE);
        mSavePreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {

                        // Opens the folder picker for saving. DEFAULT_PATH is the last export
                        // folder or the storage root, and the result with request code 13 makes
                        // onActivityResult write the configuration file.
                        Intent intent = new Intent(
                                EBDicSettings.this,
                                PathSelectActivity.class);
                        Bundle bundle = new Bundle();
                        String path = pre.getString(KEY_EXPORT_FILE_PREFERENCE_PATH, getSDCardPath());
                        bundle.putString("DEFAULT_PATH", path);
                        bundle.putString("DEFAULT_NAME", "");

                        bundle.putInt("EXPORT_TYPE", 10);
                        bundle.putInt("SELECT_TYPE", 1);

                        String className = "EBDicSettings";
                        bundle.putString("CLASS_NAME", className);
                        bundle.putInt("SELECT_TYPE", 1);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 13);
                        return true;
                    }
                });


        Preference mRestorePreference = (Preference) findPreference(KEY_RESTORE_PREFERENCE);
        mRestorePreference
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {

                        // Opens the file picker for restoring, with EXTRA_VALUE 6. Request code 14
                        // sends the picked file to ShowExportConfigurationDialog, which asks what
                        // to restore.
                        Intent intent = new Intent(
                                EBDicSettings.this,
                                PathSelectOtherActivity.class);
                        Bundle bundle = new Bundle();
                        String path = pre.getString(KEY_EXPORT_FILE_PREFERENCE_PATH, getSDCardPath());
                        bundle.putString("DEFAULT_PATH", path);

                        String className = "EBDicSettings";
                        bundle.putString("CLASS_NAME", className);
                        bundle.putInt("SELECT_TYPE", 1);
                        bundle.putInt("EXTRA_VALUE", 6);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 14);

                        return true;
                    }
                });

        // The summary shows a prompt when no external storage path exists.
        mDicsPath = this.findPreference(KEY_DIC_DIR_PATH);
        if (sdcardEbdicDir == null) {
            mDicsPath.setSummary("Please assign a directory");
        } else {
            mDicsPath.setSummary(sdcardEbdicDir);
        }
        mDicsPath
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference p) {

                        // Folder picker for the dictionary directory, starting at the current
                        // folder or the storage root. Its request code 1 is checked in
                        // onActivityResult.
                        Intent intent = new Intent(
                                EBDicSettings.this,
                                PathSelectActivity.class);
                        Bundle bundle = new Bundle();

                        if (sdcardEbdicDir == null) {
                            bundle.putString("DEFAULT_PATH", getSDCardPath());
                        } else {
                            bundle.putString("DEFAULT_PATH", sdcardEbdicDir);
                        }
                        String className = "EBDicSettings";
                        bundle.putString("CLASS_NAME", className);
                        bundle.putInt("SELECT_TYPE", 0);
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 1);

                        return true;
                    }
                });

        // The library screen is opened with request code 10 so the summary can be refreshed on
        // return, whatever the result code.
        mAudioLibrary = this.findPreference(KEY_AUDIO_LIBRAY);
        mAudioLibrary.setSummary(EBDic.getEBDicAudioLibraryPath(this));
        mAudioLibrary.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                Intent intent = new Intent(EBDicSettings.this, SoundMddLibraryActivity.class);
                startActivityForResult(intent, 10);
                return true;
            }
        });

        // Phonetic font picker with EXTRA_VALUE 1 and request code 11. The result is applied only
        // when resultCode is 1.
        mPhoneticFontPath = this.findPreference(KEY_PHONETIC_FONT_PATH);
        mPhoneticFontPath.setSummary(EBDic.getEBDicPhoneticFontPath(this));
        mPhoneticFontPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                Intent intent = new Intent(
                        EBDicSettings.this,
                        PathSelectOtherActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("DEFAULT_PATH", EBDic.getEBDicPhoneticFontPath(EBDicSettings.this));
                String className = "EBDicSettings";
                bundle.putString("CLASS_NAME", className);
                bundle.putInt("SELECT_TYPE", 0);
                bundle.putInt("EXTRA_VALUE", 1);
                intent.putExtras(bundle);
                startActivityForResult(intent, 11);

                return true;
            }
        });

        // Text font picker with EXTRA_VALUE 2 and request code 12. onActivityResult resets the
        // chosen text fonts when the path changes.
        mTextFontPath = this.findPreference(KEY_TEXT_FONT_PATH);
        mTextFontPath.setSummary(EBDic.getEBDicTextFontPath(this));
        mTextFontPath.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference p) {
                Intent intent = new Intent(
                        EBDicSettings.this,
                        PathSelectOtherActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("DEFAULT_PATH", EBDic.getEBDicTextFontPath(EBDicSettings.this));
                String className = "EBDicSettings";
                bundle.putString("CLASS_NAME", className);
                bundle.putInt("SELECT_TYPE", 0);

                bundle.putInt("EXTRA_VALUE", 2);
                intent.putExtras(bundle);
                startActivityForResult(intent, 12);

                return true;
            }
        });
    }

    /**
     * The port or URL dialog is dismissed before the activity goes away so its window is not left
     * attached to a destroyed activity. The preference database is closed last.
     */
    @Override
    public void onDestroy() {
        if (portEditDialog != null && portEditDialog.isShowing())
            portEditDialog.dismiss();
        super.onDestroy();
        if (mDbPreferenceHelper != null) {
            mDbPreferenceHelper.close();
            mDbPreferenceHelper = null;
        }
    }

    /**
     * Writes every imported pair into preference.dat through a freshly opened helper, closing any
     * helper that is already open first. Afterwards the helper is closed and set to null, so
     * onDestroy has nothing to close. The method returns true on every path, including when the
     * store is disabled or cannot be opened.
     */
    boolean restoreExternalDbPreferences(Map<String, String> entries) {
        if (EBDic.use_db_preference) {
            if (mDbPreferenceHelper != null) mDbPreferenceHelper.close();
            mDbPreferenceHelper = new DbPreferenceAdapter(this);

            try {
                if (mDbPreferenceHelper != null) {
                    mDbPreferenceHelper.open("preference.dat");
                }
            } catch (SQLiteException e) {
                EBLog.d(TAG, "[open history error]");
                e.printStackTrace();
                EBLog.e(TAG, "SQLiteException : " + e.getMessage());
                mDbPreferenceHelper = null;
            }
            if (mDbPreferenceHelper != null) {
                for (Map.Entry<String,String> entry : entries.entrySet()) {
                    mDbPreferenceHelper.setKey(entry.getKey(), entry.getValue());
                }
                mDbPreferenceHelper.close();
                mDbPreferenceHelper = null;
                return true;
            }
        }

        return true;
    }


    /**
     * Returns null when the package lookup throws, so callers must check before reading its
     * fields.
     */
    public PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;

        try {
            pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
        }
        return pi;
    }

    /**
     * Collects the toolbar layouts kept in preference.dat for the export file: ten button keys,
     * each with its _select companion, plus ten long-click keys, copying only keys that exist.
     * Returns an empty map when the store is disabled or cannot be opened. Like the restore
     * helper, it replaces mDbPreferenceHelper and finally closes it.
     */
    Map<String, String> getExternalDbPreferences() {
        Map<String, String> entries = new HashMap<String, String>();
        if (EBDic.use_db_preference) {
            if (mDbPreferenceHelper != null) mDbPreferenceHelper.close();
            mDbPreferenceHelper = new DbPreferenceAdapter(this);

            try {
                if (mDbPreferenceHelper != null) {
                    mDbPreferenceHelper.open("preference.dat");
                }
            } catch (SQLiteException e) {
                EBLog.d(TAG, "[open history error]");
                e.printStackTrace();
                EBLog.e(TAG, "SQLiteException : " + e.getMessage());
                mDbPreferenceHelper = null;
            }
            if (mDbPreferenceHelper != null) {
                String toolbar_keys[] = {"search_tool_bar_button"
                        , "notebook_tool_bar_button"
                        , "checkbox_tool_bar_button"
                        , "search_rtool_bar_button"
                        , "notebook_rtool_bar_button"
                        , "checkbox_rtool_bar_button"
                        , "capture_search_tool_bar_button"
                        , "capture_notebook_tool_bar_button"
                        , "capture_search_rtool_bar_button"
                        , "capture_notebook_rtool_bar_button"
                };
                // For each key, both the key and its _select form are copied when present, for
                // example search_tool_bar_button and search_tool_bar_button_select.
                for (int i = 0; i < toolbar_keys.length; i++) {
                    String key = toolbar_keys[i];
                    if (mDbPreferenceHelper.containsKey(key)) {
                        String value = mDbPreferenceHelper.getKey(key, "");
                        entries.put(key, value);
                    }
                    if (mDbPreferenceHelper.containsKey(key + "_select")) {
                        String value = mDbPreferenceHelper.getKey(key + "_select", "");
                        entries.put(key + "_select", value);
                    }

                }

                String toolbar_long_keys[] = {"search_tool_bar_long_click_button"
                        , "notebook_tool_bar_long_click_button"
                        , "checkbox_tool_bar_long_click_button"
                        , "search_rtool_bar_long_click_button"
                        , "notebook_rtool_bar_long_click_button"
                        , "checkbox_rtool_bar_long_click_button"
                        , "capture_search_tool_bar_long_click_button"
                        , "capture_notebook_tool_bar_long_click_button"
                        , "capture_search_rtool_bar_long_click_button"
                        , "capture_notebook_rtool_bar_long_click_button"
                };
                for (int i = 0; i < toolbar_long_keys.length; i++) {
                    String key = toolbar_long_keys[i];
                    if (mDbPreferenceHelper.containsKey(key)) {
                        String value = mDbPreferenceHelper.getKey(key, "");
                        entries.put(key, value);
                    }
                }

                mDbPreferenceHelper.close();
                mDbPreferenceHelper = null;

            } else return entries;
        }
        return entries;
    }

    /**
     * Writes one EBDicConfiguration with Java serialization. It holds the package version, every
     * SharedPreferences entry, the toolbar entries from preference.dat, the web search site list
     * and the dictionary order list. Returns true only when writeObject completes; the stream is
     * flushed and closed in finally either way.
     */
    private boolean saveSharedPreferencesToFile(File dst) {
        boolean res = false;
        ObjectOutputStream output = null;
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(this);

            Map<String, String> dbPreference = this.getExternalDbPreferences();


            EBDicConfiguration ebConf = new EBDicConfiguration();
            PackageInfo pInfo = this.getPackageInfo(this);
            if (pInfo != null) {
                ebConf.versionCode = pInfo.versionCode;
                ebConf.versionName = pInfo.versionName;
                ebConf.packageName = pInfo.packageName;
            }

            // Serialization needs every object reachable from these maps and lists to be
            // Serializable. If one is not, writeObject throws NotSerializableException, which is
            // an IOException, and the method returns false.
            ebConf.preference = pref.getAll();
            ebConf.dbPreference = dbPreference;
            ebConf.web_search_data_list = EBDic.web_search_data_list;
            ebConf.dicOrderList = EBDic.mDicOrderList;

            output.writeObject(ebConf);


            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    /**
     * Reads an EBDicConfiguration back and merges its preferences into the default
     * SharedPreferences, skipping keys tied to this device. It then writes the database entries
     * and, if the flags ask for them, the web search sites and the dictionary order. Returns false
     * on a missing file, a read error or an unknown class. Existing preferences absent from the
     * file stay as they are, because the editor only puts values.
     */
    private boolean loadSharedPreferencesFromFile(File src, boolean bDictInfo, boolean bWebStie, boolean bDicOrder) {
        boolean res = false;
        ObjectInputStream input = null;
        try {
            input = new ObjectInputStream(new FileInputStream(src));
            SharedPreferences.Editor prefEdit = PreferenceManager.getDefaultSharedPreferences(this).edit();

            EBDicConfiguration ebConf = (EBDicConfiguration) input.readObject();

            Map<String, ?> entries = ebConf.preference;

            // When the dictionary order is not restored, the related selection, order, type and
            // info keys are dropped too, so the current dictionary setup is left untouched.
            if (!bDicOrder) {
                String remove_keys[] = {
                        "dic_order_name"
                        , "dic_capture_order_name"
                        , "dictionary_select"
                        , "dictionary_order"
                        , "dictionary_type"
                        , "dictionary_info"
                        , "key_dic_list_index"
                        , "key_dic_list_info"
                };

                for (int i = 0; i < remove_keys.length; i++)
                    entries.remove(remove_keys[i]);
            }
            // keys tied to this device's files and state are not restored
            entries.remove("search_dics_index");
            entries.remove("search_dics_index_capture");
            entries.remove(KEY_DIC_DIR_PATH);
            entries.remove("ebdic_dic_paths");
            entries.remove("widget_use_db");
            entries.remove("database_file");
            entries.remove("dic_total_count");

            // These keys are also never copied from the file, so the current device's values
            // survive a restore.
            entries.remove("toolbar_search_value_pref");
            entries.remove("toolbar_search_value_pref_a");
            entries.remove("toolbar_search_value_pref_b");
            entries.remove("date_due");
            entries.remove("date_due_a");
            entries.remove("date_due_b");

            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();
                // Per-notebook position keys are skipped, so a key ending in _note_current_page
                // keeps its current value. A key must both contain note and end with one of the
                // six suffixes to be skipped.
                if (key.contains("note") && (
                        key.endsWith("_note_current_page")
                                || key.endsWith("_note_current_page_word")
                                || key.endsWith("_note_current_cursor_pos")
                                || key.endsWith("_note_tag_current_page")
                                || key.endsWith("_note_tag_current_page_word")
                                || key.endsWith("_note_tag_current_cursor_pos")
                )) continue;
                // Only the five scalar types are written. Values of any other type, such as string
                // sets, are dropped.
                if (v instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    prefEdit.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    prefEdit.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    prefEdit.putLong(key, (Long) v);
                else if (v instanceof String)
                    prefEdit.putString(key, ((String) v));
            }
            // commit writes synchronously, so the preferences are stored before the database and
            // list files are written.
            prefEdit.commit();

            // The database entries are restored regardless of the two flags.
            restoreExternalDbPreferences(ebConf.dbPreference);

            // The site list and the dictionary order are replaced only when the matching check box
            // was ticked in the restore dialog.
            if (bWebStie)
                EBDic.writeWebSearchData(this, ebConf.web_search_data_list);
            if (bDicOrder)
                EBDic.dicOrder_writeListstoFile(this, ebConf.dicOrderList);

            res = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return res;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        EBLog.v(TAG, "onRestart");
    }

    /**
     * Dispatches picker results by request code: 1 dictionary folder, 10 audio library, 11
     * phonetic font, 12 text font, 13 save configuration, 14 restore configuration. Codes 11 to 14
     * are acted on only when resultCode is 1, while 1 and 10 ignore the result code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (data != null) {
                Bundle b = data.getExtras();
                if (b != null) {

                    String value = b.getString("filePath");
                    File fh = new File(value);
                    String defaultDir = getSDCardPath();
                    // Accepts an existing directory that either equals the storage root or differs
                    // from the current folder. Picking the current folder again therefore does
                    // nothing, unless that folder is the root itself. On acceptance the listener
                    // receives the new path and the screen closes.
                    if (fh.exists() && fh.isDirectory() && (defaultDir.equals(value) || !value.equals(sdcardEbdicDir))) {
                        EBLog.v(TAG, "dic_dir_path = " + value);
                        mDicsPath.setSummary(value);
                        mListener.onSettingsChanged(KEY_DIC_DIR_PATH, value);
                        finish();
                    }
                }
            }
        } else if (requestCode == 10) {
            if (mAudioLibrary != null)
                mAudioLibrary.setSummary(EBDic.getEBDicAudioLibraryPath(this));
        } else if (requestCode == 11 && resultCode == 1) {
            if (data != null) {
                Bundle b = data.getExtras();
                if (b != null) {
                    String value = b.getString("filePath");
                    String org_value = EBDic.getEBDicPhoneticFontPath(this);
                    // Only a changed path is saved. The font list is then rebuilt from the path as
                    // EBDic resolves it, and the summary shows that same resolved path.
                    if (!value.equals(org_value)) {
                        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
                        pref.edit().putString("phonetic_font_path", value).commit();
                        String path = EBDic.getEBDicPhoneticFontPath(this);
                        EBDic.fontsMap = EBDic.enumerateFonts(this, path);
                        if (mPhoneticFontPath != null)
                            mPhoneticFontPath.setSummary(path);
                    }
                }
            }
        } else if (requestCode == 12 && resultCode == 1) {
            if (data != null) {
                Bundle b = data.getExtras();
                if (b != null) {
                    String value = b.getString("filePath");
                    String org_value = EBDic.getEBDicTextFontPath(this);
                    if (!value.equals(org_value)) {
                        SharedPreferences pref = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
                        pref.edit().putString("text_font_path", value).commit();
                        // Before both chosen fonts are cleared, the code records which ones were
                        // in use. Only those are reported, with "0" for the content font and "1"
                        // for the list font.
                        boolean updateContent = true;
                        boolean updateListContent = true;
                        String path = EBDic.getEBDicTextFontPath(this);
                        if (EBDic.textFont == null)
                            updateContent = false;
                        if (EBDic.listTextFont == null)
                            updateListContent = false;

                        EBDic.setPrefTextFont(this, "", "");
                        EBDic.setPrefListTextFont(this, "", "");

                        if (updateContent)
                            mListener.onSettingsChanged(KEY_TEXT_FONT_PATH, "0");
                        if (updateListContent)
                            mListener.onSettingsChanged(KEY_TEXT_FONT_PATH, "1");

                        if (mTextFontPath != null)
                            mTextFontPath.setSummary(EBDic.getEBDicTextFontPath(this));
                    }
                }
            }
        } else if (requestCode == 13 && resultCode == 1) {
            // The save picker returns the folder under filepath and the name under fileName. On
            // success the folder becomes the next default.
            String filePath = data.getExtras().getString("filepath");
            String fileName = data.getExtras().getString("fileName");
            int export_type = data.getExtras().getInt("export_type");

            boolean res = saveSharedPreferencesToFile(new File(filePath, fileName));
            if (res) {
                Toast.makeText(this, R.string.save_preference_successfully, Toast.LENGTH_LONG).show();
                pre.edit().putString(EBDicSettings.KEY_EXPORT_FILE_PREFERENCE_PATH, filePath).commit();
            } else
                Toast.makeText(this, R.string.save_preference_fail, Toast.LENGTH_LONG).show();
        } else if (requestCode == 14 && resultCode == 1) {
            // The restore picker returns the folder under filePath. The restore itself waits for
            // the options dialog.
            String filePath = data.getExtras().getString("filePath");
            String fileName = data.getExtras().getString("fileName");
            ShowExportConfigurationDialog(filePath, fileName);
        }
    }

    /**
     * Returns notebook database names with their last three characters removed, so words.db
     * becomes words. If there are no files, it returns an empty array.
     */
    String[] getNotebookList() {
        File[] flist = EBDic.getDbFileList(this);
        String[] result;
        if (flist == null)
            result = new String[0];
        else {
            result = new String[flist.length];
            for (int i = 0; i < flist.length; i++) {
                int len = flist[i].getName().length();
                result[i] = flist[i].getName().substring(0, len - 3);
            }
        }
        return result;
    }

    /**
     * Counts rows of the download list that are not installed yet. Each row is [kind, name, id,
     * url]: kind n is checked by id against the notebook names, and any other kind against
     * EBDic._options. Each missing row raises its e, s or n counter and the total, while rows of
     * another kind raise only the total. For example, rows e installed, s missing and n missing
     * give 2, with s = 1 and n = 1.
     */
    int calDownloadCount() {
        int count = 0;
        dl_dics_e_count = 0;
        dl_dics_s_count = 0;
        dl_dics_n_count = 0;

        String[] notebooks = getNotebookList();

        for (int i = 0; i < dics_download_urls.size(); i++) {
            boolean exists = false;
            if (dics_download_urls.get(i)[0].equals("n")) {
                for (int j = 0; j < notebooks.length; j++) {
                    if (notebooks[j].equals(dics_download_urls.get(i)[2])) {
                        exists = true;
                        break;
                    }
                }
            } else {
                // With no dictionaries loaded, every non-notebook row counts as missing.
                if (EBDic._options != null) {
                    for (int j = 0; j < EBDic._options.length; j++) {
                        if (EBDic._options[j].equals(dics_download_urls.get(i)[2])) {
                            exists = true;
                            break;
                        }
                    }
                }
            }
            if (exists == false) {
                if (dics_download_urls.get(i)[0].equals("e"))
                    dl_dics_e_count++;
                else if (dics_download_urls.get(i)[0].equals("s"))
                    dl_dics_s_count++;
                else if (dics_download_urls.get(i)[0].equals("n"))
                    dl_dics_n_count++;
                count++;
            }
        }
        return count;
    }

    /**
     * Rotation changes the display height, so an open tab dialog is resized to fit.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustTabsMenuDialogHeight();
    }

    /**
     * Uses the top of the visible window frame when it is positive and
     * useResforStatusAndTitleHeight is false. Otherwise it reads the platform dimension
     * status_bar_height, returning 0 if the lookup fails. With the field at its default of true,
     * the resource value is the one used.
     */
    public int getStatusBarHeight() {
        int statusBar = 0;

        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);
        EBLog.v(TAG, "[getStatusBarHeight] r.top =" + r.top);

        if (r.top > 0 && !useResforStatusAndTitleHeight) statusBar = r.top;
        else {
            try {
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBar = getResources().getDimensionPixelSize(resourceId);
                }
                EBLog.v(TAG, "statusBar height: " + statusBar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return statusBar;
    }

    /**
     * Resizes an open tab dialog to the display height minus the status bar, for example 1920
     * minus 63 gives 1857 pixels. Nothing happens when no dialog is showing.
     */
    void adjustTabsMenuDialogHeight() {
        if (mMenuTabsDialog != null && mMenuTabsDialog.isShowing()) {
            Window window = mMenuTabsDialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics mMetrics = new DisplayMetrics();

            getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

            params.height = mMetrics.heightPixels - getStatusBarHeight();
            params.gravity = Gravity.CENTER;

            window.setAttributes(params);
        }
    }

    Dialog mMenuTabsDialog = null;

    /**
     * Shows three download tabs, EPWING, StarDict and notebooks, in that order. Each tab's arrays
     * are sized from the calDownloadCount counters and filled with the same installed test, so
     * those counters must be current. Tabs for kinds with nothing to download have their indicator
     * hidden, and the first non-empty tab is selected. Picking an item closes the dialog and
     * passes the position to ListMenuClick.
     */
    void ShowTabsDownloadsDialog() {
        mMenuTabsDialog = new Dialog(this);
        mMenuTabsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mMenuTabsDialog.setContentView(R.layout.download_dicts_dialog);
        mMenuTabsDialog.setTitle(R.string.dialog_menu_title);

        mMenuTabsDialog.setCancelable(true);
        mMenuTabsDialog.setCanceledOnTouchOutside(true);

        mMenuTabsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mMenuTabsDialog = null;
            }
        });

        Window window = mMenuTabsDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        DisplayMetrics mMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(mMetrics);

        params.height = mMetrics.heightPixels - getStatusBarHeight();
        params.gravity = Gravity.CENTER;

        window.setAttributes(params);

        TabHost tabHost = (TabHost) mMenuTabsDialog.findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabHost.TabSpec spec1 = tabHost.newTabSpec(getString(R.string.setting_epwing));
        spec1.setIndicator(getString(R.string.setting_epwing));
        spec1.setContent(R.id.epwing_list);
        tabHost.addTab(spec1);

        TabHost.TabSpec spec21 = tabHost.newTabSpec(getString(R.string.setting_stardict));
        spec21.setIndicator(getString(R.string.setting_stardict));
        spec21.setContent(R.id.stardict_list);
        tabHost.addTab(spec21);

        TabHost.TabSpec spec31 = tabHost.newTabSpec(getString(R.string.menu_word));
        spec31.setIndicator(getString(R.string.menu_word));
        spec31.setContent(R.id.notebook_list);
        tabHost.addTab(spec31);

        // Makes sure the first tab that has content becomes the current one.
        boolean has_settab = false;
        if (dl_dics_e_count > 0) {
            // Filled with the same test that calDownloadCount used, so num ends at exactly
            // dl_dics_e_count.
            download_dic_names = new String[dl_dics_e_count];
            download_urls = new String[dl_dics_e_count];

            int num = 0;
            for (int i = 0; i < dics_download_urls.size(); i++) {
                boolean exists = false;
                if (dics_download_urls.get(i)[0].equals("e")) {
                    if (EBDic._options != null) {
                        for (int j = 0; j < EBDic._options.length; j++) {
                            if (EBDic._options[j].equals(dics_download_urls.get(i)[2])) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists == false) {
                        download_dic_names[num] = dics_download_urls.get(i)[1];
                        download_urls[num++] = dics_download_urls.get(i)[3];
                    }
                }
            }

            ListView epwing_ListView = (ListView) mMenuTabsDialog.findViewById(R.id.epwing_list);
            EBDic.HistoryListAdapter<String> epwing_adapter = new EBDic.HistoryListAdapter<String>(this, android.R.layout.simple_list_item_1, download_dic_names);
            epwing_ListView.setAdapter(epwing_adapter);
            epwing_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    mMenuTabsDialog.dismiss();
                    mMenuTabsDialog = null;

                    // Type 0 tells ListMenuClick to read download_dic_names and download_urls.
                    ListMenuClick(0, true, position);
                }
            });

            if (!has_settab) {
                tabHost.setCurrentTabByTag(getString(R.string.setting_epwing));
                has_settab = true;
            }
        } else
            tabHost.getTabWidget().getChildAt(0).setVisibility(View.GONE);

        if (dl_dics_s_count > 0) {
            download_stardict_dic_names = new String[dl_dics_s_count];
            download_stardict_urls = new String[dl_dics_s_count];

            int num2 = 0;
            for (int i = 0; i < dics_download_urls.size(); i++) {
                boolean exists = false;
                if (dics_download_urls.get(i)[0].equals("s")) {
                    if (EBDic._options != null) {
                        for (int j = 0; j < EBDic._options.length; j++) {
                            if (EBDic._options[j].equals(dics_download_urls.get(i)[2])) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists == false) {
                        download_stardict_dic_names[num2] = dics_download_urls.get(i)[1];
                        download_stardict_urls[num2++] = dics_download_urls.get(i)[3];
                    }
                }
            }

            ListView stardict_ListView = (ListView) mMenuTabsDialog.findViewById(R.id.stardict_list);
            EBDic.HistoryListAdapter<String> stardic_adapter = new EBDic.HistoryListAdapter<String>(this, android.R.layout.simple_list_item_1, download_stardict_dic_names);
            stardict_ListView.setAdapter(stardic_adapter);
            stardict_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    mMenuTabsDialog.dismiss();
                    mMenuTabsDialog = null;
                    ListMenuClick(1, true, position);
                }
            });

            if (!has_settab) {
                tabHost.setCurrentTabByTag(getString(R.string.setting_stardict));
                has_settab = true;
            }
        } else
            tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);


        if (dl_dics_n_count > 0) {
            download_notbook_names = new String[dl_dics_n_count];
            download_notbook_urls = new String[dl_dics_n_count];
            // Notebook rows keep the database name in column 2 and the notebook kind in column 1.
            // Dictionary rows instead use column 1 for the display name.
            notebook_types = new String[dl_dics_n_count];

            int num3 = 0;
            String[] notebooks = getNotebookList();

            for (int i = 0; i < dics_download_urls.size(); i++) {
                boolean exists = false;

                if (dics_download_urls.get(i)[0].equals("n")) {
                    for (int j = 0; j < notebooks.length; j++) {
                        if (notebooks[j].equals(dics_download_urls.get(i)[2])) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists == false) {
                        download_notbook_names[num3] = dics_download_urls.get(i)[2];
                        download_notbook_urls[num3] = dics_download_urls.get(i)[3];
                        notebook_types[num3++] = dics_download_urls.get(i)[1];
                    }
                }
            }

            ListView notebook_ListView = (ListView) mMenuTabsDialog.findViewById(R.id.notebook_list);
            EBDic.HistoryListAdapter<String> notebook_adapter = new EBDic.HistoryListAdapter<String>(this, android.R.layout.simple_list_item_1, download_notbook_names);
            notebook_ListView.setAdapter(notebook_adapter);
            notebook_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    mMenuTabsDialog.dismiss();
                    mMenuTabsDialog = null;
                    ListMenuClick(2, true, position);
                }
            });

            if (!has_settab)
                tabHost.setCurrentTabByTag(getString(R.string.menu_word));
        } else
            tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);

        Button dialog_download_tab_cancel_button = (Button) mMenuTabsDialog.findViewById(R.id.dialog_download_tab_cancel_button);
        dialog_download_tab_cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                mMenuTabsDialog.dismiss();
                mMenuTabsDialog = null;
            }
        });

        mMenuTabsDialog.show();
    }

    /**
     * Starts the download or import for the item at position clicked in the arrays of the given
     * tab: 0 EPWING, 1 StarDict, 2 notebook. finishExecute runs only after a successful download;
     * it then closes the screen and asks the listener to rescan the dictionary folder.
     */
    void ListMenuClick(int type, boolean fromTabsDialog, int clicked) {
        Runnable finishExecute = new Runnable() {
            @Override
            public void run() {
                EBDicSettings.this.finish();
                mListener.onSettingsChanged(KEY_DIC_REFRESH_PATH, sdcardEbdicDir);
            }
        };
        if (type == 0) {
            new DownloadFileFromURL(EBDicSettings.this, download_dic_names[clicked], finishExecute).execute(new String[]{download_urls[clicked], download_dic_names[clicked]});
        } else if (type == 1) {
            new DownloadFileFromURL(EBDicSettings.this, download_stardict_dic_names[clicked], finishExecute).execute(new String[]{download_stardict_urls[clicked], download_stardict_dic_names[clicked]});
        } else if (type == 2) {
            handleDownloadNotebook(download_notbook_names[clicked], download_notbook_urls[clicked], notebook_types[clicked]);
        }
    }

    /**
     * Builds the single-list dialog, which is called only when exactly one kind is missing. Arrays
     * are sized by the total count, which then equals that kind's count. When notebooks are
     * missing it takes rows of kind n and names them by id; otherwise it takes all other rows and
     * names them by column 1.
     */
    void showDownloadDicDialog(boolean useSingleDic) {
        download_dic_names = new String[dl_dics_count];
        download_urls = new String[dl_dics_count];

        int num = 0;
        if (dl_dics_n_count > 0) {
            notebook_types = new String[dl_dics_count];
            String[] notebooks = getNotebookList();

            for (int i = 0; i < dics_download_urls.size(); i++) {
                boolean exists = false;

                if (dics_download_urls.get(i)[0].equals("n")) {
                    for (int j = 0; j < notebooks.length; j++) {
                        if (notebooks[j].equals(dics_download_urls.get(i)[2])) {
                            exists = true;
                            break;
                        }
                    }

                    if (exists == false) {
                        download_dic_names[num] = dics_download_urls.get(i)[2];
                        download_urls[num] = dics_download_urls.get(i)[3];
                        notebook_types[num++] = dics_download_urls.get(i)[1];
                    }
                }
            }
        } else {
            for (int i = 0; i < dics_download_urls.size(); i++) {
                boolean exists = false;
                if (!dics_download_urls.get(i)[0].equals("n")) {
                    if (EBDic._options != null) {
                        for (int j = 0; j < EBDic._options.length; j++) {
                            if (EBDic._options[j].equals(dics_download_urls.get(i)[2])) {
                                exists = true;
                                break;
                            }
                        }
                    }
                    if (exists == false) {
                        download_dic_names[num] = dics_download_urls.get(i)[1];
                        download_urls[num++] = dics_download_urls.get(i)[3];
                    }
                }
            }
        }

        String title = getString(R.string.dic_download);
        // The title names the kind, falling back to STARDICT whenever no EPWING entries are
        // counted.
        if (useSingleDic) {
            if (dl_dics_n_count > 0)
                title = getString(R.string.dic_download) + " (" + getString(R.string.menu_word) + ")";
            else
                title = getString(R.string.dic_download) + (dl_dics_e_count > 0 ? " (EPWING)" : " (STARDICT)");
        }

        // No item is preselected (-1). A tap starts the action at once through
        // DialogDownloadDicClickHandler.
        download_dic_index = 0;
        Dialog mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(download_dic_names, -1, new DialogDownloadDicClickHandler())
                .setNegativeButton(R.string.cancel, new DownloadDicDialogButtonClickHandler())
                .create();
        mDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        EBLog.v(TAG, "[onSaveInstanceState]");
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        EBLog.v(TAG, "[onRestoreInstanceState]");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Handles a tap in the single list. It records the index and then either imports the notebook
     * or starts downloading the dictionary, depending on which kind the list was built from.
     */
    public class DialogDownloadDicClickHandler implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            download_dic_index = clicked;

            if (dl_dics_n_count > 0)
                handleDownloadNotebook(download_dic_names[clicked], download_urls[clicked], notebook_types[clicked]);
            else {
                Runnable finishExecute = new Runnable() {
                    @Override
                    public void run() {
                        EBDicSettings.this.finish();
                        mListener.onSettingsChanged(KEY_DIC_REFRESH_PATH, sdcardEbdicDir);
                    }
                };
                new DownloadFileFromURL(EBDicSettings.this, download_dic_names[download_dic_index], finishExecute).execute(new String[]{download_urls[download_dic_index], download_dic_names[download_dic_index]});
            }
        }
    }

    /**
     * Downloads one archive and unpacks it off the UI thread. execute takes the URL and the
     * display name. Type 0 writes to Downloads under the data folder, and type 1 writes to the
     * WordNet stem folder. Progress reaches the UI as string arrays that onProgressUpdate
     * interprets. The cancel button only sets download_cancel, which the loops check between
     * buffers.
     */
    static class DownloadFileFromURL extends AsyncTask<String, String, String> {

        ProgressDialog pDialog;
        String dl_url = null;
        /**
         * Set by the dialog's cancel button on the UI thread and polled by the download and
         * extraction loops.
         */
        boolean download_cancel = false;
        Context ctx;
        Runnable finishExecute;
        int type = 0;
        /**
         * Stays true unless the download, a write or the extraction fails. onPostExecute runs
         * finishExecute only when this is true and no cancel happened.
         */
        boolean success = true;
        String msg;

        public DownloadFileFromURL(Context ctx, String msg, Runnable finishExecute) {
            this.msg = msg;
            this.ctx = ctx;
            this.finishExecute = finishExecute;
        }

        /**
         * The three-argument constructor keeps type 0, the Downloads folder.
         */
        public DownloadFileFromURL(Context ctx, String msg, Runnable finishExecute, int type) {
            this.msg = msg;
            this.ctx = ctx;
            this.finishExecute = finishExecute;
            this.type = type;
        }

        /**
         * Shows a horizontal progress dialog from 0 to 100 that back or outside touches cannot
         * dismiss.
         */
        void showDownloadProcessDialog(String msg) {
            pDialog = new ProgressDialog(ctx);
            pDialog.setMessage(msg);
            pDialog.setTitle(R.string.connecting);
            pDialog.setIndeterminate(false);
            pDialog.setMax(100);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCancelable(false);
            pDialog.setButton(DialogInterface.BUTTON_POSITIVE, ctx.getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the button's own click listener below handles the cancel
                }
            });
            pDialog.setProgress(0);
            pDialog.show();
            // getButton returns the button only once the dialog is shown. Replacing the button's
            // View listener keeps the dialog open on a tap, whereas the DialogInterface listener
            // would have closed it. The dialog stays up, showing the canceling title, until
            // onPostExecute.
            Button mButton = pDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    download_cancel = true;
                    pDialog.setTitle(R.string.canceling);
                }
            });
        }

        /**
         * Runs on the UI thread before doInBackground, so the progress dialog exists before the
         * first progress update arrives.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            EBLog.d("ddl", "onPreExecute = " + msg);

            download_cancel = false;
            showDownloadProcessDialog(msg);
        }

        /**
         * Downloading file in background thread
         */
        @Override
        protected String doInBackground(String... f_urls) {

            // Returns null in every case. The outcome is carried by success and download_cancel,
            // which onPostExecute reads.
            int count;
            // Sends three values: progress 0, the item name as the message, and the connecting
            // title.
            publishProgress("0", msg, ctx.getString(R.string.connecting));
            EBLog.d("ddl", "Downloading msg = " + msg);
            EBLog.d("ddl", "Downloading f_urls[0] = " + f_urls[0]);
            InputStream input = null;
            OutputStream output = null;
            try {
                dl_url = f_urls[0];
                URL url = new URL(f_urls[0]);
                URLConnection conection = url.openConnection();
                conection.setReadTimeout(3000);
                conection.connect();
                // getting file length
                int lenghtOfFile = conection.getContentLength();

                // getContentLength gives -1 when the server sends no length. Progress -1 switches
                // the dialog to indeterminate, and each chunk then reports a byte count instead.
                if (lenghtOfFile <= 0)
                    publishProgress("-1", "", ctx.getString(R.string.downloading));

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(url.openStream(), 8192);
                String dl_path = EBDic.getDataEBDicDir(ctx);

                if (type == 0)
                    dl_path = dl_path + "/Downloads";
                else if (type == 1)
                    dl_path = dl_path + "/" + WordNet.stemdictdir;

                File f = new File(dl_path);
                // mkdir creates only the last level, so the data folder itself must already exist.
                if (!f.exists())
                    f.mkdir();

                String fileName;
                // The file name is the text after the last encoded slash %2F if the URL contains
                // one, and after the last / otherwise. For example, a/b/dict.tar.bz2 gives
                // dict.tar.bz2, with base dict.tar and extension bz2.
                if (dl_url.contains("%2F"))
                    fileName = dl_url.substring(dl_url.lastIndexOf("%2F") + 3, dl_url.length());
                else
                    fileName = dl_url.substring(dl_url.lastIndexOf('/') + 1, dl_url.length());

                EBLog.d("ddl", " fileName=" + fileName);

                // A name without a dot makes substring throw, and the catch below reports that as
                // a failed download.
                String base_name = fileName.substring(0, fileName.lastIndexOf("."));

                String extension_name = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());

                String dl_file = dl_path + File.separator + fileName;
                // Output stream to write file
                output = new FileOutputStream(dl_file);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1 && !download_cancel) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // After this onProgressUpdate will be called
                        int progress = (int) ((total * 100) / lenghtOfFile);

                        if (progress == 100) progress = 99;

                        publishProgress(Integer.toString(progress), "", ctx.getString(R.string.downloading));
                    } else
                        publishProgress(Long.toString(total), "", ctx.getString(R.string.downloading), Long.toString(total));
                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // Extraction is skipped after a cancel. success keeps its value, and the cancel
                // toast is shown instead.
                if (!download_cancel) {
                    publishProgress("", "", ctx.getString(R.string.extracting));

                    if (extension_name.equalsIgnoreCase("zip")) {
                        // Type 0 unpacks into a folder named after the archive; type 1 unpacks
                        // straight into the download folder.
                        success = UnzipFile(dl_file, dl_path, type == 1 ? null : base_name);
                    } else if (extension_name.equalsIgnoreCase("bz2") || extension_name.equalsIgnoreCase("gz")) {
                        String _extension_name = extension_name;
                        success = false;
                        // Only name.tar.bz2 or name.tar.gz is handled. For example, dict.tar.gz
                        // gives base dict.tar and inner extension tar, then dict as both the tar
                        // name and the folder. A plain dict.gz leaves success false.
                        if (base_name.lastIndexOf(".") != -1) {
                            String extension_name2 = base_name.substring(base_name.lastIndexOf(".") + 1, base_name.length());
                            if (extension_name2.equalsIgnoreCase("tar")) {
                                base_name = base_name.substring(0, base_name.lastIndexOf("."));
                                success = UnTarZipFile(dl_file, base_name, dl_path, type == 1 ? null : base_name, _extension_name);
                            }
                        }
                    } else
                        success = false;
                }

                // The downloaded archive is removed in every outcome that reaches this line,
                // including a cancel.
                File df = new File(dl_file);
                if (df.exists()) df.delete();
            } catch (Exception e) {
                EBLog.e("EBDicSettings", "Download exception:" + e.getMessage());
                success = false;
            } finally {
                try {
                    if (output != null) output.close();
                } catch (IOException e) {
                }
                try {
                    if (input != null) input.close();
                } catch (IOException e) {
                }
            }
            EBLog.d("ddl", "end Downloading msg = " + msg);
            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            if (pDialog != null) {
                // Runs on the UI thread. While canceling, only the title changes. Arrays of four
                // or more values carry a byte count shown as kilobytes; otherwise a non-empty
                // first value is a percentage, and a negative one makes the bar indeterminate.
                // Non-empty second and third values replace the message and the title.
                if (download_cancel)
                    pDialog.setTitle(ctx.getString(R.string.canceling));
                else {
                    if (progress.length >= 4) {
                        // Bytes are shown in whole kilobytes, so 3,000,000 bytes gives 2929 KB.
                        int p = Integer.parseInt(progress[0]) / 1024;
                        EBLog.d("ddl", "onProgressUpdate p = " + p);
                        if (android.os.Build.VERSION.SDK_INT >= 11)
                            pDialog.setMessage(new StringBuilder(String.valueOf(msg)).append(" (").append(p).append(" KB)").toString());

                    } else if (progress[0].length() > 0) {
                        int p = Integer.parseInt(progress[0]);
                        if (p >= 0)
                            pDialog.setProgress(p);
                        else {
                            pDialog.setIndeterminate(true);
                            if (android.os.Build.VERSION.SDK_INT >= 11) {
                                // Passing null hides the count and percent text, which has no
                                // meaning without a known maximum.
                                pDialog.setProgressNumberFormat(null);
                                pDialog.setProgressPercentFormat(null);
                            }
                        }
                    }

                    if (progress[1].length() > 0)
                        pDialog.setMessage(progress[1]);

                    if (progress[2].length() > 0)
                        pDialog.setTitle(progress[2]);
                }
            }
        }

        /**
         * After completing background task
         * Dismiss the progress dialog after the file was downloaded
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // The dialog is dismissed first. Then a cancel toast, a failure toast or finishExecute
            // follows, checked in that order, so a canceled download never runs finishExecute.
            EBLog.d("ddl", "onPostExecute = " + msg);
            if (pDialog != null) {
                pDialog.dismiss();
                pDialog = null;
            }
            if (download_cancel)
                Toast.makeText(ctx, new StringBuilder(ctx.getString(R.string.toast_download_cancel)).append(msg).toString(), Toast.LENGTH_LONG).show();
            else if (!success)
                Toast.makeText(ctx, new StringBuilder(ctx.getString(R.string.toast_download_failed)).append(msg).toString(), Toast.LENGTH_LONG).show();
            else if (finishExecute != null)
                finishExecute.run();
        }

        /**
         * Resolves an entry name against the target folder through canonical paths and rejects any
         * that lands outside it. The prefix ends in a separator so a sibling such as dictx does
         * not pass for dict. With base /d/dict, sub/a.txt resolves inside and is returned, while
         * ../a.txt becomes /d/a.txt and throws IOException, which fails the extraction.
         */
        private static File entryFile(String targetDir, String name) throws IOException {
            File base = new File(targetDir).getCanonicalFile();
            File f = new File(base, name).getCanonicalFile();
            String prefix = base.getPath().endsWith(File.separator) ? base.getPath() : base.getPath() + File.separator;
            if (!f.equals(base) && !f.getPath().startsWith(prefix))
                throw new IOException("Entry outside target directory: " + name);
            return f;
        }

        /**
         * Unpacks a .tar.bz2 or .tar.gz in two passes: it first decompresses the archive into a
         * temporary .tar, then copies the .tar's entries into the target folder. The compressed
         * file is deleted after the first pass and the .tar at the end. On cancel or failure the
         * whole target folder is deleted. Returns whether both passes succeeded.
         */
        boolean UnTarZipFile(String file, String baseName, String targetDir, String mainDir, String extension_name) {
            final int BUFFER = 2048;
            boolean success = true;

            String base_path = new File(file).getParent();
            String tarFile;
            // Without mainDir, the .tar sits beside the archive and entries go to targetDir. With
            // mainDir, both move into that subfolder: /x/Downloads/dict.tar.gz with mainDir dict
            // gives /x/Downloads/dict/dict.tar and target /x/Downloads/dict.
            if (mainDir == null)
                tarFile = new StringBuilder(String.valueOf(base_path)).append(File.separator).append(baseName).append(".tar").toString();
            else {
                tarFile = new StringBuilder(String.valueOf(base_path)).append(File.separator).append(mainDir).append(File.separator).append(baseName).append(".tar").toString();
                targetDir = new StringBuilder(String.valueOf(targetDir)).append(File.separator).append(mainDir).toString();
            }

            // The folder must exist before the .tar is written, since with mainDir the .tar lives
            // inside it.
            File tdir = new File(targetDir);
            if (!tdir.exists())
                tdir.mkdirs();

            // first unpack the compressed file into a plain tar file
            FileInputStream fin = null;
            FileOutputStream out = null;
            try {
                if (extension_name.equalsIgnoreCase("bz2")) {
                    fin = new FileInputStream(file);
                    BufferedInputStream in = new BufferedInputStream(fin);
                    out = new FileOutputStream(tarFile);
                    BZip2CompressorInputStream bzIn = new BZip2CompressorInputStream(in);

                    final byte[] buffer = new byte[BUFFER];
                    int n = 0;
                    while (-1 != (n = bzIn.read(buffer))) {
                        // A cancel stops decompression between 2048-byte buffers.
                        if (download_cancel) break;
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    bzIn.close();
                } else if (extension_name.equalsIgnoreCase("gz")) {
                    fin = new FileInputStream(file);
                    BufferedInputStream in = new BufferedInputStream(fin);
                    out = new FileOutputStream(tarFile);

                    GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);

                    final byte[] buffer = new byte[BUFFER];
                    int n = 0;
                    while (-1 != (n = gzIn.read(buffer))) {
                        if (download_cancel) break;
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    gzIn.close();
                }
            } catch (Exception e) {
                EBLog.e("EBDicSettings", "Extract " + "bz2" + " failed:" + file);
                EBLog.e("EBDicSettings", "Extract exception:" + e.getMessage());
                success = false;
            } finally {
                try {
                    if (out != null) out.close();
                } catch (IOException e) {
                }
                try {
                    if (fin != null) fin.close();
                } catch (IOException e) {
                }
            }

            // The downloaded archive is deleted even when decompression failed.
            new File(file).delete();
            if (success) {
                BufferedOutputStream outputStream = null;
                TarArchiveInputStream tarInputStream = null;
                try {
                    tarInputStream = new TarArchiveInputStream(new FileInputStream(tarFile));
                    TarArchiveEntry entry = null;
                    while ((entry = tarInputStream.getNextTarEntry()) != null) {
                        // A cancel stops before the next entry, and the inner loop also checks it
                        // after each buffer.
                        if (download_cancel) break;
                        EBLog.e("EBDicSettings", "Extract entry Name:" + entry.getName());
                        if (!entry.isDirectory()) {
                            final byte[] buffer = new byte[BUFFER];
                            // entryFile throws for names that resolve outside targetDir, which
                            // ends the pass with success false.
                            outputStream = new BufferedOutputStream(new FileOutputStream(entryFile(targetDir, entry.getName())), BUFFER);
                            int count = 0;
                            while ((count = tarInputStream.read(buffer, 0, BUFFER)) > 0) {
                                outputStream.write(buffer, 0, count);
                                if (download_cancel) break;
                            }
                            outputStream.flush();
                            outputStream.close();
                            outputStream = null;
                        } else {
                            File dir = entryFile(targetDir, entry.getName());
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                        }
                    }
                } catch (Exception e) {
                    EBLog.e("EBDicSettings", "Extract " + "tar" + " failed:" + file);
                    EBLog.e("EBDicSettings", "Extract exception:" + e.getMessage());
                    success = false;
                } finally {
                    try {
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                        if (tarInputStream != null) {
                            tarInputStream.close();
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // A cancel or failure removes targetDir with all its contents. Without mainDir, that
            // is the download folder the caller passed in.
            if (download_cancel || !success) if (targetDir != null)
                EBDicSettings.deleteDirectory(new File(targetDir));

            // The temporary .tar is removed in every case.
            new File(tarFile).delete();
            return success;
        }

        /**
         * Unpacks a zip entry by entry into targetDir, or into its mainDir subfolder when one is
         * given. On cancel or failure the target folder is deleted, and the zip is deleted at the
         * end either way. Returns false when opening, reading or writing throws.
         */
        boolean UnzipFile(String file, String targetDir, String mainDir) {
            final int BUFFER = 2048;
            boolean success = true;

            if (mainDir != null) targetDir = new StringBuilder(String.valueOf(targetDir)).append(File.separator).append(mainDir).toString();

            File tdir = new File(targetDir);
            if (!tdir.exists()) tdir.mkdirs();

            BufferedOutputStream dest = null;
            BufferedInputStream is = null;
            ZipFile zipfile = null;
            try {
                zipfile = new ZipFile(file);
                Enumeration e = zipfile.entries();
                // Checked before each entry and after each buffer, so a cancel leaves at most one
                // partial file, which the cleanup below removes along with the folder.
                while (e.hasMoreElements() && !download_cancel) {
                    ZipEntry entry = (ZipEntry) e.nextElement();
                    EBLog.e("EBDicSettings", "Extracting: " + entry);
                    if (!entry.isDirectory()) {
                        is = new BufferedInputStream(zipfile.getInputStream(entry));
                        int count = 0;
                        final byte[] data = new byte[BUFFER];
                        FileOutputStream fos = new FileOutputStream(entryFile(targetDir, entry.getName()));
                        dest = new BufferedOutputStream(fos, BUFFER);
                        while ((count = is.read(data, 0, BUFFER)) != -1) {
                            dest.write(data, 0, count);
                            if (download_cancel) break;
                        }
                        dest.flush();
                        dest.close();
                        dest = null;

                        is.close();
                        is = null;
                    } else {
                        File dir = entryFile(targetDir, entry.getName());
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                    }
                }
            } catch (Exception e) {
                EBLog.e("EBDicSettings", "Extract failed:" + file);
                EBLog.e("EBDicSettings", "Extract exception:" + e.getMessage());
                success = false;
            } finally {
                try {
                    if (dest != null) {
                        dest.flush();
                        dest.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                    if (zipfile != null) {
                        zipfile.close();
                    }
                } catch (Exception e) {
                }
            }

            if (download_cancel || !success)
                if (targetDir != null)
                    EBDicSettings.deleteDirectory(new File(targetDir));

            new File(file).delete();
            return success;
        }
    }

    /**
     * Download state shared between the dialogs and their handlers. It holds name and URL arrays
     * per kind, filled when a dialog is built and indexed by the tapped position, plus the
     * counters from calDownloadCount.
     */
    int download_dic_index = 0;
    String[] download_urls = null;
    String[] download_dic_names = null;

    String[] download_stardict_urls = null;
    String[] download_stardict_dic_names = null;

    String[] download_notbook_urls = null;
    String[] download_notbook_names = null;
    String[] notebook_types = null;
    int dl_dics_count = 0;
    int dl_dics_e_count = 0;
    int dl_dics_s_count = 0;
    int dl_dics_n_count = 0;
    /**
     * Rows of the download asset, each [kind, name, id, url], filled once in onCreate.
     */
    List<String[]> dics_download_urls = new ArrayList<String[]>();

    /**
     * Fills the list from the asset downloadDicts.txt, read as UTF-8 tab-separated lines. Lines
     * starting with # and blank lines are skipped. Rows of three fields or fewer get an empty id
     * inserted, so e, Name, url becomes [e, Name, empty, url]. The list is cleared first, so each
     * call starts over; on an error the method logs it and keeps the rows read so far.
     */
    public static void readDownloadDictsData(Context ctx, List<String[]> _dics_download_urls) {
        _dics_download_urls.clear();
        InputStream is = null;

        BufferedReader br;
        EBLog.d("dl", "readWebSearchData");

        try {
            is = ctx.getAssets().open("downloadDicts.txt");

            br = new BufferedReader(new InputStreamReader(is, "utf8"));


            String line = br.readLine();

            int count = 0;
            while (line != null) {
                EBLog.d("site", "line=" + line);
                if (line.startsWith("#")) {
                    line = br.readLine();
                    continue;
                }

                // lines marked with '*' are only used when tnw_flag is 1
                if (line.startsWith("*") && EBDic.tnw_flag == 0) {
                    line = br.readLine();
                    continue;
                } else if (line.startsWith("*") && EBDic.tnw_flag == 1)
                    line = line.substring(1);

                if (line.trim().length() <= 0) {
                    line = br.readLine();
                    continue;
                }

                count++;
                // Rows with four or more fields are kept exactly as split.
                String[] _data = line.split("\t");
                String[] data;
                if (_data.length <= 3) {
                    data = new String[4];
                    data[0] = _data[0];
                    data[1] = _data[1];
                    data[2] = "";
                    data[3] = _data[2];
                } else data = _data;

                _dics_download_urls.add(data);
                line = br.readLine();
            }
            if (br != null)
                br.close();
        } catch (Exception e) {
            EBLog.d("dl", "error");

            EBLog.d("dl", e.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The positive button starts the selected download, and the negative one only closes the
     * dialog. The index comes from download_dic_index, set by the last tap.
     */
    public class DownloadDicDialogButtonClickHandler implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    Runnable finishExecute = new Runnable() {
                        @Override
                        public void run() {
                            EBDicSettings.this.finish();
                            mListener.onSettingsChanged(KEY_DIC_REFRESH_PATH, sdcardEbdicDir);
                        }
                    };
                    new DownloadFileFromURL(EBDicSettings.this, download_dic_names[download_dic_index], finishExecute).execute(new String[]{download_urls[download_dic_index], download_dic_names[download_dic_index]});
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    }

    Dialog mReStartDialog = null;

    /**
     * Shows a dialog that cannot be canceled and closes the settings screen on OK. Any earlier
     * instance is dismissed first.
     */
    void ShowReStartDialog() {
        if (mReStartDialog != null && mReStartDialog.isShowing()) mReStartDialog.dismiss();

        mReStartDialog = new AlertDialog.Builder(EBDicSettings.this)
                .setCancelable(false)
                .setTitle(R.string.dialog_restart_title)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int clicked) {
                                switch (clicked) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        dialog.dismiss();

                                        EBDicSettings.this.finish();
                                        break;
                                }
                            }
                        }).create();

        EBLog.v(TAG, "show restart dialog");

        mReStartDialog.show();
    }

    /**
     * Both buttons only dismiss the dialog.
     */
    public class ConfirmAboutDialogButtonClickHandler implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {

                case DialogInterface.BUTTON_POSITIVE:
                    dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Shows the About dialog with a license notice rendered from HTML through EBDic.imgGetter.
     * LinkMovementMethod makes its links clickable.
     */
    void ShowAbout() {
        String msg = "";

        msg = "This program is based on EB Library 4.4.3.<br><!--Web service uses <a href='http://www.jqwidgets.com/'>jQWidgets</a> which is not free for commercial use.<br>-->The copyright of EB Library 4.4.3  is as follows :<br><br>";

        // Each line ends in <br> because Html.fromHtml collapses plain line breaks.
        String eb_library_copyright = "Copyright (c) 1997-2006  Haruto Sample<br><br>" +
                "Redistribution and use in source and binary forms, with or without<br>" +
                "modification, are permitted provided that the following conditions<br>" +
                "are met:<br>" +
                "1. Redistributions of source code must retain the above copyright<br>" +
                "   notice, this list of conditions and the following disclaimer.<br>" +
                "2. Redistributions in binary form must reproduce the above copyright<br>" +
                "   notice, this list of conditions and the following disclaimer in the<br>" +
                "   documentation and/or other materials provided with the distribution.<br>" +
                "3. Neither the name of the project nor the names of its contributors<br>" +
                "   may be used to endorse or promote products derived from this software<br>" +
                "   without specific prior written permission.<br><br>" +
                "THIS SOFTWARE IS PROVIDED BY THE PROJECT AND CONTRIBUTORS ``AS IS'' AND<br>" +
                "ANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE<br>" +
                "IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE<br>" +
                "ARE DISCLAIMED.  IN NO EVENT SHALL THE PROJECT OR CONTRIBUTORS BE LIABLE<br>" +
                "FOR ANY DIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL<br>" +
                "DAMAGES (INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS<br>" +
                "OR SERVICES; LOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION)<br>" +
                "HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT<br>" +
                "LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY<br>" +
                "OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF<br>" +
                "SUCH DAMAGE.";
        msg += eb_library_copyright;

        Dialog aboutDialog = null;
        View view = LayoutInflater.from(this).inflate(R.layout.copyright_view, null);
        TextView textview = (TextView) view.findViewById(R.id.copyright_msg);
        textview.setMovementMethod(LinkMovementMethod.getInstance());

        // The image getter has to be configured before fromHtml, which calls it for every img tag
        // while parsing.
        EBDic.imgGetter.setSettings(ListfontSize, FontImageAlgorithm, EBDic.img_storage, this);

        textview.setText(Html.fromHtml(msg, EBDic.imgGetter, null));


        if (aboutDialog != null && aboutDialog.isShowing()) {
            aboutDialog.dismiss();
        }

        aboutDialog = new AlertDialog.Builder(EBDicSettings.this)
                .setTitle("About")
                .setView(view)
                .setPositiveButton(R.string.ok, new
                        ConfirmAboutDialogButtonClickHandler())
                .create();

        aboutDialog.show();
    }

    /**
     * Shared between the worker thread and the UI. The progress dialog's cancel button sets the
     * flag, the import loops check it, and executeImportWordsFinsh reads the count.
     */
    boolean stop_process_db_op = false;
    int process_db_count = 0;

    /**
     * Opens the port editor on the shared settings_port layout. The same portEdit and
     * portEditDialog fields also serve the remote URL editor, so opening one closes the other.
     */
    protected void ShowPortEditDialog() {
        if (portEditDialog != null && portEditDialog.isShowing())
            portEditDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.settings_port, null);
        builder.setView(layout);

        portEdit = (EditText) layout.findViewById(R.id.service_port_edit);
        portEdit.setText(Integer.toString(WebHttpServerUI.__SERVER_PORT),
                TextView.BufferType.NORMAL);
        portEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        builder.setTitle(R.string.service_port);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogButtonClickHandler());
        builder.setNegativeButton(R.string.cancel, new DialogButtonClickHandler());
        portEditDialog = builder.create();
        portEditDialog.show();

    }

    /**
     * Set by whichever editor dialog was opened last; the button handlers read the typed text from
     * here.
     */
    EditText portEdit = null;
    Dialog portEditDialog = null;

    /**
     * Reuses the port layout for the remote device URL. The field starts from the saved value, or
     * from the bare prefix, with the cursor at the end.
     */
    protected void ShowRemoteDeviceUrlEditDialog() {
        if (portEditDialog != null && portEditDialog.isShowing())
            portEditDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.settings_port, null);
        builder.setView(layout);

        portEdit = (EditText) layout.findViewById(R.id.service_port_edit);
        String url = pre.getString(KEY_REMOTE_DEVICE_URL, "http://");
        portEdit.setText(url, TextView.BufferType.NORMAL);
        portEdit.setSelection(portEdit.getText().length());
        portEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        builder.setTitle(R.string.remote_deivce_url);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogRemoteUrlButtonClickHandler());
        builder.setNegativeButton(R.string.cancel, new DialogRemoteUrlButtonClickHandler());
        portEditDialog = builder.create();
        portEditDialog.show();

    }

    /**
     * OK commits the trimmed text and shows it as the summary. Cancel only closes the dialog.
     */
    public class DialogRemoteUrlButtonClickHandler implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE: {
                    String url = portEdit.getText().toString().trim();
                    SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(EBDicSettings.this);
                    pre.edit().putString(EBDicSettings.KEY_REMOTE_DEVICE_URL, url).commit();
                    mRemoteDeviceUrl.setSummary(url);

                    dialog.dismiss();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    //cancel
                    dialog.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * OK stores a non-empty port under the web server's port key and in the server class's static,
     * then shows a toast asking for a service restart; an empty field only shows a toast. Cancel
     * closes the dialog and also clears mExportConfigurationDialog, because the restore dialog
     * uses this handler for its cancel button.
     */
    public class DialogButtonClickHandler implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE: {
                    String port = portEdit.getText().toString().trim();
                    if (port.length() > 0) {
                        int port_value = Integer.parseInt(port);
                        SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(EBDicSettings.this);
                        pre.edit().putInt("com.drareza.webserver.port", port_value).commit();
                        WebHttpServerUI.__SERVER_PORT = port_value;
                        mServicePort.setSummary(Integer.toString(WebHttpServerUI.__SERVER_PORT));
                        Toast.makeText(EBDicSettings.this, R.string.toast_restart_service, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(EBDicSettings.this, R.string.toast_input_is_empty, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    //cancel
                    dialog.dismiss();
                    mExportConfigurationDialog = null;
                    break;
                }
            }
        }
    }

    /**
     * Asks to confirm a rescan of the current dictionary folder, which is shown as the message.
     */
    void ShowRefreshDicPath() {
        Dialog aboutDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dic_refresh_path)
                .setMessage(sdcardEbdicDir)
                .setPositiveButton(R.string.yes,
                        new DialogRefreshPathButtonClickHandler())
                .setNegativeButton(R.string.no,
                        new DialogRefreshPathButtonClickHandler()).create();

        aboutDialog.show();
    }

    /**
     * Yes closes the screen and hands the current folder to the listener under the refresh key.
     */
    public class DialogRefreshPathButtonClickHandler implements
            DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
                case DialogInterface.BUTTON_POSITIVE: {
                    dialog.dismiss();
                    EBDicSettings.this.finish();
                    mListener.onSettingsChanged(KEY_DIC_REFRESH_PATH, sdcardEbdicDir);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE: {
                    //cancel
                    dialog.dismiss();
                    break;
                }
            }
        }
    }

    /**
     * Only bundled notebook lists, whose path starts with notebooks/, are imported. The kind code
     * maps to an import type: wd to -3, ww to -4, wj to -5, and anything else to -1. A wj row
     * therefore becomes type -5.
     */
    void handleDownloadNotebook(String name, String url, String s_type) {

        if (url.startsWith("notebooks/")) {
            int type = -1;
            if (s_type.equals("wd"))
                type = -3;
            if (s_type.equals("ww"))
                type = -4;
            if (s_type.equals("wj"))
                type = -5;

            showImportWordsProcess(type, name, url);
        }
    }

    /**
     * Lists at least this long are imported on a worker thread. The same number is the batch size
     * for multi-row inserts.
     */
    static final int IMPORT_WORDS_UNIT_MAX = 50;
    DbAdapter import_dbHelper = null;

    /**
     * Reads the bundled list into rows of strings, shuffling lists whose database name starts with
     * the prefix checked below, then imports them. Lists of 50 rows or more go through
     * threadProcessDBopHandle with a progress dialog. Smaller lists are imported and finished
     * right here on the UI thread, so 30 rows run inline and 120 rows run on the worker.
     */
    void showImportWordsProcess(int type, String db_name, String url) {

        List<String[]> wordList = new ArrayList<String[]>();
        if (type == -1 || type == -3 || type == -4 || type == -5) {
            InputStream is = null;

            try {
                is = this.getAssets().open(url);
                EBDic.readImportWordsData(this, wordList, is, type);
                if (db_name.startsWith("JLPT_N"))
                    Collections.shuffle(wordList);
            } catch (Exception e) {
                EBLog.d(TAG, e.getMessage());
                // A read failure abandons the import with nothing but a log entry.
                return;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        // The anonymous runnables capture wordList, db_name and type, which are never reassigned
        // and so count as effectively final.
        Runnable execute = new Runnable() {
            public void run() {
                Runnable importWordsRun = new Runnable() {
                    public void run() {
                        executeImportWords(wordList, db_name, type);
                    }
                };

                Runnable importWordsFinish = new Runnable() {
                    public void run() {
                        executeImportWordsFinsh(db_name, type);
                    }
                };

                threadProcessDBopHandle(R.string.menu_import, importWordsRun, importWordsFinish);
            }
        };

        // large lists are imported on a worker thread with a progress dialog
        if (wordList.size() >= IMPORT_WORDS_UNIT_MAX)
            execute.run();
        else {
            executeImportWords(wordList, db_name, type);
            executeImportWordsFinsh(db_name, type);
        }
    }

    /**
     * Opens or creates <db_name>.db and inserts the rows. Type -3 inserts one row at a time, with
     * its second column as note content; every other type goes through createSearchWords in
     * batches of 50. Successful inserts add to process_db_count, and the loops stop early once
     * stop_process_db_op is set. If opening fails, import_dbHelper is left null and nothing is
     * counted.
     */
    void executeImportWords(List<String[]> words, String db_name, int type) {
        import_dbHelper = new DbAdapter(this);
        try {
            import_dbHelper.open(db_name + ".db");
        } catch (SQLiteException e) {
            EBLog.e(TAG, "SQLiteException : " + e.getMessage());
            import_dbHelper.close();
            import_dbHelper = null;
            return;
        }

        int total = words.size();
        boolean use_multi_insert = true;
        if (type == -3) use_multi_insert = false;

        if (!use_multi_insert) {
            for (int i = 0; i < total; i++) {
                if (stop_process_db_op) break;

                if (type == -1 || type == -4) {
                    String dicname = getString(R.string.search_word);
                    String keyword = words.get(i)[0].trim();
                    int page = -3;
                    int offset = -1;
                    // The stored word is HTML-like: the dictionary name in the keyword color, then
                    // the keyword, then a ref marker page:offset:-1. Here page -3 and offset -1
                    // give <ref -3:-1:-1>.
                    String word = "<font color=#" + Integer.toHexString(EBDic.KEYWORD_COLOR) + "> " + dicname + " </font> " + keyword + "<ref " + page + ":" + offset + ":" + -1 + ">";
                    String extra = "";
                    long res = import_dbHelper.createSearchWord(word, page, offset, dicname, keyword, extra, false, true);
                    if (res >= 0)
                        process_db_count++;
                } else if (type == -3) {
                    String dicname = getString(R.string.custom_word_title);
                    String keyword = words.get(i)[0].trim();
                    int page = -2;
                    int offset = -1;
                    // Custom words are stored with page -2, whereas search words use -3.
                    String word = "<font color=#" + Integer.toHexString(EBDic.KEYWORD_COLOR) + "> " + dicname + " </font> " + keyword + "<ref " + page + ":" + offset + ":" + -1 + ">";
                    // The second column becomes encoded note content, stored in the extra field as
                    // content=<encoded text>.
                    String content = EBDic.encodeNote(words.get(i)[1]);
                    String extra = "content" + "=" + content;
                    long res = import_dbHelper.create(word, page, offset, dicname, keyword, extra, true);
                    if (res >= 0)
                        process_db_count++;
                }
            }
        } else {
            // Rows are split into batches of 50, so 120 rows give three passes: [0,50), [50,100)
            // and [100,120). An exact multiple such as 100 also gives three passes, the last with
            // start equal to end and an empty list.
            int times = total / IMPORT_WORDS_UNIT_MAX + 1;
            for (int i = 0; i < times; i++) {
                if (stop_process_db_op) break;

                int start_index = i * IMPORT_WORDS_UNIT_MAX;
                int end_index = (i + 1) * IMPORT_WORDS_UNIT_MAX;

                if (end_index >= words.size())
                    end_index = words.size();

                List<String> unit_words = new ArrayList<String>();
                List<String> unit_extras = new ArrayList<String>();

                for (int j = start_index; j < end_index; j++) {
                    unit_words.add(words.get(j)[0]);

                    // Only type -5 carries a second column, trimmed, as each word's extra. A null
                    // second value becomes an empty string.
                    if (type == -5 && words.get(j).length > 1) {
                        if (words.get(j)[1] != null)
                            unit_extras.add(words.get(j)[1].trim());
                        else
                            unit_extras.add("");
                    }
                }
                // Other types pass null for the extras.
                if (type != -5)
                    unit_extras = null;

                // The returned count of created rows is added to the total that the finish step
                // reads.
                long count = import_dbHelper.createSearchWords(unit_words, getString(R.string.search_word), EBDic.KEYWORD_COLOR, EBDic.note_tag_mode, unit_extras, true);
                process_db_count += count;
            }
        }
    }

    /**
     * Runs on the UI thread after the import. If any row was inserted, it toasts, closes the
     * database, notifies the server, makes the new notebook current and closes the screen.
     * Otherwise it only closes the database, if one is open.
     */
    void executeImportWordsFinsh(String db_name, int type) {
        if (process_db_count > 0) {
            Toast.makeText(EBDicSettings.this, R.string.toast_import_successfully, Toast.LENGTH_SHORT).show();

            import_dbHelper.close();
            import_dbHelper = null;
            notifyServer("cmd_db_name_change", 1);
            notifyServer("cmd_notebook_db_change", 0);
            SetCurrentDB(db_name + ".db");
            EBDicSettings.this.finish();
        } else if (import_dbHelper != null) {
            import_dbHelper.close();
            import_dbHelper = null;
        }
    }

    /**
     * Switches the current notebook. It persists database_file, raises the server's change flags,
     * and broadcasts, both in the ebdic category, the notebook change and a type 3 request to
     * close the custom word editor. It then sends the server a database name change.
     */
    void SetCurrentDB(String db_name) {
        pre.edit().putString("database_file", db_name).commit();
        IWebHttpServer.ui_search_notebook_db_change = true;

        Intent i = new Intent("com.drareza.ebdic.setNotebookDb");
        i.addCategory("ebdic");
        sendBroadcast(i);

        Intent iClose = new Intent("com.drareza.ebdic.checkCloseEditCustomWordActivity");
        iClose.addCategory("ebdic");
        iClose.putExtra("type", 3);
        sendBroadcast(iClose);
        IWebHttpServer.ui_check_close_custom_word_activity = true;

        notifyServer("cmd_db_name_change", 0);
    }

    /**
     * Sends a command to the web server service as a startService intent. The value is widened to
     * long, so the receiver must read it as a long extra.
     */
    void notifyServer(String cmd, int value) {
        Intent intent = new Intent(this, IWebHttpServer.class);
        intent.setAction("com.drareza.webserver.servicecommand");
        intent.putExtra("command", cmd);
        intent.putExtra("command_value", (long) value);

        this.startService(intent);
    }

    public static Thread thread_db_operation = null;
    private ProgressDialog m_ProgressDialog = null;

    /**
     * Runs executeRun on a new thread while a progress dialog is shown, then runs finishRun on the
     * UI thread before dismissing the dialog. The stop flag and the count are reset first so a
     * previous run does not carry over. thread_db_operation is cleared on the worker just before
     * the finish is posted.
     */
    void threadProcessDBopHandle(int rsId, Runnable executeRun, Runnable finishRun) {
        stop_process_db_op = false;
        process_db_count = 0;

        m_ProgressDialog = new ProgressDialog(this);
        m_ProgressDialog.setMessage(getText(R.string.title_processing));
        m_ProgressDialog.setCancelable(false);
        m_ProgressDialog.setTitle(rsId);
        // Cancel sets the stop flag, and the button also closes the dialog. The import loop stops
        // at its next check, and the finish step still runs with the count reached so far.
        m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stop_process_db_op = true;
                    }
                });

        final Runnable onFinsh = new Runnable() {
            public void run() {
                finishRun.run();

                if (m_ProgressDialog != null) {
                    m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }
            }
        };

        Runnable runThread = new Runnable() {
            public void run() {
                executeRun.run();
                thread_db_operation = null;
                runOnUiThread(onFinsh);
            }
        };

        thread_db_operation = new Thread(null, runThread, "db operation");

        m_ProgressDialog.show();
        thread_db_operation.start();
    }

    /**
     * Asks the running service to close its capture window, but only when the service is running
     * and reports the window as shown.
     */
    void closeCaptureWindow(Context context) {
        boolean isServiceRunning = EBDic.isServiceRunning(context);
        if (isServiceRunning && IWebHttpServer.isShowCaptureWindow()) {
            Intent intent = new Intent(context, IWebHttpServer.class);
            intent.setAction("com.drareza.webserver.servicecommand");
            intent.putExtra("command", "cmd_close_capture_window");
            context.startService(intent);
        }
    }

    /**
     * Returns the external storage directory as a string, or null when storage is not mounted.
     */
    static public String getSDCardPath() {
        String SDCardPath = null;
        boolean SDCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);

        EBLog.v(TAG, "getSDCardPath()");

        if (SDCardExist) {

            File SDCardFolder = Environment.getExternalStorageDirectory();

            EBLog.v(TAG, "getSDCardPath()::SDCardFolder=" + SDCardFolder.toString());

            SDCardPath = SDCardFolder.toString();
        }

        return SDCardPath;
    }

    public static void setOnSettingsChangedListener(OnSettingsChangedListener listener) {
        mListener = listener;

    }

    /**
     * Deletes a folder tree depth-first, files before their folder. Failures on children are
     * ignored; the result is whether the top entry itself was deleted, which is false when it did
     * not exist.
     */
    static public boolean deleteDirectory(File directory) {
        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        return (directory.delete());
    }

    /**
     * Each branch converts the new value for its key, stores it in the matching static, refreshes
     * the summary and usually reports it to mListener. Every path returns true.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object objValue) {

        final String key = preference.getKey();

        EBLog.v(TAG, "[onPreferenceChange] key = " + key);
        if (KEY_PLAY_SOUND.equals(key)) {
            String value = (String) objValue;
            if (value.equals(settings_yes_no[0])) {
                EBDic.use_play_sound = true;
                mSoundJp.setSummary(EBDicSettings.AutoCompleteHistorys[0]);
            } else {
                EBDic.use_play_sound = false;
                mSoundJp.setSummary(EBDicSettings.AutoCompleteHistorys[1]);
            }
        } else if (KEY_FONT_SIZE.equals(key)) {
            // List values arrive as strings; the int is parsed from the same text the summary then
            // shows.
            fontSize = Integer.parseInt((String) objValue);
            EBLog.v(TAG, "Font size is " + objValue);
            mListener.onSettingsChanged(KEY_FONT_SIZE, objValue);
            mFontSize.setSummary((String) objValue);
        } else if (KEY_LIST_FONT_SIZE.equals(key)) {
            ListfontSize = Integer.parseInt((String) objValue);
            EBLog.v(TAG, "List Font size is " + objValue);
            mListener.onSettingsChanged(KEY_LIST_FONT_SIZE, objValue);
            mListFontSize.setSummary((String) objValue);
        } else if (KEY_LIST_VIEW_SIZE.equals(key)) {
            ListViewSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_LIST_VIEW_SIZE, objValue);
            mListViewSize.setSummary((String) objValue);
        } else if (KEY_LIST_AUTO_SEARCH_VIEW_SIZE.equals(key)) {
            ListAutoSearchViewSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_LIST_AUTO_SEARCH_VIEW_SIZE, objValue);
            mListAutoSearchViewSize.setSummary((String) objValue);
        } else if (KEY_TEXT_VIEW_SIZE.equals(key)) {
            TextViewSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_TEXT_VIEW_SIZE, objValue);
            mTextViewSize.setSummary((String) objValue);
        } else if (KEY_MULTILIST_MIN_SIZE.equals(key)) {
            MultiListMinSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_MULTILIST_MIN_SIZE, objValue);
            mMultiListMinSize.setSummary((String) objValue);
        } else if (KEY_TEXT_LINE_HEIGHT.equals(key)) {
            TextLineHeight = Double.parseDouble((String) objValue);
            mListener.onSettingsChanged(KEY_TEXT_LINE_HEIGHT, objValue);
            mTextLineHeight.setSummary((String) objValue);
        } else if (KEY_LANDSCAPE_LIST_WIDTH_RATIO.equals(key)) {
            landScapeListWidthRatio = Double.parseDouble((String) objValue);
            mListener.onSettingsChanged(KEY_LANDSCAPE_LIST_WIDTH_RATIO, objValue);
            mLandscapeListWidthRatio.setSummary((String) objValue);
        } else if (KEY_LINK_DECORATION.equals(key)) {
            LinkDecoration = Integer.parseInt((String) objValue);
            mlLinkDecoration.setSummary(linkDecorations[LinkDecoration]);
        } else if (KEY_WEB_SEARCH_METHOD.equals(key)) {
            // Ticked maps to 0 and unticked to 1. Unticking therefore stores settings_yes_no[1]
            // and reports the same string.
            boolean value = (Boolean) objValue;

            if (value) WebSearchMethod = 0;
            else WebSearchMethod = 1;

            pre.edit().putString(KEY_WEB_SEARCH_METHOD, settings_yes_no[WebSearchMethod]).commit();

            mListener.onSettingsChanged(KEY_WEB_SEARCH_METHOD, settings_yes_no[WebSearchMethod]);
            return true;
        } else if (KEY_WEB_SEARCH_AUTO_LOAD.equals(key)) {
            boolean value = (Boolean) objValue;
            if (value) WebSearchAutoLoad = 0;
            else WebSearchAutoLoad = 1;
            pre.edit().putString(KEY_WEB_SEARCH_AUTO_LOAD, settings_yes_no[WebSearchAutoLoad]).commit();

            mListener.onSettingsChanged(KEY_WEB_SEARCH_AUTO_LOAD, settings_yes_no[WebSearchAutoLoad]);
            return true;
        } else if (KEY_SHARE_SEND_TARGET.equals(key)) {
            String value = (String) objValue;
            int shareSendTarget_value = 0;
            if (value.equals(settings_share_send_target[1]))
                shareSendTarget_value = 1;
            mShareSendTarget.setSummary(ShareSendTargets[shareSendTarget_value]);
        } else if (KEY_SETTINGS_SPLIT_SCREEN_MODE.equals(key)) {
            // Only forwarded; no static here tracks split mode.
            mListener.onSettingsChanged(KEY_SETTINGS_SPLIT_SCREEN_MODE, objValue);

            return true;
        } else if (KEY_NOTEBOOK_SWIPE_GESTURE.equals(key)) {
            EBDic.use_viewpager_notebook = (Boolean) objValue;
            mListener.onSettingsChanged(KEY_NOTEBOOK_SWIPE_GESTURE, objValue);
        } else if (KEY_INDICATOR_USE.equals(key)) {
            // Reported only when the value differs from EBDic.use_indicator, which this branch
            // does not update itself.
            boolean old_value = EBDic.use_indicator;
            boolean new_value = (Boolean) objValue;
            if (new_value != old_value)
                mListener.onSettingsChanged(KEY_INDICATOR_USE, objValue);
        } else if (KEY_PLAY_SOUND_JAPANESE.equals(key)) {
            if ("no".equals((String) objValue))
                EBDic.play_sound_jp_dic_dir = null;
            else
                EBDic.play_sound_jp_dic_dir = (String) objValue;

            int index = -1;
            EBLog.d("EBDicSettings", "EBDic.play_sound_jp_dic_dir=" + (String) objValue);

            // The chosen folder is looked up in dir_dics to find its display name in dics. With no
            // match, for example the value no, the no label is shown.
            for (int i = 0; i < dir_dics.length; i++) {
                if (dir_dics[i].equals((String) objValue)) {
                    index = i;
                    break;
                }
            }
            String name = getString(R.string.no);
            if (index != -1) name = dics[index];

            mSoundJp.setSummary(name);

            return true;
        } else if (KEY_PLAY_SOUND_ENGLISH.equals(key)) {
            if ("no".equals((String) objValue))
                EBDic.play_sound_eng_dic_dir = null;
            else
                EBDic.play_sound_eng_dic_dir = (String) objValue;
            int index = -1;
            for (int i = 0; i < dir_dics.length; i++) {
                if (dir_dics[i].equals((String) objValue)) {
                    index = i;
                    break;
                }
            }
            String name = getString(R.string.no);
            if (index != -1) name = dics[index];

            mSoundEng.setSummary(name);

            return true;
        } else if (KEY_ORIENTATION.equals(key)) {
            // Finds the position of the chosen value. Without a break the last match wins, and no
            // match leaves orientation as it was.
            for (int i = 0; i < settings_searchOrientation.length; i++) {
                if (settings_searchOrientation[i].equals((String) objValue))
                    orientation = i;
            }


            EBLog.v(TAG, "orientation is " + objValue + "(" + Integer.toString(orientation) + ")");
            mListener.onSettingsChanged(KEY_ORIENTATION, objValue);

            if (orientation == 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            } else if (orientation == 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            } else if (orientation == 2) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else if (orientation == 3) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            mOrientation.setSummary(searchOrientation[orientation]);
            return true;
        } else if (KEY_LIST_APPEARANCE.equals(key)) {
            for (int i = 0; i < settings_list_appearance.length; i++) {
                if (settings_list_appearance[i].equals((String) objValue))
                    ListAppearance = i;
            }

            EBLog.v(TAG, "list appearance is " + objValue + "(" + Integer.toString(ListAppearance) + ")");
            mListener.onSettingsChanged(KEY_LIST_APPEARANCE, objValue);
            mListAppearance.setSummary(searchListAppearance[ListAppearance]);
            return true;
        } else if (KEY_DIC_DIR_PATH.equals(key)) {
            String value = (String) objValue;
            File fh = new File(value);

            // A new, existing directory is reported and the screen closes. The same folder or a
            // missing path is ignored.
            if (!value.equals(sdcardEbdicDir) && fh.exists() && fh.isDirectory()) {
                EBLog.v(TAG, "dic_dir_path = " + value);
                mDicsPath.setSummary(value);
                mListener.onSettingsChanged(KEY_DIC_DIR_PATH, value);
                EBDicSettings.this.finish();
            }
        } else if (KEY_LIST_LAYOUT_SIZE.equals(key)) {
            String value = (String) objValue;

            // The first option becomes -1; any other value is parsed as a number.
            if (value.equals(settings_list_layout_size[0])) {
                ListLayoutSize = -1;
                mListLayoutSize.setSummary(ListLayoutSizeOptions[0]);
            } else {
                ListLayoutSize = Integer.parseInt((String) objValue);
                mListLayoutSize.setSummary((String) objValue);
            }
            mListener.onSettingsChanged(KEY_LIST_LAYOUT_SIZE, objValue);
        } else if (KEY_SEARCH_RESULT_WEBKIT.equals(key)) {
            String value = (String) objValue;
            SearchResultWebkit = true;
            if (value.equals(searchResultWebkits[1]))
                SearchResultWebkit = false;

            mListener.onSettingsChanged(KEY_SEARCH_RESULT_WEBKIT, objValue);
            mSearchResultWebkit.setSummary((String) objValue);
        } else if (KEY_WORDS_ON_STARTUP.equals(key)) {
            boolean value = (Boolean) objValue;
            WordsOnStartup = value;

            int index = 1;
            if (value) index = 0;

            pre.edit().putString(KEY_WORDS_ON_STARTUP, settings_yes_no[index]).commit();

            mListener.onSettingsChanged(KEY_WORDS_ON_STARTUP, settings_yes_no[index]);

        } else if (KEY_FONT_IMAGE_ALGORITHM.equals(key)) {

            String value = (String) objValue;
            // Starts at 0 and moves to 1, 2 or 3 on a match with that stored value, so an unknown
            // value gives 0.
            FontImageAlgorithm = 0;
            if (value.equals(settings_FontImageAlgorithms[1]))
                FontImageAlgorithm = 1;
            if (value.equals(settings_FontImageAlgorithms[2]))
                FontImageAlgorithm = 2;
            if (value.equals(settings_FontImageAlgorithms[3]))
                FontImageAlgorithm = 3;

            mListener.onSettingsChanged(KEY_FONT_IMAGE_ALGORITHM, objValue);
            mFontImageAlgorithm.setSummary(FontImageAlgorithms[FontImageAlgorithm]);
        } else if (KEY_TTS_LANGUAGE.equals(key)) {
            String value = (String) objValue;
            // Picks position 0 to 6 in settings_tts_language; an unknown value gives 0.
            TTSLanguage = 0;
            if (value.equals(settings_tts_language[1])) TTSLanguage = 1;
            else if (value.equals(settings_tts_language[2])) TTSLanguage = 2;
            else if (value.equals(settings_tts_language[3])) TTSLanguage = 3;
            else if (value.equals(settings_tts_language[4])) TTSLanguage = 4;
            else if (value.equals(settings_tts_language[5])) TTSLanguage = 5;
            else if (value.equals(settings_tts_language[6])) TTSLanguage = 6;

            mListener.onSettingsChanged(KEY_TTS_LANGUAGE, objValue);
            mTTSLanguage.setSummary(TTSLanguages[TTSLanguage]);
        } else if (KEY_UI_LANGUAGE.equals(key)) {
            String value = (String) objValue;
            // The language is committed at once. finish only schedules the close, so the listener
            // call and the summary update below still run.
            UILanguage = Integer.parseInt(value);
            pre.edit().putString(KEY_UI_LANGUAGE, value).commit();

            EBDicSettings.this.finish();

            mListener.onSettingsChanged(KEY_UI_LANGUAGE, objValue);
            mUILanguage.setSummary(UILanguages[UILanguage]);
        } else if ("key_ebdic_clipboard_search".equals(key))
            bUseClipboardSearch = (Boolean) objValue;
        else if (KEY_AUTO_COMPLETE_HISTORY.equals(key)) {
            boolean value = (Boolean) objValue;
            AutoCompleteHistory = value;
            int index = 1;
            if (value) index = 0;

            pre.edit().putString(EBDicSettings.KEY_AUTO_COMPLETE_HISTORY, settings_yes_no[index]).commit();

            mListener.onSettingsChanged(KEY_AUTO_COMPLETE_HISTORY, settings_yes_no[index]);

        } else if (KEY_EMPHASIZE_WORD.equals(key)) {
            boolean value = (Boolean) objValue;
            EmphasizeWord = value;
            int index = 1;
            if (value) index = 0;

            pre.edit().putString(EBDicSettings.KEY_EMPHASIZE_WORD, settings_yes_no[index]).commit();

            mListener.onSettingsChanged(KEY_EMPHASIZE_WORD, settings_yes_no[index]);

        } else if (KEY_CONTEXT_SWIPE_GESTURE.equals(key)) {
            // Unlike most branches, this one reports an Integer, and only when the value changed.
            int value = Integer.parseInt((String) objValue);
            int old_value = context_swipe_gesture;
            context_swipe_gesture = value;
            mContextSwipeGesuture.setSummary(contextSwipeGesture[context_swipe_gesture]);
            if (value != old_value)
                mListener.onSettingsChanged(KEY_CONTEXT_SWIPE_GESTURE, value);
        } else if (KEY_TEXT_CONTINUOUS.equals(key)) {
            String value = (String) objValue;
            // Defaults to 3 and moves to 0, 1 or 2 on a match, so the fourth option and any
            // unknown value both give 3.
            TextContinuous = 3;
            if (value.equals(settings_text_continuous[0])) TextContinuous = 0;
            else if (value.equals(settings_text_continuous[1])) TextContinuous = 1;
            else if (value.equals(settings_text_continuous[2])) TextContinuous = 2;

            mListener.onSettingsChanged(KEY_TEXT_CONTINUOUS, objValue);
            mTextContinuous.setSummary(textContinuous[TextContinuous]);
        } else if (KEY_TEXT_CONTINUOUS_ACTION.equals(key)) {
            String value = (String) objValue;
            // The values "0" and "1" are positions in textContinuousAction. This setting is not
            // reported to the listener.
            TextContinuousAction = Integer.parseInt(value);
            mTextContinuousAction.setSummary(textContinuousAction[TextContinuousAction]);
        } else if (KEY_TOOLBAR_TRANSPARENT.equals(key)) {
            boolean value = (Boolean) objValue;
            ToolbarTransparent = value;

            int index = 1;
            if (value) index = 0;

            pre.edit().putString(EBDicSettings.KEY_TOOLBAR_TRANSPARENT, settings_yes_no[index]).commit();

            mListener.onSettingsChanged(KEY_TOOLBAR_TRANSPARENT, settings_yes_no[index]);
        } else if (KEY_TOOLBAR_MORE_BUTTONS.equals(key)) {
            boolean value = (Boolean) objValue;
            ToolbarMoreButtons = value;

            int index = 1;
            if (value) index = 0;

            pre.edit().putString(EBDicSettings.KEY_TOOLBAR_MORE_BUTTONS, settings_yes_no[index]).commit();

            mListener.onSettingsChanged(KEY_TOOLBAR_MORE_BUTTONS, settings_yes_no[index]);
        } else if (KEY_ADJUST_IMAGE.equals(key)) {

            // Kept in the static only; nothing is reported.
            adjustImage = (Boolean) objValue;
        } else if (KEY_LINK_VIBRATION.equals(key)) {
            boolean value = (Boolean) objValue;
            if (value) LinkVibration = 0;
            else LinkVibration = 1;

            pre.edit().putString(KEY_LINK_VIBRATION, settings_yes_no[LinkVibration]).commit();

            mListener.onSettingsChanged(KEY_LINK_VIBRATION, settings_yes_no[LinkVibration]);
        } else if (KEY_USE_TAG_LEVEL.equals(key)) {
            boolean value = (Boolean) objValue;
            bTagLevel = value;
            // Reported as a Boolean rather than as a yes/no string.
            mListener.onSettingsChanged(KEY_USE_TAG_LEVEL, bTagLevel);
        } else if (KEY_BACKGOURND_COLOR.equals(key)) {
            String value = (String) objValue;
            // Only the second option is recognised; anything else gives 0.
            BackgroundColor = 0;
            if (value.equals(settings_background_color[1])) BackgroundColor = 1;

            mListener.onSettingsChanged(KEY_BACKGOURND_COLOR, objValue);
            mBackgroundColor.setSummary(backgroundColor[BackgroundColor]);
        } else if (KEY_TEXT_DOUBLE_TAP.equals(key)) {
            String value = (String) objValue;
            // Picks position 0 to 5; an unknown value gives 0.
            TextDoubleTap = 0;
            if (value.equals(settings_text_double_tap[1])) TextDoubleTap = 1;
            else if (value.equals(settings_text_double_tap[2])) TextDoubleTap = 2;
            else if (value.equals(settings_text_double_tap[3])) TextDoubleTap = 3;
            else if (value.equals(settings_text_double_tap[4])) TextDoubleTap = 4;
            else if (value.equals(settings_text_double_tap[5])) TextDoubleTap = 5;

            mListener.onSettingsChanged(KEY_TEXT_DOUBLE_TAP, objValue);
            mTextDoubleTap.setSummary(textDoubleTap[TextDoubleTap]);
        } else if (KEY_IMAGE_RESOLUTION.equals(key)) {
            String value = (String) objValue;
            ImageResolution = 0;
            if (value.equals(settings_image_resolution[1])) ImageResolution = 1;

            mListener.onSettingsChanged(KEY_IMAGE_RESOLUTION, objValue);
            mImageResolution.setSummary(imageResolution[ImageResolution]);
        } else if (KEY_LIST_DICTIONARY_TITLE_SIZE.equals(key)) {
            listDictionaryTitleSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_LIST_DICTIONARY_TITLE_SIZE, objValue);
            mListDictionaryTitleSize.setSummary((String) objValue);
        } else if (KEY_INDICATOR_TITLE_SIZE.equals(key)) {
            indicatorTitleSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_INDICATOR_TITLE_SIZE, objValue);
            mIndicatorTitleSize.setSummary((String) objValue);
        } else if (KEY_INDICATOR_FONT_SIZE.equals(key)) {
            indicatorFontSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_INDICATOR_FONT_SIZE, objValue);
            mIndicatorFontSize.setSummary((String) objValue);
        } else if (KEY_NOTE_PAGE_SIZE.equals(key)) {
            notePageSize = Integer.parseInt((String) objValue);
            mListener.onSettingsChanged(KEY_NOTE_PAGE_SIZE, objValue);
            mNotePageSize.setSummary((String) objValue);
        } else if (KEY_AUTO_SEARCH.equals(key)) {
            // The first option becomes -1, matching how onCreate shows a negative AutoSearch.
            // Other values are parsed as the number.
            String value = (String) objValue;
            if (value.equals(settings_auto_search[0])) {
                AutoSearch = -1;
                mAutoSearch.setSummary(autoSearches[0]);
            } else {
                AutoSearch = Integer.parseInt((String) objValue);
                mAutoSearch.setSummary((String) objValue);
            }
            mListener.onSettingsChanged(KEY_AUTO_SEARCH, objValue);
        }

        // Returning true lets the preference store the new value.
        return true;
    }

    /**
     * A clickable span that opens its URL with ACTION_VIEW. updateDrawState sets only the color,
     * to a fixed ARGB value, and does not call the superclass, so the default underline is not
     * drawn.
     */
    class AboutURLSpan extends ClickableSpan {
        private String mUrl;

        AboutURLSpan(String url) {
            this.mUrl = url;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(0xFF33B5E5);
        }

        @Override
        public void onClick(View widget) {

            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(mUrl));
            EBDicSettings.this.startActivity(webIntent);
        }
    }

    /**
     * Makes getStatusBarHeight read the platform dimension instead of the window frame.
     */
    boolean useResforStatusAndTitleHeight = true;

    /**
     * Shows the restore options for the picked file: its path and two check boxes, for web search
     * sites and for the dictionary group, whose states are saved as they are toggled. The OK
     * button is rewired after show to ExportConfigurationButtonClickHandler. Cancel uses
     * DialogButtonClickHandler, which clears mExportConfigurationDialog.
     */
    void ShowExportConfigurationDialog(String filePath, String fileName) {

        if (mExportConfigurationDialog != null && mExportConfigurationDialog.isShowing())
            mExportConfigurationDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(EBDicSettings.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.export_configuration_dialog, null);
        builder.setTitle(R.string.dialog_title_restore_configuration);
        builder.setView(layout);

        TextView textview_export_file_name = (TextView) layout.findViewById(R.id.textview_export_file_name);

        CheckBox chk_export_web_search_sites = (CheckBox) layout.findViewById(R.id.chk_export_web_search_sites);

        CheckBox chk_export_dictionary_group = (CheckBox) layout.findViewById(R.id.chk_export_dictionary_group);

        builder.setPositiveButton(R.string.ok, new DialogButtonClickHandler());
        builder.setNegativeButton(R.string.cancel, new DialogButtonClickHandler());
        mExportConfigurationDialog = builder.create();

        // The label joins folder and name with /.
        textview_export_file_name.setText(filePath + "/" + fileName);

        boolean check_web_search_sites = pre.getBoolean(KEY_EXPORT_CONFIGURATION_WEB_SEARCH_SITES, false);
        chk_export_web_search_sites.setChecked(check_web_search_sites);
        boolean check_dictionary_group = pre.getBoolean(KEY_EXPORT_CONFIGURATION_DICTIONARY_GROUP, false);
        chk_export_dictionary_group.setChecked(check_dictionary_group);

        chk_export_web_search_sites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                pre.edit().putBoolean(KEY_EXPORT_CONFIGURATION_WEB_SEARCH_SITES, isChecked).commit();
            }
        });
        chk_export_dictionary_group.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                pre.edit().putBoolean(KEY_EXPORT_CONFIGURATION_DICTIONARY_GROUP, isChecked).commit();
            }
        });


        // The dialog must be shown before getButton returns its buttons.
        mExportConfigurationDialog.show();

        // replaces the default positive handler so the dialog's check boxes can be read before it closes
        ((AlertDialog) mExportConfigurationDialog).getButton(
                AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new ExportConfigurationButtonClickHandler(filePath, fileName));

    }

    /**
     * Reads both check boxes, closes the dialog, then posts the restore to the UI thread's queue
     * so it runs after this click returns. On success it closes the screen and reports
     * restore_preference with an empty value; on failure it only shows a toast.
     */
    public class ExportConfigurationButtonClickHandler implements
            View.OnClickListener {
        String filePath = null;
        String fileName = null;

        public ExportConfigurationButtonClickHandler(String filePath, String fileName) {
            this.filePath = filePath;
            this.fileName = fileName;
        }

        public void onClick(View v) {
            if (mExportConfigurationDialog != null) {
                CheckBox chk_export_web_search_sites = (CheckBox) mExportConfigurationDialog.findViewById(R.id.chk_export_web_search_sites);
                CheckBox chk_export_dictionary_group = (CheckBox) mExportConfigurationDialog.findViewById(R.id.chk_export_dictionary_group);

                final boolean bWebStie = chk_export_web_search_sites.isChecked();
                final boolean bDicOrder = chk_export_dictionary_group.isChecked();

                mExportConfigurationDialog.dismiss();
                mExportConfigurationDialog = null;
                // new Handler() binds to the calling thread's looper, here the UI thread, since
                // onClick runs there.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        boolean res = loadSharedPreferencesFromFile(new File(filePath, fileName), true, bWebStie, bDicOrder);
                        if (!res)
                            Toast.makeText(EBDicSettings.this, R.string.restore_preference_fail, Toast.LENGTH_SHORT).show();
                        else {
                            Toast.makeText(EBDicSettings.this, R.string.restore_preference_successfully, Toast.LENGTH_SHORT).show();
                            EBDicSettings.this.finish();
                            mListener.onSettingsChanged("restore_preference", "");
                        }
                    }
                });
            }

        }

    }

    /**
     * The serialized form of a saved configuration. serialVersionUID is fixed at 1, so under Java
     * serialization rules, files still load after fields are added or removed. Changing a field's
     * type makes reading throw InvalidClassException, an IOException, which
     * loadSharedPreferencesFromFile reports as a failure.
     */
    static class EBDicConfiguration implements Serializable {
        private static final long serialVersionUID = 1L;
        public int versionCode = 0;
        public String versionName = "";
        public String packageName = "";
        public Map<String, ?> preference;
        public Map<String, String> dbPreference;
        public List<String[]> web_search_data_list;
        public List<DicOrder> dicOrderList;
    }

    /**
     * The restore options dialog while it is open. The OK handler reads the check boxes from it,
     * so it must be set whenever the dialog is shown.
     */
    Dialog mExportConfigurationDialog = null;
}
