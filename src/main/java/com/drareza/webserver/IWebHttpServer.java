package com.drareza.webserver;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easymorse.scroll.MyViewGroup;
import com.easymorse.scroll.PageControlView;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbAdapter;
import com.viewpagerindicator.TabPageIndicator;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * One Service object receives several kinds of callbacks: media playback completion and errors,
 * text-to-speech init, screen scrolling and audio focus changes. Any state these callbacks share
 * lives in the fields below.
 */
public class IWebHttpServer extends Service
implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener{
	private WindowManager.LayoutParams mWindowParams2;
	private WindowManager.LayoutParams mWindowParams_now;
	int mWindowsFlagEdit, mWindowsFlagNoEdit;
	private int minWindowHeight;
	/**
	 * These four keys, and the other final fields without initializers, must each be assigned
	 * exactly once during construction. Java rejects any later reassignment.
	 */
	private final String CAPTURE_WINDOW_X_KEY;
	private final String CAPTURE_WINDOW_Y_KEY;
	private final String CAPTURE_WINDOW_WIDTH_KEY;
	private final String CAPTURE_WINDOW_HEIGHT_KEY;
	private String mClipboardText;
	TabPageIndicator mPageIndicator;
	private ImageButton mWindowCloseBtn;
	private ImageButton mWindowResizeBtn;
	private ImageButton mWindowSettings;
	private ImageButton mWindowThumbpin;
	private ImageButton mWindowMoveBtn;
	private ImageButton mWindowSchBtn;
	private ImageView mDividerSchBtn;
	private ImageView mDividerSettings;
	private ImageView mDividerThumbpin;
	private ImageView mDividerResizeBtn;

	private EditText mKeywordEdit;
	private RelativeLayout mProgressbar, mListProgressbar, mListRelativeContent;

	private LinearLayout mParentViewLayout, relativeContentContain;
	private RelativeLayout relativeContent;
	private ViewPager contentViewpager;
	private View mLineView0, mLineView1, mLineView2, mLineView3, mLineView4, mLineView5;
	ImageView rightarrow, listRightarrow;
	private ImageView addBtn, tagBtn, tag_next, next_dics, test_mode_answer;
	LinearLayout rightCaptureTool,  capture_list_content;
	private ImageView webBackwardBtn;
	private CaptureWebView mDictContentView;
	/**
	 * This array is kept alongside mDictContentView. Code that swaps the current view should keep
	 * both consistent.
	 */
	private CaptureWebView[] mWebviews; //contentviews
	ListView[] mWordListViews;
	private ListView mDictListView;



	private int mWinStatus;
	// Screen width.
	private int mScreenWidth;
	// Screen height.
	private int mScreenHeight;
	private int mWindow_Default_X;
	private int mWindow_Default_Y;
	private int mWindow_Default_W;
	private int mWindow_Default_H;
	// Status Bar Height
	private int mStatusBarHeight;

	private int mTouchStartX;
	private int mTouchStartY;
	private int mTouchEndX;
	private int mTouchEndY;
	private boolean mWinSmallest; //capture is smallest
	private boolean lastWinStateSmallest;

	private long send_show_row_id;

	private final int CLIPBOARD_TIMER;
	String web_search_title,search_word_title;
	boolean execute_initEB;

