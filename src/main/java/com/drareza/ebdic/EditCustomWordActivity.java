/*
 * Screen for adding or editing one custom word: a heading, content, and a flag for whether the
 * content is HTML. The launching intent picks the mode, and in edit mode also supplies the row's
 * values, which are kept as orig_* for change detection. OK sends the edited values back to EBDic
 * through an intent and closes. Back and Cancel close at once when nothing changed, or otherwise
 * ask for confirmation. The screen closes itself when IWebHttpServer asks, either through a
 * broadcast received while resumed or through a static flag checked on resume, and an add screen
 * is never closed that way.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.drareza.webserver.IWebHttpServer;

public class EditCustomWordActivity extends Activity 
{
	private static final String TAG = "EditCustomWordActivity";
	
	public final static String __CHECK_CLOSE_ACTIVITY_ACTION = "com.drareza.ebdic.checkCloseEditCustomWordActivity";
	public final static String ADD_OR_EDIT = "ADD_OR_EDIT";
	public final static String HEADING = "HEADING";
	public final static String CONTENT = "CONTENT";
	public final static String USE_HTML = "USE_HTML";
	public final static String ROW_ID = "ROW_ID";
	/**
	 * 1 means add, which is also the default; 0 means edit.
	 */
	int add_or_edit = 1;
	String heading = "";
	String content = "";
	/**
	 * Stays -1 in add mode; in edit mode it identifies the row that close broadcasts are matched
	 * against.
	 */
	long row_id = -1; 
	int use_html = 0;
	
	/**
	 * Values as received, compared in ShowConfirmExitAppDialog to decide whether leaving needs
	 * confirmation.
	 */
	String orig_heading = "";
	String orig_content = "";
	int orig_use_html = 0; 
	
	private CheckBox mChecboxUseHtml = null;
	private EditText mEditContent = null;
	private EditText mEditHeading = null;
	private Button mBtnOk = null;
	private Button mBtnCancel = null;
	
	private BroadcastReceiver bcastReceiver;
	
	/**
	 * Keeps use_html at 1 or 0 in step with the checkbox; this also runs when onCreate checks the
	 * box in edit mode.
	 */
	private CompoundButton.OnCheckedChangeListener checboxListener = new CompoundButton.OnCheckedChangeListener() 
	{
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {
        	if(mChecboxUseHtml.isChecked()==true)
        		use_html = 1;
        	else
        		use_html = 0;
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Clears a close request left over from earlier, so a new screen does not close itself on
		// its first onResume.
		IWebHttpServer.ui_check_close_custom_word_activity = false;
		
		if(EBDicSettings.orientation == 0)
			setRequestedOrientation(4);
		else if(EBDicSettings.orientation == 1)
			setRequestedOrientation(2);
		else if(EBDicSettings.orientation == 2)
			setRequestedOrientation(1);
		else if(EBDicSettings.orientation == 3)
			setRequestedOrientation(0);
		
		
		setContentView(R.layout.edit_custom_word);		
		mChecboxUseHtml = (CheckBox) findViewById(R.id.CustomWordUseHtml);		
		mEditContent = (EditText) findViewById(R.id.CustomWordContent);
		mEditHeading = (EditText) findViewById(R.id.CustomWordHeading);
		mBtnOk = (Button) findViewById(R.id.custom_word_ok_button);
		mBtnCancel = (Button) findViewById(R.id.custom_word_cancel_button);
		
		// The size is applied in pixels, so EBDicSettings.fontSize is used as a pixel count.
		mEditContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, EBDicSettings.fontSize);
		
		mBtnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				ShowConfirmExitAppDialog();				
			}
			
		});
		
		mBtnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				String h = mEditHeading.getText().toString();
				String c = mEditContent.getText().toString();
				// Both fields must have non-blank text; otherwise a toast is shown and the screen
				// stays open.
				if(h.trim().length()>0 && c.trim().length()>0)
				{
					SendToEBDic();								
					finish();
				}
				else
					Toast.makeText(EditCustomWordActivity.this, R.string.toast_input_is_empty, Toast.LENGTH_SHORT).show();					
			}
			
		});
		
		mChecboxUseHtml.setOnCheckedChangeListener(checboxListener);
				
	    Intent intent = getIntent(); 
	    Bundle bundle = intent.getExtras();        
		if(bundle!=null)
		{
		    // getInt returns 0 when the key is missing, so a bundle without ADD_OR_EDIT starts
		    // edit mode; with no extras at all the screen stays in add mode.
		    add_or_edit = bundle.getInt(ADD_OR_EDIT);					
			
		    if(add_or_edit == 0) // edit
			{
		    	heading = bundle.getString(HEADING);
		    	content = bundle.getString(CONTENT);
		    	use_html = bundle.getInt(USE_HTML);
		    	row_id = bundle.getLong(ROW_ID);
		    	
		    	orig_heading = heading;
		    	orig_content = content;
		    	orig_use_html = use_html;
		    	
		    	// Non-HTML content is converted with htmlToText for editing, so the text shown
		    	// differs from the stored content.
		    	if(use_html == 0)
		    		mEditContent.setText(EncodingUtil.htmlToText(content));
		    	else
		    		mEditContent.setText(content);
		    	mEditHeading.setText(heading);
		    	
		    	EBLog.d(TAG, "use_html=" + use_html);
		    	mChecboxUseHtml.setChecked((use_html==1)?true:false);			    	
		    	setTitle(R.string.menu_edit_custom_word);
			}
			else
			{
				setTitle(R.string.menu_add_custom_word);
			}
		}
		
	}
	
	/**
	 * Passes the edited values and the mode to EBDic under the action extra; CLEAR_TOP with
	 * SINGLE_TOP brings an existing EBDic to the front instead of stacking a new one. The content
	 * is sent as typed, with use_html taken from the checkbox.
	 */
	void SendToEBDic()
	{
		String content = mEditContent.getText().toString();
		
		Intent myIntent = new Intent(this, EBDic.class);
		myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		myIntent.putExtra( "action", "com.drareza.ebdic.adCustomWordAction");
		myIntent.putExtra( "heading",  mEditHeading.getText().toString());
		myIntent.putExtra( "content",  content);
		myIntent.putExtra( "use_html",  use_html);
		myIntent.putExtra( "row_id",  row_id);
		myIntent.putExtra( "add_or_edit", add_or_edit);
		startActivity(myIntent);
	}
	
	public void onResume()
	{
		super.onResume();
		EBLog.v(TAG, "onResume");
		
		registerServerReceiver();
		
		// A close request made while this screen was paused, when no receiver was registered, is
		// handled here; add mode clears the flag but stays open.
		if(IWebHttpServer.ui_check_close_custom_word_activity == true)
		{
			IWebHttpServer.ui_check_close_custom_word_activity = false;
			if(add_or_edit != 1)
				finish();
		}
	}
	
	public void onPause()
	{
		super.onPause();
		EBLog.v(TAG, "onPause");
		
		// Unregisters the receiver registered in onResume, so one is registered only while the
		// screen is resumed.
		if(bcastReceiver != null)
		{
			unregisterReceiver(bcastReceiver);
			bcastReceiver = null;
		}
	}

	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Consumes Back on key down so the default handling does not finish the activity; onKeyUp
		// shows the confirmation instead.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
    }
	
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{			
			ShowConfirmExitAppDialog();			
			return true;
		}
		else
			return super.onKeyUp(keyCode, event);
    }
	
	void registerServerReceiver()
	{
		IntentFilter filter = new IntentFilter();
        filter.addAction(__CHECK_CLOSE_ACTIVITY_ACTION);			        
        filter.addCategory("ebdic");
        
        bcastReceiver = new BroadcastReceiver()
        {
		    @Override
		    public void onReceive(Context context, Intent intent) 
		    {	    			    	
		    	String action = intent.getAction();
		    	if(EditCustomWordActivity.__CHECK_CLOSE_ACTIVITY_ACTION.equalsIgnoreCase(action))
		    	{
		    		IWebHttpServer.ui_check_close_custom_word_activity = false;
		    		
		    		if(add_or_edit != 1)
		    		{		    			
		    			// Type 3 closes any edit screen. Other types close it only if its row_id
		    			// is in "indexes"; for example, indexes {4, 7} with row_id 7 closes it,
		    			// and row_id 9 stays open.
		    			int result_type = intent.getExtras().getInt("type");
		    			if(result_type != 3)
		    			{
		    				long [] indexes = intent.getExtras().getLongArray("indexes");
		    				boolean close_window = false;
		    				for(int i=0; i<indexes.length; i++)
		    				{	
		    					if(indexes[i] == row_id)
		    					{
		    						close_window = true;
		    						break;
		    					}	    					
		    				}
		    				
		    				if(close_window == true)
		    					finish();
		    			}
		    			else
		    			{
		    				finish();
		    			}
		    		}
		    	}		        	    	
		    }
        };
        
        registerReceiver(bcastReceiver, filter);
	}
	
	Dialog mConfirmExitAppDialog = null;
	
	void ShowConfirmExitAppDialog()
	{
		String h = mEditHeading.getText().toString();
		String c = mEditContent.getText().toString();
		// Add mode with both fields blank closes without asking.
		if(add_or_edit == 1 && h.trim().length()<=0 && c.trim().length()<=0)
		{
			finish();
		}
		else if(add_or_edit==0 && h.equals(orig_heading) && c.equals(orig_use_html==0 ? EncodingUtil.htmlToText(orig_content) : orig_content) && use_html==orig_use_html)
		{
			finish();
		}
		else
		{
			// Dismisses a confirmation still showing, so at most one is open.
			if (mConfirmExitAppDialog != null && mConfirmExitAppDialog.isShowing() == true) 
				mConfirmExitAppDialog.dismiss();
			
			mConfirmExitAppDialog = new AlertDialog.Builder(EditCustomWordActivity.this)
		    .setTitle(R.string.dialog_confirm_custom_word_exit_title)		    
		    .setPositiveButton(R.string.yes, new EditCustomWordActivity.ConfirmExitDialogButtonClickHandler())
		    .setNegativeButton(R.string.no, new EditCustomWordActivity.ConfirmExitDialogButtonClickHandler())
		    .create();
			mConfirmExitAppDialog.show();
		}
	}
	
	public class ConfirmExitDialogButtonClickHandler implements DialogInterface.OnClickListener 
	{
		public void onClick (DialogInterface dialog, int clicked)
		{
			switch (clicked)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// Yes finishes the activity and discards the edits; No only closes the dialog
					// and leaves the editor as it was.
					EditCustomWordActivity.this.finish();
					dialog.dismiss();
					break;
				
				case DialogInterface.BUTTON_NEUTRAL:					
					break;
					
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
			}
		}
	}
}
