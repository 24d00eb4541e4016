package com.drareza.webserver;
import android.app.ProgressDialog;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.WindowManager;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DbAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.R;
import java.util.HashSet;

public class IWebHttpServer extends Service
	implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
	TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
	AudioManager.OnAudioFocusChangeListener{
	
	public int widget_note_play_status;
	
	boolean stop_process_db_op;
	int process_db_count;
	private ProgressDialog m_ProgressDialog;
	public static Thread thread_db_operation;
	private DbAdapter mDbWidgetHelper;
	private Cursor mWidgetNotesCursor;
	HashSet<Long> ignore_rowid_set;
	void appWidgetIgnoreClearDB(boolean all){
		if(mDbWidgetHelper != null && mWidgetNotesCursor != null && mWidgetNotesCursor.getCount() > 0){
			// With keepIgnore set to 1 the rows are not touched; the count comes from the
			// in-memory set, which is then emptied.
			if(EBDicAppWidgetSettings.keepIgnore == 1) {
				process_db_count = ignore_rowid_set.size();
				ignore_rowid_set.clear();
				executeDBClearIgnoreFinish();
				return;
			}
			int start_index = -1, end_index;

			if(all){
				start_index = 0;
				end_index = mWidgetNotesCursor.getCount();
			}else{			
				int old_pos = mWidgetNotesCursor.getPosition();
				// The non-"all" range runs from the cursor position of play_end_rowId up to that
				// of play_start_rowId, so the start id must sit at the higher position; the range
				// is skipped if either id is not found or the order is reversed.
				end_index = getRowIdPos(mWidgetNotesCursor, this.play_start_rowId);
				if(end_index >= 0){
					calAppWidgetPlayRange();
					start_index = getRowIdPos(mWidgetNotesCursor, this.play_end_rowId);
				}
				// getRowIdPos moves the cursor, so the caller's position is put back before
				// anything else reads it.
				mWidgetNotesCursor.moveToPosition(old_pos);
			}
			if(end_index >= 0 && start_index >= 0 && start_index <= end_index){
				final int _start_index = start_index;
				final int _end_index = end_index;
				Runnable execute = new Runnable(){
					@Override
					public void run() {
						Runnable exeRun = new Runnable(){
							public void run() {
								executeDBClearIgnore(_start_index, _end_index);
							}
						};
						Runnable exeRunFinish = new Runnable(){
							public void run() {
								executeDBClearIgnoreFinish();
							}
						};
						threadProcessDBopHandle(R.string.menu_import, exeRun, exeRunFinish);
					}
				};
				// large ranges run on a background thread with a progress dialog
				if(end_index - start_index + 1 >= 20){
					// At 20 or more rows the clear runs on the "db operation" thread under a
					// progress dialog and finishes on the main looper; below that it runs inline,
					// so the finish step sees the count at once.
					execute.run();
				}else{
					executeDBClearIgnore(_start_index, _end_index);
					executeDBClearIgnoreFinish();
				}
			}
		}else{
			process_db_count = 0;
			executeDBClearIgnoreFinish();
		}
	}
	
	void executeDBClearIgnore(int startIndex, int endIndex){
		int old_pos = mWidgetNotesCursor.getPosition();
		// endIndex is inclusive; with "all" it equals getCount(), one past the last row, and
		// moveToPosition fails there, so that index is skipped.
		for(int i=startIndex;i<=endIndex;i++){
			// Set by the dialog's cancel button; rows already cleared stay cleared and are still
			// counted.
			if(this.stop_process_db_op) break;
			if(mWidgetNotesCursor.moveToPosition(i)){
				String value = EBDic.getExtra("ignore", mWidgetNotesCursor);
				if(value != null && value.length() > 0){
					// Only rows whose "ignore" extra is exactly "1" are reset and counted, so the
					// count is the number of cards that actually changed.
					if(value.equals("1")){
						updateNoteExtra("ignore", "0", mDbWidgetHelper, mWidgetNotesCursor);
						this.process_db_count++;
					}
				}
			}
		}
		mWidgetNotesCursor.moveToPosition(old_pos);
	}
	
	void executeDBClearIgnoreFinish(){
		// Nothing is refreshed or shown when no row changed, including the empty-cursor case.
		if(this.process_db_count > 0){
			if(EBDicAppWidgetSettings.keepIgnore == 0){
				updateAppWidgetDB();
			}
			notifyAppWidgetUpdateAll(this, 0);
			Toast.makeText(this, R.string.widget_clear_ignored_card_successfully, Toast.LENGTH_SHORT).show();
		}
	}
	
	

	void threadProcessDBopHandle(int rsId, final Runnable executeRun, final Runnable finishRun){
		threadProcessDBopHandle(getString(rsId), executeRun, finishRun);
	}
	
	void threadProcessDBopHandle(String title, final Runnable executeRun, final Runnable finishRun){
		// Reset before the thread starts so a cancel from an earlier run does not stop this one,
		// and the count starts at zero.
		stop_process_db_op = false;
		process_db_count = 0;
        m_ProgressDialog = new ProgressDialog(IWebHttpServer.this);
		m_ProgressDialog.setMessage(getText(R.string.title_processing));
		m_ProgressDialog.setCancelable(false);
		m_ProgressDialog.setTitle(title);
		m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				stop_process_db_op = true;
				dialog.dismiss();
				// Cleared so onFinsh does not dismiss the dialog a second time.
				m_ProgressDialog = null;
			}
		});
		final Runnable onFinsh = new Runnable() {
			public void run() {				
				 if(m_ProgressDialog != null){
					 m_ProgressDialog.dismiss();
					 m_ProgressDialog = null;
				 }
				 finishRun.run();
			}
		};

		Runnable runThread = new Runnable() {
			public void run() {
				executeRun.run();
				// Cleared on the worker thread before the finish step is posted, so it is null
				// once the work is done.
				thread_db_operation = null;
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(onFinsh);
			}
		};
		thread_db_operation = new Thread(null, runThread, "db operation");
		// A Service has no activity window, so the dialog needs a system alert window type to be
		// shown from here.
		m_ProgressDialog.getWindow().setType(
			    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		m_ProgressDialog.show();
		thread_db_operation.start();
	}
	

	Cursor updateAppWidgetNoteDBCursor(){
		// tagOrAllWord 1 selects all checked notes, 2 to 4 select tag levels 1 to 3, and any other
		// value selects every note.
		if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag){
			return EBDicAppWidgetSettings.tagOrAllWord==1? mDbWidgetHelper.getCheckedAll()
					:(EBDicAppWidgetSettings.tagOrAllWord==2? mDbWidgetHelper.getChecked(1) 
					:(EBDicAppWidgetSettings.tagOrAllWord==3? mDbWidgetHelper.getChecked(2)
					:(EBDicAppWidgetSettings.tagOrAllWord==4? mDbWidgetHelper.getChecked(3)
					:mDbWidgetHelper.getall())));
		}else{
			return EBDicAppWidgetSettings.useTagWord == 0 ? mDbWidgetHelper.getCheckedAll() : mDbWidgetHelper.getall();
		}
	}
	
	Cursor getAppWidgetNoteDBCursor(String cond){
		if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag){
			return EBDicAppWidgetSettings.tagOrAllWord==1? mDbWidgetHelper.getCheckedAll(cond)
					:(EBDicAppWidgetSettings.tagOrAllWord==2? mDbWidgetHelper.getChecked(1, cond) 
					:(EBDicAppWidgetSettings.tagOrAllWord==3? mDbWidgetHelper.getChecked(2, cond)
					:(EBDicAppWidgetSettings.tagOrAllWord==4? mDbWidgetHelper.getChecked(3, cond)
					:mDbWidgetHelper.getall(cond))));
		}else{
			return EBDicAppWidgetSettings.useTagWord == 0 ? mDbWidgetHelper.getCheckedAll(cond) : mDbWidgetHelper.getall(cond);
		}
	}
	
	Intent getServerIntent(Context context, String cmd){
		Intent intent = new Intent(context, IWebHttpServer.class);
		intent.setAction("com.drareza.webserver.servicecommand");
		intent.putExtra("command", "cmd_appwidget");
		intent.putExtra("cmd_appwidget_action", cmd);
		return intent;
	}
	

	private long play_start_rowId, play_end_rowId;
 	
	void stopPlayWidget(){
		// A status of 0 means nothing is playing, so no widget lookup is needed.
		if(this.widget_note_play_status != 0){
			AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
			ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
			int appWidgetIds[] = widgetManager.getAppWidgetIds(widgetComponent);
			if(appWidgetIds!=null && appWidgetIds.length > 0){
				Intent intent = new Intent(this, IWebHttpServer.class);
				intent.setAction("com.drareza.webserver.servicecommand");
				intent.putExtra("command", "cmd_appwidget");
				intent.putExtra("widget_ids", appWidgetIds);
				intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_play_note");
				intent.putExtra("status", 1);
			}
		}
	}
	
}
