package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDic.EB_Position;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.io.File;
import java.util.ArrayList;

public class IWebHttpServer extends Service 
    implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextToSpeech.OnInitListener, 
        MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener
{
	
	boolean not_use_touch_event_move_btn = false;
	
	DbPreferenceAdapter mDbPreferenceHelper = null;
	
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener 
	{
		Runnable execute = null;
		boolean closeDialog = true;
		
		public DialogButtonClickHandler()
		{
			execute = null;
			closeDialog = true;
		}
		
		public DialogButtonClickHandler(Runnable execute)
		{
			this.execute = execute;
			closeDialog = true;
		}
		
		public DialogButtonClickHandler(Runnable execute, boolean closeDialog)
		{
			this.execute = execute;
			this.closeDialog = closeDialog;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int clicked) 
		{
			switch (clicked)
			{
				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					// Cancel clears m_dbFileDialog even for the other dialogs that share this
					// handler.
					m_dbFileDialog = null;
					break;
				case DialogInterface.BUTTON_POSITIVE:
					if (execute != null)
					{
						execute.run();
					}
					// With closeDialog false the positive button runs its action and leaves the
					// dialog open.
					if (closeDialog)
					{
						dialog.dismiss();
					}
					break;
				default:
					break;
			}
		}
	}
	
	void showSelectTag()
	{
		String green = "<font color=#97E314>" + getString(R.string.highlight_green) + "</font>";				
		String orange = "<font color=#FFCC00>" + getString(R.string.highlight_orange) + "</font>";										
		String blue = "<font color=#5CD6FF>" + getString(R.string.highlight_blue) + "</font>";
		
		String green_options = green;		
		String orange_options = orange;
		String blue_options = blue;
		
		// With tag levels on, each option lists its own colour plus the lower ones: green includes
		// orange and blue, orange includes blue.
		if (EBDicSettings.bTagLevel)
		{
			green_options += ", " + orange + ", " + blue;
			orange_options += ", " + blue;
		}
				
		CharSequence[] tagOrAllWordOptions = { Html.fromHtml(getString(R.string.tags_all_note)),
				Html.fromHtml(getString(R.string.tags_all)),
				Html.fromHtml(green_options),
				Html.fromHtml(orange_options),
				Html.fromHtml(blue_options),
		};
				
		Dialog g_dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.widget_tag_or_all_word)
			.setSingleChoiceItems(tagOrAllWordOptions, EBDicAppWidgetSettings.tagOrAllWord, new DialogSelectTagClickHandler())
			.setNegativeButton(R.string.cancel, new DialogButtonClickHandler())
			.create();						
		// A Service has no window token, so the dialog must be a system alert window to be shown
		// at all.
		g_dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		g_dialog.show();						
	}	
	
	void ShowAppWidgetDbResetIgnoreDialog(final int[] appWidgetIds)
	{
		if (EBDic.isThreadDBOperationBusy())
		{
			Toast.makeText(IWebHttpServer.this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();		
		}					
		else
		{
			if (mDbWidgetHelper != null && mWidgetNotesCursor != null)
			{
				if (mWidgetNotesCursor.getCount() > 0)
				{
					// Posted to the handler so the widget timer is stopped and all widgets
					// refreshed with play status 0 on the handler's thread.
					mhandler.post( new Runnable() 
					{
						@Override
						public void run() 
						{	
							cancelUpdateTimer(IWebHttpServer.this);
							widget_note_play_status = 0;
							notifyAppWidgetUpdateAll(IWebHttpServer.this, 0);
						}
					});
					
					ArrayList<String> option_list = new ArrayList<String>();
					
					if (EBDicAppWidgetSettings.keepIgnore == 1)
					{
						if (EBDicAppWidgetSettings.updateAutoPlayWordNum != -1)
						{
							// This array is never used; the dialog is built from option_list
							// below.
							String options[] = new String[current_appWidget_row_id >= 0 ? 4 : 3];
							option_list.add(getString(R.string.widget_clear_ignored));
							option_list.add(getString(R.string.widget_next_next));
							option_list.add(getString(R.string.widget_prev_prev));							
						}
						else
						{
							option_list.add(getString(R.string.widget_clear_ignored));							
						}
					}
					else
					{
						if (EBDicAppWidgetSettings.updateAutoPlayWordNum != -1)
						{
							option_list.add(getString(R.string.widget_clear_all_ignored_card));
							option_list.add(getString(R.string.widget_clear_unit_ignored_card));
							option_list.add(getString(R.string.widget_next_next));
							option_list.add(getString(R.string.widget_prev_prev));							
						}
						else
						{
							option_list.add(getString(R.string.widget_clear_all_ignored_card));	
							option_list.add(getString(R.string.widget_clear_unit_ignored_card));
						}
					}
					
					// The page-word option, and in test mode the extra entry, are appended only
					// when a widget row is selected, so their positions depend on the options
					// above.
					if (current_appWidget_row_id >= 0)
					{
						option_list.add(getString(R.string.menu_get_page_word));
						if (EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode)
						{
							option_list.add("OK");
						}
					}
					// The same array is handed to the click handler so it can map the clicked
					// position back to the option text.
					String options[] = new String[option_list.size()];
					for(int i=0; i<option_list.size(); i++)
					{
						options[i] = option_list.get(i);
					}
					
					Dialog dialog = new AlertDialog.Builder(IWebHttpServer.this)					
							.setSingleChoiceItems(options, -1, new DialogAppWidgetDbResetIgnoreClickHandler(appWidgetIds, options))
							.setNegativeButton(R.string.cancel, new DialogButtonClickHandler())
							.create();												
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);					
					dialog.show();					
				}
				else
				{
					Toast.makeText(this, getString(R.string.widget_word_empty), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
    void ShowWidgetDbFileSelectionDialog()
    {
    	File flist[] = EBDic.getDbFileList(this);
    	if (flist != null)
    	{
    		// Defaults to the first file when the current widget database is not in the list.
    		current_dbfile_index = 0;
    		
    		dbfiles_options = new String[flist.length];
    		String dbfiles_options_label[] = new String[flist.length];
			for(int i=0; i<flist.length; i++)
			{
				dbfiles_options[i] = flist[i].getName();		
				dbfiles_options_label[i] = dbfiles_options[i];
				
				if (EBDic.use_db_preference && mDbPreferenceHelper != null)
				{
					// The label only gets the age suffix when the access time is positive; the
					// stored file name in dbfiles_options stays unchanged for lookups.
					long days = mDbPreferenceHelper.getWidgetDBAccessTime(dbfiles_options[i]);		
					if (days > 0)
					{
						dbfiles_options_label[i] += " (" + days + " days)";
					}				
				}
				
				if (current_widget_database_file.equals(dbfiles_options[i]))
				{
					current_dbfile_index = i;
				}
			}
			
			// Only one file dialog is kept; a visible earlier one is dismissed before the field is
			// replaced.
			if (m_dbFileDialog != null && m_dbFileDialog.isShowing())
			{
				m_dbFileDialog.dismiss();
			}
			
			m_dbFileDialog = new AlertDialog.Builder(IWebHttpServer.this)	
				.setTitle(R.string.menu_select_db)	
				.setSingleChoiceItems(dbfiles_options_label, current_dbfile_index, new DialogDbWidgetFileSelectionClickHandler())
				.setNegativeButton(R.string.cancel, new DialogButtonClickHandler())
				.create();					
			
			m_dbFileDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			m_dbFileDialog.show();	
			
			// Called after show() so the list exists when the selected item is scrolled into the
			// middle.
			EBDic.centerAlterDialogSeletedItem(m_dbFileDialog, null, current_dbfile_index, dbfiles_options_label.length, -1);						
    	}
    }	
	
	public class DialogDbWidgetFileSelectionClickHandler implements DialogInterface.OnClickListener 
	{
		@Override
		public void onClick(DialogInterface dialog, int clicked) 
		{	
			dialog.dismiss();
			
			// clicked is a position in dbfiles_options, which matches the labels shown in the same
			// order.
			String db_name = dbfiles_options[clicked]; 
    		pre.edit().putString("widget_use_db", db_name).commit();
    		
    		// Either the server gets the database change as a service command or it is broadcast
    		// for the widget to handle.
    		if (timer_directly_send_to_server)
    		{
    			Intent sIntent = getServerIntent(IWebHttpServer.this, "cmd_appwidget_action_update_db");
    			sIntent.putExtra("db_name", db_name);				
    			startService(sIntent);    			
    		}
    		else
    		{	
				Intent update = new Intent(); 
				update.setAction("android.appwidget.action.EBDIC_DB_CHNAGE"); 
				update.putExtra("db_name", db_name); 
				sendBroadcast(update); 
    		}
        }
	}
	
	History history;

	public static int ListfontSize = 20;
	public static int cur_book_index = -1; // current active book index
	public static int cur_page = -1;
	public static int cur_offset = -1;
	public static boolean use_full_capture_screen_list = false;
	
	class CaptureDicNameIndex
	{
		String info[];
		int index[];
		int list_index;
	}
	
	
	public static int ScrollView_yPos = -1;
	public static int webview_back_yPos = -1;
	public static double webview_back_yPosf = -1;

	Dialog mHistoryDialog;
	ListView history_ListView;
	Dialog m_dbFileDialog;
	private int current_dbfile_index;
	private String[] dbfiles_options;
	
	Thread thread_search_capture;
	
	Vibrator mVibrator;
	int vibrate_duration;
		
	Handler mhandler;	
	private boolean mWinSmallest;
	
	private RelativeLayout relativeContent; 
		
	// DbAdapter members
	private DbAdapter mDbWidgetHelper;
	private Cursor mWidgetNotesCursor;
	public String current_widget_database_file;	
	private long current_appWidget_row_id;
	public int widget_note_play_status;
	
	boolean historyBackward()
	{		
		boolean bShowContent = relativeContent.isShown();
		
		// While the full-screen capture list is shown without the content, navigation is
		// swallowed: true reports it as handled without moving.
		if (use_full_capture_screen_list && !bShowContent)
    	{
			return true;
    	}				
		
		EBLog.d("IWebHttpServer[EBDic]", "history.isCanBackward()=" + history.isCanBackward());					
		if (!history.isCanBackward())
		{		
			return false;
		}
		// A capture search still running makes the request count as handled without moving, so a
		// second jump does not start over it.
		if (thread_search_capture != null && thread_search_capture.isAlive())
		{			
			return true;
		}

		// refresh the current history item before moving
		history.updateCur(cur_page, cur_offset, cur_book_index, IWebHttpServer.ScrollView_yPos, 0.0f); 
		
		EB_Position pos = history.backward();

		// Page -4 marks a web URL entry, -2 a custom word note and page -3 with book -1 a keyword
		// search; anything else is a capture window position.
		if (EBDic.add_web_url_to_history && pos.page == -4)
		{
			goToWebSearchUrl(pos.db_name, pos.word, pos.offset, false, false);
			webview_back_yPos = pos.scrollY;
			webview_back_yPosf = pos.scrollYf;				
		}
		else if ( EBDic.add_history_custom_word && pos.page == -2)
		{															
			webview_back_yPos = pos.scrollY;
			webview_back_yPosf = pos.scrollYf;				
			
			boolean jump = goCustomWord(pos.db_name, pos.row_id);				
			
			if (!jump)
			{
				// if fail, remove from history
				String not_existed_msg = (String) getText(R.string.toastr_word_note_not_exist);
				Toast.makeText(this, not_existed_msg, Toast.LENGTH_LONG).show();
				
				// Only drops the failed entry when the move actually changed position; history_cur
				// is restored first so it never points at the removed slot.
				if (history.history_prev_cur != history.history_cur)
				{
					int index = history.history_cur;
					history.history_cur = history.history_prev_cur;
					history.remove(index);								
				}						
			}
		}
		else
		{					
			webview_back_yPos = pos.scrollY;
			webview_back_yPosf = pos.scrollYf;			
			
			if (pos.book_index == -1 && pos.page == -3)
			{						
				goSearchWord(pos.keyword, pos.kanji, false, 0);								
			}
			else
			{										
				goCaptureWindowPosition(pos.page, pos.offset, pos.book_index, null, null, "", null);
			}
		}
		
		return true;
	}
	
	boolean historyForward()
	{		
	    boolean bShowContent = relativeContent.isShown();
		
		if (use_full_capture_screen_list && !bShowContent)
    	{
			return true;
    	}
		
    	if (!history.isCanForward())
		{		    		
    		return false;
		}
    	if (thread_search_capture != null && thread_search_capture.isAlive())
    	{    		
    		return true;
    	}

		// refresh the current history item before moving
    	history.updateCur(cur_page, cur_offset, cur_book_index, IWebHttpServer.ScrollView_yPos, 0.0f);
    	
    	EB_Position pos = history.forward();
    					
		if (EBDic.add_web_url_to_history && pos.page == -4)
		{										
			goToWebSearchUrl(pos.db_name, pos.word, pos.offset, false, false);								

			webview_back_yPos = pos.scrollY;
			webview_back_yPosf = pos.scrollYf;				
		}		
		else if ( EBDic.add_history_custom_word && pos.page == -2)
		{		
			webview_back_yPos = pos.scrollY;
			webview_back_yPosf = pos.scrollYf;
			
			boolean jump = goCustomWord(pos.db_name, pos.row_id);	
			
			if (!jump)
			{
				// if fail, remove from history
				String not_existed_msg = (String) getText(R.string.toastr_word_note_not_exist);
				Toast.makeText(this, not_existed_msg, Toast.LENGTH_LONG).show();
				
				if (history.history_prev_cur != history.history_cur)
				{
					int index = history.history_cur;
					history.history_cur = history.history_prev_cur;
					history.remove(index);								
				}											
			}				
		}
		else
		{
			if (pos.book_index == -1 && pos.page == -3)
			{						
				goSearchWord(pos.keyword, pos.kanji, false, 0);								
			}
			else
			{										
				goCaptureWindowPosition(pos.page, pos.offset, pos.book_index, null, null, "", null);
			}
		}
		
		return true;
	}
	 
	void ShowHistoryDialog()
	{		
		if (history.list.size() > 0) 
		{
			EBDic.StopSearchWord(1);
			
			ArrayList<String> list = new ArrayList<String>();
			String list_append[] = null;
			int j=0;			
			list_append = new String[history.list.size()];
						
			for (int i=history.list.size()-1; i>=0; i--) 
			{
				if (history.list.get(i).word != null) 
				{					
					list_append[j] = history.list.get(i).word;
					list.add(list_append[j]);
				}							
				else 
				{
					// Entries without a word show "empty" and are left out of the font list, so
					// list can be shorter than list_append.
					list_append[j] = "empty";
				}		
				j++;			
			}	
			EBDic.updateListGenerateFont(list);						
			
			// Holo dialog themes exist only from API 11; older systems fall back to the classic
			// black or light themes.
			if (Build.VERSION.SDK_INT >= 11)
			{
				int resId = android.R.style.Theme_Holo_Light_Dialog;				
				if (EBDic.THEME_BACKGROUND_FONT_TYPE == 0)
				{
					resId = android.R.style.Theme_Holo_Dialog;
				}
				else if (EBDic.THEME_BACKGROUND_FONT_TYPE == 1)
				{
					resId = android.R.style.Theme_Holo_Light_Dialog;
				}
				
				mHistoryDialog = new Dialog(this, resId);
			}
			else
			{				
				int resId = android.R.style.Theme_Light;
				if (EBDic.THEME_BACKGROUND_FONT_TYPE == 0)
				{
					resId = android.R.style.Theme_Black;
				}
				else if (EBDic.THEME_BACKGROUND_FONT_TYPE == 1)
				{
					resId = android.R.style.Theme_Light;
				}	
				
				mHistoryDialog = new Dialog(this, resId);
			}
	
			mHistoryDialog.setContentView(R.layout.dialog_history);
			mHistoryDialog.setTitle(R.string.dialog_view_history_title);
			mHistoryDialog.setCancelable(true);
			mHistoryDialog.setCanceledOnTouchOutside(true);
			mHistoryDialog.setOnCancelListener(new OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
					mHistoryDialog = null;
				}
			});
						
			// list is shown newest first
			final int selection = history.list.size() - 1 - history.history_cur;
					
			history_ListView = (ListView)mHistoryDialog.findViewById(R.id.dialog_history_list);
			
			final EBDic.SearchListAdapter<String> adapter = new EBDic.SearchListAdapter<String>(selection, this, R.layout.match_list_item, list_append);
			adapter.service = true;
			
			history_ListView.setAdapter(adapter);
			
			history_ListView.setOnItemClickListener(new OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) 
				{					
					boolean bMoveTop = true;
					if (use_full_capture_screen_list)
					{
						bMoveTop = false;
					}	
					
					// Reverse of the display order: with 5 entries, tapping row 0 picks index 4,
					// the newest entry.
					int index = history.list.size() - 1 - position;												
					history.updateCur(IWebHttpServer.cur_page, IWebHttpServer.cur_offset, IWebHttpServer.cur_book_index, IWebHttpServer.ScrollView_yPos, 0);	
	
					EB_Position pos = history.list.get(index);
					
					if (EBDic.add_web_url_to_history && pos.page == -4)
					{																	
						goToWebSearchUrl(pos.db_name, pos.word, pos.offset, false, false);								

						webview_back_yPos = pos.scrollY;
						webview_back_yPosf = pos.scrollYf;				
						
						if (bMoveTop)
						{
							// Add before remove so index still points at the same entry; the
							// tapped entry becomes the newest and history_cur follows it to the
							// end.
							history.list.add(pos);
							history.list.remove(index);
							history.history_cur = history.list.size() - 1;	
						}
						else
						{
							history.history_cur = index;
						}
					}				
					else if ( EBDic.add_history_custom_word && pos.page == -2)
					{										
						webview_back_yPos = pos.scrollY;
						webview_back_yPosf = pos.scrollYf;
						
						boolean jump = goCustomWord(pos.db_name, pos.row_id);
						
						if (!jump)
						{
							String not_existed_msg = (String) getText(R.string.toastr_word_note_not_exist);
							Toast.makeText(IWebHttpServer.this, not_existed_msg, Toast.LENGTH_LONG).show();
							
							// A note that no longer exists is removed from history instead of
							// being moved to the top.
							history.remove(index);				
						}
						else
						{
							if (bMoveTop)
							{
								history.list.add(pos);
								history.list.remove(index);
								history.history_cur = history.list.size() - 1;											
							}
							else
							{
								history.history_cur = index;
							}							
						}
					}
					else
					{
						if (bMoveTop)
						{
							history.list.add(pos);
							history.list.remove(index);
							history.history_cur = history.list.size() - 1;	
						}
						else
						{
							history.history_cur = index;
						}
						
						webview_back_yPos = pos.scrollY;
						webview_back_yPosf = pos.scrollYf;
						
						if (pos.book_index == -1 && pos.page == -3)
						{						
							goSearchWord(pos.keyword, pos.kanji, false, 0);												
						}
						else
						{
							goCaptureWindowPosition(pos.page, pos.offset, pos.book_index, null, null, "", null);
						}
					}
					
					mHistoryDialog.dismiss();
				}			
			});
			
			history_ListView.setOnItemLongClickListener(new OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) 
				{
					int index = history.list.size() - 1 - position;
					
					// The current entry is never removed, so history_cur always stays on a live
					// item; long-press on it is consumed and does nothing.
					if (index != history.history_cur)
					{
						history.remove(index);
						
						String[] arr = null;
				    	
						// Recomputed after removal because removing an entry below history_cur
						// changes its display row.
						int selection = history.list.size() - 1 - history.history_cur;
						
				    	arr = new String[history.list.size()];
				    	int j=0;
						for (int i=history.list.size()-1; i>=0; i--) 
						{
							if (history.list.get(i).word != null) {
								arr[j] = history.list.get(i).word; // maybe empty
							}							
							else {
								arr[j] = "empty";
							}																	
							j++;
						}						
				    	adapter.setObjects(arr);     
						adapter.setSelection(selection);
						adapter.notifyDataSetChanged();		
						
						return true;
					}
					else 
					{					
						return true;
					}					
				}				
			});
			
			history_ListView.setFastScrollEnabled(true);
			history_ListView.setFocusableInTouchMode(true);
			history_ListView.requestFocus();
			// Scrolls so the current history entry is visible when the dialog opens.
			history_ListView.setSelection(selection);
			
			history_ListView.setOnTouchListener(new View.OnTouchListener() 
			{
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{
					// Taking focus on each touch keeps the list focused after focus moves
					// elsewhere; returning false lets the list handle the touch as usual.
					history_ListView.requestFocus();
					return false;
				}
			});		
			
			Button history_cancel_button = (Button) mHistoryDialog.findViewById(R.id.history_cancel_button);		
			history_cancel_button.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					mHistoryDialog.dismiss();
					mHistoryDialog = null;
				}			
			});
			
			mHistoryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					
			mHistoryDialog.show();
			
			// Row height grows one unit per font size step over 16, so the centering offset
			// matches the list's font setting.
			EBDic.centerAlterDialogSeletedItem(null, history_ListView, selection, list_append.length, EBDic.item_base_height + (EBDicSettings.ListfontSize - 16));
		}					
	}
  
    public String getDataEBDicDir()
    {    			
    	return EBDic.getDataEBDicDir(this);
	}  

    public native static void initSetting();
    public native String initEB(String webview_searchs);
    
	class CaptureMoveBtnGestureDetector extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}
		
		// long press opens the capture search methods
		@Override
		public void onLongPress(MotionEvent e)
		{
			// When this flag is set, the move button ignores gestures and leaves touches to other
			// handling.
			if (!not_use_touch_event_move_btn)
			{
				mVibrator.vibrate(vibrate_duration);
				ShowCaptureSearchMethods();
			}
		}
		
		// single tap toggles the smallest capture window state
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			// Returning false here leaves the tap unconsumed while the move button ignores
			// gestures.
			if (not_use_touch_event_move_btn)
			{
				return false;
			}
			
			if (mWinSmallest)
			{
				setCaptureWindowNonSmallest();
			}
			else
			{
				setCaptureWindowSmallest();
			}
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}
	}
    
}
