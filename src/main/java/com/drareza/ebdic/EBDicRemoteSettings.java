/*
 * Preference screen for a remote device: it shows the saved remote URL, lets the user edit it in a
 * dialog, starts a notebook list fetch from that device, and toggles two checkboxes. The URL is
 * kept in SharedPreferences under KEY_REMOTE_DEVICE_URL. onCreate and the edit dialog read it, and
 * DialogRemoteUrlButtonClickHandler writes it after a pattern check. The two checkbox states live
 * in static fields, shared by the whole process: onCreate copies them into the checkboxes and
 * onPreferenceChange updates them. On creation the screen also asks a running IWebHttpServer
 * service to close its capture window.
 */
package com.drareza.ebdic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drareza.webserver.IWebHttpServer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EBDicRemoteSettings extends PreferenceActivity implements OnPreferenceChangeListener 
{
	public final static String KEY_ADD_WORD_TO_REMOTE_DEVICE = "key_add_word_to_remote_device";
	public final static String KEY_REMOTE_DEVICE_URL = "remote_deivce_url";
	public final static String KEY_REMOTE_DEVICE_CLIPBOARD_SEARCH = "remote_device_clipboard_search";
	public final static String KEY_DOWNLOAD_DB_FROM_REMOTE_DEVICE = "download_db_from_remote_deivce";
	
	private final static String TAG = "EBDicGestureSettings";
	
	/**
	 * Default SharedPreferences, set in onCreate; the URL dialog reads the current URL from it.
	 */
	SharedPreferences pre;
	
	String [] gesture_options = null;
	
	AutoCompleteTextView portEdit = null;
	Dialog portEditDialog = null;
	/**
	 * In-memory list of accepted URLs, appended by addUrlHistory; nothing here saves it or reads
	 * it back.
	 */
	ArrayList<String> url_list = new ArrayList<String>();
	private Preference mRemoteDeviceUrl;
	
	/**
	 * Static, so the values outlive this activity; the checkboxes are set from these fields, not
	 * from the stored preference values.
	 */
	public static boolean bRemoteDeviceClipboardSearch = true;
	public static boolean bAddWordToRemoteDevice = false;
	private CheckBoxPreference mAddWordToRemoteDeice;
	private CheckBoxPreference mRemoteDeviceClipboardSearch;
	private Preference mDownRemoteDb;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
		
		// Maps the app setting 0..3 to the Android orientation constants SENSOR(4), USER(2),
		// PORTRAIT(1), LANDSCAPE(0); any other value leaves the orientation unchanged.
		if(EBDicSettings.orientation == 0)
			setRequestedOrientation(4);
		else if(EBDicSettings.orientation == 1)
			setRequestedOrientation(2);
		else if(EBDicSettings.orientation == 2)
			setRequestedOrientation(1);
		else if(EBDicSettings.orientation == 3)
			setRequestedOrientation(0);
        
		addPreferencesFromResource(R.xml.remote_setting);
	    setTitle(R.string.remote_deivce);
	    getPreferenceScreen();
	    
	    pre = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    closeCaptureWindow(this);
	    
	    mRemoteDeviceUrl = findPreference(KEY_REMOTE_DEVICE_URL);
	    String remote_device_url = pre.getString(KEY_REMOTE_DEVICE_URL, "http://");
	    mRemoteDeviceUrl.setSummary(remote_device_url);	   
		mRemoteDeviceUrl.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) 
			{
				ShowRemoteDeviceUrlEditDialog();
				return true;
			}
		});
		
		mDownRemoteDb = findPreference(KEY_DOWNLOAD_DB_FROM_REMOTE_DEVICE);
		mDownRemoteDb.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) 
			{
				// The saved address is checked before the request; if the check fails, only a
				// toast is shown and nothing is fetched.
				if(EBDic.checkAjaxUrl(EBDicRemoteSettings.this))
					EBDic.ajaxGetNotebookList(EBDicRemoteSettings.this, 1);
				else
					Toast.makeText(EBDicRemoteSettings.this, R.string.remote_address_invalid, Toast.LENGTH_SHORT).show();        	 
		    	
				return true;
			}
		});
	    
	    
	    mAddWordToRemoteDeice = (CheckBoxPreference)findPreference(KEY_ADD_WORD_TO_REMOTE_DEVICE);
	    mAddWordToRemoteDeice.setOnPreferenceChangeListener(this);
	    // Checked state comes from the static flag, so after a process restart it shows the
	    // field's initial value.
	    mAddWordToRemoteDeice.setChecked(bAddWordToRemoteDevice);
	    
	    mRemoteDeviceClipboardSearch = (CheckBoxPreference)findPreference(KEY_REMOTE_DEVICE_CLIPBOARD_SEARCH);
	    mRemoteDeviceClipboardSearch.setOnPreferenceChangeListener(this);
	    mRemoteDeviceClipboardSearch.setChecked(bRemoteDeviceClipboardSearch);
		
	}
	
	/**
	 * Builds and shows the URL edit dialog, prefilled with the saved URL and the cursor at its
	 * end.
	 */
	protected void ShowRemoteDeviceUrlEditDialog() 
	{
		/* Close exist dialog */
		if (portEditDialog != null && portEditDialog.isShowing() == true) 
		{
			portEditDialog.dismiss();
		}
		
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder (this);

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate (R.layout.settings_port,  null);
		
		builder.setView(layout);
		
		portEdit = (AutoCompleteTextView) layout.findViewById(R.id.service_port_edit);
						
	    String url = pre.getString(KEY_REMOTE_DEVICE_URL, "http://");
		portEdit.setText(url, TextView.BufferType.NORMAL);
		portEdit.setSelection(portEdit.getText().length());  // 讓游標移到最後
		// TYPE_TEXT_VARIATION_URI is combined with TYPE_CLASS_TEXT.
		portEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
				
		// manually construct the dialog 
		builder.setTitle(R.string.remote_deivce_url);
		// Not cancelable, so the dialog closes only through OK or Cancel, and both run the handler
		// below.
		builder.setCancelable (false);
		builder.setPositiveButton (R.string.ok, new DialogRemoteUrlButtonClickHandler ());
		builder.setNegativeButton (R.string.cancel, new DialogRemoteUrlButtonClickHandler ());
				
		portEditDialog = builder.create();
		portEditDialog.show();		
	}
	
	
	public class DialogRemoteUrlButtonClickHandler implements DialogInterface.OnClickListener 
	{
		/**
		 * OK validates and saves the URL; Cancel only closes. The URL is read from portEdit, the
		 * field of the most recently built dialog.
		 */
		public void onClick (DialogInterface dialog, int clicked)
		{
			switch (clicked)
			{
				case DialogInterface.BUTTON_POSITIVE:
					String url = portEdit.getText().toString().trim();
					Pattern p = Pattern.compile("^[ ]*http://.{1,}:\\d{1,}[ ]*$");
					Matcher m = p.matcher(url); 
					// On a failed match a toast shows a hint, the dialog closes and the stored URL
					// stays unchanged.
					if (m.find() == false)
					{
						String message = getString(R.string.remote_address_invalid);
						message = message + "\nHINT: http://ip_address:port";
						Toast.makeText(EBDicRemoteSettings.this, message, Toast.LENGTH_LONG).show();
						dialog.dismiss();
						break;
					}						
					
					SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(EBDicRemoteSettings.this);
					// commit() writes synchronously, so the new URL is stored before the summary
					// updates and before checkAjaxUrl can next read it.
					pre.edit().putString(KEY_REMOTE_DEVICE_URL, url).commit();	
					mRemoteDeviceUrl.setSummary(url);				
					addUrlHistory(url);
					dialog.dismiss();
					
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		}
	}
	
	void addUrlHistory(String url)
	{
		url_list.add(url);
	}
	
	
	public void onRestart()
	{
		super.onRestart();
		EBLog.v(TAG, "onRestart");
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses a dialog still showing before the activity is destroyed, so the window does
		// not outlive the activity.
		if (portEditDialog != null && portEditDialog.isShowing())
			portEditDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Mirrors the two checkboxes into their static flags; other keys fall through. Returning true
	 * lets the preference keep and store the new value.
	 */
	public boolean onPreferenceChange(Preference preference, Object newValue) 
	{
		String key = preference.getKey();
		EBLog.v(TAG, "[onPreferenceChange] key = " + key);
		
		if(KEY_ADD_WORD_TO_REMOTE_DEVICE.equals(key) == true)
			bAddWordToRemoteDevice = ((Boolean) newValue).booleanValue();
		else if(KEY_REMOTE_DEVICE_CLIPBOARD_SEARCH.equals(key) == true)
			bRemoteDeviceClipboardSearch = ((Boolean) newValue).booleanValue();
		
		return true;
	}
	
	/**
	 * Sends the close command only when the service is running and reports its capture window as
	 * shown; the command goes as an intent action with a "command" extra through startService.
	 */
	void closeCaptureWindow(Context con)
	{
		if(EBDic.isServiceRunning(con)==true) 
		{
			if(IWebHttpServer.isShowCaptureWindow() == true)
			{ 
				Intent service_intent = new Intent(con, IWebHttpServer.class);
				service_intent.setAction("com.drareza.webserver.servicecommand");
				service_intent.putExtra("command", "cmd_close_capture_window");
				con.startService(service_intent);
			}
		}
	}
}
