package com.drareza.webserver;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbHistoryAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBLog;
import java.util.Date;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener{

	SharedPreferences pre;
	
	public static long notebook_row_id;

	private Cursor mNotesCursor = null;
	private DbAdapter mDbHelper = null;
	static String data_hightlight_extra;
	private int note_current_page = -1;
	public String current_database_file = "word.db";
	private int note_page_count;

	// **************** data module ****************
	private static WebHttpServer server;
	
	public static String sdcardEbdicDir = "/sdcard/ebdic";
	
	/**
	 * '%' must be escaped first so the '%' in later escapes is not doubled; decodeKeyword undoes
	 * the steps in reverse order for the same reason, e.g. "a:b%" becomes "a%3Ab%25" and back.
	 */
	String encodeKeyword(String keyword) {
		return keyword.replaceAll("%", "%25").replaceAll("&", "%26").replaceAll(":", "%3A").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
	String decodeKeyword(String keyword) {
		return keyword.replaceAll("%3A", ":").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("%26", "&").replaceAll("%25", "%");
	}
	
	private String[] goToNotePage(int page, int word_pos) {
		status = 2;
		
        if (mNotesCursor != null) {
            mNotesCursor.close();
        }
		mNotesCursor = mDbHelper.getall();
		
		int count = mNotesCursor.getCount();
		if (count <= 0) {
			note_current_page = -1;
			return new String[0];
		}
		
		// Pages are counted by ceiling division, e.g. 25 notes at 10 per page give (24)/10+1 = 3
		// pages; a zero note_page_count would throw here, so it must be set before paging.
		int note_total_page = (count - 1) / note_page_count + 1;

		if (count > 0 && note_total_page > 0)
		{
			// --- correct page number ---
			if (page >= note_total_page) page = note_total_page - 1;
			// A negative page, including the -1 sent by getNote for "no saved page", selects the
			// last page, which starts at cursor position 0.
			if (page < 0) page = note_total_page - 1;
			
			// correct the initial word pos
			if (word_pos >= note_page_count) word_pos = note_page_count - 1;
			if (word_pos < 0) word_pos = 0;
			
			// start record_index
			int pos = 0; 
			// display record number
			int list_count = note_page_count;
			// Page 0 is the newest page and sits at the end of the cursor: with 25 notes and 10
			// per page, page 0 starts at 25-10 = 15, page 1 at 5, and the last page starts at 0
			// with 25 % 10 = 5 rows.
			if (page == note_total_page - 1) {
				// last page, record number = count % page_size;
				list_count = count % note_page_count;
				if (list_count == 0) list_count = note_page_count; 
			}
			else {
				// other pages, start record_index = count - (page + 1) * page_size;
				pos = count - (page + 1) * note_page_count;
			}
			mNotesCursor.moveToPosition(pos);
			
			note_current_page = page;
			
			// Return data object
			String[] result_data = new String[list_count];
			// Only image tags whose src path contains "/16l" and ends in "-<hex>.png" are matched;
			// the second pattern splits that path into folder, the text after "16l" and the hex
			// code passed to generateListFont.
			Pattern re_img_tag = Pattern.compile("<img[^>]* src=\"([^>]*/16l[^>]*-[^>]*?.png)\"/>", Pattern.DOTALL);
			for (int i = 0; i < list_count; i ++) {
				Date date = new Date(mNotesCursor.getLong(2));
				String d = String.format("<font color=#F77400><sub><small>%d-%d-%d</small></sub></font>", date.getYear() + 1900, date.getMonth() + 1, date.getDate());
				
				int dic_type = 0;
				String dic_type_value = EBDic.getExtra("dic_type", mNotesCursor);
				if (dic_type_value != null && dic_type_value.length() > 0) {
					dic_type = Integer.parseInt(dic_type_value);
				}
				int dic_id = 0;
				String dic_id_value = EBDic.getExtra("dic_id", mNotesCursor);
				if (dic_id_value != null && dic_id_value.length() > 0) {
					dic_id = Integer.parseInt(dic_id_value);
				}
				int	index = EBDic.getDicIndex(mNotesCursor.getString(5), dic_type, dic_id);
				String field_word = mNotesCursor.getString(1);
				field_word = EBDic.ImgProResConvert(EBDic.PACKAGE_NAME, field_word);
				// preload the glyph images used in the note
				if (index >= 0) {
					Matcher m = re_img_tag.matcher(field_word);
					while (m.find()) {
						Pattern re_img_name = Pattern.compile("(.*?)/([^/]*?)/16l([^>]*)-(.*?).png",
								Pattern.DOTALL);
						Matcher img_name_match = re_img_name.matcher(m.group(1));
						if (img_name_match.find()) {
							int narrow_or_wide = 0;
							// A "narrow" folder selects flag 1, anything else 0.
							if (img_name_match.group(2).equals("narrow")) {
								narrow_or_wide = 1;
							}
							// Searching is stopped before glyph generation, and generation runs
							// under the shared lock so it does not overlap other users of that
							// lock.
							EBDic.StopSearchWord(1);
							synchronized(lock) {
							    // The part after the last '-' is parsed as hexadecimal; a non-hex
							    // name throws NumberFormatException and aborts the whole page.
							    EBDic.generateListFont(narrow_or_wide, Integer.parseInt(img_name_match.group(4), 16), index, 1, img_name_match.group(3));
							}
						}
					}
				}
				String keyword = mNotesCursor.getString(6);
				String rowId = mNotesCursor.getString(0);
				
				String dicname = mNotesCursor.getString(5);
				int _page = mNotesCursor.getInt(3);
				int _offset = mNotesCursor.getInt(4);
				
				String check = EBDic.getExtra("check", mNotesCursor);
				if (check == null) check = "false";
				
				dic_type = 0;
				dic_type_value = EBDic.getExtra("dic_type", mNotesCursor);
				if (dic_type_value != null && dic_type_value.length() > 0) {
					dic_type = Integer.parseInt(dic_type_value);
				}
				dic_id = 0;
				dic_id_value = EBDic.getExtra("dic_id", mNotesCursor);
				if (dic_id_value != null && dic_id_value.length() > 0) {
					dic_id = Integer.parseInt(dic_id_value);
				}
				int  iCheck = 0;
			    if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
			    	String cValue = EBDic.getExtra("tagLevel", mNotesCursor);
					if (cValue != null && cValue.length() > 0) {
						iCheck = Integer.parseInt(cValue);
					} else {
						iCheck = 1;
					}	    	
			    }
				// Without the check flag the tag level is forced to 0, so an unchecked note never
				// shows a tag image.
				if (Boolean.parseBoolean(check)) {
				} else {
					iCheck = 0;
				}
				int book_index;
				// A page value of -2 marks a note without a book, so its book index is -1
				// regardless of the dictionary name.
				if (_page == -2) {
					book_index = -1;
				} else {
					book_index = EBDic.getDicIndex(dicname, dic_type, dic_id);
				}
				result_data[i] = field_word.replaceAll("file:///data/data/com.drareza.ebdic/", "") + " " + d;
				// Tag level 2 uses the red image, 3 the blue one, any other positive level the
				// plain image.
				if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
					if ( iCheck > 0) {
						String appendix = "";
						if (iCheck == 2) {
							appendix = "_red";
						} else if (iCheck == 3) {
							appendix = "_blue";
						}
						result_data[i] += "<img class='wordTag' onload='loadWordTag(this)' id='wordTag"+ rowId +"' rowID='"+ rowId +"' onclick='clickWordTag(this,event)' src='./img/word_tag" + appendix + ".png' />";
					}
				} else {
					if (Boolean.parseBoolean(check)) {
						result_data[i] += "<img class='wordTag' onload='loadWordTag(this)' src='./img/word_tag.png' />";
					}
				}
				// The trailing HTML comment carries book index, page, offset, cursor position,
				// keyword, tag level, database file and row id separated by ':', which is why
				// keyword and file name go through encodeKeyword first.
				result_data[i] += "<!--note " + book_index + ":" + _page + ":" + _offset + ":" + (pos + i) + ":" + encodeKeyword(keyword) + ":" +  iCheck + ":" +  encodeKeyword(current_database_file) + ":"+ rowId +"-->";
				// The loop stops early if the cursor runs out, leaving the remaining array entries
				// null.
				if (mNotesCursor.moveToNext() == false) {
					// make sure no exception happaned
					// in normal case, should not be occur.
					break;
				}
			}
			// notebook_db_pos records the first row of the shown page; updateHighlight only
			// accepts a db_pos equal to it, so a highlight from a stale page is rejected.
			notebook_db_pos = pos;
			// The cursor is left on the first row of the page so later reads by position start
			// from the page shown.
			mNotesCursor.moveToPosition(pos);
			return result_data;
		}
		return null;
	}
	
	void updateNotebookHighlight(String highlight, Cursor html_cursor) {
		String update_extra = EBDic.setExtra(null, "highlight", highlight, html_cursor);
		mDbHelper.update(html_cursor.getLong(0), html_cursor.getString(1),
					html_cursor.getLong(2), html_cursor.getInt(3), html_cursor.getInt(4), 
					html_cursor.getString(5), html_cursor.getString(6), update_extra);
	}
	
	void updateNoteListCheckboxStatus(int pos, boolean allcheck, DbAdapter mDbHelper, Cursor mNotesCursor) {
		String checkstatus = "false";
		if (allcheck) {
			checkstatus = "true";
		}
		String update_extra = EBDic.setExtra(null, "check", checkstatus, mNotesCursor);
		if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag && !allcheck) {
			update_extra = EBDic.setExtra(update_extra, "tagLevel", "1", mNotesCursor);
		}

		mDbHelper.update(mNotesCursor.getLong(0), mNotesCursor.getString(1),
					mNotesCursor.getLong(2), mNotesCursor.getInt(3), mNotesCursor.getInt(4), 
					mNotesCursor.getString(5), mNotesCursor.getString(6), update_extra);
	}
	
	void updateNoteListCheckboxTagLevelStatus(int pos, boolean allcheck, String tag_level, DbAdapter mDbHelper, Cursor mNotesCursor) {
		String checkstatus = "false";
		if (allcheck) {
			checkstatus = "true";
		}
		String update_extra = EBDic.setExtra(null, "check", checkstatus, mNotesCursor);
		update_extra = EBDic.setExtra(update_extra, "tagLevel", tag_level, mNotesCursor);

		mDbHelper.update(mNotesCursor.getLong(0), mNotesCursor.getString(1),
					mNotesCursor.getLong(2), mNotesCursor.getInt(3), mNotesCursor.getInt(4), 
					mNotesCursor.getString(5), mNotesCursor.getString(6), update_extra);
	}
	
	void updateNoteExtra(String tag, String value, DbAdapter mDbHelper, Cursor cursor) {
		EBDic.updateNoteExtra(tag, value, mDbHelper, cursor);
	}
	
	/**
	 * Returns 0 when the row was found and updated, -1 when the id is negative or no row matches.
	 */
	int updateSearchModeHightLight(String hightLight, int notebook_row_id ) {
		if (notebook_row_id < 0) return -1;
		
        if (mDbHelper == null) {
        	mDbHelper = new DbAdapter(this);
    		mDbHelper.open(current_database_file);
        }
        
        // The row is read again after the update because the open cursor still holds the old
        // values.
        Cursor mNote = mDbHelper.getBySelect("_id" + "=" + notebook_row_id);

    	int count = mNote.getCount();
    	if (count <= 0) {
    		mNote.close();
    	} else {
    		mNote.moveToFirst();
    		updateNotebookHighlight(hightLight, mNote);
    		
    		mNote.close();
    		mNote = mDbHelper.getBySelect("_id" + "=" + notebook_row_id);
    		mNote.moveToFirst();
			data_hightlight_extra = EBDic.getExtra("highlight", mNote);
    		
			mNote.close();
			// Reopening the list cursor makes it reflect the change, and the old position is
			// restored so paging stays where it was.
			if (mNotesCursor != null) {
				int old_pos = mNotesCursor.getPosition();
				
    	        if (mNotesCursor != null) {
    	            mNotesCursor.close();
    	        }
    			mNotesCursor = mDbHelper.getall();
    			mNotesCursor.moveToPosition(old_pos);
			}
    		return 0;
    	}
    	return -1;
		
	}
	
	/**
	 * Returns 0 when nothing needs doing in the non-profession version or on success, -1 on a null
	 * highlight or when db_pos does not match the current page.
	 */
	int updateHighlight(String highlight, int db_pos, int notebook_row_id, int page, int offset, int book_index) {
		
		if (!EBDic.PROFESSION_VERSION) {
			return 0;
		}
		
		if (highlight == null) {
			return -1;
		}
		
		//update from extra search mode.
		if (notebook_row_id >= 0) {
			int trueflag = updateSearchModeHightLight(highlight, notebook_row_id);
			if (trueflag >= 0) {
			    Intent hightLightIntent = new Intent("com.drareza.ebdic.highlightChange");
			    hightLightIntent.addCategory("ebdic");
				hightLightIntent.putExtra("page", page);
				hightLightIntent.putExtra("offset", offset);
				hightLightIntent.putExtra("book_index", book_index);
				sendBroadcast(hightLightIntent);
				
				ui_highlight_change = true;
			}
			return trueflag;
		}
		
		if (db_pos == -1 || notebook_db_pos != db_pos) {
			return -1;
		}
		// The current position is saved because the cursor is reopened and moved to the
		// highlighted row, then restored.
		int old_pos = mNotesCursor.getPosition();
		mNotesCursor.moveToPosition(notebook_db_pos);
		updateNotebookHighlight(highlight, mNotesCursor);
		long row_id = mNotesCursor.getLong(0);
		
        if (mNotesCursor != null) {
            mNotesCursor.close();
        }
		mNotesCursor = mDbHelper.getall();
		mNotesCursor.moveToPosition(notebook_db_pos);
		
		data_hightlight_extra = EBDic.getExtra("highlight", mNotesCursor);
		
		mNotesCursor.moveToPosition(old_pos);

	    Intent hightLightIntent = new Intent("com.drareza.ebdic.highlightChange");
	    hightLightIntent.addCategory("ebdic");
		hightLightIntent.putExtra("page", page);
		hightLightIntent.putExtra("offset", offset);
		hightLightIntent.putExtra("row_id", row_id); 
		hightLightIntent.putExtra("book_index", book_index);
		sendBroadcast(hightLightIntent);
		
		ui_search_notebook_db_op = true;
		ui_highlight_change = true;
		
		return 0;
	}

	void clearWebUIChange() {
		web_ui_db_change = 0;
		web_ui_page_size_change = 0;
		web_ui_highlight_change = 0;
		web_ui_db_value_change = 0;
		web_ui_db_op_change = 0;
		web_ui_db_name_change = 0;
		web_ui_web_search_update = 0;
	}

    public static Object lock = new Object();

	// **************** ui module ****************
	// true for web ui control it
	// android ui skip about update
	public static int status = 1;
	static int go_book_index;
	static int go_page;
	static int go_offset;
	static int notebook_db_pos;
	static boolean go_custom_word;
	static int go_history;
	
	// ui set it
	// web refresh it always for ui not reset
	public static boolean ui_history_word_change;
	public static boolean ui_search_notebook_db_change;
	public static boolean ui_highlight_change;
	public static boolean ui_search_notebook_db_op;
	public static boolean ui_check_close_custom_word_activity;

	public static int web_ui_db_change;
	public static int web_ui_db_value_change;
	public static int web_ui_page_size_change;
	public static int web_ui_db_name_change;
	public static int web_ui_highlight_change;
	public static int web_ui_db_op_change;
	public static int web_ui_web_search_update;
	
	DbHistoryAdapter mDbHistoryHelper = null;
	
    private Cursor mHistoryCursor = null;

	/**
	 * A blank word sends the full history list to connected web sockets; with no socket connected
	 * it only refreshes the history cursor.
	 */
	void SendWebHistoryWord(String word, int update_method) {
		if (word == null || word.trim().length() <= 0) {
			if (server != null && server.connectWSCount() > 0) {
			} else {
				if (mDbHistoryHelper != null) {
					if (mHistoryCursor != null) {
						mHistoryCursor.close();
					}
					mHistoryCursor = mDbHistoryHelper.getall();
				}
				return;
			}
			String[] wordlist = new String[0];
			String[] items = getHistoryWords();
			if (items != null) {
				wordlist = items;
			}
			JsonArray jsonArray = new JsonArray();
			for (int i = 0; i < wordlist.length; i ++ ) {
				jsonArray.add(wordlist[i]);
			}
			JsonObject rspJsonObject = new JsonObject()
			.add("cmd", "rsp_get_history_words")
			.add("data", jsonArray);
			if (server != null) server.sendAllWebSocketMessage(rspJsonObject.toString());
		} else {
			JsonObject rspJsonObject = new JsonObject()
			.add("cmd", "rsp_update_history_words")
			.add("data", word)
			.add("type", update_method);
			if (server != null) server.sendAllWebSocketMessage(rspJsonObject.toString());
		}
		
	}
	
	/**
	 * max_history_size is -1, so the whole history is always returned; null means no helper or no
	 * rows.
	 */
	public String[] getHistoryWords() {
		int max_history_size = -1;
		synchronized (lockHistory) {
		    if (mDbHistoryHelper == null) return null;
		    
			if (mHistoryCursor != null) {
	            mHistoryCursor.close();
	        }
			mHistoryCursor = mDbHistoryHelper.getall();
			
			int count = mHistoryCursor.getCount();
			
			if (count <= 0) return null;
			
			int history_count = count;
			// Only applies when a positive limit is set.
			if (max_history_size > 0 && count > max_history_size) {
				history_count = max_history_size;
			}
			String[] history_word = new String[history_count];
			for (int i = 0; i < history_count; i ++) {
				mHistoryCursor.moveToPosition(i);
				history_word[i] = mHistoryCursor.getString(1);
			}
			return history_word;
		}
	}
	
	public int checkDicExist(final String db_name, final int dic_type, final int dic_id) {
		final int dic_exist = EBDic.getDicIndex(db_name, dic_type, dic_id);
		return dic_exist;
	}
	
	public void SetStatusMode(int s) {
		status = s;
	}
	
	public int getNotePageCount() {
		if (mNotesCursor == null) {
            mNotesCursor = mDbHelper.getall();
		}
		int count = mNotesCursor.getCount();
		int note_total_page = 0;
		if (count == 0){
			note_current_page = -1;
		} else {
			note_total_page = (count - 1) / note_page_count + 1;
		}
		return note_total_page;
	}
	
	public int getNoteCurrentPage() {
		return note_current_page;
	}
	
	public String getNoteCurrentDatabase() {
		String database_file = pre.getString("database_file", "word.db");
		return database_file;
	}
	
	/**
	 * Switching files reopens the database and cursor, stores the choice in preferences and tells
	 * the UI through broadcasts; choosing the current file does nothing.
	 */
	public void setDbFile(String dbfile) {
		if (!dbfile.equals(current_database_file)) {
			note_current_page = pre.getInt(dbfile + "_" + "note_current_page", -1);
			current_database_file = dbfile;
			
			if (note_current_page == -1) {
				note_current_page = -1;
				
				if (mNotesCursor != null) {
		            mNotesCursor.close();
		        	mNotesCursor = null;
				}
				
				if (mDbHelper != null) {
					mDbHelper.close();
				}
				mDbHelper = new DbAdapter(this);
				mDbHelper.open(current_database_file);
				
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.getCount();
			} else {
			
				if (mNotesCursor != null) {
		            mNotesCursor.close();
				}
				if (mDbHelper != null) {
					mDbHelper.close();
				}
				mDbHelper = new DbAdapter(this);
				mDbHelper.open(current_database_file);
				
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.getCount();
			}
			
			pre.edit().putString("database_file", current_database_file).commit();
			
			data_hightlight_extra = "";
			
            // The notebook lookup is skipped while paging the notebook (status 2) so the current
            // book position is not re-checked.
            if (status != 2) {
            	notebook_row_id = checkInNotebook(go_page, go_offset, go_book_index, EBDic.use_search_mode_hightlight); 
            }
            ui_search_notebook_db_change = true;
            
            // notify UI to change database file in web ui.
		    Intent notebookIntent = new Intent("com.drareza.ebdic.setNotebookDb");
		    notebookIntent.addCategory("ebdic");
		    sendBroadcast(notebookIntent);
		    
		    Intent customWordIntent = new Intent("com.drareza.ebdic.checkCloseEditCustomWordActivity");
		    customWordIntent.addCategory("ebdic");
		    customWordIntent.putExtra("type", 3);
			sendBroadcast(customWordIntent);
			
			ui_check_close_custom_word_activity = true;
		}
	}
	
	/**
	 * page -1 reloads the file named in preferences when it differs or refresh is 1; page -2
	 * reuses the saved page; other values are 1-based and turned into 0-based here.
	 */
	public String[] getNote(int page, int refresh) {
		go_history = 0;
		go_custom_word = false;
		
		if (note_current_page < 0) note_current_page = -1;
		
		int current_note_page = note_current_page; //save the current
		
		if (page == -1) {
			String database_file = pre.getString("database_file", "word.db");
			
			if (!current_database_file.equals(database_file) || refresh == 1) {
				
				if (mNotesCursor != null) {
		            mNotesCursor.close();
		        	mNotesCursor = null;
				}
				
				if (mDbHelper != null) {
					mDbHelper.close();
				}
				mDbHelper = new DbAdapter(this);
				String string_fullpath = sdcardEbdicDir+"/data/" + database_file;
				current_database_file = database_file;
				try {
					if (mDbHelper != null) {
						mDbHelper.openfullPathDB(string_fullpath);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
					EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
					mDbHelper = null;
					// On open failure the helper is cleared and null is returned, so callers must
					// handle a null page.
					return null;
				}
				note_current_page = pre.getInt(current_database_file + "_"+ "note_current_page", -1);
			}
		}
		
		if (page == -2) {
			page = pre.getInt(current_database_file + "_" + "note_current_page", -1);
		}
		
		if (page == -1) {
			page = -1;
		} else {
			page = page - 1;
		}
		
		return goToNotePage(page, 0);
	}

	public void addHistoryWord(String word) {
		if (word != null) {
			word = word.trim();
		}
        // A word equal to the last added one is ignored, so repeated searches for it add nothing.
        if (word != null && word.length() > 0 && !db_history_word.equals(word) && !EBDic.checkContentSearch(word)) {
        	if (mSearchHistoryDialog != null && mSearchHistoryDialog.isShowing()) {
        		mSearchHistoryDialog.dismiss();
        		mSearchHistoryDialog = null;
        	}
			curent_search_history_index = 0;
			
        	db_history_word = word;
			// In threaded mode words are queued and one consumer thread, started once, adds them
			// in arrival order.
			if (EBDic.use_thread_add_recent_word) {
				synchronized(listRecentWords) {
					listRecentWords.add(word);
					listRecentWords.notifyAll();
				}
				java.lang.Runnable addRecntWordConsumer = new java.lang.Runnable() {
					public void run() {
						// The consumer never exits; it blocks in AddRecentWordConsumer until a
						// word is queued.
						while (true) {
							String _word = AddRecentWordConsumer();
							if (_word != null) {
								addHistoryWordEXE(_word);
							}
						}
					}
				};
				if (thread_consume_recent_word == null) {
					thread_consume_recent_word = new Thread(null, addRecntWordConsumer, "addRecntWordConsumerWebServer");
					thread_consume_recent_word.start();
				}
			} else {
				addHistoryWordEXE(word);
			} 
		}
	}
	Object lockHistory;
	int curent_search_history_index;
	Dialog mSearchHistoryDialog;
	public void addHistoryWordEXE(String word) {
		synchronized (lockHistory) {
		    if (mDbHistoryHelper == null) return;
			if (mHistoryCursor != null) {
	            mHistoryCursor.close();
	        }
			mHistoryCursor = mDbHistoryHelper.getall();
			
			// An existing entry for the word is deleted first so re-adding moves it rather than
			// duplicating it.
			if (mHistoryCursor.getCount() > 0) {
				Cursor cur = mDbHistoryHelper.get(word);
				if (cur != null && cur.getCount() > 0) {
					mDbHistoryHelper.delete(cur.getLong(0));
				}
				cur.close();
			}
			if (mDbHistoryHelper.create(word) >= 0) {
				EBDic.addHistorySearchWord(this, word, 2);
				ui_history_word_change = true;
				Intent refreshHistoryWordIntent = new Intent("com.drareza.ebdic.refreshHistoryWord");
				refreshHistoryWordIntent.addCategory("ebdic");
				sendBroadcast(refreshHistoryWordIntent);
			}
		}
	}
	LinkedList<String> listRecentWords;
	Thread thread_consume_recent_word;
	String db_history_word;
	public String AddRecentWordConsumer() {
		synchronized(listRecentWords) {
			// The loop guards against spurious wakeups; poll returns a word only after the queue
			// is non-empty.
			while (listRecentWords.isEmpty()) {
				try {
					listRecentWords.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			String word = listRecentWords.poll();
			return word;
		}
	}
}
