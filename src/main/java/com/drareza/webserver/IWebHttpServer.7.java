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
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.io.File;

public class IWebHttpServer extends Service implements
	 MediaPlayer.OnCompletionListener,
	 MediaPlayer.OnErrorListener,
	 TextToSpeech.OnInitListener,
	 MyViewGroup.ScrollToScreenCallback,
	 AudioManager.OnAudioFocusChangeListener {
	public static boolean ui_notebook_change = false;
	public static boolean ui_search_notebook_db_op = false;

	// for capture word dialog
	public static final int CAPTURE_TOP_BUTTONS_FLAG_SEARCH = 1;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_POPWIN_SETTINGS = 1 << 1;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_PIN = 1 << 2;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_RESIZE = 1 << 3;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_CLEAR = 1 << 4;
	public static int TagResIds[] = { // colors: taged, red, blue
			R.drawable.capture_tag_taged,
			R.drawable.capture_tag_red,
			R.drawable.capture_tag_blue};
	public static int capture_top_buttons_flag = CAPTURE_TOP_BUTTONS_FLAG_SEARCH
			| CAPTURE_TOP_BUTTONS_FLAG_RESIZE;

	SharedPreferences pre = null;

	private Cursor mNotesCursor = null;
	private DbAdapter mDbHelper = null;
	private int note_current_page = -1;
	private int note_page_count = 0;

	public String current_database_file = "word.db";
	public String current_widget_database_file;
	private DbAdapter mDbWidgetHelper = null;

	private ImageView tagBtn = null;
	private ImageView addBtn = null;

	Dialog mHighLightColorDialog = null;

	// for capture word dialog
	public static int capture_add_word_dbfile_index = -1;
	private String[] dbfiles_options;
	private int current_dbfile_index = 0;
	private int db_select_index = 0;
	public static int cur_page = -1;
	String add_word_db_name = null;
	public  class DialogButtonClickHandler implements DialogInterface.OnClickListener{
		Runnable execute = null;
		boolean closeDialog = true;

		public DialogButtonClickHandler() {
		    this.execute = null;
		    this.closeDialog = true;
		}

		public DialogButtonClickHandler(Runnable execute) {
		    this.execute = execute;
		    this.closeDialog = true;
		}

		public DialogButtonClickHandler(Runnable execute, boolean closeDialog) {
		    this.execute = execute;
		    this.closeDialog = closeDialog;
		}

		public void onClick(DialogInterface dialog, int clicked){
		    switch (clicked){
		        case DialogInterface.BUTTON_NEGATIVE:
		            dialog.dismiss();
		            // Cancelling also drops the file dialog reference so a later call builds a
		            // fresh one.
		            m_dbFileDialog = null;
		            break;
		        case DialogInterface.BUTTON_POSITIVE:
		            if (execute != null)
		                execute.run();
		            // closeDialog false keeps the dialog open after the action runs, for actions
		            // that show follow-up results in it.
		            if (closeDialog)
		                dialog.dismiss();
		            break;
		    }
		}
	}
	Dialog m_dbFileDialog = null;
	public class DialogDbFileSelectionClickHandler implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int clicked){
		    // Stores the picked list index and its file name; the move or copy handler reads
		    // add_word_db_name.
		    db_select_index = clicked;
		    add_word_db_name = dbfiles_options[clicked];
		}
	}

	public class DialogOptionsClickHandler implements DialogInterface.OnClickListener{
		OptionsDialogRunnable exe = null;

		public DialogOptionsClickHandler(OptionsDialogRunnable exe) {
		    this.exe = exe;
		}

		/**
		 * The dialog is dismissed before the action runs, so the action can open another dialog.
		 */
		public void onClick(DialogInterface dialog, int clicked){
		    dialog.dismiss();
		    exe.run(clicked);
		}
	}
	
	/**
	 * Handles a pick in the tag color list; the clicked index is passed on as the new tag level,
	 * with 0 meaning no tag.
	 */
	public class DialogTagColorClickHandler implements DialogInterface.OnClickListener {
		String db_name;
		long rowId;
		int tagId;
		boolean check;

		public DialogTagColorClickHandler(long rowId, String db_name, int tagId, boolean check) {
		    this.rowId = rowId;
		    this.db_name = db_name;
		    this.tagId = tagId;
		    this.check = check;
		}

		public void onClick(DialogInterface dialog, int clicked) {
		    dialog.dismiss();
		    // Choosing item 0 ("no") on an untagged word, or the level already set on a tagged
		    // word, changes nothing and skips the database write.
		    if (!check && clicked == 0) {
		        return;
		    }
		    
		    if (check && tagId == clicked) {
		        return;
		    }
		
		    CaptureTagDB(rowId, db_name, clicked, false);
		    mHighLightColorDialog = null;
		}
	}
	
	interface OptionsDialogRunnable
	{
		void run(int clicked);
	}

	/**
	 * Returns the row id read from the positioned cursor, or -1 when updateOrder is not 0, when
	 * fewer than two rows exist, or when the move fails. Both cursors are closed on every path
	 * that reaches a cursor.
	 */
	long getNextRowid(DbAdapter wDbHelper, long rowId){
		long nextRowId = -1;
		int updateOrder = EBDicAppWidgetSettings.updateOrder;
		int useTagWord = EBDicAppWidgetSettings.useTagWord;
		// Only order 0 computes a neighbour; any other order returns -1 without touching the
		// database.
		if(updateOrder != 0) return nextRowId;
		Cursor t_cursor;
		if (useTagWord == 0){
		    t_cursor = wDbHelper.getCheckedAll();
		}else{
		    t_cursor = wDbHelper.getall();
		}

		int total = t_cursor.getCount();
		// With zero or one row there is no other row to move to, so -1 is returned after closing
		// the cursor.
		if (total <= 1){
			t_cursor.close();
		    return nextRowId;
		}

		String condition = getDBConditionStatusString();
		String tmp = "_id"+"<="+rowId + condition;
		Cursor ncursor = wDbHelper.getBySelect(tmp);

		// Rows with _id <= rowId (under the same filter) are counted; the remainder is how many
		// rows have a larger _id. If none do (pos == 0), the last row of t_cursor is taken,
		// otherwise the row at index pos - 1. Example: total 10, 7 rows at or below rowId, so pos
		// 3 and position 2 is read.
		int pos = total - ncursor.getCount();
		ncursor.close();
		boolean success;
		if (pos == 0){
		    success = t_cursor.moveToPosition(total - 1);
		}else{
		    success = t_cursor.moveToPosition(pos - 1);
		}

		if (success){
		    nextRowId = t_cursor.getLong(0);
		}

		t_cursor.close();
		return nextRowId;
	}

	void showTagColorDialog(long rowId, String db_name) {
	    String no = getString(R.string.no);
	    String green = getString(R.string.highlight_green);
	    String orange = getString(R.string.highlight_orange);
	    String blue = getString(R.string.highlight_blue);
	    Spanned taggreen = Html.fromHtml("<font color=#97E314>" +green + "</font>");
	    Spanned tagorange = Html.fromHtml("<font color=#FFCC00>" +orange + "</font>");
	    Spanned tagblue = Html.fromHtml("<font color=#5CD6FF>" +blue + "</font>");
	    CharSequence[] options = {no, taggreen, tagorange, tagblue};
	
	    if (mHighLightColorDialog != null && mHighLightColorDialog.isShowing()) {
	        mHighLightColorDialog.dismiss();
	    }
	    DbAdapter wDbHelper = openDB(db_name);
	    if (wDbHelper == null) {
	        Toast.makeText(this, R.string.toastr_edit_word_note_exist, Toast.LENGTH_SHORT).show();
	        return ;
	    }
	    
	    // Valid rowId
	    Cursor cursor = wDbHelper.get(rowId);
	    // getCount() is never below zero, so only a null cursor leaves through this branch; an
	    // empty cursor goes on with tagId 0.
	    if (cursor == null || cursor.getCount() < 0) {
	        Toast.makeText(this, R.string.toastr_edit_word_note_exist, Toast.LENGTH_SHORT).show();
	        
	        if (cursor != null)
	            cursor.close();
	        wDbHelper.close();
	        return ;
	    }
	
	    boolean bCheck = false;
	    boolean check = false;
	    int tagId = 0;
	    String value = EBDic.getExtra("check", cursor);
	    if (value != null)
	        bCheck = Boolean.parseBoolean(value); 
	    if (bCheck) {
	        String cValue = EBDic.getExtra("tagLevel", cursor);
	        if (cValue != null && cValue.length() > 0)
	            tagId = Integer.parseInt(cValue);
	        else
	            tagId = 1;
	    }
	
	    cursor.close();
	    wDbHelper.close();
	
	    check = bCheck;
	    // A tagged word with a level of 1 or less is shown as the first color.
	    int index = tagId;
	    if (check && tagId <= 1)
	        index = 1;
	
	    if (!check)
	        index = 0;
	
	    mHighLightColorDialog = new AlertDialog.Builder(this)
	                .setTitle(R.string.tag_color)
	                .setSingleChoiceItems(options, index, new DialogTagColorClickHandler(rowId, db_name, tagId, check))
	                .setNegativeButton(R.string.cancel, new DialogButtonClickHandler())
	                .create();
	    // A Service has no activity window, so the dialog needs a system alert window type to be
	    // shown at all.
	    mHighLightColorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    mHighLightColorDialog.show();
	}

	void CaptureDeleteWordExe(long rowId, String db_name) {
	    DbAdapter wDbHelper = null;
	    boolean useCurrentDB = false;
	    EBLog.dd("IWebHttpServer[EBDic]", "db_name=" + db_name + ", rowId="+rowId);        
	    // The current database uses the shared mDbHelper; any other file gets its own helper,
	    // closed after a delete.
	    if (db_name.equals(current_database_file)) {
	        wDbHelper = mDbHelper;
	        useCurrentDB = true;
	    } else {
	        wDbHelper = openDB(db_name);
	    }
	    EBLog.dd("IWebHttpServer[EBDic]", "wDbHelper=" + wDbHelper);        
	
	    if (wDbHelper == null) {
	        Toast.makeText(this, R.string.toast_no_operations, Toast.LENGTH_SHORT).show();
	    } else {
	        boolean bDelete = false;
	        if (wDbHelper != null) {
	            getNextRowid(wDbHelper, rowId);            
	            bDelete = wDbHelper.delete(rowId);
	            EBLog.dd("IWebHttpServer[EBDic]", "bDelete=" + bDelete + ", rowId="+rowId);        
	        }
	        // A failed delete shows a notice and leaves the buttons and widget as they were.
	        if (bDelete) {
	            if (useCurrentDB) {
	                Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
	                intent.addCategory("ebdic");
	                intent.putExtra("type", 0);
	                sendBroadcast(intent);
	                if (mNotesCursor != null) {
	                    mNotesCursor.close();
	                }
	                mNotesCursor = mDbHelper.getall();            
	                ui_search_notebook_db_op = true;
	                notifyServer ("cmd_db_op_change"
	                        , -2
	                        , 2);
	            }
	            tagBtn.setVisibility(View.GONE);
	            addBtn.setVisibility(View.GONE);
	            // appwidget sync
	            notifyAppWidgetDBOp(this, db_name, 1, -1L);
	            Toast.makeText(this, R.string.toast_delete_successfully, Toast.LENGTH_SHORT).show();
	            if (!useCurrentDB && wDbHelper != null) {
	                wDbHelper.close();
	            }
	        } else {
	            Toast.makeText(this, R.string.toast_no_operations, Toast.LENGTH_SHORT).show();
	        }
	    }
	}

	/**
	 * Tags or untags one row in db_name. With level tagging on, _TagIdValue sets the level
	 * directly, or inTurn steps it; otherwise the checked flag is toggled. Returns true only when
	 * the row was found and updated.
	 */
	boolean CaptureTagDB(long rowId, String db_name, int _TagIdValue, boolean inTurn) {
	    boolean bTag = false;
	    boolean useCurrentDB = false;
	    boolean isRemovTag = false;
	    DbAdapter wDbHelper = null;
	    if (db_name.equals(current_database_file)) {
	        wDbHelper = mDbHelper;
	        useCurrentDB = true;
	    } else {
	        wDbHelper = openDB(db_name);
	    }
	    if (wDbHelper != null) {
	        getNextRowid(wDbHelper, rowId);
	        boolean bCheck = false;
	        Cursor cursor = wDbHelper.get(rowId);
	        // Defaults to 1 so the untoggled path and the in-turn path without a change still pick
	        // the first tag image.
	        int TagIdValue = 1;
	        if (cursor != null && cursor.getCount() > 0) {
	            cursor.moveToFirst();
	
	            String value = EBDic.getExtra("check", cursor);
	            if (value != null)
	                bCheck = Boolean.parseBoolean(value);
	
	            if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
	                int _tIdValue = 0;
	                if (bCheck) {
	                    String cValue = EBDic.getExtra("tagLevel", cursor);
	                    if (cValue != null && cValue.length() > 0)
	                        _tIdValue = Integer.parseInt(cValue);
	                    else
	                        _tIdValue = 1;
	                }
	
	                if (!inTurn) {
	                    // A requested level below 1 clears the tag; the stored level is reset to
	                    // "1" and not left at the old value.
	                    if (_TagIdValue < 1) {
	                        updateNoteListCheckboxTagLevelStatus(0, false, "1", wDbHelper, cursor);
	                        isRemovTag = true;
	                    } else {
	                        TagIdValue = _TagIdValue;
	                        updateNoteListCheckboxTagLevelStatus(0, true, Integer.toString(_TagIdValue), wDbHelper, cursor);
	                    }
	                } else {
	                    // In-turn tagging steps the level up by one: 0 (untagged) becomes 1, 1
	                    // becomes 2, 2 becomes 3; level 3 or above clears the tag and resets the
	                    // stored level to "1".
	                    if (_tIdValue <= 2) {
	                        TagIdValue = _tIdValue + 1;
	                        updateNoteListCheckboxTagLevelStatus(0, true, Integer.toString(TagIdValue), wDbHelper, cursor);
	                    } else {
	                        updateNoteListCheckboxTagLevelStatus(0, false, "1", wDbHelper, cursor);
	                        isRemovTag = true;
	                    }
	                }
	            } else {
	                if (bCheck)
	                    isRemovTag = true;
	
	                updateNoteListCheckboxStatus(0, !bCheck, wDbHelper, cursor);
	            }
	            bTag = true;
	        } else {
	            Toast.makeText(this, R.string.toastr_edit_word_note_exist, Toast.LENGTH_SHORT).show();
	        }
	        if (cursor != null)       
	            cursor.close();
	        // Only a helper opened here is closed; mDbHelper belongs to the service and stays
	        // open.
	        if (!useCurrentDB && wDbHelper != null) {
	            wDbHelper.close();
	        }
	
	        if (bTag) {
	            // Only the current database feeds the notebook list, so only then is the list
	            // cursor reloaded and the change broadcast.
	            if (useCurrentDB) {
	                Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
	                intent.addCategory("ebdic");
	                intent.putExtra("type", 1);
	                sendBroadcast(intent);
	                if (mNotesCursor != null) {
	                    mNotesCursor.close();
	                }
	                mNotesCursor = mDbHelper.getall();
	                ui_search_notebook_db_op = true;
	                notifyServer ("cmd_db_op_change"
	                        , -2
	                        , 2);
	            }
	
	            if (isRemovTag) {
	                if (EBDic.THEME_BACKGROUND_FONT_TYPE == 1) {
	                    tagBtn.setImageResource(R.drawable.capture_tag_white);
	                } else {
	                    tagBtn.setImageResource(R.drawable.capture_tag_black);
	                }
	                // appwidget sync
	                notifyAppWidgetDBOp(this, db_name, 2, -1L);
	            } else {
	                if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag){
	                    // TagIdValue is 1-based here, so it indexes TagResIds at TagIdValue - 1;
	                    // the array has three entries, so only levels 1 to 3 map to an image.
	                    tagBtn.setImageResource(TagResIds[TagIdValue - 1]);
	                }else {
	                    tagBtn.setImageResource(R.drawable.capture_tag_taged);
	                }
	                // appwidget sync
	                notifyAppWidgetDBOp(this, db_name, 2, -1L);
	            }
	        }
	    }
	
	    return bTag;
	}	

	void notifyServer(String cmd, int value, int value2) {
		Intent intent = new Intent(IWebHttpServer.this, IWebHttpServer.class);
		intent.setAction("com.drareza.webserver.servicecommand");
		intent.putExtra("command", cmd);
		// Values are sent as long extras, so the receiver must read them with getLongExtra.
		intent.putExtra("command_value", (long) value);
		intent.putExtra("command_value2", (long) value2);
		startService(intent);
	}

	void ShowMoveCopyCaptureWordDialog(long row_id) {
	    if (EBDic.isThreadDBOperationBusy()) {
	        Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
	    } else {
	        File flist[] = EBDic.getDbFileList(this);
	        if (flist == null)
	        {
	        	return;
	        }

	        // Falls back to index 0 when the widget database file is not in the list.
	        current_dbfile_index = 0;
	        dbfiles_options = new String[flist.length];
	        for(int i=0; i<flist.length; i++){
	            dbfiles_options[i] = flist[i].getName();
	            if(current_widget_database_file.equals(dbfiles_options[i])){
	                current_dbfile_index = i;
	            }
	        }
	        // With a single database there is nothing to choose, so the word is added directly
	        // instead of showing the dialog.
	        if (dbfiles_options.length == 1) {
	            if (cur_page == -4) {
	                addCaptureWebSearchWord(false);
	            } else {
	                addCaptureWord(false);
	            }
	        } else {
		        // A remembered index outside the current file list, or unset at -1, is replaced by
		        // the widget database index.
		        if (capture_add_word_dbfile_index < 0) {
		            capture_add_word_dbfile_index = current_dbfile_index;
		        } else if (capture_add_word_dbfile_index >= flist.length){
		            capture_add_word_dbfile_index = current_dbfile_index;
		        }
		        db_select_index = capture_add_word_dbfile_index;
		        add_word_db_name = dbfiles_options[db_select_index];
		        DialogMoveCopyCaptureButtonClickHandler clickHandler = new DialogMoveCopyCaptureButtonClickHandler(row_id);
		        if (m_dbFileDialog != null && m_dbFileDialog.isShowing()) {
		            m_dbFileDialog.dismiss();
		        }
		        
		        m_dbFileDialog = new AlertDialog.Builder(this)
		                .setTitle(R.string.dialog_select_db_move_or_copy_word_title)
		                .setSingleChoiceItems(dbfiles_options, capture_add_word_dbfile_index,
		                        new DialogDbFileSelectionClickHandler())
		                .setNegativeButton(R.string.cancel, clickHandler)
		                .setNeutralButton(R.string.menu_move, clickHandler)
		                .setPositiveButton(R.string.menu_copy, clickHandler)
		                .create();
		        m_dbFileDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		        m_dbFileDialog.show();
		        EBDic.centerAlterDialogSeletedItem(m_dbFileDialog, null, capture_add_word_dbfile_index, dbfiles_options.length, -1);
	        }
	    }
	}

	/**
	 * Copies row_id from the widget database into dbName and deletes it from the source. Returns
	 * -1 if dbName cannot be opened or the row is missing, the copy result if the copy works but
	 * the delete fails, and 1 once both succeed.
	 */
	long CaptureMoveWord(long row_id, String dbName, boolean force) {
	    DbAdapter dbHelper = new DbAdapter(this);
	    try {
	        dbHelper.open(dbName);
	    }catch(SQLiteException sq) {
	        EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + sq.getMessage());
	        dbHelper.close();
	        dbHelper = null;
	    }
	
	    long result = -1;
	    // The neighbour row is computed before the delete, while row_id still exists, so the
	    // widget can move to it afterwards.
	    long expect_rowId = getNextRowid(mDbWidgetHelper, row_id);
	    if (dbHelper != null) {
	        Cursor cursor = mDbWidgetHelper.get(row_id);
	        if (cursor.getCount() > 0){
	            result = EBDic.copyDBWord(cursor, dbHelper, force);                                            
	            if (result >= 0){
	                cursor.close();
	                boolean dResult = mDbWidgetHelper.delete(row_id);
	                if (dResult){        
	                    tagBtn.setVisibility(View.GONE);
	                    addBtn.setVisibility(View.GONE);
	                    result = 1;
	                }
	            }else {
	                cursor.close();
	            }
	        } else {
	            cursor.close();
	            Toast.makeText(this, R.string.toastr_edit_word_note_exist, Toast.LENGTH_SHORT).show();
	        }                
	    }
	    if (result >= 0) {
	        if(current_database_file.equals(dbName) || current_database_file.equals(current_widget_database_file)){
	            notifyServer("cmd_db_op_change"
	                    , -2
	                    , 0);
	            ui_notebook_change = true;
	            Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
	            refreshNoteIntent.addCategory("ebdic");
	            refreshNoteIntent.putExtra("edit", 1);
	            sendBroadcast(refreshNoteIntent);
	        }
	        // appwidget sync
	        notifyAppWidgetDBOp(IWebHttpServer.this
	                , current_widget_database_file
	                , 2
	                , expect_rowId);
	
	        Toast.makeText(this, EBDic.getMoveWordSuccssString(dbName, this), Toast.LENGTH_SHORT).show();
	    }
	    if (dbHelper != null) {
	        dbHelper.close();
	    }
	
	    return result;
	}
	
	/**
	 * Copies row_id from the widget database into dbName without changing the source; returns the
	 * copy result, or -1 on failure.
	 */
	long CaptureCopyWord(long row_id, String dbName, boolean force) {
	    DbAdapter dbHelper = new DbAdapter(this);
	    try {
	        dbHelper.open(dbName);
	    }catch(SQLiteException sq) {
	        EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + sq.getMessage());
	        dbHelper.close();
	        dbHelper = null;
	    }
	    long result = -1;
	    if (dbHelper != null) {
	        Cursor cursor = mDbWidgetHelper.get(row_id);
	        if (cursor.getCount() > 0){
	            result = EBDic.copyDBWord(cursor, dbHelper, force);
	        }else {
	            Toast.makeText(this, R.string.toastr_edit_word_note_exist, Toast.LENGTH_SHORT).show();
	        }
	        cursor.close();        
	    }
	
	    if (result >= 0) {
	        if (current_database_file.equals(dbName)) {
	            if (mNotesCursor != null)
	                mNotesCursor.close();
	            mNotesCursor = mDbHelper.getall();
	            // update note info
	            int count = mNotesCursor.getCount();
	            int total = 0;
	            if (count > 0) {
	                // Page count rounded up: 25 notes at 10 per page give ((25-1)/10)+1 = 3 pages,
	                // and the last page, index 2, is sent to the server. This divides by
	                // note_page_count, so it must be non-zero before any copy.
	                total = ((count-1) / note_page_count) + 1;
	            } else {
	                total = 0;
	                note_current_page = -1;
	            }
	            int tmp_note_current_page = total - 1;
	            notifyServer("cmd_db_op_change"
	                    , tmp_note_current_page
	                    , 1);
	
	            ui_notebook_change = true;
	            Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
	            refreshNoteIntent.addCategory("ebdic");
	            refreshNoteIntent.putExtra("edit", 0);
	            sendBroadcast(refreshNoteIntent);
	        }

	        Toast.makeText(this, EBDic.getCopyWordSuccssString(dbName, this), Toast.LENGTH_SHORT).show();
	    }
	
	    if (dbHelper != null) {
	        dbHelper.close();
	    }
	
	    return result;
	}
	
	void ShowCaptureTopButtonsSettingDialog() {
	    // The list order must match the flag bits: entry i maps to bit 1 << i, as rebuilt in the
	    // click handler.
	    int length = 5;
	    String[] options= new String[length];
	    boolean[] checks = new boolean[length];
	    options[0] = getString(R.string.capture_top_buttons_search);
	    checks[0] = false;
	    if ((capture_top_buttons_flag & CAPTURE_TOP_BUTTONS_FLAG_SEARCH) != 0) {
	        checks[0] = true;
	    }
	    options[1] = getString(R.string.capture_top_buttons_pop_settings);
	    checks[1] = false;
	    if ((capture_top_buttons_flag & CAPTURE_TOP_BUTTONS_FLAG_POPWIN_SETTINGS) != 0) {
	        checks[1] = true;
	    }
	    options[2] = getString(R.string.capture_top_buttons_thumbpin);
	    checks[2] = false;
	    if ((capture_top_buttons_flag & CAPTURE_TOP_BUTTONS_FLAG_PIN) != 0) {
	        checks[2] = true;
	    }
	    options[3] = getString(R.string.capture_top_buttons_Resize);
	    checks[3] = false;
	    if ((capture_top_buttons_flag & CAPTURE_TOP_BUTTONS_FLAG_RESIZE) != 0) {
	        checks[3] = true;
	    }
	    options[4] = getString(R.string.capture_top_buttons_clear);
	    checks[4] = false;
	    if ((capture_top_buttons_flag & CAPTURE_TOP_BUTTONS_FLAG_CLEAR) != 0) {
	        checks[4] = true;
	    }
	    ShowCaptureTopButtonsSetting(options, checks);
	}

	void ShowCaptureTopButtonsSetting(final String[] options
	        , final boolean[] checks) {
	    Dialog dialog = new AlertDialog.Builder(this)
		        .setTitle(R.string.capture_top_buttons_settings)
		        .setMultiChoiceItems(options, checks, new DialogInterface.OnMultiChoiceClickListener() {    
		            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		                checks[which] = isChecked;
		                int flag = 0;
		                // The flag is rebuilt from all checks on every click, so bit positions
		                // must follow the option order.
		                for (int i=0; i<checks.length; i++) {
		                    flag |= checks[i] ? 1 << i : 0;
		                }
		                // The flag is saved at once on each toggle; the OK button does no further
		                // work.
		                pre.edit().putInt("KEY_CAPTURE_TOP_BUTTONS_FLAG", flag).commit();
		                capture_top_buttons_flag = flag;
		                updateCaptureTopButtons();
		            }
		        })
		        .setNegativeButton(R.string.ok, null)
		        .create();
	    
	    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    dialog.show();
	}

	void ShowOptionsDialog(String[] options, int defaultItem, int titleResId
	        , final IWebHttpServer.OptionsDialogRunnable exe) {
	    Dialog dialog = new AlertDialog.Builder(this)
		        .setSingleChoiceItems(options, defaultItem, new DialogOptionsClickHandler(exe))
		        .setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();
	    // A negative resource id means the dialog is shown without a title.
	    if (titleResId >= 0) {
	        dialog.setTitle(titleResId);
	    }
	    
	    dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    dialog.show();
	}

}
