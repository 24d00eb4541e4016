package com.drareza.webserver;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.easymorse.scroll.MyViewGroup;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.R;
import java.util.HashSet;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background service that keeps the app widget's note cursor in step with the play range and the
 * ignore list, and pushes flash-card data to connected web-socket clients.
 */
public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {

	private static WebHttpServer server;
	public static Object lock = new Object();
	public static boolean use_appwedget_play_num;
	public static boolean use_cusor_view_appwidget_list;
	private DbAdapter mDbHelper = null;
	public String current_database_file = "word.db";
	private DbAdapter mDbWidgetHelper;
	private Cursor mWidgetNotesCursor;
	public String current_widget_database_file;
	public int widget_note_play_status;
	
	String [] appwidget_flash_card_data;
	
    boolean use_ignore_appwidget;
    HashSet<Long> ignore_rowid_set;
    
	private long play_start_rowId;
	private long play_end_rowId;
    
    /**
     * Advances the widget cursor to the next note that is not ignored, staying within
     * play_start_rowId..play_end_rowId. Returns 0 when such a note was found, 1 when the walk came
     * back to the starting note and it is not ignored, and 2 when it came back and the starting
     * note is ignored too, meaning every note in range is ignored.
     */
    int checkIgnoreGoNext() {
    	int ret_val = 0;
    	
    	// The range bounds must be fresh before they are compared against row ids below.
    	calAppWidgetPlayRange();

		// Remembered so the loop can tell when it has gone all the way round.
		long cur_rowId = mWidgetNotesCursor.getLong(0);
		
		boolean go_next = mWidgetNotesCursor.moveToNext();
		
		// Moving next yields lower row ids here, so running off the cursor means wrapping to
		// play_end_rowId.
		if (go_next==false)
			gotoRowid(mWidgetNotesCursor, play_end_rowId);
		long rowId = mWidgetNotesCursor.getLong(0);
		
		// Falling below the start of the range also wraps to the end of the range.
		if (rowId<play_start_rowId) {
			gotoRowid(mWidgetNotesCursor, play_end_rowId);
			rowId = mWidgetNotesCursor.getLong(0);
		}
		
		boolean stop = false;
		while (stop == false && AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)) {
			// At the lowest row id of the range, moving next would leave the range, so the walk
			// jumps back to the end instead.
			if (play_start_rowId!=rowId)
				mWidgetNotesCursor.moveToNext();
			else
				gotoRowid(mWidgetNotesCursor, play_end_rowId);
			
			rowId = mWidgetNotesCursor.getLong(0);
			// Back at the starting note: stop, or this loop would never end when every note is
			// ignored.
			if (rowId == cur_rowId) {
				ret_val = AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)?2:1;
				break;
			}
		}
    	return ret_val;		
    }
    
    void SendRowIdToCaptureWindow(Context context, long db_row_id) {
		Intent intent = new Intent(context, IWebHttpServer.class);
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		ComponentName widgetComponent = new ComponentName(context, EBDicAppWidget.class);
		int[] appWidgetIds = widgetManager.getAppWidgetIds(widgetComponent);
	    
		intent.setAction("com.drareza.webserver.servicecommand");
		intent.putExtra("command", "cmd_send_row_id");
		intent.putExtra("widget_ids", appWidgetIds);
		
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);    	
        String default_widget_current_database_file = pref.getString("database_file", "word.db");
    	String current_widget_database_file = pref.getString("widget_use_db", default_widget_current_database_file);
        
		intent.putExtra("command_value", db_row_id);
		intent.putExtra("command_value2", current_widget_database_file);
		intent.putExtra("command_value3", 0);
	    
		context.startService(intent);

    }
    
	/**
	 * Moves the widget cursor when type is 1 and then sends the current note to every widget.
	 * updateOrder 0 steps back one note; any other value picks a random note. With ignore mode on,
	 * ignored notes are skipped, and the empty-word message (code -6) is shown when nothing
	 * playable remains.
	 */
	void notifyAppWidgetUpdateAll(Context context, int type) {
		if (mWidgetNotesCursor!=null) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
			ComponentName widgetComponent = new ComponentName(context, EBDicAppWidget.class);
			int[] appWidgetIds = widgetManager.getAppWidgetIds(widgetComponent);

			int count = mWidgetNotesCursor.getCount();
			
			// With zero or one note there is nothing to move to.
			if (type==1 && count>1) {
				if (EBDicAppWidgetSettings.updateOrder == 0) {
					if (this.use_ignore_appwidget) {
						int res = checkIgnoreGoPrevious();
						// 0 means a playable note was reached; 1 means the same note is kept; only
						// 2 means all are ignored.
						if (res==0)
							;
						else
						if (res==2) {
							notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6, appWidgetIds);
						}
					}
					else 
					if (this.use_appwedget_play_num) {
						boolean in_range = false;
						boolean go_prev = mWidgetNotesCursor.moveToPrevious();
						if (go_prev) {
							long rowId = mWidgetNotesCursor.getLong(0);
							if (checkInAppWidgetPlayRange(rowId))
								in_range = true;
						}
						
						// Leaving the range, or the cursor's first row, wraps to play_start_rowId.
						// If that row is gone, the start is re-adjusted instead.
						if (!(go_prev && in_range)) {
							if (!gotoRowid(mWidgetNotesCursor, play_start_rowId))
								adjustStartRowID();
						}
					} else {
						// Without a play range the whole cursor is cycled, wrapping to the last
						// row.
						if (mWidgetNotesCursor.moveToPrevious()==false)
							mWidgetNotesCursor.moveToLast();
					}
				} else {
					if (this.use_ignore_appwidget) {
						boolean stop = false;
						int rcount = 0;

						int range = calAppWidgetPlayRange();
						int start_index = getRowIdPos(mWidgetNotesCursor, play_start_rowId);
						
						long old_rowId, rowId;
						
						old_rowId = mWidgetNotesCursor.getLong(0);
						int ig_count = calIgnoreCount();
						
						// try a random non-ignored note, otherwise step back to the previous one
						while (stop==false) {
							// Only one playable note is left, so a random draw could not find a
							// different one; step deterministically.
							if (range-ig_count==1) {
								checkIgnoreGoPrevious();
								break;
							}
								
							// Every note in range is ignored.
							if (range-ig_count<=0) {
								notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6, appWidgetIds);
								return;								
							}
							
							rcount++;
							int index = new Random().nextInt(range);
							
							// The start row sits at the highest position of the range. With range
							// 5 and start_index 10, the draw picks positions 6 to 10.
							index= start_index-index;
							mWidgetNotesCursor.moveToPosition(index);
							rowId = mWidgetNotesCursor.getLong(0);
							
							// A hit must be both playable and different from the note currently
							// shown.
							if (!AppWidgetIgnoreContains(mWidgetNotesCursor, rowId) && old_rowId!=rowId)
								break;
							
							// rcount starts at 1, so this holds on the first miss whenever the
							// cursor has rows. A single failed draw therefore falls back to
							// stepping back one playable note.
							if (mWidgetNotesCursor.getCount()>=rcount) {
								do {
									int res = checkIgnoreGoPrevious();
									if (res==0) {
										rowId = mWidgetNotesCursor.getLong(0);
										// Stepping back landed on the same note again, so step
										// once more. The continue jumps to the while (true) test.
										if (old_rowId==rowId)
											continue;
										else
											break;
									}
									else
									if (res!=1) {
										notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6, appWidgetIds);
										return;
									}
									else
										break;
								} while (true);
								break;
							}
						}
					} else 
					if (this.use_appwedget_play_num) {
						int start_index = getRowIdPos(mWidgetNotesCursor, play_start_rowId);
						// The start row was not found in the cursor; adjustStartRowID repositions
						// the cursor and its position becomes the base.
						if (start_index<0) {
							adjustStartRowID();
							start_index = mWidgetNotesCursor.getPosition();
						}
							
                        int range = calAppWidgetPlayRange();
                        int base_index=start_index;
                        // Same window as above: positions start_index - range + 1 through
                        // start_index.
                        int index = new Random().nextInt(range);
                        
                        index = base_index-index;
                        mWidgetNotesCursor.moveToPosition(index);
					} else {
                        int index = new Random().nextInt(count);
                        mWidgetNotesCursor.moveToPosition(index);
					}
					
				}
			}
			else
			if (this.use_ignore_appwidget && count>0) {					
				long _rowId = mWidgetNotesCursor.getLong(0);
				// No movement was requested, but in random order an ignored current note is
				// replaced with a random playable one. This uses the same procedure as the random
				// branch above.
				if (EBDicAppWidgetSettings.updateOrder == 1 && AppWidgetIgnoreContains(mWidgetNotesCursor, _rowId)) {
					boolean stop = false;
					int rcount = 0;

					int range = calAppWidgetPlayRange();
					int start_index = getRowIdPos(mWidgetNotesCursor, play_start_rowId);
					
					long old_rowId, rowId;
					
					old_rowId = mWidgetNotesCursor.getLong(0);
					int ig_count = calIgnoreCount();
					
					// try a random non-ignored note, otherwise step back to the previous one
					while (stop==false) {
						if (range-ig_count==1) {
							checkIgnoreGoPrevious();
							break;
						}
							
						if (range-ig_count<=0) {
							notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6, appWidgetIds);
							return;								
						}
						
						rcount++;
						int index = new Random().nextInt(range);
						
						index= start_index-index;
						mWidgetNotesCursor.moveToPosition(index);
						rowId = mWidgetNotesCursor.getLong(0);
						
						if (!AppWidgetIgnoreContains(mWidgetNotesCursor, rowId) && old_rowId!=rowId)
							break;
						
						if (mWidgetNotesCursor.getCount()>=rcount) {
							do {
								int res = checkIgnoreGoPrevious();
								if (res==0) {
									rowId = mWidgetNotesCursor.getLong(0);
									if (old_rowId==rowId)
										continue;
									else
										break;
								}
								else
								if (res!=1) {
									notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6, appWidgetIds);
									return;
								}
								else
									break;
							} while (true);
							break;
						}
					}
				} else				
				if (this.checkWidgetIgnore(mWidgetNotesCursor.getLong(0), appWidgetIds, true))
					return;
			}
				
			String[] msgs = new String[appWidgetIds.length];
			String[] dbs = new String[appWidgetIds.length];
			long[] rowIds = new long[appWidgetIds.length];
			int[] play_staus = new int[appWidgetIds.length];
			int[] cusror_indexes = null;

			if (IWebHttpServer.use_cusor_view_appwidget_list) {
				cusror_indexes = new int[appWidgetIds.length];
			}
			
			// Every widget instance is given the same current note. An empty cursor sends an empty
			// message with row id -1.
			for(int i = 0; i < appWidgetIds.length; i++) {
				if (count<=0) {
					msgs[i] = "";
					rowIds[i] = -1;
					if (IWebHttpServer.use_cusor_view_appwidget_list)
						cusror_indexes[i] = -1;
				} else {
					msgs[i] = getNoteString(mWidgetNotesCursor);
					rowIds[i] = mWidgetNotesCursor.getLong(0);
					if (IWebHttpServer.use_cusor_view_appwidget_list)
						cusror_indexes[i] = mWidgetNotesCursor.getPosition();
				}
				dbs[i] = current_widget_database_file;
				play_staus[i] = widget_note_play_status;
			}
			notifyAppWidgetUpdate(this, appWidgetIds, msgs, dbs, rowIds, play_staus, cusror_indexes);
		}
	}

	
	void SendFlashCardToService(String cmd, String data) {
		String datas[] = new String[1];
		datas[0] = data;
		SendFlashCardToService(cmd, datas);
		
	}

	void SendFlashCardToService(String cmd, String data1, String data2) {
		String datas[] = new String[2];
		datas[0] = data1;
		datas[1] = data2;
		SendFlashCardToService(cmd, datas);	
	}

	/**
	 * Renders the glyph images referenced in datas[0] so the flash card can show them. datas[5],
	 * [6] and [7] hold the dic type, dic name and dic id, and a non-numeric type or id throws
	 * NumberFormatException. datas[0] is rewritten in place.
	 */
	void generateFontforFlashCard(String datas[]) {
		
		Pattern p = Pattern.compile("<img[^>]* src=\"([^>]*/16l[^>]*-[^>]*?.png)\"/>", Pattern.DOTALL);
		
		int index;
		

		String dic_type_value = datas[5];
		int dic_type = 0;

		if (dic_type_value!=null && dic_type_value.length()>0)
			dic_type = Integer.parseInt(dic_type_value);
		
		String dic_id_value = datas[7];
		int dic_id = 0;
		
		if (dic_id_value!=null && dic_id_value.length()>0)
			dic_id = Integer.parseInt(dic_id_value);
		
		index = EBDic.getDicIndex(datas[6], dic_type, dic_id);
		String field_word = datas[0];
		field_word = EBDic.ImgProResConvert(EBDic.PACKAGE_NAME, field_word);
		// Glyphs are generated only when the dictionary is known (index >= 0), but the path
		// stripping below always happens.
		if (index>=0) {
			Matcher m = p.matcher(field_word);
			while (m.find()) {
				Pattern p2 = Pattern.compile("(.*?)/([^/]*?)/16l([^>]*)-(.*?).png", Pattern.DOTALL);
				Matcher m2 = p2.matcher(m.group(1));
				if (m2.find()) {
                    int narrow_or_wide = 0;

					if (m2.group(2).equals("narrow"))
		                narrow_or_wide = 1;
					// Search is stopped before font generation, which runs under the shared lock.
					EBDic.StopSearchWord(1);

					synchronized (lock) {
						// The glyph code is the hex text after the last "-" in the image name; a
						// "narrow" directory selects 1, any other selects 0.
						EBDic.generateListFont(narrow_or_wide, Integer.parseInt(m2.group(4), 16), index, 1, m2.group(3));
					}
				}
			}
		}
		// The absolute app-data prefix is removed so paths are relative for the web client.
		datas[0] = field_word.replaceAll("file:///data/data/com.drareza.ebdic/", "");
	}
	
	/**
	 * Broadcasts a flash-card message only when tnw_flag is 1 and at least one web socket is
	 * connected. An "update" first has its glyph images generated.
	 */
	void SendFlashCardToService(String cmd, String datas[]) {
		if (EBDic.tnw_flag!=1)
			return;
		
		if (server==null || server.connectWSCount()<=0)
			return;

		if (cmd.equals("update")) {
			generateFontforFlashCard(datas);
		}
		
		JsonArray jsonArray = new JsonArray();
		
		for (int i=0; i<datas.length; i++)
			jsonArray.add(datas[i]);
		
        JsonObject rspJsonObject = new JsonObject()
        .add(("cmd"), "rsp_flash_card")
        .add(("sub_cmd"), cmd)
        .add(("datas"), jsonArray);

		if (server!=null)
			server.sendAllWebSocketMessage(rspJsonObject.toString()); 
	}
	
	/**
	 * Returns 0 when the play command was passed to at least one widget, and 1 when no widget
	 * exists.
	 */
	public int setWidgetPlay(int play_status) {
		int ret_val = 1;
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		if(widgetIds != null && widgetIds.length > 0) {
			Intent intent = new Intent();
	        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_play_note");
	        intent.putExtra("status", play_status);
	    	this.handleAppWidgetCmd(intent);
	    	ret_val = 0;
		}
		return ret_val;
	}
	
	/**
	 * With display 1, returns the note now shown as [html with note marker, keyword]. It returns
	 * null when no widget exists or no flash-card data is held yet.
	 */
	public String[] setWidgetPlayPrev(int display) {
		String[] ret_vals = null;
		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		if(widgetIds != null && widgetIds.length > 0) {
			Intent intent = new Intent();
	        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_prev");
	        intent.putExtra("widget_ids", widgetIds);
	        intent.putExtra("server", 1);
	    	this.handleAppWidgetCmd(intent);
	    	if (display==1) {
	    		if (this.appwidget_flash_card_data!=null)
	    			ret_vals = getWidgetRowId(Long.parseLong(this.appwidget_flash_card_data[2]), this.appwidget_flash_card_data[3]);
	    	}
		}
		return ret_vals;
	}

	public String[] setWidgetPlayNext(int display) {
		String[] ret_vals = null;
		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		if(widgetIds != null && widgetIds.length > 0) {
			Intent intent = new Intent();
	        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_next");
	        intent.putExtra("widget_ids", widgetIds);
	        intent.putExtra("server", 1);
	    	this.handleAppWidgetCmd(intent);
	    	if (display==1) {
	    		if (this.appwidget_flash_card_data!=null)
	    			ret_vals = getWidgetRowId(Long.parseLong(this.appwidget_flash_card_data[2]), this.appwidget_flash_card_data[3]);
	    	}
		}
		return ret_vals;
	}
	
	/**
	 * The double-step commands are issued only when a play range is in use.
	 */
	public String[] setWidgetPlayPrevPrev(int display) {
		String[] ret_vals = null;
	
		if (this.use_appwedget_play_num) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
			int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
			if(widgetIds != null && widgetIds.length > 0) {
				Intent intent = new Intent();
		        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_prev_prev");
		        intent.putExtra("widget_ids", widgetIds);
		        intent.putExtra("server", 1);
		    	this.handleAppWidgetCmd(intent);
		    	if (display==1) {
		    		if (this.appwidget_flash_card_data!=null)
		    			ret_vals = getWidgetRowId(Long.parseLong(this.appwidget_flash_card_data[2]), this.appwidget_flash_card_data[3]);
		    	}
			}
		}
		return ret_vals;
	}

	public String[] setWidgetPlayNextNext(int display) {
		String[] ret_vals = null;
	
		if (this.use_appwedget_play_num) {
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
			int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
			if(widgetIds != null && widgetIds.length > 0) {
				Intent intent = new Intent();
		        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_next_next");
		        intent.putExtra("widget_ids", widgetIds);
		        intent.putExtra("server", 1);
		    	this.handleAppWidgetCmd(intent);
		    	if (display==1) {
		    		if (this.appwidget_flash_card_data!=null)
		    			ret_vals = getWidgetRowId(Long.parseLong(this.appwidget_flash_card_data[2]), this.appwidget_flash_card_data[3]);
		    	}
			}
		}
		return ret_vals;
	}

	
	public int getWidgetIdCount() {
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		int count=0;
		if(widgetIds != null && widgetIds.length > 0) {
			count = widgetIds.length;
		}
		return count;
	}
	
	public int setWidgetPlaySound(String word) {
		PlayCaptureListItemWord(word, false);
		return 0;
	}

	/**
	 * The first call, before any flash card exists, stores and returns a placeholder with row id
	 * -1 and type and id 0. Later calls regenerate glyphs for the stored card before returning it.
	 */
	public String[] getWidgetStatus() {
		if (this.appwidget_flash_card_data==null) {
			String[] myData = { 
	    			"" 
	    			, "0"
	    			, "-1"				//rowid
	    			, current_widget_database_file  //db_name
	    			, ""
	    			, "0"		//dic_type
	    			, ""		//dicname
	    			, "0"		//dic_id
	    			};

	    	this.appwidget_flash_card_data = myData;
	    	
		} else {
			generateFontforFlashCard(this.appwidget_flash_card_data);
		}
		
		return this.appwidget_flash_card_data;
	}
	
	/**
	 * Returns [word html followed by a hidden note marker, keyword], or two empty strings when
	 * rowId < 0, db_name is null or the row is missing. A database other than the current one is
	 * opened here and closed again; the shared helper is never closed.
	 */
	public String[] getWidgetRowId(long rowId, String db_name) {
		String[] result = new String[2];
		result[0] = "";
		result[1] = "";
		DbAdapter wDbHelper = null;

		if (rowId>=0 && db_name!=null) {
			boolean useCurrentDB = false;
			
			if (db_name.equals(this.current_database_file)) {
				wDbHelper = mDbHelper;
				useCurrentDB = true;
			}
			else
			{
		        wDbHelper = openDB(db_name);
			}

			if (wDbHelper!=null) {
				Cursor cursor = wDbHelper.get(rowId);
				
				if (cursor!=null && cursor.getCount()>0) {
					String word = cursor.getString(1);
					String keyword = cursor.getString(6);
					String dicname = cursor.getString(5);
					int _page = cursor.getInt(3);
					int _offset = cursor.getInt(4);
					int pos = -1;
					String check = EBDic.getExtra("check", cursor);
					if (check==null) check = "false";
					String dic_type_value = EBDic.getExtra("dic_type", cursor);
					int dic_type = 0;
					
					if (dic_type_value!=null && dic_type_value.length()>0)
						dic_type = Integer.parseInt(dic_type_value);
					
					String dic_id_value = EBDic.getExtra("dic_id", cursor);
					int dic_id = 0;
					
					if (dic_id_value!=null && dic_id_value.length()>0)
						dic_id = Integer.parseInt(dic_id_value);
					
					// Page -2 marks a note with no book behind it, so no book index is looked up.
					int book_index = (_page==-2)?(-1):EBDic.getDicIndex(dicname, dic_type, dic_id);
					
					result[0] += word;
					// Marker fields are book:page:offset:pos:keyword:check:db:rowid:flash, with
					// keyword and db name encoded so a ":" inside them cannot split fields.
					result[0] += "<!--note " + book_index + ":"
								+ _page + ":" +_offset + ":" +pos + ":"
								+ encodeKeyword(keyword) + ":" + check + ":" + 
								encodeKeyword(db_name) + ":" + rowId + ":"+ "flash"
								+ "-->";

					result[1] = keyword;
				}
				if (cursor!=null)
					cursor.close();
				
				if (useCurrentDB==false && wDbHelper!=null)
					wDbHelper.close();
			}
		}
		return result;
	}
	
    /**
     * Reloads the widget cursor after a note changed in the database, returning it to the same
     * position. This keeps the shown note stable when rows are unchanged.
     */
    void updateAppWidgetDB() { 
		int old_pos = mWidgetNotesCursor.getPosition();

    	if (mWidgetNotesCursor!=null) {
    		mWidgetNotesCursor.close();
        	mWidgetNotesCursor = null;
    	}

    	mWidgetNotesCursor = updateAppWidgetNoteDBCursor();

    	mWidgetNotesCursor.moveToPosition(old_pos);
    }
    
    /**
     * keepIgnore 1 keeps ignores in memory only and loses them on clear. Otherwise "ignore=1" is
     * written into the note's extra field and the cursor is reloaded so the change is seen.
     */
    void appWidgetIgnoreAdd(long rowId) { 
    	if (EBDicAppWidgetSettings.keepIgnore==1)
    		ignore_rowid_set.add(rowId);
    	else {
	        Cursor cursor = mDbWidgetHelper.get(rowId);
	        if (cursor.getCount()>0) {
	            cursor.moveToFirst();
	            updateNoteExtra("ignore", "1", mDbWidgetHelper, cursor);
	            updateAppWidgetDB();
	        }
    	}
    }
    
    void appWidgetIgnoreClear() { 
    	ignore_rowid_set.clear();
    }
    
    /**
     * Returns true when rowId is ignored and no other playable note could be reached. If update is
     * set, the empty-word message has then already been sent. With in-memory ignores it always
     * returns false.
     */
    boolean checkWidgetIgnore(long rowId, int[] appWidgetIds, boolean update) {
		boolean impact = false;

    	if (EBDicAppWidgetSettings.keepIgnore==1) {
    		impact = false;
    	} else if (mWidgetNotesCursor!=null && mWidgetNotesCursor.getCount()>0){

    		if (AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)) {
    			
    			int res = checkIgnoreGoPrevious();
    			if (res==0)
    				;
    			else
    			{
    				if (update) {
	    				if (appWidgetIds!=null)
	    					notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6, appWidgetIds);
	    				else
	    					notifyAppWidgetUpdateAll(this, getString(R.string.widget_word_empty), -6);
    				}
    				impact = true;
    			}
    		}
    	}
    	return impact;
    }

    /**
     * The in-memory set is used when keepIgnore is 1; otherwise the note's "ignore" extra must be
     * exactly "1".
     */
    boolean AppWidgetIgnoreContains(Cursor c, long rowId) {
    	boolean result = false;
    	if (EBDicAppWidgetSettings.keepIgnore==1)
    		result = ignore_rowid_set.contains(rowId);
    	else {
	        String extra_value = EBDic.getExtra("ignore", c);
	        if (extra_value!=null && extra_value.length()>0) {
	        	if (extra_value.equals("1"))
		        	result = true;
	        }
    	}
    	return result;
    }
    
    /**
     * With the in-memory set, the whole set is counted regardless of play range. Otherwise only
     * ignored rows between play_start_rowId and play_end_rowId are counted.
     */
    int calIgnoreCount() {
    	int count = 0;
		
		if (EBDicAppWidgetSettings.keepIgnore==1)
			count = this.ignore_rowid_set.size();
		else {
			String select = "_id<="+play_end_rowId+" and _id>="+play_start_rowId+" and extra like '%ignore=1%'";

			Cursor cursor = mDbWidgetHelper.getBySelect(select);
			count = cursor.getCount();
			cursor.close();
		}
		
		return count;
    }
}