	AudioManager mAudioManager;
	ComponentName mbCN;
	PhoneStateListener callStateListener;
	boolean isAudioMuted;
	boolean bClipboardCheck;
	public String cur_test_mode_keyword;
	long cur_note_id;
	String cur_note_db_name;
	String cur_keyword;
	String cur_kanji;
	String cur_anchor;
	int cur_ignore_eng;
	String[] cur_list;
	private String orig_web_search_url;
	Handler mhandler;
	DelaySetCaptureMessageRunnable delaySetCaptureMessageRunnable;
    int end_page;
    int end_offset;
    private String mVoiceFileName;
    private String mRealVoicFile;
    boolean isCaptureViewNote;
    Object syncSearchObj;
    int search_thread_count;
    Object thread_start_obj;
    Object thread_go_start_obj;
    boolean capture_thread_start;
    boolean capture_go_thead_start;
    Thread thread_search_capture;
    Thread thread_go_capture;	
    String thread_capture_search_word;
    boolean searchCanAddHistory;

    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
    public ArrayList<String[]> web_search_list_ref;
    int web_search_list_start_index;
    ArrayList<int[]> capture_list_ref;
	boolean refresShowAllList;
	boolean addHistoryWordForChangeList;
	boolean delay_refresh_list;

	
	Runnable showAllRunnable;
	AdapterView.OnItemClickListener wordlistListerner;
	AdapterView.OnItemLongClickListener wordlistLongClickListerner;
	Runnable fullScreenTimer;
	Dialog m_dbFileDialog;
	private int current_dbfile_index;
	private String[] dbfiles_options;
	String add_word_db_name;
	Dialog mConfirmDialog;
	Dialog mHighLightColorDialog;
	int history_order;
	int curent_search_history_index;
	private String[] search_history_options;
	boolean save_history_position;
	String curent_search_history_word;
	Dialog mSearchHistoryDialog;
	TextWatcher mHistoryTextWatcher;
	private int db_select_index;
	int vibrate_duration;
	boolean useFixedHeighCapture;
	boolean use_hor_capture;
	boolean bFullCaptureScreenList;
	
	OnEBDicToolBarListener tool_bar_dictionary_select_run,tool_bar_dics_groups_run,
	tool_bar_recent_words_run,tool_bar_play_sound_run,
	tool_bar_prev_list_item_run,tool_bar_next_list_item_run,
	tool_bar_first_dic_run,tool_bar_last_dic_run,
	tool_bar_prev_dic_run,tool_bar_next_dic_run,
	tool_bar_prev_emphasized_word_run,tool_bar_next_emphasized_word_run,
	tool_bar_backward_run,tool_bar_forward_run,tool_bar_browsing_history_run,
	tool_bar_scroll_to_top_run,tool_bar_scroll_to_bottom_run,
	tool_bar_search_word_run,tool_bar_search_word_jump_run,
	tool_bar_text_context_fullscreen_toggle_run,tool_bar_max_window_toggle_run,tool_bar_ebdic_run,
	tool_bar_list_appearance_toggle_run,tool_bar_settings_run,tool_bar_no_op_run,
	tool_bar_exact_search,
	tool_bar_full_search_run,
	tool_bar_prev_paragraph_run,
	tool_bar_next_paragraph_run,
	tool_bar_delete_note_run;
	String tool_bar_search_default, tool_bar_search_long_key_default, tool_bar_search_long_key_pro_default;
	String tool_bar_notebook_default, tool_bar_notebook_long_key_default;
    Object[][] toolbar_search_map_array ;
	int tool_bar_emphasize_word_index;
    Object[][] toolbar_notebook_map_array ;
	private LinearLayout[] mToolBar;
	private LinearLayout[] mRToolBar;
	Dialog mToolbarSettingsDialog;
	boolean ToolbarTransparent;
	boolean RToolbarTransparent;
	int toolbar_transparent_value;
	int rtoolbar_transparent_value;
	Runnable toolbarFadeRunnable;
	int fadeout_toolbar_time;
	int RTOOL_DIVIDER;

	boolean isHaveEmphasizedWordToolBarButton;
	/**
	 * Java cannot create an array of a generic type directly. These arrays must be created raw and
	 * cast, so the element type is checked only when items are read.
	 */
	List<ToolBarButton>[] main_toolbar_list,  main_rtoolbar_list;
	boolean isToolBarLongClickSettings;
	boolean toobar_long_click_stick_to_button;
	boolean useToolBarPopMenu;

	boolean use_multple_list;
	MyViewGroup.OnItemDoubleTapListener doubleTapListListener;
	MyViewGroup.OnGotoCurrentIndexListener gotoCurrentIndexPage;
	MyViewGroup.OnDownListener listDownListener;
	MyViewGroup.OnScrollToRightListener scrollToRightListener;
	PageControlView.OnPageChangeListener pageControlPageChangeListener;
	MyViewGroup.OnPageChangeListener myViewGroupPageChangeListener;
	MyViewGroup.OnScrollListener scrollListListener;
	MyViewGroup.OnSingleTapListener singleTapListener;
	int view_pager_cur_pos;
	boolean update_pager_selected;
	boolean bShowloadding;
	public boolean use_viewpager;
	boolean prevent_pager_flash;
	ViewPager.OnPageChangeListener mViewPagerListener;
	
