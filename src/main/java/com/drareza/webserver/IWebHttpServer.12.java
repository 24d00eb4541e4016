package com.drareza.webserver;

import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.easymorse.scroll.MyViewGroup;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.List;

	public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {


	SharedPreferences pre;




	private RelativeLayout relativeContent;
	boolean isCaptureViewNote;
	Object toolbar_search_map_array[][];
	Object toolbar_notebook_map_array[][];
	static List<Integer> 	search_tool_bar_button=new ArrayList<Integer>();
	static List<Integer> 	notebook_tool_bar_button=new ArrayList<Integer>();
	static List<Integer> 	search_rtool_bar_button=new ArrayList<Integer>();
	static List<Integer> 	notebook_rtool_bar_button=new ArrayList<Integer>();
	
	private LinearLayout mToolBar[];
	private LinearLayout mRToolBar[];	
	
	Dialog mToolbarSettingsDialog;
	boolean ToolbarTransparent;
	boolean RToolbarTransparent;
	int toolbar_transparent_value;	
	int rtoolbar_transparent_value;
	boolean isToolBarLongClickSettings;	
	boolean gesture_mode;
    /**
     * Builds the user interface settings menu from the current state; gesture mode and toolbar
     * long-click editing are turned off first so they are not active underneath the dialog.
     */
    void ShowUISettings() {
		if (gesture_mode)
		{
			setGestureMode(false);
		}
		if(isToolBarLongClickSettings)
		{
			updateToolBarLongClickView(false);
		}
		final ArrayList<String> options_list = new ArrayList<String>();
		options_list.add(getString(R.string.gesture_toolbar_settings));
		options_list.add(getString(R.string.gesture_rtoolbar_settings));
		boolean bToolBarLongClick=true;
		List<Integer> tool_bar_button=search_tool_bar_button;
		List<Integer> tool_bar_rbutton=search_rtool_bar_button;
		// Mode 0 is search and mode 1 is notebook; it picks which saved toolbar lists are
		// inspected.
		int status_mode=0;
		if(isCaptureViewNote)
		{
			status_mode=1;
		}
		if(status_mode==1)
		{
			tool_bar_button=notebook_tool_bar_button;
			tool_bar_rbutton=notebook_rtool_bar_button;
		}
		// Both lists empty means there is nothing to rearrange by long click.
		if(	tool_bar_button.size()<=0&&
			tool_bar_rbutton.size()<=0
			)
		{
			 bToolBarLongClick=false;
		}
		// The long-click entry is offered only when the current mode has at least one left or
		// right toolbar button and the content view is visible.
		if (bToolBarLongClick&&relativeContent.isShown()) {
			options_list.add(getString(R.string.gesture_toolbar_settings_long_click));
		}
		if (relativeContent.isShown()) {
			options_list.add(getString(R.string.gesture));
		}
		options_list.add(getString(R.string.capture_top_buttons_settings));
		options_list.add(getString(R.string.select_theme_color));
		String[] options = options_list.toArray(new String[0]);
		
		// The handler matches the picked label text, not the position, because options_list holds
		// optional entries and a given option's index shifts with the current state.
		OptionsDialogRunnable exe = new OptionsDialogRunnable() {
			@Override
			public void run(int pos) {
				String value = options_list.get(pos);
				if (value.equals(getString(R.string.gesture_toolbar_settings))) {
					ShowToolBarSettings(false);
				} else if (value.equals(getString(R.string.gesture_rtoolbar_settings))) {
					ShowToolBarSettings(true);
				} else if (value.equals(getString(R.string.gesture_toolbar_settings_long_click))) {
					setCaptureWindowNormal();
					ShowToolBarLongClickSettings();
				}
				else if (value.equals(getString(R.string.gesture))) {
					if (gesture_mode)
					{
						setGestureMode(false);
					}
					else
					{
						setGestureMode(true);
					}
					setCaptureWindowNormal();
				} else if (value.equals(getString(R.string.capture_top_buttons_settings))) {
					ShowCaptureTopButtonsSettingDialog();
				} else if (value.equals(getString(R.string.select_theme_color))) {
					ShowSelectColor(R.string.select_theme_color, 2);
				}
			}
		};
		
		ShowOptionsDialog(options, -1, R.string.user_interface_settings, exe);
    }

	/**
	 * Toggles long-click editing of the left toolbar; does nothing while either toolbar layout is
	 * missing.
	 */
	void ShowToolBarLongClickSettings() {
		if (mToolBar[0] == null || mToolBar[1] == null){
			return;
		}
		updateToolBarLongClickView(!isToolBarLongClickSettings);
	}
	
	/**
	 * Opens the toolbar editor for the left toolbar, or for the right one when bRightTool is true,
	 * with search, notebook and general tabs; returns early if that side's two toolbar layouts are
	 * not both present.
	 */
	void ShowToolBarSettings(boolean bRightTool) {
		if (!bRightTool && (mToolBar[0] == null || mToolBar[1] == null)) {
			return;
		}
		if (bRightTool && (mRToolBar[0] == null || mRToolBar[1] == null)) {
			return;
		}
				if (gesture_mode)
				{
					setGestureMode(false);
				}
				if(isToolBarLongClickSettings)
				{
					updateToolBarLongClickView(false);
				}
				// Only one editor dialog is kept; a visible one is closed before a new one is
				// built.
				if (mToolbarSettingsDialog != null && mToolbarSettingsDialog.isShowing()) {
					mToolbarSettingsDialog.dismiss();
					mToolbarSettingsDialog = null;
				}
				// Holo themes exist only from Honeycomb on, so older platforms fall back to the
				// plain light theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mToolbarSettingsDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
				} else {
					mToolbarSettingsDialog = new Dialog(this, android.R.style.Theme_Light);
				}
				mToolbarSettingsDialog.setContentView(R.layout.capture_toolbar_settings_dialog);
				if (bRightTool) {
					mToolbarSettingsDialog.setTitle(R.string.gesture_rtoolbar_settings);
				} else {
					mToolbarSettingsDialog.setTitle(R.string.gesture_toolbar_settings);
				}
				mToolbarSettingsDialog.setCancelable(true);
				mToolbarSettingsDialog.setCanceledOnTouchOutside(true);
		        Window window = mToolbarSettingsDialog.getWindow();
		        // Copying the current attributes before widening keeps the theme's other window
		        // settings while the dialog fills the screen width.
		        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		        lp.copyFrom(window.getAttributes());
		        lp.width = WindowManager.LayoutParams.FILL_PARENT;
		        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		        window.setAttributes(lp);
				TabHost tabHost = (TabHost) mToolbarSettingsDialog.findViewById(android.R.id.tabhost);  
				// setup() must run before tabs are added when the TabHost is found by id rather
				// than hosted by a TabActivity.
				tabHost.setup();   
				TabHost.TabSpec spec1=tabHost.newTabSpec(getString(R.string.menu_search));  
				spec1.setIndicator(getString(R.string.menu_search));  
				spec1.setContent(R.id.toolbar_settings_search_list);  
				tabHost.addTab(spec1); 
				TabHost.TabSpec spec2=tabHost.newTabSpec(getString(R.string.menu_word));  
				spec2.setIndicator(getString(R.string.menu_word));  
				spec2.setContent(R.id.toolbar_settings_notebook_list);  
				tabHost.addTab(spec2);  
				TabHost.TabSpec spec3=tabHost.newTabSpec(getString(R.string.settings));  
				spec3.setIndicator(getString(R.string.settings));  
				spec3.setContent(R.id.general_toolbar_settings);  
				tabHost.addTab(spec3);  
				setGeneralToolBarSettings(mToolbarSettingsDialog, bRightTool);
				int status_mode=0;
				if(isCaptureViewNote)
				{
					status_mode=1;
				}
				// The tab opened first follows the mode: 0 is the search tab, 1 the notebook tab,
				// matching the tab order added above.
				tabHost.setCurrentTab(status_mode);
				List<Integer>	 	search_tool_bars=search_tool_bar_button;
				List<Integer>	 	notebook_tool_bars=notebook_tool_bar_button;
				// The right toolbar edits its own pair of button lists; the map arrays stay the
				// same for both sides.
				if (bRightTool) {
					search_tool_bars=search_rtool_bar_button;
					notebook_tool_bars=notebook_rtool_bar_button;
				}
				// These lists are filled by setDialogToolBarList and read back when the dialog
				// closes, so they must be final for the listeners below.
				final ArrayList<Boolean> list_search_selections = new ArrayList<Boolean>();
				final ArrayList<Integer> list_search_Indexes = new ArrayList<Integer>();
				ListView toolbar_settings_search_list = (ListView)mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_search_list);
				setDialogToolBarList(toolbar_settings_search_list, toolbar_search_map_array,search_tool_bars,0,list_search_Indexes,list_search_selections, bRightTool);
				((DragNDropListView)toolbar_settings_search_list).setContext(this);

				final ArrayList<Boolean> list_notebook_selections = new ArrayList<Boolean>();
				final ArrayList<Integer> list_notebook_Indexes = new ArrayList<Integer>();
				ListView toolbar_settings_notebook_list = (ListView)mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_notebook_list);
				setDialogToolBarList(toolbar_settings_notebook_list, toolbar_notebook_map_array,notebook_tool_bars,1,list_notebook_Indexes,list_notebook_selections, bRightTool);
				((DragNDropListView)toolbar_settings_notebook_list).setContext(this);				
				
				Button toolbar_settings_dialog_cancel_button = (Button) mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_dialog_cancel_button);
				toolbar_settings_dialog_cancel_button.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						mToolbarSettingsDialog.dismiss();
						mToolbarSettingsDialog = null;
					}
				});
				toolbar_settings_dialog_cancel_button.setVisibility(View.GONE);
				
				Button toolbar_settings_dialog_ok_button = (Button) mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_dialog_ok_button);
				toolbar_settings_dialog_ok_button.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						if (bRightTool) {
							// Each key name pairs with the list for the same side and mode; index
							// 0 is search and 1 is notebook.
							setToolBarKey("capture_search_rtool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_rtool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}else {
							setToolBarKey("capture_search_tool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_tool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}
						updateToolButton();
						mToolbarSettingsDialog.dismiss();
						mToolbarSettingsDialog = null;
					}
				});
				// Cancelling by back key or an outside touch saves the selections just as OK does,
				// so the toolbar lists are persisted either way; the cancel button is hidden.
				mToolbarSettingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (bRightTool) {
							setToolBarKey("capture_search_rtool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_rtool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}else {
							setToolBarKey("capture_search_tool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_tool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}
						updateToolButton();
						dialog.dismiss();
						mToolbarSettingsDialog = null;
					}
				});
			// The dialog is owned by a Service, not an Activity, so it has no activity window
			// token; the system-alert window type lets it show at all.
			mToolbarSettingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				mToolbarSettingsDialog.show();
				
	}

	/**
	 * Wires the general tab: a transparency check box and a seek bar for the chosen side, both
	 * written to the shared preferences.
	 */
	void setGeneralToolBarSettings(Dialog dialog, boolean bRightTool) {
		final TextView transparency_text = (TextView) dialog.findViewById(R.id.transparency_text);
		final SeekBar seekbar_trans = (SeekBar) dialog.findViewById(R.id.general_toolbar_transparent_seekbar);
		// Dragging applies the transparency at once but keeps it only in memory; the value is
		// committed to preferences only when the touch ends.
		seekbar_trans.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				if (bRightTool) {					
					transparency_text.setText(getString(R.string.Transparency)+": "+rtoolbar_transparent_value+"%");
					pre.edit().putInt("capture_rtoolbar_transparency", rtoolbar_transparent_value).commit();
					setRToolBarTransparent(RToolbarTransparent);
				} else {
					transparency_text.setText(getString(R.string.Transparency)+": "+toolbar_transparent_value+"%");
					pre.edit().putInt("capture_toolbar_transparency", toolbar_transparent_value).commit();
					setToolBarTransparent(ToolbarTransparent);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {		
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
				if (bRightTool) {
					rtoolbar_transparent_value=progress;
					setRToolBarTransparent(RToolbarTransparent);
				} else {
					toolbar_transparent_value=progress;
					setToolBarTransparent(ToolbarTransparent);
				}
				transparency_text.setText(getString(R.string.Transparency)+": "+progress+"%");
			}
		});
		// The progress is set after the listener is attached, so onProgressChanged fires here and
		// reapplies the stored value to the toolbar.
		if (bRightTool) {
			transparency_text.setText(getString(R.string.Transparency)+": "+rtoolbar_transparent_value+"%");
			seekbar_trans.setProgress(rtoolbar_transparent_value);
			// The seek bar and its label are usable only while transparency is switched on; the
			// check box listener keeps them in step.
			seekbar_trans.setEnabled(RToolbarTransparent);
			transparency_text.setEnabled(RToolbarTransparent);
		} else {
			transparency_text.setText(getString(R.string.Transparency)+": "+toolbar_transparent_value+"%");
			seekbar_trans.setProgress(toolbar_transparent_value);
			seekbar_trans.setEnabled(ToolbarTransparent);
			transparency_text.setEnabled(ToolbarTransparent);
		}
		
		CheckBox chk_transparent = (CheckBox) dialog.findViewById(R.id.general_toolbar_transparent);
		if (bRightTool) {
			chk_transparent.setChecked(RToolbarTransparent);
		} else {
			chk_transparent.setChecked(ToolbarTransparent);
		}
		chk_transparent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (bRightTool) {
					RToolbarTransparent=isChecked;
					pre.edit().putBoolean("capture_rtoolbar_transparent", RToolbarTransparent).commit();
					setRToolBarTransparent(RToolbarTransparent);
				} else {
					ToolbarTransparent=isChecked;
					pre.edit().putBoolean("capture_toolbar_transparent", ToolbarTransparent).commit();
					setToolBarTransparent(ToolbarTransparent);
				}
				seekbar_trans.setEnabled(isChecked);
				transparency_text.setEnabled(isChecked);
			}
		});
		
		CheckBox chk_toolbar_floating=(CheckBox) dialog.findViewById(R.id.general_toolbar_floating);
		// The floating option from the shared layout is hidden in this dialog.
		chk_toolbar_floating.setVisibility(View.GONE);
	}
	
	/**
	 * Callback for ShowOptionsDialog; receives the index of the chosen entry in the options array.
	 */
	interface OptionsDialogRunnable {
		void run(int position);
	}
	
	}
