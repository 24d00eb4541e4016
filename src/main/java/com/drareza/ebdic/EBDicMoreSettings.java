/*
 * Builds the extra-settings screen from the more_settings XML resource, seeds each widget from
 * public static fields, and copies every user change back into those fields. onCreate first sets
 * the orientation and closes any open capture window. It then looks up each preference, makes this
 * activity its change listener, and fills list entries and summaries. Last, it removes entries
 * that do not apply to the current build flags or installed data. onPreferenceChange is the single
 * dispatch point: it updates the matching static field, refreshes the summary and, for some keys,
 * passes the value to native code through EBDic.JniSetting. Click listeners handle the WordNet
 * download, the history-database dialog and the Anki auto-add dialog.
 */
package com.drareza.ebdic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fennovex.apisample.AnkiDroidHelper;
import com.drareza.webserver.IWebHttpServer;

import java.io.File;

public class EBDicMoreSettings extends PreferenceActivity implements OnPreferenceChangeListener {
	private static final String TAG = "EBDicGestureSettings";

	/**
	 * Preference keys. Every key except the phonetic one must exist in the more_settings XML,
	 * because onCreate dereferences each findPreference result at once. The phonetic entry is
	 * created in code and given its key there.
	 */
	public static final String KEY_MORE_SETTINGS_JUMP_HIT = "more_settings_jump_hit";
	public static final String KEY_MORE_SETTINGS_CLICK_ITEM_SET_TEXT = "more_settings_click_item_set_text";
	public static final String KEY_MORE_SETTINGS_ENGLISH_PAST_DETECT = "more_settings_english_past_detect";
	public static final String KEY_MORE_SETTINGS_PHONETIC_REPLACE = "more_settings_phonetic_replace";
	public static final String KEY_MORE_SETTINGS_USE_BASELINE_GRID = "more_settings_use_baseline_grid";
	public static final String KEY_MORE_SETTINGS_ROMA_KANA = "more_settings_roma_kana";
	public static final String KEY_MORE_SETTINGS_PARAGRAPH_TITLE = "paragraph_title";
	public static final String KEY_MORE_SETTINGS_SELECTED_TEXT_CLICK = "more_settings_selected_text_click";
	public static final String KEY_MORE_SETTINGS_CLICK_SEARCH = "more_settings_click_search";
	public static final String KEY_MORE_SETTINGS_ALT_CLICK_SEARCH = "more_settings_alt_click_search";
	public static final String KEY_MORE_SETTINGS_LIST_ITEM_LONG_CLICK = "more_settings_list_item_long_click";
	public static final String KEY_MORE_SETTINGS_LIST_ITEM_SINGLE_CLICK = "more_settings_list_item_single_click";
	public static final String KEY_MORE_SETTINGS_CONTINUOUS_SLIDE_SIZE = "more_settings_continuous_slide_size";
	public static final String KEY_MORE_SETTINGS_HISTORY_DB = "more_settings_history_db";
	public static final String KEY_MORE_SETTINGS_NOTEBOOK_JUMP_HIGHLIGHT = "more_settings_notebook_jump_highlight";
	public static final String KEY_MORE_SETTINGS_CHINESE_CONVERT = "more_settings_chinese_convert";
	public static final String KEY_MORE_SETTINGS_DOWNLOAD_WORDNET_DB = "more_settings_download_wordnet_db";
	public static final String KEY_MORE_SETTINGS_ANKI_AUTO_ADD_WORD = "anki_auto_add_word";
	public static final String KEY_MORE_SETTINGS_CLICK_SEARCH_JUMP_SAME_DIC = "more_settings_click_search_jump_same_dic";
	public static final String KEY_MORE_SETTINGS_CLICK_ITEM_CLEAR_HISTORY = "more_settings_click_item_clear_history";
	public static final String KEY_MORE_SETTINGS_SEARCH_WORD_CONVERT = "more_settings_search_word_convert";

