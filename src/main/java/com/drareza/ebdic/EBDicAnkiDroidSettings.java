/*
 * Preference screen with one checkbox that sets the static flag ankidroid_auto_play_sound, read by
 * other code in the process. onCreate applies the orientation code from EBDicSettings, loads the
 * XML screen and binds the checkbox to this listener. The checkbox is initialised from the static
 * field, and each change is copied back into it.
 */
package com.drareza.ebdic;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.drareza.webserver.IWebHttpServer;

public class EBDicAnkiDroidSettings extends PreferenceActivity implements
	Preference.OnPreferenceChangeListener{
	private static final String TAG = "EBDicAnkiDroidSettings"; 
	private CheckBoxPreference mAnkidroidAutoPlaySound;
	
	public static final String KEY_ANKIDROID_AUTO_PLAY_SOUND="ankidroid_auto_play_sound";
	
	/**
	 * Lives only as long as the process and starts false.
	 */
	public static boolean ankidroid_auto_play_sound = false;
    SharedPreferences preferences;
	
	void initSettings(){
		
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		 
         super.onCreate(savedInstanceState);
         // Codes 0 to 3 select sensor, user, portrait and landscape; any other value leaves the
         // default orientation.
         if (EBDicSettings.orientation==0) {
        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } 
         else if (EBDicSettings.orientation==1) {
        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        } 
         else if (EBDicSettings.orientation==2) {
        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } 
         else if (EBDicSettings.orientation==3) {
        	 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } 
         addPreferencesFromResource(R.xml.ankidroid_settings);
         initSettings();
        getPreferenceScreen();
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        mAnkidroidAutoPlaySound = (CheckBoxPreference) findPreference(KEY_ANKIDROID_AUTO_PLAY_SOUND);
    	mAnkidroidAutoPlaySound.setOnPreferenceChangeListener(this);
    	// The checkbox shows the in-memory flag, and setChecked also writes that value to the
    	// stored preference.
    	mAnkidroidAutoPlaySound.setChecked(ankidroid_auto_play_sound);
    	
     }   
	@Override
	public void onRestart(){
		super.onRestart();
		EBLog.v(TAG,"onRestart");
	}
	
	/**
	 * Returning true accepts the change, so the framework keeps the new checked state.
	 */
	public boolean onPreferenceChange(Preference preference, Object objValue) {
			String key = preference.getKey();
			EBLog.v(TAG,"[onPreferenceChange] key = "+key);
			if( KEY_ANKIDROID_AUTO_PLAY_SOUND.equals(key) ){
				boolean value = (Boolean) objValue; 
				ankidroid_auto_play_sound = value;
			}
			
		return true;
	}
	/**
	 * Sends a command Intent to IWebHttpServer through startService. The two ints are widened to
	 * long extras named command_value and command_value2.
	 */
	void notifyServer(String cmd,int value,int value2){
    	Intent intent = new Intent(this, 
                IWebHttpServer.class);
		  intent.setAction("com.drareza.webserver.servicecommand");
		  intent.putExtra("command",cmd);
		  intent.putExtra("command_value",(long)value);
		  intent.putExtra("command_value2",(long)value2);
		  startService(intent); 
	}
}
