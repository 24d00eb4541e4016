package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbHistoryAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.util.ArrayList;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
	
	public static int CaptureSearchMothod = 2;
	public static Object lock = new Object();
	private WindowManager mWindowManager;
    private EditText mKeywordEdit;
    SharedPreferences pre;
    private CaptureWebView mDictContentView;  
	private RelativeLayout mListRelativeContent;
	private RelativeLayout relativeContent;
    public static int KEYWORD_COLOR = 0xF77400;
	public static int cur_book_index = -1;
	public static String web_search_url = "",web_search_name = "";
	String web_search_title;
	
	public static DisplayMetrics mMetrics = new DisplayMetrics();  
	
	private long current_appWidget_row_id;
	
	  /**
	   * Runs the given action only on the positive button. It always dismisses the dialog and
	   * clears mConfirmDialog, so a later ShowConfirmDialog starts fresh.
	   */
	  public class ConfirmDialogButtonClickHandler implements DialogInterface.OnClickListener {
		  Runnable execute = null;
		  public ConfirmDialogButtonClickHandler(Runnable execute) {
			  this.execute = execute;
		  }	   
	        public void onClick(DialogInterface dialog, int clicked) {        	
	        	switch (clicked) {
	        	case DialogInterface.BUTTON_POSITIVE: {	        		
	        		execute.run();
	        		break;
	        	}	
	        	}
	           dialog.dismiss();
	           mConfirmDialog = null;
	        }
	       
	    }
	  
	    /**
	     * The negative button dismisses and clears m_dbFileDialog. The positive button runs the
	     * optional action and dismisses only when closeDialog is true, which lets a dialog stay
	     * open after its action.
	     */
	    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
	    	Runnable execute = null;
	    	boolean closeDialog = true;
	        public DialogButtonClickHandler () {
	        	execute = null;
	        	closeDialog = true;
	        }
	        public DialogButtonClickHandler(Runnable execute) {
	        	this.execute = execute;
	        	closeDialog = true;
	        }		  
	        public DialogButtonClickHandler(Runnable execute,boolean closeDialog) {
	        	this.execute = execute;
	        	this.closeDialog = closeDialog;
	        }
	        
	        public void onClick(DialogInterface dialog, int clicked) {
	           switch (clicked) {
	           case DialogInterface.BUTTON_NEGATIVE:
	           		dialog.dismiss();
	           		m_dbFileDialog = null;
	           		break;	           	
	           case DialogInterface.BUTTON_POSITIVE:
	        	    if (execute != null) {
	        	    	execute.run();
	        	    }
	        	   if (closeDialog)
	           		dialog.dismiss();
	           		break;
	           }
	        }       
	    }
	    
	    interface OptionsDialogRunnable {
	    	void run(int pos);
	    }
	    
	Dialog mConfirmDialog;
       
    public String cur_test_mode_keyword;
    String add_word_db_name;
       
    void ShowCaptureSearchMethods()
    {
    	// The menu is matched by its label text, not its position. Labels must stay distinct, and
    	// reordering this list also changes which row is preselected from CaptureSearchMothod.
    	final ArrayList<String> options_list = new ArrayList<String>();
    	   options_list.add(getString(R.string.corpus_begin));
	       options_list.add(getString(R.string.corpus_end));
	       options_list.add(getString(R.string.corpus_exact));
	       options_list.add(getString(R.string.corpus_cross));
	       options_list.add(getString(R.string.app_name));
    	   options_list.add(getString(R.string.user_interface_settings));
	       options_list.add(getString(R.string.menu_settings));
	       
	       String[] options = options_list.toArray(new String[0]);
	       OptionsDialogRunnable exe = new OptionsDialogRunnable() {
				    public void run(int pos) {
				    	String value = options_list.get(pos);
				    	if (value.equals(getString(R.string.menu_settings))) {
							setCaptureLastMinOrSmallest();
							Intent mIntent = new Intent(IWebHttpServer.this,EBDicCaptureSettings.class);
			        		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        		startActivity(mIntent);
						} else if (value.equals(getString(R.string.user_interface_settings))) {
							ShowUISettings();
						} else if (value.equals(getString(R.string.app_name))) {
							setCaptureLastMinOrSmallest();
							String keyword = mKeywordEdit.getText().toString();
					    	// With an empty edit box on an app-widget row in test mode, the
					    	// test-mode keyword is passed on instead of an empty one.
					    	if (keyword.length() <= 0 && current_appWidget_row_id >= 0 &&
					    			EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode) {
					    		keyword = cur_test_mode_keyword;
					    	}
					    	
							Intent mintent = new Intent(Intent.ACTION_MAIN);			        	
							mintent.addCategory(Intent.CATEGORY_LAUNCHER);
							mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
							mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						
							mintent.putExtra("action", "com.drareza.ebdic.sendAction");
							mintent.putExtra("keyword", keyword);
							mintent.putExtra("from", 1);
							mintent.putExtra("book_index", cur_book_index);
							startActivity(mintent);					    
						} else {
							// Search methods: begin=0, end=1, exact=2, cross=3. Any other label
							// leaves 0.
							int method = 0;
							if (value.equals(getString(R.string.corpus_begin))) {
								method = 0;
				    		} else if (value.equals(getString(R.string.corpus_end))) {
				    			method = 1;
				    		} else if (value.equals(getString(R.string.corpus_exact))) {
				    			method = 2;
				    	    } else if (value.equals(getString(R.string.corpus_cross))){
				    	    	method = 3;}
							CaptureSearchMothod = method;  
							// Any running search is stopped before the method changes. The native
							// setting is changed under lock so it does not race a search thread.
							EBDic.StopSearchWord(0);			
							synchronized (lock) {
								EBDic.setCaptureSearchMethod(CaptureSearchMothod);
							}
							// The method is persisted so it survives a service restart. commit()
							// writes synchronously.
							pre.edit().putInt("capture_search_method", CaptureSearchMothod).commit();
				    		String keyword = mKeywordEdit.getText().toString();
							// Only a non-empty keyword is searched again with the new method.
							if (keyword.length() > 0) {		
								makeDictContent(keyword, 0, -1,null,false,null, -1,0,-1,null);
							}	
							setContentRequestFocus();
							setCaptureWindowNormal();
						}		
				    }
				};	
				ShowOptionsDialog(options, CaptureSearchMothod, R.string.corpus_selection_heading, exe);  
    }    
   
    /**
     * Older version of the options menu that uses a single-choice list with a separate click
     * handler.
     */
    void old_ShowCaptureSearchMethods()
    {
    	String options[] = {getString(R.string.corpus_begin),getString(R.string.corpus_end),getString(R.string.corpus_exact),getString(R.string.corpus_cross),getString(R.string.app_name), getString(R.string.user_interface_settings),getString(R.string.menu_settings)}; 
    	Dialog mCaptureSearchMethodsDialog = new AlertDialog.Builder(this).
		setTitle(R.string.corpus_selection_heading).setSingleChoiceItems(options, CaptureSearchMothod, new DialogCaptureSearchMethodsClickHandler())
		.setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();  
    	mCaptureSearchMethodsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	mCaptureSearchMethodsDialog.show();
    }    
		
	ListView history_ListView;
	EditText historySearchText; 
	public String history_save_string;
	String curent_search_history_word;
	int curent_search_history_index;
	boolean save_history_position,history_textwatcher;
	Dialog mSearchHistoryDialog;
	
	int history_order;
	
	boolean trigger_text_watcher;
	
    /**
     * Keeps the history dialog at full display height minus the status bar. For example, 1920 - 75
     * gives 1845. Metrics are re-read so rotation is picked up.
     */
    void adjustSearchHistoryDialogHeight() 	{
	    	if (mSearchHistoryDialog!=null && mSearchHistoryDialog.isShowing()) {
		    	Window window = mSearchHistoryDialog.getWindow();
		    	WindowManager.LayoutParams wl = window.getAttributes();
		    	mWindowManager.getDefaultDisplay().getMetrics(mMetrics);		    	
		    	wl.height = mMetrics.heightPixels - getStatusBarHeight();
		    	wl.gravity = Gravity.CENTER; 
		    	window.setAttributes(wl);  		    	
		   }
	    }
   
    private Cursor mHistoryCursor = null;
    void ShowEditSearchHistoryDialog()    
    {
    	// The previous history cursor is closed before the query is run again, so only one cursor
    	// is held open.
    	if (mHistoryCursor != null)
    		mHistoryCursor.close();
    	
    	if (history_order == 0)
    		mHistoryCursor = mDbHistoryHelper.getall();	                 
        else
        	mHistoryCursor = mDbHistoryHelper.getallAlphabetOrder();
       
        // Any existing history dialog is dismissed before a new one is built, so only one is ever
        // shown.
        if(mSearchHistoryDialog != null && mSearchHistoryDialog.isShowing())
        	mSearchHistoryDialog.dismiss();
	    mSearchHistoryDialog = new Dialog(this);
	    mSearchHistoryDialog.setContentView(R.layout.dialog_recent_words);
        mSearchHistoryDialog.setTitle(R.string.dialog_search_history_title);
        mSearchHistoryDialog.setCancelable(true);
        mSearchHistoryDialog.setCanceledOnTouchOutside(true);     
        mSearchHistoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
        		mSearchHistoryDialog = null;	                		    
        	}
        });           
        
        Window window = mSearchHistoryDialog.getWindow();
    	WindowManager.LayoutParams wl = window.getAttributes();
    	mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
    	
    	wl.height = mMetrics.heightPixels - getStatusBarHeight();

    	wl.gravity = Gravity.CENTER; 
    	
    	window.setAttributes(wl);        
        
        history_ListView =(ListView) mSearchHistoryDialog.findViewById(R.id.dialog_recent_words_list); 
        
    	EBDic.HistoryCursorAdapter adapter=new EBDic.HistoryCursorAdapter(this, mHistoryCursor);
        
        history_ListView.setAdapter(adapter);	    
        history_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	    	mSearchHistoryDialog.dismiss();
    	    	mSearchHistoryDialog = null;
    	    	curent_search_history_index = position;
    	    	// Clearing trigger_text_watcher before setText stops the keyword watcher from
    	    	// reacting to this programmatic change.
    	    	trigger_text_watcher = false;
    	    	mHistoryCursor.moveToPosition(position);
    	    	// Column 1 of the history cursor holds the word.
    	    	final String word = mHistoryCursor.getString(1);
    	    		    	   	    		  
    	    	mKeywordEdit.setText(word);
    	    	setContentRequestFocus();
    	    	// The lookup is posted, not run inline, so the edit text update and the focus
    	    	// change are applied first.
    	    	mKeywordEdit.postDelayed(new Runnable() {
    	     		   public void run() {
    	     			 
    	     			 	setCaptureWindowNormal();
    	     			 	makeDictContent(word, 0, -1,null,false,null, -1,0,-1,null);
							if (relativeContent.isShown())
								setContentRequestFocus();
							else
								mListRelativeContent.requestFocus();							
							addHistoryWord(word);	
							SendWebHistoryWord(word, 0);
	    		      }
	    		 }, 0);	    		
    	    }
        });
        
        history_ListView.setFastScrollEnabled(true);
        
        history_ListView.setFocusableInTouchMode(true);
        history_ListView.requestFocus();
        history_ListView.setOnTouchListener(new View.OnTouchListener() {
	   		 public boolean onTouch(View v, MotionEvent event) {
	   			 history_ListView.requestFocus();
	   			 return false;		    		
	   	     }
	   	    });    
        
        // A stored index of -1 means no earlier pick, so the list keeps its top position.
        if (curent_search_history_index != -1)
     	   history_ListView.setSelection(curent_search_history_index);    
        
        historySearchText = (EditText) mSearchHistoryDialog.findViewById(R.id.historySearchText);        
        
        historySearchText.addTextChangedListener(mHistoryTextWatcher);            
        		        
        history_save_string = "";
        
        historySearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = getInputMethodManager();
				if (!hasFocus && imm!=null)
				{					                         
					imm.hideSoftInputFromWindow(historySearchText.getWindowToken(), 0);					
				}
				
			}
		});           
        
       Button history_cancel_button = (Button) mSearchHistoryDialog.findViewById(R.id.recent_words_cancel_button);
       
       history_cancel_button.setOnClickListener(new View.OnClickListener(){
   		@Override
   		public void onClick(View v) {
   			mSearchHistoryDialog.dismiss();
	    	mSearchHistoryDialog = null; 
	    }
       });
       
       final Button history_order_button = (Button) mSearchHistoryDialog.findViewById(R.id.history_order_button);
       // The order button is hidden, but it is still set up so that its label and listener match
       // history_order.
       mSearchHistoryDialog.findViewById(R.id.history_order_button).setVisibility(View.GONE);
       if (history_order==1)
    	   history_order_button.setText(R.string.dialog_history_alphabet_order);
       else
    	   history_order_button.setText(R.string.dialog_history_date_order);
       history_order_button.setOnClickListener(new View.OnClickListener() {		    		
        	public void onClick(View v) {
        		// Toggles between date order (0) and alphabetical order (1). The old cursor is
        		// closed before the new query replaces it.
        		if (history_order == 0) {
        			history_order = 1;
        			if (mHistoryCursor != null)
    					mHistoryCursor.close();
	                	mHistoryCursor = mDbHistoryHelper.getallAlphabetOrder();	                	
	                	history_order_button.setText(R.string.dialog_history_alphabet_order);
	               }
	               else {
	            	   history_order = 0;
	            	   if (mHistoryCursor != null)
	            		   mHistoryCursor.close();
	                	mHistoryCursor = mDbHistoryHelper.getall();
	                	history_order_button.setText(R.string.dialog_history_date_order);
	               }	
	               
	               // The filter text is reset with the watcher disarmed so the reset does not
	               // filter the new list. The order is saved under "recent_words_order".
	               history_textwatcher = false;
	               historySearchText.setText("");
	               history_save_string = "";	               
	               save_history_position = true;
	               curent_search_history_word = null;
	               pre.edit().putInt("recent_words_order", history_order).commit();
	               
        	     // A new adapter is needed because the old one wraps the closed cursor.
        	     EBDic.HistoryCursorAdapter adapter = new EBDic.HistoryCursorAdapter(IWebHttpServer.this, mHistoryCursor);        
         	     history_ListView.setAdapter(adapter);      	        
    	        }		        	
       }); 
       
       mSearchHistoryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
       mSearchHistoryDialog.show();
    }

    DbHistoryAdapter mDbHistoryHelper = null;    
 
    TextWatcher mHistoryTextWatcher;
    
    void ShowConfirmDeleteWordDialog(final long rowId, final String db_name)
    {
    	// Delete and tag changes are refused while a notebook database thread is busy, so two
    	// writes never overlap from here.
    	if (EBDic.isThreadDBOperationBusy()) {
    		Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
    	} else {
    		Runnable execute = new Runnable() {
    			public void run() {
    				CaptureDeleteWordExe(rowId, db_name);
    			}
    		};
    		ShowConfirmDialog(R.string.dialog_delete_word_confirm_title, execute);
    	}
    }
    
    void ShowConfirmTagDialog(final long rowId, final String db_name)
    {
    	if (EBDic.isThreadDBOperationBusy()) {
    		Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
    	} else {
    		Runnable execute = new Runnable() {
    			public void run() {
    				CaptureTagDB(rowId, db_name, 3, false);
    			}
    		};
    		ShowConfirmDialog(R.string.dialog_confirm_remove_tag, execute);
    	}
    }
    
    void ShowConfirmDialog(int titleResId, Runnable execute)
    {
    	ShowConfirmDialog(getString(titleResId), execute);
    }
    
    void ShowConfirmDialog(String title, Runnable execute)
    {
    	// Only one confirm dialog is kept. An older one still showing is dismissed first, so
    	// mConfirmDialog always refers to the live dialog.
    	if (mConfirmDialog != null && mConfirmDialog.isShowing())
    		mConfirmDialog.dismiss();
    	mConfirmDialog = new AlertDialog.Builder(this).setTitle(title)
    		.setPositiveButton(R.string.yes, new ConfirmDialogButtonClickHandler(execute))
    		.setNegativeButton(R.string.no, new ConfirmDialogButtonClickHandler(execute)).create();
    	// A Service has no activity window, so each dialog is raised as a system alert window
    	// before show(); without this, show() has no window token to attach to.
    	mConfirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	mConfirmDialog.show();
    }
    
    /**
     * Returns the index (0 to 4) of the saved "db_tag_or_all_word" value in
     * R.array.settings_capture_tags_level. Any unmatched value falls back to 0. When nothing is
     * saved, the default is entry 1 in tag mode and entry 0 otherwise.
     */
    int getTagLevel(boolean note_tag_mode)
    {
    	String[] settings_tag_or_all_word = getResources().getStringArray(R.array.settings_capture_tags_level);
    	String default_tag_or_all_word = settings_tag_or_all_word[0];
    	if (note_tag_mode)
    		default_tag_or_all_word = settings_tag_or_all_word[1];
    	String TagOrAllWord = pre.getString("db_tag_or_all_word", default_tag_or_all_word);
    	int tagOrAllWord = 0;
    	if (TagOrAllWord.equals(settings_tag_or_all_word[1]))
    		tagOrAllWord = 1;
    	else if (TagOrAllWord.equals(settings_tag_or_all_word[2]))
    		tagOrAllWord = 2;
    	else if (TagOrAllWord.equals(settings_tag_or_all_word[3]))
    		tagOrAllWord = 3;
    	else if (TagOrAllWord.equals(settings_tag_or_all_word[4]))
    		tagOrAllWord = 4;
    	return tagOrAllWord;
    }
    
    String getTagLevelString(boolean note_tag_mode)
    {
    	int tagOrAllWord = getTagLevel(note_tag_mode);
    	String extra = "";
    	// Maps the tag setting index to a stored level. Indexes 1 and 2 both give level 1, 3 gives
    	// 2, 4 gives 3, and 0 adds nothing.
    	if (tagOrAllWord == 1 || tagOrAllWord == 2)
    		extra += "tagLevel=1";
    	else if (tagOrAllWord > 2)
    		extra += "tagLevel=" + (tagOrAllWord - 1);
    	return extra;
    }
    
    void addCaptureDBWebSearchWord(boolean force)
    {
    	String word = mKeywordEdit.getText().toString().trim();
    	String keyword = word;
    	String dicname = web_search_title;
    	if (web_search_name.length() < 0)
    		dicname = "Web Site";
    	// The stored word is HTML: the dictionary name in KEYWORD_COLOR, then the keyword, then a
    	// "<ref -4:-1:-1>" marker that matches page -4 and offset -1 below. For example, 0xF77400
    	// gives "#f77400"; toHexString drops leading zeros, so a color below 0x100000 would give
    	// fewer than six digits.
    	word = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + dicname + " </font> " + word + "<ref -4:-1:-1>";
    	int page = -4;
    	int offset = -1;
    	String extra = "";
    	boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
    	if (note_tag_mode)
    		extra = "check=true";
    	if (note_tag_mode && EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list) {
    		String tagLevelstring = getTagLevelString(note_tag_mode);
    		if (tagLevelstring.length() > 0) {
    			if (extra != null && extra.length() > 0)
    				extra += "&" + tagLevelstring;
    			else
    				extra = tagLevelstring;
    		}
    	}
    	// Query-style extras are joined with "&" only when something is already present, so the
    	// string never starts with a separator. For example: "check=true&tagLevel=2&web_url=...".
    	if (extra != null && extra.length() > 0)
    		extra += "&web_url=" + EBDic.encodeNote(web_search_url);
    	else
    		extra = "web_url=" + EBDic.encodeNote(web_search_url);
    	
    	// getTextZoom exists only from API 14, so the font size is recorded only on those devices.
    	if (Build.VERSION.SDK_INT >= 14 && EBDic.use_website_font_size) {
    		int web_font_size = mDictContentView.getSettings().getTextZoom();
    		if (extra != null && extra.length() > 0)
    			extra += "&web_font_size=" + web_font_size;
    		else
    			extra = "web_font_size=" + web_font_size;
    	}
    	
    	DbAdapter dbHelper = new DbAdapter(this);
    	try {
    		dbHelper.open(add_word_db_name);
    	} catch (SQLiteException e) {
    		EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + e.getMessage());
    		dbHelper.close();
    		Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	long result = dbHelper.createWebSearchWord(word, page, offset, dicname, keyword, extra, force);
    	// -2 from createWebSearchWord means a duplicate. The user is asked whether to add it
    	// anyway instead of being shown a failure toast; any other negative result is a failure.
    	if (result == -2) {
    		// the word already exists, ask whether to add it anyway
    		ShowConfirmForceAddWord(true);
    	} else if (result < 0) {
    		Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
    	} else {
    		Toast.makeText(this, EBDic.getAddWordSuccssString(add_word_db_name, this), Toast.LENGTH_SHORT).show();
    		notifyAppWidgetDBOp(this, add_word_db_name, 0);
    	}
    	// The helper is closed on every path after a successful open, including the duplicate
    	// path. The open-failure path closes it before returning.
    	dbHelper.close();
    }
	
}
