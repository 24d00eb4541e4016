package com.drareza.webserver;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.R;
import java.util.HashSet;

/**
 * Background service that drives the note-playback app widget and a floating "go to word" dialog.
 * The widget rows come from mWidgetNotesCursor, and the play window is stored as a pair of row
 * ids, play_start_rowId and play_end_rowId.
 */
public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
		AudioManager.OnAudioFocusChangeListener {
    
	public static int ListfontSize = 20;
	private static boolean bHasAddedView = false;
	public static DisplayMetrics mMetrics = new DisplayMetrics();
    public static boolean use_appwedget_play_num;
    public static boolean use_cusor_view_appwidget_list;
    Vibrator mVibrator;
    SharedPreferences pre;
	private WindowManager mWindowManager;
    int vibrate_duration;
    private DbAdapter mDbWidgetHelper;
    private Cursor mWidgetNotesCursor;
    public int widget_note_play_status;
    boolean use_ignore_appwidget;
    private int appwiget_play_sound_count;
    HashSet<Long> ignore_rowid_set;
    private Cursor mSearchNoteCursor;
    Dialog mSearchNoteDialog;
    private String search_notebook_options[];
    private int appwidget_ignores[];
    ListView history_ListView;
    EditText historySearchText;
    public String history_save_string;
    private long play_start_rowId;
    private long play_end_rowId;
    int search_note_selection_index;
    RelativeLayout searchNotebookLoading;
    TextWatcher mSearchNoteTextWatcher;

    /**
     * Lets the cursor-backed list adapter read each row's ignore flag and display text on demand,
     * instead of copying them into arrays first.
     */
    public interface OnGetIgnoreValue {
        public int getIgnoreValue(Cursor cursor, int pos);
        public String getItemString(Cursor cursor, int pos);
    } 

    /**
     * Returns false when there are no widget rows. Otherwise it recomputes the range first, so a
     * stale start id is corrected before the comparison.
     */
    boolean checkInAppWidgetPlayRange(long rowId){
        boolean bRet = false;
        if(mWidgetNotesCursor != null && mWidgetNotesCursor.getCount()>0){
            calAppWidgetPlayRange();   
            // The range test assumes play_start_rowId <= play_end_rowId. calAppWidgetPlayRange
            // sets start from the last cursor row and end from the first, so this holds when the
            // cursor lists larger ids first.
            bRet = (play_start_rowId <= rowId && rowId <= play_end_rowId);
        }
        return bRet;
    }
    /**
     * Finds the nearest row with _id <= rowId that also matches the current status filter, and
     * takes the first row of that result. If nothing matches, it falls back to the last widget
     * row. The caller's cursor position is restored unless goto_rowid is set.
     */
    long adjustRowIDLast(long rowId, boolean goto_rowid){
        long erowId;
        int old_pos = mWidgetNotesCursor.getPosition();
        String txtSql= getDBConditionStatusString();
        Cursor mcr = mDbWidgetHelper.getBySelect("_id<="+rowId + txtSql);
        int count = mcr.getCount();
        // An empty result would make getLong throw, so it falls back to the widget cursor. That
        // fallback still needs mWidgetNotesCursor to be non-empty.
        if(count <=  0){
            mWidgetNotesCursor.moveToLast();
            erowId = mWidgetNotesCursor.getLong(0);
        }else{          
            mcr.moveToFirst();
            erowId = mcr.getLong(0);           
        }

        mcr.close();
        // Restores the position before the optional jump, so callers that pass false see the
        // cursor where they left it.
        mWidgetNotesCursor.moveToPosition(old_pos);    
        
        if(goto_rowid)
            gotoRowid(mWidgetNotesCursor, erowId);
        return erowId;
        
    }
    /**
     * The mirror of adjustRowIDLast. It looks for _id >= rowId, takes the last row of the result,
     * and falls back to the first widget row.
     */
    long adjustRowIDFirst(long rowId, boolean goto_rowid){
        long erowId;
        int old_pos = mWidgetNotesCursor.getPosition();
        String txtSql= getDBConditionStatusString();
        Cursor mcr = mDbWidgetHelper.getBySelect("_id>="+rowId + txtSql);
        int count = mcr.getCount();
        if(count <=  0){
            mWidgetNotesCursor.moveToFirst();
            erowId = mWidgetNotesCursor.getLong(0);
        }else{          
            mcr.moveToLast();
            erowId = mcr.getLong(0);
        }
            
        mcr.close();
        mWidgetNotesCursor.moveToPosition(old_pos);
        if(goto_rowid)
            gotoRowid(mWidgetNotesCursor, erowId);        
        
        return erowId;
    }

    /**
     * Makes sure play_start_rowId points at a row that exists. A negative id means no start has
     * been chosen yet, so the current row is used, or the last row if the cursor is before the
     * first position. The result is always persisted.
     */
    void adjustStartRowID(){
        if(play_start_rowId >= 0){
            play_start_rowId = adjustRowIDLast(play_start_rowId, false);
        }else{      
            int cursor_ind = mWidgetNotesCursor.getPosition();
            // Position -1 means the cursor sits before the first row, where getLong would fail.
            if(cursor_ind < 0){
                mWidgetNotesCursor.moveToLast();
            }

            play_start_rowId = mWidgetNotesCursor.getLong(0);
        }   

        pre.edit().putLong(getPrefWidgetKeyString(true), play_start_rowId).commit();

    }
    
    
    /**
     * A long-press on a row outside the range makes that row the end of a new window of
     * updateAutoPlayWordNum rows. The start is counted toward higher positions from it. For
     * example, rowID at position 10 with N=5 gives a start at position 14, clipped to the last
     * row.
     */
    long setPrevStartRowID(long rowID){
        appWidgetIgnoreClear();
        boolean m = gotoRowid(mWidgetNotesCursor, rowID);                          
        if(m){
            int start_pos = mWidgetNotesCursor.getPosition();
            mWidgetNotesCursor.moveToLast();
            int last_pos = mWidgetNotesCursor.getPosition();
            // The -1 is there because the window includes both ends, so N rows span N-1 steps.
            int end_pos = start_pos + EBDicAppWidgetSettings.updateAutoPlayWordNum - 1;
            if(end_pos > last_pos){
                end_pos = last_pos;
            }
            mWidgetNotesCursor.moveToPosition(end_pos);
            play_start_rowId = mWidgetNotesCursor.getLong(0);
            // The end id is set directly, but calAppWidgetPlayRange will recompute it later from
            // the start id.
            play_end_rowId = rowID;
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(IWebHttpServer.this);
            pre.edit().putLong(getPrefWidgetKeyString(true), play_start_rowId).commit();   
            rowID = play_start_rowId;
        }
        
        // Returns the new start id, or rowID unchanged when that row is not in the cursor.
        return rowID;
    }
    
    // returns -2 when the play range cannot move further
    long goPrevStartRowID(long rowID){
        long r_rowID = rowID;
        int old_pos = mWidgetNotesCursor.getPosition();
        appWidgetIgnoreClear();
        boolean m = gotoRowid(mWidgetNotesCursor, rowID);                          
        if(m){
            int start_pos = mWidgetNotesCursor.getPosition();
            mWidgetNotesCursor.moveToLast();
            int last_pos = mWidgetNotesCursor.getPosition();
            
            // Already at the last row: the old position is restored and the cursor is not touched
            // further.
            if(start_pos >= last_pos){
                mWidgetNotesCursor.moveToPosition(old_pos);
                r_rowID = -2;               
                return r_rowID;
            }
            
            // No -1 here, unlike setPrevStartRowID. The new start is a full N rows past rowID.
            int end_pos = start_pos + EBDicAppWidgetSettings.updateAutoPlayWordNum;
            if(end_pos > last_pos){
                end_pos = last_pos;
            }
            mWidgetNotesCursor.moveToPosition(end_pos);
            play_start_rowId = mWidgetNotesCursor.getLong(0);
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(IWebHttpServer.this);
            pre.edit().putLong(getPrefWidgetKeyString(true), play_start_rowId).commit();               
            
            // Clipping landed back on the same row, so the window did not move. Reporting -2 stops
            // the caller from paging forever.
            if(rowID == play_start_rowId){
                r_rowID = -2;               
            }else{
                r_rowID = 0;                
            }
        }
        return r_rowID;
    }

    // returns -2 when the play range cannot move further
    long goNextStartRowID(long rowID){
    	long r_rowID = rowID;
        int old_pos = mWidgetNotesCursor.getPosition();
        boolean m = gotoRowid(mWidgetNotesCursor, rowID);
        if(m){
            int start_pos = mWidgetNotesCursor.getPosition();
            mWidgetNotesCursor.moveToFirst();
            int last_pos = mWidgetNotesCursor.getPosition();
            // last_pos actually holds the first row's position, which is always 0 after
            // moveToFirst.
            int end_pos = start_pos - EBDicAppWidgetSettings.updateAutoPlayWordNum;
            if(end_pos < last_pos){
                mWidgetNotesCursor.moveToPosition(old_pos);
                r_rowID = -2;               
                return r_rowID;            
            }
            mWidgetNotesCursor.moveToPosition(end_pos);
            play_start_rowId = mWidgetNotesCursor.getLong(0);
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(IWebHttpServer.this);
            pre.edit().putLong(getPrefWidgetKeyString(true), play_start_rowId).commit();               
            // Reaching position 0 means there is no further page, so the move is applied but -2 is
            // still reported.
            if(end_pos == 0){
                r_rowID = -2;               
            }else{
                r_rowID = 0;                
            }        	        	
        }        
        return r_rowID;
    }

    
    /**
     * Recomputes play_end_rowId from play_start_rowId and returns the number of rows in the
     * window. It returns 0 for a null or empty cursor, and the cursor position is restored.
     */
    int calAppWidgetPlayRange() {
    	int r = 0;
        if(mWidgetNotesCursor == null || mWidgetNotesCursor.getCount()<=0)
            return r;
        
        // Without a fixed play count, the whole list is the range: start at the last row and end
        // at the first.
        if(use_appwedget_play_num == false){
            int cursor_ind = mWidgetNotesCursor.getPosition();
            mWidgetNotesCursor.moveToLast();
            play_start_rowId = mWidgetNotesCursor.getLong(0);
            
            mWidgetNotesCursor.moveToFirst();
            play_end_rowId = mWidgetNotesCursor.getLong(0);

            mWidgetNotesCursor.moveToPosition(cursor_ind);
            r = mWidgetNotesCursor.getCount();
        }else{      	
            int old_pos = mWidgetNotesCursor.getPosition();
            // On success gotoRowid leaves the cursor on the start row. On failure,
            // adjustStartRowID picks a substitute and the current position is used.
            boolean m = gotoRowid(mWidgetNotesCursor, play_start_rowId);
            if(m == false){ //not found
                adjustStartRowID();
            }
            int start_pos = mWidgetNotesCursor.getPosition();
            mWidgetNotesCursor.moveToFirst();
            int last_pos = mWidgetNotesCursor.getPosition();
            // The window spans N rows ending at the start row. For example, start_pos 9 with N=4
            // gives end_pos 6 and r=4. Near the top it is clipped to 0, so r can be smaller than
            // N.
            int end_pos = start_pos - EBDicAppWidgetSettings.updateAutoPlayWordNum + 1;
            if(end_pos < last_pos){
                end_pos = last_pos;
            }
            mWidgetNotesCursor.moveToPosition(end_pos);
            play_end_rowId = mWidgetNotesCursor.getLong(0);
            
            mWidgetNotesCursor.moveToPosition(old_pos);
            r = start_pos - end_pos + 1; 
        }
        
        return r;
    }

    /**
     * Handles a pick in the search dialog. The dialog and its cursor are torn down first, because
     * the dialog is not reused after a pick.
     */
    void SearchNoteItemClick(boolean long_click, int position){
        mSearchNoteDialog.dismiss();
        // The row id must be read before the cursor is closed. After the close, only
        // mWidgetNotesCursor is valid.
        mSearchNoteCursor.moveToPosition(position);
        long row_id = mSearchNoteCursor.getLong(0);
        mSearchNoteCursor.close();
        mSearchNoteCursor = null;
        search_notebook_options = null;
        appwidget_ignores = null;
        
        boolean m = gotoRowid(mWidgetNotesCursor, row_id);
        if(m){
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(IWebHttpServer.this);
            if(use_appwedget_play_num){  
                // A long-press outside the range rebuilds the window so that it ends at the picked
                // row. A short tap outside the range starts a new window at the picked row.
                if(long_click){
                    mVibrator.vibrate(vibrate_duration);
                    if(checkInAppWidgetPlayRange(row_id) == false){
                        row_id = setPrevStartRowID(row_id);
                    }
                }else{      
                    if(checkInAppWidgetPlayRange(row_id) == false){
                        appWidgetIgnoreClear();
                        play_start_rowId = row_id;
                        pre.edit().putLong(getPrefWidgetKeyString(true), play_start_rowId).commit();               
                    }
                }

            }
           
            appwiget_play_sound_count = 0;
            // When the widget is playing and auto-play sound is 0, the picked word is spoken right
            // away unless it is marked as ignored.
            if(widget_note_play_status == 1 && EBDicAppWidgetSettings.updateAutoPlaySound == 0){       
                int nn = mWidgetNotesCursor.getCount();
                if(nn > 0){
                    appwiget_play_sound_count = 1;
                    long n_rowId = mWidgetNotesCursor.getLong(0);  
                    if(!AppWidgetIgnoreContains(mWidgetNotesCursor, n_rowId)){
                        PlayCaptureListItemWord(mWidgetNotesCursor.getString(1), false);
                    }
                }
            }
            // An ignored row is not shown. With ignore handling on, it searches backward for a
            // non-ignored row, and if none is found it shows the empty message with code -6 and
            // skips the timer restart below.
            if(mWidgetNotesCursor.getCount() > 0 && !AppWidgetIgnoreContains(mWidgetNotesCursor, mWidgetNotesCursor.getLong(0)))
                notifyAppWidgetUpdateAll(IWebHttpServer.this,0);
            else{
                if(use_ignore_appwidget){
                    int res = checkIgnoreGoPrevious();
                    if(res == 0){
                        notifyAppWidgetUpdateAll(IWebHttpServer.this,0);
                    }else{
                        pre.edit().putLong(getPrefWidgetKeyString(false), row_id).commit();        
                        notifyAppWidgetUpdateAll(IWebHttpServer.this,getString(R.string.widget_word_empty),-6);
                        return;
                    }
                }else{
                    notifyAppWidgetUpdateAll(IWebHttpServer.this,0);					
                }
            }            

            // Reads the id again because checkIgnoreGoPrevious may have moved the cursor. The id
            // is persisted as the current widget row.
            row_id = mWidgetNotesCursor.getLong(0);
            pre.edit().putLong(getPrefWidgetKeyString(false), row_id).commit();                
        }
           
        // The timer was cancelled when the dialog opened, so it is restarted here if the widget is
        // playing.
        if(widget_note_play_status == 1){
            cancelUpdateTimer(IWebHttpServer.this);
            startUpdateTimer(IWebHttpServer.this, EBDicAppWidgetSettings.updatePlayPeriod);
        }   


        // The floating window is told about the new row only when it exists and the row was found.
        if(bHasAddedView && m){
            Intent sintent = new Intent(this, EBDicAppWidget.class);
            sintent.setAction("android.appwidget.action.EBDIC_SERVICE_WINDOW");
            sintent.putExtra("row_id", row_id);
            this.sendBroadcast(sintent);          
        }

    }

    /**
     * Builds and shows the system-alert dialog that lists widget notes. rowId is the row to
     * highlight, and -6 means scroll to the play-range start instead. cursor_index is used only in
     * cursor-backed mode.
     */
    void ShowSearchNoteBookialog(long rowId, int cursor_index) {
   	
        if(mSearchNoteCursor != null)
            mSearchNoteCursor.close();
        
        // Playback timers are paused while the dialog is open. Every close path restarts them if
        // the widget is playing.
        cancelUpdateTimer(IWebHttpServer.this); 
        
        mSearchNoteCursor = updateAppWidgetNoteDBCursor();
        int nCount = mSearchNoteCursor.getCount();
        int selection_index = -1;
        int start_rowid_index = -1;

        OnGetIgnoreValue IgetIgnore = null;
        search_notebook_options = null;

        // Array mode copies every title and ignore flag up front, which costs O(n) on open. Cursor
        // mode reads them lazily through IgetIgnore.
        if(use_cusor_view_appwidget_list == false){
            search_notebook_options = new String[nCount];
            appwidget_ignores = new int[nCount];
            for(int i=0;i<nCount;i++){
                mSearchNoteCursor.moveToPosition(i);
                search_notebook_options[i] = mSearchNoteCursor.getString(1);
                long db_rowId = mSearchNoteCursor.getLong(0);        
                String ignore_value = EBDic.getExtra("ignore", mSearchNoteCursor);
                // With keepIgnore set to 1, the in-memory ignore_rowid_set is used and the stored
                // "ignore" extra is skipped. Otherwise the extra must be a decimal integer, or
                // parseInt throws.
                if(EBDicAppWidgetSettings.keepIgnore == 1){
                    if(ignore_rowid_set.contains(db_rowId)){
                        appwidget_ignores[i] = 1;                        
                    }else{
                        appwidget_ignores[i] = 0;                        
                    }
                }else{
                    if(ignore_value != null && ignore_value.length() > 0)
                        appwidget_ignores[i] = Integer.parseInt(ignore_value);
                    else
                        appwidget_ignores[i] = 0;
                }
                
                if(rowId == db_rowId){
                    selection_index = i;
                    search_note_selection_index = selection_index;
                }
                if(play_start_rowId == db_rowId){
                    start_rowid_index = i;                                                
                }
            }
        }else{          
            IgetIgnore = new OnGetIgnoreValue(){
                public int getIgnoreValue(Cursor cursor, int pos){
                    // Moves mSearchNoteCursor itself rather than the cursor argument, so both must
                    // be the same cursor.
                    mSearchNoteCursor.moveToPosition(pos);
                    long db_rowId = mSearchNoteCursor.getLong(0);        
                    String ignore_value = EBDic.getExtra("ignore", mSearchNoteCursor);
                    int result;
                    if(EBDicAppWidgetSettings.keepIgnore == 1){
                        if(ignore_rowid_set.contains(db_rowId)){                        
                            result = 1;
                        }else{
                            result = 0;
                        }   
                    }else{                        
                        if(ignore_value != null && ignore_value.length() > 0)
                            result = Integer.parseInt(ignore_value);
                        else
                            result = 0;
                    }
                    return result;
                }
                
                public String getItemString(Cursor cursor, int pos){
                    mSearchNoteCursor.moveToPosition(pos);
                    return mSearchNoteCursor.getString(1);
                }                
            };

            selection_index = cursor_index;
            search_note_selection_index = selection_index;       
            // The caller's index is only trusted if the row still exists. Otherwise nothing is
            // preselected.
            if(rowId != -1){
            	Cursor _cursor = getAppWidgetNoteDBCursor("_id="+rowId);
            	if(_cursor == null || _cursor.getCount() <=0 ){
            		selection_index = -1;
            		search_note_selection_index = -1;      		
            	}
            	if(_cursor != null)
            		_cursor.close();
            }
        } 
        
        if(mSearchNoteDialog != null && mSearchNoteDialog.isShowing()){
            mSearchNoteDialog.dismiss();
        }

        // The first Dialog is always replaced by a themed one on the next lines.
        // THEME_BACKGROUND_FONT_TYPE 0 picks the dark theme.
        mSearchNoteDialog = new Dialog(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            int themeID = android.R.style.Theme_Holo_Light_Dialog;
            if(EBDic.THEME_BACKGROUND_FONT_TYPE == 0)
                themeID = android.R.style.Theme_Holo_Dialog;                
            mSearchNoteDialog = new Dialog(this, themeID);            
        }else{
            int themeID = android.R.style.Theme_Light;
            if(EBDic.THEME_BACKGROUND_FONT_TYPE == 0)
                themeID = android.R.style.Theme_Black;       
            mSearchNoteDialog = new Dialog(this, themeID);            
        } 

        mSearchNoteDialog.setContentView(R.layout.dialog_search_notebook);
        mSearchNoteDialog.setTitle(R.string.dialog_appwidget_go_word_title);

        mSearchNoteDialog.setCancelable(true);
        mSearchNoteDialog.setCanceledOnTouchOutside(true);

        mSearchNoteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                dialog.dismiss() ;
                mSearchNoteDialog = null;
                if(mSearchNoteCursor != null)
                    mSearchNoteCursor.close();
                mSearchNoteCursor = null;
                search_notebook_options = null;
                appwidget_ignores = null;
                
                if(widget_note_play_status == 1){
                    cancelUpdateTimer(IWebHttpServer.this);
                    startUpdateTimer(IWebHttpServer.this, EBDicAppWidgetSettings.updatePlayPeriod);
                }   

            }
        });

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true);
        String s1 = (String) tv.coerceToString();

        Window window = mSearchNoteDialog.getWindow();  
        WindowManager.LayoutParams params = window.getAttributes();

        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
        // Full screen height minus the status bar. The same calculation is repeated in
        // adjustSearchNoteDialogHeight, so keep the two in step.
        params.height = mMetrics.heightPixels;
        params.height -= getStatusBarHeight();
        params.gravity = Gravity.CENTER;
        window.setAttributes(params);

        int start_range_index = -1;
        int range = EBDicAppWidgetSettings.updateAutoPlayWordNum;
        if(use_appwedget_play_num){
            // The range start is needed to shade the play window in the list. A start that no
            // longer exists is repaired first.
            int s_index = getRowIdPos(mWidgetNotesCursor, play_start_rowId);
            if(s_index < 0){   
                adjustStartRowID();
                s_index = mWidgetNotesCursor.getPosition();
            }
            start_range_index = s_index;
        }
        
        
        
        searchNotebookLoading = (RelativeLayout) mSearchNoteDialog.findViewById(R.id.searchNotebookloadingPanel);
        searchNotebookLoading.setVisibility(View.GONE); 

        history_ListView  = 
            (ListView)mSearchNoteDialog.findViewById(R.id.dialog_search_notebook_list);

        history_ListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        EBDic.SearchListAdapter<String> adapter = null;
        if(use_cusor_view_appwidget_list){
            adapter = new EBDic.SearchListAdapter<>(selection_index, this,
                                             R.layout.match_list_item, mSearchNoteCursor, true,
                                             start_range_index, range, 0, IgetIgnore);	                                         	
        }else{	
            adapter = new EBDic.SearchListAdapter<>(selection_index, this,
                                         R.layout.match_list_item, search_notebook_options, true, 
                                         start_range_index, range, appwidget_ignores);            
        }
        adapter.service = true;
        history_ListView.setAdapter(adapter);
        
      	if(use_appwedget_play_num){
            history_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                        int position, long arg3) {
                     
                    SearchNoteItemClick(true, position);
                    return true;
                }                     
            });	    	
        }          

        history_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                        int position, long arg3) {
                SearchNoteItemClick(false, position);
            }
        });

        // Pass -6 to scroll to the play-range start without checking any item.
        if(rowId == -6 && start_rowid_index >= 0)
            history_ListView.setSelection(start_rowid_index);
        else if(selection_index >= 0){
            history_ListView.setItemChecked(selection_index, true);
            history_ListView.setSelection(selection_index);
        }

        history_ListView.setFastScrollEnabled(true);
            
        history_ListView.setFocusableInTouchMode(true);
        history_ListView.requestFocus();

        history_ListView.setOnTouchListener(new View.OnTouchListener(){

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(history_ListView != null)
                        history_ListView.requestFocus();
                    return false;
                }            
        });

        historySearchText = (EditText) mSearchNoteDialog.findViewById(R.id.search_notebook_edit);

        historySearchText.addTextChangedListener(mSearchNoteTextWatcher);
        history_save_string = "";

        historySearchText.setOnFocusChangeListener(new View.OnFocusChangeListener(){      
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    InputMethodManager imm = getInputMethodManager();
                    if (!hasFocus && imm != null) {
                        imm.hideSoftInputFromWindow(historySearchText.getWindowToken(), 0);
                    }
                }
            });

        Button search_notebook_cancel_button = (Button)mSearchNoteDialog.findViewById(R.id.search_notebook_cancel_button);
	        	        
        search_notebook_cancel_button.setOnClickListener(
            new Button.OnClickListener(){
                @Override
                public void onClick(View v) {
		            if(mSearchNoteDialog != null){
		                mSearchNoteDialog.dismiss();
		                mSearchNoteDialog = null;
                        if(mSearchNoteCursor != null)
                            mSearchNoteCursor.close();
                        mSearchNoteCursor = null;
		                search_notebook_options = null;
                        appwidget_ignores = null;

                        if(widget_note_play_status == 1){
                            cancelUpdateTimer(IWebHttpServer.this); 
                            startUpdateTimer(IWebHttpServer.this, EBDicAppWidgetSettings.updatePlayPeriod);
                        }     
                                                
	                }

                }

            });	              
                        
        // TYPE_SYSTEM_ALERT is needed because a Service has no activity window to attach the
        // dialog to.
        mSearchNoteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);        
        mSearchNoteDialog.show();

    
        EBDic.centerAlterDialogSeletedItem(null, history_ListView, selection_index, nCount, EBDic.item_base_height+(EBDicSettings.ListfontSize-16));    
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    } 

    /**
     * Re-applies the full-height layout, for example after the display metrics change. It does
     * nothing when the dialog is not showing.
     */
    void adjustSearchNoteDialogHeight(){
        if(mSearchNoteDialog != null && mSearchNoteDialog.isShowing() && mWindowManager != null){
	        Window window = mSearchNoteDialog.getWindow();  
	        WindowManager.LayoutParams params = window.getAttributes();
	        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
	        params.height = mMetrics.heightPixels;
	        params.height -= getStatusBarHeight();
	        params.gravity = Gravity.CENTER;
	        window.setAttributes(params);
        }
    }

}
