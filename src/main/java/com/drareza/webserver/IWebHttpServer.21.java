package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DetectHomeScreen;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EncodingUtil;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service
		implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener,
		MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
	class CaptureDicNameIndex {
		// <page,offset,book>
		int[] index;
		String[] info;
		int list_index;
	}

	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		Runnable execute = null;
		boolean closeDialog = true;

		public DialogButtonClickHandler() {
			execute = null;
			closeDialog = true;
		}

		public DialogButtonClickHandler(Runnable execute) {
			this.execute = execute;
			closeDialog = true;
		}

		public DialogButtonClickHandler(Runnable execute, boolean closeDialog) {
			this.execute = execute;
			this.closeDialog = closeDialog;
		}

		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				if (execute != null) {
					execute.run();
				}
				if (closeDialog) {
					dialog.dismiss();
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				// Cancel also drops the file dialog reference, even when the dialog being closed
				// is a different one.
				m_dbFileDialog = null;
				break;
			}
		}
	}

	public class DialogSearchWordDicsClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			mDictContentView.loadUrl("javascript: moveSearchWords(" + clicked + ")");
			dialog.dismiss();
			mDictionarySelectionDialog = null;
		}
	}

	/**
	 * Moves to the next or previous dictionary group in the capture list. Returns 0 on a move, -1
	 * when already at the first or last group, and -2 when there is no list, no groups, no checked
	 * row or no matching position.
	 */
	int next_prev_dic(boolean bNext) {
		if (cur_list == null || cur_list.length <= 0 || mDictListView == null
				|| mDictListView.getAdapter() == null) {
			return -2;
		}

		if (capture_dic_name_index.size() <= 0) {
			return -2;
		}

		// A non-zero group type switches screens in the scroll group instead of walking the list;
		// a refused screen change is reported as -1, the end of the range.
		if (mViewListGroup.getType() != 0) {
			if (bNext) {
				if (mViewListGroup.gotoRightScreen()) {
					return 0;
				}
			} else {
				if (mViewListGroup.gotoLeftScreen()) {
					return 0;
				}
			}
			return -1;
		}

		int index_list;
		int current_pos = mDictListView.getCheckedItemPosition();
		// With no checked row, jump to the first list item whatever the direction.
		if (current_pos < 0) {
			int[] index = capture_dic_name_index.get(0).index;
			wordlistListerner.onItemClick(null, null, 0, -101L);
			return 0;
		}

		String cword = (String) mDictListView.getAdapter().getItem(current_pos);
		if (cword == null) {
			return -2;
		}
		{
			Matcher m;
			// Each list row may end with "<ref page:offset:book>"; a row without this suffix is
			// treated as the sentinel page -4, book -1 (a web-search entry).
			Pattern pa = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
			m = pa.matcher(cword);
			String[] p = null;
			if (m.find()) {
				p = m.group(1).split(":");
			}
			int page, offset, book_index;
			if (p == null) {
				page = -4;
				offset = -1;
				book_index = -1;
			} else {
				page = Integer.parseInt(p[0]);
				offset = Integer.parseInt(p[1]);
				book_index = Integer.parseInt(p[2]);
			}
			int _index;
			int start_dic_index = -1;
			// A row ref of -1:-1:-1 carries no position, so there is nothing to move from.
			if (page == -1 && offset == -1 && book_index == -1)
				return -2;

			// Going back from a web-search row starts from the second-to-last group, so web-search
			// rows are taken to sit in the last group. With a single group start_dic_index stays
			// -1 and the method returns -1.
			if (!bNext && book_index == -1 && page == -4) {
				if (capture_dic_name_index.size() > 1)
					start_dic_index = capture_dic_name_index.size() - 2;
			} else {

				for (int dic_index = 0; dic_index < capture_dic_name_index.size(); dic_index++) {
					int[] value = capture_dic_name_index.get(dic_index).index;

					// Precedence is (book_index == -1 && page == value[0]) || value[2] ==
					// book_index: a row with no book matches on page, any other row matches on
					// book. The first group that matches wins.
					if (book_index == -1 && page == value[0] || value[2] == book_index) {
						if (bNext) {
							start_dic_index = dic_index + 1;
						} else {
							start_dic_index = dic_index - 1;
						}
						break;
					}
				}

			}

			if (!bNext && start_dic_index < 0) {
				return -1;
			}
			if (start_dic_index < 0)
				return -2;

			// One past the last group means there is no next dictionary.
			if (bNext && start_dic_index == capture_dic_name_index.size())
				return -1;

			String content = cword;
			// A recently clicked search item, when present, takes the place of the row text as the
			// word to look for in the target group.
			if (get_track_search_item() != null)
				content = get_track_search_item();

			_index = jumpToListItem(start_dic_index, content);
			if (_index >= 0) {
				page = capture_list_ref.get(_index)[0];
				offset = capture_list_ref.get(_index)[1];
				book_index = capture_list_ref.get(_index)[2];
				index_list = _index;
				String[] info = null;
				if (book_index == -1 && page == -4) {
					info = capture_dic_name_index.get(start_dic_index).info;
				}
				wordlistListerner.onItemClick(null, null, index_list, -101L);
				return 0;
			}
			return -2;
		}

	}

	/**
	 * Keeps the last two clicked items, newest in slot 0. First call: [null, a]. Second: [b, a].
	 * Third: [c, b], so the oldest is dropped. The state [x, null] matches no branch and is left
	 * unchanged.
	 */
	void add_track_search_item_click(String item) {
		if (track_search_item_click[0] == null && track_search_item_click[1] == null) {
			track_search_item_click[1] = item;
		} else if (track_search_item_click[0] == null && track_search_item_click[1] != null) {
			track_search_item_click[0] = item;
		} else if (track_search_item_click[0] != null && track_search_item_click[1] != null) {
			track_search_item_click[1] = track_search_item_click[0];
			track_search_item_click[0] = item;
		}
	}

	/**
	 * Returns the newest tracked item, or null when nothing is tracked.
	 */
	String get_track_search_item() {
		if (track_search_item_click[0] == null && track_search_item_click[1] == null)
			return null;
		else if (track_search_item_click[0] != null) {
			return track_search_item_click[0];
		} else {
			return track_search_item_click[1];
		}
	}

	void clear_track_search_item_click() {
		track_search_item_click[0] = null;
		track_search_item_click[1] = null;
	}

	/**
	 * Returns the first row in the given group whose text hits cword. When that search is skipped
	 * or finds nothing, it returns the group's first row. It returns -1 when there is no list, or
	 * when the group bounds pass the end of the list.
	 */
	int jumpToListItem(int start_dic_index, String cword) {
		if (cur_list == null)
			return -1;
		CaptureDicNameIndex di = capture_dic_name_index.get(start_dic_index);
		int result = di.list_index;
		if (mDictListView == null || mDictListView.getAdapter() == null
				|| capture_dic_name_index.size() <= 0 || cword == null
				|| (EBDicMoreSettings.more_settings_jump_hit == false)
				|| (di.index[2] == -1 && di.index[0] == -4))
			return result;
		int start_index = di.list_index;
		int end_index = cur_list.length;
		// A group runs from its own list_index up to the next group's list_index. The last group
		// runs to the end of the list. Example: groups at 0, 12 and 30 in a 40-row list give group
		// 1 the rows 12 to 29.
		if (start_dic_index < capture_dic_name_index.size() - 1) {
			CaptureDicNameIndex next_di = capture_dic_name_index
					.get(start_dic_index + 1);
			end_index = next_di.list_index;
		}
		if (end_index > cur_list.length)
			return -1;
		for (int k = start_index; k < end_index; k++) {
			if (EBDic.isHitSingleListItem(cword, cur_list[k])) {
				return k;
			}
		}
		return result;
	}

	/**
	 * Checks and scrolls to the row, then opens its target. Page -4 with book -1 is a web search,
	 * page -3 is a word search, and any other page is a dictionary position that is also pushed
	 * onto history.
	 */
	void goToDic(int index_list, int page, int offset, int book_index, String[] info) {
		cur_word = cur_list[index_list];
		mDictListView.setItemChecked(index_list, true);
		mDictListView.setSelection(index_list);
		// smoothScrollToPosition requires API level 8.
		if (Build.VERSION.SDK_INT >= 8)
			mDictListView.smoothScrollToPosition(index_list);
		hideCaptureInputMethod();
		if (relativeContent.isShown())
			setContentRequestFocus();
		else
			mListRelativeContent.requestFocus();
		// In the full-screen list each jump starts a fresh history and clears the anchor stack.
		if (use_full_capture_screen_list) {
			history.clear(true);
			anchor_stack_list.clear();
		}
		if (page == -4) {
			if (book_index == -1) {
				String[] site = info;
				// site holds {title, URL template, keyword}. Every "%s" in the template is
				// replaced with the URI-encoded keyword.
				String web_search_keyword = EncodingUtil.encodeURIComponent(site[2]);
				String web_url = site[1].replaceAll("%s", web_search_keyword);
				cur_keyword = mKeywordEdit.getText().toString().trim();
				goToWebSearchUrl(web_url, site[0], 0, false, true);
			}
		} else if (page == -3) {
			goSearchWord(cur_word, true);
		} else {
			history.add(page, offset, book_index, cur_word);
			goCaptureWindowPosition(page, offset, book_index, cur_word, null, "", null);
		}
		
		if (use_full_capture_screen_list) {
			setFullContent(true);
		}
		bShowloadding = false;
	}

	/**
	 * note_id carries the prefix "type:textContent|", which is cut off to give the map key. The
	 * dialog is then filled on the main looper, because this callback can arrive off the UI
	 * thread.
	 */
	public void onHighlightEdit(String note_id, int id, int _enable_im, String select_text) {
		String tag = "type:textContent|";
		edit_note_id = note_id.substring(tag.length());
		note_tag = select_text;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				ViewGroup.LayoutParams params = note_edit_dialog.getLayoutParams();
				int width = mWindowParams_now.width;
				// The note editor takes 90% of the current window width, e.g. 720 px gives 648.
				params.width = (int) (width * 9 / 10.0F);
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				note_edit_dialog.setLayoutParams(params);
				String[] p = notebook_highlight_map.get(edit_note_id);
				noteEdit.setText(p[0]);
				int num = getNoteOrder(edit_note_id);
				int size = sort_notebook_highlight.size();
				if (num >= 0)
					setNoteEditTag(num, size, note_tag);
				else
					noteTag.setText(note_tag);
				note_edit_dialog.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public static int fontSize = 16;
	private static boolean bHasAddedView = false;
	public static String cur_word = "";

	static HashMap<String, String[]> notebook_highlight_map = new HashMap<String, String[]>();
	static List<EBDic.NotePair> sort_notebook_highlight = new ArrayList<EBDic.NotePair>();
	public static boolean use_full_capture_screen_list = false;
	
	public static int ScrollView_yPos = -1;
	private LinearLayout mCaptureWindowLayout;	
	private RelativeLayout mCaptureListContent;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams;
	private WindowManager.LayoutParams mWindowParams2;
	private WindowManager.LayoutParams mWindowParams_now;
	int mWindowsFlagEdit;
	int mWindowsFlagNoEdit;

	private String mClipboardText;
	private EditText mKeywordEdit;
	private RelativeLayout mListRelativeContent;
	private RelativeLayout relativeContent;
    private ListView mDictListView;			
	private boolean mWinSmallest;
	Vibrator mVibrator;
	String cur_keyword;
	String cur_anchor;
    String[] cur_list;
	Handler mhandler;
	public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
	ArrayList<int[]> capture_list_ref;
	AdapterView.OnItemClickListener wordlistListerner;
	MyViewGroup mViewListGroup;

	int vibrate_duration;

	boolean bShowloadding;
	History history;
	public List<Integer> anchor_stack_list;

	String[] track_search_item_click; 

	LinearLayout note_edit_dialog;
	EditText noteEdit;	
	TextView noteTag;
	String edit_note_id;
	String note_tag;
	private boolean isCaptureFocus;
	boolean trigger_text_watcher;
	String click_text;
	int click_status;

	public void initEditNote() {
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);                    
        note_edit_dialog = (LinearLayout) li.inflate(R.layout.editnote2, null);
		noteEdit = (EditText) note_edit_dialog.findViewById(R.id.noteEdit);
        noteTag = (TextView) note_edit_dialog.findViewById(R.id.noteTag);
        noteEdit.setFocusable(false);
        noteEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        noteTag.setTextColor(Color.DKGRAY);
        
        ImageButton edit_note_ok ;		
		ImageButton edit_note_clear;
		ImageButton edit_note_next;
		ImageButton edit_note_prev;
  
		edit_note_ok = (ImageButton) note_edit_dialog.findViewById(R.id.edit_note_ok);		
		edit_note_clear = (ImageButton) note_edit_dialog.findViewById(R.id.edit_note_clear);
		edit_note_next = (ImageButton) note_edit_dialog.findViewById(R.id.edit_note_next);
		edit_note_prev = (ImageButton) note_edit_dialog.findViewById(R.id.edit_note_prev);
		
		
		edit_note_clear.setVisibility(View.GONE);

		edit_note_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				note_edit_dialog.setVisibility(View.GONE);
			}
		});
		
		edit_note_next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = nextNoteOrder(edit_note_id);
				int num;
				int size = sort_notebook_highlight.size();
				// nextNoteOrder wraps to 0 after the last note, so this stays in range while the
				// list is non-empty. An empty list throws here.
				EBDic.NotePair np = sort_notebook_highlight.get(id);
				edit_note_id = np.note_id;
				String comment, tag;
				String [] p = notebook_highlight_map.get(edit_note_id);
				comment = p[0];
				tag = p[1];
				
	            noteEdit.setText(comment);				
				note_tag = tag;
				num = getNoteOrder(edit_note_id);
				if (num >= 0)
					setNoteEditTag(num, size, note_tag);
	            else
	            	noteTag.setText(note_tag);
	            
			}
		});
		
		edit_note_prev.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int id = prevNoteOrder(edit_note_id);
				int num;
				int size = sort_notebook_highlight.size();
				// prevNoteOrder wraps from the first note, or from a note not found, to the last
				// one.
				EBDic.NotePair np = sort_notebook_highlight.get(id);
				edit_note_id = np.note_id;
				String comment, tag;
				String [] p = notebook_highlight_map.get(edit_note_id);
				comment = p[0];
				tag = p[1];
				
	            noteEdit.setText(comment);				
				note_tag = tag;
				num = getNoteOrder(edit_note_id);
				if (num >= 0)
					setNoteEditTag(num, size, note_tag);
	            else
	            	noteTag.setText(note_tag);
	            
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
        		RelativeLayout.LayoutParams.WRAP_CONTENT,
        		RelativeLayout.LayoutParams.WRAP_CONTENT
        );
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mCaptureListContent.addView(note_edit_dialog, lp);         
        
        note_edit_dialog.setVisibility(View.GONE);
 
    }

    

	/**
	 * When the home screen is not in front, the window is shrunk if AutoMin is 0 and it is not
	 * already smallest. Edit focus is dropped either way.
	 */
	void captureDetectIfMinOrSmallest() {
		if (!DetectHomeScreen.isHomeRunning(this) && bHasAddedView) {
			if (EBDicCaptureSettings.AutoMin == 0 && !mWinSmallest) {
				setCaptureLastMinOrSmallest();
			}
			setCaptureWindowFags(false);
		}
	}
 	    
	/**
	 * Rebuilds both window layouts with the edit or no-edit flags, and does nothing when the
	 * window is not attached or the focus mode is unchanged. Whichever of the two layouts was
	 * current stays current. New objects are made, so the identity check below must run before
	 * mWindowParams and mWindowParams2 are reassigned.
	 */
	void setCaptureWindowFags(boolean isEdit) {
		if (bHasAddedView == false || isCaptureFocus == isEdit)
			return;
		int flag = mWindowsFlagEdit;
		if (isEdit == false) {
			setContentRequestFocus();
			flag = mWindowsFlagNoEdit;
			isCaptureFocus = false;
		} else {
			isCaptureFocus = true;
		}
		WindowManager.LayoutParams wlp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, flag,
				PixelFormat.TRANSLUCENT);

		
		WindowManager.LayoutParams wlp2 = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, flag,
				PixelFormat.TRANSLUCENT);

		wlp.gravity = Gravity.LEFT | Gravity.TOP;
		if (EBDicCaptureSettings.window_capture_animated) {
			wlp.windowAnimations = R.style.WindowAnimal;
		} else {
			wlp.windowAnimations = 0;
		}

		
		wlp2.gravity = Gravity.LEFT | Gravity.TOP;
		if (EBDicCaptureSettings.window_capture_animated) {
			wlp2.windowAnimations = R.style.WindowAnimal;
		} else {
			wlp2.windowAnimations = 0;
		}		
		wlp.height = mWindowParams.height;
		wlp.width = mWindowParams.width;
		wlp.x = mWindowParams.x;
		wlp.y = mWindowParams.y;		
		
		wlp2.height = mWindowParams2.height;
		wlp2.width = mWindowParams2.width;
		wlp2.x = mWindowParams2.x;
		wlp2.y = mWindowParams2.y;		
		
		// This compares references, not values, to tell which of the two layouts is showing.
		if(mWindowParams_now == mWindowParams)
			 mWindowParams_now = wlp;
		else			
			  mWindowParams_now = wlp2; 		
		
		
		mWindowParams  = wlp ;		
		mWindowParams2  = wlp2 ;
		
		mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
	}
	
	public void onViberate() {
		if (EBDicSettings.LinkVibration == 0) {
			mVibrator.vibrate(vibrate_duration);
		}
	}

	int getNoteOrder(String id) {
		int res = -1;
		for (int i = 0; i < sort_notebook_highlight.size(); i++) {
			EBDic.NotePair np = sort_notebook_highlight.get(i);
			if (np.note_id.equals(id)) {
				res = i;
				break;
			}
		}
		return res;
	}

	/**
	 * Wraps around: with 5 notes, order 4 goes to 0. An unknown id (-1) goes to 0.
	 */
	int nextNoteOrder(String id) {
		int res;
		int now = getNoteOrder(id);
		int size = sort_notebook_highlight.size();
		if (now < size - 1) {
			res = now + 1;
		} else
			res = 0;

		return res;
	}

	/**
	 * Wraps around: order 0, or an unknown id, goes to size - 1.
	 */
	int prevNoteOrder(String id) {
		int res;
		int now = getNoteOrder(id);
		int size = sort_notebook_highlight.size();
		if (now > 0) {
			res = now - 1;
		} else {
			res = size - 1;
		}
		return res;
	}
	
	void setNoteEditTag(int num, int size, String tag) {
		// Shows the note's 1-based position, e.g. order 2 of 7 shows "[3/7]" in orange before the
		// tag.
		String s = "<font color=#F77400> [" + (num + 1) + "/" + size
				+ "] </font>" + tag;
		noteTag.setText(Html.fromHtml(s, null, null));
	}

	 public void onWebViewData(String value){
		
	}
	 public void onWebEvent(int cmd, int para) {
		 mhandler.post(new Runnable() {
				public void run() {
					ShowDictionarySelectionDialog(0);
				}
			});
	 }
	 
	public void onWebClickLink(String mUrl) {
		// Strips the blank-page and local-html prefixes so that only the fragment is left. An
		// in-page anchor link pushes the current scroll position, so that Back can return to it.
		String s1 = mUrl.replaceAll("^about:blank", "").replaceAll(
				"^file:///data/data/[^#]*html", "");
		if (s1.startsWith("#") && s1.length() > 1) {
			cur_anchor = null;
			anchor_stack_list.add(ScrollView_yPos);
		}
		mhandler.post(new Runnable() {
			public void run() {
				updateBackKey();
			}
		});

	}

	public void onWebClickData(String value){		
	}

	
	/**
	 * With double tap enabled, a first tap only stores the text. The action runs when click_status
	 * is already 1, which is set outside this method. click_status is then set to 3 either way.
	 */
	public void onClickText(String value){
		click_text = "";
		if(EBDicCaptureSettings.TextDoubleTap == 0 || click_status == 1){ 
			WebClickEvent(value, EBDicCaptureSettings.capture_click_search);
		}else{
			click_text = value;

		}
		click_status = 3;
	}
	public void WebClickEvent(final String value, final int settings_click) {
		// Only texts of 1 to 63 characters are acted on. In the non-profession version every click
		// opens the capture window, whatever the click setting.
		if (value.length() > 0 && value.length() < 64) {
			if (settings_click > 0 || !EBDic.PROFESSION_VERSION) {
				mhandler.post(new Runnable() {
					public void run() {
						if (settings_click == 1 || !EBDic.PROFESSION_VERSION) {
							mClipboardText = value;
							showCaptureWindow(-1L, null, false, 1, -1, null);
						} else if (settings_click == 2) {
							goSearchWord(value, null, true, 0);

						} else if (settings_click == 3) {
							PlayCaptureListItemWord(value, false);
						}
					}
				});
			}
		}
	}

	boolean CaptureGoToNextParagraph(boolean force) {
		return true;
	}

	boolean CaptureGoToPrevParagraph(boolean force) {
		return true;
	}
	

	Dialog mSearchWordDicsDialog;

	void ShowSearchWordDicsDialog(String[] dics) {
		if (mSearchWordDicsDialog != null && mSearchWordDicsDialog.isShowing()) {
			mSearchWordDicsDialog.dismiss();
		}

		int grid_min_count;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			grid_min_count = 9;
		else {
			grid_min_count = 5;
		}
		// Short lists use a plain single-choice dialog. Longer ones use a grid: 9 or more entries
		// in portrait, 5 or more in landscape.
		if (dics.length < grid_min_count) {
			mSearchWordDicsDialog = (new AlertDialog.Builder(this))
					.setTitle(R.string.dialog_dictionary_selection_title)
					.setSingleChoiceItems(dics, -1,
							new DialogSearchWordDicsClickHandler())
					.setNegativeButton(R.string.cancel,
							new DialogButtonClickHandler()).create();
			// A service has no activity window, so the dialog needs a system alert window type to
			// show.
			mSearchWordDicsDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mSearchWordDicsDialog.show();
		} else {

			Runnable cancelRun = new Runnable() {
				@Override
				public void run() {
					mSearchWordDicsDialog = null;
				}
			};
			mSearchWordDicsDialog = EBDic.createGridDialog(this,
					R.string.dialog_dictionary_selection_title, dics, -1,
					cancelRun, new DialogSearchWordDicsClickHandler(), null,
					null, null);
			mSearchWordDicsDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			mSearchWordDicsDialog.show();
		}

	}

	public void onWebSearchWordDics(final String[] dics) {
		mhandler.post(new Runnable() {
			public void run() {
				ShowSearchWordDicsDialog(dics);
			}
		});
	}

	public void onWebViewPrint(String value) {
	}

	public void onWebTagMessage(String value) {
	}


	void handleHrefSearchWordNotFound(final String keyword) {
		mhandler.post(new Runnable() {
			public void run() {
				String msg = getString(R.string.toast_unable_find_the_word)
						+ " " + keyword;
				Toast.makeText(IWebHttpServer.this, msg, Toast.LENGTH_SHORT)
						.show();
				// Resets the watcher flag before setText, so that putting the keyword back does
				// not start a new search.
				trigger_text_watcher = false;
				mKeywordEdit.setText(keyword);
			}
		});
	}

	void handleClickHrefSearchWord(String keyword) {

	}
}
