/*
 * Lets the user bind an action to each of twelve touch gestures: single tap, double tap and long
 * press in four screen corners. The bindings apply either to the in-app content view or to the
 * floating capture window, as chosen by the static where flag. onCreate builds one shared list of
 * action labels, seeds every ListPreference from the matching index map held statically in EBDic
 * or IWebHttpServer, and registers this activity as the change listener. onPreferenceChange writes
 * each pick back through setGesturePrefValue of that same class and refreshes the summary. A menu
 * item restores the defaults after a yes/no dialog, rewriting the stored setting strings,
 * rebuilding both index maps and refreshing the summaries.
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
 * Each key below must name a ListPreference in the gesture_other XML resource, since onCreate
 * casts the findPreference result for each key straight to ListPreference.
 */
public class EBDicGestureSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	// Log tag
	private static final String TAG =  "EBDicGestureSettings";
	
	/**
	 * Bottom-row keys; "left" reads column 1 and "right" reads column 0 of gesture_index_map.
	 */
	public static final String KEY_GESTURE_LEFT_SINGLE_TAP = "gesture_left_singleTap";
	public static final String KEY_GESTURE_LEFT_DOUBLE_TAP = "gesture_left_doubleTap";
	public static final String KEY_GESTURE_LEFT_LONG_PRESS = "gesture_left_longPress";
	public static final String KEY_GESTURE_RIGHT_SINGLE_TAP = "gesture_right_singleTap";
	public static final String KEY_GESTURE_RIGHT_DOUBLE_TAP = "gesture_right_doubleTap";
	public static final String KEY_GESTURE_RIGHT_LONG_PRESS = "gesture_right_longPress";

	/**
	 * Top-row keys, read from gesture_top_index_map with the same column rule; the top-right four
	 * are removed from the screen outside in-app mode.
	 */
	public static final String KEY_GESTURE_TOP_LEFT_SINGLE_TAP = "gesture_top_left_singleTap";
	public static final String KEY_GESTURE_TOP_LEFT_DOUBLE_TAP = "gesture_top_left_doubleTap";
	public static final String KEY_GESTURE_TOP_LEFT_LONG_PRESS = "gesture_top_left_longPress";
	public static final String KEY_GESTURE_TOP_RIGHT_SINGLE_TAP = "gesture_top_right_singleTap";
	public static final String KEY_GESTURE_TOP_RIGHT_DOUBLE_TAP = "gesture_top_right_doubleTap";
	public static final String KEY_GESTURE_TOP_RIGHT_LONG_PRESS = "gesture_top_right_longPress";
	/**
	 * Id of the only options menu item, matched again in onOptionsItemSelected.
	 */
	private static final int MENU_RESET = Menu.FIRST;
    // 1 = in-app content gestures, otherwise floating capture window gestures
    public static int where = 1;

	/**
	 * One field per gesture key, kept so the reset action and onPreferenceChange can update
	 * summaries without looking the preferences up again.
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
	 * Labels shared by all twelve lists; a label's position is also its stored action index, so
	 * gesture_options[index] gives the summary text.
	 */
	String[] gesture_options = null;
	/**
	 * Default shared preferences, used by the reset action to store the default gesture setting
	 * strings.
	 */
	SharedPreferences pre;
	
	/**
	 * The confirm dialog currently shown, or null; kept so a second request can dismiss the first
	 * and so the click handler can clear it.
	 */
	Dialog mConfirmDialog = null;
	
    /**
     * Order matters here: where must be known before the title, the option list, the map source
     * and the hidden preferences are chosen, and the XML must be loaded before any findPreference
     * call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Follows the app-wide orientation setting: values 0 to 3 pick sensor, user, portrait or
        // landscape, and any other value leaves the system default.
        if (EBDicSettings.orientation == 0)
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		else if (EBDicSettings.orientation == 1)
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_USER);
		else if (EBDicSettings.orientation == 2)
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (EBDicSettings.orientation == 3)
			setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        // A "where" extra above 0 switches the mode. A missing or zero extra keeps the previous
        // value, and because where is static, that value survives from the last launch of this
        // screen, starting at 1.
        Intent it = getIntent();
      	if ((it != null) && (it.getExtras() != null)) {
      		int w = it.getExtras().getInt("where", 0);
      		if (w > 0)
      			where = w;
      	}

        addPreferencesFromResource(R.xml.gesture_other);
        
        // The title shows which gesture set is being edited: 1 means content gestures, and any
        // other value means the floating window.
        if (where == 1) 
    		setTitle(R.string.gesture_or_other);
    	else
    		setTitle(R.string.gesture_floating_window);
        
        PreferenceScreen ps = getPreferenceScreen(); 
        
        pre = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Before editing content gestures, asks the capture service to close its floating window;
        // closeCaptureWindow decides whether a command is actually sent.
        if (where == 1) {
        	closeCaptureWindow(this);
        }
     
        // len caps how many actions are offered and bounds every stored index checked below. By
        // default only the first gesture_option_pro_index entries are offered; when
        // PROFESSION_VERSION is set, the whole list is offered.
        int len = EBDic.gesture_option_pro_index;
        String[] gesture_values;
        
        if (where == 1) {
	        if (EBDic.PROFESSION_VERSION)
	        	len = EBDic.gesture_option_string_ids.length;        
	    	
	    	// Entry values are the decimal positions "0", "1", and so on. The value string parsed
	    	// in onPreferenceChange is therefore the same number used to index gesture_options and
	    	// stored in the maps; with len 5 the values are "0" to "4".
	    	gesture_options = new String[len];
	        
	    	gesture_values = new String[len];
	        
	        for ( int i = 0; i < len; ++i ) {
	        	gesture_options[i] = getString(EBDic.gesture_option_string_ids[i]);
	    	    gesture_values[i] = Integer.toString(i);
	    	}
        }
        else {
        	// Floating window mode always offers every action listed by IWebHttpServer, with no
        	// edition cap, and len is set to that count for the range checks below.
        	gesture_options = new String[(IWebHttpServer.gesture_option_string_ids.length)];
	        
	    	gesture_values = new String[gesture_options.length];
	        
	    	len = gesture_options.length;
	        for ( int i = 0; i < IWebHttpServer.gesture_option_string_ids.length; ++i ) {
	        	gesture_options[i] = getString(IWebHttpServer.gesture_option_string_ids[i]);
	    		gesture_values[i] = Integer.toString(i);
	    	}
        }
                
        int index;
        
        // Every block repeats the same steps: look up the preference, give it a dialog title built
        // from region and gesture names, share the option arrays, then seed its value and summary
        // from the map. Row 0 is single tap, row 1 double tap and row 2 long press; column 1 is
        // the left side.
        mGestureLeftSingleTap = (ListPreference) findPreference(KEY_GESTURE_LEFT_SINGLE_TAP);
		mGestureLeftSingleTap.setOnPreferenceChangeListener(this);
		String title = getString(R.string.gesture_bottom_left)+", "+getString(R.string.gesture_single_tap);
	    mGestureLeftSingleTap.setDialogTitle(title);
		mGestureLeftSingleTap.setEntries(gesture_options);
	    mGestureLeftSingleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_index_map[0][1];
	    else
	    	index = IWebHttpServer.gesture_index_map[0][1];
	    
	    // A stored index at or beyond len falls back to action 0, so gesture_options[index] stays
	    // in range. With len 5, a stored 7 shows and selects action 0; the map itself is not
	    // changed here.
	    if (index >= len)
	    	index = 0;
	    // setValue seeds the list from the map and does not pass through onPreferenceChange, so
	    // setGesturePrefValue is not called during setup.
	    mGestureLeftSingleTap.setValue(Integer.toString(index));
	    mGestureLeftSingleTap.setSummary(gesture_options[index]);
		mGestureLeftSingleTap.setOnPreferenceChangeListener(this);
		
		// Double tap on the left reads row 1, column 1 of the bottom map.
		mGestureLeftDoubleTap = (ListPreference) findPreference(KEY_GESTURE_LEFT_DOUBLE_TAP);
		mGestureLeftDoubleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_bottom_left)+", "+getString(R.string.gesture_double_tap);
	    mGestureLeftDoubleTap.setDialogTitle(title);
		mGestureLeftDoubleTap.setEntries(gesture_options);
	    mGestureLeftDoubleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_index_map[1][1];
	    else
	    	index = IWebHttpServer.gesture_index_map[1][1];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureLeftDoubleTap.setValue(Integer.toString(index));
	    mGestureLeftDoubleTap.setSummary(gesture_options[index]);
	    mGestureLeftDoubleTap.setOnPreferenceChangeListener(this);
	    
	    // Long press on the left reads row 2, column 1.
	    mGestureLeftLongPress = (ListPreference) findPreference(KEY_GESTURE_LEFT_LONG_PRESS);
		mGestureLeftLongPress.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_bottom_left)+", "+getString(R.string.gesture_long_press);
	    mGestureLeftLongPress.setDialogTitle(title);
		mGestureLeftLongPress.setEntries(gesture_options);
	    mGestureLeftLongPress.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_index_map[2][1];
	    else
	    	index = IWebHttpServer.gesture_index_map[2][1];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureLeftLongPress.setValue(Integer.toString(index));
	    mGestureLeftLongPress.setSummary(gesture_options[index]);
	    mGestureLeftLongPress.setOnPreferenceChangeListener(this);
	    
	    // The right side of the bottom region uses column 0 of the same map, with rows 0 to 2 as
	    // on the left side.
	    mGestureRightSingleTap = (ListPreference) findPreference(KEY_GESTURE_RIGHT_SINGLE_TAP);
		mGestureRightSingleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_bottom_right)+", "+getString(R.string.gesture_single_tap);
	    mGestureRightSingleTap.setDialogTitle(title);
		mGestureRightSingleTap.setEntries(gesture_options);
	    mGestureRightSingleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_index_map[0][0];
	    else
	    	index = IWebHttpServer.gesture_index_map[0][0];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureRightSingleTap.setValue(Integer.toString(index));
	    mGestureRightSingleTap.setSummary(gesture_options[index]);
	    mGestureRightSingleTap.setOnPreferenceChangeListener(this);
	    
	    mGestureRightDoubleTap = (ListPreference) findPreference(KEY_GESTURE_RIGHT_DOUBLE_TAP);
		mGestureRightDoubleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_bottom_right)+", "+getString(R.string.gesture_double_tap);
	    mGestureRightDoubleTap.setDialogTitle(title);
		mGestureRightDoubleTap.setEntries(gesture_options);
	    mGestureRightDoubleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_index_map[1][0];
	    else
	    	index = IWebHttpServer.gesture_index_map[1][0];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureRightDoubleTap.setValue(Integer.toString(index));
	    mGestureRightDoubleTap.setSummary(gesture_options[index]);
	    mGestureRightDoubleTap.setOnPreferenceChangeListener(this);
	    
	    mGestureRightLongPress = (ListPreference) findPreference(KEY_GESTURE_RIGHT_LONG_PRESS);
		mGestureRightLongPress.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_bottom_right)+", "+getString(R.string.gesture_long_press);
	    mGestureRightLongPress.setDialogTitle(title);
		mGestureRightLongPress.setEntries(gesture_options);
	    mGestureRightLongPress.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_index_map[2][0];
	    else
	    	index = IWebHttpServer.gesture_index_map[2][0];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureRightLongPress.setValue(Integer.toString(index));
	    mGestureRightLongPress.setSummary(gesture_options[index]);
	    mGestureRightLongPress.setOnPreferenceChangeListener(this);
	    
	    // Top-left gestures read gesture_top_index_map instead, again with column 1 for left.
	    mGestureTopLeftSingleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_LEFT_SINGLE_TAP);
	    mGestureTopLeftSingleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_top_left)+", "+getString(R.string.gesture_single_tap);
	    mGestureTopLeftSingleTap.setDialogTitle(title);
		mGestureTopLeftSingleTap.setEntries(gesture_options);
	    mGestureTopLeftSingleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_top_index_map[0][1];
	    else
	    	index = IWebHttpServer.gesture_top_index_map[0][1];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureTopLeftSingleTap.setValue(Integer.toString(index));
	    mGestureTopLeftSingleTap.setSummary(gesture_options[index]);
	    mGestureTopLeftSingleTap.setOnPreferenceChangeListener(this);
	    
	    mGestureTopLeftDoubleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_LEFT_DOUBLE_TAP);
	    mGestureTopLeftDoubleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_top_left)+", "+getString(R.string.gesture_double_tap);
	    mGestureTopLeftDoubleTap.setDialogTitle(title);
		mGestureTopLeftDoubleTap.setEntries(gesture_options);
	    mGestureTopLeftDoubleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_top_index_map[1][1];
	    else
	    	index = IWebHttpServer.gesture_top_index_map[1][1];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureTopLeftDoubleTap.setValue(Integer.toString(index));
	    mGestureTopLeftDoubleTap.setSummary(gesture_options[index]);
	    mGestureTopLeftDoubleTap.setOnPreferenceChangeListener(this);
	    
	    mGestureTopLeftLongPress = (ListPreference) findPreference(KEY_GESTURE_TOP_LEFT_LONG_PRESS);
	    mGestureTopLeftLongPress.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_top_left)+", "+getString(R.string.gesture_long_press);
	    mGestureTopLeftLongPress.setDialogTitle(title);
		mGestureTopLeftLongPress.setEntries(gesture_options);
	    mGestureTopLeftLongPress.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_top_index_map[2][1];
	    else
	    	index = IWebHttpServer.gesture_top_index_map[2][1];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureTopLeftLongPress.setValue(Integer.toString(index));
	    mGestureTopLeftLongPress.setSummary(gesture_options[index]);
	    mGestureTopLeftLongPress.setOnPreferenceChangeListener(this);
	    
	    // Outside in-app mode, the top-right category is removed from the screen. Each top-right
	    // preference below is still configured and is then removed as well.
	    PreferenceCategory mTopRightCategory = (PreferenceCategory) findPreference("gesture_top_right_category");
	    
	    if (where != 1) {
	    	ps.removePreference(mTopRightCategory);
	    }
	    
	    // Top-right gestures use column 0 of the top map.
	    mGestureTopRightSingleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_RIGHT_SINGLE_TAP);
	    mGestureTopRightSingleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_top_right)+", "+getString(R.string.gesture_single_tap);
	    mGestureTopRightSingleTap.setDialogTitle(title);
		mGestureTopRightSingleTap.setEntries(gesture_options);
	    mGestureTopRightSingleTap.setEntryValues(gesture_values);
	  
	    if (where == 1)
	    	index = EBDic.gesture_top_index_map[0][0];
	    else
	    	index = IWebHttpServer.gesture_top_index_map[0][0];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureTopRightSingleTap.setValue(Integer.toString(index));
	    mGestureTopRightSingleTap.setSummary(gesture_options[index]);
	    mGestureTopRightSingleTap.setOnPreferenceChangeListener(this);
	    
	    if (where != 1) {
	    	ps.removePreference(mGestureTopRightSingleTap);
	    }
	    
	    mGestureTopRightDoubleTap = (ListPreference) findPreference(KEY_GESTURE_TOP_RIGHT_DOUBLE_TAP);
	    mGestureTopRightDoubleTap.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_top_right)+", "+getString(R.string.gesture_double_tap);
	    mGestureTopRightDoubleTap.setDialogTitle(title);
		mGestureTopRightDoubleTap.setEntries(gesture_options);
	    mGestureTopRightDoubleTap.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_top_index_map[1][0];
	    else
	    	index = IWebHttpServer.gesture_top_index_map[1][0];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureTopRightDoubleTap.setValue(Integer.toString(index));
	    mGestureTopRightDoubleTap.setSummary(gesture_options[index]);
	    mGestureTopRightDoubleTap.setOnPreferenceChangeListener(this);
	    
	    if (where != 1) {
	    	ps.removePreference(mGestureTopRightDoubleTap);
	    }
	    
	    mGestureTopRightLongPress = (ListPreference) findPreference(KEY_GESTURE_TOP_RIGHT_LONG_PRESS);
	    mGestureTopRightLongPress.setOnPreferenceChangeListener(this);
		title = getString(R.string.gesture_top_right)+", "+getString(R.string.gesture_long_press);
	    mGestureTopRightLongPress.setDialogTitle(title);
		mGestureTopRightLongPress.setEntries(gesture_options);
	    mGestureTopRightLongPress.setEntryValues(gesture_values);
	    
	    if (where == 1)
	    	index = EBDic.gesture_top_index_map[2][0];
	    else
	    	index = IWebHttpServer.gesture_top_index_map[2][0];
	    
	    if (index >= len)
	    	index = 0;
	    mGestureTopRightLongPress.setValue(Integer.toString(index));
	    mGestureTopRightLongPress.setSummary(gesture_options[index]);
	    mGestureTopRightLongPress.setOnPreferenceChangeListener(this);
	    
	    if (where != 1) {
	    	ps.removePreference(mGestureTopRightLongPress);
	    }
    }
    
    /**
     * Only logs the restart; nothing is reloaded, so the values set in onCreate stay as they were.
     */
    @Override
	public void onRestart() {
		super.onRestart();
		EBLog.v(TAG, "onRestart");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The reset item is added only when EBDic.selections holds at least one entry; with null
    	// or empty selections, the menu has no reset item.
    	if ((EBDic.selections != null) && (EBDic.selections.size() > 0))
    		menu.add(Menu.NONE, MENU_RESET, Menu.NONE, R.string.gesture_reset);
    	return super.onCreateOptionsMenu(menu);
    }
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
			case MENU_RESET:
				// The reset work is wrapped in a Runnable so that it runs only if the user answers
				// yes in the confirm dialog.
				Runnable execute = new Runnable() {
					public void run() {
						// Argument 0 of getGestureDefaultPrefString and setGestrueIndexMap stands
						// for the bottom map and 1 for the top map, matching the two keys written
						// here. Each default string is committed before the map is rebuilt from
						// that same string.
						if (where == 1) {
							String gesture_settings = EBDic.getGestureDefaultPrefString(0);
							pre.edit().putString("content_gesture_settings", gesture_settings).commit();
					    	EBDic.setGestrueIndexMap(gesture_settings, 0);
							
					    	gesture_settings = EBDic.getGestureDefaultPrefString(1);
							pre.edit().putString("content_top_gesture_settings", gesture_settings).commit();
					    	EBDic.setGestrueIndexMap(gesture_settings, 1);
					    	
					    	// Values and summaries are refreshed from the rebuilt maps using the same
					    	// row and column layout as onCreate.
					    	setGestureIndex(mGestureLeftSingleTap, EBDic.gesture_index_map[0][1]);
							setGestureIndex(mGestureLeftDoubleTap, EBDic.gesture_index_map[1][1]);
							setGestureIndex(mGestureLeftLongPress, EBDic.gesture_index_map[2][1]);
							
							setGestureIndex(mGestureRightSingleTap, EBDic.gesture_index_map[0][0]);
							setGestureIndex(mGestureRightDoubleTap, EBDic.gesture_index_map[1][0]);
							setGestureIndex(mGestureRightLongPress, EBDic.gesture_index_map[2][0]);
							
							setGestureIndex(mGestureTopLeftSingleTap, EBDic.gesture_top_index_map[0][1]);
							setGestureIndex(mGestureTopLeftDoubleTap, EBDic.gesture_top_index_map[1][1]);
							setGestureIndex(mGestureTopLeftLongPress, EBDic.gesture_top_index_map[2][1]);
							
							setGestureIndex(mGestureTopRightSingleTap, EBDic.gesture_top_index_map[0][0]);
							setGestureIndex(mGestureTopRightDoubleTap, EBDic.gesture_top_index_map[1][0]);
							setGestureIndex(mGestureTopRightLongPress, EBDic.gesture_top_index_map[2][0]);
						}
						else {
							// Floating window mode stores its defaults under the capture_ keys and
							// rebuilds the IWebHttpServer maps, with 0 and 1 again picking bottom
							// and top.
							String gesture_settings = IWebHttpServer.getGestureDefaultPrefString(0);
							pre.edit().putString("capture_content_gesture_settings", gesture_settings).commit();
							IWebHttpServer.setGestrueIndexMap(gesture_settings, 0);
					    	
					    	gesture_settings = IWebHttpServer.getGestureDefaultPrefString(1);
							pre.edit().putString("capture_content_top_gesture_settings", gesture_settings).commit();
					    	IWebHttpServer.setGestrueIndexMap(gesture_settings, 1);
							
							// The top-right preferences are left out in this mode, where onCreate
							// removed them from the screen.
							setGestureIndex(mGestureLeftSingleTap, IWebHttpServer.gesture_index_map[0][1]);
							setGestureIndex(mGestureLeftDoubleTap, IWebHttpServer.gesture_index_map[1][1]);
							setGestureIndex(mGestureLeftLongPress, IWebHttpServer.gesture_index_map[2][1]);
							
							setGestureIndex(mGestureRightSingleTap, IWebHttpServer.gesture_index_map[0][0]);
							setGestureIndex(mGestureRightDoubleTap, IWebHttpServer.gesture_index_map[1][0]);
							setGestureIndex(mGestureRightLongPress, IWebHttpServer.gesture_index_map[2][0]);
							
							setGestureIndex(mGestureTopLeftSingleTap, IWebHttpServer.gesture_top_index_map[0][1]);
							setGestureIndex(mGestureTopLeftDoubleTap, IWebHttpServer.gesture_top_index_map[1][1]);
							setGestureIndex(mGestureTopLeftLongPress, IWebHttpServer.gesture_top_index_map[2][1]);
						}
					}
				};
				// The dialog title is the reset label followed by a question mark; the Runnable is
				// handed on to the dialog's buttons.
				ShowConfirmDialog(getString(R.string.gesture_reset)+"?", execute);
				break;
			
    	}
    	// Every item, including reset after it is handled, is also passed on to the superclass.
    	return super.onOptionsItemSelected(item);
    }
    
    /**
     * Sets both the selected value and the summary of a gesture list to the given action index.
     */
    private void setGestureIndex(ListPreference p, int index) {
    	p.setValue(Integer.toString(index));
    	p.setSummary(gesture_options[index]);
    }
    
    /**
     * Overload that resolves a string resource id to the title text before building the dialog.
     */
    void ShowConfirmDialog(int stringId, Runnable execute) {
    	ShowConfirmDialog(getString(stringId), execute);
    }
    
    /**
     * Only one confirm dialog exists at a time: a showing one is dismissed before the new one
     * replaces it.
     */
    void ShowConfirmDialog(String st, Runnable execute) {
    	if ((mConfirmDialog != null) && mConfirmDialog.isShowing())
    		mConfirmDialog.dismiss();
    	
    	// Both buttons get a handler holding the same Runnable, and the handler decides by the
    	// button whether to run it.
    	mConfirmDialog = 
				new AlertDialog.Builder(this)
					.setTitle(st)
					.setPositiveButton(R.string.yes,  new ConfirmDialogButtonClickHandler(execute))
					.setNegativeButton(R.string.no, new ConfirmDialogButtonClickHandler(execute))
					.create();
		
		mConfirmDialog.show();
    }
    
    /**
     * Click handler for the confirm dialog; it holds the action to run on yes.
     */
    public class ConfirmDialogButtonClickHandler implements DialogInterface.OnClickListener{
		Runnable execute = null;
		public ConfirmDialogButtonClickHandler(Runnable execute) {
			this.execute = execute;
		}
		
		public void onClick(DialogInterface dialog, int clicked) {
			switch(clicked) {
				// BUTTON1 is the positive (yes) button and runs the action; BUTTON2, the negative
				// (no) button, does nothing. Either way the dialog is then dismissed and the
				// activity's reference to it is cleared.
				case DialogInterface.BUTTON1:
					execute.run();
					break;
				case DialogInterface.BUTTON2:
					break;
		    }
			dialog.dismiss();
			mConfirmDialog = null;
		}
	}
   
    /**
     * Called when the user picks an entry in any gesture list. The new value is the decimal index
     * string, which is parsed and passed as (row, column, region, index): row 0, 1 or 2 for single
     * tap, double tap or long press; column 1 for left and 0 for right; region 0 for bottom and 1
     * for top.
     */
    public boolean onPreferenceChange(Preference preference, Object objValue) {
	    final String key = preference.getKey();

	    EBLog.v(TAG, "[onPreferenceChange] key = " + key);
	    
	    int index;
	    if (KEY_GESTURE_LEFT_SINGLE_TAP.equals(key)) {
	    	// Example: picking the third entry for bottom-left single tap gives the value "2". The
	    	// call is then setGesturePrefValue(this, 0, 1, 0, 2), and the summary becomes
	    	// gesture_options[2].
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 0, 1, 0, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 0, 1, 0, index);
	    	mGestureLeftSingleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_LEFT_DOUBLE_TAP.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 1, 1, 0, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 1, 1, 0, index);
	    	mGestureLeftDoubleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_LEFT_LONG_PRESS.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 2, 1, 0, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 2, 1, 0, index);
	    	mGestureLeftLongPress.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_RIGHT_SINGLE_TAP.equals(key)) {
	    	// Right-side gestures pass column 0.
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 0, 0, 0, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 0, 0, 0, index);
	    	mGestureRightSingleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_RIGHT_DOUBLE_TAP.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 1, 0, 0, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 1, 0, 0, index);
	    	mGestureRightDoubleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_RIGHT_LONG_PRESS.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 2, 0, 0, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 2, 0, 0, index);
	    	mGestureRightLongPress.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_TOP_LEFT_SINGLE_TAP.equals(key)) {
	    	// Top-region gestures pass 1 as the region argument.
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 0, 1, 1, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 0, 1, 1, index);
	    	mGestureTopLeftSingleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_TOP_LEFT_DOUBLE_TAP.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 1, 1, 1, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 1, 1, 1, index);
	    	mGestureTopLeftDoubleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_TOP_LEFT_LONG_PRESS.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 2, 1, 1, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 2, 1, 1, index);
	    	mGestureTopLeftLongPress.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_TOP_RIGHT_SINGLE_TAP.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 0, 0, 1, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 0, 0, 1, index);
	    	mGestureTopRightSingleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_TOP_RIGHT_DOUBLE_TAP.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 1, 0, 1, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 1, 0, 1, index);
	    	mGestureTopRightDoubleTap.setSummary(gesture_options[index]);
	    }
	    else if (KEY_GESTURE_TOP_RIGHT_LONG_PRESS.equals(key)) {
	    	index = Integer.parseInt((String) objValue);
	    	if (where == 1)
	    		EBDic.setGesturePrefValue(this, 2, 0, 1, index);
	    	else
	    		IWebHttpServer.setGesturePrefValue(this, 2, 0, 1, index);
	    	mGestureTopRightLongPress.setSummary(gesture_options[index]);
	    }
	    // Returning true lets the ListPreference accept and store the new value too.
	    return true;
	}
    
    /**
     * Sends the close command only when the service is running and its capture window is showing;
     * otherwise nothing happens. The command travels as an IWebHttpServer service intent carrying
     * the servicecommand action and a "command" extra.
     */
    void closeCaptureWindow(Context c) {
    	if (EBDic.isServiceRunning(c)) {
			if (IWebHttpServer.isShowCaptureWindow()) {
				Intent it = new Intent(c, IWebHttpServer.class);
		        it.setAction("com.drareza.webserver.servicecommand");
		        it.putExtra("command", "cmd_close_capture_window");
		        c.startService(it);
			}
		}	
    }
}
