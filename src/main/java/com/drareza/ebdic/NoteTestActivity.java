/*
 * Runs a vocabulary quiz over saved note rows. It picks a random row inside a chosen block of
 * rows, shows its dictionary or note content in a WebView with the word emphasized, and checks the
 * typed answer against the stored word. Each row keeps its quiz state as '&'-joined key=value
 * pairs in cursor column 7 ("extra"). getExtra reads that column, and setExtra plus
 * updateFieldExtra rebuild it and write the whole row back. nextTest reloads the cursor, skips
 * learned rows, counts the attempt and renders. Static fields carry the current row, texts and
 * mode across activity instances, so a recreated screen restores the same question.
 */
package com.drareza.ebdic;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * Quiz screen. Most handlers need onCreate to have found rows, because they read the current row
 * of mNotesCursor.
 */
public class NoteTestActivity extends Activity {
    private static final String TAG = "NoteTestActivity";
    /**
     * Option menu item ids, matched in onOptionsItemSelected.
     */
    private static final int MENU_RESETALL = 1;
    private static final int MENU_RESETRANGE = 2;
    private static final int MENU_RESETWORD = 3;
    private static final int MENU_MODE = 4;
    private static final int MENU_RANGE_SELECTION = 5;

    /**
     * One-element drawable tables indexed by zoomType, which setZoomLayout always sets to 0. Only
     * index 2 of zoomAnimations is loaded, in onResume.
     */
    private static final int[] zoomUpId = {R.drawable.navi_previous_page};
    private static final int[] zoomDownId = {R.drawable.navi_next_page};
    private static final int[] zoomWidthId = {R.drawable.navi_show_page_dialog};
    private static final int[] zoomAnimations = {R.anim.zoom_disappear, R.anim.zoom_almost_disappear, R.anim.zoom};

    public static final String KEY_TEST_MODE = "test_mode";
    public static final String KEY_TEST_ALL_RANGE_CURRENT_POS = "all_test_range_current_pos";
    public static final String KEY_TEST_CHECK_RANGE_CURRENT_POS = "check_test_range_current_pos";

    /**
     * Index of the block of EBDicSettings.TestRangeSize rows being tested. The all_ and check_
     * copies keep a separate position per mode, and the mode dialog swaps the matching one in.
     */
    public static int range_current_pos = 0;
    public static int all_range_current_pos = 0;
    public static int check_range_current_pos = 0;

    Button AnswerButton;
    EditText AnswerText;
    WebView  TestContent;
    ScrollView AnswerScroll;
    TextView TestResult;

    private DbAdapter      mDbHelper;
    private Cursor mNotesCursor = null;
    
    private Animation zoomAnim;
    private ImageButton zoomUpButton;
    private ImageButton zoomDownButton;
    private ImageButton zoomWidthButton;
    private RelativeLayout activityLayout 	= null;
    private LinearLayout noteNavLayout;
    private Handler 	zoomHandler 	= null;
    private Runnable 	zoomRunnable	= null;
    /**
     * Milliseconds the navigation bar stays visible after onResume before fadeZoom runs.
     */
    private int			fadeStartOffset	= 7000;
    
    /**
     * A row whose correct_count reaches this value gets test_disable=true, and nextTest skips it.
     */
    private int correct_limit = 3;

    /**
     * Static so they survive recreation: onPause saves the two texts, setHtmlStyleSearchText saves
     * testContent, and onCreate puts them back.
     */
    static CharSequence testResult = null;
    static CharSequence answerText = null;
    static String matchtext;
    static String answer;
    static String testContent;
    /**
     * -1 means no question has been shown yet. nextTest sets both, and onCreate restores the saved
     * question only when rowId is not negative.
     */
    public static int note_current_cursor_pos = -1;
    public static long rowId = -1;

    Random rand;
    Vibrator mVibrator;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Preferences and shared helpers go through EBDic.self, so without it the activity closes
        // at once.
        Log.i(TAG, " EBDic.self : " + EBDic.self);
        if (EBDic.self == null) {
        	finish();
        	return;
        }
        
        setContentView(R.layout.note_test);
    	AnswerButton = (Button) findViewById(R.id.AnswerButton);
    	AnswerText = (EditText) findViewById(R.id.AnswerText);
    	TestContent = (WebView) findViewById(R.id.TestContent);
    	AnswerScroll = (ScrollView) findViewById(R.id.AnswerScroll);
    	TestResult = (TextView) findViewById(R.id.TestResult);
    	activityLayout = (RelativeLayout) findViewById( R.id.testContentRelativeLayout );
        EBDic.setWebViewSettings(TestContent, 0);
        
        rand = new Random();
        
        mVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        mDbHelper = new DbAdapter(this);
		// An open failure is only logged, and the code below still queries the adapter.
		try {
			mDbHelper.open(EBDic.current_database_file);
		} catch (SQLiteException e) {
		    Log.e(TAG, "SQLiteException : " + e.getMessage());
		}
        