	/**
	 * Live setting values, public and static so they outlive this activity. onCreate copies them
	 * into the widgets and onPreferenceChange copies user changes back. The initializers hold only
	 * until something assigns them.
	 */
	public static boolean more_settings_jump_hit = true;
	public static boolean more_settings_click_set_text = true;
	public static boolean more_settings_english_past_detect = true;
	public static boolean more_settings_phonetic_replace = true;
	public static boolean more_settings_use_baseline_grid = false;
	public static boolean more_settings_roma_kana = false;
	public static boolean more_settings_paragraph_title = true;
	/**
	 * Indexes selected_text_click_options, so it must stay below that array's length: 5 entries
	 * normally, 6 in the profession build, where index 5 is the capture-notification action.
	 */
	public static int more_settings_selected_text_click = 1;
	/**
	 * Uses the same action codes as the selected-text setting, with 0 meaning no action; the
	 * alternative checkbox only ever sets it to 0 or 1.
	 */
	public static int more_settings_click_search = 0;
	/**
	 * Must be 0, 1 or 2 to index the three long-click labels.
	 */
	public static int more_settings_list_item_long_click = 0;
	public static int more_settings_list_item_single_click = 0;	
	/**
	 * Continuous slide size in dp; onPreferenceChange converts it to pixels with dp2px before
	 * handing it to EBDic and IWebHttpServer.
	 */
	public static int limit_paragraph_move = 50;
	public static boolean more_settings_notebook_jump_highlight = true;
	/**
	 * Index into the chinese_convert string array, and also the value passed to native setting 3.
	 */
	public static int more_settings_chinese_convert = 0;
	public static boolean more_settings_click_search_jump_same_dic = false;
	public static boolean more_settings_click_item_clear_history = true; 


	/**
	 * Widget references filled in onCreate and read later by onPreferenceChange and the click
	 * listeners; entries removed from the screen keep their references.
	 */
	private CheckBoxPreference mJumpHit;
	private CheckBoxPreference mClickSetText;	
	private CheckBoxPreference mEnglishPastDetect;
	private CheckBoxPreference mUseBaselineGrid;
	private CheckBoxPreference mRomaKana;
	private CheckBoxPreference mNotebookJumpHighLight;
	private CheckBoxPreference mParagraphTitle;
	private CheckBoxPreference mSearchWordConvert;
	private CheckBoxPreference mClickItemClearHistory;
	private CheckBoxPreference mJumpSameDic;	
	private CheckBoxPreference mPhoneticReplace;	

	private ListPreference mSelectedTextClick;
	private CheckBoxPreference mAltClickSearch;
	private ListPreference mClickSearch;
	private ListPreference mListItemLongClick;
	private ListPreference mListItemSingleClick;	
	private ListPreference mContinuousSlideSize;
	private Preference mDownloadWordnetDB;
	private Preference mHistoryDB;
	private ListPreference mChineseConvert;
	private Preference mAnkiAutoAddWord;

	/**
	 * Display labels built in onCreate. onPreferenceChange indexes them by the chosen value to set
	 * summaries, so they must exist before any change arrives.
	 */
	String[] selected_text_click_options = null;	
	String[] list_item_long_click_options = null;
	String[] list_item_single_click_options = null;	
	String[] ChineseConverts = null;

