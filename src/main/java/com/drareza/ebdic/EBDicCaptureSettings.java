/*
 * Builds the capture-window settings screen from an XML preference resource and keeps it in step
 * with public static fields that hold the live capture settings, several of which belong to
 * IWebHttpServer and EBDic. onCreate seeds every widget from those statics, and onPreferenceChange
 * writes each user change back into them. Some changes are also stored through the default
 * SharedPreferences, and many are forwarded to the IWebHttpServer service as named commands
 * through notifyServer. onCreate must load the label arrays and the SharedPreferences handle
 * before any change arrives, because the change handler indexes those arrays and writes through
 * pre.
 */
package com.drareza.ebdic;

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

import com.drareza.webserver.IWebHttpServer;

import java.util.ArrayList;
import java.util.List;

public class EBDicCaptureSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	private static final String TAG = "EBDicAppWidgetSettings";
	public static final String KEY_CAPTURE_AUTO_MIN = "capture_auto_min" ;
	public static final String KEY_CAPTURE_SEARCH_WORD_FOR_SEND_WORD = "capture_search_word_for_send_word" ;
	public static final String KEY_CAPTURE_STAY_RESIDENT = "capture_stay_resident" ;
	public static final String KEY_CAPTURE_SMALLER_MIN_ICON = "capture_smaller_min_icon";
	public static final String KEY_CAPTURE_TEXT_DOUBLE_TAP = "capture_text_double_tap";
	public static final String KEY_CAPTURE_NO_SPLIT_SHOW_TITLE = "capture_no_split_show_title" ;
	
	public static final String KEY_CAPTURE_SYNC_DIC_ORDER = "capture_sync_dic_order" ;
	
	public static final String KEY_CAPTURE_SPLIT_SCREEN = "capture_split_screen";
	
	public static final String KEY_CAPTURE_LIST_HEIGHT_RATIO = "capture_list_height_ratio";
	public static final String KEY_CAPTURE_LIST_LANDSCAPE_WIDTH_RATIO = "capture_list_Landscape_width_ratio";
	public static final String KEY_CAPTURE_ORIENTATION = "capture_orientation";
	public static final String KEY_CAPTURE_LIST_VIEW_SIZE = "capture_list_view_size";
	public static final String KEY_CAPTURE_LIST_AUTO_SEARCH_VIEW_SIZE = "capture_list_auto_search_view_size";
	
	public static final String KEY_CAPTURE_GESTURE_OR_OTHER = "capture_gesture_or_other" ;
	
	public static final String KEY_CAPTURE_DIC_CONTEXT_FONT_SIZE = "capture_dic_context_font_size";
	
	public static final String KEY_CAPTURE_LIST_APPEARANCE = "capture_list_appearance" ;
	public static final String KEY_CAPTURE_MULTILIST_MIN_SIZE = "capture_multilist_min_size" ;
	
	public static final String KEY_CAPTURE_CONTEXT_SWIPE_GESTURE = "capture_context_swipe_gesture" ;
	
	public static final String KEY_CAPTURE_INDICATOR_TITLE_SIZE = "capture_indicator_title_size" ;
	public static final String KEY_CAPTURE_INDICATOR_FONT_SIZE = "capture_indicator_font_size" ;
	public static final String KEY_CAPTURE_USE_INDICATOR = "capture_use_indicator" ;
	public static final String KEY_CAPTURE_WINDOW_ANIMATION = "capture_window_animation" ;
	public static final String KEY_CAPTURE_WINDOWS_POSITION_SIZE_RESET = "capture_windows_position_size_reset" ;
	
	public static final String KEY_CAPTURE_CLICK_SEARCH = "capture_click_search" ;
	
	/**
	 * AutoMin uses 0 for on and 1 for off, so the same number also indexes settings_yes_no when it
	 * is persisted; StayResident follows the same inverted convention.
	 */
	public static int AutoMin = 0 ;
	/**
	 * Ratios are doubles parsed from list values; onCreate prints a height ratio of 1.0 or more as
	 * a whole number.
	 */
	public static double ListHeightRatio = 0.3 ;
	public static double ListLandscapeWidthRatio = 0.3 ;
	/**
	 * Index into settings_capture_orientation (stored values) and captureOrientation (labels);
	 * onPreferenceChange turns on the full-screen capture list only for index 0.
	 */
	public static int orientation = 1 ;
	public static int ListViewSize = 10 ;
	public static int ListAutoSearchViewSize = 10 ;
	public static int StayResident = 0 ;
	public static int MultiListMinSize = 16 ;
	public static int indicatorTitleSize = 3 ;
	public static int indicatorFontSize = 22 ;
	public static boolean search_word_for_send_word = false ;
	/**
	 * Index into settings_capture_text_double_tap and capture_text_double_tap, which pair stored
	 * values with labels by position.
	 */
	public static int TextDoubleTap = 2 ;
	/**
	 * Index 0 to 3 into selected_text_click_options; the list values are the strings "0" to "3",
	 * parsed straight back into this field.
	 */
	public static int capture_click_search = 0 ;
	public static boolean capture_no_split_show_title = true ;
	/**
	 * Index 0 to 2 into contextSwipeGesture, matching the values "0" to "2" built in onCreate.
	 */
	public static int context_swipe_gesture = 1 ;
	/**
	 * Font step number rather than a percentage; step i is shown as DIC_FONT_SIZE_STEP * i + 100
	 * percent, so step 0 is always "100%".
	 */
	public static int capture_context_font_size = 0 ;
	
	public static boolean window_capture_animated = true ;
    
    /**
     * Each settings_* array holds the values stored by a ListPreference, and the array named
     * without that prefix holds the label at the same position; code converts between them only
     * through shared indexes.
     */
    String[] settings_yes_no ;
    String[] settings_capture_orientation ;
    String[] captureOrientation ;
    public String[] textDoubleTap ;
    String[] settings_text_double_tap ;
    String[] settings_list_appearance ;
    String[] searchListAppearance ;
    String[] context_font_size_options ;
    public String[] contextSwipeGesture ;

    /**
     * Used only by the AutoMin and StayResident branches of onPreferenceChange, which write a
     * yes/no string under the same key.
     */
    SharedPreferences pre ;
    
    private CheckBoxPreference mAutoMin ;
    private CheckBoxPreference mSearchWordForSendWord ;
    private CheckBoxPreference mStayResident ;
    private CheckBoxPreference mSmallerIcon ;
    private ListPreference mTextDoubleTap ;
    private CheckBoxPreference mNonSplitShowTitle ;
    private CheckBoxPreference mSyncDicOrder ;
    private CheckBoxPreference mCaptureSplitScreen ;
    private ListPreference mListHeightRatio ;
    private ListPreference mListLandscapeWidthRatio ;
    private ListPreference mOrientation ;
    private ListPreference mListViewSize ;
    private ListPreference mListAutoSearchViewSize ;

    private Preference mGestureOrOther ;
    
    private ListPreference mListAppearance ;
    
    private ListPreference mMultiListMinSize ;
    
    private ListPreference mContextSwipeGesuture ;
    
    private ListPreference mIndicatorTitleSize ;
    private ListPreference mIndicatorFontSize ;
    private CheckBoxPreference mIndicatorUse ;
    private CheckBoxPreference mWindowAnimation ;
    private Preference mWindowsPositionSizeReset ;
    private ListPreference mDicContextFontSize ;
    private ListPreference mClickSearch ;
    /**
     * Filled in onCreate and read again in onPreferenceChange to relabel the summary, so its order
     * must match the values "0" to "3".
     */
    String[] selected_text_click_options = null;

	/**
	 * Loads the stored-value and label arrays that the seeding in onCreate and the lookups in
	 * onPreferenceChange index; onCreate calls it before touching any list preference.
	 */
	void initSettings() {
        settings_yes_no = getResources().getStringArray(R.array.settings_yes_no) ;
        settings_capture_orientation = getResources().getStringArray(R.array.settings_capture_orientation) ;
        captureOrientation = getResources().getStringArray(R.array.capture_orientation) ;
        settings_text_double_tap = getResources().getStringArray(R.array.settings_capture_text_double_tap) ;
        settings_list_appearance = getResources().getStringArray(R.array.settings_list_appearance) ;
	}
	
	@Override
   protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The settings screen's own orientation follows EBDicSettings.orientation, not this
		// class's orientation field; a value outside 0 to 3 leaves the activity's default
		// orientation.
		if (EBDicSettings.orientation == 0) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (EBDicSettings.orientation == 1) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_USER);				
		} else if (EBDicSettings.orientation == 2) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (EBDicSettings.orientation == 3) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);				
		}
           
       // Preferences must be inflated before findPreference; every cast below assumes the XML
       // declares that key with the matching preference type, or onCreate throws.
       addPreferencesFromResource(R.xml.capture_settings);
       
       initSettings() ;
       
       PreferenceScreen prefScreen = getPreferenceScreen();
       
       pre = PreferenceManager.getDefaultSharedPreferences (this) ;
       
       mTextDoubleTap = (ListPreference) findPreference (KEY_CAPTURE_TEXT_DOUBLE_TAP) ;
       mTextDoubleTap.setOnPreferenceChangeListener(this);
       textDoubleTap = getResources().getStringArray(R.array.capture_text_double_tap) ;
       // Selects the entry by its stored-value string and shows the label at the same index; with
       // the default TextDoubleTap of 2, both come from position 2.
       mTextDoubleTap.setValue(settings_text_double_tap[TextDoubleTap]);
       mTextDoubleTap.setSummary(textDoubleTap[TextDoubleTap]);

       mGestureOrOther = (Preference) findPreference (KEY_CAPTURE_GESTURE_OR_OTHER) ;
       mGestureOrOther.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
       	
	      public boolean onPreferenceClick (Preference preference) {

	      	// CLEAR_TOP with SINGLE_TOP reuses an existing gesture settings activity instead of
	      	// stacking another, and the "where" extra of 2 is passed for that activity to read.
	      	Intent intent = new Intent (EBDicCaptureSettings.this, EBDicCaptureGestureSettings.class);
	     		intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	     		intent.putExtra ("where", 2) ;
	     		startActivity (intent);
	     		
	         return true;
     		}
   	}) ;         	         
       
       mWindowsPositionSizeReset = (Preference) findPreference (KEY_CAPTURE_WINDOWS_POSITION_SIZE_RESET) ;
       mWindowsPositionSizeReset.setOnPreferenceClickListener (new Preference.OnPreferenceClickListener() {
         	
	      public boolean onPreferenceClick (Preference preference) {
	      	
	         // Both arguments are 0 because the reset command carries no values; returning true
	         // marks the click as handled.
	         notifyServer ("cmd_capture_windows_reset", 0, 0);
	         
	         return true;
     		}
    		});         	         
       
       mClickSearch = (ListPreference) findPreference(KEY_CAPTURE_CLICK_SEARCH);
       mClickSearch.setOnPreferenceChangeListener(this);
       // Entries are built in code so the four labels line up with the values "0" to "3";
       // capture_click_search must stay within 0 to 3 or the seeding below indexes out of bounds.
       selected_text_click_options = new String[4] ;
       selected_text_click_options[0] = getString(R.string.no);
       selected_text_click_options[1] = getString(R.string.search);
       selected_text_click_options[2] = getString(R.string.gesture_search_words_search);
       selected_text_click_options[3] = getString(R.string.setting_play_sound);
       String[] selected_text_click_options_values = new String[]{"0", "1", "2", "3" };
       mClickSearch.setEntries(selected_text_click_options);
       mClickSearch.setEntryValues(selected_text_click_options_values);
   	 mClickSearch.setValue(selected_text_click_options_values[capture_click_search]);
       mClickSearch.setSummary(selected_text_click_options[capture_click_search]);
       mClickSearch.setOnPreferenceChangeListener(this);

       mSearchWordForSendWord = (CheckBoxPreference) findPreference(KEY_CAPTURE_SEARCH_WORD_FOR_SEND_WORD);
       mSearchWordForSendWord.setOnPreferenceChangeListener(this) ;
       mSearchWordForSendWord.setChecked (search_word_for_send_word) ;
       
       mAutoMin = (CheckBoxPreference) findPreference(KEY_CAPTURE_AUTO_MIN);
       mAutoMin.setOnPreferenceChangeListener(this) ;
       // The box shows checked when AutoMin is 0, matching the inverted convention of the field.
       mAutoMin.setChecked (AutoMin == 0) ;
       
       mStayResident = (CheckBoxPreference) findPreference(KEY_CAPTURE_STAY_RESIDENT);
       mStayResident.setOnPreferenceChangeListener(this) ;
       mStayResident.setChecked (StayResident == 0) ;
       
       mSmallerIcon = (CheckBoxPreference) findPreference(KEY_CAPTURE_SMALLER_MIN_ICON);
       mSmallerIcon.setOnPreferenceChangeListener(this) ;
       // The checkbox shows the opposite of the server flag, and the change handler negates the
       // box state back, so the flag stays true for the small icon.
       mSmallerIcon.setChecked (IWebHttpServer.use_small_small_capture_icon == false) ;
       
       mNonSplitShowTitle = (CheckBoxPreference) findPreference(KEY_CAPTURE_NO_SPLIT_SHOW_TITLE) ;
       mNonSplitShowTitle.setOnPreferenceChangeListener(this) ;
       mNonSplitShowTitle.setChecked (capture_no_split_show_title) ;
       
       mSyncDicOrder = (CheckBoxPreference) findPreference(KEY_CAPTURE_SYNC_DIC_ORDER) ;
       mSyncDicOrder.setOnPreferenceChangeListener(this) ;
       // Checked means the capture order is not kept separate; the change handler does not set
       // this flag but sends it to the service as 1 or 0.
       mSyncDicOrder.setChecked (IWebHttpServer.use_separate_capture_order == false) ;
       
       mCaptureSplitScreen = (CheckBoxPreference) findPreference(KEY_CAPTURE_SPLIT_SCREEN) ;
       mCaptureSplitScreen.setOnPreferenceChangeListener(this) ;
       mCaptureSplitScreen.setChecked (IWebHttpServer.use_full_capture_screen_list == false) ;
       // The split-screen box is seeded and then taken off the screen, so users never see it;
       // orientation changes in onPreferenceChange still set the same server flag.
       prefScreen.removePreference(mCaptureSplitScreen) ;
       
       mListHeightRatio = (ListPreference) findPreference(KEY_CAPTURE_LIST_HEIGHT_RATIO) ;
       mListHeightRatio.setOnPreferenceChangeListener (this) ;
       // A ratio of 0.3 is shown as "0.3", while 1.0 becomes "1" instead of "1.0"; the int cast
       // also cuts any fraction, so 1.5 would become "1".
       String mListHeightRatio_value = Double.toString(ListHeightRatio) ;
       if (ListHeightRatio >= 1.0) {
    	   mListHeightRatio_value = Integer.toString((int)ListHeightRatio) ;
       }
       mListHeightRatio.setValue(mListHeightRatio_value) ;
       mListHeightRatio.setSummary(mListHeightRatio.getValue()) ;

       mListLandscapeWidthRatio = (ListPreference) findPreference(KEY_CAPTURE_LIST_LANDSCAPE_WIDTH_RATIO) ;
       mListLandscapeWidthRatio.setOnPreferenceChangeListener (this) ;
       // Unlike the height ratio, the landscape ratio is always printed by Double.toString, so 1.0
       // stays "1.0".
       mListLandscapeWidthRatio.setValue(Double.toString(ListLandscapeWidthRatio)) ;
       mListLandscapeWidthRatio.setSummary(Double.toString(ListLandscapeWidthRatio)) ;

       mOrientation = (ListPreference) findPreference(KEY_CAPTURE_ORIENTATION) ;
       mOrientation.setOnPreferenceChangeListener(this) ;
       
       mOrientation.setValue(settings_capture_orientation[orientation]);
       mOrientation.setSummary(captureOrientation[orientation]) ;

       mListViewSize = (ListPreference) findPreference(KEY_CAPTURE_LIST_VIEW_SIZE) ;
       mListViewSize.setOnPreferenceChangeListener (this) ;
       mListViewSize.setValue(Integer.toString(ListViewSize)) ;
       mListViewSize.setSummary(mListViewSize.getValue()) ;
        
       mListAutoSearchViewSize = (ListPreference) findPreference(KEY_CAPTURE_LIST_AUTO_SEARCH_VIEW_SIZE) ;
       mListAutoSearchViewSize.setOnPreferenceChangeListener (this) ;
       mListAutoSearchViewSize.setValue(Integer.toString(ListAutoSearchViewSize)) ;
       mListAutoSearchViewSize.setSummary(mListAutoSearchViewSize.getValue()) ;

       mListAppearance = (ListPreference) findPreference(KEY_CAPTURE_LIST_APPEARANCE) ;
       mListAppearance.setOnPreferenceChangeListener (this) ;
       searchListAppearance = getResources().getStringArray(R.array.list_appearance) ;
       // list_view_appearance indexes both the stored values and the labels, so it must be a valid
       // position in both arrays.
       mListAppearance.setValue(settings_list_appearance[IWebHttpServer.list_view_appearance]) ;
       mListAppearance.setSummary(searchListAppearance[IWebHttpServer.list_view_appearance]);

       mMultiListMinSize = (ListPreference) findPreference(KEY_CAPTURE_MULTILIST_MIN_SIZE) ;
       mMultiListMinSize.setOnPreferenceChangeListener (this) ;
       mMultiListMinSize.setValue(Integer.toString(MultiListMinSize)) ;
       mMultiListMinSize.setSummary(mMultiListMinSize.getValue()) ;

       // When tnw_flag is 0, the list appearance and multi-list size options are seeded but
       // removed from the screen.
       if (EBDic.tnw_flag == 0) {
           prefScreen.removePreference(mListAppearance) ;
           prefScreen.removePreference(mMultiListMinSize) ;
       }
        
       mContextSwipeGesuture = (ListPreference) findPreference(KEY_CAPTURE_CONTEXT_SWIPE_GESTURE) ;
       // Labels are built in code so their positions match the values "0" to "2" that the change
       // handler parses into an index.
       contextSwipeGesture = new String[3] ;
       contextSwipeGesture[0] = getString(R.string.no);
       contextSwipeGesture[1] = getString(R.string.context_swipe_gesture_next_prev_dic) ;
       contextSwipeGesture[2] = getString(R.string.context_swipe_gesture_next_prev_item) ;
       String[] contextSwipeGesture_values = new String[]{"0", "1", "2" } ;
       mContextSwipeGesuture.setEntries(contextSwipeGesture);
       mContextSwipeGesuture.setEntryValues(contextSwipeGesture_values);
       mContextSwipeGesuture.setValue(contextSwipeGesture_values[context_swipe_gesture]);
       mContextSwipeGesuture.setSummary(contextSwipeGesture[context_swipe_gesture]) ;
       mContextSwipeGesuture.setOnPreferenceChangeListener (this) ;
       // The swipe gesture option is hidden only when both conditions hold: a platform older than
       // KitKat and a tnw_flag of 0.
       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
   		if (EBDic.tnw_flag == 0) {
    			prefScreen.removePreference(mContextSwipeGesuture) ;
    		}
    	}
     
    // Font size of dic text
		
		mDicContextFontSize = (ListPreference) findPreference(KEY_CAPTURE_DIC_CONTEXT_FONT_SIZE) ;
		List<String> context_font_size_options_list = new ArrayList<String>() ;
		List<String> context_font_size_values_list = new ArrayList<String>() ;
		int existentOption = -1 ;
		int idx = 0 ;
		// Builds one entry per step from the start to the end of the range, with the step number
		// as the stored value and its percentage as the label.
		for (int i = EBDic.DIC_FONT_SIZE_STAR_RANGE; i <= EBDic.DIC_FONT_SIZE_END_RANGE; i++) {
			String entry = String.valueOf(EBDic.DIC_FONT_SIZE_STEP * i + 100) + "%" ;
			String value = Integer.toString(i) ;
			context_font_size_options_list.add(entry) ;
			context_font_size_values_list.add(value) ;
			// Records the list position of the saved step, which differs from the step number when
			// the range starts below 0.
			if (capture_context_font_size == i) {
				existentOption = idx ;
			}
			idx++ ;
		}
		
		// A saved step outside the range falls back to the first entry in the list.
		if (existentOption < 0) {
			existentOption = 0 ;
		}
   		context_font_size_options = context_font_size_options_list.toArray(new String[0]) ;
    	String[] context_font_size_values = context_font_size_values_list.toArray(new String[0]) ;
		mDicContextFontSize.setEntries(context_font_size_options);
		mDicContextFontSize.setEntryValues(context_font_size_values);
	   	mDicContextFontSize.setValue(context_font_size_values[existentOption]);
	   	// On these versions ListPreference formats the summary string, so each literal percent
	   	// sign is doubled to keep it from being read as a format specifier.
	   	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			mDicContextFontSize.setSummary(context_font_size_options[existentOption].replaceAll("%", "%%")) ;
	   	} else {
			mDicContextFontSize.setSummary(context_font_size_options[existentOption]) ;
	   	}
		mDicContextFontSize.setOnPreferenceChangeListener (this);

		mIndicatorTitleSize = (ListPreference) findPreference(KEY_CAPTURE_INDICATOR_TITLE_SIZE) ;
		mIndicatorTitleSize.setOnPreferenceChangeListener (this) ;
		// Title sizes 1 to 30 use the same strings for labels and values, so the parsed value
		// equals the displayed number.
		String[] mIndicatorTitleSize_options = new String[30] ;
		for (int i = 0; i < 30; i++) {
			mIndicatorTitleSize_options[i] = Integer.toString(i + 1) ;
		}
		mIndicatorTitleSize.setEntries(mIndicatorTitleSize_options);
		mIndicatorTitleSize.setEntryValues(mIndicatorTitleSize_options);
		mIndicatorTitleSize.setValue(Integer.toString(indicatorTitleSize)) ;
		mIndicatorTitleSize.setSummary(mIndicatorTitleSize.getValue()) ;

		mIndicatorFontSize = (ListPreference) findPreference(KEY_CAPTURE_INDICATOR_FONT_SIZE) ;
		mIndicatorFontSize.setOnPreferenceChangeListener (this) ;
		mIndicatorFontSize.setValue(Integer.toString(indicatorFontSize)) ;
		mIndicatorFontSize.setSummary(mIndicatorFontSize.getValue()) ;

		mIndicatorUse = (CheckBoxPreference) findPreference(KEY_CAPTURE_USE_INDICATOR) ;
		mIndicatorUse.setOnPreferenceChangeListener (this) ;
		mIndicatorUse.setChecked (IWebHttpServer.use_indicator) ;

		mWindowAnimation = (CheckBoxPreference) findPreference(KEY_CAPTURE_WINDOW_ANIMATION) ;
		mWindowAnimation.setOnPreferenceChangeListener (this) ;
		mWindowAnimation.setChecked (window_capture_animated) ;
       
    }     
	
	@Override
	public void onRestart() {
		super.onRestart();
		EBLog.v (TAG, "onRestart");
	}

	/**
	 * Dispatches on the preference key: each branch copies the new value into its static field,
	 * refreshes the summary and, for settings the service needs, sends a command. It always
	 * returns true, so the widget accepts every change.
	 */
	public boolean onPreferenceChange (Preference preference, Object newValue) {
		final String key = preference.getKey();

		EBLog.v (TAG, "[onPreferenceChange] key = " + key) ;
		
		if (KEY_CAPTURE_AUTO_MIN.equals (key)) {
			// Checkbox preferences deliver a Boolean and list preferences a String, so each branch
			// casts to the type its widget produces.
			boolean val = (Boolean)newValue ;
			if (val == true) {
				AutoMin = 0 ;
			} else {
				AutoMin = 1 ;
			}
			// Stores the yes/no label picked by the AutoMin index, for example settings_yes_no[1]
			// when the box is cleared.
			pre.edit().putString(KEY_CAPTURE_AUTO_MIN, settings_yes_no[AutoMin]).commit();
		} else if (KEY_CAPTURE_SEARCH_WORD_FOR_SEND_WORD.equals (key)) {
			boolean val = (Boolean)newValue ;
			search_word_for_send_word = val ;
		} else if (KEY_CAPTURE_TEXT_DOUBLE_TAP.equals (key)) {
			final String sel = (String)newValue ;
			// A value that matches none of entries 1 to 6 leaves index 0; the chain reads up to
			// position 6, so the value array needs at least seven items.
			TextDoubleTap = 0 ;
   		if (sel.equals(settings_text_double_tap[1])) {
   			TextDoubleTap = 1 ;
   		} else if (sel.equals(settings_text_double_tap[2])) {
   			TextDoubleTap = 2 ;
   		} else if (sel.equals(settings_text_double_tap[3])) {
   			TextDoubleTap = 3 ;
   		} else if (sel.equals(settings_text_double_tap[4])) {
   			TextDoubleTap = 4 ;
   		} else if (sel.equals(settings_text_double_tap[5])) {
   			TextDoubleTap = 5 ;
   		} else if (sel.equals(settings_text_double_tap[6])) {
   			TextDoubleTap = 6 ;
   		}
   		
			mTextDoubleTap.setSummary(textDoubleTap[TextDoubleTap]) ;
		} else if (KEY_CAPTURE_STAY_RESIDENT.equals (key)) {
			boolean val = (Boolean)newValue ;
			if (val == true) {
				StayResident = 0 ;
			} else {
				StayResident = 1 ;
			}
			pre.edit().putString(KEY_CAPTURE_STAY_RESIDENT, settings_yes_no[StayResident]).commit();

			// The stay-resident choice is sent to the service as a notification update, with no
			// values.
			notifyServer ("cmd_update_notification", 0, 0) ;
		} else if (KEY_CAPTURE_SMALLER_MIN_ICON.equals (key)) {
			boolean val = (Boolean)newValue ;
			// The flag is stored negated, so a checked box means the small icon is off.
			IWebHttpServer.use_small_small_capture_icon = !val ;
			
			notifyServer ("cmd_update_smaller_icon", 0, 0) ;
		} else if (KEY_CAPTURE_NO_SPLIT_SHOW_TITLE.equals (key)) {
			boolean val = (Boolean)newValue ;
			capture_no_split_show_title = val ;
		} else if (KEY_CAPTURE_SYNC_DIC_ORDER.equals (key)) {
			boolean val = (Boolean)newValue ;
		    // Nothing is stored here; the box state reaches the service only as the command value,
		    // 1 or 0.
		    notifyServer ("cmd_sync_dic_order", val ? 1 : 0, 0);
		} else if (KEY_CAPTURE_SPLIT_SCREEN.equals (key)) {
			boolean val = (Boolean)newValue ;
			IWebHttpServer.use_full_capture_screen_list = !val ;
			notifyServer ("cmd_update_capture_split_view", 0, 0) ;
		} else if (KEY_CAPTURE_LIST_HEIGHT_RATIO.equals (key)) {
			String ratioString = (String)newValue ;
			// parseDouble takes the list's value string, and the same string becomes the summary,
			// so no formatting rounding is added.
			ListHeightRatio = Double.parseDouble(ratioString) ;
			mListHeightRatio.setSummary (ratioString) ;
			notifyServer ("cmd_update_capture_layout", 0, 0) ;
		} else if (KEY_CAPTURE_LIST_LANDSCAPE_WIDTH_RATIO.equals (key)) {
			String ratioString = (String)newValue ;
			ListLandscapeWidthRatio = Double.parseDouble(ratioString) ;
			mListLandscapeWidthRatio.setSummary (ratioString) ;
			notifyServer ("cmd_update_capture_layout", 0, 0) ;
		} else if (KEY_CAPTURE_ORIENTATION.equals (key)) {
			final String sel = (String)newValue ;
			
			// Matches the selection like the double-tap branch, defaulting to 0; choosing 0 also
			// turns on the full-screen list, so both the layout and split-view commands are sent.
			orientation = 0 ;
   		if (sel.equals(settings_capture_orientation[1])) {
   			orientation = 1 ;
   		} else if (sel.equals(settings_capture_orientation[2])) {
   			orientation = 2 ;
   		} else if (sel.equals(settings_capture_orientation[3])) {
   			orientation = 3 ;
   		} 
			if (orientation == 0) {
				IWebHttpServer.use_full_capture_screen_list = true ;
			} else {
				IWebHttpServer.use_full_capture_screen_list = false ;
			}
			mOrientation.setSummary (captureOrientation[orientation]) ;

			notifyServer ("cmd_update_capture_layout", 0, 0) ;
			notifyServer ("cmd_update_capture_split_view", 0, 0) ;
		} else if (KEY_CAPTURE_LIST_VIEW_SIZE.equals (key)) {
			String sizeString = (String)newValue ;
			ListViewSize = Integer.parseInt(sizeString) ;
			// Both sizes are passed on each change, so the call always receives the current pair,
			// not just the edited value.
			EBDic.setCaptureSearchListSize (ListViewSize, ListAutoSearchViewSize) ;

			mListViewSize.setSummary (sizeString) ;
		} else if (KEY_CAPTURE_LIST_AUTO_SEARCH_VIEW_SIZE.equals (key)) {
			String sizeString = (String)newValue ;
			ListAutoSearchViewSize = Integer.parseInt(sizeString) ;
			EBDic.setCaptureSearchListSize (ListViewSize, ListAutoSearchViewSize) ;

			mListAutoSearchViewSize.setSummary (sizeString) ;
		} else if (KEY_CAPTURE_CLICK_SEARCH.equals (key)) {
			String param = (String)newValue ;
			capture_click_search = Integer.parseInt (param) ;
			
			mClickSearch.setSummary(selected_text_click_options[capture_click_search]);
		} else if (KEY_CAPTURE_LIST_APPEARANCE.equals (key)) {
			final String sel = (String)newValue ;
			// Looks up the new value's position by linear search; if nothing matches, new_value
			// keeps the old index, and the command is sent only when the index really changes.
			int old_value = IWebHttpServer.list_view_appearance ;
			int new_value = IWebHttpServer.list_view_appearance ;
			for (int i = 0; i < settings_list_appearance.length; i++) {
	   		if (settings_list_appearance[i].equals(sel)) {
	   			new_value = i ;
	   		}
	   	}
			if (new_value != old_value) {
			    notifyServer ("cmd_update_list_appearance", new_value, 0);
			}
			
			mListAppearance.setSummary (searchListAppearance[new_value]) ;
		} else if (KEY_CAPTURE_MULTILIST_MIN_SIZE.equals (key)) {
			String val = (String)newValue ;
			MultiListMinSize = Integer.parseInt (val) ;

			mMultiListMinSize.setSummary (val) ;
		} else if (KEY_CAPTURE_CONTEXT_SWIPE_GESTURE.equals (key)) {
			String val = (String)newValue ;
			// The service is told only when the index changes, and the summary uses the new index
			// either way.
			final int new_value = Integer.parseInt (val) ;
			final int old_value = context_swipe_gesture ;
			if (new_value != old_value) {
				notifyServer ("cmd_update_context_swipe_gesture", new_value, 0) ;
		   	}
			mContextSwipeGesuture.setSummary (contextSwipeGesture[new_value]) ;
		} else if (KEY_CAPTURE_INDICATOR_TITLE_SIZE.equals (key)) {
			// The summary is set from the raw string before parsing, so a non-numeric value would
			// already show before parseInt throws.
			mIndicatorTitleSize.setSummary ((String)newValue) ;
			indicatorTitleSize = Integer.parseInt ((String)newValue) ; 
			notifyServer ("cmd_capture_update_indicator_title_size", indicatorTitleSize, 0) ;
		} else if (KEY_CAPTURE_INDICATOR_FONT_SIZE.equals (key)) {
			mIndicatorFontSize.setSummary ((String)newValue) ;
			indicatorFontSize = Integer.parseInt ((String)newValue) ; 
			notifyServer ("cmd_capture_update_indicator_font_size", indicatorFontSize, 0) ;
		} else if (KEY_CAPTURE_USE_INDICATOR.equals (key)) {
			// The flag is updated before the command, and the command carries it as 1 or 0.
			IWebHttpServer.use_indicator = (Boolean) (newValue) ;
			notifyServer ("cmd_capture_update_indicator_use", IWebHttpServer.use_indicator ? 1 : 0, 0) ;
		} else if (KEY_CAPTURE_WINDOW_ANIMATION.equals (key)) {
			window_capture_animated = (Boolean) (newValue) ;
			
			notifyServer ("cmd_capture_window_animation", window_capture_animated ? 1 : 0, 0) ;
		} else if (KEY_CAPTURE_DIC_CONTEXT_FONT_SIZE.equals (key)) {
			final int fontSizeValue = Integer.parseInt ((String) newValue) ;
			capture_context_font_size = fontSizeValue ;
			
			// Rebuilds the label with the same formula as onCreate, so the summary matches the
			// selected entry.
			String entry = String.valueOf(EBDic.DIC_FONT_SIZE_STEP * fontSizeValue + 100) + "%" ;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mDicContextFontSize.setSummary(entry.replaceAll("%", "%%")) ;
		   	} else {
				mDicContextFontSize.setSummary(entry) ;
		   	}
		}
		
      return true;
	}
	
	/**
	 * Sends a named command to the IWebHttpServer service through startService, with both ints
	 * widened to long extras; every call in this class passes 0 as the second value.
	 */
	void notifyServer (String cmd, int val, int val2) {
	   Intent intent = new Intent (this, IWebHttpServer.class);
	   intent.setAction("com.drareza.webserver.servicecommand");
	   intent.putExtra ("command", cmd);
	   intent.putExtra ("command_value", (long)val);
	   intent.putExtra ("command_value2", (long)val2);

       startService (intent);
	}
}
