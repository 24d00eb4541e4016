package com.drareza.webserver;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.R;
import java.util.ArrayList;

public class IWebHttpServer extends Service
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
  
  public static int CaptureSearchMothod = 2;
  public static Object lock = new Object();
  public static int cur_book_index = -1;
  public static int cur_page = -1;
  public static int capture_add_word_dbfile_index = -1;
  public static boolean use_full_capture_screen_list = false;
  public static boolean timer_directly_send_to_server = false;
  MyViewGroup mViewListGroup;
  SharedPreferences pre;
  private EditText mKeywordEdit;
  private RelativeLayout mProgressbar;
  private RelativeLayout mListProgressbar;
  private RelativeLayout mListRelativeContent;
  private View mLineView5;
  private ListView mDictListView;
  Handler mhandler;
  public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
  ArrayList<int[]> capture_list_ref;
  AdapterView.OnItemClickListener wordlistListerner;
  Runnable fullScreenTimer;
  Dialog m_dbFileDialog;
  private String[] dbfiles_options;
  String add_word_db_name;
  Dialog mConfirmDialog;
  private int db_select_index;

  class CaptureDicNameIndex {
    int[] index;
    String[] info;
    int list_index;
  }

  class CapturelistViewGestureDetector extends GestureDetector.SimpleOnGestureListener {
    public boolean onDown(MotionEvent e) {
      hideCaptureInputMethod();
      return false;
    }

    public boolean onSingleTapUp(MotionEvent e) {
      if (gesture_mode) {
        setGestureMode(false);
      }else if (isToolBarLongClickSettings){
        updateToolBarLongClickView(false);
      }
      return false;
    }
  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }
  
    public void onLongPress(MotionEvent e) {
    }
  
    public boolean onDoubleTap(MotionEvent e) {
      // The pending full screen timer is cancelled so it does not fire while the selection dialog
      // is open.
      mhandler.removeCallbacks(fullScreenTimer);
  
      ShowDictionarySelectionDialog(0);
      return false;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
      // Returning true consumes the rest of the double tap sequence so the second tap is not
      // handled again.
      return true;
    }

  }

  boolean initWidget;
  class DelayInitAppWidget implements Runnable {
    public void run() {
      // Initialisation runs only while initWidget is false; a missing database shows the error
      // text with status -3 on all widgets.
      if (!initWidget){
        boolean db_file_exist = AppWidgetInit(IWebHttpServer.this);
        if (!db_file_exist){
          notifyAppWidgetUpdateAll(IWebHttpServer.this, "DB can't be loaded!!", -3);
        }else{
          notifyAppWidgetUpdateAll(IWebHttpServer.this, 0);
        }
      }
    }
  }
  
  public class ConfirmDialogButtonClickHandler implements DialogInterface.OnClickListener {
    Runnable execute=null;
    public ConfirmDialogButtonClickHandler(Runnable execute) {
      super();
      this.execute=execute;
    }
    public void onClick(DialogInterface dialog, int clicked) {
      switch (clicked) {
      // BUTTON1 is the positive button; only it runs the stored action, while both buttons dismiss
      // and clear mConfirmDialog.
      case Dialog.BUTTON1:
        execute.run();
        break;
      case Dialog.BUTTON2:
        break;
      }
  
      dialog.dismiss();
      mConfirmDialog = null;
    }
  }
  
  public class ConfirmForceAddWordButtonClickHandler implements DialogInterface.OnClickListener {
    boolean addDb=false;
  
    public ConfirmForceAddWordButtonClickHandler(boolean addDb) {
      super();
      this.addDb = addDb;
    }
  
    public void onClick(DialogInterface dialog, int clicked) {
      switch (clicked) {
      case Dialog.BUTTON1:
        // addDb chooses the separate-database variants; true is passed to force the add after the
        // user confirmed.
        if (addDb){
          // Page -4 and -3 select the web search and search variants; any other page adds a plain
          // captured word.
          if (cur_page == -4){
            addCaptureDBWebSearchWord(true);
          }else if (cur_page == -3) {
            addCaptrueDBSearchWord(true);
          }else{
            addCaptureDBWord(true);
          }
        }else{
          if (cur_page == -4){
            addCaptureWebSearchWord(true);
          }else if (cur_page == -3) {
            addCaptureSearchWord(true);
          }else{
            addCaptureWord(true);
          }
        }
        dialog.dismiss();
        break;
      case Dialog.BUTTON2:
        dialog.dismiss();
        break;
      }
    }
  }
  class DelaySetCaptureMessageRunnable implements Runnable{
    public int resId;
    public void run() {
      mProgressbar.setVisibility(View.VISIBLE);
      // The list progress bar is shown only in full screen list mode; resId is not read here.
      if (use_full_capture_screen_list){
        mListProgressbar.setVisibility(View.VISIBLE);
      }
    }
  }
  public class DialogGestureSettingClickHandler implements DialogInterface.OnClickListener {
    int event_type;
    int right_left;
    int bottom_top;

    public DialogGestureSettingClickHandler(int event_type, int right_left, int bottom_top) {
      super();
      this.event_type = event_type;
      this.right_left = right_left;
      this.bottom_top = bottom_top;

    }

    public void onClick(DialogInterface dialog, int clicked) {
      dialog.dismiss();
      int value = clicked; 
      setGesturePrefValue(IWebHttpServer.this, event_type, right_left, bottom_top,value);
    }
  }

  public class DialogCaptureSearchMethodsClickHandler implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int clicked) {
      dialog.dismiss();

      hideCaptureInputMethod();
      
      // Choices 4, 5 and 6 open other screens and return early, so they never become the stored
      // search method; only the remaining choices reach the code below.
      if(clicked==6){
        setCaptureLastMinOrSmallest();
        Intent mIntent = new Intent(IWebHttpServer.this, EBDicCaptureSettings.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(mIntent);
        return;
      }else if(clicked==5){
        ShowUISettings();
        return;
      }else if (clicked == 4){//enter dictionary
        setCaptureLastMinOrSmallest();
        String keyword = mKeywordEdit.getText().toString();
        // With an empty edit box and an app widget row selected in test mode, the test keyword is
        // sent instead of an empty search.
        if (keyword.length()<=0){
          if(current_appWidget_row_id >= 0
              && EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode){
            keyword = cur_test_mode_keyword;
          }
        }
        Intent mintent = new Intent(Intent.ACTION_MAIN);
        mintent.addCategory(Intent.CATEGORY_LAUNCHER);
        mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
        // CLEAR_TOP with SINGLE_TOP reuses a running EBDic instance instead of stacking a new one;
        // NEW_TASK is needed because a Service has no task of its own to start activities in.
        mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        mintent.putExtra("action", "com.drareza.ebdic.sendAction");
        mintent.putExtra("keyword", keyword);
        mintent.putExtra("from", 1);
        mintent.putExtra("book_index", cur_book_index);
        startActivity(mintent);
        return;
      }
      CaptureSearchMothod = clicked;  
      // The running search is stopped before the method changes so it does not finish with the old
      // method.
      EBDic.StopSearchWord(0);
      // The method is set under the shared lock so other users of the lock see one consistent
      // value.
      synchronized (IWebHttpServer.lock) {
        EBDic.setCaptureSearchMethod(CaptureSearchMothod);
      }
      // commit writes synchronously, so the choice is saved before the visible result is rebuilt.
      pre.edit().putInt("capture_search_method", CaptureSearchMothod).commit();

      String keyword = mKeywordEdit.getText().toString();
      // An empty keyword leaves the current content as it is instead of starting a search.
      if (keyword.length() > 0) {
        makeDictContent(keyword, 0, -1, null, false, null, -1, 0, -1, null);
      }

      setContentRequestFocus();

      setCaptureWindowNormal();
    }
  }

  
  boolean isToolBarLongClickSettings;
  boolean bShowloadding = false;
  boolean gesture_mode = false;
  Dialog mDictionarySelectionDialog;
  String click_text;
  int click_status;
  public class DialogDictionarySelectionClickHandler implements DialogInterface.OnClickListener {
    int type=0;
    public DialogDictionarySelectionClickHandler(int type) {
      super();
      this.type = type;
    }    

    public void onClick(DialogInterface dialog, int clicked) {
      // The dialog may already be gone when this runs from another path, so it is dismissed only
      // while still showing.
      if (mDictionarySelectionDialog!=null && mDictionarySelectionDialog.isShowing()){
        mDictionarySelectionDialog.dismiss();
      }
      
  
      // clicked indexes capture_dic_name_index directly, so the dialog's item order must match
      // this list; a shorter list throws IndexOutOfBoundsException.
      CaptureDicNameIndex di = capture_dic_name_index.get(clicked);
      int index = di.list_index;
      // Each entry's index array holds page, item and book index in slots 0, 1 and 2.
      int[] value = di.index;
      int page = value[0];
      int i = value[1];
      int book_index = value[2];
      
      bShowloadding = true;
      // For a non-zero group type the view group switches screens itself instead of routing
      // through the word list click listener.
      if (mViewListGroup.getType()!=0){
        mViewListGroup.gotoScreen(type,clicked);
      }else{
        if (EBDicMoreSettings.more_settings_jump_hit){
          // The jump is skipped only for the combination book_index -1 with page -4; any other
          // entry may be redirected to a matching list item.
          if (book_index != -1 || page != -4){
            int _index = jumpToListItem(clicked, get_track_search_item());
            // A negative result means no matching item was found, so the entry's own list_index is
            // kept.
            if (_index >= 0) {
              int _page = capture_list_ref.get(_index)[0];
              int _i = capture_list_ref.get(_index)[1];
              int _book_index = capture_list_ref.get(_index)[2];
              index = _index;
            }
          }
        }
        // Passing null views and id -101 marks this as a programmatic selection rather than a real
        // row tap.
        wordlistListerner.onItemClick(null, null, index, -101);
      }
    }
  }
  
  class CaptureWebViewGestureDetector extends GestureDetector.SimpleOnGestureListener {
    public boolean onDown(MotionEvent e) {
      // Each touch resets the click state; onSingleTapConfirmed later checks for status 3 and
      // non-empty text.
      click_status = 0;
      click_text = "";
      return handleSearchResultGestureEvent(4, e);
    }

    public boolean onSingleTapUp(MotionEvent e) {
      hideCaptureInputMethod();
      return handleSearchResultGestureEvent(3, e);
    }
  
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {      
      return false;
    }
  
    public void onLongPress(MotionEvent e) {
      handleSearchResultGestureEvent(2, e);
    }
  
    public boolean onDoubleTap(MotionEvent e) {
      if (!handleSearchResultGestureEvent(1, e)){
        if (EBDicCaptureSettings.TextDoubleTap == 0){
          //none
        }else if (EBDicCaptureSettings.TextDoubleTap == 1){
          // The short delay gives the double tap time to finish before focus moves and the
          // keyboard opens.
          mKeywordEdit.postDelayed(new Runnable(){
            public void run(){
              mKeywordEdit.requestFocus();
              showCaptureInputMethod();
            }
          }, 200);
        }else if (EBDicCaptureSettings.TextDoubleTap == 2){
          if(use_full_capture_screen_list){
            setFullListScreen(true);
            mDictListView.requestFocus();
          }else{
            if (mListRelativeContent.isShown()){
              mListRelativeContent.setVisibility(View.GONE);
              mLineView5.setVisibility(View.GONE);
            }else{
              mListRelativeContent.setVisibility(View.VISIBLE);
              mLineView5.setVisibility(View.VISIBLE);
            }
          }
        }else if (EBDicCaptureSettings.TextDoubleTap == 3){
          //show search history
          ShowEditSearchHistoryDialog();
        }else if (EBDicCaptureSettings.TextDoubleTap == 4){
          toggleMaxWindow();
        }else if (EBDicCaptureSettings.TextDoubleTap == 5){
          ShowDictionarySelectionDialog(0);
        }else if (EBDicCaptureSettings.TextDoubleTap == 6){
          ShowSearchDicsDialog(0);
        }
      }
      
      // The double tap is always reported as consumed, whichever action ran.
      return true;
    }

    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public boolean onSingleTapConfirmed(MotionEvent e) {
      boolean res = handleSearchResultGestureEvent(0, e);
      if (!res) {
        // A search runs only when click_text holds non-blank text and click_status is 3;
        // afterwards status 2 marks the click as handled.
        if (click_text.trim().length() > 0 && click_status == 3) {
          WebClickEvent(click_text.trim(), EBDicCaptureSettings.capture_click_search);
          click_text = "";
          click_status = 2;
        } else {
          click_status = 1;
          return false;
        }
      } else {
        click_status = 2;
      }
      return true;
    }
  }

  private long current_appWidget_row_id;
  public String current_database_file = "word.db";
  public String current_widget_database_file;
  public String cur_test_mode_keyword;

  public class DialogDbFileSelectionClickHandler implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int clicked) {
      // Selection only records the choice; the dialog stays open until a button handler acts on
      // it.
      db_select_index = clicked;
      add_word_db_name = IWebHttpServer.this.dbfiles_options[clicked];
    }
  }

  public class DialogDbWidgetFileSelectionClickHandler implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int clicked) {
      dialog.dismiss();

      final String db_name = IWebHttpServer.this.dbfiles_options[clicked];
      IWebHttpServer.this.pre.edit().putString("widget_use_db", db_name).commit();
      // Without direct server sending the widget is told through a broadcast; otherwise the
      // service command updates the database itself.
      if(!timer_directly_send_to_server){
        final Intent update = new Intent();
        update.setAction("android.appwidget.action.EBDIC_DB_CHNAGE");
        update.putExtra("db_name", db_name);
        IWebHttpServer.this.sendBroadcast(update);
      }else{
        Intent sIntent = getServerIntent(IWebHttpServer.this,"cmd_appwidget_action_update_db");
        sIntent.putExtra("db_name", db_name);
        IWebHttpServer.this.startService(sIntent);
      }
    }
  }

  public class DialogAddWordDBSelectButtonClickHandler implements DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int clicked) {
      switch (clicked) {
        case Dialog.BUTTON1:
          // The selected index is kept statically so later adds default to the same file.
          capture_add_word_dbfile_index = db_select_index;
          // When the chosen file is the current database the plain add runs, otherwise the DB
          // variant writes to the selected file; false means no forced add yet, so a duplicate may
          // bring up the confirm dialog.
          if (add_word_db_name.equals(current_database_file)){
            if (cur_page == -4){
              addCaptureWebSearchWord( false);
            }else if (cur_page == -3){
              addCaptureSearchWord( false);
            }else{
              addCaptureWord(false);
            }
          }else{
            if (cur_page == -4){
              addCaptureDBWebSearchWord(false);
            }else if (cur_page == -3){
              addCaptrueDBSearchWord(false);
            }else{
              addCaptureDBWord(false);
            }
          }
          dialog.dismiss();
          m_dbFileDialog = null;
          break;
        case Dialog.BUTTON2:
          dialog.dismiss();
          m_dbFileDialog = null;
          break;
      }
  
    }
  }

  public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
    Runnable execute=null;
    boolean closeDialog=true;
  
    public DialogButtonClickHandler() {
      super();
      this.execute=null;
      this.closeDialog = true;
    }      

    public DialogButtonClickHandler(Runnable execute) {
      super();
      this.execute=execute;
      this.closeDialog = true;
    }      

    public DialogButtonClickHandler(Runnable execute, boolean closeDialog) {
      super();
      this.execute=execute;
      this.closeDialog = closeDialog;
    }      

    public void onClick(DialogInterface dialog, int clicked) {
      switch (clicked) {
      case Dialog.BUTTON1:
        if (execute!=null){
          execute.run();  
        }
        // With closeDialog false the dialog stays open after the action, for example when the
        // action itself shows a result in it.
        if (closeDialog){
          dialog.dismiss();
        }
        break;
      case Dialog.BUTTON2:
        dialog.dismiss();
        // The negative button always clears m_dbFileDialog, even when this handler is used for
        // another dialog.
        IWebHttpServer.this.m_dbFileDialog = null;

        break;
      }
    }
  }

  public class DialogAppWidgetDbResetIgnoreClickHandler implements DialogInterface.OnClickListener {
    String[] options;
    int[] appWidgetIds;
    public DialogAppWidgetDbResetIgnoreClickHandler(int[] appWidgetIds, String[] options) {
      super();
      this.appWidgetIds = appWidgetIds;
      this.options = options;
    }

    public void onClick(DialogInterface dialog, int clicked) {
      dialog.dismiss();
      // Options are matched by their displayed text, so the labels in options must equal these
      // resource strings exactly.
      if (options[clicked].equals(getString(R.string.widget_clear_all_ignored_card)) 
          || options[clicked].equals(getString(R.string.widget_clear_ignored))){
        appWidgetIgnoreClearDB( true);
      }else if (options[clicked].equals(getString(R.string.widget_clear_unit_ignored_card))){
        appWidgetIgnoreClearDB( false);
      }else if (options[clicked].equals(getString(R.string.widget_next_next))){
        Intent intent = new Intent();
        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_next_next");
        intent.putExtra("widget_ids", appWidgetIds);
        intent.putExtra("server", 0);
          handleAppWidgetCmd(intent);
      }else if (options[clicked].equals(getString(R.string.widget_prev_prev))){
        Intent intent = new Intent();
        intent.putExtra("cmd_appwidget_action", "cmd_appwidget_action_prev_prev");
        intent.putExtra("widget_ids", appWidgetIds);
        intent.putExtra("server", 0);
          handleAppWidgetCmd(intent);
      }else if (options[clicked].equals(getString(R.string.menu_get_page_word))){
        Intent mintent = new Intent(Intent.ACTION_MAIN);
        mintent.addCategory(Intent.CATEGORY_LAUNCHER);
        mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
        mintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        mintent.putExtra("action", "com.drareza.ebdic.goToRowId");
        mintent.putExtra("rowId", current_appWidget_row_id);
        mintent.putExtra("db_name", current_widget_database_file);
        startActivity(mintent);
      }else if (options[clicked].equals("OK")) {
        Intent sIntent = getServerIntent(IWebHttpServer.this,
            "cmd_appwidget_action_ignore");
        sIntent.putExtra("rowId", current_appWidget_row_id);
        sIntent.putExtra("widget_ids", appWidgetIds);
        startService(sIntent);
        
        if (!timer_directly_send_to_server){
          String service_cmd ="cmd_appwidget_action_next";
          final Intent nIntent = getServerIntent(IWebHttpServer.this,service_cmd);
          nIntent.putExtra("widget_ids", appWidgetIds);
          startService(nIntent);
        }
      }
    }
  }

}
