package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import com.viewpagerindicator.TabPageIndicator;

/**
 * Android service that files captured words, dictionary searches and web searches into the
 * notebook database, then tells the notebook screens, open WebSocket clients and the app widget
 * about the change.
 */
public class IWebHttpServer extends Service implements
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
	AudioManager.OnAudioFocusChangeListener{
	public static int KEYWORD_COLOR=0xf77400;
	private static WebHttpServer server=null;
	MyViewGroup mViewListGroup;
	SharedPreferences pre;
	private Cursor mNotesCursor = null;	
	private DbAdapter mDbHelper = null;	
	public String current_database_file = "word.db";
	TabPageIndicator mPageIndicator;

	private EditText       mKeywordEdit;
	private RelativeLayout relativeContent;
	private ImageView addBtn;
	private ImageView tagBtn;
	private ImageView webBackwardBtn;
	private CaptureWebView mDictContentView;
	private CaptureWebView[] mWebviews;
	public static int cur_book_index=-1;
	public static int cur_page=-1;
	public static int cur_offset=-1;
	public static String cur_word="";
	public static String web_search_url="";
	public static String web_search_name="";
	
	public static boolean ui_notebook_change=false;	
	public static int web_ui_db_op_change = 0;

	private static boolean bHasAddedView=false;
	String web_search_title;
	String search_word_title;
	String cur_keyword;
	String cur_kanji;
	String add_word_db_name;
	
	public boolean use_viewpager=false;
	void addCaptureWebSearchWord(boolean force){
		String keyword = mKeywordEdit.getText().toString().trim();
		String word = keyword;
		String dicname = web_search_title;
		if(web_search_name.length()<0)
			dicname = "Web Site";
				
		// The ref tag ties the entry to page -4 and offset -1 below; web search entries use -4,
		// while dictionary search entries use -3.
		word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+dicname + " </font> "+ word +"<ref -4:-1:-1>";
		int page=-4,offset=-1;
		
		String extra="";
		boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if(note_tag_mode)
			extra="check=true";
		
		if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
			// Each extra is a query-style string joined with "&". For example, "check=true&" plus
			// the tag string, then "&web_url=...".
			String tagLevelstring=getTagLevelString(note_tag_mode);						
			if(tagLevelstring.length()>0){
				if(extra!=null&&extra.length()>0)
					extra +="&"+tagLevelstring;
				else
					extra =tagLevelstring;
			}
		}	
		
		if(extra!=null&&extra.length()>0)
			extra += "&web_url="+EBDic.encodeNote(web_search_url);
		else
			extra = "web_url="+EBDic.encodeNote(web_search_url);
		
		// getTextZoom exists only from API 14, so the font size is saved only on those versions.
		if(Build.VERSION.SDK_INT>=14 && EBDic.use_website_font_size){
			int web_font_size = mDictContentView.getSettings().getTextZoom();
			if(extra!=null&&extra.length()>0)
				extra +="&web_font_size="+web_font_size;
			else
				extra = "web_font_size="+web_font_size;
		}
		
		if(mDbHelper==null){
			mDbHelper = new DbAdapter(this);
			mDbHelper.open(current_database_file);
		}		
		long result = mDbHelper.createWebSearchWord(word, page, offset, dicname, keyword,extra,force);
		
		// A result of -2 means the word already exists. The user is asked to confirm, and the
		// dialog is told to use the shared mDbHelper (false), not add_word_db_name.
		if(result==-2)
			ShowConfirmForceAddWord(false);
		else if(result<0)
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
		else{
			Toast.makeText(this, EBDic.getAddWordSuccssString(current_database_file,this), Toast.LENGTH_SHORT).show();
		}
		
		if(result>=0) 
		{
			if(mNotesCursor!=null){
				mNotesCursor.close();			
				mNotesCursor = mDbHelper.getall();
				
			}
			if(result>=0){
	        	ui_notebook_change=true;
	        	// Listeners filtering on action com.drareza.ebdic.refreshNote with category ebdic
	        	// reload the notebook; edit 0 is passed as the extra.
	        	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
	            refreshNoteIntent.addCategory("ebdic");
	            refreshNoteIntent.putExtra("edit", 0);
	            sendBroadcast(refreshNoteIntent);
	            web_ui_db_op_change = 1;

				JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_db_op_change"
						).add("page", -2)
						.add("add", 1);
				boolean send=false;
				// With no server running, send stays false and web_ui_db_op_change stays 1. The
				// change is then still marked as pending.
				if(server!=null) {
					send=server.sendAllWebSocketMessage(rspJsonObject.toString());
				}
				if(send)
					web_ui_db_op_change = 0;
				
				notifyAppWidgetDBOp(IWebHttpServer.this, current_database_file, 0);
	        }
	    }		
	}
	
	/**
	 * Adds the current search to the separate database add_word_db_name. It opens a short-lived
	 * DbAdapter and closes it on every path after the open.
	 */
	void addCaptrueDBSearchWord(boolean force){
		String word="";
		boolean useGoSearchWord = false;
		// A keyword set by a go-search takes precedence over the edit box text. Only in that case
		// is cur_kanji attached.
		if(cur_keyword!=null&&cur_keyword.length()>0){
			word=cur_keyword;
			useGoSearchWord = true;
		}else
			word=mKeywordEdit.getText().toString().trim();
		
		// If both cur_keyword and the edit box are empty, nothing is stored and no message is
		// shown.
		if(word.length()>0)
		{
			
			String keyword = word;
			// The display text is the colored title, the word, the optional 【kanji】, and then the
			// ref tag for page -3.
			word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+search_word_title + " </font> "+ word ;
			
			
			String kanji = "";
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) 
				kanji = "【"+cur_kanji+"】";			
			
			String dicname = search_word_title;
			word += kanji +"<ref -3:-1:-1>";
			int page=-3,offset=-1;
			
			String extra="";
			boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
			if(note_tag_mode)
				extra="check=true";			
			
			if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
				String tagLevelstring=getTagLevelString(note_tag_mode);						
				if(tagLevelstring.length()>0){
					if(extra!=null&&extra.length()>0)
						extra +="&"+tagLevelstring;
					else
						extra =tagLevelstring;
				}
			}
			
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) {				
				if(extra!=null&&extra.length()>0)
					extra +="&kanji="+cur_kanji;
				else
					extra ="kanji="+cur_kanji;
			}	
			
			DbAdapter dbHelper = new DbAdapter(this);
			try{
				dbHelper.open(add_word_db_name);
			}catch(SQLiteException e){
				EBLog.e("IWebHttpServer[EBDic]" , "SQLiteException : " + e.getMessage());
				dbHelper.close();
				Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
				return ;
			}
			long result = dbHelper.createSearchWord(word, page, offset, dicname, keyword,extra,force,false);
			// Passing true makes the confirm dialog re-add the word into add_word_db_name.
			if(result==-2)
				ShowConfirmForceAddWord(true);
			else if(result<0)
				Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
			else{
				Toast.makeText(this, EBDic.getAddWordSuccssString(add_word_db_name,this), Toast.LENGTH_SHORT).show();
				notifyAppWidgetDBOp(IWebHttpServer.this, add_word_db_name, 0);
			}
			dbHelper.close();	
		}
	}
	
	/**
	 * Same as addCaptrueDBSearchWord, but it stores into current_database_file through the shared
	 * mDbHelper. Because of that, it also refreshes the cursor and notifies the UI.
	 */
	void addCaptureSearchWord(boolean force){
		String word="";
		boolean useGoSearchWord = false;
		if(cur_keyword!=null&&cur_keyword.length()>0){
			word=cur_keyword;
			useGoSearchWord = true;
		}else
			word=mKeywordEdit.getText().toString().trim();
		
		if(word.length()>0)
		{
			
			String keyword = word;
			word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+search_word_title + " </font> "+ word ;
			
			
			String kanji = "";
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) 
				kanji = "【"+cur_kanji+"】";			
			
			String dicname = search_word_title;
			word += kanji +"<ref -3:-1:-1>";
			int page=-3,offset=-1;
			
			String extra="";
			boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
			if(note_tag_mode)
				extra="check=true";			
			
			if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
				String tagLevelstring=getTagLevelString(note_tag_mode);						
				if(tagLevelstring.length()>0){
					if(extra!=null&&extra.length()>0)
						extra +="&"+tagLevelstring;
					else
						extra =tagLevelstring;
				}
			}
			
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) {				
				if(extra!=null&&extra.length()>0)
					extra +="&kanji="+cur_kanji;
				else
					extra ="kanji="+cur_kanji;
			}	
			// mDbHelper is opened lazily on first use and stays open for later adds.
			if(mDbHelper==null){
				mDbHelper = new DbAdapter(this);
				mDbHelper.open(current_database_file);
			}
			long result = mDbHelper.createSearchWord(word, page, offset, dicname, keyword,extra,force,false);
			if(result==-2)
				ShowConfirmForceAddWord(false);
			else if(result<0)
				Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
			else{
				Toast.makeText(this, EBDic.getAddWordSuccssString(current_database_file,this), Toast.LENGTH_SHORT).show();
				notifyAppWidgetDBOp(IWebHttpServer.this, current_database_file, 0);
			}
			
			if(result>=0) 
			{
				if(mNotesCursor!=null){
					// The cursor position is kept so the notebook list stays on the same row after
					// requerying.
					int old_pos=mNotesCursor.getPosition();
					mNotesCursor.close();			
					mNotesCursor = mDbHelper.getall();
					mNotesCursor.moveToPosition(old_pos);					
				}
				if(result>=0){
		        	ui_notebook_change=true;
		        	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
		            refreshNoteIntent.addCategory("ebdic");
		            refreshNoteIntent.putExtra("edit", 0);
		            sendBroadcast(refreshNoteIntent);
		            web_ui_db_op_change = 1;

					JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_db_op_change"
							).add("page", -2)
							.add("add", 1);
					boolean send=false;
					if(server!=null) {
						send=server.sendAllWebSocketMessage(rspJsonObject.toString());
					}
					if(send)
						web_ui_db_op_change = 0;
		        }
			}
		}
	}

	/**
	 * Adds the dictionary entry at cur_book_index, cur_page and cur_offset to
	 * current_database_file, then exports it to Anki.
	 */
	void addCaptureWord(boolean force){
		EBDic.EB_Position addWord = new EBDic.EB_Position();
		addWord.book_index = cur_book_index;
		addWord.page = cur_page;
		addWord.offset = cur_offset;
		addWord.word = cur_word;
		addWord.dicname=EBDic.getDicName(cur_book_index, cur_page, cur_offset, IWebHttpServer.this);
		
		// Nothing is added when no word is captured or when book_index is -1, meaning no book is
		// selected.
		if(addWord==null||addWord.word==null||addWord.word.length()==0||addWord.book_index==-1) return;
		
		if(mDbHelper==null){
			mDbHelper = new DbAdapter(this);
			mDbHelper.open(current_database_file);
		}
		
		
		if(mKeywordEdit!=null)
			addWord.keyword = mKeywordEdit.getText().toString().trim();
		
		else
			addWord.keyword = "";
			
		boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if(note_tag_mode)
			addWord.extra="check=true";
		else
			addWord.extra="";	
		
		if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
			String tagLevelstring=getTagLevelString(note_tag_mode);
			if(tagLevelstring.length()>0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&"+tagLevelstring;
				else
					addWord.extra =tagLevelstring;
			}
		}
		if(addWord.book_index!=-1){
			// Only books whose type is non-zero record dic_type and dic_id in extra.
			if(EBDic.dicInfos[addWord.book_index].type!=0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
				else
					addWord.extra ="dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
			}
		}
		
		
		long result = mDbHelper.create(addWord,force);
		if(result==-2)
			ShowConfirmForceAddWord(false);
		else if(result<0)
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
		else
		{
			Toast.makeText(this, EBDic.getAddWordSuccssString(current_database_file, IWebHttpServer.this), Toast.LENGTH_SHORT).show();
			notifyAppWidgetDBOp(IWebHttpServer.this, current_database_file, 0);
		}			
		
		if(result>=0) 
		{
			if(mNotesCursor!=null){
				int old_pos=mNotesCursor.getPosition();
				mNotesCursor.close();			
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.moveToPosition(old_pos);
			}
			if(result>=0){
	        	ui_notebook_change=true;
	        	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
	            refreshNoteIntent.addCategory("ebdic");
	            refreshNoteIntent.putExtra("edit", 0);
	            sendBroadcast(refreshNoteIntent);
	            web_ui_db_op_change = 1;

				JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_db_op_change"
						).add("page", -2)
						.add("add", 1);
				boolean send=false;
				if(server!=null) {
					send=server.sendAllWebSocketMessage(rspJsonObject.toString());
				}
				if(send)
					web_ui_db_op_change = 0;

	        	// The Anki export runs only after a successful add.
	        	EBDic.exportOneAnkiWord(this, false, current_database_file, false);
	        }
	    }		
	}
	
	/**
	 * Like addCaptureWord, but it writes into add_word_db_name with its own adapter.
	 */
	void addCaptureDBWord(boolean force){
		EBDic.EB_Position addWord = new EBDic.EB_Position();
		addWord.book_index = cur_book_index;
		addWord.page = cur_page;
		addWord.offset = cur_offset;
		addWord.word = cur_word;
		addWord.dicname=EBDic.getDicName(cur_book_index, cur_page, cur_offset, IWebHttpServer.this);
		// Unlike addCaptureWord, this does not return early when book_index is -1; the check at
		// 438 then skips the dictionary info.
		if(addWord==null||addWord.word==null||addWord.word.length()==0) return;
		
		
		
		DbAdapter dbHelper = new DbAdapter(this);
		try{
			dbHelper.open(add_word_db_name);
		}catch(SQLiteException e){
			EBLog.e("IWebHttpServer[EBDic]" , "SQLiteException : " + e.getMessage());
			dbHelper.close();
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
			return ;
		}
		if(mKeywordEdit!=null)
			addWord.keyword = mKeywordEdit.getText().toString();
		else
			addWord.keyword = "";
		boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if(note_tag_mode)
			addWord.extra="check=true";
		else
			addWord.extra="";	
		
		
		if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
			String tagLevelstring=getTagLevelString(note_tag_mode);
			if(tagLevelstring.length()>0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&"+tagLevelstring;
				else
					addWord.extra =tagLevelstring;
			}
		}	
		
		if(addWord.book_index!=-1){
			if(EBDic.dicInfos[addWord.book_index].type!=0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
				else
					addWord.extra ="dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
			}
		}
		
		
		long result = dbHelper.create(addWord,force);
		if(result==-2)
			ShowConfirmForceAddWord(true);
		else if(result<0)
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
		else
		{
			Toast.makeText(this, EBDic.getAddWordSuccssString(add_word_db_name, IWebHttpServer.this), Toast.LENGTH_SHORT).show();
			notifyAppWidgetDBOp(IWebHttpServer.this, add_word_db_name, 0);
		}			
		
		{			
			dbHelper.close();			
	        EBDic.exportOneAnkiWord(this, false, add_word_db_name, false);
	    }		
	}

    /**
     * Asks whether to add a duplicate word. addDb picks which database the button handler targets.
     */
    void ShowConfirmForceAddWord(boolean addDb){
        String title = (String) getText(R.string.menu_add_word);
        
        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(R.string.toast_word_alread_existed_ask_add)
            .setPositiveButton(R.string.yes,  new ConfirmForceAddWordButtonClickHandler(addDb))
            .setNegativeButton(R.string.no, new ConfirmForceAddWordButtonClickHandler(addDb))
            .create();
        // The service has no activity window, so the dialog is raised as a system alert window.
        // That requires the overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
    
    /**
     * Reapplies the current theme to the capture window, but only once its views have been added.
     * Before that, the view fields may not be set.
     */
    void changeCaptureWindowTheme(){
             if(bHasAddedView){
            	 // Theme index 0 is the white theme; any other index uses THEME_BACKGROUND_COLOR.
            	 if(EBDic.THEME_BACKGROUND_COLOR_INDEX==0){
            		 addBtn.setAlpha(200);
            		 tagBtn.setAlpha(200);
					 addBtn.setImageResource(R.drawable.capture_add_white); 
	        		 tagBtn.setImageResource(R.drawable.capture_tag_white);
					 setThemeColor(3, null);
					 mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_white);
					 mKeywordEdit.setTextColor(Color.BLACK);
					 // In pager mode each page has its own WebView, so every WebView in mWebviews
					 // is recolored instead of mDictContentView.
					 if(use_viewpager){
						 for(WebView wv:mWebviews){
							 wv.setBackgroundColor(Color.WHITE);
						 }
					 }else{
						 mDictContentView.setBackgroundColor(Color.WHITE);
					 }
					 relativeContent.setBackgroundColor(Color.TRANSPARENT);
					 mViewListGroup.setBackgroundColor(Color.WHITE);
					 mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR,EBDic.THEME_BACKGROUND_FONT_COLOR);
				 }else{
					 addBtn.setAlpha(200);
                     tagBtn.setAlpha(200);
	        		 // Font type 1 means light text, so the white icons are used; any other type
	        		 // uses the black icons.
	        		 if(EBDic.THEME_BACKGROUND_FONT_TYPE==1){
	        			 addBtn.setImageResource(R.drawable.capture_add_white);
	        			 tagBtn.setImageResource(R.drawable.capture_tag_white);
	        		 }else{
	        		     addBtn.setImageResource(R.drawable.capture_add_black);
                         tagBtn.setImageResource(R.drawable.capture_tag_black);
	        		 }
					 setThemeColor(3, null);
					 mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_white);
					 mKeywordEdit.setTextColor(Color.BLACK);
					 if(use_viewpager){
						 for(WebView wv:mWebviews){
							 wv.setBackgroundColor(EBDic.THEME_BACKGROUND_COLOR);
						 }					
					 }else{
						 mDictContentView.setBackgroundColor(EBDic.THEME_BACKGROUND_COLOR);
					 }
					 relativeContent.setBackgroundColor(Color.TRANSPARENT);
					 mViewListGroup.setBackgroundColor(EBDic.THEME_BACKGROUND_COLOR);
					 mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR,EBDic.THEME_BACKGROUND_FONT_COLOR);
				 }
            	 // The top buttons are refreshed after the colors change so they match the new
            	 // theme.
            	 updateCaptureTopButtons();
				 if(EBDic.THEME_BACKGROUND_FONT_TYPE==1){
					 webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
				 }
				 else{
					 webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
				 }
			 }
    }
}
