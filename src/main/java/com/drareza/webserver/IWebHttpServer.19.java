package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.AsciiUtils;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.R;
import com.drareza.ebdic.WordNet;

public class IWebHttpServer extends Service implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
		AudioManager.OnAudioFocusChangeListener
{
	
    /**
     * Shared click handler for simple dialogs. The positive button runs the optional action and
     * dismisses only when closeDialog is set. The negative button always dismisses and also clears
     * m_dbFileDialog.
     */
    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
        Runnable execute = null;
        boolean closeDialog = true;

        public DialogButtonClickHandler() {
        	execute = null;
        	closeDialog = true;
        }

        public DialogButtonClickHandler(Runnable exec) {
        	execute = exec;
        	closeDialog = true;
        }

        /**
         * Pass close = false to keep the dialog open after the action runs, so the action can
         * replace or reuse it.
         */
        public DialogButtonClickHandler(Runnable exec, boolean close) {
        	execute = exec;
        	closeDialog = close;
        }
        
        public void onClick(DialogInterface dialog, int clicked) {
            switch (clicked) {
            // BUTTON1 is the positive button and BUTTON2 the negative one. Any other value, such
            // as a list item index, is ignored.
            case DialogInterface.BUTTON1:
            	if ( execute != null ) execute.run();
            	if ( closeDialog ) dialog.dismiss();
            	break;
            case DialogInterface.BUTTON2:
                dialog.dismiss();
                m_dbFileDialog = null;
                break;
            }
        }

    }

    /**
     * Handles a pick in the single-choice gesture list. The picked item index is stored as the
     * action index for one cell of the gesture maps.
     */
    public class DialogGestureSettingClickHandler implements DialogInterface.OnClickListener {
        
        int event_type;
        int right_left;
        int bottom_top;

        public DialogGestureSettingClickHandler(int event_type,int right_left,int bottom_top) {
        	this.event_type = event_type;
        	this.right_left = right_left;
        	this.bottom_top = bottom_top;
        }

        
        public void onClick(DialogInterface dialog, int clicked) {
            dialog.dismiss();
            // The list position is the option index itself, so gesture_option_string_ids must stay
            // in the same order as the action indices.
            int value = clicked;
            
            setGesturePrefValue(IWebHttpServer.this,event_type,right_left,bottom_top,value);
        }

    }
    
    /**
     * Action bound to a corner gesture. The return value tells whether the event was consumed.
     */
    public static interface OnEBDicGestureListener {
    	
    	/**
    	 * 
    	 * @param bottom 1 when the content is scrolled to its end, otherwise 0
    	 * @param height height of the content view
    	 */
    	public boolean run(int bottom,int height);
    	
    }
    
    private static boolean bHasAddedView = false;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private WindowManager.LayoutParams mWindowParams2;
    private WindowManager.LayoutParams mWindowParams_now;
    private ImageButton mWindowMoveBtn;
    private EditText mKeywordEdit;
    private RelativeLayout mListRelativeContent;
    public static DisplayMetrics mMetrics = new DisplayMetrics();
    public static boolean use_full_capture_screen_list = false;
    private RelativeLayout relativeContent;
    private View mLineView5;
    private LinearLayout relativeContentContain;
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mWinSmallest;
    private boolean lastWinStateSmallest;
    public String cur_test_mode_keyword = null;
    
    /**
     * Rows are event types (0 single tap, 1 double tap, 2 long press); columns are 0 right and 1
     * left. Cell value 0 means no action. Five rows of two give ten cells.
     */
    public static int[][] gesture_index_map = new int[][] { new int[2], new int[2],
                                                          new int[2], new int[2],
                                                          new int[2]};
    
    public static int[][] gesture_top_index_map ;
    
    public static int[][] gesture_tnw_index_map;
    
    public static int[][] gesture_top_tnw_index_map;
    
    public static int[] gesture_option_string_ids;
    
    boolean gesture_mode;
    AdapterView.OnItemClickListener wordlistListerner;
    static boolean gesture_emphasize;
	Vibrator mVibrator;
	int vibrate_duration;
	boolean isToolBarLongClickSettings;
	boolean use_multple_list;
	MyViewGroup mViewListGroup;
    boolean bShowloadding;
    private LinearLayout mCaptureWindowLayout;
    private CaptureWebView mDictContentView;
    private ListView mDictListView;
    boolean bMaxWindowsStatus;
    LinearLayout note_edit_dialog;
    boolean trigger_text_watcher;
	private long current_appWidget_row_id;

	/**
	 * Moves the selection one item up and scrolls it into view. At the first item of a
	 * multi-screen list group it switches to the screen on the left instead. Returns true only
	 * when it moved. bShowloadding is cleared on every false return.
	 */
	boolean prevListItem(boolean bShowMsg) {

		if (mDictListView != null && mDictListView.getAdapter() != null) {

			if (!use_multple_list
					&& mDictListView.getOnItemClickListener() == null) {
				bShowloadding = false;
				return false;
			}

			final int current_pos = mDictListView.getCheckedItemPosition();
			final ListAdapter adapter = mDictListView.getAdapter();
			final int count = adapter.getCount();
			int prev_pos = current_pos - 1;
			// A checked position of 0 means the top is reached. With no checked item, -1 gives
			// prev_pos -2, which is clamped to 0.
			if (count > 0 && current_pos != 0) {

				if (prev_pos < 0)
					prev_pos = 0;

				if (use_multple_list) {
					wordlistListerner.onItemClick(null, null, prev_pos, 0);
				} else {
					mDictListView.getOnItemClickListener().onItemClick(null,
							null, prev_pos, 0);
				}

				final int visibleChildCount = mDictListView
						.getLastVisiblePosition()
						- mDictListView.getFirstVisiblePosition() + 1;
				final int firstVisiblePos = mDictListView
						.getFirstVisiblePosition();

				// When the target is at or above the first visible row, scroll so it sits near the
				// middle. Example: 9 visible rows give offset 4, so target 10 scrolls to 6.
				if (prev_pos <= firstVisiblePos) {
					
					int offset = (visibleChildCount - 1) / 2;
					int scroll_pos = prev_pos - offset;
					if (scroll_pos < 0)
						scroll_pos = 0;
					// smoothScrollToPosition exists only from API 8. Long jumps of more than 20
					// rows use setSelection so the scroll does not crawl.
					if (firstVisiblePos - scroll_pos <= 20
							&& Build.VERSION.SDK_INT >= 8) {
						mDictListView.smoothScrollToPosition(scroll_pos);
					} else {
						mDictListView.setSelection(prev_pos);
					}
				} else if (prev_pos >= mDictListView.getFirstVisiblePosition()
						&& prev_pos <= mDictListView.getLastVisiblePosition()) {
				} else {

					int dif = 0;

					if (prev_pos < mDictListView.getFirstVisiblePosition())
						dif = mDictListView.getFirstVisiblePosition() - prev_pos;
					if (prev_pos > mDictListView.getLastVisiblePosition())
						dif = prev_pos - mDictListView.getLastVisiblePosition();

					if (dif <= 20 && Build.VERSION.SDK_INT >= 8) {
						mDictListView.smoothScrollToPosition(prev_pos);
					} else {
						mDictListView.setSelection(prev_pos);
					}
				}

				return true;
			} else {
				// Type 0 means a single list, so there is no screen to the left.
				if (mViewListGroup.getType() != 0) {
					final int list_index = mViewListGroup.getCurrentIndex();
					mViewListGroup.getScreenMaxCount();
					if (list_index > 0) {
						clear_track_search_item_click();
						mViewListGroup.gotoLeftScreen(false);
						return true;
					}
				}
				if (bShowMsg)
					Toast.makeText(this, R.string.reach_first,
							Toast.LENGTH_SHORT).show();
			}
		}

		bShowloadding = false;
		return false;
	}
	
    private void showKeyboard()
    {
        InputMethodManager mInputManager =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        
        // Before Honeycomb, showSoftInput on an overlay edit often has no effect, so the keyboard
        // is toggled instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);
        else 
        	mInputManager.showSoftInput(mKeywordEdit, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * Maps a touch to a corner of the content view. The bottom strip is 38dp high and split into
     * right and left halves. The top corners are 38dp squares. Example: at density 2.0, span is
     * 76px, so on an 800px-high view the bottom strip starts at y = 724. A touch outside the
     * corners leaves gesture mode and toolbar settings mode and is not consumed.
     */
    boolean handleSearchResultGestureEvent(int event_type,MotionEvent e) {
    	
    	boolean handle = false;
		if ( EBDic.PROFESSION_VERSION == true ) {
		
			 final int height = mDictContentView.getHeight();
			 final int width = mDictContentView.getWidth();
			 final int span = (int)(38 * mMetrics.density);
			 final int x_span = width / 2;
			 final int bottom_height = height - span;
			 
			 final int scroll_pos = mDictContentView.getScrollY();
			 final int c_height = (int)(mDictContentView.getContentHeight() * mDictContentView.getScale());
			 // bottom is true when the visible window reaches the end of the scaled content.
			 final boolean bottom =( (scroll_pos + height ) >= c_height );
			 
			 if ( e.getY() >= bottom_height && e.getX() >= width - x_span) {
				  
				  handle = onHandleBottomSearchResultGestureEvent(event_type,0,bottom ? 1 : 0,height,e);
				  
			  } else if ( e.getY() >= bottom_height && e.getX() <=  x_span ) {
				  
				  handle = onHandleBottomSearchResultGestureEvent(event_type,1,bottom ? 1 : 0,height,e);
				  
			  } else if ( e.getY() <=  span && e.getX() >= width - span ) {
				  
				  handle = onHandleTopSearchResultGestureEvent(event_type,0,bottom ? 1 : 0,height,e);
				  
			  } else if ( e.getY() <=  span && e.getX() <=  span ) {
				  
				  handle = onHandleTopSearchResultGestureEvent(event_type,1,bottom ? 1 : 0,height,e);
				  
			  } else {

				  if ( gesture_mode ) {
					  setGestureMode(false);
				  }

				  if ( isToolBarLongClickSettings ) {
					  updateToolBarLongClickView(false);
				  }
			  }
		}
		return handle;
    }
    

    

    /**
     * In gesture mode the touch opens the settings chooser. Otherwise it runs the action mapped
     * for the top corners. Index 0 means unmapped. A mapped action is skipped while the note
     * editor is visible.
     */
    boolean onHandleTopSearchResultGestureEvent(int event_type,int right_left,int bottom,int height,MotionEvent e) {
    	
    	boolean handle = false;
    	if ( ShowGestureSettingDialog(event_type,right_left,1) ) {
    		
    		handle = true;
    	} else { 
    	 	  
    	 		  
    	 	  switch( event_type ) {
    	  	 		  
        		  // Event 4 runs nothing. It only reports whether a long press is mapped for this
        		  // corner, so the same touch sequence is consumed consistently.
        		  case 4: {// long press
        		    
        		    handle =  gesture_top_index_map[2][right_left] != 0;
        		   }break;
        		  
        		  default: {
        			  
        			  int index = gesture_top_index_map[event_type][right_left];
        			  if ( index != 0 && gesture_selection_map_array[index][0] != null && ( note_edit_dialog == null || note_edit_dialog.getVisibility() != View.VISIBLE ) ) {
        			  
        			  	   if ( event_type == 2 ) {
        			  		   //long press
        			  		 mVibrator.vibrate(vibrate_duration);
        			  	   }
        			  	   OnEBDicGestureListener listener = (OnEBDicGestureListener)gesture_selection_map_array[index][0];
        			  	   listener.run(bottom, height);
        			  	   handle = true;
        			  
        		  	  } else if ( event_type == 1 ) {
        		  		  //double tap
        		  		  if ( right_left == 0 ) {
        		  				  handle = gesture_top_right_down_check_run.run(bottom, height);
        		  		  	} else {
        		  		  		handle = gesture_top_left_down_check_run.run(bottom, height);
        		  		  	}
        		  	  }
        	      }
    	 	  }
    	}
    	
    	return handle;
    }
	/**
	 * Mirrors onHandleTopSearchResultGestureEvent for the bottom corners, using gesture_index_map.
	 */
	boolean onHandleBottomSearchResultGestureEvent(int event_type,int right_left,int bottom,int height,MotionEvent e) {
	    	
	    	boolean handle = false;
	    	if ( ShowGestureSettingDialog(event_type,right_left,0) ) {
	    		
	    		handle = true;
	    	} else { 
	    	 	  
	    	 		  
	    	 	  switch( event_type ) {
		    	  	 		  
	        		  case 4: {// long press
	        		    
	        		    handle =  gesture_index_map[2][right_left] != 0;
	        		   }break;
	        		  
	        		  default: {
	        			  
	        			  int index = gesture_index_map[event_type][right_left];
	        			  if ( index != 0 && gesture_selection_map_array[index][0] != null && ( note_edit_dialog == null || note_edit_dialog.getVisibility() != View.VISIBLE ) ) {
	        			  
	        			  	   if ( event_type == 2 ) {
	        			  		   //long press
	        			  		 mVibrator.vibrate(vibrate_duration);
	        			  	   }
	        			  	   OnEBDicGestureListener listener = (OnEBDicGestureListener)gesture_selection_map_array[index][0];
	        			  	   listener.run(bottom, height);
	        			  	   handle = true;
	        			  
	        		  	  } else if ( event_type == 1 ) {
	        		  		  //double tap
	        		  		  if ( right_left == 0 ) {
	        		  				  handle = gesture_right_down_check_run.run(bottom, height);
	        		  		  	} else {
	        		  		  		handle = gesture_left_down_check_run.run(bottom, height);
	        		  		  	}
	        		  	  }
	        	      }
	    	 	  }
	    	}
	    	
	    	return handle;
	    }
	OnEBDicGestureListener gesture_right_down_check_run;
	OnEBDicGestureListener gesture_left_down_check_run;
	OnEBDicGestureListener gesture_top_right_down_check_run;
	OnEBDicGestureListener gesture_top_left_down_check_run;
	Object [][]gesture_selection_map_array;
    class SearchWordInfo
    {
    	Runnable postRun = null;
    	public SearchWordInfo(Runnable r) {
    		postRun = r;
    	}
    	
    	public SearchWordInfo() {
    		
    		postRun = null;
    	}
    }
	void searchRelativeWords() {

		if (!WordNet.useWordnetDB() && EBDic.mHunspell == null) {
			Toast.makeText(this, R.string.wordnet_is_not_installed,
					Toast.LENGTH_SHORT).show();
		} else {

			Runnable postRun = new Runnable() {

				public void run() {
					if (use_full_capture_screen_list
							&& EBDic.tnw_flag == 0) {
						setFullListScreen(true);
						mDictListView.requestFocus();
					}
				}
			};

			final SearchWordInfo searchinfo = new SearchWordInfo(postRun);
			
			String keyword = mKeywordEdit.getText().toString();
			// In widget test mode an empty edit falls back to the current test keyword.
			if (keyword.length() <= 0 && current_appWidget_row_id >= 0L && EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode) {
				keyword = cur_test_mode_keyword;
			}
			
			// An empty keyword searches nothing, but the window is still reset below.
			if (keyword.length() > 0) {
				makeDictContent(keyword, 0, -1, null,
						false, null, 5, 0, -1,
						searchinfo);
			}
			hideCaptureInputMethod();
			if ( relativeContent.isShown() )
				setContentRequestFocus();
			else this.mListRelativeContent.requestFocus();
			setCaptureWindowNormal();

		}

	}
	/**
	 * Parses the hit entry into reading and kanji, puts the reading into the edit and searches it.
	 * Returns false for null, blank or unparsable text.
	 */
	boolean exactSearch(String text, boolean bParseKanji) {
		boolean handle = false;
		final String[] result = new String[] { "", "" };
		if (text != null && text.trim().length() != 0) {

			EBDic.parseHitEntry(text, result, false);
			final String _cana = AsciiUtils.convertNonAscii(result[0]);
			final String _kanji = result[1];

			if (_cana != null && _cana.trim().length() != 0) {

				handle = true;
				// Cleared before setText so the text watcher does not start its own search for
				// this change.
				trigger_text_watcher = false;
				mKeywordEdit.setText(_cana);
				final String word = _cana;

				// Posted with delay 0 so the history update runs after the current event, not
				// within it.
				mKeywordEdit.postDelayed(new Runnable() {

					public void run() {
						addHistoryWord(word);
						SendWebHistoryWord(word, 0);
					}
				}, 0);

				// Kanji is passed as a hint only when the reading is not all ASCII and the kanji
				// is non-blank.
				makeDictContent(word, 0, -1, null, false,
						(!EBDic.isAllASCII(_cana) && (_kanji.trim().length() > 0)) ? _kanji
								: null, 2, 0, -1,
						null);
			}
		}
		return handle;
	}
	/**
	 * Returns false outside gesture mode so the caller runs the mapped action. In gesture mode the
	 * event is always consumed. Events 3 and 4 and touches while the note editor is visible are
	 * swallowed without a dialog.
	 */
	boolean ShowGestureSettingDialog(int event_type, int right_left,
			int bottom_top) {
		
		if (!gesture_mode) {
			return false;
		}
		if (event_type == 4 || event_type == 3) {
			// no settings dialog for event types 3 and 4
			return true;
		}

		boolean handle = true;
		
		// avoid showing the chooser dialog while the note edit dialog is visible
		if (note_edit_dialog != null  && note_edit_dialog.getVisibility() == View.VISIBLE) {
			return handle ;
		}
		else if (event_type == 2) {
			/* Long press */
			mVibrator.vibrate(vibrate_duration);
		}

		final String[] gesture_options = new String[gesture_option_string_ids.length];
		for (int i = 0; i < gesture_option_string_ids.length; i++) {
			gesture_options[i] = getString(gesture_option_string_ids[i]);
		}

		int option_index = 0;

		if (bottom_top == 0)
			option_index = gesture_index_map[event_type][right_left];
		else
			option_index = gesture_top_index_map[event_type][right_left];

		String title_positon = "";
		String title_action = "";

		if (bottom_top == 0 && right_left == 0)
			title_positon = this.getString(R.string.gesture_bottom_right);
		else if (bottom_top == 0 && right_left == 1)
			title_positon = this.getString(R.string.gesture_bottom_left);
		else if (bottom_top == 1 && right_left == 0)
			title_positon = this.getString(R.string.gesture_top_right);
		else if (bottom_top == 1 && right_left == 1)
			title_positon = this.getString(R.string.gesture_top_left);

		if (event_type == 0)
			title_action = this.getString(R.string.gesture_single_tap);
		else if (event_type == 1)
			title_action = this.getString(R.string.gesture_double_tap);
		else if (event_type == 2)
			title_action = this.getString(R.string.gesture_long_press);

		String title = title_positon + ", " + title_action;
		
		AlertDialog dialog =
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setSingleChoiceItems(gesture_options, option_index,
							new DialogGestureSettingClickHandler(event_type,right_left,bottom_top))
				.setNegativeButton(R.string.cancel,
						new DialogButtonClickHandler())
				.create();
		// The service has no activity window, so the dialog needs a system alert window type. That
		// type requires the overlay permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		// Must run after show(), because the list view exists only once the dialog is shown.
		EBDic.centerAlterDialogSeletedItem(dialog, null, option_index, gesture_options.length, -1);
		
		return true;
	}

	/**
	 * Fills the map row by row from a comma list made by getGesturePrefString. For example,
	 * "0,3,0,0,0,0,0,0,0,0" sets gesture_index_map[0][1] to 3. Too few values throw
	 * ArrayIndexOutOfBoundsException, and non-numbers throw NumberFormatException.
	 */
	public static void setGestrueIndexMap(String value, int top) {

		int[][] index_map = gesture_index_map;
		if (top == 1)
			index_map = gesture_top_index_map;

		final String[] values = value.split(",");
		int count = 0;
		for (int i = 0; i < index_map.length; i++) {
			for (int j = 0; j < index_map[i].length; j++) {
				index_map[i][j] = Integer.parseInt(values[count++]);
			}
		}
	}
	
	/**
	 * Default pref string. When tnw_flag is 1 it uses the tnw map values, otherwise every cell is
	 * 0. Values come in the same row-major order as getGesturePrefString.
	 */
	public static String getGestureDefaultPrefString(int top) {

		String res = "";

		int[][] index_map = gesture_index_map;
		int[][] index_tnw_map = gesture_tnw_index_map;
		
		if (top == 1) {
			
			index_map = gesture_top_index_map;
			index_tnw_map = gesture_top_tnw_index_map;
		}
		
		for (int i = 0; i < index_map.length; i++) {
			for (int j = 0; j < index_map[i].length; j++) {
				
				if ( EBDic.tnw_flag == 1 ) {
					
					if (res.length() <= 0)
						res = res + index_tnw_map[i][j];
					else
						res = res + "," + index_tnw_map[i][j];
					
				} else {
					
					if (res.length() <= 0)
						res = res + "0";
					else
						res = res + ",0";
				}
			}
		}

		return res;
	}
	
	static void checkGestureAllOP() {
		gesture_emphasize = (checkGestureOp(19) || checkGestureOp(20));
	}
	
	/**
	 * Updates one cell, saves the whole map under the key for its half (top 0 is bottom, otherwise
	 * top), then recomputes gesture_emphasize.
	 */
	public static void setGesturePrefValue(Context context,int event_type,int right_left,int top,int value) {
    	 SharedPreferences pre =  PreferenceManager.getDefaultSharedPreferences(context);
		 if ( top == 0 ) {
    	  
    		 gesture_index_map[event_type][right_left] = value;
    		 
    		 String s = getGesturePrefString(0);
	       	 pre.edit().putString("capture_content_gesture_settings", s).commit();
	       	
		 } else {
			 
			 gesture_top_index_map[event_type][right_left] = value;
	   		 
			 String s = getGesturePrefString(1);
	       	 pre.edit().putString("capture_content_top_gesture_settings", s).commit();
		 }
		 
		 checkGestureAllOP();
    }
	
	/**
	 * Scans both the bottom and top maps for the action index op.
	 */
	static boolean checkGestureOp(int op) {
		
		int[][] index_map = gesture_index_map;

		for(int k = 0; k < 2; k++) {
			
			if ( k == 1 ) {
				index_map = gesture_top_index_map;
			}
			
			for (int i = 0; i < index_map.length; i++) {
				for (int j = 0; j < index_map[i].length; j++) {
					if ( index_map[i][j] == op )
						return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Serializes the map row by row with commas and no trailing comma. For a five-by-two map this
	 * is ten values.
	 */
	public static String getGesturePrefString(int top) {

		String res = "";

		int[][] index_map = gesture_index_map;
		if (top == 1)
			index_map = gesture_top_index_map;
		for (int i = 0; i < index_map.length; i++) {
			for (int j = 0; j < index_map[i].length; j++) {
				if (res.length() <= 0)
					res = res + index_map[i][j];
				else
					res = res + "," + index_map[i][j];
			}
		}

		return res;
	}
	
	
	/**
	 * The separator line shows only while both the content and the list are visible.
	 */
	void updateLine5() {
		
		if ( mListRelativeContent != null && mLineView5 != null ) {
			
			final boolean bShowContent = relativeContent.isShown();
			final boolean bShowList = mListRelativeContent.getVisibility() == View.VISIBLE;
			
			final boolean bShow = (bShowContent && bShowList );
			
			if ( bShow ) {
				
				mLineView5.setVisibility(View.VISIBLE);
			} else {
				
				mLineView5.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Restores the previous small state (smallest or min) when the window is attached and not
	 * already smallest.
	 */
	void setCaptureLastMinOrSmallest() {
		
		if ( bHasAddedView && !mWinSmallest ) {
			
			if ( lastWinStateSmallest )
				setCaptureWindowSmallest();
			else setCaptureWindowMin();
		}
	}
	
	 /**
	  * Maximized means full-screen size placed at the origin.
	  */
	 boolean isCaptureMaxWindow() {
		
		 return mWindowParams_now.width == mScreenWidth && mWindowParams_now.height == mScreenHeight 
				 && mWindowParams2.x == 0 && mWindowParams2.y == 0;
	}
	
	/**
	 * Switches between maximized and the size and position held in mWindowParams. The screen size
	 * is refreshed before maximizing. Always returns true, even when no view is attached.
	 */
	boolean toggleMaxWindow() {
		
		if ( bHasAddedView ) {
			if (isCaptureMaxWindow()) {
				
				mWindowParams2.x = mWindowParams.x;
				mWindowParams2.y = mWindowParams.y;
				mWindowParams2.width = mWindowParams.width;
				mWindowParams2.height = mWindowParams.height;
				
				mWindowParams_now = mWindowParams2;
				mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
				bMaxWindowsStatus = false;
			} else {
				
				updateDisplaySize(false);
				
				mWindowParams2.x = 0;
				mWindowParams2.y = 0;
				mWindowParams2.width = mScreenWidth;
				mWindowParams2.height = mScreenHeight;
				
				mWindowParams_now = mWindowParams2;
				mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
				bMaxWindowsStatus = true;
			}
		}
		return true;
	}
	
	void setCatpureContent(boolean show) {
		
		int value = View.GONE;
		// While the full-screen list is visible, a request to show content is ignored so the list
		// keeps the screen. Hiding moves focus to the move button first.
		if ( !use_full_capture_screen_list || mListRelativeContent.getVisibility() != View.VISIBLE || !show ) {
			
			if ( show ) {
				value = View.VISIBLE;
			} else {
				
				mWindowMoveBtn.requestFocus();
			}
			relativeContentContain.setVisibility(value);
		}
	}
}