		// CheckListmode 0 tests every row and 1 tests only checked rows; the title follows the
		// mode.
		if (CheckListmode == 0) {
			setTitle("Note Test - All");
		} else {
			setTitle("Note Test - Checked");
		}

        if (mNotesCursor != null) {
        	mNotesCursor.close();
        }
        // Loads the rows for the current mode; db_total_count decides between restoring, drawing a
        // new question or showing the empty notice.
        mNotesCursor = mDbHelper.getallasc(CheckListmode);
        db_total_count = mNotesCursor.getCount();
        
        // An earlier instance already showed a question, so its saved text, result and content are
        // shown again and the cursor returns to that row. No new test_count is recorded in this
        // case.
        if (rowId >= 0 && note_current_cursor_pos < db_total_count) {
        	AnswerText.setText(answerText);
            TestResult.setText(testResult);
            setHtmlStyleSearchText(testContent, 0);
            mNotesCursor.moveToPosition(note_current_cursor_pos);
        } else if (db_total_count > 0) { 
            nextTest();
        } else {
            // no words to test: show a notice and skip the button setup
            ShowNoWordConfirmExitAppDialog("There is no Word!!", "Empty Word!!");
            return;
        }

        // The match is exact and case-sensitive. Counters are built on m_update_extra, the extra
        // string last written for this row, because the cursor is not requeried after an update
        // and column 7 still holds older text. Example: correct_count 2 becomes 3, which reaches
        // correct_limit and also writes test_disable=true. Afterwards the content is shown again
        // without the emphasis and the keyboard is hidden.
        AnswerButton.setOnClickListener(new OnClickListener() {
    		
    		public void onClick(View v) {
    			if (db_total_count <= 0) {
    				return;
    			}
    			if (answer.equals(AnswerText.getText().toString())) {
    				TestResult.setText(Html.fromHtml("<br><font color=#ff0000>(O)</font> The answer is correct."));
    				int correct_count = getCount("correct_count");
    				updateFieldExtra(m_update_extra, "correct_count", Integer.toString(++correct_count));
    				
    				if (correct_count >= correct_limit) {
    					updateFieldExtra(m_update_extra, "test_disable", "true");
    				}
    			} else {
    				int incorrect_count = getCount("incorrect_count");
    				updateFieldExtra(m_update_extra, "incorrect_count", Integer.toString(++incorrect_count));
    				TestResult.setText(Html.fromHtml("<br><font color=#0000ff>(X)</font> The answer is not correct."));
    			}
    	        setHtmlStyleSearchText(matchtext, 0);

    	        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
    	        imm.hideSoftInputFromWindow(AnswerText.getWindowToken(), 0); 
    		 }
    	});
    	