	TabPageIndicator.OnTabSelectedListener pageIndicatorTabListener;
	View.OnLongClickListener pageIndicatorTabLongClickListener;
	TextView mPagerMessage;
	Runnable stopPagerMessageTimer;

	boolean use_pager_messager_fade;


	CaptureWebView.OnScrollChangedCallback webviewScrollChangeCallback;
	View.OnKeyListener closeWindowKeyListener;
	
	boolean not_use_touch_event_move_btn, use_edit_right_clear     ;
	boolean use_back_key ;
	History history;
	public List<Integer> anchor_stack_list;

	/*
	 * gesture
	 */
	boolean gesture_mode;
	View gesture_top_left,gesture_top_right,gesture_bottom_left,gesture_bottom_right;
	RelativeLayout gestureLayout;
	OnEBDicGestureListener gesture_right_down_check_run, gesture_left_down_check_run,
	gesture_top_right_down_check_run, gesture_top_left_down_check_run,
	gesture_gesture_settings_run,gesture_full_screen_run,
	gesture_show_dictionary_select_run,gesture_show_recent_words_run,gesture_soft_keyboard_run,gesture_search_dics_run,
	gesture_next_page_run,gesture_up_page_run,gesture_next_page_bottom_run,gesture_up_page_top_run,
	gesture_next_list_item_run,gesture_prev_list_item_run,
	gesture_prev_dic_run,gesture_next_dic_run,
	gesture_search_run,gesture_next_paragraph_run,gesture_prev_paragraph_run,
	gesture_next_emphasized_word_run,gesture_prev_emphasized_word_run,
	gesture_play_sound_run,
	gesture_next_highlight_run,gesture_prev_highlight_run,
	gesture_search_words_search_run,gesture_search_words_dics_run,
	gesture_zoom_in_run,gesture_zoom_out_run,
	gesture_capture_min,gesture_capture_max_window,gesture_ebdic_run,
	gesture_exact_search, gesture_relative_words_run;
	Object[][] gesture_selection_map_array;
	
	int CaptureFontSize        ;
	int CAPTURE_MIN_HEIGHT     ;
	int CAPTURE_SMALLEST_HEIGHT;
	int CAPTURE_SMALLEST_WIDTH ;
	int CAPTURE_MORE_SMALLEST_WIDTH;
	int CAPTURE_MORE_MIN_HEIGHT;
	boolean bMaxWindowsStatus ;
	boolean prevent_capture_smalles_pos;
	Dialog mSearchDicsDialog, mDictionarySelectionDialog;
	String[] track_search_item_click;
	/**
	 * These final detectors must be built during construction. They cannot be replaced later, only
	 * reconfigured through their listeners.
	 */
	final GestureDetector listViewGestureDector;
	final GestureDetector moveBtnGestureDector;
	LinearLayout note_edit_dialog;
	String edit_note_id, note_tag;
	
	
	private boolean isCaptureFocus;//to mark whether final capture window has focus.
	private boolean capture_detect_foucus;//to mark whether capture window acq focus.
	private long CAPTURE_DETECT_FOCUS_TIME;
	String searchtext_save_string;
	boolean trigger_text_watcher;
    private final TextWatcher mTextWatcher;
    
    String click_text;

    int click_status;
    boolean bflipPage; //do flip action
    boolean btakeflipPage; //take page flip action

