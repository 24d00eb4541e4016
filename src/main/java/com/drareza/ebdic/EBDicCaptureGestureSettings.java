/*
 * Shows and edits the action bound to a single tap, double tap and long press in four screen
 * corners, for one of two targets picked by the static where flag: dictionary content (1) or the
 * floating capture window (any other value). onCreate builds the option labels and fills each
 * ListPreference with them, using each label's position as its string value. It then preselects
 * the current action from the index maps held by EBDic or IWebHttpServer. onPreferenceChange
 * writes each pick back through the matching setGesturePrefValue. The menu reset, once confirmed
 * in a yes/no dialog, stores default strings, rebuilds both maps and refreshes the summaries.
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
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import com.drareza.webserver.IWebHttpServer;

/**
 * Also acts as the change listener for every gesture ListPreference, so all edits pass through
 * onPreferenceChange, which tells them apart by preference key.
 */
public class EBDicCaptureGestureSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	/**
	 * Item id for the single options-menu entry; Menu.FIRST keeps it clear of the platform's
	 * reserved ids.
	 */
	private static final int MENU_RESET                      = Menu.FIRST;
	
	private static final String TAG = "EBDicCaptureGestureSettings";
	/**
	 * Keys must match the preference keys in R.xml.gesture_other, since findPreference looks each
	 * one up and the result is cast and used without a null check.
	 */
	public static final String KEY_GESTURE_LEFT_SINGLE_TAP  = "gesture_left_singleTap";
	public static final String KEY_GESTURE_LEFT_DOUBLE_TAP  = "gesture_left_doubleTap";
	public static final String KEY_GESTURE_LEFT_LONG_PRESS  = "gesture_left_longPress";
	public static final String KEY_GESTURE_RIGHT_SINGLE_TAP = "gesture_right_singleTap";
	public static final String KEY_GESTURE_RIGHT_DOUBLE_TAP = "gesture_right_doubleTap";
	public static final String KEY_GESTURE_RIGHT_LONG_PRESS = "gesture_right_longPress";
	public static final String KEY_GESTURE_TOP_LEFT_SINGLE_TAP  = "gesture_top_left_singleTap";
	public static final String KEY_GESTURE_TOP_LEFT_DOUBLE_TAP  = "gesture_top_left_doubleTap";
	public static final String KEY_GESTURE_TOP_LEFT_LONG_PRESS  = "gesture_top_left_longPress";
	public static final String KEY_GESTURE_TOP_RIGHT_SINGLE_TAP = "gesture_top_right_singleTap";
	public static final String KEY_GESTURE_TOP_RIGHT_DOUBLE_TAP = "gesture_top_right_doubleTap";
	public static final String KEY_GESTURE_TOP_RIGHT_LONG_PRESS = "gesture_top_right_longPress";
	
	// 1 = dictionary content gestures, otherwise floating capture window gestures
	public static int where = 1; 
	
	/**
	 * One list per corner and gesture; onCreate assigns all twelve before any listener or menu
	 * action can reach them, including the top-right ones that are later taken off the screen.
	 */
	private ListPreference mGestureLeftSingleTap;
	private ListPreference mGestureLeftDoubleTap;
	private ListPreference mGestureLeftLongPress;
	private ListPreference mGestureRightSingleTap;
	private ListPreference mGestureRightDoubleTap;
	private ListPreference mGestureRightLongPress;
	private ListPreference mGestureTopLeftSingleTap;
	private ListPreference mGestureTopLeftDoubleTap;
	private ListPreference mGestureTopLeftLongPress;
	private ListPreference mGestureTopRightSingleTap;
	private ListPreference mGestureTopRightDoubleTap;
	private ListPreference mGestureTopRightLongPress;
	
	/**
	 * Default shared preferences, used only by the reset to store the default gesture strings.
	 */
	SharedPreferences pre;
	
	/**
	 * Labels shown in the lists, indexed by option number, so gesture_options[i] is the summary
	 * for stored value i; the size depends on the mode and on EBDic.PROFESSION_VERSION.
	 */
	String[] gesture_options = null;
	
	/**
	 * Setup order matters: orientation, mode from the intent, layout inflation, title, option
	 * arrays, then each preference, because the option arrays must exist before any list is filled
	 * or preselected.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
        // Applies the app-wide orientation choice: 0 sensor, 1 user, 2 portrait, 3 landscape; any
        // other value leaves the activity's default.
        if(EBDicSettings.orientation == 0)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if(EBDicSettings.orientation == 1)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else if(EBDicSettings.orientation == 2)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if(EBDicSettings.orientation == 3)
        {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
		
		Intent intent = getIntent();
		if ( intent != null && intent.getExtras() != null )
        {
            // A missing extra reads as 0, and only a positive value replaces the static flag, so a
            // launch without the extra reuses the previous launch's mode; e.g. a launch with
            // where=2 followed by one without it stays in floating-window mode.
            int w = intent.getExtras().getInt("where", 0);
            if ( w > 0 )
            	where = w;
            
        }
		
		// Inflates the shared layout used by both modes; the floating-window mode trims the
		// top-right section further down.
		addPreferencesFromResource(R.xml.gesture_other);
		
		if(where == 1)
	       	setTitle(R.string.gesture_or_other);
	    else
	       	setTitle(R.string.gesture_floating_window);

		PreferenceScreen screen = getPreferenceScreen();
        pre = PreferenceManager.getDefaultSharedPreferences(this);
        
    	// In dictionary mode the floating capture window is asked to close before the dictionary
    	// gestures are edited.
    	if (where == 1) 
            this.closeCaptureWindow(this);

        // In dictionary mode without EBDic.PROFESSION_VERSION, only the first
        // gesture_option_pro_index options are offered; the other branches override this length.
        int gesture_options_len = EBDic.gesture_option_pro_index;
        int option_index;
        String[] gesture_options_values;
        
        if(where == 1) {
        	if(EBDic.PROFESSION_VERSION)
        		gesture_options_len = EBDic.gesture_option_string_ids.length;
            // Entry values are the decimal positions "0", "1", … so a stored value parses straight
            // back to an index into gesture_options.
            gesture_options = new String[gesture_options_len];
            gesture_options_values = new String[gesture_options_len];
            for(int i = 0; i < gesture_options_len; i++)
            {
            	gesture_options[i] = getString(EBDic.gesture_option_string_ids[i]);            	
            	gesture_options_values[i] = Integer.toString(i);
            }
        } 
        else {
            // Floating-window mode always offers every option listed by IWebHttpServer, with no
            // version limit.
            gesture_options = new String[IWebHttpServer.gesture_option_string_ids.length];
            gesture_options_values = new String[IWebHttpServer.gesture_option_string_ids.length];
            gesture_options_len = IWebHttpServer.gesture_option_string_ids.length;
            for(int i = 0; i < IWebHttpServer.gesture_option_string_ids.length; i++)
            {
            	gesture_options[i] = getString(IWebHttpServer.gesture_option_string_ids[i]);            	
            	gesture_options_values[i] = Integer.toString(i);
            }
        }
        
        // Each block sets the dialog title as "corner, gesture", installs the shared entries and
        // values, and then preselects the action currently held in the index map.
        mGestureLeftSingleTap = (ListPreference) findPreference(KEY_GESTURE_LEFT_SINGLE_TAP);
        mGestureLeftSingleTap.setOnPreferenceChangeListener(this);
        String gesture_title = getString(R.string.gesture_bottom_left)+", "+getString(R.string.gesture_single_tap);
        mGestureLeftSingleTap.setDialogTitle(gesture_title);
        mGestureLeftSingleTap.setEntries(gesture_options);
        mGestureLeftSingleTap.setEntryValues(gesture_options_values);
        // Row 0 of the map is the single tap; column 1 is the left side, matching the arguments
        // passed for this key in onPreferenceChange.
        if(where == 1)
            option_index = EBDic.gesture_index_map[0][1];
        else
            option_index = IWebHttpServer.gesture_index_map[0][1];
        // A mapped index at or beyond the number of offered options falls back to 0; e.g. with 6
        // options a stored 8 shows option 0, which keeps the summary lookup inside
        // gesture_options.
        if(option_index >= gesture_options_len)
        	option_index = 0;
        // setValue marks the matching radio entry when the dialog opens, and setSummary shows its
        // label under the preference title.
        mGestureLeftSingleTap.setValue(Integer.toString(option_index));
        mGestureLeftSingleTap.setSummary(gesture_options[option_index]);
        mGestureLeftSingleTap.setOnPreferenceChangeListener(this);

        mGestureLeftDoubleTap = (ListPreference) findPreference(KEY_GESTURE_LEFT_DOUBLE_TAP);
        mGestureLeftDoubleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_bottom_left)+", "+getString(R.string.gesture_double_tap);
        mGestureLeftDoubleTap.setDialogTitle(gesture_title);
        mGestureLeftDoubleTap.setEntries(gesture_options);
        mGestureLeftDoubleTap.setEntryValues(gesture_options_values);
        if(where == 1)
            option_index = EBDic.gesture_index_map[1][1];
        else
            option_index = IWebHttpServer.gesture_index_map[1][1];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureLeftDoubleTap.setValue(Integer.toString(option_index));
        mGestureLeftDoubleTap.setSummary(gesture_options[option_index]);
        mGestureLeftDoubleTap.setOnPreferenceChangeListener(this);

        mGestureLeftLongPress = (ListPreference) findPreference(KEY_GESTURE_LEFT_LONG_PRESS);
        mGestureLeftLongPress.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_bottom_left)+", "+getString(R.string.gesture_long_press);
        mGestureLeftLongPress.setDialogTitle(gesture_title);
        mGestureLeftLongPress.setEntries(gesture_options);
        mGestureLeftLongPress.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_index_map[2][1];
        else
        	option_index = IWebHttpServer.gesture_index_map[2][1];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureLeftLongPress.setValue(Integer.toString(option_index));
        mGestureLeftLongPress.setSummary(gesture_options[option_index]);
        mGestureLeftLongPress.setOnPreferenceChangeListener(this);

        mGestureRightSingleTap = (ListPreference) findPreference(KEY_GESTURE_RIGHT_SINGLE_TAP); 
        mGestureRightSingleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_bottom_right)+", "+getString(R.string.gesture_single_tap);
        mGestureRightSingleTap.setDialogTitle(gesture_title);
        mGestureRightSingleTap.setEntries(gesture_options);
        mGestureRightSingleTap.setEntryValues(gesture_options_values);
        // Right-side entries read column 0 of the same rows the left side uses: row 0 single, 1
        // double, 2 long press.
        if(where == 1)
        	option_index = EBDic.gesture_index_map[0][0];
        else
        	option_index = IWebHttpServer.gesture_index_map[0][0];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureRightSingleTap.setValue(Integer.toString(option_index));
        mGestureRightSingleTap.setSummary(gesture_options[option_index]);
        mGestureRightSingleTap.setOnPreferenceChangeListener(this);

        mGestureRightDoubleTap = (ListPreference) findPreference(KEY_GESTURE_RIGHT_DOUBLE_TAP);
        mGestureRightDoubleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_bottom_right)+", "+getString(R.string.gesture_double_tap);
        mGestureRightDoubleTap.setDialogTitle(gesture_title);
        mGestureRightDoubleTap.setEntries(gesture_options);
        mGestureRightDoubleTap.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_index_map[1][0];
        else
        	option_index = IWebHttpServer.gesture_index_map[1][0];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureRightDoubleTap.setValue(Integer.toString(option_index));
        mGestureRightDoubleTap.setSummary(gesture_options[option_index]);
        mGestureRightDoubleTap.setOnPreferenceChangeListener(this);

        
        mGestureRightLongPress = (ListPreference) findPreference(KEY_GESTURE_RIGHT_LONG_PRESS);
        mGestureRightLongPress.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_bottom_right)+", "+getString(R.string.gesture_long_press);
        mGestureRightLongPress.setDialogTitle(gesture_title);
        mGestureRightLongPress.setEntries(gesture_options);
        mGestureRightLongPress.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_index_map[2][0];
        else
        	option_index = IWebHttpServer.gesture_index_map[2][0];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureRightLongPress.setValue(Integer.toString(option_index));
        mGestureRightLongPress.setSummary(gesture_options[option_index]);
        mGestureRightLongPress.setOnPreferenceChangeListener(this);


        
        mGestureTopLeftSingleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_LEFT_SINGLE_TAP); 
        mGestureTopLeftSingleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_top_left)+", "+getString(R.string.gesture_single_tap);
        mGestureTopLeftSingleTap.setDialogTitle(gesture_title);
        mGestureTopLeftSingleTap.setEntries(gesture_options);
        mGestureTopLeftSingleTap.setEntryValues(gesture_options_values);
        // Top corners use a separate top map with the same row and column layout as the bottom
        // map.
        if(where == 1)
        	option_index = EBDic.gesture_top_index_map[0][1];
        else
        	option_index = IWebHttpServer.gesture_top_index_map[0][1];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureTopLeftSingleTap.setValue(Integer.toString(option_index));
        mGestureTopLeftSingleTap.setSummary(gesture_options[option_index]);
        mGestureTopLeftSingleTap.setOnPreferenceChangeListener(this);

        mGestureTopLeftDoubleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_LEFT_DOUBLE_TAP);
        mGestureTopLeftDoubleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_top_left)+", "+getString(R.string.gesture_double_tap);
        mGestureTopLeftDoubleTap.setDialogTitle(gesture_title);
        mGestureTopLeftDoubleTap.setEntries(gesture_options);
        mGestureTopLeftDoubleTap.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_top_index_map[1][1];
        else
        	option_index = IWebHttpServer.gesture_top_index_map[1][1];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureTopLeftDoubleTap.setValue(Integer.toString(option_index));
        mGestureTopLeftDoubleTap.setSummary(gesture_options[option_index]);
        mGestureTopLeftDoubleTap.setOnPreferenceChangeListener(this);

        
        mGestureTopLeftLongPress = (ListPreference) findPreference(KEY_GESTURE_TOP_LEFT_LONG_PRESS);
        mGestureTopLeftLongPress.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_top_left)+", "+getString(R.string.gesture_long_press);
        mGestureTopLeftLongPress.setDialogTitle(gesture_title);
        mGestureTopLeftLongPress.setEntries(gesture_options);
        mGestureTopLeftLongPress.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_top_index_map[2][1];
        else
        	option_index = IWebHttpServer.gesture_top_index_map[2][1];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureTopLeftLongPress.setValue(Integer.toString(option_index));
        mGestureTopLeftLongPress.setSummary(gesture_options[option_index]);
        mGestureTopLeftLongPress.setOnPreferenceChangeListener(this);

        
        // In floating-window mode the top-right category and its three items are removed from the
        // screen. They are still configured first, so the fields are non-null for the reset and
        // the listener.
        PreferenceCategory mTopRightCategory = (PreferenceCategory) findPreference("gesture_top_right_category");
        if(where != 1)
    	    screen.removePreference(mTopRightCategory);

        mGestureTopRightSingleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_RIGHT_SINGLE_TAP); 
        mGestureTopRightSingleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_top_right)+", "+getString(R.string.gesture_single_tap);
        mGestureTopRightSingleTap.setDialogTitle(gesture_title);
        mGestureTopRightSingleTap.setEntries(gesture_options);
        mGestureTopRightSingleTap.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_top_index_map[0][0];
        else
        	option_index = IWebHttpServer.gesture_top_index_map[0][0];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureTopRightSingleTap.setValue(Integer.toString(option_index));
        mGestureTopRightSingleTap.setSummary(gesture_options[option_index]);
        mGestureTopRightSingleTap.setOnPreferenceChangeListener(this);
        if(where != 1) {
    	    screen.removePreference(mGestureTopRightSingleTap); 
        }

        mGestureTopRightDoubleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_RIGHT_DOUBLE_TAP);
        mGestureTopRightDoubleTap.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_top_right)+", "+getString(R.string.gesture_double_tap);
        mGestureTopRightDoubleTap.setDialogTitle(gesture_title);
        mGestureTopRightDoubleTap.setEntries(gesture_options);
        mGestureTopRightDoubleTap.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_top_index_map[1][0];
        else
        	option_index = IWebHttpServer.gesture_top_index_map[1][0];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureTopRightDoubleTap.setValue(Integer.toString(option_index));
        mGestureTopRightDoubleTap.setSummary(gesture_options[option_index]);
        mGestureTopRightDoubleTap.setOnPreferenceChangeListener(this);
        if(where != 1) {
    	    screen.removePreference(mGestureTopRightDoubleTap); 
        }

        
        mGestureTopRightLongPress = (ListPreference) findPreference(KEY_GESTURE_TOP_RIGHT_LONG_PRESS);
        mGestureTopRightLongPress.setOnPreferenceChangeListener(this);
        gesture_title = getString(R.string.gesture_top_right)+", "+getString(R.string.gesture_long_press);
        mGestureTopRightLongPress.setDialogTitle(gesture_title);
        mGestureTopRightLongPress.setEntries(gesture_options);
        mGestureTopRightLongPress.setEntryValues(gesture_options_values);
        if(where == 1)
        	option_index = EBDic.gesture_top_index_map[2][0];
        else
        	option_index = IWebHttpServer.gesture_top_index_map[2][0];
        if(option_index >= gesture_options_len)
        	option_index = 0;
        mGestureTopRightLongPress.setValue(Integer.toString(option_index));
        mGestureTopRightLongPress.setSummary(gesture_options[option_index]);
        mGestureTopRightLongPress.setOnPreferenceChangeListener(this);
        if(where != 1) {
    	    screen.removePreference(mGestureTopRightLongPress); 
        }
	}
	
	/**
	 * Only logs the restart; the lists are not refreshed here.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		EBLog.v(TAG, "onRestart");
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// The reset entry is added only while EBDic.selections is non-null and non-empty;
		// otherwise the menu has no items from this class.
		if (EBDic.selections != null && EBDic.selections.size() > 0)
			menu.add(Menu.NONE, MENU_RESET, 0, R.string.gesture_reset);
	
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * MENU_RESET only opens a confirmation, and the reset itself runs later from the dialog's
	 * positive button; every item still falls through to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_RESET:
			Runnable execute = new Runnable() {
				@Override
				public void run() {
					// For each of the bottom map (0) and the top map (1), the code gets the
					// default string, commits it under the mode's preference key, then rebuilds
					// the in-memory map from that same string, so storage and the maps agree
					// before the summaries read them.
					if(where == 1) {
			            String gestures_string = EBDic.getGestureDefaultPrefString(0);
						pre.edit().putString("content_gesture_settings", gestures_string).commit();
			            EBDic.setGestrueIndexMap(gestures_string, 0);

			            String top_gestures_string = EBDic.getGestureDefaultPrefString(1);
						pre.edit().putString("content_top_gesture_settings", top_gestures_string).commit();
			            EBDic.setGestrueIndexMap(top_gestures_string, 1);

			            // Only the summaries are refreshed; the summaries read the map just
			            // rebuilt by setGestrueIndexMap.
			            mGestureLeftSingleTap.setSummary(gesture_options[EBDic.gesture_index_map[0][1]]);
			            mGestureLeftDoubleTap.setSummary(gesture_options[EBDic.gesture_index_map[1][1]]);
			            mGestureLeftLongPress.setSummary(gesture_options[EBDic.gesture_index_map[2][1]]);
			            mGestureRightSingleTap.setSummary(gesture_options[EBDic.gesture_index_map[0][0]]);
			            mGestureRightDoubleTap.setSummary(gesture_options[EBDic.gesture_index_map[1][0]]);
			            mGestureRightLongPress.setSummary(gesture_options[EBDic.gesture_index_map[2][0]]);

			    		mGestureTopLeftSingleTap.setSummary(gesture_options[EBDic.gesture_top_index_map[0][1]]);
		                mGestureTopLeftDoubleTap.setSummary(gesture_options[EBDic.gesture_top_index_map[1][1]]);
		                mGestureTopLeftLongPress.setSummary(gesture_options[EBDic.gesture_top_index_map[2][1]]);
		                mGestureTopRightSingleTap.setSummary(gesture_options[EBDic.gesture_top_index_map[0][0]]);
		                mGestureTopRightDoubleTap.setSummary(gesture_options[EBDic.gesture_top_index_map[1][0]]);
		                mGestureTopRightLongPress.setSummary(gesture_options[EBDic.gesture_top_index_map[2][0]]);
					}
					else {
			            // Same sequence as the dictionary branch, but stored under the capture_
			            // keys and applied to the IWebHttpServer maps.
			            String gestures_string = IWebHttpServer.getGestureDefaultPrefString(0);
						pre.edit().putString("capture_content_gesture_settings", gestures_string).commit();
			            IWebHttpServer.setGestrueIndexMap(gestures_string, 0);

			            String top_gestures_string = IWebHttpServer.getGestureDefaultPrefString(1);
						pre.edit().putString("capture_content_top_gesture_settings", top_gestures_string).commit();
			            IWebHttpServer.setGestrueIndexMap(top_gestures_string, 1);

			            mGestureLeftSingleTap.setSummary(gesture_options[IWebHttpServer.gesture_index_map[0][1]]);
			            mGestureLeftDoubleTap.setSummary(gesture_options[IWebHttpServer.gesture_index_map[1][1]]);
			            mGestureLeftLongPress.setSummary(gesture_options[IWebHttpServer.gesture_index_map[2][1]]);
			            mGestureRightSingleTap.setSummary(gesture_options[IWebHttpServer.gesture_index_map[0][0]]);
			            mGestureRightDoubleTap.setSummary(gesture_options[IWebHttpServer.gesture_index_map[1][0]]);
			            mGestureRightLongPress.setSummary(gesture_options[IWebHttpServer.gesture_index_map[2][0]]);

			    		// Top-right summaries are skipped here because those items are not on the
			    		// screen in this mode.
			    		mGestureTopLeftSingleTap.setSummary(gesture_options[IWebHttpServer.gesture_top_index_map[0][1]]);
		                mGestureTopLeftDoubleTap.setSummary(gesture_options[IWebHttpServer.gesture_top_index_map[1][1]]);
		                mGestureTopLeftLongPress.setSummary(gesture_options[IWebHttpServer.gesture_top_index_map[2][1]]);
					}
				}
			};
			// The title is the reset label followed by a question mark; the runnable runs only if
			// the user confirms.
			ShowConfirmDialog(getString(R.string.gesture_reset)+"?", execute);
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * Holds the one confirmation dialog at a time; it is cleared to null once either button is
	 * clicked.
	 */
	Dialog mConfirmDialog = null;
	void ShowConfirmDialog(int titleResId, Runnable execute) {
		ShowConfirmDialog(getString(titleResId), execute);
	}
	
	/**
	 * Dismisses a dialog that is still showing before building a new one, so repeated menu taps
	 * never stack dialogs.
	 */
	void ShowConfirmDialog(String title, Runnable execute) {
		if (mConfirmDialog != null && mConfirmDialog.isShowing())
			mConfirmDialog.dismiss();
		mConfirmDialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setPositiveButton(R.string.yes, new ConfirmDialogButtonClickHandler(execute))
				.setNegativeButton(R.string.no, new ConfirmDialogButtonClickHandler(execute)
				).create();
		mConfirmDialog.show();
	}

	/**
	 * Both buttons share this handler, but only the positive button runs the stored action; either
	 * button dismisses the dialog and clears mConfirmDialog.
	 */
	public class ConfirmDialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		Runnable execute = null;

		public ConfirmDialogButtonClickHandler(Runnable execute) {
			this.execute = execute;
		}

		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				execute.run();
				break;
			}
			dialog.dismiss();
			mConfirmDialog = null;
		}
	}
	
	/**
	 * Called before a ListPreference saves a newly picked entry. objValue is the entry value
	 * string, for example "3", which is parsed into an option index. That index is pushed into the
	 * active mode's settings, and the summary is updated.
	 */
	public boolean onPreferenceChange(Preference preference, Object objValue) {
    	String key = preference.getKey();
    	int value;
    	EBLog.v(TAG, "[onPreferenceChange] key = " + key);
    	if (KEY_GESTURE_LEFT_SINGLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		// Arguments match the map layout read in onCreate: gesture row (0 single, 1 double, 2
    		// long press), side column (1 left, 0 right), 0 for the bottom map or 1 for the top
    		// map, then the chosen index.
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 0, 1, 0, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 0, 1, 0, value);
            mGestureLeftSingleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_LEFT_DOUBLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 1, 1, 0, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 1, 1, 0, value);
            mGestureLeftDoubleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_LEFT_LONG_PRESS.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 2, 1, 0, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 2, 1, 0, value);
            mGestureLeftLongPress.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_RIGHT_SINGLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 0, 0, 0, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 0, 0, 0, value);
            mGestureRightSingleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_RIGHT_DOUBLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 1, 0, 0, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 1, 0, 0, value);
            mGestureRightDoubleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_RIGHT_LONG_PRESS.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 2, 0, 0, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 2, 0, 0, value);
            mGestureRightLongPress.setSummary(gesture_options[value]);
        }
    	
    	else if (KEY_GESTURE_TOP_LEFT_SINGLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 0, 1, 1, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 0, 1, 1, value);
            mGestureTopLeftSingleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_TOP_LEFT_DOUBLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 1, 1, 1, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 1, 1, 1, value);
            mGestureTopLeftDoubleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_TOP_LEFT_LONG_PRESS.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 2, 1, 1, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 2, 1, 1, value);
            mGestureTopLeftLongPress.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_TOP_RIGHT_SINGLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 0, 0, 1, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 0, 0, 1, value);
            mGestureTopRightSingleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_TOP_RIGHT_DOUBLE_TAP.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 1, 0, 1, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 1, 0, 1, value);
            mGestureTopRightDoubleTap.setSummary(gesture_options[value]);
        } 
    	else if (KEY_GESTURE_TOP_RIGHT_LONG_PRESS.equals(key)) {
    		value = Integer.parseInt((String) objValue);
    		if(where == 1)
    		    EBDic.setGesturePrefValue(this, 2, 0, 1, value);
    		else
    			IWebHttpServer.setGesturePrefValue(this, 2, 0, 1, value);
            mGestureTopRightLongPress.setSummary(gesture_options[value]);
        }
    	// Returning true always accepts the change, so the ListPreference also saves the picked
    	// value under its own key.
    	return true;
    }
	
    /**
     * Sends a close command only when the service is running and the capture window is currently
     * shown; otherwise it does nothing.
     */
    void closeCaptureWindow(Context context) {
    	if ( !EBDic.isServiceRunning(context) ) return;
    	
    	if(IWebHttpServer.isShowCaptureWindow()) {
	        Intent intent = new Intent(context, IWebHttpServer.class);
	        // The service reads the action and the command extra from this intent; startService
	        // delivers it to the running IWebHttpServer instance.
	        intent.setAction("com.drareza.webserver.servicecommand");
	        intent.putExtra("command", "cmd_close_capture_window");
	        context.startService(intent);
    	}
    }
	
}