	/**
	 * screen is the root from which build-specific entries are removed; pre is the default
	 * SharedPreferences, used for writes made outside the framework's own persistence.
	 */
	PreferenceScreen screen;
	SharedPreferences pre;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Orientation codes 0 to 3 map to sensor, user, portrait and landscape; any other value
		// leaves the requested orientation unchanged.
		if (EBDicSettings.orientation == 0) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (EBDicSettings.orientation == 1) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		} else if (EBDicSettings.orientation == 2) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (EBDicSettings.orientation == 3) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);		
		}
		
		// The XML must be inflated before any findPreference call below, since each lookup's
		// result is used immediately.
		addPreferencesFromResource(R.xml.more_settings);
		setTitle(R.string.ebdic_settings);
		screen = getPreferenceScreen();
		pre = PreferenceManager.getDefaultSharedPreferences(this);	

		// Closes the running service's capture window, if one is showing, before the settings are
		// shown.
		closeCaptureWindow(this);
		
		mJumpHit = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_JUMP_HIT);
		mJumpHit.setOnPreferenceChangeListener(this);
		mJumpHit.setChecked(more_settings_jump_hit);

		mClickSetText = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_CLICK_ITEM_SET_TEXT);
		mClickSetText.setOnPreferenceChangeListener(this);
		mClickSetText.setChecked(more_settings_click_set_text);

		mNotebookJumpHighLight = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_NOTEBOOK_JUMP_HIGHLIGHT);
		mNotebookJumpHighLight.setOnPreferenceChangeListener(this);
		mNotebookJumpHighLight.setChecked(more_settings_notebook_jump_highlight);

		// Removed from the screen rather than disabled, so non-profession builds never show this
		// entry.
		if(EBDic.PROFESSION_VERSION == false){
			screen.removePreference(mNotebookJumpHighLight);
		}

		mSelectedTextClick = (ListPreference)findPreference(KEY_MORE_SETTINGS_SELECTED_TEXT_CLICK);
		mSelectedTextClick.setOnPreferenceChangeListener(this);
		// Five actions exist in every build and the profession build appends a sixth. The labels
		// array and the values array are sized from the same count, so index i in one always
		// matches index i in the other.
		int click_search_options_num = 5;
		if(EBDic.PROFESSION_VERSION) click_search_options_num++;
		selected_text_click_options = new String[click_search_options_num];
		selected_text_click_options[0] = getString(R.string.no);
		selected_text_click_options[1] = getString(R.string.search);
		selected_text_click_options[2] = getString(R.string.exact_search);      
		selected_text_click_options[3] = getString(R.string.gesture_search_words_search);      
		selected_text_click_options[4] = getString(R.string.setting_play_sound);
		if(EBDic.PROFESSION_VERSION) selected_text_click_options[5] = getString(R.string.capture_notification);
		
		String[] selected_text_click_options_values = new String[click_search_options_num]; // numeric, parsed back with Integer.parseInt in onPreferenceChange
		selected_text_click_options_values[0] = "0";
		selected_text_click_options_values[1] = "1";
		selected_text_click_options_values[2] = "2";
		selected_text_click_options_values[3] = "3";
		selected_text_click_options_values[4] = "4";
		if(EBDic.PROFESSION_VERSION) selected_text_click_options_values[5] = "5";
		mSelectedTextClick.setEntries(selected_text_click_options);
		mSelectedTextClick.setEntryValues(selected_text_click_options_values);
		// The stored index picks both the value string and the label. For example, index 1 selects
		// value "1" and the search label as the summary; onPreferenceChange repeats this lookup on
		// every change.
		mSelectedTextClick.setValue(selected_text_click_options_values[more_settings_selected_text_click]);
		mSelectedTextClick.setSummary(selected_text_click_options[more_settings_selected_text_click]);
		mSelectedTextClick.setOnPreferenceChangeListener(this);
		
		// Reuses the same labels and values, so click search offers the same action codes as the
		// selected-text setting.
		mClickSearch = (ListPreference)findPreference(KEY_MORE_SETTINGS_CLICK_SEARCH);
		mClickSearch.setEntries(selected_text_click_options);
		mClickSearch.setEntryValues(selected_text_click_options_values);
		mClickSearch.setValue(selected_text_click_options_values[more_settings_click_search]);
		mClickSearch.setSummary(selected_text_click_options[more_settings_click_search]);   		
		mClickSearch.setOnPreferenceChangeListener(this);
		
		// A simplified boolean view of click search: it is checked whenever the code is above 0,
		// so any action from 1 to 5 shows as checked.
		mAltClickSearch = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_ALT_CLICK_SEARCH);
		mAltClickSearch.setOnPreferenceChangeListener(this);
		mAltClickSearch.setChecked(more_settings_click_search > 0);
		
		// Only one form of click search stays on screen: the two lists in the profession build,
		// the single checkbox otherwise.
		if(EBDic.PROFESSION_VERSION == false){
			screen.removePreference(mClickSearch);
			screen.removePreference(mSelectedTextClick);
		}
		else{
			screen.removePreference(mAltClickSearch);
		}		
			
		// Created in code and added only when tnw_flag is 1; otherwise mPhoneticReplace stays
		// null. setPersistent stores its value under its key like the XML entries.
		if(EBDic.tnw_flag == 1){
			mPhoneticReplace = new CheckBoxPreference(this);
			mPhoneticReplace.setKey(KEY_MORE_SETTINGS_PHONETIC_REPLACE);
			mPhoneticReplace.setPersistent(true);
			mPhoneticReplace.setOnPreferenceChangeListener(this);				
			mPhoneticReplace.setChecked(more_settings_phonetic_replace);
			mPhoneticReplace.setTitle("Replace phonetic");
			screen.addPreference(mPhoneticReplace);
		}

		mUseBaselineGrid = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_USE_BASELINE_GRID);
		mUseBaselineGrid.setOnPreferenceChangeListener(this);
		mUseBaselineGrid.setChecked(more_settings_use_baseline_grid);

		mRomaKana = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_ROMA_KANA);
		mRomaKana.setOnPreferenceChangeListener(this);
		mRomaKana.setChecked(more_settings_roma_kana);

		mParagraphTitle = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_PARAGRAPH_TITLE);
		mParagraphTitle.setOnPreferenceChangeListener(this);
		mParagraphTitle.setChecked(more_settings_paragraph_title);
		
		// Paragraph titles are offered only when tnw_flag is not 0.
		if(EBDic.tnw_flag == 0){
			screen.removePreference(mParagraphTitle);
		}

		mChineseConvert = (ListPreference)findPreference(KEY_MORE_SETTINGS_CHINESE_CONVERT);
		ChineseConverts = getResources().getStringArray(R.array.chinese_convert); 
		mChineseConvert.setOnPreferenceChangeListener(this);        
		// The value is the decimal index as a string, for example "1" for index 1, and the summary
		// is the array label at that same index.
		mChineseConvert.setValue(Integer.toString(more_settings_chinese_convert));
		mChineseConvert.setSummary(ChineseConverts[more_settings_chinese_convert]);
		
		if(EBDic.PROFESSION_VERSION == false){
			screen.removePreference(mChineseConvert);
		}		
		
		mAnkiAutoAddWord = (Preference)findPreference(KEY_MORE_SETTINGS_ANKI_AUTO_ADD_WORD);
		// Shows yes or no from EBDic.auto_add_anki_word; the dialog's master checkbox listener
		// updates this summary again when toggled.
		mAnkiAutoAddWord.setSummary(EBDic.auto_add_anki_word ? R.string.yes : R.string.no);
		mAnkiAutoAddWord.setOnPreferenceClickListener(new OnPreferenceClickListener() {      
			public boolean onPreferenceClick(Preference preference) {
				// Shows a short message instead of the dialog when the Anki API is unavailable.
				// Returning true marks the click as handled in both cases.
				if(!AnkiDroidHelper.isApiAvailable(EBDicMoreSettings.this)){
					Toast.makeText(EBDicMoreSettings.this,R.string.no_anki, Toast.LENGTH_SHORT).show();					
				}
				else{
					showAutoAddAnkiDroidDialog();
				}
				return true;
			}
		});		
		
		mEnglishPastDetect = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_ENGLISH_PAST_DETECT);
		mEnglishPastDetect.setOnPreferenceChangeListener(this);
		mEnglishPastDetect.setChecked(more_settings_english_past_detect);

		// mDownloadWordnetDB
		mDownloadWordnetDB = (Preference)findPreference(KEY_MORE_SETTINGS_DOWNLOAD_WORDNET_DB);
		mDownloadWordnetDB.setSummary(R.string.download_wordnet_db_summary);
		mDownloadWordnetDB.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			public boolean onPreferenceClick(Preference arg0) {
				// runs once the download has finished
				Runnable finish_execute = new Runnable () {
					public void run(){
						WordNet.close();
						WordNet.init(EBDic.getDataEBDicDir(EBDicMoreSettings.this));//reinit
						screen.removePreference(mDownloadWordnetDB);
						mEnglishPastDetect.setEnabled(true);
						more_settings_english_past_detect = true;
						mEnglishPastDetect.setChecked(more_settings_english_past_detect);
						pre.edit().putBoolean(KEY_MORE_SETTINGS_ENGLISH_PAST_DETECT, true).commit();
						EBDic.JniSetting(0,more_settings_english_past_detect ? 1 : 0);
						Toast.makeText(EBDicMoreSettings.this, R.string.toast_download_successfully, Toast.LENGTH_LONG).show();
					}
				};
				String URL = "https://wordnetcode.princeton.edu/wn3.1.dict.tar.gz";
				// The task receives this activity, a label string, the completion runnable and the
				// value 1; execute is given the URL followed by that same label.
				EBDicSettings.DownloadFileFromURL task = new EBDicSettings.DownloadFileFromURL(EBDicMoreSettings.this, 
						getString(R.string.download_wordnet_db), finish_execute, 1);
				task.execute(new String[]{URL, getString(R.string.download_wordnet_db)});
				return true;
			}
		});

		mListItemLongClick = (ListPreference)findPreference(KEY_MORE_SETTINGS_LIST_ITEM_LONG_CLICK);		
		
		// Three long-click actions. The labels and values arrays keep matching indexes, so
		// more_settings_list_item_long_click must be 0, 1 or 2.
		int list_item_long_click_options_num = 3;
		
		list_item_long_click_options = new String[list_item_long_click_options_num];
		list_item_long_click_options[0] = getString(R.string.setting_play_sound);      
		list_item_long_click_options[1] = getString(R.string.exact_search);      
		list_item_long_click_options[2] = getString(R.string.text_double_tap_full_screen);      
		
		String[] list_item_long_click_options_values = new String[list_item_long_click_options_num]; // numeric, parsed back with Integer.parseInt in onPreferenceChange
		list_item_long_click_options_values[0] = "0";
		list_item_long_click_options_values[1] = "1";
		list_item_long_click_options_values[2] = "2";  
				
		mListItemLongClick.setEntries(list_item_long_click_options);
		mListItemLongClick.setEntryValues(list_item_long_click_options_values);
		mListItemLongClick.setValue(list_item_long_click_options_values[more_settings_list_item_long_click]);
		mListItemLongClick.setSummary(list_item_long_click_options[more_settings_list_item_long_click]);		
		mListItemLongClick.setOnPreferenceChangeListener(this);

		mListItemSingleClick = (ListPreference)findPreference(KEY_MORE_SETTINGS_LIST_ITEM_SINGLE_CLICK);		
		// Three single-click actions with matching labels and values; the entry is removed unless
		// tnw_flag is 1.
		int list_item_single_click_options_num = 3;
		list_item_single_click_options = new String[list_item_single_click_options_num];
		list_item_single_click_options[0] = getString(R.string.no);      
		list_item_single_click_options[1] = getString(R.string.text_double_tap_full_screen);      
		list_item_single_click_options[2] =  getString(R.string.gesture_search_words_search);      
		
		String[] list_item_single_click_options_values = new String[list_item_single_click_options_num]; // numeric, parsed back with Integer.parseInt in onPreferenceChange
		list_item_single_click_options_values[0] = "0";
		list_item_single_click_options_values[1] = "1";
		list_item_single_click_options_values[2] = "2";  
		
		mListItemSingleClick.setEntries(list_item_single_click_options);
		mListItemSingleClick.setEntryValues(list_item_single_click_options_values);
		mListItemSingleClick.setValue(list_item_single_click_options_values[more_settings_list_item_single_click]);
		mListItemSingleClick.setSummary(list_item_single_click_options[more_settings_list_item_single_click]);		
		mListItemSingleClick.setOnPreferenceChangeListener(this);
		if(EBDic.tnw_flag!=1){
			screen.removePreference(mListItemSingleClick);
		}

		mContinuousSlideSize = (ListPreference)findPreference(KEY_MORE_SETTINGS_CONTINUOUS_SLIDE_SIZE);
		mContinuousSlideSize.setOnPreferenceChangeListener(this);
		// The summary shows the raw dp number, for example "50" with the default.
		mContinuousSlideSize.setValue(Integer.toString(limit_paragraph_move));
		mContinuousSlideSize.setSummary(mContinuousSlideSize.getValue());

		// If the WordNet dict directory already exists under the data directory, the download
		// entry is removed, so the download is offered only while those files are absent.
		String dic_path = EBDic.getDataEBDicDir(this) + "/" + WordNet.stemdictdir + "/dict";
		File dicf = new File(dic_path);
		if(dicf.exists()){
			screen.removePreference(mDownloadWordnetDB);
		}

		// mHistoryDB
		mHistoryDB = (Preference)findPreference(KEY_MORE_SETTINGS_HISTORY_DB);
		// An empty stored name leaves the summary from the XML in place.
		String dbname = PreferenceManager.getDefaultSharedPreferences(this).getString("history_db", "");
		if(dbname.length() > 0){
			mHistoryDB.setSummary(dbname);
		}
		mHistoryDB.setOnPreferenceClickListener(new OnPreferenceClickListener() {			
			public boolean onPreferenceClick(Preference arg0) {
				// Handed to the history dialog so that, whenever the dialog runs it, the summary
				// is re-read from the history_db preference.
				Runnable execute = new Runnable(){
					public void run(){
						String dbname = PreferenceManager.getDefaultSharedPreferences(EBDicMoreSettings.this).getString("history_db", "");
						mHistoryDB.setSummary(dbname);
					}
				};
				EBDic.ShowHistoryDbFileDialog(EBDicMoreSettings.this, execute);
				return true;
			}
		});
		if(EBDic.PROFESSION_VERSION == false){
			screen.removePreference(mHistoryDB);
		}
		
		mJumpSameDic = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_CLICK_SEARCH_JUMP_SAME_DIC);
		mJumpSameDic.setOnPreferenceChangeListener(this);
		mJumpSameDic.setChecked(more_settings_click_search_jump_same_dic);
		
		mClickItemClearHistory = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_CLICK_ITEM_CLEAR_HISTORY);
		mClickItemClearHistory.setOnPreferenceChangeListener(this);
		mClickItemClearHistory.setChecked(more_settings_click_item_clear_history);
		
		mSearchWordConvert = (CheckBoxPreference)findPreference(KEY_MORE_SETTINGS_SEARCH_WORD_CONVERT);
		mSearchWordConvert.setOnPreferenceChangeListener(this);
		mSearchWordConvert.setChecked(EBDic.use_search_word_convert);
		// Clears any summary text from the XML so that only the title shows.
		mSearchWordConvert.setSummary(null);
		if(EBDic.PROFESSION_VERSION == false){
			screen.removePreference(mSearchWordConvert);
		}	
	}

	/**
	 * Converts dp to pixels, rounding half away from zero: the 0.5 offset takes the sign of dip
	 * before the cast truncates. With density 1.5, dip 3 gives 0.5 + 4.5 = 5.0, so 5, and dip -3
	 * gives -0.5 - 4.5 = -5.0, so -5.
	 */
	public int dp2px(int dip) {
		float density = getResources().getDisplayMetrics().density;
		return (int) (0.5f * (dip >= 0 ? 1 : -1) + dip * density);
	}

        @Override
        public void onRestart() {
                super.onRestart();
                EBLog.v(TAG, "onRestart");
        }


	/**
	 * Dispatches on the preference key and copies the new value into the matching static field.
	 * List preferences deliver strings, which are parsed back to ints; checkboxes deliver
	 * Booleans. Returning true lets the framework persist the new value under the key, so the
	 * stored preference and the static field agree. A key that matches no branch changes nothing
	 * except that persisted value.
	 */
	public boolean onPreferenceChange(Preference preference, Object objValue) {
		final String key = preference.getKey();
		EBLog.v(TAG,"[onPreferenceChange] key = " + key);
		if (KEY_MORE_SETTINGS_JUMP_HIT.equals(key)) {
			more_settings_jump_hit = (Boolean)objValue;
		} else if (KEY_MORE_SETTINGS_CLICK_ITEM_SET_TEXT.equals(key)) {
			more_settings_click_set_text = (Boolean)objValue;          
		} else if (KEY_MORE_SETTINGS_ENGLISH_PAST_DETECT.equals(key)) {
			more_settings_english_past_detect = (Boolean)objValue;
			// Native setting 0 receives 1 or 0 for this flag.
			EBDic.JniSetting(0,more_settings_english_past_detect ? 1 : 0);
		} else if (KEY_MORE_SETTINGS_USE_BASELINE_GRID.equals(key)) {
			more_settings_use_baseline_grid = (Boolean)objValue;
		} else if (KEY_MORE_SETTINGS_ROMA_KANA.equals(key)) {
			more_settings_roma_kana = (Boolean)objValue;	
		} else if (KEY_MORE_SETTINGS_CHINESE_CONVERT.equals(key)) {
			// Parses the index from the value string, so "2" becomes 2. That index picks the
			// summary label and is passed to native setting 3.
			more_settings_chinese_convert = Integer.parseInt((String)objValue);
			mChineseConvert.setSummary(ChineseConverts[more_settings_chinese_convert]);	
			// The native call runs while holding IWebHttpServer.lock, so it cannot run at the same
			// time as other code synchronized on that lock.
			synchronized (IWebHttpServer.lock) {
				EBDic.JniSetting(3,more_settings_chinese_convert);
			}
		} else if (KEY_MORE_SETTINGS_PARAGRAPH_TITLE.equals(key)) {
			more_settings_paragraph_title = (Boolean)objValue;
			// Native setting 1 receives the paragraph title flag as 1 or 0.
			EBDic.JniSetting(1,more_settings_paragraph_title ? 1 : 0);
		} else if (KEY_MORE_SETTINGS_SELECTED_TEXT_CLICK.equals(key)) {
			int value = Integer.parseInt((String)objValue);
			more_settings_selected_text_click = value;
			mSelectedTextClick.setSummary(selected_text_click_options[more_settings_selected_text_click]);   
		}else if (KEY_MORE_SETTINGS_LIST_ITEM_LONG_CLICK.equals(key)) {
			int value = Integer.parseInt((String)objValue);
			more_settings_list_item_long_click = value;
			mListItemLongClick.setSummary(list_item_long_click_options[more_settings_list_item_long_click]);   
		}else if (KEY_MORE_SETTINGS_LIST_ITEM_SINGLE_CLICK.equals(key)) {
			int value = Integer.parseInt((String)objValue);
			more_settings_list_item_single_click = value;				
			mListItemSingleClick.setSummary(list_item_single_click_options[more_settings_list_item_single_click]);   
		}else if (KEY_MORE_SETTINGS_CONTINUOUS_SLIDE_SIZE.equals(key)) {
			// Kept in dp here but pushed to EBDic and IWebHttpServer in pixels. For example, 50 at
			// density 2.0 becomes 100 + 0.5, which truncates to 100.
			int value = Integer.parseInt((String)objValue);
			limit_paragraph_move = value;
			EBDic.limit_paragraph_move = dp2px(limit_paragraph_move);
			IWebHttpServer.limit_paragraph_move = dp2px(limit_paragraph_move);
			mContinuousSlideSize.setSummary(Integer.toString(limit_paragraph_move));
		}else if (KEY_MORE_SETTINGS_CLICK_SEARCH.equals(key)) {
			int value = Integer.parseInt((String)objValue);
			more_settings_click_search = value;
			mClickSearch.setSummary(selected_text_click_options[more_settings_click_search]);
		}else if (KEY_MORE_SETTINGS_ALT_CLICK_SEARCH.equals(key)) {
			// Collapses the checkbox to code 1 or 0 and writes it under the click-search key as a
			// string, the form that list preference stores; the framework then persists the
			// checkbox itself under its own key.
			boolean value = (Boolean)objValue;
			if(value){
			  more_settings_click_search = 1;
			}
			else{
			  more_settings_click_search = 0;
			}
			pre.edit().putString(KEY_MORE_SETTINGS_CLICK_SEARCH, Integer.toString(more_settings_click_search)).commit();
		}else if (KEY_MORE_SETTINGS_NOTEBOOK_JUMP_HIGHLIGHT.equals(key)) {
			more_settings_notebook_jump_highlight = (Boolean)objValue;
		} else if (KEY_MORE_SETTINGS_PHONETIC_REPLACE.equals(key)) {
			more_settings_phonetic_replace = (Boolean)objValue;
		} else if (KEY_MORE_SETTINGS_NOTEBOOK_JUMP_HIGHLIGHT.equals(key)) {
			more_settings_notebook_jump_highlight = (Boolean)objValue;
		} else if (KEY_MORE_SETTINGS_CLICK_SEARCH_JUMP_SAME_DIC.equals(key)) {
			more_settings_click_search_jump_same_dic = (Boolean)objValue;	
		} else if (KEY_MORE_SETTINGS_CLICK_ITEM_CLEAR_HISTORY.equals(key)) {
			more_settings_click_item_clear_history = (Boolean)objValue;	
		} else if(KEY_MORE_SETTINGS_SEARCH_WORD_CONVERT.equals(key)){
			// This setting is held only in EBDic.use_search_word_convert; no static field of this
			// class stores it.
			EBDic.use_search_word_convert = (Boolean)objValue;
		}
		return true;
	}
	
	/**
	 * Sends the close command only when the service is running and its capture window is showing.
	 * The command goes through startService as an intent carrying an action and a command extra;
	 * otherwise nothing is sent.
	 */
	void  closeCaptureWindow(Context context){
		if (EBDic.isServiceRunning(context)) {
			if (IWebHttpServer.isShowCaptureWindow()) {
    	        Intent intent = new Intent(context, IWebHttpServer.class);
        	    intent.setAction("com.drareza.webserver.servicecommand");
            	intent.putExtra("command", "cmd_close_capture_window");                
            	context.startService(intent);
			}
		}	
	}
	
	/**
	 * Builds a dialog from the auto_add_ankidroid_dialog layout, with one master checkbox and two
	 * dependent options. EBDic.auto_add_anki_word decides whether the dependent checkboxes and
	 * their container are enabled and which border drawable the container uses. Each toggle is
	 * committed to preferences at once, so the OK button only has to dismiss the dialog.
	 */
	void showAutoAddAnkiDroidDialog(){
	        AlertDialog.Builder builder = new AlertDialog.Builder(EBDicMoreSettings.this);
	        LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
       		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.auto_add_ankidroid_dialog, null);        	       	
        	builder.setTitle(R.string.anki_auto_add_word);
        	builder.setView(layout);
        	final LinearLayout anki_auto_add_setting_layout = (LinearLayout)layout.findViewById(R.id.anki_auto_add_setting_layout);
        	final CheckBox anki_auto_add_word_checkbox = (CheckBox)layout.findViewById(R.id.anki_auto_add_word_checkbox);
        	final CheckBox export_ankidroid_checkbox_exist = (CheckBox)layout.findViewById(R.id.export_ankidroid_checkbox_exist);
        	final CheckBox export_ankidroid_checkbox_copy_imgs = (CheckBox)layout.findViewById(R.id.export_ankidroid_checkbox_copy_imgs);
        	builder.setPositiveButton(R.string.ok,new AutoAddAnkiDroidDialogButtonClickHandler());
        	final Dialog dialog = builder.create();
        	// Initial checked states are set before the listeners are attached, so these calls
        	// write nothing to preferences.
        	anki_auto_add_word_checkbox.setChecked(EBDic.auto_add_anki_word);
        	export_ankidroid_checkbox_exist.setEnabled(EBDic.auto_add_anki_word);
        	export_ankidroid_checkbox_copy_imgs.setEnabled(EBDic.auto_add_anki_word);
        	anki_auto_add_setting_layout.setEnabled(EBDic.auto_add_anki_word);
        	anki_auto_add_setting_layout.setBackgroundResource(EBDic.auto_add_anki_word ? R.drawable.border_background : R.drawable.border_disable_background);
        	// The defaults differ: checking for existing cards starts off and copying images
        	// starts on.
        	boolean card_check_exits = pre.getBoolean("auto_add_ankidroid_check_card_exists",false);
        	export_ankidroid_checkbox_exist.setChecked(card_check_exits);  
        	boolean card_copy_imgs = pre.getBoolean("auto_add_ankidroid_copy_imgs",true);
	        export_ankidroid_checkbox_copy_imgs.setChecked(card_copy_imgs);        
        	// Toggling the master option saves it and updates EBDic.auto_add_anki_word. It then
        	// enables or disables the two options and their container and refreshes the screen
        	// summary, so everything follows the same flag.
        	anki_auto_add_word_checkbox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	                pre.edit().putBoolean("anki_auto_add_word", isChecked).commit();
 	               EBDic.auto_add_anki_word = isChecked;
 	               export_ankidroid_checkbox_exist.setEnabled(EBDic.auto_add_anki_word);
 	               export_ankidroid_checkbox_copy_imgs.setEnabled(EBDic.auto_add_anki_word);
 	               anki_auto_add_setting_layout.setEnabled(EBDic.auto_add_anki_word);
 	               anki_auto_add_setting_layout.setBackgroundResource(EBDic.auto_add_anki_word ? R.drawable.border_background : R.drawable.border_disable_background);
 	              mAnkiAutoAddWord.setSummary(EBDic.auto_add_anki_word ? R.string.yes : R.string.no);                
	           }
	        });
        	export_ankidroid_checkbox_exist.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
 	                pre.edit().putBoolean("auto_add_ankidroid_check_card_exists", isChecked).commit();           
        	   }
	        });
        	 export_ankidroid_checkbox_copy_imgs.setOnCheckedChangeListener(new OnCheckedChangeListener(){
        		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
	               pre.edit().putBoolean("auto_add_ankidroid_copy_imgs", isChecked).commit();           
	           }
        	 });
        	 dialog.show(); 
	}
	
	/**
	 * The positive and negative buttons both just dismiss the dialog; the checkbox listeners have
	 * already saved the settings.
	 */
	public class AutoAddAnkiDroidDialogButtonClickHandler implements DialogInterface.OnClickListener
	{
		public void onClick(DialogInterface dialog, int clicked)
        	{
                	switch (clicked)
                	{
                    		case DialogInterface.BUTTON_POSITIVE:
                    			dialog.dismiss();
                    			break;           	
                   		case DialogInterface.BUTTON_NEGATIVE:
                        		dialog.dismiss();
                        		break;
                    		default:                  
                    			break;
                	}
		}
	}
}