    boolean bGoDownPage;
    boolean bGoUpPage;
    private float downX, downY, lastX, lastY;
    float search_result_velocityY;
    float search_result_directionY;
    float search_result_displace_Y;
	final GestureDetector webViewGestureDector;
	View.OnTouchListener webViewTouchListener;
	WebChromeClient webChromeClient;
	boolean user_scalable;
	boolean jump_highlight;
	boolean go_first_web_page;
	WebViewClient webClient;
	Dialog mSearchWordDicsDialog;
	private MediaPlayer mp;
	private Object ClipChangedListener;
    public int hightLightColor;
    int dictionary_count;
    boolean allowStop;
    Object search_word_lock;
    String lock_search_word;
    Object thread_sync_obj;
    int thread_search_increment;
    String thread_search_word;
    int g_end_page ;
    int g_end_offset;
    int g_end_book_index;
    String go_position_label;
    String go_capture_position_label;
    public String go_convert_chinese;
	String[] m_wordlist;
	String[] search_dicNames;
	Object lockHistory;
	private int note_page_count;
	public String dics_type;
	public String dics_ids;
	public String dics_names;
	Thread thread_consume_recent_word;
	LinkedList<String> listRecentWords;
	String db_history_word;
	int play_sound_ret;
	byte[] dbVoice;
	int current_volume_level;
	Thread thread_get_debug_info;
	boolean stopDebug;
	final int TIMER_ID;
	private DbAdapter mDbWidgetHelper;
	private Cursor mWidgetNotesCursor;
	public String current_widget_database_file;
	boolean initWidget;
	public int widget_note_play_status;
	private long current_appWidget_row_id;
	String[] appwidget_flash_card_data;
	boolean use_ignore_appwidget;
	private int appwiget_play_sound_count;
	/**
	 * This is a set of boxed row ids, so adding the same id twice keeps a single entry.
	 */
	HashSet<Long> ignore_rowid_set;
	boolean stop_process_db_op;
	int process_db_count;
	private ProgressDialog m_ProgressDialog;
	private Cursor mSearchNoteCursor;
	Dialog mSearchNoteDialog;
    boolean history_textwatcher;
    
    private String[] search_notebook_options;
    private int[] appwidget_ignores;
    ArrayList<String> search_notebook_list;
    ListView history_ListView;
    EditText historySearchText;
    public String history_save_string;
    private long play_start_rowId;
    private long play_end_rowId;
    int search_note_selection_index;
    RelativeLayout searchNotebookLoading;
    TextWatcher mSearchNoteTextWatcher;
    boolean use_always_history;
    Dialog mHistoryDialog;

/**
 * The field initializers of -1 are always overwritten, because the only constructor assigns all of
 * them. The argument order (m, i, p) differs from the field order: m becomes mode, i becomes index
 * and p becomes pos.
 */
class ToolBarButton extends ImageButton{
	public int pos = -1;
	public int index = -1;
	public int mode = -1;
	boolean bFullList = false;
	
	public ToolBarButton(Context context, int m, int i, int p, boolean bFullList){
		super(context);
		mode = m;
		index = i;
		pos = p;
		this.bFullList = bFullList;
	}
}

	/**
	 * Receives the touch coordinates (x, y) that triggered the gesture. The boolean result is
	 * returned to whoever dispatched the gesture.
	 */
	public interface OnEBDicGestureListener{
		boolean run(int x, int y);
	}

	/**
	 * One listener serves both short and long clicks. isLongClick tells them apart, and v is the
	 * view that was pressed.
	 */
	public interface OnEBDicToolBarListener{
		boolean run(boolean isLongClick, View v);
	}

	/**
	 * Pairs an info string array with an int index array and a single list position. Code that
	 * builds these must keep info and index aligned.
	 */
	class CaptureDicNameIndex{
		String[] info;
		int[] index;
		int list_index;
	}

	/**
	 * This runnable touches views, so it must be posted to the thread that created them, such as
	 * through mhandler. Running it from a worker thread would fail on Android.
	 */
	class DelaySetCaptureMessageRunnable implements Runnable{
		public int resId;
		
		@Override
		public void run() {
			// The main progress bar is always shown. The list progress bar is shown only when the
			// full-screen capture list flag is set.
			mProgressbar.setVisibility(View.VISIBLE);
			if(use_full_capture_screen_list) mListProgressbar.setVisibility(View.VISIBLE);
		}
	}

}