    	setZoomLayout();
    }

    private Menu m_menu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

    	m_menu = menu;
        // Items are added only when rows exist, so an empty list gets an empty menu.
        if (db_total_count > 0) {
	    	menu.add(0, MENU_RESETALL, 0, "Reset all");
	    	menu.add(0, MENU_RESETRANGE, 0, "Reset Range");
	    	menu.add(0, MENU_RESETWORD, 0, "Reset Word");
	    	menu.add(0, MENU_MODE, 0, "Mode");
	    	menu.add(0, MENU_RANGE_SELECTION, 0, "Range");
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		// The progress dialog is posted to the main thread, then ResetThread does the database
    		// work on a separate thread. bResetAll tells both runnables which reset was chosen.
    		case MENU_RESETALL:
    	        if (db_total_count > 0) {
    	    		bResetAll = true; 
    	    		new Handler().post(ShowResetProgress);
    	    		Thread reset_thread = new Thread(null, ResetThread, "Reset");
    	    		reset_thread.start();
    	        }
    			break;
    		case MENU_RESETRANGE:
    	        if (db_total_count > 0) {
    				bResetAll = false; 
    				new Handler().post(ShowResetProgress);
    				Thread reset_thread = new Thread(null, ResetThread, "Reset");
    				reset_thread.start();
    	        }
    			break;
    		// Removes test_count, correct_count and incorrect_count from the current row, but
    		// leaves test_disable and check untouched. On success the status line is redrawn with
    		// zeros.
    		case MENU_RESETWORD:
    	        if (db_total_count > 0) {
		    		String update_extra = setExtra(mNotesCursor.getString(7), "test_count", null);
		    		update_extra = setExtra(update_extra, "correct_count", null);
		    		update_extra = setExtra(update_extra, "incorrect_count", null);
		    		boolean ok = mDbHelper.update(mNotesCursor.getLong(0), mNotesCursor.getString(1), mNotesCursor.getLong(2), 
		    				mNotesCursor.getInt(3), mNotesCursor.getInt(4), mNotesCursor.getString(5), 
							mNotesCursor.getString(6), update_extra);
		    		if (ok) {
		    			m_update_extra = update_extra;
		    			updateCursor();
		    			mNotesCursor.moveToPosition(note_current_cursor_pos);
		    			Toast.makeText(this, "Reset word successfully", Toast.LENGTH_SHORT).show();
		    	        TestResult.setText(Html.fromHtml("(" + (note_current_cursor_pos + 1) + "/" + getRangeString() + ")<br>" + 
		    	        		"  times: " + Integer.toString(0) + 
		    	        		"  correct : " + Integer.toString(0) + 
		    	        		"  incorrect : " + Integer.toString(0)));
		    		}
    	        }
    			break;
    		case MENU_MODE:
    	        if (db_total_count > 0) {
    	        	ShowDialogCheckMode();
    	        }
    			break;
    		case MENU_RANGE_SELECTION:
    	        if (db_total_count > 0) {
    	        	ShowRangeSelectionDialog();
    	        }
    			break;
    		}
    	return super.onOptionsItemSelected(item);
    }
    
    Dialog m_RangeSelectionDialog = null;
    int range_total_size = 1;
    /**
     * Builds the 1-based label of the current block. Example: with TestRangeSize 50 and 120 rows,
     * range_total_size is 3. Position 0 gives "1~50", and position 2, the last, ends at the row
     * count, giving "101~120".
     */
    String getRangeString() {
		int  cur_range = range_current_pos;
		String a_range = null;
		if (range_current_pos == range_total_size - 1) {
			a_range = Integer.toString(cur_range * EBDicSettings.TestRangeSize + 1) + "~" + 
					Integer.toString(db_total_count);
		} else {
			a_range = Integer.toString(cur_range * EBDicSettings.TestRangeSize + 1) + "~" + 
					Integer.toString((cur_range + 1) * EBDicSettings.TestRangeSize);
		}
		return a_range;
    }

    /**
     * Lists one label per block, worked out as in getRangeString, with the current block
     * preselected. Picking one only stores it; the next question drawn uses it.
     */
    void ShowRangeSelectionDialog() {
    	int i = 0;
        String[] range_options = new String[range_total_size];
        for (i = 0; i < range_total_size; i++) {
        		if (i == range_total_size - 1) {
        			range_options[i] = Integer.toString(i * EBDicSettings.TestRangeSize + 1) + "~" + 
        				Integer.toString(db_total_count);
        		} else {
	        		range_options[i] = Integer.toString(i * EBDicSettings.TestRangeSize + 1) + "~" + 
	    				Integer.toString((i + 1) * EBDicSettings.TestRangeSize);
        		}
        }
        
    	m_RangeSelectionDialog = new AlertDialog.Builder(this)
    	.setTitle("Range Selection")
    	.setSingleChoiceItems(range_options, range_current_pos, new DialogRangeSelectionClickHandler())
        .setNegativeButton("Cancel", new DialogButtonClickHandler())
        .create();
    	m_RangeSelectionDialog.show();
    }

    Dialog mConfirmExitAppDialog = null;
    /**
     * Shows a title-only dialog and writes the message into the result line, then blanks the
     * content view. Its OK button only dismisses, so the activity stays open.
     */
    void ShowNoWordConfirmExitAppDialog(String title, String message) {
    	mConfirmExitAppDialog = new AlertDialog.Builder(this)
    	.setTitle(title)
    	.setPositiveButton("OK", new ConfirmExitDialogButtonClickHandler())
    	.create();
    	
    	mConfirmExitAppDialog.show();
        TestResult.setText(Html.fromHtml("<br> " + message));
        setHtmlStyleSearchText("", 0);
    }
    
	/**
	 * The extra string from the most recent updateFieldExtra call. The answer handler, DisableWord
	 * and the check long-press build on it, so successive updates to the same row keep each
	 * other's keys.
	 */
	String m_update_extra;
	int db_total_count=0;
	boolean bResetAll = true;
	private ProgressDialog m_ProgressResetDialog = null;
    /**
     * Indeterminate progress dialog whose title depends on bResetAll. It is dismissed by
     * posResetProgressThread.
     */
    private Runnable ShowResetProgress = new Runnable()
    {
		public void run()
		{
			String process_message = "Reset all..";
			if (!bResetAll) {
				process_message = "Reset range..";
			}
			m_ProgressResetDialog = ProgressDialog.show(NoteTestActivity.this, process_message, "Process ...", true);
		}
    };
    /**
     * Runs off the main thread. Reset all queries its own cursor of rows whose extra mentions any
     * counter, and in mode 1 the query is limited to check=true rows. Reset range queries the rows
     * of the current mode and walks positions from the block start up to, but not including, count.
     * Each visited row loses all four quiz keys.
     */
    private Runnable ResetThread = new Runnable() {
		public void run() {
		    int pos = 0;
		    int count = 0;
		    Cursor cursor;
			if (bResetAll) { 
				String select = "extra LIKE '%test_disable=true%' or " +
						"extra LIKE '%test_count%' or " +
						"extra LIKE '%correct_count%' or " + 
						"extra LIKE '%incorrect_count%'";
		        if (CheckListmode == 1) {
		        	select = "(" + select + ") and extra LIKE '%check=true%' ";
		        }
		        
		        cursor = mDbHelper.getBySelect(select);
		        count = cursor.getCount();
			} else {
				cursor = mDbHelper.getallasc(CheckListmode);
				pos = range_current_pos * EBDicSettings.TestRangeSize;
				if (range_current_pos == range_total_size - 1) { 
					count = db_total_count;  
				} else {
					count = pos + EBDicSettings.TestRangeSize;
				}
			}
			
			for (int i=pos; i < count; i++) {
				cursor.moveToPosition(i);
				String row_extra = cursor.getString(7);
				if (row_extra == null) {
					row_extra = "";
				}
	    		String update_extra = setExtra(row_extra
	    				, "test_count", null);
	    		update_extra = setExtra(update_extra, "test_disable", null);
	    		update_extra = setExtra(update_extra, "correct_count", null);
	    		update_extra = setExtra(update_extra, "incorrect_count", null);
				mDbHelper.update(cursor.getLong(0), 
							cursor.getString(1), cursor.getLong(2), cursor.getInt(3), 
							cursor.getInt(4), cursor.getString(5), cursor.getString(6),
							update_extra);
			}
			cursor.close();
			// Dialog and view work must happen on the main thread, so the wrap-up is handed back
			// there.
			runOnUiThread(posResetProgressThread);
		}
	};
    /**
     * Closes the progress dialog, reloads the rows for the current mode and draws a fresh
     * question, which shows the cleared counters.
     */
    private Runnable posResetProgressThread = new Runnable() {
        public void run() {
        	if (m_ProgressResetDialog != null) {
        		m_ProgressResetDialog.dismiss();
        		m_ProgressResetDialog = null;
        	}
            
			if (mNotesCursor != null) {
				mNotesCursor.close();
			}
			mNotesCursor = mDbHelper.getallasc(CheckListmode);
        	nextTest();
        }
    };
    
    /**
     * Requeries the rows and recomputes the block count as (rows - 1) / TestRangeSize + 1, for
     * example 119 / 50 + 1 = 3. With no rows it shows the empty notice.
     */
    void updateCursor() {
        if (mNotesCursor != null) {
        	mNotesCursor.close();
        }
        mNotesCursor = mDbHelper.getallasc(CheckListmode);
        db_total_count = mNotesCursor.getCount();
        range_total_size =(db_total_count - 1) / EBDicSettings.TestRangeSize + 1;
        if (db_total_count <= 0) {
        	ShowNoWordConfirmExitAppDialog("There is no Word!!", "Empty Word!!");
        }
    }
    
    /**
     * Also used as the checked index in the mode dialog, whose items are ordered all, checked.
     */
    public static int CheckListmode = 0; // 0 : all 1: check list
    
	/**
	 * How many times hint was pressed for the current question; nextTest resets it to 0.
	 */
	static int hint_count = 0; 
    /**
     * Picks the block bounds min..max and a random start inside them. Example: with size 50 and
     * 120 rows, block 2 gives min 100, a start of 100..119 and max 119, while block 1 gives
     * 50..99. The loop then visits at most max - min + 1 rows, wrapping from max back to min, and
     * stops at the first row that is neither learned (correct_count >= correct_limit) nor
     * disabled. Starting at 118 with rows 118 and 119 learned, it lands on 100.
     */
    void nextTest() {
    	updateCursor();
    	if (db_total_count <= 0)
    		return;
    	hint_count = 0;
    	int max = 0; 
    	int min = range_current_pos * EBDicSettings.TestRangeSize;
    	if (range_current_pos == range_total_size - 1) {
    		note_current_cursor_pos = rand.nextInt(db_total_count - min) + min;
    		max = db_total_count - 1;
    	} else {
    		note_current_cursor_pos = rand.nextInt(EBDicSettings.TestRangeSize) + min;	
    		max = min + EBDicSettings.TestRangeSize - 1;
    	}
    	// walk the range from the random start, skipping learned or disabled words
    	int i = 0;
    	while (i < (max - min + 1)) {
    		mNotesCursor.moveToPosition(note_current_cursor_pos);
			Log.i(TAG, "note_current_cursor_pos = " + note_current_cursor_pos);

			int test_count = getCount("correct_count");
			
			boolean test_disable = getDisable();
			if (test_count >= correct_limit || test_disable) {
				if (note_current_cursor_pos >= max) {
					note_current_cursor_pos = min;
				} else {
					note_current_cursor_pos ++;
				}
			} else {
				break;
			}
	    	i++;
    	}
    	// Every row in the block was skipped, so the completion notice is shown and rowId and the
    	// view keep their previous values.
    	if (i >= (max - min + 1)) {
    		m_update_extra = null;
    		ShowNoWordConfirmExitAppDialog("Test Completely!!", "Test Completely!!");
    		return;
    	}
    	
    	// Remembers which row is on screen so a recreated activity can restore it.
    	rowId = mNotesCursor.getLong(0);
    	AnswerText.setText("");

		// Each question shown counts as one attempt. Passing null makes updateFieldExtra start
		// from column 7, and the result becomes m_update_extra for the answer handler. The status
		// line shows the incremented count.
		int test_count = getCount("test_count");
		updateFieldExtra(null, "test_count", Integer.toString(++test_count));
		int correct_count = getCount("correct_count");
		int incorrect_count = getCount("incorrect_count");
			
        TestResult.setText(Html.fromHtml("(" + (note_current_cursor_pos + 1) + "/" + getRangeString() + ")<br>" +
        		"  times: " + Integer.toString(test_count) +
        		"  correct : " + Integer.toString(correct_count) +
        		"  incorrect : " + Integer.toString(incorrect_count)
        		));
        
		// Dictionary type and id default to 0 when absent. Together with column 5 they pick the
		// dictionary used for the lookup.
		String dic_type_s = EBDic.getExtra("dic_type", mNotesCursor);
		int dic_type = 0;
		if (dic_type_s != null && dic_type_s.length() > 0) {
			dic_type = Integer.parseInt(dic_type_s);
		}
		String dic_id_s = EBDic.getExtra("dic_id", mNotesCursor);
		int dic_id = 0;
		if (dic_id_s != null && dic_id_s.length() > 0) {
			dic_id = Integer.parseInt(dic_id_s);
		}
		int dic_index = EBDic.getDicIndex(mNotesCursor.getString(5), dic_type, dic_id);

        Log.i(TAG, " EBDic.self : " + EBDic.self);
        Log.i(TAG, " mNotesCursor : " + mNotesCursor);
		// Column 3 selects where the content comes from. -2 is a note whose text is stored in the
		// extra "content" key. -3 looks the word up at the column 4 offset. -4 leaves both
		// matchtext and answer empty. Any other value is a dictionary page read at the column 4
		// offset.
		int page = mNotesCursor.getInt(3);
		int set_cursor_offset = mNotesCursor.getInt(4);
    	
		String emphasizeText = "";
    	matchtext="";
    	answer = "";
    	if (page == -2) {
    		// note entry: the content is kept in the extra field
    		matchtext = EBDic.decodeNote(EBDic.getExtra("content", mNotesCursor));
    		answer = mNotesCursor.getString(6);
    	} else if (page == -3) {
    		answer = mNotesCursor.getString(6);
			matchtext = EBDic.goToEBPosition(page, 
					mNotesCursor.getInt(4), 
					dic_index, 
					1,
					0,
					-1,
					answer, 
					null, 
					0, 
					-1,
					0);
    	} else if (page != -4) {
			matchtext = EBDic.goToEBPosition(page, 
					set_cursor_offset, 
					dic_index, 
					1,
					0,
					-1,
					null, 
					null, 
					0, 
					-1,
					0);
			answer = mNotesCursor.getString(6);
		}

		// The word to guess is marked in KEYWORD_COLOR within the content; an empty answer, as in
		// the -4 case, skips this.
		emphasizeText = matchtext;
		if (answer.length() > 0) {
			emphasizeText = EBDic.EmphasizeSearchWord2(emphasizeText, answer, EBDic.KEYWORD_COLOR, 0);
		}
		setHtmlStyleSearchText(emphasizeText, 0);
    }

    /**
     * Only the exact value "true" counts; a missing key means the row is still testable.
     */
    boolean getDisable() {
		String test_disable = getExtra("test_disable");
		if (test_disable != null && test_disable.equals("true")) {
			return true;
		}
		return false;
    }
    
    /**
     * A missing key counts as 0. The value is read from the cursor's column 7 as of the last
     * query.
     */
    int getCount(String key) {
		String s_test_count = getExtra(key);
		int test_count = 0;
		if (s_test_count != null) {
			test_count = Integer.parseInt(s_test_count);
		}
		Log.i(TAG, "test_count : " + test_count);
		return test_count;
    }

    /**
     * Used by the Yes button of the disable dialog. It marks the row on top of the latest extra
     * string and then moves on to another question.
     */
    boolean DisableWord() {
    	boolean ok = updateFieldExtra(m_update_extra, "test_disable", "true");
    	nextTest();
    	return ok;
    }
    
    /**
     * The base string is either the one given or the row's current column 7. Every other column is
     * copied unchanged from the cursor, so the whole row is written back with only the extra
     * changed. The new string is kept in m_update_extra.
     */
    boolean updateFieldExtra (String extra, String key, String val) {
		String update_extra = null;
		if (extra == null)
			update_extra = setExtra(mNotesCursor.getString(7)
					, key, val);
		else
			update_extra = setExtra(extra, key, val);
		m_update_extra = update_extra;
    	boolean ok = mDbHelper.update(mNotesCursor.getLong(0), 
    			mNotesCursor.getString(1), mNotesCursor.getLong(2), mNotesCursor.getInt(3), 
    			mNotesCursor.getInt(4), mNotesCursor.getString(5), mNotesCursor.getString(6),
    			update_extra);
    	return ok;
    }

    /**
     * Returns the value of the first pair whose key matches, or null when there is no cursor, no
     * extra or no such key. Example: "test_count=2&correct_count=1" with key correct_count gives
     * "1".
     */
    String getExtra(String key) {
    	String return_value = null;
    	if (mNotesCursor != null) {
	    	// extra holds key=value pairs separated by '&'
	    	String extra = mNotesCursor.getString(7);
	        if (extra != null) { 
	        	String[] split = extra.split("&");
	        	for (int i = 0; i < split.length; i++) {
	        		String[] key_value = split[i].split("=");
	        		if (key_value[0].equals(key)) {
	        			return_value = key_value[1];
	        			break;
	        		}
	        	}
	        }
    	}
        
        return return_value;
    }
    
    /**
     * A null extra falls back to column 7. A found key is replaced by key=val, or blanked when val
     * is null, and the pieces are rejoined while blank ones are dropped. Example: "a=1&b=2&c=3"
     * with b and null gives "a=1&c=3", and with b=5 gives "a=1&b=5&c=3". A missing key is appended
     * as "&key=val"; a missing key with null val leaves the string unchanged. An empty input gives
     * "key=val", or "" for null.
     */
    String setExtra(String extra, String key, String val) {
    	
    	if (extra == null && mNotesCursor != null) 
    		extra = mNotesCursor.getString(7);
        if (extra != null && extra.length() > 0) {
        	boolean bFound = false;
        	String[] split = extra.split("&");
        	for (int i = 0; i < split.length; i++) {
        		if (split[i].length() > 0) {
	        		String[] key_value = split[i].split("=");
	        		if (key_value[0].equals(key)) {
						if (val != null)
							split[i] = key + "=" + val;
						else 
							split[i] = "";
	        			bFound = true;
	        			break;
	        		}
        		}
        	}
        	
        	if (bFound) {
        		if (split.length == 1) {
        			if (val != null)
        				return key + "=" + val;
        			else
        				return "";
        		} else {
	        		String return_value = split[0];
	            	for (int i = 1; i < split.length; i++) {
	            		if (split[i].length() > 0) {
	            			return_value = return_value +  "&" + split[i];
	            		}
	            	}
	        		return return_value;
        		}
        	} else {
        		if (extra != null && extra.length() > 0) {
		    		if (val != null)
			    		extra = extra + "&" + key + "=" + val;
	    		} else {
	    			if (val != null)
	    				extra = key + "=" + val;
	    			else
	    				extra = "";
	    		}
        		return extra;
        	}
        } else {
			if (val != null)
				extra = key + "=" + val;
			else
				extra = "";
    		return extra;
        }
	}


	/**
	 * BUTTON1 and BUTTON2 are the positive and negative buttons; both only close the dialog.
	 */
	public class ConfirmExitDialogButtonClickHandler implements
	DialogInterface.OnClickListener {

		public void onClick( DialogInterface dialog, int clicked ) {
			switch (clicked) {
			case DialogInterface.BUTTON1:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON2:
				dialog.dismiss();
				break;
			}
		}
	}
	
	/**
	 * Yes disables the current word and advances to another one; No only closes the dialog.
	 */
	public class ConfirmDeleteDialogButtonClickHandler implements
	DialogInterface.OnClickListener {

		public void onClick( DialogInterface dialog, int clicked ) {
			switch (clicked) {
			case DialogInterface.BUTTON1:
				DisableWord();
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON2:
				dialog.dismiss();
				break;
			}
		}
	}
	
	/**
	 * The chosen index becomes the block for the current mode and is saved to preferences through
	 * EBDic.self. The question on screen stays until the next one is drawn.
	 */
	public class DialogRangeSelectionClickHandler implements
	DialogInterface.OnClickListener {

		public void onClick( DialogInterface dialog, int clicked ) {
			range_current_pos = clicked;
			if (CheckListmode == 0) {
				all_range_current_pos = range_current_pos;
			} else {
				check_range_current_pos = range_current_pos;
			}
			EBDic.self.setPreferenceRangeCurrentPos(range_current_pos, CheckListmode);
			dialog.dismiss();
		}
	}
	
	/**
	 * Switches the mode, saves it and restores that mode's block position. nextTest then reloads
	 * the cursor, so the new set of rows is used.
	 */
	public class DialogModeSelectionClickHandler implements
	DialogInterface.OnClickListener {

		public void onClick( DialogInterface dialog, int clicked ) {
			
			//do nothing if the selection has not changed
			if (CheckListmode == clicked) {
				return;
			}

			CheckListmode = clicked; 
			EBDic.self.setPreferenceTestMode(CheckListmode);

			if (CheckListmode == 0) {
				range_current_pos = all_range_current_pos;
				setTitle("Note Test - All");
				Toast.makeText(NoteTestActivity.this, "Test all mode", Toast.LENGTH_SHORT).show();
			} else {
				range_current_pos = check_range_current_pos;
				setTitle("Note Test - Checked");
				Toast.makeText(NoteTestActivity.this, "Test checked mode", Toast.LENGTH_SHORT).show();
			}
			
			dialog.dismiss();
			nextTest();
		}
	}

    /**
     * Asked on a long press of the middle button; Yes leads to DisableWord.
     */
    Dialog mConfirmDeleteDialog = null;
    void ShowConfirmDeleteDialog() {
        mConfirmDeleteDialog = new AlertDialog.Builder(this)
        .setTitle("Do you want to disable?")
        .setPositiveButton("Yes", new ConfirmDeleteDialogButtonClickHandler())
        .setNegativeButton("No", new ConfirmDeleteDialogButtonClickHandler())
        .create();
        mConfirmDeleteDialog.show();
    }
    
	/**
	 * Only the negative (Cancel) button is handled here; it closes the dialog.
	 */
	public class DialogButtonClickHandler implements
	DialogInterface.OnClickListener {

		public void onClick( DialogInterface dialog, int clicked ) {
			switch (clicked) {
			case DialogInterface.BUTTON2:
				dialog.dismiss();
				break;
			}
		}
	}
	
    Dialog mCheckModeDialog = null;
    /**
     * The item order makes index 0 mean all rows and index 1 mean checked rows, matching
     * CheckListmode.
     */
    private void ShowDialogCheckMode() { 
        CharSequence[] items = {"all", "checked" };
        mCheckModeDialog = new AlertDialog.Builder(this)
        .setTitle("Choose:")
        .setSingleChoiceItems(items, CheckListmode, new DialogModeSelectionClickHandler())
        .setNegativeButton("Cancel", new DialogButtonClickHandler())
        .create();
        mCheckModeDialog.show();
    }
	
    /**
     * Records the shown HTML in the static testContent so onCreate can redisplay it; web_font_size
     * is not used.
     */
    private void setHtmlStyleSearchText(String ctext, int web_font_size) {
    	testContent = ctext;
		EBDic.showHtmlContent(ctext, TestContent, this, "", 0, 2, -1, -1, 0);
    }

    /**
     * When the navigation bar exists, it is made visible again and its fade timer restarts. The
     * cursor is requeried in case rows changed while paused, and it returns to the saved position.
     */
    @Override 
    public void onResume() {
        super.onResume();
		Log.v(TAG, "onResume");

		zoomAnim = AnimationUtils.loadAnimation(this, zoomAnimations[2]);
		if (zoomAnim == null && noteNavLayout != null) {
			noteNavLayout.setVisibility(View.GONE);
		} else {
			if (noteNavLayout != null) {
				noteNavLayout.clearAnimation();
				noteNavLayout.setVisibility(View.VISIBLE);
				zoomHandler.removeCallbacks(zoomRunnable);
				zoomHandler.postDelayed(zoomRunnable, fadeStartOffset); 
			}
			
			updateCursor();
			mNotesCursor.moveToPosition(note_current_cursor_pos);
		}
    }
    
    @Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
		// Saves what is on screen into statics, which the next onCreate restores when rowId is
		// set.
		testResult = TestResult.getText();
		answerText = AnswerText.getText();
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
	}
	
	/**
	 * The cursor is closed before the adapter that produced it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(TAG, "onDestroy");
		if (mDbHelper != null) {
			if (mNotesCursor != null) {
				mNotesCursor.close();
				mNotesCursor = null;
			}
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
    /**
     * Builds a bottom-centred horizontal bar of three image buttons sized in dp (80×50, 58×50,
     * 80×50) converted with the screen density. Any earlier bar is removed first so repeated calls
     * do not stack bars. Handlers are attached before the bar is added. The runnable created here
     * fades the bar and hides the soft keyboard.
     */
    private void setZoomLayout() {

		DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    int	zoomType=0;
		
		if (noteNavLayout != null) {
			activityLayout.removeView( noteNavLayout );
		}
			
		noteNavLayout = new LinearLayout( this );
		noteNavLayout.setOrientation( LinearLayout.HORIZONTAL );
			
		//zoomDownButton
		zoomDownButton = new ImageButton(this);
		zoomDownButton.setImageDrawable( getResources().getDrawable( zoomDownId[ zoomType ] ) );
		zoomDownButton.setBackgroundColor( 0x0000000 );
		noteNavLayout.addView( zoomDownButton, (int)(80f * metrics.density), (int)(50f * metrics.density) );
			
		//zoomWidthButton
		zoomWidthButton = new ImageButton(this);
		zoomWidthButton.setImageDrawable( getResources().getDrawable( zoomWidthId[ zoomType ] ) );
		zoomWidthButton.setBackgroundColor( 0x0000000 );
		noteNavLayout.addView( zoomWidthButton, (int)(58f * metrics.density), (int)(50f * metrics.density) );
	
		//zoomUpButton
		zoomUpButton = new ImageButton(this);
		zoomUpButton.setImageDrawable( getResources().getDrawable( zoomUpId[zoomType] ) );
		zoomUpButton.setBackgroundColor( 0x0000000 );
		noteNavLayout.addView( zoomUpButton, (int)(80f * metrics.density), (int)(50f * metrics.density) );
			
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams( 
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
		layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
		layoutParams.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		setZoomButtonHandlers();
		activityLayout.addView( noteNavLayout, layoutParams );
		
		zoomHandler = new Handler();
		zoomRunnable = new Runnable() {
			public void run() {
				fadeZoom();
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		        imm.hideSoftInputFromWindow(AnswerText.getWindowToken(), 0); 
			}
		};
	}
	
	/**
	 * fillAfter keeps the bar at the animation's last frame; without a loaded animation the bar is
	 * simply hidden.
	 */
	private void fadeZoom() {
		if (noteNavLayout != null) {
			if (zoomAnim == null) {
				noteNavLayout.setVisibility(View.GONE);
			} else {
				zoomAnim.setStartOffset(0);
				zoomAnim.setFillAfter(true);
				noteNavLayout.startAnimation(zoomAnim);
			}
		}
	}
	
    /**
     * Builds a hint as long as the answer, and each press reveals more. The first character is
     * always shown. With hint_count 0 the rest are X, with 1 the last character is revealed too,
     * and from 2 on the whole word shows. Example for "apple": "aXXXX", then "aXXXe", then
     * "apple".
     */
    void hint() {
    	
		int test_count = getCount("test_count");
		int correct_count = getCount("correct_count");
		int incorrect_count = getCount("incorrect_count");
    	
		int answer_length = answer.length();
		int next_answer_index = 0;
		String hint= answer.length() > 0 ? answer.substring(next_answer_index, ++next_answer_index) : ""; 
		for (int i=0; i < answer_length - 1; i++) {
			if (hint_count == 1 && i >= answer_length - 2) {
				String last_substring = answer.substring(answer_length - 1, answer_length);
				hint = hint + last_substring;
			} else if (hint_count > 1) {
				String next_char = answer.substring(next_answer_index, ++next_answer_index);
				hint = hint + next_char; 
			} else {
				hint = hint + "X";
			}
		}
		++hint_count;
        TestResult.setText(Html.fromHtml("(" + (note_current_cursor_pos + 1) + "/" + getRangeString() + ")<br>" +
        		"  times: " + Integer.toString(test_count) +
        		"  correct : " + Integer.toString(correct_count) +
        		"  incorrect : " + Integer.toString(incorrect_count) + 
        		"<br> hint : " + hint));
    }
    
    /**
     * Each short click vibrates for 85 ms. The first button gives a hint, the middle one redraws
     * the content without emphasis and the last one draws the next question. The first button's
     * long press does nothing, but returning true consumes it.
     */
    private void setZoomButtonHandlers() {
		zoomDownButton.setOnLongClickListener(
			new OnLongClickListener() {
				public boolean onLongClick(View v) {
					return true;
				}
			}
		);
		
		zoomDownButton.setOnClickListener(
			new OnClickListener() {
				public void onClick(View v) {
					mVibrator.vibrate(85);
					hint();
				}
			}
		);

		zoomWidthButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mVibrator.vibrate(85);
						setHtmlStyleSearchText(matchtext, 0);
					}
				}
			);
		
		zoomWidthButton.setOnLongClickListener(
				new OnLongClickListener() {
					public boolean onLongClick(View v) {
						ShowConfirmDeleteDialog();
						return true;
					}
				}
			);
		
		zoomUpButton.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						mVibrator.vibrate(85);
						nextTest();
					}
				}
			);

		// Marks the row check=true, then reloads the rows and returns to the same position so the
		// checked-mode list can include it.
		zoomUpButton.setOnLongClickListener(
				new OnLongClickListener() {
					public boolean onLongClick(View v) {
						updateFieldExtra(m_update_extra, "check", "true");
						updateCursor();
						mNotesCursor.moveToPosition(note_current_cursor_pos);
						return true;
					}
				}
			);
	}

	/**
	 * Clickable span drawn in the paint's link colour without an underline; clicking it does
	 * nothing.
	 */
	class MyURLSpan extends ClickableSpan {
		private String mUrl;

		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(ds.linkColor);
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View widget) {
		}
	}

}
