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
import java.util.Arrays;
import com.drareza.ebdic.R;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.media.RemoteControlClient;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.Toast;
import com.eclipsesource.json.JsonObject;
import com.drareza.ebdic.DbAlternateAdapter;
import com.drareza.ebdic.DbHistoryAdapter;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.DetectHomeScreen;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidget;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicRemoteSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.EngVoicesDbAdapter;
import com.drareza.ebdic.VoicesDbAdapter;
import com.drareza.ebdic.WordNet;
import java.io.File;
import java.util.Locale;
import android.os.Looper;
import com.drareza.ebdic.AsciiUtils;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import java.util.HashMap;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.text.Editable;
import android.text.Selection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.text.Html;
import android.text.Spanned;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import com.drareza.ebdic.ShapeBuilder;
import it.gmariotti.android.example.colorpicker.dashclockpicker.ColorPickerDialogDash;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TabHost;
import com.ericharlow.DragNDrop.DragNDropListView;
import android.view.animation.AlphaAnimation;
import android.widget.ListAdapter;
import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import java.util.Set;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Adapter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView.OnEditorActionListener;
import android.widget.GridView;
import com.drareza.ebdic.EncodingUtil;
import android.net.Uri;
import android.os.Bundle;
import com.drareza.ebdic.DicOrder;
import com.drareza.ebdic.VideoActivity;
import java.net.URLDecoder;
import java.util.Date;
import com.drareza.ebdic.EBDicAnkiDroidSettings;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import com.eclipsesource.json.JsonArray;
import com.drareza.webserver.util.IWebServerToast;
import android.content.ClipboardManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import com.drareza.ebdic.MultiSearchEntry;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.util.Enumeration;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.res.AssetManager;
import android.os.SystemClock;
import com.poc.spellchecker.Hunspell;
import java.io.FilenameFilter;
import java.util.Random;
import android.widget.AbsListView;
import android.content.DialogInterface.OnCancelListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import com.drareza.ebdic.EBDic.EB_Position;
import android.support.v4.view.PagerAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.graphics.Rect;
import com.drareza.ebdic.EBDic.SearchListAdapter;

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
	private ImageView mDividerSchBtn;
	private ImageView mDividerSettings;
	private ImageView mDividerThumbpin;
	private ImageView mDividerResizeBtn;

	private EditText mKeywordEdit;
	private RelativeLayout mProgressbar, mListProgressbar, mListRelativeContent;

	private LinearLayout mParentViewLayout, relativeContentContain;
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
	long cur_note_id;
	String cur_note_db_name;
	String cur_keyword;
	String cur_kanji;
	String cur_anchor;
	int cur_ignore_eng;
	private String orig_web_search_url;
	Handler mhandler;
	DelaySetCaptureMessageRunnable delaySetCaptureMessageRunnable;
    int end_page;
    int end_offset;
    private String mVoiceFileName;
    private String mRealVoicFile;
    Object syncSearchObj;
    int search_thread_count;
    Object thread_start_obj;
    Object thread_go_start_obj;
    boolean capture_go_thead_start;
    Thread thread_go_capture;	
    boolean searchCanAddHistory;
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
	private String[] dbfiles_options;
	Dialog mConfirmDialog;
	int history_order;
	int curent_search_history_index;
	private String[] search_history_options;
	boolean save_history_position;
	String curent_search_history_word;
	Dialog mSearchHistoryDialog;
	TextWatcher mHistoryTextWatcher;
	int vibrate_duration;
	boolean useFixedHeighCapture;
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
	String[] m_wordlist;
	String[] search_dicNames;
	Object lockHistory;
	public String dics_type;
	public String dics_ids;
	public String dics_names;
	Thread thread_consume_recent_word;
	LinkedList<String> listRecentWords;
	String db_history_word = "";
	byte[] dbVoice;
	int current_volume_level;
	Thread thread_get_debug_info;
	boolean stopDebug;
	final int TIMER_ID;
	private Cursor mWidgetNotesCursor;
	public String current_widget_database_file;
	boolean initWidget;
	private long current_appWidget_row_id;
	String[] appwidget_flash_card_data;
	boolean use_ignore_appwidget = true;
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
    private long play_end_rowId;
    int search_note_selection_index;
    RelativeLayout searchNotebookLoading;
    TextWatcher mSearchNoteTextWatcher;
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

// Static settings and state of the service, with their defaults; loading the class also loads the native library.
	
	/**
	 * Five rows of two ints each; the second value in each row is an index into
	 * gesture_option_string_ids, so it must stay below that array's length of 32.
	 */
	public static int[][] gesture_top_index_map =  new int[][]{
		new int[] {0,0},
    	new int[] {0,0},
    	new int[] {0,1},
    	new int[] {0,0},
    	new int[] {0,0},
	};
	
	/**
	 * Second values 18, 2 and 9 select gesture_next_paragraph, dialog_dictionary_selection_title
	 * and gesture_prev_dic entries of gesture_option_string_ids.
	 */
	public static int[][] gesture_tnw_index_map =  new int[][]{
		new int[] {0,18},
    	new int[] {0,2},
    	new int[] {0,9},
    	new int[] {0,0},
    	new int[] {0,0},
	};
	/**
	 * Second values 8 and 24 select the gesture and gesture_next_highlight entries of
	 * gesture_option_string_ids; zero selects the "no" entry.
	 */
	public static int[][] gesture_top_tnw_index_map =  new int[][]{
		new int[] {0,8},
    	new int[] {0,24},
    	new int[] {0,0},
    	new int[] {0,0},
    	new int[] {0,0},
	};
	
	/**
	 * Order matters: the gesture maps above refer to these strings by position, so inserting or
	 * removing an entry shifts every later index they use.
	 */
	static public int[] gesture_option_string_ids = new int[] {
		R.string.no, 
		R.string.dialog_dictionary_selection_title,
		R.string.text_double_tap_full_screen,
		R.string.text_double_tap_soft_keyboard,
		R.string.search,
		R.string.dialog_search_history_title,
		R.string.gesture_dictionies_for_search_mode,
		R.string.setting_play_sound,
		R.string.gesture,
		R.string.toolbar_prev_dic,
		R.string.toolbar_next_dic,
		R.string.gesture_prev_list_item,
		R.string.gesture_next_list_item,
		R.string.gesture_page_up,
		R.string.gesture_page_down,
		R.string.gesture_page_up_top,
		R.string.gesture_page_down_bottom,
		R.string.gesture_prev_paragraph,
		R.string.gesture_next_paragraph,
		R.string.gesture_prev_emphasized_word,
		R.string.gesture_next_emphasized_word,
		R.string.gesture_zoom_in,
		R.string.gesture_zoom_out,
		R.string.gesture_prev_highlight,
		R.string.gesture_next_highlight,
		R.string.exact_search,
		R.string.gesture_search_words_search,
		R.string.gesture_search_words_dics,
		R.string.capture_max_window_toggle,
		R.string.capture_min,
		R.string.search_relative_words,
		R.string.app_name
	};
	
	static boolean gesture_emphasize = false;

	public static boolean use_small_small_capture_icon = true;
	public static boolean use_small_top_heigh_capture = true;

	public static int limit_paragraph_move = 0;
	private static boolean bAddClipChangedListener = false; 
	/**
	 * Both capture lists start as null rather than empty, so readers must check for null before
	 * use.
	 */
	public static ArrayList<Boolean> capture_selections = null;
	public static ArrayList<Integer> capture_dicsIndexes = null;
	/**
	 * -1 means no capture dictionary index has been chosen yet.
	 */
	public static int current_use_dics_index_capture = -1;
	public static boolean use_separate_capture_order = false;
	public static String dic_order_name_capture = null;
	
	public static boolean thread_start = false;

	public static long notebook_row_id = -1;
	static int scroll_to_bottom = 1;	
	static int notebook_db_pos = -1;
	
	/**
	 * The go_ fields default to -1, empty strings or false, which read as no pending jump request.
	 */
	static int go_page = -1;
	static int go_offset = -1;
	static int go_book_index = -1;
	static long go_note_row_id = -1;
	static String go_db_name = "";
	static String go_search_word_data = "";
	static int go_history = 0;
	static int go_status = 0;
	
	static boolean go_custom_word = false;
	
	static boolean go_search_word = false;
	static boolean go_web_search_word = false;
	
	static long flash_card_row_id = -1;
	static String flash_card_db_name = null;
	
	public static int current_dics_start_index = -1;
	
	public static int current_dialog_dics_index = 0;
	static String data_hightlight_extra = "";
	
	//UI Update Request
	public static boolean ui_history_word_change = false;
	public static boolean ui_method_change = false;
	public static boolean ui_notebook_change = false;
	public static boolean ui_search_dics_change = false;
	public static boolean ui_search_notebook_db_change = false;
	public static boolean ui_highlight_change = false;
	public static boolean ui_search_notebook_db_op = false;
	
	public static boolean ui_web_search_update = false;
	public static boolean ui_highlight_color_change = false;
	public static boolean ui_check_close_custom_word_activity = false;
	//UI Update Request	

	public static int web_ui_db_change = 0;
	/**
	 * Starts at -1 as a no-value marker, unlike the other web_ui_ counters, which start at 0.
	 */
	public static int web_ui_db_value_change = -1;
	public static int web_ui_page_size_change = 0;
	public static int web_ui_db_name_change = 0;
	public static int web_ui_highlight_change = 0;
	public static int web_ui_db_op_change = 0;
	public static int web_ui_web_search_update = 0;

	public static int web_settings_paragraphs_size = 10;
	public static int web_settings_list_size = 100;
	public static int web_settings_inc_list_size = 10;
	public static int web_settings_volume  = 50;
	public static int web_settings_font_size  = 16;
	public static String web_settings_font_family  = "";
	public static int web_settings_list_font_size  = 16;
	public static String web_settings_list_font_family = "";
	public static float web_settings_line_height  = 1.5f;
	public static int web_settings_only_increment = 1;
	public static int web_settings_show_highlight_tool = 1;
	public static int web_settings_click_search = 0;
	public static int web_settings_autocomplete = 0;
	public static int web_settings_web_search_in_new_tab = 0;
	public static int web_settings_word_emphasize = 1;
	/**
	 * Fraction of the layout given to the list, here 0.275 of the width or height.
	 */
	public static float web_settings_list_layout_ratio = 0.275f;	
	public static int web_settings_romaji_to_hiragana = 0;
	
	static {
		// Runs once when the class is first loaded; if the EBDic native library cannot be found,
		// loading fails with UnsatisfiedLinkError before any field or the service is usable.
		System.loadLibrary( "EBDic" );
	}

	public static boolean timer_directly_send_to_server = true;
	
	public static Thread thread_db_operation = null;

	public static boolean use_appwedget_play_num = true;
	public static boolean use_cusor_view_appwidget_list = true;
	
    public static Context ctx=null;             
    public static String img_storage=null;
    public static boolean bInitServer=false;
    
    public static boolean haveEnVoiceDB=false;
    public static boolean haveJpVoiceDB=false;
    
    public static int searchMethod=0;
    public static String sdcardEbdicDir="/sdcard/ebdic";
    public static String EbdicDir="/sdcard/ebdic";
    
    private static boolean bHasAddedView=false;
    public static boolean useRemoteLockScreenControls=true;
    private static boolean currentVersionSupportLockScreenControls=false;
    
    public static int ScrollView_yPos=-1;
    public static int ScrollView_xPos=-1;
    public static int webview_back_yPos=-1;
    public static double webview_back_yPosf=-1;
    
	private ComponentName remoteComponentName;
	private RemoteControlClient remoteControlClient;
	
    private TextToSpeech tts;
    private DbAdapter mDbHelper=null;
    private VoicesDbAdapter mVoicesDbHelper=null;
    private EngVoicesDbAdapter mEngVoicesDbHelper=null;
    private DbAlternateAdapter mAlternateDbHelper=null;
    
    
    private boolean soundFound=false; 
    DbHistoryAdapter mDbHistoryHelper=null;
    
     
    private int note_current_page=-1;
    public String current_database_file="word.db";
    
    private Handler mHandler;
    private Runnable mClipboardTask;        
	private MyClipboardManager mClipboardManager;
	private WindowManager mWindowManager;
       
    /**
     * Retries widget setup posted from onCreate; it does nothing if a widget has been set up
     * since, and reports an error code of -3 if the database still cannot be loaded.
     */
    class DelayInitAppWidget implements Runnable{
        public void run(){
            if(!initWidget){
                if(!AppWidgetInit(IWebHttpServer.this)){
                    notifyAppWidgetUpdateAll(IWebHttpServer.this,"DB can't be loaded!!",-3);
                }else{
                    notifyAppWidgetUpdateAll(IWebHttpServer.this,0);
                }
            }
        }
    }
	/**
	 * Builds what no other member creates: the final keys, timers and gesture detectors, the
	 * handler, locks and lists, the listeners, and the toolbar and gesture maps. Nothing here
	 * needs a Context, so it runs before onCreate.
	 */
	public IWebHttpServer() {
		CAPTURE_WINDOW_X_KEY = "capture_window_x";
		CAPTURE_WINDOW_Y_KEY = "capture_window_y";
		CAPTURE_WINDOW_WIDTH_KEY = "capture_window_width";
		CAPTURE_WINDOW_HEIGHT_KEY = "capture_window_height";
		CLIPBOARD_TIMER = 1000;
		TIMER_ID = 1234;
		listViewGestureDector = new GestureDetector(new CapturelistViewGestureDetector());
		webViewGestureDector = new GestureDetector(new CaptureWebViewGestureDetector());
		moveBtnGestureDector = new GestureDetector(new CaptureMoveBtnGestureDetector());
		mhandler = new Handler();
		syncSearchObj = new Object();
		thread_start_obj = new Object();
		thread_go_start_obj = new Object();
		search_word_lock = new Object();
		lockHistory = new Object();
		history = new History();
		anchor_stack_list = new ArrayList<Integer>();
		capture_list_ref = new ArrayList<int[]>();
		web_search_list_ref = new ArrayList<String[]>();
		capture_dic_name_index = new ArrayList<CaptureDicNameIndex>();
		track_search_item_click = new String[2];
		listRecentWords = new LinkedList<String>();
		ignore_rowid_set = new HashSet<Long>();
		mToolBar = new LinearLayout[2];
		mRToolBar = new LinearLayout[2];
		main_toolbar_list = (List<ToolBarButton>[]) new List[2];
		main_rtoolbar_list = (List<ToolBarButton>[]) new List[2];
		delaySetCaptureMessageRunnable = new DelaySetCaptureMessageRunnable();
		stopPagerMessageTimer = () -> fadePagerMessageBar(mPagerMessage);
		// Sizes in dp, as updateTopToolHeighCapture lays out the top bar: 42 dp high with 48 dp
		// buttons, or 32 dp with 38 dp buttons for the small icon.
		CAPTURE_MIN_HEIGHT = CAPTURE_SMALLEST_HEIGHT = 42;
		CAPTURE_MORE_MIN_HEIGHT = 32;
		CAPTURE_SMALLEST_WIDTH = 50;
		CAPTURE_MORE_SMALLEST_WIDTH = 40;
		vibrate_duration = 85;
		trigger_text_watcher = history_textwatcher = true;

		// Typing in the keyword box searches once autoSearch characters are in; text put there
		// by code clears trigger_text_watcher first and is not searched.
		mTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				String word = s.toString().trim();
				if (trigger_text_watcher && autoSearch > 0 && word.length() >= autoSearch && !word.equals(searchtext_save_string))
					goSearchWord(word, null, false, 0);
				trigger_text_watcher = true;
			}
		};
		// The history and notebook search boxes scroll their list to the first row whose word
		// (a notebook row's label without its dictionary title and tags) starts with the typed text.
		mHistoryTextWatcher = mSearchNoteTextWatcher = new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				for (int i = 0; history_textwatcher && !text.equals(history_save_string) && i < history_ListView.getCount(); i++) {
					Object item = history_ListView.getItemAtPosition(i);
					if (EBDic.getSearchWordKeyword(item instanceof Cursor ? ((Cursor) item).getString(1) : String.valueOf(item)).startsWith(text)) {
						history_ListView.setSelection(i);
						break;
					}
				}
				history_save_string = text;
				history_textwatcher = true;
			}
		};
		// A row opens its entry; capture_list_ref holds {page, offset, book} for it, page -4 with
		// the index of its web search site. On a per-dictionary page the position counts from the
		// page's first row. The content pager and tabs move to the row's page first.
		wordlistListerner = (parent, view, position, id) -> {
			setPagerPosition(position);
			int[] v = capture_list_ref.get(getMultipleListPostion(position));
			goToDic(position, v[0], v[1], v[2], v[0] == -4 ? web_search_list_ref.get(v[1]) : null);
		};
		wordlistLongClickListerner = (parent, view, position, id) -> {
			PlayCaptureListItemWord(cur_list[getMultipleListPostion(position)], true);
			return true;
		};
		// Fills the pages after the first one in the one-page-per-dictionary list.
		showAllRunnable = () -> {
			for (int vi = 1; vi < capture_dic_name_index.size(); vi++) {
				int end = vi + 1 < capture_dic_name_index.size() ? capture_dic_name_index.get(vi + 1).list_index : cur_list.length;
				EBDic.SearchListAdapter<String> _adapter = new EBDic.SearchListAdapter<String>(this, R.layout.match_list_item,
						Arrays.copyOfRange(cur_list, capture_dic_name_index.get(vi).list_index, end), vi).setListIndex(vi).setMainList(true);
				_adapter.service = true;
				((ListView) mViewListGroup.getView(vi)).setAdapter(_adapter);
			}
		};
		callStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				if (state != TelephonyManager.CALL_STATE_IDLE)
					stopPlayWidget();
			}
		};
		webClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return onWebViewClickHref(url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				emphasized_find_word = null; // a new page has no matches found in it yet
			}
		};
		webViewTouchListener = (v, event) -> webViewGestureDector.onTouchEvent(event);
		closeWindowKeyListener = (v, keyCode, event) -> {
			if (keyCode != KeyEvent.KEYCODE_BACK)
				return false;
			if (event.getAction() == KeyEvent.ACTION_UP && !onKeyBack())
				closeCaptureWindow();
			return true;
		};
		pageIndicatorTabLongClickListener = v -> {
			ShowDictionarySelectionDialog(0);
			return true;
		};
		// The lists of the one-page-per-dictionary view answer touches as the single list does,
		// and a page change opens that page's entry.
		CapturelistViewGestureDetector listGestures = new CapturelistViewGestureDetector();
		listDownListener = listGestures::onDown;
		singleTapListener = listGestures::onSingleTapUp;
		gotoCurrentIndexPage = this::DicGoToCurrentIndexListEBPosition;

		tool_bar_dictionary_select_run = (b, v) -> { ShowDictionarySelectionDialog(0); return true; };
		tool_bar_dics_groups_run = (b, v) -> { ShowSearchDicsDialog(0); return true; };
		tool_bar_recent_words_run = (b, v) -> { ShowEditSearchHistoryDialog(); return true; };
		tool_bar_play_sound_run = (b, v) -> { PlayCaptureListItemWord(cur_word, true); return true; };
		tool_bar_prev_list_item_run = (b, v) -> prevListItem(true);
		tool_bar_next_list_item_run = (b, v) -> nextListItem(true);
		tool_bar_first_dic_run = (b, v) -> { if (capture_dic_name_index.size() > 0) wordlistListerner.onItemClick(null, null, capture_dic_name_index.get(0).list_index, -101L); return true; };
		tool_bar_last_dic_run = (b, v) -> { if (capture_dic_name_index.size() > 0) wordlistListerner.onItemClick(null, null, capture_dic_name_index.get(capture_dic_name_index.size() - 1).list_index, -101L); return true; };
		tool_bar_prev_dic_run = (b, v) -> next_prev_dic(false) >= 0;
		tool_bar_next_dic_run = (b, v) -> next_prev_dic(true) >= 0;
		tool_bar_prev_emphasized_word_run = (b, v) -> findEmphasizedWord(false);
		tool_bar_next_emphasized_word_run = (b, v) -> findEmphasizedWord(true);
		tool_bar_backward_run = (b, v) -> historyBackward();
		tool_bar_forward_run = (b, v) -> historyForward();
		tool_bar_browsing_history_run = (b, v) -> { ShowHistoryDialog(); return true; };
		tool_bar_scroll_to_top_run = (b, v) -> mDictContentView.pageUp(true);
		tool_bar_scroll_to_bottom_run = (b, v) -> mDictContentView.pageDown(true);
		tool_bar_search_word_run = (b, v) -> { goSearchWord(); return true; };
		tool_bar_search_word_jump_run = (b, v) -> { captureSearchWord(null); return true; };
		// The content full screen toggle, as the double-tap setting text_double_tap_full_screen does.
		tool_bar_text_context_fullscreen_toggle_run = (b, v) -> {
			if (use_full_capture_screen_list) {
				setFullListScreen(true);
				mDictListView.requestFocus();
			} else {
				mListRelativeContent.setVisibility(mListRelativeContent.isShown() ? View.GONE : View.VISIBLE);
				mLineView5.setVisibility(mListRelativeContent.getVisibility());
			}
			return true;
		};
		tool_bar_max_window_toggle_run = (b, v) -> toggleMaxWindow();
		tool_bar_ebdic_run = (b, v) -> {
			setCaptureLastMinOrSmallest();
			startActivity(new Intent(this, EBDic.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			return true;
		};
		tool_bar_list_appearance_toggle_run = (b, v) -> { toggleListAppearance(-1, true); return true; };
		tool_bar_settings_run = (b, v) -> { ShowUISettings(); return true; };
		tool_bar_no_op_run = (b, v) -> false;
		tool_bar_exact_search = (b, v) -> exactSearch(cur_word, true);
		// Full search (method 4) only where the app allows it, as setSearchMethod does.
		tool_bar_full_search_run = (b, v) -> {
			if (EBDic.PROFESSION_VERSION || EBDic.use_full_search)
				searchCaptureWindow(mKeywordEdit.getText().toString().trim(), 0, null, 4, 0, null);
			return true;
		};
		tool_bar_prev_paragraph_run = (b, v) -> GoCaptureToPrevParagraph();
		tool_bar_next_paragraph_run = (b, v) -> GoCaptureToNextParagraph();
		tool_bar_delete_note_run = (b, v) -> { ShowConfirmDeleteWordDialog(cur_note_id, cur_note_db_name); return true; };
		// Rows are {listener, icon, label}; the stored toolbar keys are indexes into this array,
		// so entries may only be added at the end. The notebook bar offers the same buttons.
		toolbar_search_map_array = toolbar_notebook_map_array = new Object[][] {
			{ tool_bar_dictionary_select_run, R.drawable.search_dictionary, R.string.dialog_dictionary_selection_title },
			{ tool_bar_dics_groups_run, android.R.drawable.ic_menu_agenda, R.string.dialog_search_dics_title },
			{ tool_bar_recent_words_run, android.R.drawable.ic_menu_recent_history, R.string.dialog_search_history_title },
			{ tool_bar_play_sound_run, android.R.drawable.ic_lock_silent_mode_off, R.string.setting_play_sound },
			{ tool_bar_prev_list_item_run, android.R.drawable.arrow_up_float, R.string.gesture_prev_list_item },
			{ tool_bar_next_list_item_run, android.R.drawable.arrow_down_float, R.string.gesture_next_list_item },
			{ tool_bar_first_dic_run, android.R.drawable.ic_media_previous, R.string.toolbar_first_dic },
			{ tool_bar_last_dic_run, android.R.drawable.ic_media_next, R.string.toolbar_last_dic },
			{ tool_bar_prev_dic_run, R.drawable.left_dic, R.string.toolbar_prev_dic },
			{ tool_bar_next_dic_run, R.drawable.right_dic, R.string.toolbar_next_dic },
			{ tool_bar_prev_emphasized_word_run, android.R.drawable.ic_media_rew, R.string.gesture_prev_emphasized_word },
			{ tool_bar_next_emphasized_word_run, android.R.drawable.ic_media_ff, R.string.gesture_next_emphasized_word },
			{ tool_bar_backward_run, R.drawable.corpus_item_backward, R.string.corpus_backward },
			{ tool_bar_forward_run, R.drawable.corpus_item_forward, R.string.corpus_forward },
			{ tool_bar_browsing_history_run, android.R.drawable.ic_menu_revert, R.string.dialog_view_history_title },
			{ tool_bar_scroll_to_top_run, android.R.drawable.ic_menu_upload, R.string.gesture_page_up_top },
			{ tool_bar_scroll_to_bottom_run, android.R.drawable.stat_sys_download, R.string.gesture_page_down_bottom },
			{ tool_bar_search_word_run, R.drawable.search, R.string.search_word },
			{ tool_bar_search_word_jump_run, R.drawable.ic_btn_search, R.string.search },
			{ tool_bar_text_context_fullscreen_toggle_run, android.R.drawable.ic_menu_crop, R.string.text_double_tap_full_screen },
			{ tool_bar_max_window_toggle_run, R.drawable.ic_btn_nor_win, R.string.capture_max_window_toggle },
			{ tool_bar_ebdic_run, R.drawable.ebdic, R.string.app_name },
			{ tool_bar_list_appearance_toggle_run, android.R.drawable.ic_menu_sort_by_size, R.string.toolbar_list_appearance_toggle },
			{ tool_bar_settings_run, R.drawable.ic_btn_settings, R.string.user_interface_settings },
			{ tool_bar_no_op_run, android.R.drawable.ic_menu_close_clear_cancel, R.string.no },
			{ tool_bar_exact_search, R.drawable.search_method_exact, R.string.exact_search },
			{ tool_bar_full_search_run, R.drawable.search_method_all, R.string.corpus_full },
			{ tool_bar_prev_paragraph_run, R.drawable.note_prev_white, R.string.gesture_prev_paragraph },
			{ tool_bar_next_paragraph_run, R.drawable.note_next_white, R.string.gesture_next_paragraph },
			{ tool_bar_delete_note_run, android.R.drawable.ic_menu_delete, R.string.delete } };
		tool_bar_emphasize_word_index = 10;
		tool_bar_search_default = "0,8,9,2,3";
		tool_bar_notebook_default = "29,12,13,3";
		tool_bar_search_long_key_default = tool_bar_search_long_key_pro_default = tool_bar_notebook_long_key_default = "";

		// With nothing mapped to a double tap, a corner that has a single tap action keeps the
		// double tap too, so it does not fall through to the text double-tap setting.
		gesture_right_down_check_run = (bottom, height) -> gesture_index_map[0][0] != 0;
		gesture_left_down_check_run = (bottom, height) -> gesture_index_map[0][1] != 0;
		gesture_top_right_down_check_run = (bottom, height) -> gesture_top_index_map[0][0] != 0;
		gesture_top_left_down_check_run = (bottom, height) -> gesture_top_index_map[0][1] != 0;
		gesture_gesture_settings_run = (bottom, height) -> { setGestureMode(true); return true; };
		gesture_full_screen_run = (bottom, height) -> tool_bar_text_context_fullscreen_toggle_run.run(false, null);
		gesture_show_dictionary_select_run = (bottom, height) -> tool_bar_dictionary_select_run.run(false, null);
		gesture_show_recent_words_run = (bottom, height) -> tool_bar_recent_words_run.run(false, null);
		gesture_soft_keyboard_run = (bottom, height) -> { showKeyboard(); return true; };
		gesture_search_dics_run = (bottom, height) -> tool_bar_dics_groups_run.run(false, null);
		gesture_next_page_run = (bottom, height) -> mDictContentView.pageDown(false);
		gesture_up_page_run = (bottom, height) -> mDictContentView.pageUp(false);
		gesture_next_page_bottom_run = (bottom, height) -> mDictContentView.pageDown(true);
		gesture_up_page_top_run = (bottom, height) -> mDictContentView.pageUp(true);
		gesture_next_list_item_run = (bottom, height) -> nextListItem(true);
		gesture_prev_list_item_run = (bottom, height) -> prevListItem(true);
		gesture_prev_dic_run = (bottom, height) -> next_prev_dic(false) >= 0;
		gesture_next_dic_run = (bottom, height) -> next_prev_dic(true) >= 0;
		gesture_search_run = (bottom, height) -> tool_bar_search_word_run.run(false, null);
		gesture_next_paragraph_run = (bottom, height) -> GoCaptureToNextParagraph();
		gesture_prev_paragraph_run = (bottom, height) -> GoCaptureToPrevParagraph();
		gesture_prev_emphasized_word_run = (bottom, height) -> tool_bar_prev_emphasized_word_run.run(false, null);
		gesture_next_emphasized_word_run = (bottom, height) -> tool_bar_next_emphasized_word_run.run(false, null);
		gesture_play_sound_run = (bottom, height) -> tool_bar_play_sound_run.run(false, null);
		gesture_next_highlight_run = (bottom, height) -> {
			mDictContentView.loadUrl("javascript: nextHighlight(" + bottom + "," + EBDic.getRealWebViewHeight(height, fontSize) + ");");
			return true;
		};
		gesture_search_words_dics_run = (bottom, height) -> {
			mDictContentView.loadUrl("javascript: showSearchWordDics();");
			return true;
		};
		gesture_zoom_in_run = (bottom, height) -> mDictContentView.zoomIn();
		gesture_zoom_out_run = (bottom, height) -> mDictContentView.zoomOut();
		gesture_capture_min = (bottom, height) -> { setCaptureWindowMin(); return true; };
		gesture_capture_max_window = (bottom, height) -> toggleMaxWindow();
		gesture_ebdic_run = (bottom, height) -> tool_bar_ebdic_run.run(false, null);
		gesture_exact_search = (bottom, height) -> exactSearch(cur_word, true);
		gesture_relative_words_run = (bottom, height) -> { searchRelativeWords(); return true; };
		// Row i runs the action named by gesture_option_string_ids[i], the list the gesture
		// settings show; row 0 is "no". A null listener leaves the gesture unhandled.
		OnEBDicGestureListener[] gestures = { null, gesture_show_dictionary_select_run, gesture_full_screen_run,
				gesture_soft_keyboard_run, gesture_search_run, gesture_show_recent_words_run, gesture_search_dics_run,
				gesture_play_sound_run, gesture_gesture_settings_run, gesture_prev_dic_run, gesture_next_dic_run,
				gesture_prev_list_item_run, gesture_next_list_item_run, gesture_up_page_run, gesture_next_page_run,
				gesture_up_page_top_run, gesture_next_page_bottom_run, gesture_prev_paragraph_run, gesture_next_paragraph_run,
				gesture_prev_emphasized_word_run, gesture_next_emphasized_word_run, gesture_zoom_in_run, gesture_zoom_out_run,
				gesture_prev_highlight_run, gesture_next_highlight_run, gesture_exact_search, gesture_search_words_search_run,
				gesture_search_words_dics_run, gesture_capture_max_window, gesture_capture_min, gesture_relative_words_run,
				gesture_ebdic_run };
		gesture_selection_map_array = new Object[gestures.length][];
		for (int i = 0; i < gestures.length; i++)
			gesture_selection_map_array[i] = new Object[] { gestures[i], gesture_option_string_ids[i] };
	}
	@Override
	public void onCreate(){
		super.onCreate();
		EBLog.d("IWebHttpServer[EBDic]", "onCreate() executed");
        EBDic.PACKAGE_NAME=this.getApplicationContext().getPackageName();
        	        
        // The preference database is opened early because checkPro reads it; if opening fails the
        // helper is set to null and checkPro gets null.
        if(EBDic.use_db_preference&&EBDic.use_check_pro&&mDbPreferenceHelper==null){
        	mDbPreferenceHelper=new DbPreferenceAdapter(this);
			try{
				if(mDbPreferenceHelper!=null){
					mDbPreferenceHelper.open("preference.dat");
				}
			}catch(SQLiteException e){
				EBLog.d("IWebHttpServer[EBDic]","[open history error]");
				e.printStackTrace();
				EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
				mDbPreferenceHelper=null;
			}
        }
        EBDic.checkPro(this,mDbPreferenceHelper);
        EBDic.printToFile(this, "[IWebHttpServer][onCreate] isExternalStorageMounted()="+isExternalStorageMounted());
        bHasAddedView=false;
        
        reSetService();
        pre = PreferenceManager.getDefaultSharedPreferences(this);
        ctx = this; 
        tts = new TextToSpeech(this, this);
        
        File escdsdcard=Environment.getExternalStorageDirectory();
        String defaultDicDir="/sdcard/ebdic";
        if(escdsdcard!=null)
        	defaultDicDir = escdsdcard + "/ebdic";
        // Both paths start from the same preference, so they differ only when the API 19 branch
        // below overrides sdcardEbdicDir.
        sdcardEbdicDir = pre.getString("dic_dir_path", defaultDicDir);
        EbdicDir = pre.getString("dic_dir_path", defaultDicDir);
        // From API 19 the dictionary directory on external storage is always the default path,
        // created if missing, whatever dic_dir_path holds; EbdicDir still follows the preference.
        if (android.os.Build.VERSION.SDK_INT >= 19) {
        	String default_sd_ebdic = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath())).append("/ebdic").toString();
            File f = new File(default_sd_ebdic);
            if (!f.exists())
                f.mkdir();
            sdcardEbdicDir =default_sd_ebdic;
        }
        File feb=new File(sdcardEbdicDir);
        File febDic=new File(EbdicDir);
        // Both directories must already exist, or the service stops itself right away and skips
        // every later step, bInitServer included.
        if(!feb.exists()||!febDic.exists()){
        	stopSelf();
        	return;
        }
        EBDic.initPro();
        capture_selections=null;
        capture_dicsIndexes=null;
        
        EBDic.StopSearchWord(1);
        // initEB and the steps that depend on its result run under the shared lock, so other code
        // that locks the same object never sees img_storage set while the dictionary lists,
        // settings and voice dictionaries are still being loaded.
        synchronized (lock) {
        	img_storage = initEB(EbdicDir);
        	execute_initEB=true;
        	// A null or empty path from initEB means the dictionaries could not be opened; bIntEB
        	// then stays false and every database, widget and lock-screen step below is skipped.
        	if(img_storage!=null&&img_storage.length()>0){
        		bIntEB=true;
        		restorePrefs();
        		SyncDicNameList();
        		EBDic.checkDicsInfomation(bIntEB);
        		initSetting();
        		EBDic.parseVoiceDics(this);        		
        	}else{
        		bIntEB=false;
        	}
		}
        if(bIntEB){
        	if(EBDic.fontsMap==null)
        		EBDic.fontsMap = EBDic.enumerateFonts(this, EBDic.getEBDicPhoneticFontPath(this));
        	if(EBDic.textFont==null||EBDic.listTextFont==null)
        		EBDic.getPrefTextFont(this);
        	WordNet.init(EBDic.getDataEBDicDir(this));
        }
        
        if(bIntEB){
            copyDBAssets();
        	File fileAlternateDb=new File(getApplicationInfo().dataDir, "alternate.db");
 		   	if(fileAlternateDb.exists()){
            	mAlternateDbHelper=new DbAlternateAdapter(this);
            	try{
            		if(mAlternateDbHelper!=null){
            			mAlternateDbHelper.open("alternate.db");
            		}
            	}catch(SQLiteException e){
            		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
            		mAlternateDbHelper=null;
            	}
 		   	}
        	
            if(EBDic.PROFESSION_VERSION){
                
                if(useRemoteLockScreenControls){
                    if (android.os.Build.VERSION.SDK_INT >= 14) {                    	
                    	mAudioManager = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
                    	mbCN = new ComponentName(getPackageName(), EBDicAppWidget.class.getName());
                    	mAudioManager.registerMediaButtonEventReceiver(mbCN);            	
                    	
                    }
                    currentVersionSupportLockScreenControls = getCurrentVersionSupportLockScreenControls();
                    
                    // The remote control client and call-state listener are registered only on API
                    // 14 and above with the lock-screen option on.
                    if(currentVersionSupportLockScreenControls){
                        RegisterRemoteClient();                        
            			TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
            		    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                    }
                }                
                
                String voicesDb=sdcardEbdicDir + "/data/" + "voices.dat";
                File fvdb=new File(voicesDb);
                // Each voice database is optional; a missing file or a failed open leaves its
                // helper null and its have...VoiceDB flag false.
                if(fvdb.exists()){
                	mVoicesDbHelper = new VoicesDbAdapter(this); 
                	try{
                		if(mVoicesDbHelper!=null){
                			mVoicesDbHelper.openfullPathDB(voicesDb);
                			soundFound=true;
                			haveJpVoiceDB=true;
            	        }
                	}catch(SQLiteException e){
                		e.printStackTrace();
                		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
                		mVoicesDbHelper=null;
            		}
                }
                voicesDb=sdcardEbdicDir + "/data/" + "eng_voices.dat";
                fvdb=new File(voicesDb);
                if(fvdb.exists()){
                	mEngVoicesDbHelper=new EngVoicesDbAdapter(this);
                	try{
                		if(mEngVoicesDbHelper!=null){
                			mEngVoicesDbHelper.openfullPathDB(voicesDb);
                			soundFound=true;
                			haveEnVoiceDB=true;
            	        }
                	}catch(SQLiteException e){
                		e.printStackTrace();
                		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
                		mEngVoicesDbHelper=null;
            		}
                }
                
            }else{
            	mEngVoicesDbHelper=null;
            	mVoicesDbHelper=null;
            }
            
            String historyDb=sdcardEbdicDir + "/data/" + "history.dat";
            mDbHistoryHelper=new DbHistoryAdapter(this);
            try{
    			if(mDbHistoryHelper!=null){
    				mDbHistoryHelper.openfullPathDB(historyDb);
    	        }
            }catch(SQLiteException e){
        		e.printStackTrace();
        		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
        		mDbHistoryHelper=null;
    		}
            // The preference database is opened here only if the early attempt did not run or
            // failed, so at most one open helper is kept.
            if(EBDic.use_db_preference&&mDbPreferenceHelper==null){
            	String PreferenceDb=sdcardEbdicDir + "/data/" + "preference.dat";
            	mDbPreferenceHelper=new DbPreferenceAdapter(this);
            	try{
        			if(mDbPreferenceHelper!=null){
        				mDbPreferenceHelper.openfullPathDB(PreferenceDb);
        	        }
                }catch(SQLiteException e){
            		e.printStackTrace();
            		EBLog.d("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
            		mDbPreferenceHelper=null;
        		}
            }
            
            current_database_file=pre.getString("database_file", "word.db");
            // The saved note page is keyed by database file name, so each notes database keeps its
            // own page, e.g. "word.db_note_tag_current_page".
            note_current_page=pre.getInt(current_database_file+"_"+"note_tag_current_page", -1);
            String noteDb=sdcardEbdicDir + "/data/" + current_database_file;
            mDbHelper=new DbAdapter(this);
            // If the notes database cannot be opened, mDbHelper becomes null and mNotesCursor
            // stays null.
            try{
    			if(mDbHelper!=null){
    				mDbHelper.openfullPathDB(noteDb);
    				mNotesCursor = mDbHelper.getall();
    	        }
            }catch(SQLiteException e){
        		e.printStackTrace();
        		EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
        		mDbHelper=null;
    		}
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
            ComponentName widgetComponent = new ComponentName(this, EBDicAppWidget.class);
            int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        	// Widget setup runs only when at least one widget is placed; if the first attempt
        	// fails, a retry is posted one second later while the widget shows a loading message.
        	if(widgetIds.length>0&&!initWidget){   
        		if(!AppWidgetInit(this)){
        		    mhandler.postDelayed(new DelayInitAppWidget(), 1000);
        			notifyAppWidgetUpdateAll(this,getString(R.string.widget_load),-3);
        		}else{
        		    notifyAppWidgetUpdateAll(this,0);
        		}
        	}
        }
        // bInitServer is set only after every step above, and is never reached when the service
        // stopped itself early.
        initService();
        bInitServer=true;
        resetData();
	}
    
	/**
	 * -1 marks a scroll position as not saved.
	 */
	void resetData(){
		ScrollView_yPos=-1;
 	   	ScrollView_xPos=-1;
 	   	webview_back_yPos=-1;
 	   	webview_back_yPosf=-1;
 	   	scroll_to_bottom=0; 	          
	}
	
	/**
	 * When the professional version is no longer active, search method 4 is reset to 0 and every
	 * connected WebSocket client is told; with changePro, clients also get the new state, the
	 * widget shows the expired message and the capture window closes.
	 */
	void updateEBDicNonPro(boolean changePro){
		if(EBDic.use_check_pro){
			if(!(EBDic.PROFESSION_VERSION)){
				if(searchMethod==4){
					JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_get_search_method").add("data", searchMethod);
					if(server!=null)
						server.sendAllWebSocketMessage(rspJsonObject.toString());
					setSearchMethod(0);
				}
				
				if(changePro){
					JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_pro_change").add("data", EBDic.PROFESSION_VERSION?1:0);
					if(server!=null)
						server.sendAllWebSocketMessage(rspJsonObject.toString());
					notifyAppWidgetUpdateAll(this,getString(R.string.expired_pro_version),-7);
					closeCaptureWindow();
				}
			}
		}
	}
	
	/**
	 * Non-ASCII headwords put the second parsed word in the album field instead of the dictionary
	 * name; ASCII headwords keep the dictionary name.
	 */
	private void UpdateMetadata(String content,String db_name,String dic_name){
		if(remoteControlClient!=null){
			RemoteControlClient.MetadataEditor metadataEditor =remoteControlClient.editMetadata(true);
            String[] words={"",""};
            EBDic.parseHitEntry(content, words);
            metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "");
            metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, dic_name);
            metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, db_name);
            if(!EBDic.isAllASCII(words[0])){
            	metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, words[1]);
            	metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, db_name);
                metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, words[0]);
            }else{
                metadataEditor.putString(android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, words[0]);
            }
            metadataEditor.apply();    
            // Audio focus is requested only while the widget note player status is 1.
            if(widget_note_play_status==1){
           		mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
		}
	}
	
	/**
	 * Does nothing unless the audio manager was set up in onCreate; it also sets the remote
	 * client's state to paused.
	 */
	public void abandonAudioFocus(){
		if(mAudioManager!=null){
			remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);	           
           	mAudioManager.abandonAudioFocus(this);
		}
	}
	
	@Override
	public void onAudioFocusChange(int state) {
	}
	
	/**
	 * Lock-screen controls need the option turned on and API 14 or above.
	 */
	static public boolean getCurrentVersionSupportLockScreenControls(){
		return useRemoteLockScreenControls && (android.os.Build.VERSION.SDK_INT >= 14);
	}
	
	@SuppressLint("NewApi")
	private void RegisterRemoteClient(){        
		remoteComponentName = new ComponentName(getApplicationContext(),
				EBDicAppWidget.class.getName());
		try {
			if(remoteControlClient == null) {
				mAudioManager.registerMediaButtonEventReceiver(remoteComponentName);
				Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                mediaButtonIntent.setComponent(remoteComponentName);
                PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, 0);
				//클라이언트를 생성한다
				remoteControlClient = new RemoteControlClient(mediaPendingIntent);
				mAudioManager.registerRemoteControlClient(remoteControlClient);
			}
			//지원 가능한 미디어 버튼을 설정한다.
			remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
					RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
					RemoteControlClient.FLAG_KEY_MEDIA_STOP |
					RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Any state other than these four, such as mounted or read-only, counts as mounted.
	 */
	private boolean isExternalStorageMounted() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_REMOVED.equals(state) //媒体已经被移除调
				|| Environment.MEDIA_SHARED.equals(state) //媒体在通过USB被分享
				|| Environment.MEDIA_UNMOUNTABLE.equals(state) //检测到有媒体，但无法被挂载
				|| Environment.MEDIA_UNMOUNTED.equals(state)) { //媒体在存在，但未被挂载调
			return false;
		}
		return true;
	}
    @SuppressLint("NewApi") 
	@Override  
    public void onInit(int status) {  
        // status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.   
        if (status == TextToSpeech.SUCCESS) {  
            // Note that a language may not be available, and the result will indicate this.  
        	Locale loc=null;
            loc = Locale.ENGLISH;
            int result = tts.isLanguageAvailable(loc);  
            // English is used only if the engine reports it available at some level; otherwise, or
            // on an init error, tts is set to null, so callers must check it for null.
            if (result >= TextToSpeech.LANG_AVAILABLE) {  
                tts.setLanguage(loc);  
            } else {  
                tts = null;  
            }  
        } else if(status == TextToSpeech.ERROR){  
            // Initialization failed.   
        	tts = null;  
        }  
    }  
    
    /**
     * Clipboard text is cut to its first 256 characters, and empty text never starts a search.
     */
    public void onPrimaryClipChanged() {
    	String str = "";
    	if (mClipboardManager.hasText())
    		str = mClipboardManager.getText().toString();
    	if(str.length()>256){
    		str = str.substring(0,256);
    	}
    	if(str.length()>0){
    		clipboardSearch(str);
    	}
    }
    
    /**
     * Toggles the music stream mute and returns 1 when it is now muted, 0 when it is not.
     */
    int controlSoundMute(){
    	 AudioManager amanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
 	    if(!isAudioMuted){
 	    	amanager.setStreamMute(AudioManager.STREAM_MUSIC, true);  
 	        isAudioMuted=true;
 	    }else{
 	    	amanager.setStreamMute(AudioManager.STREAM_MUSIC, false); 
 	        isAudioMuted=false;
 	    }
 	    return !isAudioMuted?0:1;
    }
    
        
    void clipboardSearch(String str){
    	if(str.length()>0){
	    	// Local handling applies when a capture window is shown or remote clipboard search is
	    	// off; otherwise the text is sent to the remote address, if valid.
	    	if(bHasAddedView||!EBDicRemoteSettings.bRemoteDeviceClipboardSearch){			
				if(EBDicSettings.clipboardSearchOptions!=0){
					// Option 1 always opens the main activity, and option 3 opens it only when no
					// capture window is shown; option 2, or option 3 with a window shown, searches
					// in the capture window.
					if(EBDicSettings.clipboardSearchOptions==1||(!bHasAddedView&&EBDicSettings.clipboardSearchOptions==3)){
						if(bHasAddedView)
							setCaptureLastMinOrSmallest();
						String keyword=str;
						Intent mintent = new Intent(Intent.ACTION_MAIN);   
						mintent.addCategory(Intent.CATEGORY_LAUNCHER);   
						mintent.setClassName(this.getApplicationContext().getPackageName(), EBDic.class.getName()); 
					 	mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					              | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						mintent.putExtra("action","com.drareza.ebdic.sendAction");    
						mintent.putExtra("keyword",keyword);
						if(DetectHomeScreen.isEBDicTop(this)){
							mintent.putExtra("from",1);
					 	}
						startActivity(mintent);						
					}else if(EBDicSettings.clipboardSearchOptions==2||(bHasAddedView&&EBDicSettings.clipboardSearchOptions==3)){
						mClipboardText=str;
						if(EBDicCaptureSettings.search_word_for_send_word){
							showCaptureWindow(-1,null,true,2,-1,null);
						}else{
							showCaptureWindow(-1,null,false,2,-1,null);
						}
					}
				}
	    	}else{
	    		if (EBDic.checkAjaxUrl(this)) {
					EBDic.ajaxSearchWord(this, str);
				} else {
					Toast.makeText(this, R.string.remote_address_invalid, Toast.LENGTH_SHORT).show();
				}
	    	}
    	}
    }
    
    public static boolean isHasAddedView(){
    	return bHasAddedView;
    }
    
    /**
     * Clipboard polling is started only below API 11.
     */
    void startClipboardCheck(){
    	if(android.os.Build.VERSION.SDK_INT<11)
    		startClipboardCheck_old();
    	
    }
    /**
     * The first poll runs 5 seconds after start and then every second; polling stops for good once
     * the screen is off or stopClipboardCheck clears the flag, until this method is called again.
     */
    void startClipboardCheck_old(){
    	// The text already on the clipboard is saved first so that the first poll can tell new
    	// text from old.
    	mHandler = new Handler();        	
    	if (mClipboardManager.hasText())
    		mClipboardText=mClipboardManager.getText().toString();
    	mClipboardTask = new Runnable() {
    		@Override
    		public void run() {
    			if(bClipboardCheck){
    				PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    			    if(!pm.isScreenOn())
    			    	bClipboardCheck=false;
    			    else{
    			    	clipboardCheck();
            			mHandler.postDelayed(mClipboardTask, 1000);
    			    }
    			}
    		}
    	};
    	bClipboardCheck=true;
    	mHandler.postDelayed(mClipboardTask, 5000);
    }
    void stopClipboardCheck(){
    	bClipboardCheck=false;
    }
    public int GetDensityDpi(){
	    DisplayMetrics metrics = new DisplayMetrics();
	    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    wm.getDefaultDisplay().getMetrics(metrics);
	    return metrics.densityDpi;
    }
    
	/**
	 * Known densities map to fixed pixel heights; any other density falls back to the height of
	 * the first system status icon that loads, and returns -1 if none does.
	 */
	private int getStatusBarHeight() {
		int statusBarHeight;
		switch(GetDensityDpi()){
			case 120:statusBarHeight=19;
				break;
			case 160:statusBarHeight=25;
				break;
			case 240:statusBarHeight=38;
				break;
			default:statusBarHeight=-1;
				break;
		}
		if (-1 == statusBarHeight) {
			// fall back to the height of a system status bar icon
			int[] notificationBarResources = {
					android.R.drawable.stat_sys_phone_call,
					android.R.drawable.stat_notify_call_mute,
					android.R.drawable.stat_notify_sdcard,
					android.R.drawable.stat_notify_sync,
					android.R.drawable.stat_notify_missed_call,
					android.R.drawable.stat_sys_headset,
					android.R.drawable.stat_sys_warning };
			for (int i = 0; i < notificationBarResources.length; i++) {
				try {
					Drawable drawable = getResources().getDrawable(
							notificationBarResources[i]);
					statusBarHeight = drawable.getIntrinsicHeight();
					if (-1 != statusBarHeight) {
						break;
					}
				} catch (Resources.NotFoundException e) {
				}
			}
		}       
		return statusBarHeight;
	}
	
	/**
	 * The usable height leaves out the status bar; the default window is 40dp narrower and 60dp
	 * shorter. On reset the window takes the full default width and two thirds of the default
	 * height, e.g. a default height of 900 gives 600.
	 */
	private void updateDisplaySize(boolean reset) {	
		Display display = mWindowManager.getDefaultDisplay();
		mScreenWidth = display.getWidth();
		mScreenHeight = (display.getHeight()-mStatusBarHeight);        
		
		mWindow_Default_W= mScreenWidth-dp2px(40);
		mWindow_Default_H= mScreenHeight-dp2px(60);
		if (reset) {
			mWindowParams.width = mWindow_Default_W;
			mWindowParams.height = mWindow_Default_H*2/3;
			
		}
	
	}
	void delaySetCaptureMessage(int resId){
		delaySetCaptureMessage(resId, true);
	}
	/**
	 * With delay the message is set 250 ms later on the handler; without it the runnable runs at
	 * once on the calling thread. Both use the one shared runnable, so a newer resId replaces a
	 * pending one.
	 */
	void delaySetCaptureMessage(int resId,boolean delay){
		delaySetCaptureMessageRunnable.resId=resId;
		if(delay)
			mhandler.postDelayed(delaySetCaptureMessageRunnable, 250);
		else
			delaySetCaptureMessageRunnable.run();
	}
	public static int cur_page					= -1;
	public static int cur_offset				= -1;
	public static boolean cur_from_note		= false;
	public static String cur_word				= "";

		void updateCaptureTool()
		{
			if(!cur_from_note) {
				tagBtn.setVisibility(View.GONE);
				addBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {						
							ShowAddCaptureWordDialog();
						}
				});
				
				
				if(EBDic.use_jquery && tag_next != null) {
					tag_next.setVisibility(View.GONE);
				}

				
				
				if(EBDic.use_jquery && next_dics != null && cur_page != -3) {
					next_dics.setVisibility(View.GONE);

				}
				
			}

		}
	
	
	void goCaptureWindowPosition(int page, int offset, int book_index, String word, String kanji, String notebook_highlight, String anchor)
	{
		goCaptureWindowPosition(page, offset, book_index, word, kanji, notebook_highlight, false, null, anchor, null);
	}
	
	void goCaptureWindowPosition(int page, int offset, int book_index, String word, String kanji, String notebook_highlight, boolean from_note, String keyword, String anchor, GoToPositionInfo info)
	{
		
		if(bShowloadding)
		{
			delaySetCaptureMessage(R.string.title_processing, false);
		}
		else
		{
			delaySetCaptureMessage(R.string.title_processing);
		}
		// The flag only affects the message of the next call, after which it is reset.
		bShowloadding = false;
		addBtn.setVisibility(View.VISIBLE);

		Runnable runGoCaptureWindowPosition = new Runnable()
		{
			public void run()
			{

				// The start flag is written only under thread_go_start_obj, so other threads see a
				// consistent value. It is set here and cleared once the result has been posted.
				synchronized (thread_go_start_obj) {
					capture_go_thead_start = true;
				}
				
				
				String content = null;

				// Any running search is stopped before waiting on lock. Otherwise this thread
				// could block until that search finishes on its own.
				EBDic.StopSearchWord(1);
				// The whole lookup runs under lock, including reading the end position.
				// GoCaptureToPrevParagraph reads positions under the same lock, so the two cannot
				// interleave.
				synchronized (lock)
				{
					int _book_index = book_index;
					int _page = page;
					int _offset = offset;
					String _keyword = keyword;
					String _kanji = kanji;
					boolean bExe_goto = true;
					
					
					if(EBDic.use_search_word_convert)
					{
						
						
						// Conversion applies only to a keyword lookup from a note (book -1, page
						// -3). vv holds book, page and offset. A hit has page or offset other than
						// -1, and it turns the lookup into a direct position with no keyword or
						// kanji.
						if(info != null && info.note_search_word && book_index == -1 && page == -3 )
						{
							int vv[] = EBDic.getSearchWord(keyword, kanji, 1);
							if(vv != null && (vv[1] !=-1 || vv[2] != -1))
							{
								if(EBDic.getStopStatus() != 1)
								{
									_book_index  = vv[0];
									_page  = vv[1];
									_offset  = vv[2];
									_keyword  = null;
									_kanji  = null;
								}
							}
							// A stop request either during or after conversion skips the goto, and
							// "<stop>" is passed on as the content.
							if(EBDic.getStopStatus() == 1)
							{
								content = "<stop>";
								bExe_goto = false;
							}
						}
					}
					
					
					// This is 1 only when a non-empty kanji is present, and it is only used on the
					// keyword path.
					int _ignore_eng;
					if(_kanji != null && _kanji.length() > 0)
						_ignore_eng = 1;
					else
						_ignore_eng = 0;
					
					
					
					
					EBDic.g_goto_position = true;
					if(bExe_goto)
					{
						// Book -1 with page -3 means a keyword lookup. Any other pair is a direct
						// page and offset, and keyword and kanji are not passed.
						if(_page == -3 && _book_index == -1)
						{
							thread_capture_search_word = _keyword;
							content =  EBDic.goToEBPosition(_page, _offset, _book_index, 1, 0, -1, _keyword, _kanji, _ignore_eng, -1, 1);
						}
						else
						{
							content =  EBDic.goToEBPosition(_page, _offset, _book_index, 1, 0, -1, null, null, 0, -1, 1);
						}
					}
					String _word = word;
					
					
					
					
					
					// Null or "<stop>" content leaves end_page, end_offset, the label and the word
					// unchanged.
					if(content != null && ! content.equals("<stop>"))
					{
						
						if(_word == null)
						{
							_word = EBDic.m_gotoPosition_title;
						}
						
						// The end of this block is kept so GoCaptureToNextParagraph can continue
						// from it.
						int value[] = EBDic.getEndPosition();
						end_page = value[0];
						end_offset = value[1];
						go_capture_position_label = EBDic.m_gotoPosition_title;

						content = EBDic.tnw_dic_replace_phonetic(_book_index, content, _word);
					}
					
					
					GoCaptureWindowRunnable onGoCaptureWindowPositionFinish = new GoCaptureWindowRunnable();
					onGoCaptureWindowPositionFinish.content = content;
					onGoCaptureWindowPositionFinish.book_index = _book_index;
					onGoCaptureWindowPositionFinish.page = _page;
					onGoCaptureWindowPositionFinish.from_note = from_note;
					onGoCaptureWindowPositionFinish.word  = _word;
					onGoCaptureWindowPositionFinish.keyword = _keyword;
					onGoCaptureWindowPositionFinish.notebook_highlight  = notebook_highlight;
					onGoCaptureWindowPositionFinish.t_cur_book_index  = _book_index;
					onGoCaptureWindowPositionFinish.t_cur_page   = _page;
					onGoCaptureWindowPositionFinish.t_cur_offset   = _offset;
					onGoCaptureWindowPositionFinish.t_cur_word  = _word;
					onGoCaptureWindowPositionFinish.t_cur_keyword   = _keyword;
					onGoCaptureWindowPositionFinish.t_cur_kanji   = _kanji;
					onGoCaptureWindowPositionFinish.t_cur_from_note = from_note;
					onGoCaptureWindowPositionFinish.t_cur_anchor   = anchor;
					onGoCaptureWindowPositionFinish.t_cur_ignore_eng   = _ignore_eng;

							
							
					// The result is posted to the main looper, so the finishing runnable runs on
					// the main thread instead of this worker.
					Handler delaySetMessageHandler = new Handler(Looper.getMainLooper());
					delaySetMessageHandler.post(onGoCaptureWindowPositionFinish);

					synchronized (thread_go_start_obj) {
						capture_go_thead_start = false;
					}
					
					// done, drop the reference to this thread
					thread_go_capture = null;
				}
			}
		};
		thread_go_capture = new Thread(null, runGoCaptureWindowPosition, "goCaptureWindowPosition");
		thread_go_capture.start();

		
		
	}
	
		boolean GoCaptureToNextParagraph()
		{
			boolean bRet = false;
			
			if(cur_book_index != -1)
			{
				EBLog.i("IWebHttpServer[EBDic]", "[ GoToNextParagraph ]"
						+ " end_page=" + end_page
						+ ", end_offset=" + end_offset);
				

				int result;
				synchronized (lock)
				{
					result = EBDic.canForwardPosition(end_page, end_offset, cur_book_index, 0, 0);
				}
				// This moves forward only when canForwardPosition returns 1 and end_page or
				// end_offset is non-negative. It still returns true when a running search thread
				// prevents the new lookup.
				if(result == 1 && (end_page >= 0 || end_offset >= 0))
				{
					if(thread_search_capture == null || ! thread_search_capture.isAlive()) {
						goCaptureWindowPosition(end_page, end_offset, cur_book_index, null, null, "", null);
					}
					bRet = true;
				}
				
			}
			
			return bRet;
	}
		
		boolean GoCaptureToPrevParagraph()
		{
			boolean bRet = false;
			if(cur_book_index != -1)
			{
				int value[];
				synchronized (lock)
				{
					value = EBDic.getBackwardPosition(cur_page, cur_offset, cur_book_index, 1, 0);
				}
				
				// Both values negative means there is no earlier position, and the method returns
				// false.
				if(value[0] >= 0 || value[1] >= 0)
				{
					if(thread_search_capture == null || ! thread_search_capture.isAlive()) {
						goCaptureWindowPosition(value[0], value[1], cur_book_index, null, null, "", null);
					}
					bRet = true;
				}
				
			}
			return bRet;
		}
		
		// replaces minus signs inside a KPhonetic span with plain hyphens
		String filterPhoneticTestWord(String content)
		{
			if(cur_page != -3)
			{
				// Group 2 is the run of minus signs inside the bracketed KPhonetic span. For
				// example, "[<span style='font-family:KPhonetic'>ab−−cd]" becomes "...ab--cd]".
				// Only spans with a single run of minus signs match. The run taken from the first
				// match is used to rewrite every match.
				String pattern_string ="(\\[<span style='font\\-family:KPhonetic'>[^−\\]]*)([−]*)([^−\\]]*\\])";
				Pattern p = Pattern.compile(pattern_string);
				
				Matcher m = p.matcher(content);
				boolean fi = m.find();
				String mat = null;
				if (fi) {
					if(m.group(2).length() > 0)
						mat = m.group(2).replaceAll("−", "-");
				    
				}
				
				if (mat != null && mat.length() > 0) {
					String result = content.replaceAll(pattern_string, "$1" + mat + "$3");
					return result;
				}
			}
			return content;
		}
		
		
		DbAdapter openDB(String db_name)
		{
			String noteDb= sdcardEbdicDir + "/data/" +db_name;
			DbAdapter result = new DbAdapter(IWebHttpServer.this);
			if(result != null)
			{
				try
				{
					result.openfullPathDB(noteDb);
				}
				catch (SQLiteException e)
				{
					e.printStackTrace();
					EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + e.getMessage());
					// Null is returned when the database cannot be opened, so callers must check
					// for it.
					result = null;
		        }
			}
			return result;
		}
		
		
		private void PlayCaptureListItemWord(String item, boolean useToast)
		{
			getSound(item, false);
			// The buffer is taken and cleared so a later call never plays this call's data.
			byte[] voiceData = dbVoice;
			dbVoice = null;

			// Text-to-speech is the fallback only when there is no real file and no usable byte
			// data or name.
			if ((voiceData == null || mVoiceFileName == null) && mRealVoicFile == null) {
			    
			    item = item.trim();
			    
			    
			    
			    // An empty or blank item skips speech and goes straight to the not-found toast.
			    if (item.length() > 0) {
			        {
			            String words[] = {"", ""};
			            
			            EBDic.parseHitEntry(item, words);
	
    			        String cana = AsciiUtils.convertNonAscii(words[0]);
    			        String s = words[1];
    			        
    			        
    			        // An all-ASCII reading is spoken in English, and anything else in the
    			        // configured language. A negative isLanguageAvailable result means the
    			        // language is unsupported, so the code falls through to the toast.
    			        if (EBDic.isAllASCII(cana) && tts != null) {
    			            Locale locale = Locale.ENGLISH;
    			            if (tts.isLanguageAvailable(locale) >= 0) {
                                tts.setLanguage(locale);
                                if (tts.isSpeaking()) {
	                                tts.stop();
	                            }
	                            // Any playing MP3 is stopped first so the two audio sources never
	                            // overlap.
	                            stopPlayMediaPlayer();
	                            tts.setSpeechRate(1.0f);
	                            tts.speak(cana, TextToSpeech.QUEUE_FLUSH, null);
    			                return;
    			            }
                        } else if (tts != null) {
                            Locale locale = EBDic.getSettingTTSLanguage();
                            if (tts.isLanguageAvailable(locale) >= 0) {
                                tts.setLanguage(locale);
                                if (tts.isSpeaking()) {
                                    tts.stop();
                                }
                                stopPlayMediaPlayer();
                                tts.setSpeechRate(1.0f);
                                tts.speak(cana, TextToSpeech.QUEUE_FLUSH, null);
                                return;
                            }
                        }
			            
			        }
			    }
			    if (useToast) {
				    Toast.makeText(IWebHttpServer.this, "\"" + mVoiceFileName + "\" " + getString(R.string.title_not_found),
	                        Toast.LENGTH_SHORT).show();
			    }
			} else {
				playMp3(voiceData, mVoiceFileName, mRealVoicFile);
			}
		}
		
		
		void stopPlayMediaPlayer()
		{
			// The player is stopped, reset, then released, and set to null so playMp3 always
			// creates a fresh one.
			if (mp != null) {
				mp.stop();
				mp.reset();
				mp.release();
				mp = null;
			}
		}
		
		void stopTTSPlay()
		{
			if (tts != null && tts.isSpeaking()) 
			{
				tts.stop();
			}
		}
		
		private void playMp3(byte[] mp3SoundByteArray, String voiceFileName, String realVoicFile) {
			FileInputStream fis = null;
			try {
				File tempMp3;
				if (realVoicFile == null) {
					// no real file given: write the voice bytes to a temporary file
					tempMp3 = File.createTempFile(voiceFileName, "mp3", getCacheDir());
					tempMp3.deleteOnExit();
					FileOutputStream fos = new FileOutputStream(tempMp3);
					fos.write(mp3SoundByteArray);
					fos.close();
				} else {
					tempMp3 = new File(realVoicFile);
				}

				// Earlier audio and speech are stopped before the new player is created, so only
				// one source plays.
				stopPlayMediaPlayer();
				stopTTSPlay();
				
				mp = new MediaPlayer();
				fis = new FileInputStream(tempMp3);
				
				mp.setDataSource(fis.getFD());
				mp.setOnCompletionListener(this);
				mp.prepare();
				mp.setLooping(false);
				mp.start();

				// The file is deleted once the player is prepared and started. When realVoicFile
				// is given, that file is deleted as well.
				tempMp3.delete();
			} catch (Exception ex) {
				// Any failure, including a null byte array or a missing file, is only logged and
				// nothing plays.
				EBLog.d("IWebHttpServer[EBDic]", "err mpPlay : " + voiceFileName);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						
					}
				}
			}
		}
		
		
		void clearCurrentWordInfo()
		{
			clearCurrentWordInfo(false);
		}
		void clearCurrentWordInfo(boolean force)
		{
			// While back-key navigation is active the current position is kept, unless force is
			// set.
			if(!use_back_key || force)
			{
				cur_book_index 		= -1;
				cur_page 			= -1;
				cur_offset 			= -1;
				cur_word 			= "";
				
				cur_keyword 		= "";
				cur_kanji 			= "";
				cur_from_note 		= false;
				cur_anchor 			= null;
			}
		}

    /**
     * RGB colour without alpha, written into HTML font tags as hex.
     */
    public static int KEYWORD_COLOR = 0xf77400;

    /**
     * -1 means no current position. The page also uses -2 for custom notes, -3 for search words
     * and -4 for web pages.
     */
    public static int cur_book_index = -1;
    public static String capture_highlight = "";
    /**
     * Filled by getNotebookHighlight while a saved note is shown.
     */
    static HashMap<String, String[]> notebook_highlight_map = new HashMap<String, String[]>();
    static List<EBDic.NotePair> sort_notebook_highlight = new ArrayList<EBDic.NotePair>();

    public static boolean use_full_capture_screen_list = false;

    MyViewGroup mViewListGroup;
    private PageControlView pageControl;
    
    /**
     * Indexed by tag level minus one, so levels 1 to 3 are valid.
     */
    public static int[] TagResIds = {R.drawable.capture_tag_taged, R.drawable.capture_tag_red, R.drawable.capture_tag_blue};
	
    /**
     * Extra options for goCaptureWindowPosition. note_search_word marks a jump that comes from a
     * saved search-word note.
     */
    class GoToPositionInfo {
        public boolean note_search_word = false;
    }

    /**
     * Shows a word, a saved note or a search result, depending on the arguments. searchword builds
     * a search-word page (-3). row_id >= 0 with db_name loads saved row row_id from that database.
     * Anything else runs a list search. Nothing happens until bIntEB is true.
     */
    private void makeDictContent(final String word, int increment, final long row_id, final String db_name, boolean searchword, String kanji, int temporary_method, int flag, int jump_book_index, SearchWordInfo searchinfo){
        if(bIntEB == false){
            return;
        }
        // Ignore the request while a capture search for the same word is still running
        if(searchword == true || row_id >= 0 || thread_search_capture == null
                || thread_search_capture.isAlive() == false || capture_thread_start == false
                || thread_capture_search_word == null || thread_capture_search_word.equals(word) == false){
            //skip
        }
        else{
            return;
        }

        // A second guard, for the thread that opens a capture window: a repeat request for the
        // word already being opened on page -3 is dropped, unless it is a search-word or saved-row
        // request.
        if(searchword == true || row_id >= 0 || thread_go_capture == null
                || thread_go_capture.isAlive() == false || capture_go_thead_start == false
                || cur_page != -3 || thread_capture_search_word == null || thread_capture_search_word.equals(word) == false){
            //skip
        }
        else{
            return;
        }

        // With the full-screen list, a flag of 2 starts a fresh navigation: history and anchors
        // are cleared before anything is added.
        if(flag == 2 && use_full_capture_screen_list == true){
            history.clear(true);
            anchor_stack_list.clear();
        }

        if(gesture_mode == true){
            setGestureMode(false);
        }

        if(isToolBarLongClickSettings == true){
            updateToolBarLongClickView(false);
        }

        // Word info is cleared only for a fresh list search, not for a saved note (row_id >= 0), a
        // search word or an increment step.
        if(searchword == false && increment == 0 && row_id < 0){
            clearCurrentWordInfo();
        }

        mListRelativeContent.setVisibility(View.VISIBLE);
        mLineView5.setVisibility(View.VISIBLE);
        // In full-screen list mode a saved note hides the list and shows only the content area.
        if(use_full_capture_screen_list == true){
            if(row_id >= 0){
                mListRelativeContent.setVisibility(View.GONE);
            }
            relativeContentContain.setVisibility(View.VISIBLE);
        }

        isCaptureViewNote = false;
        // The note buttons and their images are reset for every request except a plain list search
        // stepped with increment 1. That case keeps the current button state.
        if(!(!searchword && increment == 1 && row_id < 0)){
            addBtn.setVisibility(View.VISIBLE);
            tagBtn.setVisibility(View.VISIBLE);

            addBtn.setEnabled(true);

            if(EBDic.use_jquery == true && tag_next != null){
                tag_next.setVisibility(View.GONE);
            }
            if(EBDic.use_jquery == true && next_dics != null){
                next_dics.setVisibility(View.GONE);
            }

            if(test_mode_answer != null){
                test_mode_answer.setVisibility(View.GONE);
            }
            cur_test_mode_keyword = "";

            webBackwardBtn.setVisibility(View.GONE);

            if(note_edit_dialog != null){
                note_edit_dialog.setVisibility(View.GONE);
            }

            if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1){
                addBtn.setImageResource(R.drawable.capture_add_white);
                tagBtn.setImageResource(R.drawable.capture_tag_white);
                webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
            }
            else{
                addBtn.setImageResource(R.drawable.capture_add_black);
                tagBtn.setImageResource(R.drawable.capture_tag_black);
                webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
            }

            addBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowAddCaptureWordDialog();
                }
            });
            // The highlight is cleared here; a saved note sets it again from its row below.
            capture_highlight = "";


        }
        if(searchword){
            tagBtn.setVisibility(View.GONE);
            mListRelativeContent.setVisibility(View.GONE);
            mLineView5.setVisibility(View.GONE);
            if(use_multple_list == true){
                pageControl.disableArrowButton();
                pageControl.setCount(1);
                mViewListGroup.setScreenMaxCount(1);
                pageControl.generatePageControl(0);
                mViewListGroup.setType(0);
                mViewListGroup.resetScreen();
                mDictListView.setAdapter(null);
            }
            else {
                mDictListView.setAdapter(null);
            }

            if(use_viewpager == true){
                setContentRequestFocus();
                setupViewPager(1);
            }
            mPageIndicator.setViewPager(null);
            mPageIndicator.setVisibility(View.GONE);

            final String dicname = search_word_title;

            final String keyword = word;
            // The colour goes into the font tag as bare hex: 0xf77400 gives "#f77400". The
            // trailing ref -3:-1:-1 matches the page, offset and book index stored in history
            // below. toHexString drops leading zeros, so a colour under 0x100000 would give fewer
            // than six digits.
            final String refHtml = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + dicname
                    + " </font> " + keyword + "<ref" + " " + -3 + ":" + -1 + ":" + -1 + ">";
            if(kanji != null && kanji.length() > 0){
                // The last argument is 1 when a kanji form is stored with the entry, and 0 with an
                // empty kanji otherwise.
                history.add(-3, -1, -1, refHtml, keyword, kanji, 1);
            }
            else{
                history.add(-3, -1, -1, refHtml, keyword, "", 0);
            }
            final int page = -3;
            final int offset = -1;
            final int book_index = -1;
            cur_from_note = false;
            mProgressbar.setVisibility(View.VISIBLE);
            updateToolButton();
            
            goCaptureWindowPosition(page, offset, book_index, refHtml, kanji != null ? kanji: "", "", false, keyword, null, null);

            return;
        }
        else if(row_id >= 0 && db_name != null){
            mProgressbar.setVisibility(View.GONE);
            mListProgressbar.setVisibility(View.GONE);

            mPageIndicator.setViewPager(null);
            mPageIndicator.setVisibility(View.GONE);
            DbAdapter wDbHelper = null;
            boolean useCurrentDB = false;
            // The shared mDbHelper is reused for the current file and must not be closed here.
            // Only a helper opened by openDB is closed, which useCurrentDB tracks.
            if(db_name.equals(current_database_file) == true){
                wDbHelper = mDbHelper;
                useCurrentDB = true;
            }
            else{
                wDbHelper = openDB(db_name);
            }
            if(wDbHelper != null){
                Cursor cursor = wDbHelper.get(row_id);
                if(cursor != null && cursor.getCount() > 0){
                    mListRelativeContent.setVisibility(View.GONE);
                    mLineView5.setVisibility(View.GONE);
                    mDictListView.setAdapter(null);

                    // Column 1 holds the entry text and column 6 the keyword. Both are read again
                    // below for history and for the keyword box.
                    cur_word = cursor.getString(1);
                    isCaptureViewNote = true;
                    if(use_multple_list == true){
                        pageControl.disableArrowButton();
                        pageControl.setCount(1);
                        mViewListGroup.setScreenMaxCount(1);
                        pageControl.generatePageControl(0);
                        mViewListGroup.setType(0);
                        mViewListGroup.resetScreen();
                        mDictListView.setAdapter(null);
                    }
                    if(use_viewpager == true){
                        setupViewPager(1);
                    }
                    setFullContent(true);
                    webBackwardBtn.setVisibility(View.GONE);
                    setContentRequestFocus();
                    addBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ShowMoveCopyCaptureWordDialog(row_id);
                        }

                    });

                    // Column 3 holds the page. -2 is a custom note shown from its stored content,
                    // -4 is a saved web page, -3 is a search-word entry. Any other value is a
                    // dictionary position that needs a matching installed dictionary.
                    final int _note_page = cursor.getInt(3);
                    final String sCheck = EBDic.getExtra("check", cursor);
                    final String hightlight = EBDic.getNotebookHighlight(-1, cursor, notebook_highlight_map, sort_notebook_highlight);
                    capture_highlight = hightlight;
                    if(EBDic.use_jquery == true && hightlight != null && hightlight.length() > 0 && _note_page != -4 &&
                            tag_next != null && haveRToolBar() == false){
                        tag_next.setVisibility(View.VISIBLE);
                    }

                    boolean check = false;
                    int _tagIdValue = 1;
                    // A missing "check" extra means untagged. parseBoolean is true only for "true"
                    // in any letter case, so any other text also means untagged.
                    if(sCheck == null){
                        check = false;
                    }
                    else{
                        check = Boolean.parseBoolean(sCheck);
                    }

                    if(check == false){
                        if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1){
                            tagBtn.setImageResource(R.drawable.capture_tag_white);
                        }
                        else{
                            tagBtn.setImageResource(R.drawable.capture_tag_black);
                        }
                    }
                    else{
                        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag){
                            String cValue = EBDic.getExtra("tagLevel", cursor);
                            if(cValue != null && cValue.length() > 0){
                                _tagIdValue = Integer.parseInt(cValue);
                            }
                            else{
                                _tagIdValue = 1;
                            }
                            // tagLevel is read as 1-based: "1" uses TagResIds[0], "3" uses
                            // TagResIds[2]. An empty or missing value counts as 1. A value that is
                            // not a number makes parseInt throw.
                            tagBtn.setImageResource(TagResIds[_tagIdValue-1]);
                        }
                        else{
                            tagBtn.setImageResource(R.drawable.capture_tag_taged);
                        }
                    }
                    final int tagIdValue = _tagIdValue;
                    tagBtn.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            CaptureTagDB(row_id, db_name, tagIdValue, true);
                        }

                    });
                    //add long click
                    cur_note_id = row_id;
                    // These fields record which note the long-click delete and tag dialogs act on.
                    cur_note_db_name = db_name;
                    addBtn.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ShowConfirmDeleteWordDialog(row_id, db_name);
                            return true;
                        }
                    });
                    if(EBDic.use_level_tag == true){
                        tagBtn.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                showTagColorDialog(row_id, db_name);
                                return true;
                            }
                        });
                    }
                    if(_note_page == -2){
                        cur_book_index = -1;
                        String note_content = EBDic.getExtra("content", cursor);
                        note_content = EBDic.decodeNote(note_content);
                        if(EBDicAppWidgetSettings.use_test_mode == true && EBDicAppWidgetSettings.test_mode == true){
                            // trigger_text_watcher is cleared before setText so setting the box
                            // text does not start a new search.
                            trigger_text_watcher = false;
                            cur_test_mode_keyword = cursor.getString(6);
                            mKeywordEdit.setText("");

                            if(test_mode_answer != null){
                                test_mode_answer.setVisibility(View.VISIBLE);
                            }

                            EBDicAppWidget.filter_use_hint = false;
                            // parseHitEntry fills words[0] and words[1]; both start empty so a
                            // failed parse leaves empty strings, not null.
                            String [] words = new String[2];
                            words[0] = "";
                            words[1] = "";
                            String[] kanjis = EBDic.parseHitEntry(cursor.getString(6), words);
                            EBDicAppWidget.filter_use_hint = false;
                            // For ASCII keywords the phonetic test word is filtered out. For
                            // others, each kanji form that differs from the keyword is emphasised
                            // as well.
                            if(EBDic.isAllASCII(words[0], true, true)){

                                note_content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(note_content, -1),
                                        words[0], KEYWORD_COLOR,  0,  1, 1, -1);

                                note_content = filterPhoneticTestWord(note_content);

                            }
                            else{
                                note_content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(note_content, -1),
                                        words[0], KEYWORD_COLOR,  0,  1, 1, -1);

                                if(kanjis != null){
                                    for(int i = 0; i < kanjis.length; i++){
                                        if(words[0].equals(kanjis[i]) == false){
                                            note_content = EBDic.EmphasizeSearchWord(note_content,
                                                    kanjis[i], KEYWORD_COLOR, 0, 1, 2, -1);
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            trigger_text_watcher = false;
                            mKeywordEdit.setText(cursor.getString(6));
                        }
                        clearCurrentWordInfo(true);
                        if(EBDic.add_history_custom_word == true){
                            if(use_full_capture_screen_list == true){
                                history.clear(true);
                                anchor_stack_list.clear();
                            }
                            // The custom note is stored in history as page -2, with its row id and
                            // database so it can be reopened.
                            history.add(-2, cursor.getInt(4), -1, cursor.getString(1), cursor.getLong(0), db_name);
                        }
                        cur_book_index = -1;
                        cur_page = -2;
                        cur_offset = -1;
                        cur_from_note = true;
                        cur_word = cursor.getString(1);
                        cur_keyword = cursor.getString(6); //keyword

                        final String _note_content = note_content;
                        final String _hightlight = hightlight;
                        // The Runnable runs later on mhandler's thread and reads cur_book_index
                        // and cur_page when it runs, not now. Code that changes those fields
                        // before it runs changes what is shown. The note text and highlight are
                        // copied into finals so the later run sees these values.
                        mhandler.post(new Runnable() {
                            @Override
                            public void run() {
                                jump_highlight = true;
                                anchor_stack_list.clear();
                                EBDic.showHtmlContent(_note_content,
                                        mDictContentView, IWebHttpServer.this, _hightlight, 1, 1, cur_book_index, cur_page, 0);
                            }
                        });

                        // This branch returns early and never reaches the shared close at the end,
                        // so it closes the cursor here. A database opened for a db_name other than
                        // current_database_file is closed here too; mDbHelper is left open.
                        if(cursor != null){
                            cursor.close();
                        }
                        if(useCurrentDB == false && wDbHelper != null){
                            wDbHelper.close();
                        }
                        updateBackKey();
                        updateToolButton();
                        return;
                    }
                    else if(_note_page == -4){
                        if(check == false){
                            if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1){
                                tagBtn.setImageResource(R.drawable.capture_tag_white);
                            }
                            else{
                                tagBtn.setImageResource(R.drawable.capture_tag_black);
                            }
                        }

                        clearCurrentWordInfo(true);
                        trigger_text_watcher = false;
                        mKeywordEdit.setText(cursor.getString(6));

                        String web_url = EBDic.getExtra("web_url", cursor);
                        web_url = EBDic.decodeNote(web_url);
                        cur_keyword = cursor.getString(6);
                        cur_word = cursor.getString(1);
                        jump_highlight = true;
                        if(use_full_capture_screen_list == true){
                            history.clear(true);
                            anchor_stack_list.clear();
                        }

                        int web_font_size = 0;
                        if(EBDic.use_website_font_size == true){
                            String s_web_font_size = EBDic.getExtra("web_font_size", cursor);
                            if(s_web_font_size != null){
                                web_font_size = EBDic.getInteger(s_web_font_size);
                            }
                        }
                        // Column 5 is passed with the URL. The font size stays 0 unless a stored
                        // size is present and website font sizes are enabled.
                        goToWebSearchUrl(web_url, cursor.getString(5), web_font_size, true, true);
                        // Same as the -2 branch: this branch returns early, so the cursor and any
                        // database opened here are closed before leaving.
                        cursor.close();
                        if(useCurrentDB == false && wDbHelper != null){
                            wDbHelper.close();
                        }
                        return;
                    }
                    else{
                        int dic_type = 0;
                        int dic_id = 0;

                        int index =  -1;
                        if(_note_page == -3 || _note_page == -4){
                            index = -1;
                        }
                        else{
                            String dic_type_value = EBDic.getExtra("dic_type", cursor);
                            dic_type = 0;
                            if(dic_type_value != null && dic_type_value.length() > 0){
                                dic_type = Integer.parseInt(dic_type_value);
                            }

                            String dic_id_value = EBDic.getExtra("dic_id", cursor);
                            dic_id = 0;
                            if(dic_id_value != null && dic_id_value.length() > 0){
                                dic_id = Integer.parseInt(dic_id_value);
                            }

                            // dic_type and dic_id default to 0 when missing or empty. A
                            // non-numeric value makes parseInt throw.
                            index = EBDic.getDicIndex(cursor.getString(5), dic_type, dic_id);
                        }
                        // A negative index with a page other than -3 means no installed dictionary
                        // matches the note. The else branch then hides the note buttons and shows
                        // the "dictionary not existed" text.
                        if(index >= 0 || _note_page == -3){
                            final int note_page = cursor.getInt(3);
                            final int note_offset = cursor.getInt(4);
                            final int note_book_index = index;
                            String note_kanji = null;
                            final String note_keyword = cursor.getString(6);
                            if(_note_page == -3){
                                if(EBDic.use_jquery == true && next_dics != null && haveRToolBar() == false){
                                    next_dics.setVisibility(View.VISIBLE);
                                }
                                note_kanji = EBDic.decodeNote(EBDic.getExtra("kanji", cursor));
                            }
                            if(EBDicAppWidgetSettings.use_test_mode == true && EBDicAppWidgetSettings.test_mode == true){
                                trigger_text_watcher = false;
                                cur_test_mode_keyword = cursor.getString(6);
                                mKeywordEdit.setText("");
                                if(test_mode_answer != null){
                                    test_mode_answer.setVisibility(View.VISIBLE);
                                }
                            }
                            else{
                                trigger_text_watcher = false;
                                mKeywordEdit.setText(cursor.getString(6));
                            }
                            jump_highlight = true;
                            clearCurrentWordInfo(true);
                            if(use_full_capture_screen_list == true){
                                history.clear(true);
                                anchor_stack_list.clear();
                            }
                            history.add(note_page, note_offset, note_book_index, cursor.getString(1));

                            GoToPositionInfo info = null;
                            // Only search-word notes (page -3) pass a GoToPositionInfo, with
                            // note_search_word set. Other pages pass null.
                            if(_note_page == -3){
                                info = new GoToPositionInfo();
                                info.note_search_word = true;
                            }
                            goCaptureWindowPosition(note_page, note_offset, note_book_index, cursor.getString(1), note_kanji, hightlight, true, note_keyword, null, info);
                        }
                        else{
                            addBtn.setVisibility(View.GONE);
                            tagBtn.setVisibility(View.GONE);
                            if(EBDic.use_jquery == true && tag_next != null){
                                tag_next.setVisibility(View.GONE);
                            }

                            if(EBDic.use_jquery == true && next_dics != null){
                                next_dics.setVisibility(View.GONE);
                            }

                            if(test_mode_answer != null){
                                test_mode_answer.setVisibility(View.GONE);
                            }
                            if(_note_page != -2 && _note_page != -4){
                                anchor_stack_list.clear();
                                EBDic.showHtmlContent(getString(R.string.toast_dictionary_not_existed),
                                        mDictContentView, IWebHttpServer.this, "", 1, 1, -1, -1, 0);
                            }
                        }
                    }
                }
                else{
                    addBtn.setVisibility(View.GONE);
                    tagBtn.setVisibility(View.GONE);
                    if(EBDic.use_jquery == true && tag_next != null){
                        tag_next.setVisibility(View.GONE);
                    }

                    if(EBDic.use_jquery == true && next_dics != null){
                        next_dics.setVisibility(View.GONE);
                    }

                    if(test_mode_answer != null){
                        test_mode_answer.setVisibility(View.GONE);
                    }
                    Toast.makeText(IWebHttpServer.this, R.string.toastr_word_note_not_exist, Toast.LENGTH_SHORT).show();
                }

                if(cursor != null){
                    cursor.close();
                }
                if(useCurrentDB == false && wDbHelper != null){
                    wDbHelper.close();
                }
            }
            updateToolButton();
        }
        else{
            // The tag button stays as it is for increment 1 list searches; every other list search
            // hides it.
            if(searchword || (increment == 1 && row_id < 0)){

            }
            else{
                tagBtn.setVisibility(View.GONE);
            }


            // The progress bars are hidden only when no capture search is running. If a search for
            // this same word is still running, the bars stay up and the call returns without
            // starting a second search.
            if(thread_search_capture == null || thread_search_capture.isAlive() == false
                                    || capture_thread_start == false){
                mProgressbar.setVisibility(View.GONE);
                mListProgressbar.setVisibility(View.GONE);
            }
            else{
                if(thread_capture_search_word != null && thread_capture_search_word.equals(word) == true){
                    updateBackKey();
                    return;
                }
            }

            updateBackKey();
            SearchWordInfo _searchinfo = null;
            // With a book index and no caller info, a post-run step jumps to that dictionary after
            // the search, but only when more_settings_click_search_jump_same_dic is on. If the
            // caller passed searchinfo, that info is used and jump_book_index is ignored.
            if(jump_book_index >= 0 && searchinfo == null){
                final int _book_index = jump_book_index;
                if(EBDicMoreSettings.more_settings_click_search_jump_same_dic
                        && _book_index >= 0){
                    final Runnable postRun = new Runnable(){
                        @Override
                        public void run() {
                            JumpToDic(_book_index);
                        }

                    };
                    _searchinfo = new SearchWordInfo(postRun);
                }
            }
            else{
                _searchinfo = searchinfo;
            }
            searchCaptureWindow(word, increment, kanji, temporary_method, flag, _searchinfo);
            if(use_full_capture_screen_list == true){
                if(row_id < 0){
                    setFullListScreen(true);
                }
                // Content goes full screen only for a non-empty word whose increment is not 1. A
                // plain list search that steps with increment 1 stays on the list.
                if(increment != 1 && word != null && word.length() > 0){
                    setFullContent(true);
                }
            }
            updateToolButton();

        }

    }

    /**
     * From a list item the keyword is taken as is. Otherwise the entry is parsed, and its second
     * form is used as kanji only when the keyword is not all ASCII and the two forms differ.
     */
    void goSearchWord(String content, boolean fromListItem){
        if(fromListItem == true){
            goSearchWord(EBDic.getSearchWordKeyword(content), "", true, 0);
        }
        else{
            String kanji = "";
            String keyword = "";
            String [] words = {"", ""};
            EBDic.parseHitEntry(content, words);
            String ww = words[0];
            if(ww.length() > 0){
                keyword = ww.trim();
                if(EBDic.isAllASCII(ww) == false && words[1].length() > 0 && words[0].equals(words[1]) == false){
                    kanji = words[1];
                }
            }
            goSearchWord(keyword, kanji, true, 0);
        }
    }

    /**
     * The typed keyword is used unless a current word is set on a page other than -4. In that case
     * the parsed current word wins over the text in the box.
     */
    void goSearchWord(){
        String keyword = mKeywordEdit.getText().toString();
        String kanji = null;
        // In test mode the keyword box is empty, so fall back to the hidden keyword
        if(keyword.length() <= 0 && current_appWidget_row_id >= 0 && EBDicAppWidgetSettings.use_test_mode == true
                && EBDicAppWidgetSettings.test_mode == true){
            keyword = cur_test_mode_keyword;
        }
        if(cur_word != null && cur_word.length() > 0 && cur_page != -4){
            String [] words = {"", ""};
            EBDic.parseHitEntry(cur_word, words);
            String ww = words[0];
            if(ww.length() > 0){
                keyword = ww.trim();
                if(EBDic.isAllASCII(ww) == false && words[1].length() > 0 && words[0].equals(words[1]) == false){
                    kanji = words[1];
                }
            }
        }
        goSearchWord(keyword, kanji, true, 0);
    }
	
    private LinearLayout mCaptureWindowLayout;

    public static int CaptureSearchMothod = 2;
    public static int cur_capture_search_method = CaptureSearchMothod;

    public static String web_search_url = "";
    public static String web_search_name = "";
    boolean use_web_search_in_webview_list = true;
    
    /**
     * Only records the selection. The add happens in the button handler.
     */
    public class DialogDbFileSelectionClickHandler implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int clicked) {
            db_select_index = clicked;
            add_word_db_name = dbfiles_options[clicked];
        }
    }

    /**
     * A null keyword means the edit box text, trimmed. An empty keyword does nothing. The history
     * entry is tagged with page -3, which marks a search-word page.
     */
    void goSearchWord(String _keyword, String kanji, boolean addHistory, int flag){
        String keyword;

        if(_keyword == null){
            keyword = mKeywordEdit.getText().toString().trim();
        }else{
            keyword = _keyword;
        }

        if (keyword.length() > 0){
            String dicname = search_word_title;
            // toHexString does not pad with zeros, so the colour must be at least 0x100000 to give
            // the six digits the font tag needs.
            String word = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> "
                    + dicname + " </font> "+ keyword + "<ref -3:-1:-1>";

            if (addHistory) {
                if (kanji != null && kanji.length() > 0) {
                    history.add(-3, -1, -1, word, keyword, kanji, 1);
                } else {
                    history.add(-3, -1, -1, word, keyword, "", 0);
                }
            }

            makeDictContent(keyword, 0, -1L, null, true, kanji, -1, flag, -1, null);
        }
    }

    /**
     * With the in-list web view, the page is loaded and state is set to page -4, meaning web
     * content. Otherwise only a centred link to the url is shown.
     */
    void goToWebSearchUrl(String url , String site_name, int web_font_size, boolean from_note, boolean addHistory) {
        updateCaptureTool();
        if (use_web_search_in_webview_list){
            mProgressbar.setVisibility(View.VISIBLE);
            webBackwardBtn.setVisibility(View.VISIBLE);
            addBtn.setImageResource(R.drawable.capture_add_white);
            webBackwardBtn.setImageResource(R.drawable.capture_backward_white);

            // The running search is stopped before taking lock, the same order searchCaptureWindow
            // uses.
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                web_search_url = url;
                orig_web_search_url = url;
                web_search_name = site_name;
                
                if(EBDic.add_web_url_to_history && addHistory){
                    String title = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) +"> "+ web_search_title + " </font> "
                            +  mKeywordEdit.getText().toString().trim() + "<ref -4:-1:-1>";
                    history.add(-4, -1, -1, title, -1L, web_search_url);
                }
                // Position state is reset under lock, so a search thread never sees a half-updated
                // url, page and book.
                anchor_stack_list.clear();
                cur_page = -4;
                cur_offset = -1;
                cur_book_index = -1;
                cur_from_note = from_note;
                addBtn.setVisibility(View.VISIBLE);
                
                EBDic.showHtmlContent(url, mDictContentView, this, "", 0, 1,
                        cur_book_index, cur_page, web_font_size);
            }
        }else{
            if(!use_full_capture_screen_list){
                webBackwardBtn.setVisibility(View.GONE);
            }
            String url_href = "<br><br><div style='margin: 0 auto; text-align: center; padding: 10px;'>"
                    + "<a href='" + url + "'>" + url + "</a></div>";
            anchor_stack_list.clear();
            EBDic.showHtmlContent(url_href, mDictContentView, this, "", 1, 1, -1,
                    -1, 0);

        }
        updateBackKey();
    }

    /**
     * Looks for the dictionary whose book index (slot 2) matches and jumps to it. Negative indexes
     * and unknown books do nothing. Entry 0 is never jumped to.
     */
    void JumpToDic(int _book_index) {
        if (_book_index >= 0) {
            for (int i = 0; i < capture_dic_name_index.size(); i++) {
                CaptureDicNameIndex di = capture_dic_name_index.get(i);
                if (di.index[2] == _book_index) {
                    // In multi-page mode the jump only happens while the deferred show-all list is
                    // still unbuilt. The runnable is run once, then refresShowAllList blocks
                    // repeats.
                    if(mViewListGroup.getType() != 0){
                        if(!refresShowAllList && delay_refresh_list && i != 0){
                            showAllRunnable.run();
                            refresShowAllList = true;
                            mViewListGroup.gotoScreen(i);
                        }
                        return;
                    }
                    if (i != 0 && mDictListView != null
                            && mDictListView.getAdapter() != null
                            && mDictListView.getAdapter().getCount() > 0) {
                		// The -101 id marks the click as made from code rather than by the user.
                		wordlistListerner.onItemClick(null, null, di.list_index, -101L);
                        mDictListView.setSelection(di.list_index);
                    }
                    return;
                }
            }
        }
    }

    /**
     * Runs the lookup on a new thread and posts the result to the main looper, because the views
     * may only be touched there. An increment of 0 starts a fresh search and clears the shown
     * content first. Any other increment continues the current one, so the content, anchors and
     * history are left alone.
     */
    void searchCaptureWindow(final String word, final int increment, final String kanji, final int temporary_method, final int flag, 
    		final SearchWordInfo searchwordInfo) {
        searchtext_save_string = word;
    	delaySetCaptureMessage(R.string.title_searching);
        Runnable runSearchCaptureWindow = new Runnable() {
            @Override
            public void run() {
                // The stop request is issued before this thread waits for syncSearchObj or lock,
                // so it is sent even while an earlier search still holds them.
                EBDic.StopSearchWord(1);
                synchronized (syncSearchObj) {
                    // The counter is raised for every started search. From the second one on, the
                    // thread parks on syncSearchObj until it is notified.
                    search_thread_count++;
                    if (search_thread_count > 1) {
                        try {
                            syncSearchObj.wait();
                        } catch (Exception e) {
                            EBLog.e("IWebHttpServer[EBDic]", "wait error");
                        }

                    }
                }
                synchronized (lock) {
                	// capture_thread_start is guarded by its own monitor, so it can be read
                	// without taking lock, which is held for the whole search.
                	synchronized (thread_start_obj) {
                		capture_thread_start = true;
					}
                    final searchCaptureWindowRunnable onSearchCaptureWindowRunnableFinsh = new searchCaptureWindowRunnable();
                    thread_capture_search_word = word;
                    // Ideographic spaces (U+3000) and no-break spaces (U+00A0) become plain spaces
                    // before lookup. sw keeps the typed form, and w is the alternate-table form
                    // derived from it.
                    String sw = word.replaceAll("\u3000", " ").replaceAll("\u00A0"," ");
                    String w = EBDic.AlternateSearchWord(sw, mAlternateDbHelper);
                    String[] keywords = null;
        			// With roma-kana enabled, the word is searched both as typed and as its
        			// hiragana conversion.
        			if(EBDicMoreSettings.more_settings_roma_kana){
        				keywords = new String[]{w, AsciiUtils.convertHiragana(w)};
        			}
                    String search_result = EBDic.SearchWord(w,sw,keywords,0, increment,
                            0, -1, -1, 1, temporary_method, kanji, 1);
                    // A fresh search shows its first hit; the next paragraph continues from its end.
                    if (increment == 0) {
                        int[] end = EBDic.getEndPosition();
                        end_page = end[0];
                        end_offset = end[1];
                    }
                    // The phonetic replacement uses entry 0 of the search list. It runs only for a
                    // fresh search with at least one hit.
                    if (increment == 0 && m_search_list_index != null
                    		&& EBDic.getSearchList().length > 0) {
                        search_result = EBDic.tnw_dic_replace_phonetic(
                                EBDic.getSearchListIndex()[0], search_result,
                                EBDic.mm_search_list[0]);
                    }
					// Methods 5 and 6 are shown as method 2. temp_search_method still carries the
					// raw value, and -1 falls back to CaptureSearchMothod.
					int _temporary_method = temporary_method;
					if(_temporary_method == 5 ||
							_temporary_method == 6){
						_temporary_method = 2;
					}
                    onSearchCaptureWindowRunnableFinsh.search_result = search_result;
                    onSearchCaptureWindowRunnableFinsh.increment = increment;
                    onSearchCaptureWindowRunnableFinsh.word = word;
                    onSearchCaptureWindowRunnableFinsh.flag = flag;
                    onSearchCaptureWindowRunnableFinsh.search_method = _temporary_method == -1 ? CaptureSearchMothod: _temporary_method;
                    onSearchCaptureWindowRunnableFinsh.searchwordInfo = searchwordInfo;
                    onSearchCaptureWindowRunnableFinsh.temp_search_method = temporary_method;
                    cur_capture_search_method = onSearchCaptureWindowRunnableFinsh.search_method;

                    // A "<stop>" result leaves capture_list_ref and the runnable's cur_list as
                    // they were.
                    if (!search_result.equals("<stop>")) {

                        capture_list_ref.clear();
                        if (EBDic.getSearchListPage() != null) {
                            for (int i = 0; i < EBDic.getSearchListPage().length; i++) {
                                // Each hit is stored as {page, offset, book index}. JumpToDic
                                // relies on slot 2 being the book index.
                                int[] value = new int[3];
                                value[0] = EBDic.getSearchListPage()[i];
                                value[1] = EBDic.getSearchListOffset()[i];
                                value[2] = EBDic.getSearchListIndex()[i];
                                capture_list_ref.add(value);
                            }

                        }
                        onSearchCaptureWindowRunnableFinsh.cur_list = EBDic.mm_search_list;
                    }
                    // The flag is cleared before the result is posted, so the UI never sees a
                    // search as running after its result arrives.
                    synchronized (thread_start_obj) {
                    	capture_thread_start = false;
					}
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(onSearchCaptureWindowRunnableFinsh);

                    thread_search_capture = null;
                }
            }
        };

        // The clearing happens here, before the thread starts, so a fresh search never shows the
        // previous word's content.
        if (increment == 0) {
            clearCurrentWordInfo();
            anchor_stack_list.clear();
            EBDic.showHtmlContent("", mDictContentView,
                    IWebHttpServer.this, "", 1, 1, -1, -1, 0);
        }

        thread_search_capture = new Thread(null, runSearchCaptureWindow,
                "runSearchCaptureWindow");
        thread_search_capture.start();
        
        // History and the web history are updated only for fresh, non-empty searches that are not
        // method 5 or 6.
        if (word != null && word.length()>0 && increment == 0 && temporary_method != 5 &&
        		temporary_method != 6){
        	addHistoryWord(word);
            SendWebHistoryWord(word, 0);
        }
    }

    /**
     * In multi-page mode (type != 0) a position is local to the current page. It is shifted by
     * that page's list_index to become a position in the whole list. For example, 2 on a page
     * starting at 10 gives 12.
     */
    int getMultipleListPostion(int position){
    	return mViewListGroup.getType() != 0? (position +
                capture_dic_name_index.get(mViewListGroup.getCurrentIndex()).list_index):position;
    }
    
    
    /**
     * Rounds half away from zero. With density 2, px 3 gives 1.5 + 0.5 = 2, and px -3 gives -1.5 -
     * 0.5 = -2, which truncates to -2.
     */
    public int px2dp(int px){
		final float scale = getResources().getDisplayMetrics().density;
        return (int) (px / scale + (px >= 0 ? 0.5f : -0.5f));
    }
    
    /**
     * Same rounding as px2dp in the other direction. With density 1.5, 3dp gives 4.5 + 0.5 = 5.
     */
    public int dp2px(float dip){
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }
    
    public int dp2px(int dip){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dip * scale + (dip >= 0 ? 0.5f : -0.5f));
    }
    
    /**
     * The watcher flag is cleared so this programmatic change is not treated as typing. The cursor
     * is then moved to the end of the new text.
     */
    private void setTextToKeywordEdit(String word){
        trigger_text_watcher = false;
        mKeywordEdit.setText(word);
        Editable spannable = mKeywordEdit.getText();
        Selection.setSelection(spannable, spannable.length());
    }
    
    public void hideCaptureInputMethod(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.hideSoftInputFromWindow(mKeywordEdit.getWindowToken(), 0);
        }
    }

    public void showCaptureInputMethod(){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null){
            imm.showSoftInput(mKeywordEdit, 0);
        }
    }
    
    /**
     * Goes back only while a web page is shown (page -4). Index 1 over an about:blank entry is the
     * first real page, so going back from it would show the empty start page. In that case false
     * is returned and the caller handles the key.
     */
    private boolean captureWindowWebBackard(){
    	if(cur_page == -4 && mDictContentView.canGoBack()){
            WebBackForwardList weblist = mDictContentView.copyBackForwardList();
            int web_cur = weblist.getCurrentIndex();
            boolean goBack = true;
            // do not go back to the initial blank page
            if(web_cur == 1){
                WebHistoryItem web_item = weblist.getItemAtIndex(web_cur-1);
                String url = web_item.getUrl();
                if("about:blank".equals(url)){
                    goBack = false;
                }
            }
            if(goBack){
                mProgressbar.setVisibility(View.VISIBLE);
                capture_highlight= "";
                mDictContentView.goBack();
                return true;
            }
        }
        
    	return false;
    }
    
    private void closeCaptureWindow(){
        closeCaptureWindow(true);
    }

    /**
     * These are the stored window params, not mWindowParams_now, so a maximised or shrunk state is
     * not saved as the normal size.
     */
    private void saveCaptureWindowPosition(boolean all){
        pre.edit().putInt("capture_window_x", mWindowParams.x).commit();
        pre.edit().putInt("capture_window_y", mWindowParams.y).commit();
        if(all){
            pre.edit().putInt("capture_window_width", mWindowParams.width).commit();
            pre.edit().putInt("capture_window_height", mWindowParams.height).commit();
        }
    }
    
    /**
     * Does nothing unless the view was added, so calling it twice is harmless. The view is removed
     * before the flag is cleared, and the position is saved after removal.
     */
    private void closeCaptureWindow(boolean notify) {
        if (bHasAddedView) {
        	
        	clearViewPager(true);
        	clearCaptureAll();

            setCaptureWindowFags(false);

        	hideCaptureInputMethod();

            if (mViewListGroup != null && mWordListViews != null) {
				for(int i = 0; i< mWordListViews.length; i++){
                    if(mWordListViews[i] != null)
					mWordListViews[i].setAdapter(null);
				}
			}
            cur_list = null;

            capture_dic_name_index.clear();

            mWindowManager.removeView(mCaptureWindowLayout);
            bHasAddedView = false;
			
			stopClipboardCheck();
            
            saveCaptureWindowPosition(true);

            if(notify)notifyServer("cmd_update_notification", 0, 0);
        }
    }

    /**
     * After rotation the stored scroll positions are reset, since they belong to the old layout. A
     * maximised, non-minimised window is stretched to the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		updateDisplaySize(false);
		webview_back_yPos = -1;
        webview_back_yPosf = -1;
        history.clearScrollY();
				
		// When the window was refitted, checkCaptureWindowSize already redid the horizontal
		// layout. Otherwise it is redone here.
		if(!checkCaptureWindowSize()){
			if(use_hor_capture){
				adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, bHasAddedView);
			}
		}

        adjustSearchNoteDialogHeight();
        adjustSearchHistoryDialogHeight();

        adjustGestureLayout();
        
        EBDic.adjustGridDialog(this, mSearchWordDicsDialog);
        EBDic.adjustGridDialog(this, mDictionarySelectionDialog);
        EBDic.adjustGridDialog(this, mSearchDicsDialog);

        if(bHasAddedView && bMaxWindowsStatus && mWinStatus==0 && !mWinSmallest){
            mWindowParams2.x = 0;
            mWindowParams2.y = 0;
            mWindowParams2.width = mScreenWidth;
            mWindowParams2.height = mScreenHeight;
            
            mWindowParams_now = mWindowParams2;
            
            mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
        }
        
        if(use_viewpager){
        	if(contentViewpager.getAdapter() != null){
        		contentViewpager.getAdapter().notifyDataSetChanged();
        	}
		}
    }
    
    void adjustGestureLayout(){
		if(mCaptureWindowLayout != null){
			if(gesture_mode){
				setGestureMode(false);
			}
		}
    }
    

    /**
     * Keeps the window on screen after a size change. Widths and heights are cut to 5px under the
     * screen, or under the screen minus the status bar for heights. Positions are reset to the
     * defaults when x is within 48dp of the right edge or y is within minWindowHeight of the
     * bottom. It returns true only when it changed the layout.
     */
    boolean checkCaptureWindowSize(){
    	boolean ret = false;
        if (mWindowManager != null && mCaptureWindowLayout != null && bHasAddedView) {
            if(mWindowParams_now != null){

                mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
                int screen_height = mMetrics.heightPixels;
                int screen_width = mMetrics.widthPixels;
                if(mWindowParams_now.width > screen_width){
                    mWindowParams_now.width = screen_width - 5;
                }
                if(mWindowParams.width > screen_width){
                    mWindowParams.width = screen_width - 5;
                }
                int sHeight = screen_height - mStatusBarHeight;
                if(mWindowParams_now.height > sHeight){
                    mWindowParams_now.height = sHeight - 5;
                }
                if(mWindowParams.height > sHeight){
                    mWindowParams.height = sHeight - 5;
                }

                // For example, on a 1080px-wide screen at density 3, any x of 936 or more is moved
                // back to mWindow_Default_X.
                if(mWindowParams_now.x >= screen_width - dp2px(48)){
                    mWindowParams_now.x = mWindow_Default_X;
                }
                if(mWindowParams.x >= screen_width - dp2px(48)){
                    mWindowParams.x = mWindow_Default_X;
                }
                if(mWindowParams_now.y >= screen_height - minWindowHeight){
                    mWindowParams_now.y = mWindow_Default_Y;
                }
                if(mWindowParams.y >= screen_height - minWindowHeight){
                    mWindowParams.y = mWindow_Default_Y;
                }
                pre.edit().putInt("capture_window_x", mWindowParams.x).commit();
                pre.edit().putInt("capture_window_y", mWindowParams.y).commit();
                pre.edit().putInt("capture_window_width", mWindowParams.width).commit();
                pre.edit().putInt("capture_window_height", mWindowParams.height).commit();
				if(use_hor_capture){
					adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, false);
				}
                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Needs a dictionary entry, a web page (-4) or a search page (-3). While a notebook database
     * operation runs, it only shows a toast.
     */
    void ShowAddCaptureWordDialog(){
        if(EBDic.isThreadDBOperationBusy()){
            Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
        }else if (cur_book_index != -1 || cur_page == -4 || cur_page == -3) {
        	
        	// Remote adding applies to everything except search pages, which are always stored
        	// locally.
        	if(EBDicRemoteSettings.bAddWordToRemoteDevice &&
        			cur_page != -3){
        		if(EBDic.checkAjaxUrl(this)){
        			EBDic.ajax_keyword = mKeywordEdit.getText().toString().trim();
        			EBDic.ajaxGetNotebookList(this);
        		}else{
        			Toast.makeText(this, R.string.remote_address_invalid, Toast.LENGTH_SHORT).show();
        		}
        	}else{
        		File[] flist = EBDic.getDbFileList(this);
        		if(flist != null){
        			
        			// The current database file becomes the preselected choice. If it is not in
        			// the list, the first file is preselected.
        			current_dbfile_index = 0;
        			dbfiles_options = new String[flist.length];
        			for(int i = 0; i< flist.length; i++){
        				dbfiles_options[i] = flist[i].getName();
        				if(current_database_file.equals(dbfiles_options[i])){
        					current_dbfile_index = i;
        				}
        			}
        			
        			// With a single database, the word is added at once with no dialog.
        			if(dbfiles_options.length == 1){
        				if (cur_page == -4) {
        					addCaptureWebSearchWord(false);
        				} else if (cur_page == -3) {
        					addCaptureSearchWord(false);
        				} else {
        					addCaptureWord(false);
        				}
        			}else{
        				// A remembered choice outside the current list, for example after files
        				// were removed, falls back to the current database.
        				if(capture_add_word_dbfile_index < 0){
        					capture_add_word_dbfile_index = current_dbfile_index;
        				}else if(capture_add_word_dbfile_index >= flist.length){
        					capture_add_word_dbfile_index = current_dbfile_index;
        				}
        				db_select_index = capture_add_word_dbfile_index;
        				add_word_db_name = dbfiles_options[db_select_index];

        				int i = cur_page == -3?R.string.dialog_select_db_add_search_word_title:R.string.dialog_select_db_add_word_title;
        				// Only one selection dialog is kept open at a time.
        				if (m_dbFileDialog != null && m_dbFileDialog.isShowing()) {
        					m_dbFileDialog.dismiss();
        				}

        				m_dbFileDialog = new AlertDialog.Builder(IWebHttpServer.this)
        				.setTitle(i)
        				.setSingleChoiceItems(dbfiles_options, capture_add_word_dbfile_index,
        						new DialogDbFileSelectionClickHandler())
        						.setNegativeButton(R.string.cancel,
        								new DialogAddWordDBSelectButtonClickHandler())
        								.setPositiveButton(R.string.ok,
        										new DialogAddWordDBSelectButtonClickHandler()).create();
        				// A service has no activity window, so the dialog needs a system alert
        				// window type to appear.
        				m_dbFileDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        				m_dbFileDialog.show();
        				
        			}
        		}
        	}
        }
    }

	// for capture word dialog
	public static final int CAPTURE_TOP_BUTTONS_FLAG_SEARCH = 1;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_POPWIN_SETTINGS = 1 << 1;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_PIN = 1 << 2;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_RESIZE = 1 << 3;
	public static final int CAPTURE_TOP_BUTTONS_FLAG_CLEAR = 1 << 4;
	public static int capture_top_buttons_flag = CAPTURE_TOP_BUTTONS_FLAG_SEARCH
			| CAPTURE_TOP_BUTTONS_FLAG_RESIZE;

	SharedPreferences pre = null;
	private int note_page_count = 0;
	private DbAdapter mDbWidgetHelper = null;

	Dialog mHighLightColorDialog = null;

	// for capture word dialog
	public static int capture_add_word_dbfile_index = -1;
	private int current_dbfile_index = 0;
	private int db_select_index = 0;
	String add_word_db_name = null;
	Dialog m_dbFileDialog = null;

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
	
	  /**
	   * Runs the given action only on the positive button. It always dismisses the dialog and
	   * clears mConfirmDialog, so a later ShowConfirmDialog starts fresh.
	   */
	  public class ConfirmDialogButtonClickHandler implements DialogInterface.OnClickListener {
		  Runnable execute = null;
		  public ConfirmDialogButtonClickHandler(Runnable execute) {
			  this.execute = execute;
		  }	   
	        public void onClick(DialogInterface dialog, int clicked) {        	
	        	switch (clicked) {
	        	case DialogInterface.BUTTON_POSITIVE: {	        		
	        		execute.run();
	        		break;
	        	}	
	        	}
	           dialog.dismiss();
	           mConfirmDialog = null;
	        }
	       
	    }
       
    void ShowCaptureSearchMethods()
    {
    	// The menu is matched by its label text, not its position. Labels must stay distinct, and
    	// reordering this list also changes which row is preselected from CaptureSearchMothod.
    	final ArrayList<String> options_list = new ArrayList<String>();
    	   options_list.add(getString(R.string.corpus_begin));
	       options_list.add(getString(R.string.corpus_end));
	       options_list.add(getString(R.string.corpus_exact));
	       options_list.add(getString(R.string.corpus_cross));
	       options_list.add(getString(R.string.app_name));
    	   options_list.add(getString(R.string.user_interface_settings));
	       options_list.add(getString(R.string.menu_settings));
	       
	       String[] options = options_list.toArray(new String[0]);
	       OptionsDialogRunnable exe = new OptionsDialogRunnable() {
				    public void run(int pos) {
				    	String value = options_list.get(pos);
				    	if (value.equals(getString(R.string.menu_settings))) {
							setCaptureLastMinOrSmallest();
							Intent mIntent = new Intent(IWebHttpServer.this,EBDicCaptureSettings.class);
			        		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        		startActivity(mIntent);
						} else if (value.equals(getString(R.string.user_interface_settings))) {
							ShowUISettings();
						} else if (value.equals(getString(R.string.app_name))) {
							setCaptureLastMinOrSmallest();
							String keyword = mKeywordEdit.getText().toString();
					    	// With an empty edit box on an app-widget row in test mode, the
					    	// test-mode keyword is passed on instead of an empty one.
					    	if (keyword.length() <= 0 && current_appWidget_row_id >= 0 &&
					    			EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode) {
					    		keyword = cur_test_mode_keyword;
					    	}
					    	
							Intent mintent = new Intent(Intent.ACTION_MAIN);			        	
							mintent.addCategory(Intent.CATEGORY_LAUNCHER);
							mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName());
							mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
									Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						
							mintent.putExtra("action", "com.drareza.ebdic.sendAction");
							mintent.putExtra("keyword", keyword);
							mintent.putExtra("from", 1);
							mintent.putExtra("book_index", cur_book_index);
							startActivity(mintent);					    
						} else {
							// Search methods: begin=0, end=1, exact=2, cross=3. Any other label
							// leaves 0.
							int method = 0;
							if (value.equals(getString(R.string.corpus_begin))) {
								method = 0;
				    		} else if (value.equals(getString(R.string.corpus_end))) {
				    			method = 1;
				    		} else if (value.equals(getString(R.string.corpus_exact))) {
				    			method = 2;
				    	    } else if (value.equals(getString(R.string.corpus_cross))){
				    	    	method = 3;}
							CaptureSearchMothod = method;  
							// Any running search is stopped before the method changes. The native
							// setting is changed under lock so it does not race a search thread.
							EBDic.StopSearchWord(0);			
							synchronized (lock) {
								EBDic.setCaptureSearchMethod(CaptureSearchMothod);
							}
							// The method is persisted so it survives a service restart. commit()
							// writes synchronously.
							pre.edit().putInt("capture_search_method", CaptureSearchMothod).commit();
				    		String keyword = mKeywordEdit.getText().toString();
							// Only a non-empty keyword is searched again with the new method.
							if (keyword.length() > 0) {		
								makeDictContent(keyword, 0, -1,null,false,null, -1,0,-1,null);
							}	
							setContentRequestFocus();
							setCaptureWindowNormal();
						}		
				    }
				};	
				ShowOptionsDialog(options, CaptureSearchMothod, R.string.corpus_selection_heading, exe);  
    }    
   
    /**
     * Older version of the options menu that uses a single-choice list with a separate click
     * handler.
     */
    void old_ShowCaptureSearchMethods()
    {
    	String options[] = {getString(R.string.corpus_begin),getString(R.string.corpus_end),getString(R.string.corpus_exact),getString(R.string.corpus_cross),getString(R.string.app_name), getString(R.string.user_interface_settings),getString(R.string.menu_settings)}; 
    	Dialog mCaptureSearchMethodsDialog = new AlertDialog.Builder(this).
		setTitle(R.string.corpus_selection_heading).setSingleChoiceItems(options, CaptureSearchMothod, new DialogCaptureSearchMethodsClickHandler())
		.setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();  
    	mCaptureSearchMethodsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	mCaptureSearchMethodsDialog.show();
    }    
	
    /**
     * Keeps the history dialog at full display height minus the status bar. For example, 1920 - 75
     * gives 1845. Metrics are re-read so rotation is picked up.
     */
    void adjustSearchHistoryDialogHeight() 	{
	    	if (mSearchHistoryDialog!=null && mSearchHistoryDialog.isShowing()) {
		    	Window window = mSearchHistoryDialog.getWindow();
		    	WindowManager.LayoutParams wl = window.getAttributes();
		    	mWindowManager.getDefaultDisplay().getMetrics(mMetrics);		    	
		    	wl.height = mMetrics.heightPixels - getStatusBarHeight();
		    	wl.gravity = Gravity.CENTER; 
		    	window.setAttributes(wl);  		    	
		   }
	    }
   
    private Cursor mHistoryCursor = null;
    void ShowEditSearchHistoryDialog()    
    {
    	// The previous history cursor is closed before the query is run again, so only one cursor
    	// is held open.
    	if (mHistoryCursor != null)
    		mHistoryCursor.close();
    	
    	if (history_order == 0)
    		mHistoryCursor = mDbHistoryHelper.getall();	                 
        else
        	mHistoryCursor = mDbHistoryHelper.getallAlphabetOrder();
       
        // Any existing history dialog is dismissed before a new one is built, so only one is ever
        // shown.
        if(mSearchHistoryDialog != null && mSearchHistoryDialog.isShowing())
        	mSearchHistoryDialog.dismiss();
	    mSearchHistoryDialog = new Dialog(this);
	    mSearchHistoryDialog.setContentView(R.layout.dialog_recent_words);
        mSearchHistoryDialog.setTitle(R.string.dialog_search_history_title);
        mSearchHistoryDialog.setCancelable(true);
        mSearchHistoryDialog.setCanceledOnTouchOutside(true);     
        mSearchHistoryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        	public void onCancel(DialogInterface dialog) {
        		dialog.dismiss();
        		mSearchHistoryDialog = null;	                		    
        	}
        });           
        
        Window window = mSearchHistoryDialog.getWindow();
    	WindowManager.LayoutParams wl = window.getAttributes();
    	mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
    	
    	wl.height = mMetrics.heightPixels - getStatusBarHeight();

    	wl.gravity = Gravity.CENTER; 
    	
    	window.setAttributes(wl);        
        
        history_ListView =(ListView) mSearchHistoryDialog.findViewById(R.id.dialog_recent_words_list); 
        
    	EBDic.HistoryCursorAdapter adapter=new EBDic.HistoryCursorAdapter(this, mHistoryCursor);
        
        history_ListView.setAdapter(adapter);	    
        history_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	    	mSearchHistoryDialog.dismiss();
    	    	mSearchHistoryDialog = null;
    	    	curent_search_history_index = position;
    	    	// Clearing trigger_text_watcher before setText stops the keyword watcher from
    	    	// reacting to this programmatic change.
    	    	trigger_text_watcher = false;
    	    	mHistoryCursor.moveToPosition(position);
    	    	// Column 1 of the history cursor holds the word.
    	    	final String word = mHistoryCursor.getString(1);
    	    		    	   	    		  
    	    	mKeywordEdit.setText(word);
    	    	setContentRequestFocus();
    	    	// The lookup is posted, not run inline, so the edit text update and the focus
    	    	// change are applied first.
    	    	mKeywordEdit.postDelayed(new Runnable() {
    	     		   public void run() {
    	     			 
    	     			 	setCaptureWindowNormal();
    	     			 	makeDictContent(word, 0, -1,null,false,null, -1,0,-1,null);
							if (relativeContent.isShown())
								setContentRequestFocus();
							else
								mListRelativeContent.requestFocus();							
							addHistoryWord(word);	
							SendWebHistoryWord(word, 0);
	    		      }
	    		 }, 0);	    		
    	    }
        });
        
        history_ListView.setFastScrollEnabled(true);
        
        history_ListView.setFocusableInTouchMode(true);
        history_ListView.requestFocus();
        history_ListView.setOnTouchListener(new View.OnTouchListener() {
	   		 public boolean onTouch(View v, MotionEvent event) {
	   			 history_ListView.requestFocus();
	   			 return false;		    		
	   	     }
	   	    });    
        
        // A stored index of -1 means no earlier pick, so the list keeps its top position.
        if (curent_search_history_index != -1)
     	   history_ListView.setSelection(curent_search_history_index);    
        
        historySearchText = (EditText) mSearchHistoryDialog.findViewById(R.id.historySearchText);        
        
        historySearchText.addTextChangedListener(mHistoryTextWatcher);            
        		        
        history_save_string = "";
        
        historySearchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(View v, boolean hasFocus) {
				InputMethodManager imm = getInputMethodManager();
				if (!hasFocus && imm!=null)
				{					                         
					imm.hideSoftInputFromWindow(historySearchText.getWindowToken(), 0);					
				}
				
			}
		});           
        
       Button history_cancel_button = (Button) mSearchHistoryDialog.findViewById(R.id.recent_words_cancel_button);
       
       history_cancel_button.setOnClickListener(new View.OnClickListener(){
   		@Override
   		public void onClick(View v) {
   			mSearchHistoryDialog.dismiss();
	    	mSearchHistoryDialog = null; 
	    }
       });
       
       final Button history_order_button = (Button) mSearchHistoryDialog.findViewById(R.id.history_order_button);
       // The order button is hidden, but it is still set up so that its label and listener match
       // history_order.
       mSearchHistoryDialog.findViewById(R.id.history_order_button).setVisibility(View.GONE);
       if (history_order==1)
    	   history_order_button.setText(R.string.dialog_history_alphabet_order);
       else
    	   history_order_button.setText(R.string.dialog_history_date_order);
       history_order_button.setOnClickListener(new View.OnClickListener() {		    		
        	public void onClick(View v) {
        		// Toggles between date order (0) and alphabetical order (1). The old cursor is
        		// closed before the new query replaces it.
        		if (history_order == 0) {
        			history_order = 1;
        			if (mHistoryCursor != null)
    					mHistoryCursor.close();
	                	mHistoryCursor = mDbHistoryHelper.getallAlphabetOrder();	                	
	                	history_order_button.setText(R.string.dialog_history_alphabet_order);
	               }
	               else {
	            	   history_order = 0;
	            	   if (mHistoryCursor != null)
	            		   mHistoryCursor.close();
	                	mHistoryCursor = mDbHistoryHelper.getall();
	                	history_order_button.setText(R.string.dialog_history_date_order);
	               }	
	               
	               // The filter text is reset with the watcher disarmed so the reset does not
	               // filter the new list. The order is saved under "recent_words_order".
	               history_textwatcher = false;
	               historySearchText.setText("");
	               history_save_string = "";	               
	               save_history_position = true;
	               curent_search_history_word = null;
	               pre.edit().putInt("recent_words_order", history_order).commit();
	               
        	     // A new adapter is needed because the old one wraps the closed cursor.
        	     EBDic.HistoryCursorAdapter adapter = new EBDic.HistoryCursorAdapter(IWebHttpServer.this, mHistoryCursor);        
         	     history_ListView.setAdapter(adapter);      	        
    	        }		        	
       }); 
       
       mSearchHistoryDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
       mSearchHistoryDialog.show();
    }
    
    void ShowConfirmDeleteWordDialog(final long rowId, final String db_name)
    {
    	// Delete and tag changes are refused while a notebook database thread is busy, so two
    	// writes never overlap from here.
    	if (EBDic.isThreadDBOperationBusy()) {
    		Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
    	} else {
    		Runnable execute = new Runnable() {
    			public void run() {
    				CaptureDeleteWordExe(rowId, db_name);
    			}
    		};
    		ShowConfirmDialog(R.string.dialog_delete_word_confirm_title, execute);
    	}
    }
    
    void ShowConfirmTagDialog(final long rowId, final String db_name)
    {
    	if (EBDic.isThreadDBOperationBusy()) {
    		Toast.makeText(this, R.string.toast_notebook_operation_busy, Toast.LENGTH_SHORT).show();
    	} else {
    		Runnable execute = new Runnable() {
    			public void run() {
    				CaptureTagDB(rowId, db_name, 3, false);
    			}
    		};
    		ShowConfirmDialog(R.string.dialog_confirm_remove_tag, execute);
    	}
    }
    
    void ShowConfirmDialog(int titleResId, Runnable execute)
    {
    	ShowConfirmDialog(getString(titleResId), execute);
    }
    
    void ShowConfirmDialog(String title, Runnable execute)
    {
    	// Only one confirm dialog is kept. An older one still showing is dismissed first, so
    	// mConfirmDialog always refers to the live dialog.
    	if (mConfirmDialog != null && mConfirmDialog.isShowing())
    		mConfirmDialog.dismiss();
    	mConfirmDialog = new AlertDialog.Builder(this).setTitle(title)
    		.setPositiveButton(R.string.yes, new ConfirmDialogButtonClickHandler(execute))
    		.setNegativeButton(R.string.no, new ConfirmDialogButtonClickHandler(execute)).create();
    	// A Service has no activity window, so each dialog is raised as a system alert window
    	// before show(); without this, show() has no window token to attach to.
    	mConfirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
    	mConfirmDialog.show();
    }
    
    /**
     * Returns the index (0 to 4) of the saved "db_tag_or_all_word" value in
     * R.array.settings_capture_tags_level. Any unmatched value falls back to 0. When nothing is
     * saved, the default is entry 1 in tag mode and entry 0 otherwise.
     */
    int getTagLevel(boolean note_tag_mode)
    {
    	String[] settings_tag_or_all_word = getResources().getStringArray(R.array.settings_capture_tags_level);
    	String default_tag_or_all_word = settings_tag_or_all_word[0];
    	if (note_tag_mode)
    		default_tag_or_all_word = settings_tag_or_all_word[1];
    	String TagOrAllWord = pre.getString("db_tag_or_all_word", default_tag_or_all_word);
    	int tagOrAllWord = 0;
    	if (TagOrAllWord.equals(settings_tag_or_all_word[1]))
    		tagOrAllWord = 1;
    	else if (TagOrAllWord.equals(settings_tag_or_all_word[2]))
    		tagOrAllWord = 2;
    	else if (TagOrAllWord.equals(settings_tag_or_all_word[3]))
    		tagOrAllWord = 3;
    	else if (TagOrAllWord.equals(settings_tag_or_all_word[4]))
    		tagOrAllWord = 4;
    	return tagOrAllWord;
    }
    
    String getTagLevelString(boolean note_tag_mode)
    {
    	int tagOrAllWord = getTagLevel(note_tag_mode);
    	String extra = "";
    	// Maps the tag setting index to a stored level. Indexes 1 and 2 both give level 1, 3 gives
    	// 2, 4 gives 3, and 0 adds nothing.
    	if (tagOrAllWord == 1 || tagOrAllWord == 2)
    		extra += "tagLevel=1";
    	else if (tagOrAllWord > 2)
    		extra += "tagLevel=" + (tagOrAllWord - 1);
    	return extra;
    }
    
    void addCaptureDBWebSearchWord(boolean force)
    {
    	String word = mKeywordEdit.getText().toString().trim();
    	String keyword = word;
    	String dicname = web_search_title;
    	if (web_search_name.length() == 0)
    		dicname = "Web Site";
    	// The stored word is HTML: the dictionary name in KEYWORD_COLOR, then the keyword, then a
    	// "<ref -4:-1:-1>" marker that matches page -4 and offset -1 below. For example, 0xF77400
    	// gives "#f77400"; toHexString drops leading zeros, so a color below 0x100000 would give
    	// fewer than six digits.
    	word = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + dicname + " </font> " + word + "<ref -4:-1:-1>";
    	int page = -4;
    	int offset = -1;
    	String extra = "";
    	boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
    	if (note_tag_mode)
    		extra = "check=true";
    	if (note_tag_mode && EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list) {
    		String tagLevelstring = getTagLevelString(note_tag_mode);
    		if (tagLevelstring.length() > 0) {
    			if (extra != null && extra.length() > 0)
    				extra += "&" + tagLevelstring;
    			else
    				extra = tagLevelstring;
    		}
    	}
    	// Query-style extras are joined with "&" only when something is already present, so the
    	// string never starts with a separator. For example: "check=true&tagLevel=2&web_url=...".
    	if (extra != null && extra.length() > 0)
    		extra += "&web_url=" + EBDic.encodeNote(web_search_url);
    	else
    		extra = "web_url=" + EBDic.encodeNote(web_search_url);
    	
    	// getTextZoom exists only from API 14, so the font size is recorded only on those devices.
    	if (Build.VERSION.SDK_INT >= 14 && EBDic.use_website_font_size) {
    		int web_font_size = mDictContentView.getSettings().getTextZoom();
    		if (extra != null && extra.length() > 0)
    			extra += "&web_font_size=" + web_font_size;
    		else
    			extra = "web_font_size=" + web_font_size;
    	}
    	
    	DbAdapter dbHelper = new DbAdapter(this);
    	try {
    		dbHelper.open(add_word_db_name);
    	} catch (SQLiteException e) {
    		EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + e.getMessage());
    		dbHelper.close();
    		Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
    		return;
    	}
    	long result = dbHelper.createWebSearchWord(word, page, offset, dicname, keyword, extra, force);
    	// -2 from createWebSearchWord means a duplicate. The user is asked whether to add it
    	// anyway instead of being shown a failure toast; any other negative result is a failure.
    	if (result == -2) {
    		// the word already exists, ask whether to add it anyway
    		ShowConfirmForceAddWord(true);
    	} else if (result < 0) {
    		Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
    	} else {
    		Toast.makeText(this, EBDic.getAddWordSuccssString(add_word_db_name, this), Toast.LENGTH_SHORT).show();
    		notifyAppWidgetDBOp(this, add_word_db_name, 0);
    	}
    	// The helper is closed on every path after a successful open, including the duplicate
    	// path. The open-failure path closes it before returning.
    	dbHelper.close();
    }

/**
 * Android service that files captured words, dictionary searches and web searches into the
 * notebook database, then tells the notebook screens, open WebSocket clients and the app widget
 * about the change.
 */
	
	public boolean use_viewpager=false;
	void addCaptureWebSearchWord(boolean force){
		String keyword = mKeywordEdit.getText().toString().trim();
		String word = keyword;
		String dicname = web_search_title;
		if(web_search_name.length()==0)
			dicname = "Web Site";
				
		// The ref tag ties the entry to page -4 and offset -1 below; web search entries use -4,
		// while dictionary search entries use -3.
		word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+dicname + " </font> "+ word +"<ref -4:-1:-1>";
		int page=-4,offset=-1;
		
		String extra="";
		boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if(note_tag_mode)
			extra="check=true";
		
		if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
			// Each extra is a query-style string joined with "&". For example, "check=true&" plus
			// the tag string, then "&web_url=...".
			String tagLevelstring=getTagLevelString(note_tag_mode);						
			if(tagLevelstring.length()>0){
				if(extra!=null&&extra.length()>0)
					extra +="&"+tagLevelstring;
				else
					extra =tagLevelstring;
			}
		}	
		
		if(extra!=null&&extra.length()>0)
			extra += "&web_url="+EBDic.encodeNote(web_search_url);
		else
			extra = "web_url="+EBDic.encodeNote(web_search_url);
		
		// getTextZoom exists only from API 14, so the font size is saved only on those versions.
		if(Build.VERSION.SDK_INT>=14 && EBDic.use_website_font_size){
			int web_font_size = mDictContentView.getSettings().getTextZoom();
			if(extra!=null&&extra.length()>0)
				extra +="&web_font_size="+web_font_size;
			else
				extra = "web_font_size="+web_font_size;
		}
		
		if(mDbHelper==null){
			mDbHelper = new DbAdapter(this);
			mDbHelper.open(current_database_file);
		}		
		long result = mDbHelper.createWebSearchWord(word, page, offset, dicname, keyword,extra,force);
		
		// A result of -2 means the word already exists. The user is asked to confirm, and the
		// dialog is told to use the shared mDbHelper (false), not add_word_db_name.
		if(result==-2)
			ShowConfirmForceAddWord(false);
		else if(result<0)
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
		else{
			Toast.makeText(this, EBDic.getAddWordSuccssString(current_database_file,this), Toast.LENGTH_SHORT).show();
		}
		
		if(result>=0) 
		{
			if(mNotesCursor!=null){
				mNotesCursor.close();			
				mNotesCursor = mDbHelper.getall();
				
			}
			if(result>=0){
	        	ui_notebook_change=true;
	        	// Listeners filtering on action com.drareza.ebdic.refreshNote with category ebdic
	        	// reload the notebook; edit 0 is passed as the extra.
	        	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
	            refreshNoteIntent.addCategory("ebdic");
	            refreshNoteIntent.putExtra("edit", 0);
	            sendBroadcast(refreshNoteIntent);
	            web_ui_db_op_change = 1;

				JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_db_op_change"
						).add("page", -2)
						.add("add", 1);
				boolean send=false;
				// With no server running, send stays false and web_ui_db_op_change stays 1. The
				// change is then still marked as pending.
				if(server!=null) {
					send=server.sendAllWebSocketMessage(rspJsonObject.toString());
				}
				if(send)
					web_ui_db_op_change = 0;
				
				notifyAppWidgetDBOp(IWebHttpServer.this, current_database_file, 0);
	        }
	    }		
	}
	
	/**
	 * Adds the current search to the separate database add_word_db_name. It opens a short-lived
	 * DbAdapter and closes it on every path after the open.
	 */
	void addCaptrueDBSearchWord(boolean force){
		String word="";
		boolean useGoSearchWord = false;
		// A keyword set by a go-search takes precedence over the edit box text. Only in that case
		// is cur_kanji attached.
		if(cur_keyword!=null&&cur_keyword.length()>0){
			word=cur_keyword;
			useGoSearchWord = true;
		}else
			word=mKeywordEdit.getText().toString().trim();
		
		// If both cur_keyword and the edit box are empty, nothing is stored and no message is
		// shown.
		if(word.length()>0)
		{
			
			String keyword = word;
			// The display text is the colored title, the word, the optional 【kanji】, and then the
			// ref tag for page -3.
			word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+search_word_title + " </font> "+ word ;
			
			
			String kanji = "";
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) 
				kanji = "【"+cur_kanji+"】";			
			
			String dicname = search_word_title;
			word += kanji +"<ref -3:-1:-1>";
			int page=-3,offset=-1;
			
			String extra="";
			boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
			if(note_tag_mode)
				extra="check=true";			
			
			if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
				String tagLevelstring=getTagLevelString(note_tag_mode);						
				if(tagLevelstring.length()>0){
					if(extra!=null&&extra.length()>0)
						extra +="&"+tagLevelstring;
					else
						extra =tagLevelstring;
				}
			}
			
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) {				
				if(extra!=null&&extra.length()>0)
					extra +="&kanji="+cur_kanji;
				else
					extra ="kanji="+cur_kanji;
			}	
			
			DbAdapter dbHelper = new DbAdapter(this);
			try{
				dbHelper.open(add_word_db_name);
			}catch(SQLiteException e){
				EBLog.e("IWebHttpServer[EBDic]" , "SQLiteException : " + e.getMessage());
				dbHelper.close();
				Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
				return ;
			}
			long result = dbHelper.createSearchWord(word, page, offset, dicname, keyword,extra,force,false);
			// Passing true makes the confirm dialog re-add the word into add_word_db_name.
			if(result==-2)
				ShowConfirmForceAddWord(true);
			else if(result<0)
				Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
			else{
				Toast.makeText(this, EBDic.getAddWordSuccssString(add_word_db_name,this), Toast.LENGTH_SHORT).show();
				notifyAppWidgetDBOp(IWebHttpServer.this, add_word_db_name, 0);
			}
			dbHelper.close();	
		}
	}
	
	/**
	 * Same as addCaptrueDBSearchWord, but it stores into current_database_file through the shared
	 * mDbHelper. Because of that, it also refreshes the cursor and notifies the UI.
	 */
	void addCaptureSearchWord(boolean force){
		String word="";
		boolean useGoSearchWord = false;
		if(cur_keyword!=null&&cur_keyword.length()>0){
			word=cur_keyword;
			useGoSearchWord = true;
		}else
			word=mKeywordEdit.getText().toString().trim();
		
		if(word.length()>0)
		{
			
			String keyword = word;
			word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+search_word_title + " </font> "+ word ;
			
			
			String kanji = "";
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) 
				kanji = "【"+cur_kanji+"】";			
			
			String dicname = search_word_title;
			word += kanji +"<ref -3:-1:-1>";
			int page=-3,offset=-1;
			
			String extra="";
			boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
			if(note_tag_mode)
				extra="check=true";			
			
			if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
				String tagLevelstring=getTagLevelString(note_tag_mode);						
				if(tagLevelstring.length()>0){
					if(extra!=null&&extra.length()>0)
						extra +="&"+tagLevelstring;
					else
						extra =tagLevelstring;
				}
			}
			
			if(useGoSearchWord&&cur_kanji!=null&&cur_kanji.length()>0) {				
				if(extra!=null&&extra.length()>0)
					extra +="&kanji="+cur_kanji;
				else
					extra ="kanji="+cur_kanji;
			}	
			// mDbHelper is opened lazily on first use and stays open for later adds.
			if(mDbHelper==null){
				mDbHelper = new DbAdapter(this);
				mDbHelper.open(current_database_file);
			}
			long result = mDbHelper.createSearchWord(word, page, offset, dicname, keyword,extra,force,false);
			if(result==-2)
				ShowConfirmForceAddWord(false);
			else if(result<0)
				Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
			else{
				Toast.makeText(this, EBDic.getAddWordSuccssString(current_database_file,this), Toast.LENGTH_SHORT).show();
				notifyAppWidgetDBOp(IWebHttpServer.this, current_database_file, 0);
			}
			
			if(result>=0) 
			{
				if(mNotesCursor!=null){
					// The cursor position is kept so the notebook list stays on the same row after
					// requerying.
					int old_pos=mNotesCursor.getPosition();
					mNotesCursor.close();			
					mNotesCursor = mDbHelper.getall();
					mNotesCursor.moveToPosition(old_pos);					
				}
				if(result>=0){
		        	ui_notebook_change=true;
		        	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
		            refreshNoteIntent.addCategory("ebdic");
		            refreshNoteIntent.putExtra("edit", 0);
		            sendBroadcast(refreshNoteIntent);
		            web_ui_db_op_change = 1;

					JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_db_op_change"
							).add("page", -2)
							.add("add", 1);
					boolean send=false;
					if(server!=null) {
						send=server.sendAllWebSocketMessage(rspJsonObject.toString());
					}
					if(send)
						web_ui_db_op_change = 0;
		        }
			}
		}
	}

	/**
	 * Adds the dictionary entry at cur_book_index, cur_page and cur_offset to
	 * current_database_file, then exports it to Anki.
	 */
	void addCaptureWord(boolean force){
		EBDic.EB_Position addWord = new EBDic.EB_Position();
		addWord.book_index = cur_book_index;
		addWord.page = cur_page;
		addWord.offset = cur_offset;
		addWord.word = cur_word;
		addWord.dicname=EBDic.getDicName(cur_book_index, cur_page, cur_offset, IWebHttpServer.this);
		
		// Nothing is added when no word is captured or when book_index is -1, meaning no book is
		// selected.
		if(addWord==null||addWord.word==null||addWord.word.length()==0||addWord.book_index==-1) return;
		
		if(mDbHelper==null){
			mDbHelper = new DbAdapter(this);
			mDbHelper.open(current_database_file);
		}
		
		
		if(mKeywordEdit!=null)
			addWord.keyword = mKeywordEdit.getText().toString().trim();
		
		else
			addWord.keyword = "";
			
		boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if(note_tag_mode)
			addWord.extra="check=true";
		else
			addWord.extra="";	
		
		if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
			String tagLevelstring=getTagLevelString(note_tag_mode);
			if(tagLevelstring.length()>0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&"+tagLevelstring;
				else
					addWord.extra =tagLevelstring;
			}
		}
		if(addWord.book_index!=-1){
			// Only books whose type is non-zero record dic_type and dic_id in extra.
			if(EBDic.dicInfos[addWord.book_index].type!=0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
				else
					addWord.extra ="dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
			}
		}
		
		
		long result = mDbHelper.create(addWord,force);
		if(result==-2)
			ShowConfirmForceAddWord(false);
		else if(result<0)
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
		else
		{
			Toast.makeText(this, EBDic.getAddWordSuccssString(current_database_file, IWebHttpServer.this), Toast.LENGTH_SHORT).show();
			notifyAppWidgetDBOp(IWebHttpServer.this, current_database_file, 0);
		}			
		
		if(result>=0) 
		{
			if(mNotesCursor!=null){
				int old_pos=mNotesCursor.getPosition();
				mNotesCursor.close();			
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.moveToPosition(old_pos);
			}
			if(result>=0){
	        	ui_notebook_change=true;
	        	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
	            refreshNoteIntent.addCategory("ebdic");
	            refreshNoteIntent.putExtra("edit", 0);
	            sendBroadcast(refreshNoteIntent);
	            web_ui_db_op_change = 1;

				JsonObject rspJsonObject = new JsonObject().add("cmd", "rsp_db_op_change"
						).add("page", -2)
						.add("add", 1);
				boolean send=false;
				if(server!=null) {
					send=server.sendAllWebSocketMessage(rspJsonObject.toString());
				}
				if(send)
					web_ui_db_op_change = 0;

	        	// The Anki export runs only after a successful add.
	        	EBDic.exportOneAnkiWord(this, false, current_database_file, false);
	        }
	    }		
	}
	
	/**
	 * Like addCaptureWord, but it writes into add_word_db_name with its own adapter.
	 */
	void addCaptureDBWord(boolean force){
		EBDic.EB_Position addWord = new EBDic.EB_Position();
		addWord.book_index = cur_book_index;
		addWord.page = cur_page;
		addWord.offset = cur_offset;
		addWord.word = cur_word;
		addWord.dicname=EBDic.getDicName(cur_book_index, cur_page, cur_offset, IWebHttpServer.this);
		// Unlike addCaptureWord, this does not return early when book_index is -1; the check at
		// 438 then skips the dictionary info.
		if(addWord==null||addWord.word==null||addWord.word.length()==0) return;
		
		
		
		DbAdapter dbHelper = new DbAdapter(this);
		try{
			dbHelper.open(add_word_db_name);
		}catch(SQLiteException e){
			EBLog.e("IWebHttpServer[EBDic]" , "SQLiteException : " + e.getMessage());
			dbHelper.close();
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
			return ;
		}
		if(mKeywordEdit!=null)
			addWord.keyword = mKeywordEdit.getText().toString();
		else
			addWord.keyword = "";
		boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if(note_tag_mode)
			addWord.extra="check=true";
		else
			addWord.extra="";	
		
		
		if(note_tag_mode&&EBDic.PROFESSION_VERSION&&EBDic.use_level_tag_list){
			String tagLevelstring=getTagLevelString(note_tag_mode);
			if(tagLevelstring.length()>0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&"+tagLevelstring;
				else
					addWord.extra =tagLevelstring;
			}
		}	
		
		if(addWord.book_index!=-1){
			if(EBDic.dicInfos[addWord.book_index].type!=0){
				if(addWord.extra!=null&&addWord.extra.length()>0)
					addWord.extra +="&dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
				else
					addWord.extra ="dic_type="+EBDic.dicInfos[addWord.book_index].type+"&dic_id="+EBDic.dicInfos[addWord.book_index].id;
			}
		}
		
		
		long result = dbHelper.create(addWord,force);
		if(result==-2)
			ShowConfirmForceAddWord(true);
		else if(result<0)
			Toast.makeText(this, R.string.toast_failed_add_word, Toast.LENGTH_SHORT).show();
		else
		{
			Toast.makeText(this, EBDic.getAddWordSuccssString(add_word_db_name, IWebHttpServer.this), Toast.LENGTH_SHORT).show();
			notifyAppWidgetDBOp(IWebHttpServer.this, add_word_db_name, 0);
		}			
		
		{			
			dbHelper.close();			
	        EBDic.exportOneAnkiWord(this, false, add_word_db_name, false);
	    }		
	}

    /**
     * Asks whether to add a duplicate word. addDb picks which database the button handler targets.
     */
    void ShowConfirmForceAddWord(boolean addDb){
        String title = (String) getText(R.string.menu_add_word);
        
        Dialog dialog = new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(R.string.toast_word_alread_existed_ask_add)
            .setPositiveButton(R.string.yes,  new ConfirmForceAddWordButtonClickHandler(addDb))
            .setNegativeButton(R.string.no, new ConfirmForceAddWordButtonClickHandler(addDb))
            .create();
        // The service has no activity window, so the dialog is raised as a system alert window.
        // That requires the overlay permission.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
    
    /**
     * Reapplies the current theme to the capture window, but only once its views have been added.
     * Before that, the view fields may not be set.
     */
    void changeCaptureWindowTheme(){
             if(bHasAddedView){
            	 // Theme index 0 is the white theme; any other index uses THEME_BACKGROUND_COLOR.
            	 if(EBDic.THEME_BACKGROUND_COLOR_INDEX==0){
            		 addBtn.setAlpha(200);
            		 tagBtn.setAlpha(200);
					 addBtn.setImageResource(R.drawable.capture_add_white); 
	        		 tagBtn.setImageResource(R.drawable.capture_tag_white);
					 setThemeColor(3, null);
					 mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_white);
					 mKeywordEdit.setTextColor(Color.BLACK);
					 // In pager mode each page has its own WebView, so every WebView in mWebviews
					 // is recolored instead of mDictContentView.
					 if(use_viewpager){
						 for(WebView wv:mWebviews){
							 wv.setBackgroundColor(Color.WHITE);
						 }
					 }else{
						 mDictContentView.setBackgroundColor(Color.WHITE);
					 }
					 relativeContent.setBackgroundColor(Color.TRANSPARENT);
					 mViewListGroup.setBackgroundColor(Color.WHITE);
					 mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR,EBDic.THEME_BACKGROUND_FONT_COLOR);
				 }else{
					 addBtn.setAlpha(200);
                     tagBtn.setAlpha(200);
	        		 // Font type 1 means light text, so the white icons are used; any other type
	        		 // uses the black icons.
	        		 if(EBDic.THEME_BACKGROUND_FONT_TYPE==1){
	        			 addBtn.setImageResource(R.drawable.capture_add_white);
	        			 tagBtn.setImageResource(R.drawable.capture_tag_white);
	        		 }else{
	        		     addBtn.setImageResource(R.drawable.capture_add_black);
                         tagBtn.setImageResource(R.drawable.capture_tag_black);
	        		 }
					 setThemeColor(3, null);
					 mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_white);
					 mKeywordEdit.setTextColor(Color.BLACK);
					 if(use_viewpager){
						 for(WebView wv:mWebviews){
							 wv.setBackgroundColor(EBDic.THEME_BACKGROUND_COLOR);
						 }					
					 }else{
						 mDictContentView.setBackgroundColor(EBDic.THEME_BACKGROUND_COLOR);
					 }
					 relativeContent.setBackgroundColor(Color.TRANSPARENT);
					 mViewListGroup.setBackgroundColor(EBDic.THEME_BACKGROUND_COLOR);
					 mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR,EBDic.THEME_BACKGROUND_FONT_COLOR);
				 }
            	 // The top buttons are refreshed after the colors change so they match the new
            	 // theme.
            	 updateCaptureTopButtons();
				 if(EBDic.THEME_BACKGROUND_FONT_TYPE==1){
					 webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
				 }
				 else{
					 webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
				 }
			 }
    }
    public static int CAPTURE_THEME_COLOR = 1;
    public static int CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
    public static String CAPTURE_THEME_COLOR_KEY="CAPTURE_THEME_COLOR_KEY";
    public static boolean capture_thumbpin_attach = false;

    /**
     * Restyles the capture window for the light (BackgroundColor 1) or dark theme. Nothing is
     * touched until the window has been added, because the widget fields are only used once the
     * window is shown.
     */
    void OldchangeCaptureWindowTheme() {
    	if(!bHasAddedView)
    		return;
    	
    	int pipe_border_color;
    	if(BackgroundColor == 1) {
    		pipe_border_color = -13395661;
    		addBtn.setAlpha(200);
    		tagBtn.setAlpha(200);
    		addBtn.setImageResource(R.drawable.capture_add_white);
    		tagBtn.setImageResource(R.drawable.capture_tag_white);
    		// With a custom theme color, setThemeColor(1) builds drawable backgrounds, so the
    		// stock white resources below must not overwrite it.
    		if (CAPTURE_THEME_COLOR != 1) {
    			setThemeColor(1,null);
    		}
    		else {
	    		if(mWinStatus==1) {    			
	    			mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_window_bg_white_min);
	    		} else {
	    			mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_window_bg_white);    		
	    		}
	    		mParentViewLayout.setBackgroundResource(R.drawable.capture_window_toolbar_white);
	    		mWindowCloseBtn.setImageResource(R.drawable.ic_btn_close);
	    		mWindowSchBtn.setImageResource(R.drawable.ic_btn_search);
	    		mWindowResizeBtn.setImageResource(R.drawable.ic_btn_move);
    		}
    		
    		mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_white);    		
    		mKeywordEdit.setTextColor(android.graphics.Color.BLACK);

	    	if(use_viewpager) {
	    		for (WebView wv : mWebviews) {
	    			wv.setBackgroundColor(Color.WHITE);
	    		}   		
	    	} else {
	    		mDictContentView.setBackgroundColor(Color.WHITE);
	    	} 
    		
    		mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR, EBDic.THEME_BACKGROUND_FONT_COLOR);
    	} else {
    		pipe_border_color = -7895161;
	    	addBtn.setAlpha(200);
			tagBtn.setAlpha(200);
    		addBtn.setImageResource(R.drawable.capture_add_black);
    		tagBtn.setImageResource(R.drawable.capture_tag_black);
	    	
	    	mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_window_bg_black);	   
	    	// setBackground exists only from API 16; older releases need the deprecated
	    	// setBackgroundDrawable to clear the toolbar.
	    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    		mParentViewLayout.setBackground(null);
	    	} else {
	    		mParentViewLayout.setBackgroundDrawable(null);
	    	}
	    	mKeywordEdit.setBackgroundResource(R.drawable.capture_edit_bg_black);
	    	mKeywordEdit.setTextColor(android.graphics.Color.WHITE);
   			mWindowCloseBtn.setImageResource(R.drawable.ic_btn_close_black);
   			mWindowSchBtn.setImageResource(R.drawable.ic_btn_search_black);
   			mWindowResizeBtn.setImageResource(R.drawable.ic_btn_move_black);
	    	if(use_viewpager) {
	    		for (WebView wv : mWebviews) {
	    			wv.setBackgroundColor(Color.BLACK);
	    		}   		
	    	} else {
	    		mDictContentView.setBackgroundColor(Color.BLACK);
	    	}
    		mPageIndicator.setTheme(EBDic.THEME_BACKGROUND_COLOR, EBDic.THEME_BACKGROUND_FONT_COLOR);
    	}
    	updateCaptureTopButtons();
    	// A custom color sets the divider lines from the derived border color; only the default
    	// theme uses the fixed pipe colors above.
    	if (CAPTURE_THEME_COLOR != 1) {
			setThemeColor(2,null);
		}
		else {
	    	mLineView2.setBackgroundColor(pipe_border_color);
	    	mLineView5.setBackgroundColor(pipe_border_color);
		}
    	if (EBDic.THEME_BACKGROUND_FONT_TYPE == 1) {
			webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
   		} else {
   			webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
   		}
    }
    /**
     * The value 1 stands for "no custom color" throughout and is returned unchanged. Otherwise the
     * HSV round trip keeps hue, saturation and value, but HSVToColor always returns an opaque
     * color, e.g. 0x80FF0000 gives 0xFFFF0000.
     */
    int getCaptureBorderColor(int color) {
    	int ccolor = 1;
    	if (color != 1) {
    		ccolor = color;
    		float [] hsv = new float[3];
    		android.graphics.Color.colorToHSV(ccolor, hsv);
    		ccolor = android.graphics.Color.HSVToColor(hsv);
    	}

    	return ccolor;
    }
    // updateType 1 and 3 redraw the backgrounds, 2 and 3 the border lines, 0, 3 and 4 the buttons;
    // below 3 only the button given in which is updated.
    void setThemeColor(int updateType, ImageButton which) {
    	// Colors are turned into "#%x" strings for ShapeBuilder and parseColor. parseColor accepts
    	// only 6 or 8 hex digits, so the top byte of a custom color must be at least 0x10; opaque
    	// colors give 8 digits.
    	String theme_color,border_line_color;
    	if(CAPTURE_THEME_COLOR  == 1) {
    		CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
    		theme_color = "#ffC2E0C2";
    		border_line_color = "#ff339933";
    	} else {
    		theme_color = String.format("#%x", CAPTURE_THEME_COLOR);
    		border_line_color = String.format("#%x", getCaptureBorderColor(CAPTURE_THEME_COLOR));
    	}
		// The smallest window state keeps its current backgrounds; only the normal and minimised
		// layouts are redrawn.
		if((updateType==1 || updateType==3) && !mWinSmallest) {
	    	if(mWinStatus==1) {
		    	Drawable capture_window_bg_min = ShapeBuilder.buildShapeFromColors(border_line_color, theme_color, "",
		    			theme_color, dp2px(1), 0.0F, new float[]{dp2px(6), dp2px(6), dp2px(6), dp2px(6)});
		    	mCaptureWindowLayout.setBackgroundDrawable(capture_window_bg_min);
	    		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
	    			mParentViewLayout.setBackground(null);
	    		} else {
	    			mParentViewLayout.setBackgroundDrawable(null);
	    		}
		    } else {
		    	String  bgColor = "#FFFFFFFF";
		    	if(EBDic.THEME_BACKGROUND_COLOR != 1)
		    		bgColor = String.format("#%x", EBDic.THEME_BACKGROUND_COLOR);
		    	Drawable capture_window_bg = ShapeBuilder.buildShapeFromColors(border_line_color, bgColor, "", bgColor,
		    			dp2px(1), 0.0F, new float[]{dp2px(6), dp2px(6), dp2px(6), dp2px(6)});
		    	Drawable capture_window_toolbar_bg = ShapeBuilder.buildShapeFromColors("#00000000", theme_color, "",
		    			theme_color, 0, 0.0F, new float[]{dp2px(5), dp2px(5), 0.0F, 0.0F});
		    	mCaptureWindowLayout.setBackgroundDrawable(capture_window_bg);
		    	mParentViewLayout.setBackgroundDrawable(capture_window_toolbar_bg);
	    	}
			
		}
		int button_color = Color.WHITE;
    	if(updateType==2 || updateType == 3) {
	    	mLineView2.setBackgroundColor(Color.parseColor(border_line_color));
	    	mLineView5.setBackgroundColor(Color.parseColor(border_line_color));
    	}
    	if(updateType==0 || updateType==3 || updateType == 4){
    		
	    	
	    	if(CAPTURE_THEME_COLOR==1) {
	   			// updateType 3 or 4 repaints every button; 0 repaints only the one passed in
	   			// which, so which may be null only with 3 or 4.
	   			if(which==mWindowCloseBtn  || updateType>=3) 
	   				mWindowCloseBtn.setImageResource(R.drawable.ic_btn_close);
	   			if(which==mWindowSchBtn  || updateType>=3)
	   				mWindowSchBtn.setImageResource(R.drawable.ic_btn_search);
	   			if(which==mWindowSettings  || updateType>=3)
	   				mWindowSettings.setImageResource(R.drawable.ic_btn_settings);
	   			if(mWinStatus==1) {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageResource(R.drawable.ic_btn_nor_win);
	   			} else {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageResource(R.drawable.ic_btn_min_win);
	   			}
	   			if(capture_thumbpin_attach) {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageResource(R.drawable.ic_btn_thumb_pin_attach);
	   			} else {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageResource(R.drawable.ic_btn_thumb_pin_deattach);
	   			}

	    	} else {
	   			if(which==mWindowCloseBtn  || updateType>=3) 
	   				mWindowCloseBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_close));
	   			if(which==mWindowSchBtn  || updateType>=3)
	   				mWindowSchBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_search));
	   			if(which==mWindowSettings  || updateType>=3)
	   				mWindowSettings.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_settings));
	   			if(mWinStatus==1) {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_nor_win));
	   			} else {
	   				if(which==mWindowResizeBtn  || updateType>=3)
	   					mWindowResizeBtn.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_min_win));
	   			}
	   			if(capture_thumbpin_attach) {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_thumb_pin_attach));
	   			} else {
	   				if(which==mWindowThumbpin  || updateType>=3)
	   					mWindowThumbpin.setImageDrawable(EBDic.changeImgColor(this,button_color, R.drawable.ic_btn_thumb_pin_deattach));
	   			}
	    	}
    	}
    }
    
    void ShowSelectColor(int title_id, int type) {
        int[] Colors = EBDic.colorChoice(this, type);
        int theme = 0;
        // The custom dialog style is only applied from API 11; earlier releases use theme 0.
        if (Build.VERSION.SDK_INT >= 11) {
            theme = com.drareza.ebdic.R.style.CustomColorDialogTheme;
        }
        // Only type 2 (capture theme) preselects a color; other types open with 0 selected.
        int cur_color = 0;
        if(type==2) {
        	if (CAPTURE_THEME_COLOR != 1)
        		cur_color = CAPTURE_THEME_COLOR;
        	else
        		cur_color = Color.parseColor("#ffC2E0C2");
        }
        ColorPickerDialogDash colordashfragment = ColorPickerDialogDash.newInstance(
                theme,
                title_id,
                Colors,
                null,
                cur_color,
                0, 5, this,type,false
                );
        colordashfragment.setOnColorSelectedListener(new ColorPickerDialogDash.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color, int pos) {
            	// Position 0 in the picker is the reset entry and restores the default sentinel 1.
            	if(pos==0) {
            		CAPTURE_THEME_COLOR = 1;
            		CAPTURE_THEME_HIGHLIGHT_COLOR = 1;
            	} else {
            		CAPTURE_THEME_COLOR = color;
            		String border_color = String.format("#%x", getCaptureBorderColor(CAPTURE_THEME_COLOR));
            		CAPTURE_THEME_HIGHLIGHT_COLOR = EBDic.getHightLightColor(CAPTURE_THEME_COLOR);
            	}
            	String sel_color = String.format("#%x", color);
            	// commit writes synchronously, so the color is stored before the UI is refreshed.
            	pre.edit().putInt(CAPTURE_THEME_COLOR_KEY, CAPTURE_THEME_COLOR).commit();
            	refreshListContent(false);
            	setThemeColor(3,null);
            }
        });
        // The picker is shown from a Service with no activity window, so it needs a system alert
        // window type.
        colordashfragment.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        colordashfragment.show();
    }
    /**
     * Rebuilds list adapters after a font or settings change, keeping each list's checked row. It
     * does nothing with no words or no dictionaries.
     */
    void updateListForSettingsChange() {
    	if(cur_list==null || cur_list.length<=0 || capture_dic_name_index.size()<=0)
    		return;
    	ArrayList <String> list = new ArrayList<String>();
    	for(int i=0;i<cur_list.length;i++) {
	    	list.add(cur_list[i]);
	    }
    		
    	EBDic.updateListGenerateFont(list);
    	
    	if(mViewListGroup!=null && mViewListGroup.getType()==0 && mDictListView!=null 
    			&& mDictListView.getAdapter()!=null) {
    		// setAdapter drops the checked state, so it is read before the swap and restored
    		// after.
    		int selected_index = mDictListView.getCheckedItemPosition();
    		EBDic.SearchListAdapter<String> _adapter = 
    				new EBDic.SearchListAdapter<String>(IWebHttpServer.this, R.layout.match_list_item, 
    						cur_list);
    		_adapter.setMainList(true);
    		_adapter.service = true;
			mDictListView.setAdapter(_adapter);
	    	mDictListView.setItemChecked(selected_index, true);
    	}
    	// In per-dictionary mode each list shows the slice of cur_list from its list_index to the
    	// next one, and the last slice runs to the end. Example: indices 0, 3, 7 with 10 words
    	// give [0,3), [3,7), [7,10). mWordListViews needs at least as many entries as
    	// capture_dic_name_index, and list_index values must rise.
    	if(mViewListGroup!=null && mViewListGroup.getType()==1 && mWordListViews!=null) {
    		
			for(int i=0;i<capture_dic_name_index.size();i++) {
				if(mWordListViews[i]!=null && mWordListViews[i].getAdapter()!=null) {
		    		int start = capture_dic_name_index.get(i).list_index;
		    		int end = cur_list.length;
		    		if(i<capture_dic_name_index.size()-1)
		    			end = capture_dic_name_index.get(i+1).list_index;
		    		String []cs = new String[end-start];
		    		int cs_count = 0;
		    		for(int k=start; k<end;k++) {
		    			cs[cs_count++] =cur_list[k];
		    		}
		    		int selected_index = mWordListViews[i].getCheckedItemPosition();
	    			EBDic.SearchListAdapter<String> _adapter =
				    new EBDic.SearchListAdapter<String>(this, R.layout.match_list_item, 
			    			cs, i)
			    	.setListIndex(i).setMainList(true);
			    	_adapter.service = true;
			    	_adapter.capture = true;
			    	((ListView)mViewListGroup.getView(i)).setAdapter(_adapter);
			    	mWordListViews[i].setItemChecked(selected_index, true);
		    	}
	    		
	    		
			}
    		
    	}
    	
    }
    /**
     * Redraws the current lists in place. When updateList is true, the adapters are also rebuilt
     * after the current message finishes.
     */
    void refreshListContent(boolean updateList) {
    	if(mViewListGroup!=null) {
    		mViewListGroup.requestLayout();
    	}
        if(mViewListGroup!=null && mViewListGroup.getType()==0 && mDictListView!=null 
    			&& mDictListView.getAdapter()!=null) {
			((BaseAdapter)mDictListView.getAdapter()).notifyDataSetInvalidated();
        	// In single-list mode the other word lists are detached so they hold no stale
        	// adapters.
        	if(mViewListGroup!=null && mWordListViews!=null)
        		for(int i=0;i<mWordListViews.length;i++) {
					if(mWordListViews[i]!=null && mDictListView != mWordListViews[i]) {
						if(mWordListViews[i].getAdapter()!=null)
							mWordListViews[i].setAdapter(null);
					}
				}
    		
    	}
    	if(mViewListGroup!=null && mViewListGroup.getType()==1 && mWordListViews!=null) {
    		
			for(int i=0;i<mWordListViews.length;i++) {
				if(mWordListViews[i]!=null && mWordListViews[i].getAdapter()!=null)
					((BaseAdapter)mWordListViews[i].getAdapter()).notifyDataSetInvalidated();
			}
    		
    	}
        if(updateList) {
        	// The zero delay still defers the rebuild until after the invalidations above have
        	// been handled.
        	mhandler.postDelayed( new Runnable() {
				@Override
				public void run() {
					updateListForSettingsChange();
				}
        	}, 0);
        	
        }
	    	
    }
    /**
     * cur_book_index -1 means no entry is shown, so there is nothing to reload.
     */
    void refreshContent() {
    	if(cur_book_index!=-1)
    		goCaptureWindowPosition(cur_page, cur_offset, cur_book_index, cur_word,null,"",null);	    		
    	
    }
    public static boolean isShowCaptureWindow() {
    	return bHasAddedView;
    }
	/**
	 * Resets every piece of capture state. The adapter is detached first so the list stops reading
	 * data that is about to be cleared.
	 */
	void clearCaptureAll() {
		mDictListView.setAdapter(null);
		capture_list_ref.clear();
		capture_dic_name_index.clear();
		cur_list = null;
		clearCurrentWordInfo(true);
		history.clear(true);
		anchor_stack_list.clear();
	}

    static List<Integer> search_tool_bar_button = new ArrayList<Integer>();			//search
    static List<Integer> notebook_tool_bar_button = new ArrayList<Integer>();			//notebook

    public static int ListfontSize = 20;

    /**
     * Opens the floating capture window for mClipboardText, or brings it back from minimized or
     * smallest state. The window view is only added to the WindowManager on the first call,
     * tracked by the static bHasAddedView; later calls only update its layout. It does nothing
     * with no dictionaries and nothing outside the profession version.
     */
    private void showCaptureWindow(long row_id, String db_name, boolean searchword, int flag, int jump_book_index, SearchWordInfo searchinfo){
        if(dictionary_count <= 0){
            Toast.makeText(this, R.string.toastr_no_dic, Toast.LENGTH_SHORT).show();
            return;
        }
        if(!EBDic.PROFESSION_VERSION){
            return;
        }
        setTextToKeywordEdit(mClipboardText);
        String keyword= mClipboardText;
        // The vertical layout can be sized before the view exists. The horizontal layout depends
        // on the saved window width, so it is applied after the saved size is loaded.
        if(!use_hor_capture){
            adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, bHasAddedView);
        }
        if(!bHasAddedView){

            bHasAddedView = true;
            if(prevent_capture_smalles_pos)
                setCatpureContent(true);

            changeCaptureWindowTheme();
            updateDisplaySize(true);
            mWindowParams.x = mWindow_Default_X;
            mWindowParams.y = mWindow_Default_Y;

            mWinStatus = 0;
            setThemeColor(0, mWindowResizeBtn);
            ((LinearLayout.LayoutParams)mWindowMoveBtn.getLayoutParams()).width = dp2px(CAPTURE_SMALLEST_WIDTH-2);
            ((LinearLayout.LayoutParams)mWindowMoveBtn.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

            updateTopToolHeighCapture();


            // Saved position and size override the defaults set just above, and the defaults are
            // only used when nothing is stored.
            mWindowParams.x = pre.getInt("capture_window_x", mWindowParams.x);
            mWindowParams.y = pre.getInt("capture_window_y", mWindowParams.y);
            mWindowParams.width = pre.getInt("capture_window_width", mWindowParams.width);
            mWindowParams.height = pre.getInt("capture_window_height", mWindowParams.height);
            if(use_hor_capture)
                adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, false);

            // mWindowParams_now always points at the params last handed to the WindowManager,
            // since adjustCaptureLayout relays out with it.
            mWindowParams_now = mWindowParams;
            // A negative row_id means a plain lookup rather than a jump to a row. Only that case
            // opens maximized, in the separate mWindowParams2, so the saved normal size in
            // mWindowParams is kept.
            if(bMaxWindowsStatus && row_id < 0){
                updateDisplaySize(false);
                mWindowParams2.x = 0;
                mWindowParams2.y = 0;
                mWindowParams2.width = mScreenWidth;
                mWindowParams2.height = mScreenHeight;
                mWindowParams_now = mWindowParams2;
                mWindowManager.addView(mCaptureWindowLayout, mWindowParams2);
            }
            else{
                mWindowManager.addView(mCaptureWindowLayout, mWindowParams);
            }


            mLineView2.setVisibility(View.VISIBLE);
            mLineView5.setVisibility(View.VISIBLE);

            // The window takes focus on a plain lookup or when focus detection is on. When jumping
            // to a row with detection off, the flags are set with false instead.
            if(capture_detect_foucus){
                setCaptureWindowFags(true);
            }
            else{
                if(row_id >= 0){
                    setCaptureWindowFags(false);
                }
                else{
                    setCaptureWindowFags(true);
                }
            }

            checkCaptureWindowSize();
            startClipboardCheck();

            mWinSmallest = false;
            if(use_full_capture_screen_list){
                setFullListScreen(true);
                mDictListView.requestFocus();
            }
            else{
                if(use_viewpager)
                    setupViewPager(1);
                mListRelativeContent.requestFocus();
            }
            clearCaptureAll();



            // Refreshes the shared static metrics, which the fixed-height list sizing also reads.
            mWindowManager.getDefaultDisplay().getMetrics(mMetrics);


        }
        else{
            // Status 1 is minimized, set in setCaptureWindowMin. Either minimized or smallest
            // state is restored to status 0 before showing the content.
            if(1 == mWinStatus || mWinSmallest){
                if(prevent_capture_smalles_pos)
                    setCatpureContent(true);
                mWinStatus = 0;
                setThemeColor(0, mWindowResizeBtn);
                ((LinearLayout.LayoutParams)mWindowMoveBtn.getLayoutParams()).width = dp2px(CAPTURE_SMALLEST_WIDTH-2 );
                ((LinearLayout.LayoutParams)mWindowMoveBtn.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

                updateTopToolHeighCapture();


                mWindowParams_now = mWindowParams;
                if(bMaxWindowsStatus && row_id < 0){
                    updateDisplaySize(false);
                    mWindowParams2.x = 0;
                    mWindowParams2.y = 0;
                    mWindowParams2.width = mScreenWidth;
                    mWindowParams2.height = mScreenHeight;
                    mWindowParams_now = mWindowParams2;
                    mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
                }
                else{
                    mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams);
                }


                mLineView2.setVisibility(View.VISIBLE);
                mLineView5.setVisibility(View.VISIBLE);
            }
            mWinSmallest = false;


            if(capture_detect_foucus){
                setCaptureWindowFags(true);
            }
            else{
                if(row_id >= 0){
                    setCaptureWindowFags(false);
                }
                else{
                    setCaptureWindowFags(true);
                }
            }

            if(use_hor_capture)
                adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, bHasAddedView);
        }

        setThemeColor(1, null);

        makeDictContent(keyword, 0, row_id, db_name, searchword, null, -1, flag, jump_book_index, searchinfo);
        if(relativeContent.isShown())
            setContentRequestFocus();
        else
            mListRelativeContent.requestFocus();
    }


    void setContentRequestFocus(){
        if(relativeContent.isShown())
            relativeContent.requestFocus();
        else
            mListRelativeContent.requestFocus();
    }
    /**
     * Restores status 0 from the minimized or smallest state, using the saved normal params. It
     * has no effect before the view is added.
     */
    void setCaptureWindowNormal(){
        if(bHasAddedView == true){
            if(mWinSmallest){
                setCaptureWindowNonSmallest();
            }
            mWinSmallest = false;
            if(1 == mWinStatus){

                mWinStatus = 0;
                setThemeColor(0, mWindowResizeBtn);

                ((LinearLayout.LayoutParams)mWindowMoveBtn.getLayoutParams()).width = dp2px(CAPTURE_SMALLEST_WIDTH-2);
                ((LinearLayout.LayoutParams)mWindowMoveBtn.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

                updateTopToolHeighCapture();
                if(prevent_capture_smalles_pos)
                    setCatpureContent(true);
                adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, false);

                mWindowParams_now = mWindowParams;
                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams);
                mLineView2.setVisibility(View.VISIBLE);
                updateLine5();

                setThemeColor(1, null);
                setCaptureWindowFags(true);
            }
        }

    }
    /**
     * The window is normalised first, so that the minimized toolbar and content state are undone
     * before it fills the screen.
     */
    void setCaptureWindowMax(){
        setCaptureWindowNormal();
        updateDisplaySize(false);
        mWindowParams2.x = 0;
        mWindowParams2.y = 0;
        mWindowParams2.width = mScreenWidth;
        mWindowParams2.height = mScreenHeight;
        mWindowParams_now = mWindowParams2;
        mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
    }
    /**
     * Shrinks the window to the toolbar height, CAPTURE_MIN_HEIGHT+1 dp, at the normal window's
     * position and width. mWindowParams is left unchanged so that restore can return to it. The
     * flags are set with false even when the window was already minimized.
     */
    void setCaptureWindowMin(){
        if(bHasAddedView == true){
            if(mWinStatus == 0 ){
                mWinStatus = 1;
                if(prevent_capture_smalles_pos)
                    setCatpureContent(false);
                setThemeColor(0, mWindowResizeBtn);
                mParentViewLayout.measure(0, 0);
                minWindowHeight = dp2px(CAPTURE_MIN_HEIGHT+1);

                updateTopToolHeighCapture();

                mWindowParams2.height = minWindowHeight;
                mWindowParams2.x=mWindowParams.x;
                mWindowParams2.y=mWindowParams.y;
                mWindowParams2.width = mWindowParams.width;
                mWindowParams_now = mWindowParams2;

                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);

                // mWinStatus was just set to 1, so only the first branch runs here.
                if(1 == mWinStatus){
                    mLineView2.setVisibility(View.GONE);
                    mLineView5.setVisibility(View.GONE);
                }
                else{
                    mLineView2.setVisibility(View.VISIBLE);
                    updateLine5();
                }


                setThemeColor(1, null);
                lastWinStateSmallest = false;
            }

            setCaptureWindowFags(false);
        }
    }


    /**
     * Orientation setting: 1 means horizontal whenever the device is not portrait, 3 means always
     * horizontal, and any other value means vertical.
     */
    boolean isHorizontalCapture(){
        boolean bHor = false;
        // 1 follows the device orientation, 3 always uses the horizontal layout
        if(EBDicCaptureSettings.orientation == 1){
            if (getResources().getConfiguration().orientation  !=
                    Configuration.ORIENTATION_PORTRAIT) {
                bHor = true;
            }
        }
        else if(EBDicCaptureSettings.orientation == 3)
            bHor = true;
        return bHor;
    }
    /**
     * Splits the window between the word list and the content pane. In the horizontal layout the
     * split uses ListLandscapeWidthRatio; in the vertical layout it uses value. Weights are
     * percentages, for example a ratio of 0.35 gives weights 35 and 65. It is skipped before the
     * layout exists, and it only relays out the window when updateLayout is set.
     */
    private void adjustCaptureLayout(double value, boolean updateLayout){

        if(mCaptureWindowLayout == null) return;
        if(use_hor_capture && isHorizontalCapture()){
            // This value is computed but never used; the width split comes from the weights.
            int listwidth = (int) ((mWindowParams.width -dp2px(1)*2)* EBDicCaptureSettings.ListLandscapeWidthRatio);
            int listw = (int)(100 * EBDicCaptureSettings.ListLandscapeWidthRatio);
            int contentw = (int)(100 - listw);
            capture_list_content.setOrientation(LinearLayout.HORIZONTAL);
            ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).height = mWindowParams.height-dp2px( CAPTURE_MIN_HEIGHT+7);
            ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).width  = 0;
            ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).weight = listw;

            if(use_small_top_heigh_capture)
                ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).height = mWindowParams.height-dp2px(  39);

            ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).weight  = contentw;
            ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).width  = 0;
            ((LinearLayout.LayoutParams)mLineView5.getLayoutParams()).width = dp2px(1);
            ((LinearLayout.LayoutParams)mLineView5.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

            if(updateLayout)
                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
        }else{
            capture_list_content.setOrientation(LinearLayout.VERTICAL);
            ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).height = 0;
            ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).width  = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)mLineView5.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
            ((LinearLayout.LayoutParams)mLineView5.getLayoutParams()).height = dp2px(1);
            int listw = (int)(100 * value);
            int contentw = (int)(100 - listw);

            // a value of 1 or more is a fixed count of list items
            useFixedHeighCapture = false;
            // A value of 1 or more is a fixed number of rows, so 6 becomes 6*item height in pixels
            // and the content pane takes the rest. A fraction is a weighted split instead.
            if(value >= 1)
                useFixedHeighCapture  = true;

            if(useFixedHeighCapture){
                mWindowManager.getDefaultDisplay().getMetrics(mMetrics);
                int screen_height=mMetrics.heightPixels;
                int screen_width = mMetrics.widthPixels;
                boolean portrait =  getResources().getConfiguration().orientation  ==
                        Configuration.ORIENTATION_PORTRAIT?true:false;
                // The row height is 33, or 30 on screens at most 480 px wide along the current
                // short axis, plus ListfontSize-16. For example, font size 20 on a large screen
                // gives 37 per row. These numbers are used as raw pixels, not dp.
                int item_base_height = 33;
                if(screen_height <= 480 && portrait || screen_width <= 480 && !portrait){
                    item_base_height = 30;
                }
                item_base_height +=(ListfontSize-16);
                int item_count_h = item_base_height;

                ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).height = (int)value*item_count_h;
                ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).weight = 0;
                ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).weight  = 1;

            }else{
                ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).height = 0;
                ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).weight = listw;
                ((LinearLayout.LayoutParams)relativeContentContain.getLayoutParams()).weight  = contentw;
            }
            if(updateLayout)
                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
        }
    }


    /**
     * Applies the full-screen-list preference after a change. If the list is on screen it takes
     * the whole window; otherwise the back button stays available to return to the list. With the
     * preference off, the normal split is restored.
     */
    void updateFullListScreen(){
        if(use_full_capture_screen_list){
            if(mListRelativeContent.isShown()){
                setFullListScreen(true);
                mDictListView.requestFocus();
            }
            else{
                if(webBackwardBtn != null && !isCaptureViewNote)
                    webBackwardBtn.setVisibility(View.VISIBLE);
            }
        }
        else{
            mListRelativeContent.setPadding(0, 0, 0, 0);
            relativeContentContain.setVisibility(View.VISIBLE);
            listRightarrow.setVisibility(View.GONE);
            if(!isCaptureViewNote)
                mListRelativeContent.setVisibility(View.VISIBLE);
            // Keeps the back button when page -4 content has web history to go back through.
            if(webBackwardBtn != null && (cur_page != -4 || !mDictContentView.canGoBack()))
                webBackwardBtn.setVisibility(View.GONE);
            updateBackKey();
        }
        adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, false);
        updateLine5();
    }
    /**
     * Gesture mode or toolbar long-click settings are left first, so that their overlays do not
     * remain over the list.
     */
    void setFullListScreen(boolean value){
        if(use_full_capture_screen_list){
            if(gesture_mode)
                setGestureMode(false);
            else if(isToolBarLongClickSettings)
                updateToolBarLongClickView(false);
            if(value){
                ((LinearLayout.LayoutParams)mListRelativeContent.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
                relativeContentContain.setVisibility(View.GONE);
                mListRelativeContent.setVisibility(View.VISIBLE);
                bFullCaptureScreenList = true;
                listRightarrow.setVisibility(View.VISIBLE);
                mLineView5.setVisibility(View.GONE);
                int padding = dp2px( 2);
                mListRelativeContent.setPadding(padding, padding, padding, padding);
            }else{
                mListRelativeContent.setPadding(0, 0, 0, 0);
                adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, false);
                listRightarrow.setVisibility(View.GONE);
            }
        }
    }
    public boolean getIsCaptureViewNote(){
        return isCaptureViewNote;
    }
    public String getDicSearchInfo(){
        return getDicSearchInfo(true);
    }
    /**
     * Builds the "[offset/total]" position label for the checked list row inside its dictionary's
     * block, with "<" or ">" only when a previous or next dictionary block exists. Returns "" in
     * note view, with no list or adapter, with nothing checked, or when the row's dictionary is
     * not the current book.
     */
    public String getDicSearchInfo(boolean bCheckCurBook){
        //'[2/5]<'
        //'[1/4]>'
        if(isCaptureViewNote)
            return "";
        if(cur_list == null || cur_list.length <= 0 || capture_dic_name_index.size()<= 0 ||
                mDictListView == null || mDictListView.getAdapter() == null)
            return "";
        int current_pos = mDictListView.getCheckedItemPosition();
        if(current_pos < 0) return "";
        String cword = (String) mDictListView.getAdapter().getItem(current_pos);
        int page = -1, book_index = -1;
        if(cword != null){
            // A row ends in "<ref page:x:book>"; the three numbers may be negative. A row without
            // this tail is treated as page -4 with no book, which is the same page value
            // updateFullListScreen checks before hiding the back button.
            Pattern pa = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
            Matcher m = pa.matcher(cword);
            String[] p = null;
            if(m.find()){
                p = m.group(1).split(":");
            }
            if(p == null)
            {
                page = -4;
                book_index = -1;
            }
            else{
                page = Integer.parseInt(p[0]);
                // The middle field is only parsed, not stored, so a non-numeric middle field still
                // throws NumberFormatException here.
                Integer.parseInt(p[1]);
                book_index = Integer.parseInt(p[2]);
            }
        }
        int dictionary_selection_index = -1;
        for(int i=0; i < capture_dic_name_index.size(); ++i){
            CaptureDicNameIndex di = capture_dic_name_index.get(i);
            if(cword != null){
                // A row with no book index is matched on its page against index[0]; any other row
                // is matched on its book against index[2]. The first matching block wins.
                if(book_index == -1 && page == di.index[0]){
                    dictionary_selection_index = i;
                    break;
                }
                if(book_index == di.index[2]) {
                    dictionary_selection_index = i;
                    break;
                }
            }
        }
        if(dictionary_selection_index < 0)
            return "";
        if(bCheckCurBook){
            // With bCheckCurBook, the label is only shown for the dictionary currently open in the
            // content view.
            if(cur_book_index == -1 && capture_dic_name_index.get(dictionary_selection_index).index[2]== -1 && cur_page!=capture_dic_name_index.get(dictionary_selection_index).index[0])
                return "";
            if(cur_book_index!=capture_dic_name_index.get(dictionary_selection_index).index[2])
                return "";
        }
        int start_index = capture_dic_name_index.get(dictionary_selection_index).list_index;
        int end_index = -1;
        // The block ends where the next block's list_index starts. The last block runs to the end
        // of capture_list_ref, so that list must stay in step with the rows shown. For example,
        // starts 0, 12, 20 over 25 refs give the last block 25-20 = 5 items.
        if(dictionary_selection_index <= capture_dic_name_index.size()-2)
            end_index = capture_dic_name_index.get(dictionary_selection_index+1).list_index;
        int dic_total_count, dic_offset;
        if(end_index < 0)
            dic_total_count = capture_list_ref.size()-start_index;
        else
            dic_total_count = end_index - start_index;
        // For type 0 the list holds every dictionary, so the position is made relative to the
        // block start. Otherwise the list is taken to hold only this dictionary's rows.
        if(mViewListGroup.getType() == 0)
            dic_offset = current_pos - start_index;
        else
            dic_offset = current_pos;
        dic_offset += 1;
        // An empty or inverted block, for example one caused by a list_index that is not
        // ascending, shows no label.
        if(dic_total_count <= 0) return "";
        String left = "<";
        String right= ">";
        if(dictionary_selection_index == 0)
            left = "";
        if(dictionary_selection_index >= capture_dic_name_index.size()-1)
            right = "";
        return String.format("[%d/%d]%s%s ", dic_offset, dic_total_count, left, right);
    }

    public boolean isShowToolBar(){
        return !isCaptureViewNote? search_tool_bar_button.size() > 0:notebook_tool_bar_button.size() > 0;
    }
    public void hideToolButton(){
        // Both toolbar sets, index 0 for search and 1 for notebook, are hidden. mToolBar[i] is
        // read before its null check, so both entries must be non-null.
        for(int i=0; i < 2; ++i){
            Animation animation=mToolBar[i].getAnimation();
            if(animation!=null){
                animation.cancel();
                if(mToolBar[i]!=null) mToolBar[i].setAnimation(null);
                if(mRToolBar[i] != null) mRToolBar[i].setAnimation(null);
            }
            if(mToolBar[i]!=null) mToolBar[i].setVisibility(View.GONE);
            if(mRToolBar[i]!=null) mRToolBar[i].setVisibility(View.GONE);
        }
    }
    public void updateToolButton(){
        int status_mode = 0;	//search
        if(isCaptureViewNote)
            status_mode=1;							//notebook

        // Clears all running animations and hides both sets, then shows only the set for the
        // current mode.
        for(int i=0; i < 2; ++i){
            Animation animation=mToolBar[i].getAnimation();
            if(animation!=null){
                animation.cancel();
                if(mToolBar[i]!=null) mToolBar[i].setAnimation(null);
                if(mRToolBar[i] != null) mRToolBar[i].setAnimation(null);
            }
            if(mToolBar[i]!=null)mToolBar[i].setVisibility(View.GONE);
            if(mRToolBar[i] != null)mRToolBar[i].setVisibility(View.GONE);
        }
        if(mToolBar[status_mode]!=null) mToolBar[status_mode].setVisibility(View.VISIBLE);
        if(mRToolBar[status_mode]!=null)mRToolBar[status_mode].setVisibility(View.VISIBLE);
        setToolBarTransparent(ToolbarTransparent);
        setRToolBarTransparent(RToolbarTransparent);
    }
	static List<Integer> 	search_rtool_bar_button=new ArrayList<Integer>();
	static List<Integer> 	notebook_rtool_bar_button=new ArrayList<Integer>();
    /**
     * Builds the user interface settings menu from the current state; gesture mode and toolbar
     * long-click editing are turned off first so they are not active underneath the dialog.
     */
    void ShowUISettings() {
		if (gesture_mode)
		{
			setGestureMode(false);
		}
		if(isToolBarLongClickSettings)
		{
			updateToolBarLongClickView(false);
		}
		final ArrayList<String> options_list = new ArrayList<String>();
		options_list.add(getString(R.string.gesture_toolbar_settings));
		options_list.add(getString(R.string.gesture_rtoolbar_settings));
		boolean bToolBarLongClick=true;
		List<Integer> tool_bar_button=search_tool_bar_button;
		List<Integer> tool_bar_rbutton=search_rtool_bar_button;
		// Mode 0 is search and mode 1 is notebook; it picks which saved toolbar lists are
		// inspected.
		int status_mode=0;
		if(isCaptureViewNote)
		{
			status_mode=1;
		}
		if(status_mode==1)
		{
			tool_bar_button=notebook_tool_bar_button;
			tool_bar_rbutton=notebook_rtool_bar_button;
		}
		// Both lists empty means there is nothing to rearrange by long click.
		if(	tool_bar_button.size()<=0&&
			tool_bar_rbutton.size()<=0
			)
		{
			 bToolBarLongClick=false;
		}
		// The long-click entry is offered only when the current mode has at least one left or
		// right toolbar button and the content view is visible.
		if (bToolBarLongClick&&relativeContent.isShown()) {
			options_list.add(getString(R.string.gesture_toolbar_settings_long_click));
		}
		if (relativeContent.isShown()) {
			options_list.add(getString(R.string.gesture));
		}
		options_list.add(getString(R.string.capture_top_buttons_settings));
		options_list.add(getString(R.string.select_theme_color));
		String[] options = options_list.toArray(new String[0]);
		
		// The handler matches the picked label text, not the position, because options_list holds
		// optional entries and a given option's index shifts with the current state.
		OptionsDialogRunnable exe = new OptionsDialogRunnable() {
			@Override
			public void run(int pos) {
				String value = options_list.get(pos);
				if (value.equals(getString(R.string.gesture_toolbar_settings))) {
					ShowToolBarSettings(false);
				} else if (value.equals(getString(R.string.gesture_rtoolbar_settings))) {
					ShowToolBarSettings(true);
				} else if (value.equals(getString(R.string.gesture_toolbar_settings_long_click))) {
					setCaptureWindowNormal();
					ShowToolBarLongClickSettings();
				}
				else if (value.equals(getString(R.string.gesture))) {
					if (gesture_mode)
					{
						setGestureMode(false);
					}
					else
					{
						setGestureMode(true);
					}
					setCaptureWindowNormal();
				} else if (value.equals(getString(R.string.capture_top_buttons_settings))) {
					ShowCaptureTopButtonsSettingDialog();
				} else if (value.equals(getString(R.string.select_theme_color))) {
					ShowSelectColor(R.string.select_theme_color, 2);
				}
			}
		};
		
		ShowOptionsDialog(options, -1, R.string.user_interface_settings, exe);
    }

	/**
	 * Toggles long-click editing of the left toolbar; does nothing while either toolbar layout is
	 * missing.
	 */
	void ShowToolBarLongClickSettings() {
		if (mToolBar[0] == null || mToolBar[1] == null){
			return;
		}
		updateToolBarLongClickView(!isToolBarLongClickSettings);
	}
	
	/**
	 * Opens the toolbar editor for the left toolbar, or for the right one when bRightTool is true,
	 * with search, notebook and general tabs; returns early if that side's two toolbar layouts are
	 * not both present.
	 */
	void ShowToolBarSettings(boolean bRightTool) {
		if (!bRightTool && (mToolBar[0] == null || mToolBar[1] == null)) {
			return;
		}
		if (bRightTool && (mRToolBar[0] == null || mRToolBar[1] == null)) {
			return;
		}
				if (gesture_mode)
				{
					setGestureMode(false);
				}
				if(isToolBarLongClickSettings)
				{
					updateToolBarLongClickView(false);
				}
				// Only one editor dialog is kept; a visible one is closed before a new one is
				// built.
				if (mToolbarSettingsDialog != null && mToolbarSettingsDialog.isShowing()) {
					mToolbarSettingsDialog.dismiss();
					mToolbarSettingsDialog = null;
				}
				// Holo themes exist only from Honeycomb on, so older platforms fall back to the
				// plain light theme.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mToolbarSettingsDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
				} else {
					mToolbarSettingsDialog = new Dialog(this, android.R.style.Theme_Light);
				}
				mToolbarSettingsDialog.setContentView(R.layout.capture_toolbar_settings_dialog);
				if (bRightTool) {
					mToolbarSettingsDialog.setTitle(R.string.gesture_rtoolbar_settings);
				} else {
					mToolbarSettingsDialog.setTitle(R.string.gesture_toolbar_settings);
				}
				mToolbarSettingsDialog.setCancelable(true);
				mToolbarSettingsDialog.setCanceledOnTouchOutside(true);
		        Window window = mToolbarSettingsDialog.getWindow();
		        // Copying the current attributes before widening keeps the theme's other window
		        // settings while the dialog fills the screen width.
		        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		        lp.copyFrom(window.getAttributes());
		        lp.width = WindowManager.LayoutParams.FILL_PARENT;
		        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		        window.setAttributes(lp);
				TabHost tabHost = (TabHost) mToolbarSettingsDialog.findViewById(android.R.id.tabhost);  
				// setup() must run before tabs are added when the TabHost is found by id rather
				// than hosted by a TabActivity.
				tabHost.setup();   
				TabHost.TabSpec spec1=tabHost.newTabSpec(getString(R.string.menu_search));  
				spec1.setIndicator(getString(R.string.menu_search));  
				spec1.setContent(R.id.toolbar_settings_search_list);  
				tabHost.addTab(spec1); 
				TabHost.TabSpec spec2=tabHost.newTabSpec(getString(R.string.menu_word));  
				spec2.setIndicator(getString(R.string.menu_word));  
				spec2.setContent(R.id.toolbar_settings_notebook_list);  
				tabHost.addTab(spec2);  
				TabHost.TabSpec spec3=tabHost.newTabSpec(getString(R.string.settings));  
				spec3.setIndicator(getString(R.string.settings));  
				spec3.setContent(R.id.general_toolbar_settings);  
				tabHost.addTab(spec3);  
				setGeneralToolBarSettings(mToolbarSettingsDialog, bRightTool);
				int status_mode=0;
				if(isCaptureViewNote)
				{
					status_mode=1;
				}
				// The tab opened first follows the mode: 0 is the search tab, 1 the notebook tab,
				// matching the tab order added above.
				tabHost.setCurrentTab(status_mode);
				List<Integer>	 	search_tool_bars=search_tool_bar_button;
				List<Integer>	 	notebook_tool_bars=notebook_tool_bar_button;
				// The right toolbar edits its own pair of button lists; the map arrays stay the
				// same for both sides.
				if (bRightTool) {
					search_tool_bars=search_rtool_bar_button;
					notebook_tool_bars=notebook_rtool_bar_button;
				}
				// These lists are filled by setDialogToolBarList and read back when the dialog
				// closes, so they must be final for the listeners below.
				final ArrayList<Boolean> list_search_selections = new ArrayList<Boolean>();
				final ArrayList<Integer> list_search_Indexes = new ArrayList<Integer>();
				ListView toolbar_settings_search_list = (ListView)mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_search_list);
				setDialogToolBarList(toolbar_settings_search_list, toolbar_search_map_array,search_tool_bars,0,list_search_Indexes,list_search_selections, bRightTool);
				((DragNDropListView)toolbar_settings_search_list).setContext(this);

				final ArrayList<Boolean> list_notebook_selections = new ArrayList<Boolean>();
				final ArrayList<Integer> list_notebook_Indexes = new ArrayList<Integer>();
				ListView toolbar_settings_notebook_list = (ListView)mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_notebook_list);
				setDialogToolBarList(toolbar_settings_notebook_list, toolbar_notebook_map_array,notebook_tool_bars,1,list_notebook_Indexes,list_notebook_selections, bRightTool);
				((DragNDropListView)toolbar_settings_notebook_list).setContext(this);				
				
				Button toolbar_settings_dialog_cancel_button = (Button) mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_dialog_cancel_button);
				toolbar_settings_dialog_cancel_button.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						mToolbarSettingsDialog.dismiss();
						mToolbarSettingsDialog = null;
					}
				});
				toolbar_settings_dialog_cancel_button.setVisibility(View.GONE);
				
				Button toolbar_settings_dialog_ok_button = (Button) mToolbarSettingsDialog.findViewById(R.id.toolbar_settings_dialog_ok_button);
				toolbar_settings_dialog_ok_button.setOnClickListener(new View.OnClickListener() {	
					@Override
					public void onClick(View v) {
						if (bRightTool) {
							// Each key name pairs with the list for the same side and mode; index
							// 0 is search and 1 is notebook.
							setToolBarKey("capture_search_rtool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_rtool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}else {
							setToolBarKey("capture_search_tool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_tool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}
						updateToolButton();
						mToolbarSettingsDialog.dismiss();
						mToolbarSettingsDialog = null;
					}
				});
				// Cancelling by back key or an outside touch saves the selections just as OK does,
				// so the toolbar lists are persisted either way; the cancel button is hidden.
				mToolbarSettingsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {					
					@Override
					public void onCancel(DialogInterface dialog) {
						if (bRightTool) {
							setToolBarKey("capture_search_rtool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_rtool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}else {
							setToolBarKey("capture_search_tool_bar_button", 0,list_search_Indexes,list_search_selections, bRightTool);
							setToolBarKey("capture_notebook_tool_bar_button", 1,list_notebook_Indexes,list_notebook_selections, bRightTool);
						}
						updateToolButton();
						dialog.dismiss();
						mToolbarSettingsDialog = null;
					}
				});
			// The dialog is owned by a Service, not an Activity, so it has no activity window
			// token; the system-alert window type lets it show at all.
			mToolbarSettingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				mToolbarSettingsDialog.show();
				
	}

	/**
	 * Wires the general tab: a transparency check box and a seek bar for the chosen side, both
	 * written to the shared preferences.
	 */
	void setGeneralToolBarSettings(Dialog dialog, boolean bRightTool) {
		final TextView transparency_text = (TextView) dialog.findViewById(R.id.transparency_text);
		final SeekBar seekbar_trans = (SeekBar) dialog.findViewById(R.id.general_toolbar_transparent_seekbar);
		// Dragging applies the transparency at once but keeps it only in memory; the value is
		// committed to preferences only when the touch ends.
		seekbar_trans.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {	
				if (bRightTool) {					
					transparency_text.setText(getString(R.string.Transparency)+": "+rtoolbar_transparent_value+"%");
					pre.edit().putInt("capture_rtoolbar_transparency", rtoolbar_transparent_value).commit();
					setRToolBarTransparent(RToolbarTransparent);
				} else {
					transparency_text.setText(getString(R.string.Transparency)+": "+toolbar_transparent_value+"%");
					pre.edit().putInt("capture_toolbar_transparency", toolbar_transparent_value).commit();
					setToolBarTransparent(ToolbarTransparent);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {		
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
				if (bRightTool) {
					rtoolbar_transparent_value=progress;
					setRToolBarTransparent(RToolbarTransparent);
				} else {
					toolbar_transparent_value=progress;
					setToolBarTransparent(ToolbarTransparent);
				}
				transparency_text.setText(getString(R.string.Transparency)+": "+progress+"%");
			}
		});
		// The progress is set after the listener is attached, so onProgressChanged fires here and
		// reapplies the stored value to the toolbar.
		if (bRightTool) {
			transparency_text.setText(getString(R.string.Transparency)+": "+rtoolbar_transparent_value+"%");
			seekbar_trans.setProgress(rtoolbar_transparent_value);
			// The seek bar and its label are usable only while transparency is switched on; the
			// check box listener keeps them in step.
			seekbar_trans.setEnabled(RToolbarTransparent);
			transparency_text.setEnabled(RToolbarTransparent);
		} else {
			transparency_text.setText(getString(R.string.Transparency)+": "+toolbar_transparent_value+"%");
			seekbar_trans.setProgress(toolbar_transparent_value);
			seekbar_trans.setEnabled(ToolbarTransparent);
			transparency_text.setEnabled(ToolbarTransparent);
		}
		
		CheckBox chk_transparent = (CheckBox) dialog.findViewById(R.id.general_toolbar_transparent);
		if (bRightTool) {
			chk_transparent.setChecked(RToolbarTransparent);
		} else {
			chk_transparent.setChecked(ToolbarTransparent);
		}
		chk_transparent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (bRightTool) {
					RToolbarTransparent=isChecked;
					pre.edit().putBoolean("capture_rtoolbar_transparent", RToolbarTransparent).commit();
					setRToolBarTransparent(RToolbarTransparent);
				} else {
					ToolbarTransparent=isChecked;
					pre.edit().putBoolean("capture_toolbar_transparent", ToolbarTransparent).commit();
					setToolBarTransparent(ToolbarTransparent);
				}
				seekbar_trans.setEnabled(isChecked);
				transparency_text.setEnabled(isChecked);
			}
		});
		
		CheckBox chk_toolbar_floating=(CheckBox) dialog.findViewById(R.id.general_toolbar_floating);
		// The floating option from the shared layout is hidden in this dialog.
		chk_toolbar_floating.setVisibility(View.GONE);
	}
	
	/**
	 * Callback for ShowOptionsDialog; receives the index of the chosen entry in the options array.
	 */
	interface OptionsDialogRunnable {
		void run(int position);
	}
	// for toolbar
	public static DisplayMetrics mMetrics = new DisplayMetrics();

	public static int TOOLBAR_RBUTTON_HEIGHT = 30;

	/**
	 * Fills the drag-and-drop list with the saved button order for the given toolbar. mode 1
	 * selects the notebook keys, anything else the search keys. list_Indexes and list_selections
	 * are appended to, not cleared, and stay parallel to the adapter's rows.
	 */
	void setDialogToolBarList(ListView listview, Object[][] map_array, List<Integer> list, int mode, ArrayList<Integer> list_Indexes, ArrayList<Boolean> list_selections, boolean bRightTool) {
		// restore from former setting
		final DragNDropListView _listview = (DragNDropListView) listview;
		String tool_bar_default;
		String key;
		if (bRightTool) {
			tool_bar_default = "";
			key = "capture_search_rtool_bar_button";
			if (mode == 1) {
				tool_bar_default = "";
				key = "capture_notebook_rtool_bar_button";
			}
		} else {
			tool_bar_default = tool_bar_search_default;
			key = "capture_search_tool_bar_button";
			if (mode == 1) {
				tool_bar_default = tool_bar_notebook_default;
				key = "capture_notebook_tool_bar_button";
			}
		}
		_listview.setDragImg(R.drawable.icmpmove2);

		String _indexs = tool_bar_default;

		String selctions_default = "";
		String _selctions = "";
		// Builds one "true" per default entry, so with no saved setting every default button
		// starts selected, e.g. "3,5,7" gives "true,true,true".
		if (tool_bar_default.length() > 0) {
			String tt[] = tool_bar_default.split(",");
			for (int i = 0; i < tt.length; i++) {
				if (i > 0)
					selctions_default += ",true";
				else
					selctions_default += "true";
			}
		}

		// Without the preference helper the defaults are used; for the right toolbar the default
		// is empty, so nothing is restored and all rows end up unselected.
		if (mDbPreferenceHelper != null) {
			_indexs = mDbPreferenceHelper.getKey(key, tool_bar_default);
			_selctions = mDbPreferenceHelper.getKey(key + "_select", selctions_default);
		}

		ArrayList<String> list_options = new ArrayList<String>();
		ArrayList<Integer> list_ids = new ArrayList<Integer>();

		String _selctions_array[] = new String[0];
		if (_selctions.length() > 0)
			_selctions_array = _selctions.split(",");

		String _indexs_array[] = new String[0];
		if (_indexs.length() > 0)
			_indexs_array = _indexs.split(",");
		Set<Integer> DicsIndexSet = new HashSet<Integer>();
		{
			for (int j = 0; j < map_array.length; j++) {
				// Saved indexes and selections are paired by position; entries beyond the shorter
				// list are ignored, and at most map_array.length saved entries are read.
				if (j < _selctions_array.length && j < _indexs_array.length) {
					int index = EBDic.getInteger(_indexs_array[j], -1);
					// Negative or unparsable indexes and duplicates are skipped, so each map_array
					// row appears at most once. An index at or past map_array.length is not
					// checked here.
					if (index >= 0 && !DicsIndexSet.contains(index)) {
						DicsIndexSet.add(index);
						{
							list_options.add(getString((Integer) map_array[index][2]));
							list_ids.add((Integer) map_array[index][1]);
							list_Indexes.add(index);
							if (Boolean.parseBoolean(_selctions_array[j]))
								list_selections.add(true);
							else
								list_selections.add(false);
						}
					}
				}
			}

			// append the remaining entries unselected
			for (int j = 0; j < map_array.length; j++) {
				if (!DicsIndexSet.contains(j)) {
					list_options.add(getString((Integer) map_array[j][2]));
					list_ids.add((Integer) map_array[j][1]);
					list_Indexes.add(j);
					list_selections.add(false);
				}
			}
		}
		// Shared with the drag listeners below; an item hidden while dragging is shown again on
		// drop or stop.
		boolean[] _items_visiblity = new boolean[list_selections.size()];
		for (int i = 0; i < list_selections.size(); i++)
			_items_visiblity[i] = true;
		DragNDropAdapter _adapter = new DragNDropAdapter(this, list_selections, list_Indexes, new int[] { R.layout.dragitem2 }, new int[] { R.id.TextView01, R.id.ImageView01, R.id.CheckBox01, R.id.ImageView02 }, list_options,
				_items_visiblity).setIconIds(list_ids);

		_listview.setAdapter(_adapter);
		final ListAdapter _adapter2 = _adapter;
		final ListView _listview2 = _listview;

		DropListener mDropListener = new DropListener() {
			public void onDrop(int from, int to) {
				EBLog.d("drag", "mDropListener");
				for (int i = 0; i < _items_visiblity.length; i++)
					_items_visiblity[i] = true;
				if (_adapter2 instanceof DragNDropAdapter) {
					((DragNDropAdapter) _adapter2).onDrop(from, to);
					((DragNDropListView) _listview2).invalidateViews();
				}
			}
		};

		RemoveListener mRemoveListener = new RemoveListener() {
			public void onRemove(int which) {
				if (_adapter2 instanceof DragNDropAdapter) {
					((DragNDropAdapter) _adapter2).onRemove(which);
					((DragNDropListView) _listview2).invalidateViews();
				}
			}
		};

		DragListener mDragListener = new DragListener() {

			int backgroundColor = 0xe0103010;
			int defaultBackgroundColor;

			public void onDrag(int x, int y, ListView listView, int pos) {
			}

			public void onStartDrag(View itemView, int pos) {
				itemView.setVisibility(View.INVISIBLE);
				defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
				itemView.setBackgroundColor(backgroundColor);
				ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);

				if (iv != null) {
					iv.setVisibility(View.INVISIBLE);
				}

				// Hides the dragged row's slot in the list so only the floating drag image is
				// seen.
				_items_visiblity[pos] = false;
			}

			public void onStopDrag(View itemView, int pos) {
				for (int i = 0; i < _items_visiblity.length; i++)
					_items_visiblity[i] = true;

				if (_adapter2 instanceof DragNDropAdapter) {
					((DragNDropListView) _listview2).invalidateViews();
				}
			}
		};

		if (_listview instanceof DragNDropListView) {
			((DragNDropListView) listview).setDropListener(mDropListener);
			((DragNDropListView) listview).setRemoveListener(mRemoveListener);
			((DragNDropListView) listview).setDragListener(mDragListener);
		}
	}

	void clearFadeToolBar() {
		if (mToolBar[0] == null || mToolBar[1] == null)
			return;
		if (toolbarFadeRunnable != null)
			mhandler.removeCallbacks(toolbarFadeRunnable);
		mToolBar[0].clearAnimation();
		mToolBar[1].clearAnimation();
	}

	void startFadeToolBar() {
		if (mToolBar[0] == null || mToolBar[1] == null)
			return;
		// Cancels any pending fade and restores full opacity before deciding whether to fade
		// again.
		clearFadeToolBar();
		// No fading while the long-click settings view is shown or when the toolbar is not set
		// transparent.
		if (isToolBarLongClickSettings || !ToolbarTransparent)
			return;
		toolbarFadeRunnable = new Runnable() {
			@Override
			public void run() {
				fadeToolBar(getCurToolBar());
			}
		};
		mhandler.postDelayed(toolbarFadeRunnable, fadeout_toolbar_time);
	}

	public LinearLayout getCurToolBar() {
		int status_mode = 0;
		if (isCaptureViewNote) {
			status_mode = 1;
		}
		return mToolBar[status_mode];
	}

	private void fadeToolBar(LinearLayout toolbar) {
		if (toolbar != null) {
			{
				AlphaAnimation alphaAnim = new AlphaAnimation(1.0f, 0.2f);
				// The fade length shrinks as the delay grows; a delay of 1000 ms or more gives a
				// zero or negative duration.
				alphaAnim.setDuration(1000 - fadeout_toolbar_time);
				// Keeps the toolbar at 0.2 alpha after the animation ends instead of snapping
				// back.
				alphaAnim.setFillAfter(true);
				toolbar.startAnimation(alphaAnim);
			}
		}
	}

	void setRToolBarTransparent(boolean isTransparent) {
		float value = 1.0f;
		if (isTransparent)
			value = rtoolbar_transparent_value / 100.0f;
		exeTransparentRToolBar(value);
	}

	void setToolBarTransparent(boolean isTransparent) {
		float value = 1.0f;
		if (isTransparent)
			value = toolbar_transparent_value / 100.0f;
		exeTransparentToolBar(value);
	}

	void exeTransparentToolBar(float value) {
		if (mToolBar[0] == null || mToolBar[1] == null)
			return;

		int status_mode = 0;
		if (isCaptureViewNote)
			status_mode = 1;
		// A zero-length animation from value to value with fill-after sets the view's alpha
		// persistently on every API level.
		AlphaAnimation alphaAnim = new AlphaAnimation(value, value);
		alphaAnim.setDuration(0);
		alphaAnim.setFillAfter(true);
		mToolBar[status_mode].startAnimation(alphaAnim);
	}

	void exeTransparentRToolBar(float value) {
		if (mRToolBar[0] == null || mRToolBar[1] == null)
			return;

		int status_mode = 0;
		if (isCaptureViewNote)
			status_mode = 1;
		AlphaAnimation alphaAnim = new AlphaAnimation(value, value);
		alphaAnim.setDuration(0);
		alphaAnim.setFillAfter(true);
		mRToolBar[status_mode].startAnimation(alphaAnim);

	}
	boolean isRToolBar(LinearLayout toolBar) {
		for (int i = 0; i < mRToolBar.length; i++)
			if (mRToolBar[i] != null && mRToolBar[i] == toolBar)
				return true;
		return false;
	}

	/**
	 * Gives each button a rounded highlight background in settings mode or its normal background
	 * otherwise. Its position picks the shape: the first rounds the left corners, the last the
	 * right, and a lone button or any right-toolbar button is styled as middle or right type.
	 */
	void updateLongClickToolBarView(LinearLayout toolBar, boolean value) {
		final int count = toolBar.getChildCount();
		boolean bRightTool = isRToolBar(toolBar);

		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);

		for (int i = 0; i < toolBar.getChildCount(); i++) {
			View v = toolBar.getChildAt(i);
			if (v instanceof ImageButton) {
				final ImageButton toolButton = (ImageButton) v;
				int type = 1;
				// 0 left, 1 middle, 2 right, 3 right toolbar
				if (i == 0)
					type = 0;
				else if (i == count - 1)
					type = 2;
				if (count == 1)
					type = 1;
				if (bRightTool)
					type = 3;
				if (type == 3) {
					if (value) {
						// Right toolbar buttons are rounded on all four corners; the radius is 6
						// dp converted to pixels.
						float coners[] = { 6 * metrics.density, 6 * metrics.density, 6 * metrics.density, 6 * metrics.density };
						String settings_color = "#ffC2E0C2";
						// A different highlight color is used for this one theme background color.
						if (EBDic.THEME_BACKGROUND_COLOR == -3674676)
							settings_color = "#fff4efd1";
						Drawable buttonbg = ShapeBuilder.buildSelectorShapeFromColors(
								"#00000000", settings_color, "", settings_color, "#00000000", "#FFFFB31C", "", "#FFFFB31C", 0, 0, coners);
						toolButton.setBackgroundDrawable(buttonbg);
					} else {
						toolButton.setBackgroundResource(R.drawable.toolbar_rbutton_bg);
					}
				} else {
					if (value) {
						float coners[] = null;
						if (type == 0)
							coners = new float[] { 15 * metrics.density, 0, 0, 15 * metrics.density }; // radius in pixels
						else if (type == 2)
							coners = new float[] { 0, 15 * metrics.density, 15 * metrics.density, 0 };

						String settings_color = "#ffC2E0C2";
						if (EBDic.THEME_BACKGROUND_COLOR == -3674676)
							settings_color = "#fff4efd1";
						Drawable buttonbg = ShapeBuilder.buildSelectorShapeFromColors(
								"#00000000", settings_color, "", settings_color, "#00000000", "#ffFFB218", "", "#ffFFEBAD", 0, 0, coners);
						toolButton.setBackgroundDrawable(buttonbg);
					} else {
						// API 12 and above get the newer edge backgrounds; older devices use the
						// _old variants.
						if (Build.VERSION.SDK_INT >= 12) {
							if (type == 0)
								toolButton.setBackgroundResource(R.drawable.toolbar_button_left_bg);
							else if (type == 2)
								toolButton.setBackgroundResource(R.drawable.toolbar_button_right_bg);
							else
								toolButton.setBackgroundResource(R.drawable.toolbar_button_bg);
						} else {
							if (type == 0)
								toolButton.setBackgroundResource(R.drawable.toolbar_button_left_bg_old);
							else if (type == 2)
								toolButton.setBackgroundResource(R.drawable.toolbar_button_right_bg_old);
							else
								toolButton.setBackgroundResource(R.drawable.toolbar_button_bg);
						}
					}
				}
			}
		}
	}

	void updateToolBarLongClickView(boolean value) {
		if (mToolBar[0] == null || mToolBar[1] == null)
			return;
		// Nothing to do when the mode is unchanged; this also keeps gesture mode from being
		// switched off again.
		if (isToolBarLongClickSettings == value)
			return;
		if (value && gesture_mode)
			setGestureMode(false);
		isToolBarLongClickSettings = value;
		// In settings mode toolbars are shown opaque so buttons are readable; leaving it restores
		// the stored transparency.
		if (value && ToolbarTransparent) {
			setToolBarTransparent(false);
		} else {
			setToolBarTransparent(ToolbarTransparent);
		}
		// right tool
		{
			// This reads the global setting, while leaving settings mode uses the instance field.
			if (value && EBDicSettings.RToolbarTransparent)
				setRToolBarTransparent(false);
			else
				setRToolBarTransparent(RToolbarTransparent);
		}
		updateLongClickToolBarView(mToolBar[0], value);
		updateLongClickToolBarView(mToolBar[1], value);
		// right tool
		{
			updateLongClickToolBarView(mRToolBar[0], value);
			updateLongClickToolBarView(mRToolBar[1], value);
		}
	}

	private void initRToolBar() {
		initRToolBar(0);
		initRToolBar(1);
	}

	/**
	 * The right toolbar is vertical and must be created before relativeContent is used. Its button
	 * list is built by updateRToolBar, which does nothing until the content view has a height.
	 */
	private void initRToolBar(int status_mode) {
		LinearLayout toolBar = new LinearLayout(this);
		toolBar.setOrientation(LinearLayout.VERTICAL);
		{
			mRToolBar[status_mode] = toolBar;
			main_rtoolbar_list[status_mode] = new ArrayList<ToolBarButton>();
			updateRToolBar(toolBar, status_mode);
			relativeContent.addView(toolBar);
			toolBar.setVisibility(View.VISIBLE);
		}
	}

	private void initToolBar() {
		initToolBar(0);
		initToolBar(1);
	}

	private void initToolBar(int status_mode) {
		LinearLayout toolBar = new LinearLayout(this);
		toolBar.setOrientation(LinearLayout.HORIZONTAL);
		mToolBar[status_mode] = toolBar;
		main_toolbar_list[status_mode] = new ArrayList<ToolBarButton>();
		toolBar.setVisibility(View.VISIBLE);
		relativeContent.addView(toolBar);
	}

	void updateToolBar() {
		if (mToolBar[0] == null || mToolBar[1] == null)
			return;
		updateToolBar(mToolBar[0], 0);
		updateToolBar(mToolBar[1], 1);
	}

	boolean haveRToolBar() {
		List<Integer> tool_bar_rbutton = search_rtool_bar_button;
		int status_mode = 0;
		if (isCaptureViewNote)
			status_mode = 1;
		if (status_mode == 1)
			tool_bar_rbutton = notebook_rtool_bar_button;
		// Reads the button list for the current mode, search or notebook.
		if (tool_bar_rbutton.size() <= 0)
			return false;
		return true;
	}
	void updateRToolBar() {
		if (mRToolBar[0] == null || mRToolBar[1] == null)
			return;
		updateRToolBar(mRToolBar[0], 0);
		updateRToolBar(mRToolBar[1], 1);
	}
	void updateRToolBar(LinearLayout toolBar, int status_mode) {
		int toolbar_width = 0;
		// The height comes from the view pager when it is used, otherwise from the dictionary
		// view; a missing view or a zero height before layout skips the update.
		if ((!use_viewpager || contentViewpager != null) && (use_viewpager || mDictContentView != null)) {
			if (use_viewpager)
				toolbar_width = contentViewpager.getHeight();
			else
				toolbar_width = mDictContentView.getHeight();
		}
		if (toolbar_width <= 0)
			return;
		updateRToolHandler(toolBar, status_mode);
	}
	void updateRToolHandler(LinearLayout toolBar, int status_mode) {
		if (toolBar == null)
			return;

		DisplayMetrics metrics = mMetrics;
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		getResources();

		toolBar.removeAllViews();
		int rtoolBarWidth = (int) (5 * metrics.density);
		RTOOL_DIVIDER = 4;
		toolBar.setBackgroundColor(Color.TRANSPARENT);

		int floating_tool_height = (int) (25 * metrics.density);
		// Bottom padding keeps the buttons above a floating tool 25 dp tall plus two 5 dp margins.
		toolBar.setPadding(0, 0, rtoolBarWidth, rtoolBarWidth * 2 + floating_tool_height);
		RelativeLayout.LayoutParams lp_toolbar = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp_toolbar.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp_toolbar.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		toolBar.setLayoutParams(lp_toolbar);

		// The button list is rebuilt from scratch on every update, so earlier entries never
		// linger.
		main_rtoolbar_list[status_mode].clear();
		List<Integer> tool_bar_button = search_rtool_bar_button;
		if (status_mode == 1)
			tool_bar_button = notebook_rtool_bar_button;

		int num_button = tool_bar_button.size();
		int cal_num_button = num_button;
		// This always reads mDictContentView even in viewpager mode, so it must be non-null
		// whenever this runs.
		int cur_screen_height = mDictContentView.getHeight() * 5 / 6;
		int button_height = (int) (TOOLBAR_RBUTTON_HEIGHT * metrics.density);
		int divider = (int) (RTOOL_DIVIDER * metrics.density);
		int rest_screen_width = cur_screen_height - rtoolBarWidth * 2 - floating_tool_height;

		if (rest_screen_width <= 0 || num_button <= 0 || rest_screen_width < button_height)
			return;
		// fit as many buttons as the height allows; the last one opens a popup menu when some don't fit
		int _num_button = rest_screen_width / (button_height + divider);
		if (num_button >= _num_button)
			cal_num_button = _num_button;
		else {
			RTOOL_DIVIDER = 6;
			divider = (int) (RTOOL_DIVIDER * metrics.density);
			_num_button = rest_screen_width / (button_height + divider);
			if (num_button >= _num_button)
				cal_num_button = _num_button;
		}
		// A single slot with more buttons pending must be the popup button, otherwise the
		// remaining buttons could not be reached at all.
		if (cal_num_button == 1 && num_button > 1)
			addToolBarButton(metrics, toolBar, button_height, 3, 0, status_mode, cal_num_button, true, false);
		else if (cal_num_button == 1)
			addToolBarButton(metrics, toolBar, button_height, 3, 0, status_mode, cal_num_button, false, false);
		else
			for (int i = 0; i < cal_num_button; i++) {
				boolean bPopMenu = false;
				// Only the last visible slot opens the popup, and only when some buttons were cut
				// off.
				if (i == cal_num_button - 1 && cal_num_button < num_button)
					bPopMenu = true;
				addToolBarButton(metrics, toolBar, button_height, 3, i, status_mode, cal_num_button, bPopMenu, false);
			}
		updateToolBarButtonEmphasizedWord(status_mode);
		// When the right toolbar has buttons, the next-tag and next-dictionary arrows are hidden.
		if (haveRToolBar()) {
			if (tag_next != null)
				tag_next.setVisibility(View.GONE);
			if (next_dics != null)
				next_dics.setVisibility(View.GONE);
		}
	}

	void updateToolBar(LinearLayout toolBar, int status_mode) {
		int toolbar_width = 0;
		// Uses widths here, while the right toolbar uses heights; zero before layout skips the
		// update.
		if ((!use_viewpager || contentViewpager != null) && (use_viewpager || mDictContentView != null)) {
			if (use_viewpager)
				toolbar_width = contentViewpager.getWidth();
			else
				toolbar_width = mDictContentView.getWidth();
		}

		if (toolbar_width <= 0)
			return;
		updateToolBarHandler(toolBar, status_mode);

	}
    static List<Integer> search_tool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> notebook_tool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> search_rtool_bar_long_click_button = new ArrayList<Integer>();
    static List<Integer> notebook_rtool_bar_long_click_button = new ArrayList<Integer>();
    public static int TOOLBAR_BUTTON_MAX_WIDTH = 48;
    public static int TOOLBAR_BUTTON_MIN_WIDTH = 30;
    public static int TOOLBAR_BUTTON_MIN_HEIGHT = 30;
    public static int TOOLBAR_BUTTON_EDGE_WIDTH = 6;
    public static int TOOLBAR_BUTTON_MAX_EDGE_WIDTH = 8;
    public static int TOOLBAR_BUTTON_MAX_EDGE_NUM = 4; // if not larger than this, set MAX_EDGE_WIDTH, else set EDGE_WIDTH.
    public static int TOOLBAR_BUTTON_PADDING = 3;
    public static int TOOLBAR_BUTTON_LR_PADDING = 2;

    /**
     * run receives true when called for the initial state; every call in this class passes false.
     * The view is the pressed button, or null when the entry was picked from a pop menu or list.
     */
    public interface OnEBDicToolBarListener {
        public boolean run(boolean isInitState, View view);
    }

    void updateToolBarHandler(final LinearLayout toolBar, final int status_mode) {
        if (toolBar != null) {
            // mMetrics is static and shared, so every rebuild refreshes it from the current
            // display before any size is derived from density.
            final DisplayMetrics metrics = mMetrics;
            mWindowManager.getDefaultDisplay().getMetrics(metrics);
            final Resources res = getResources();
            // remove all buttons and rebuild tool
            toolBar.removeAllViews();

            if (Build.VERSION.SDK_INT >= 11) {
                // hc and higher
                toolBar.setDividerDrawable(res.getDrawable(R.drawable.toolbar_divider));
                toolBar.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            }
            toolBar.setBackgroundColor(0);

            int padding = (int) (TOOLBAR_BUTTON_PADDING * metrics.density);
            toolBar.setPadding(0, padding, 0, padding);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            toolBar.setLayoutParams(lp);

            // The list is cleared together with the views, so it holds only buttons of the current
            // layout. addToolBarButton appends to it again.
            main_toolbar_list[status_mode].clear();

            // Status mode 1 is the notebook bar; every other value uses the search bar list.
            List<Integer> tool_bar_button = search_tool_bar_button;
            if (status_mode == 1)
                tool_bar_button = notebook_tool_bar_button;

            int num_button = tool_bar_button.size();
            int cur_screen_width = mDictContentView.getWidth();
            int button_max_width = (int) (TOOLBAR_BUTTON_MAX_WIDTH * metrics.density);
            int button_min_width = (int) (TOOLBAR_BUTTON_MIN_WIDTH * metrics.density);
            int extra_edge_width = (int) (TOOLBAR_BUTTON_EDGE_WIDTH * metrics.density);
            int button_padding = (int) (TOOLBAR_BUTTON_LR_PADDING * metrics.density);
            int max_num_button = 0, min_num_button = 0;
            // When the right arrow exists, its width replaces the fixed side padding, so the
            // buttons leave room for it on both sides.
            if (rightarrow != null)
                button_padding = rightarrow.getWidth();
            int divider = (int) (4f * metrics.density);

            // Bars with TOOLBAR_BUTTON_MAX_EDGE_NUM buttons or fewer get the wider edge.
            if (num_button <= TOOLBAR_BUTTON_MAX_EDGE_NUM) {
                extra_edge_width = (int) (TOOLBAR_BUTTON_MAX_EDGE_WIDTH * metrics.density);
            }

            int tool_bar_rest_screen_width = cur_screen_width - extra_edge_width * 2 - button_padding * 2;
            int buttonWidth = 0;

            // The bar is rebuilt only when at least one button is configured and the space left
            // after the edges and side padding can hold one minimum-width button. Otherwise it
            // stays empty, because all views were removed above.
            if (tool_bar_rest_screen_width > 0 && num_button > 0 && tool_bar_rest_screen_width >= button_min_width) {

                // With density 2, 6 buttons and a 720 px wide view with no right arrow, the edge
                // is 16 px and the padding 4 px, so rest = 720 - 32 - 8 = 680. That gives
                // min_num_button = 680 / (96 + 8) = 6 and max_num_button = 680 / (60 + 8) = 10.
                // Because 6 <= 6, every button gets the full 96 px.
                min_num_button = tool_bar_rest_screen_width / (button_max_width + divider);
                max_num_button = tool_bar_rest_screen_width / (button_min_width + divider);

                int cal_num_button = 0;
                if (num_button <= min_num_button) {
                    cal_num_button = num_button;
                    buttonWidth = button_max_width;
                } else if (num_button >= max_num_button && max_num_button != 0) {
                    cal_num_button = max_num_button;
                    buttonWidth = button_min_width;
                    // if the left button is wide, still use it
                    int t_button_width = (tool_bar_rest_screen_width - (cal_num_button - 1) * divider)
                            / cal_num_button;
                    if (t_button_width > button_min_width)
                        buttonWidth = t_button_width;
                } else {
                    cal_num_button = num_button;
                    buttonWidth = (tool_bar_rest_screen_width - (num_button - 1) * divider)
                            / num_button;
                    // if the left button is wide, still use it
                    int t_button_width = (tool_bar_rest_screen_width - (cal_num_button - 1) * divider)
                            / cal_num_button;
                    if (t_button_width > button_min_width)
                        buttonWidth = t_button_width;
                }

                // Never shows more buttons than are configured. The middle branch can otherwise
                // keep cal_num_button equal to num_button.
                if (cal_num_button >= num_button)
                    cal_num_button = num_button;

                // A lone slot with more buttons configured becomes a pop menu button. Its menu
                // offset is cal_num_button - 1 = 0, so the menu lists every configured button.
                if (cal_num_button == 1 && num_button > 1)
                    addToolBarButton(metrics, toolBar,
                            buttonWidth, 1, 0, status_mode, cal_num_button, true, false);
                else if (cal_num_button == 1)
                    addToolBarButton(metrics, toolBar,
                            buttonWidth, 1, 0, status_mode, cal_num_button, false, false);
                else
                    for (int i = 0; i < cal_num_button; i++) {
                        // Type codes used by addToolBarButton: 0 is the left edge, 1 a normal
                        // button, 2 the right edge and 3 a right-toolbar button. Only the two edge
                        // buttons get the extra edge width.
                        int type = 1;
                        boolean bPopMenu = false;
                        int w = buttonWidth;
                        int pos = i;
                        if (i == 0) {
                            type = 0;
                            w += extra_edge_width;
                        } else if (i == cal_num_button - 1) {
                            type = 2;
                            w += extra_edge_width;
                            // if not all buttons fit, the last one opens
                            // a pop menu with the rest.
                            if (cal_num_button < num_button)
                                bPopMenu = true;
                        }
                        addToolBarButton(metrics, toolBar, w, type,
                                pos, status_mode, cal_num_button, bPopMenu, false);
                    }
                updateToolBarButtonEmphasizedWord(status_mode);
            }
        }
    }

    /**
     * Only the search bar (status_mode 0) is checked. The flag is set when either
     * tool_bar_emphasize_word_index or the index after it is among the search buttons. For the
     * notebook bar the flag keeps its previous value.
     */
    void updateToolBarButtonEmphasizedWord(int status_mode) {
        if (status_mode == 0) {
            isHaveEmphasizedWordToolBarButton = false;
            int emphasize1 = tool_bar_emphasize_word_index;
            int emphasize2 = tool_bar_emphasize_word_index + 1;
            for (int i = 0; i < search_tool_bar_button.size(); i++) {
                int index = search_tool_bar_button.get(i);
                if (index == emphasize1 || index == emphasize2) {
                    isHaveEmphasizedWordToolBarButton = true;
                    return;
                }
            }
        }
    }

    /** The word the content view's find holds the matches of, null until a find in the shown page. */
    String emphasized_find_word = null;

    /**
     * Steps to the previous or next match of the shown word, the word EBDic.EmphasizeSearchWord
     * colours, with the content view's own find (the page has no script for it). The matches are
     * found once a page and word, so each press steps on from the one before.
     */
    boolean findEmphasizedWord(boolean forward) {
        String[] words = { "", "" };
        EBDic.parseHitEntry(cur_word, words);
        if (!words[0].equals(emphasized_find_word))
            mDictContentView.findAllAsync(words[0]);
        emphasized_find_word = words[0];
        mDictContentView.findNext(forward);
        return true;
    }

    @SuppressWarnings("deprecation")
    private ImageButton addToolBarButton(final DisplayMetrics metrics, final LinearLayout toolBar,
                                         int width, int type, final int pos, final int status_mode,
                                         final int count_buttons, boolean bPopMenu, boolean bFullList) {
        Object toolbar_map_array[][] = toolbar_search_map_array;
        List<Integer> tool_bar_button = search_tool_bar_button;
        List<Integer> tool_bar_long_click_button = search_tool_bar_long_click_button;
        // Right-toolbar buttons read their own button and long-click lists. Only status_mode
        // decides between the search and notebook map.
        if (type == 3) {
            tool_bar_button = search_rtool_bar_button;
            tool_bar_long_click_button = search_rtool_bar_long_click_button;
        }
        if (status_mode == 1) {
            toolbar_map_array = toolbar_notebook_map_array;
            if (type == 3) {
                tool_bar_button = notebook_rtool_bar_button;
                tool_bar_long_click_button = notebook_rtool_bar_long_click_button;
            } else {
                tool_bar_button = notebook_tool_bar_button;
                tool_bar_long_click_button = notebook_tool_bar_long_click_button;
            }
        }

        final Object _toolbar_map_array[][] = toolbar_map_array;
        final List<Integer> _tool_bar_button = tool_bar_button;
        final List<Integer> _tool_bar_long_click_button = tool_bar_long_click_button;

        // A pop menu button has index -1 because it stands for several entries, not one map entry.
        final ToolBarButton toolButton = new ToolBarButton(this, status_mode,
                bPopMenu ? -1 : tool_bar_button.get(pos), pos, bFullList);
        if (type == 3)
            main_rtoolbar_list[status_mode].add(toolButton);
        else
            main_toolbar_list[status_mode].add(toolButton);
        toolButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        final int padding = (int) (0f * metrics.density);
        int resId;
        if (bPopMenu)
            resId = R.drawable.pop_menu;
        else {
            int click_index = tool_bar_button.get(pos);
            resId = (Integer) toolbar_map_array[click_index][1];
        }
        toolButton.setImageResource(resId);

        // A width of -1 means the button is laid out by weight (weight 1 along the bar) rather
        // than with a fixed pixel width.
        if (width == -1) {
            toolButton.setBackgroundResource(R.drawable.toolbar_button_bg);
            toolButton.setPadding(padding, padding, padding, padding);
        } else if (type == 0) {
            /* left edge */
            if (Build.VERSION.SDK_INT >= 12) {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_left_bg);
            } else {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_left_bg_old);
            }
            toolButton.setPadding(padding, padding, padding, padding);
        } else if (type == 2) {
            /* right edge */
            if (Build.VERSION.SDK_INT >= 12) {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_right_bg);
            } else {
                toolButton.setBackgroundResource(R.drawable.toolbar_button_right_bg_old);
            }
            toolButton.setPadding(padding, padding, padding, padding);
        } else if (type == 3) {
            /* right toolbar button */
            toolButton.setBackgroundResource(R.drawable.toolbar_rbutton_bg);
            toolButton.setPadding(padding, padding, padding, padding);
        } else {
            /* normal button */
            toolButton.setBackgroundResource(R.drawable.toolbar_button_bg);
            toolButton.setPadding(padding, padding, padding, padding);
        }

        final boolean bRightTool = (type == 3);
        if (bPopMenu) {
            // The menu starts at count_buttons - 1 because this last slot shows the pop menu icon
            // instead of its own button. With 10 configured and 6 shown, the menu lists entries 5
            // to 9.
            final Object obj = setToolBarPopMenu(toolButton, count_buttons - 1, tool_bar_button, toolbar_map_array);
            toolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isToolBarLongClickSettings) {
                        if (!toobar_long_click_stick_to_button)
                            ShowToolBarLongClickSettingsDialog(status_mode, pos, bRightTool);
                    } else if (Build.VERSION.SDK_INT >= 11 && useToolBarPopMenu)
                        ((PopupMenu) obj).show();
                    else {
                        // important that floating layer
                        ((Dialog) obj).getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        ((Dialog) obj).show();
                    }
                }
            });
            toolButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (!toobar_long_click_stick_to_button) {
                        if (isToolBarLongClickSettings)
                            ShowToolBarLongClickSettingsDialog(status_mode, pos, bRightTool);
                        else {
                            int long_click_index = _tool_bar_long_click_button.get(pos);
                            OnEBDicToolBarListener long_click_handler = null;
                            if (long_click_index < _toolbar_map_array.length) {
                                // -1 in a long-click list means no action is assigned. Indexes
                                // past the map are ignored too, so a stale saved value does
                                // nothing.
                                if (long_click_index != -1)
                                    long_click_handler = (OnEBDicToolBarListener) _toolbar_map_array[long_click_index][0];
                                if (long_click_handler != null) {
                                    long_click_handler.run(false, toolButton);
                                }
                            }
                        }
                    }
                    // The long click is always consumed, so a normal click does not also fire.
                    return true;
                }
            });
        } else {
            toolButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isToolBarLongClickSettings) {
                        int index = pos;
                        // When long-click settings stick to the button, the settings are keyed by
                        // the button's map index instead of its position on the bar. The
                        // long-click list is then indexed the same way.
                        if (toobar_long_click_stick_to_button)
                            index = _tool_bar_button.get(pos);
                        ShowToolBarLongClickSettingsDialog(status_mode, index, bRightTool);
                    } else {
                        int click_index = _tool_bar_button.get(pos);
                        // Click indexes outside the map are ignored, but an index inside it is
                        // assumed to have a non-null handler.
                        if (click_index < _toolbar_map_array.length) {
                            OnEBDicToolBarListener click_handler = (OnEBDicToolBarListener) _toolbar_map_array[click_index][0];
                            click_handler.run(false, toolButton);
                        }
                    }
                }
            });

            toolButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int index = pos;
                    if (toobar_long_click_stick_to_button)
                        index = _tool_bar_button.get(pos);

                    if (isToolBarLongClickSettings)
                        ShowToolBarLongClickSettingsDialog(status_mode, index, bRightTool);
                    else {
                        int long_click_index = _tool_bar_long_click_button.get(index);
                        OnEBDicToolBarListener long_click_handler = null;
                        if (long_click_index < _toolbar_map_array.length) {
                            if (long_click_index != -1)
                                long_click_handler = (OnEBDicToolBarListener) _toolbar_map_array[long_click_index][0];
                            if (long_click_handler != null) {
                                long_click_handler.run(false, toolButton);
                            }
                        }
                    }
                    return true;
                }
            });
        }

        if (width == -1) {
            LinearLayout.LayoutParams params;
            if (type == 3)
                params = new LinearLayout.LayoutParams((int) (TOOLBAR_RBUTTON_HEIGHT * metrics.density), 0, 1f);
            else
                params = new LinearLayout.LayoutParams(0, (int) (TOOLBAR_BUTTON_MIN_HEIGHT * metrics.density), 1f);
            toolBar.addView(toolButton, params);
        } else {
            if (type == 3)
                toolBar.addView(toolButton, width, width);
            else
                toolBar.addView(toolButton, width, (int) (TOOLBAR_BUTTON_MIN_HEIGHT * metrics.density));
            // Before API 11 the bar has no divider drawable, so a 2 dp transparent spacer is added
            // by hand. It is skipped after the right edge and for a single button, so no trailing
            // gap appears. Right-toolbar buttons always get a spacer of RTOOL_DIVIDER dp.
            if ((Build.VERSION.SDK_INT < 11 && type != 2 && count_buttons != 1) || type == 3) {
                View divider = new View(this);
                divider.setBackgroundColor(0);
                if (type == 3)
                    toolBar.addView(divider, width, (int) (RTOOL_DIVIDER * metrics.density));
                else
                    toolBar.addView(divider, (int) (2f * metrics.density),
                            (int) (TOOLBAR_BUTTON_MIN_HEIGHT * metrics.density));
            }
        }
        return toolButton;
    }

    Object setToolBarPopMenu(View view, final int count_buttons, final List<Integer> tool_bar_button,
                             final Object[][] toolbar_map_array) {
        if (Build.VERSION.SDK_INT >= 11 && useToolBarPopMenu) {
            ContextThemeWrapper dwrapper = new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog);
            PopupMenu popupMenu = new PopupMenu(dwrapper, view);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Menu item ids are 0-based from the offset, so item id i maps back to
                    // tool_bar_button entry i + count_buttons.
                    int click_index = tool_bar_button.get(item.getItemId() + count_buttons);
                    ((OnEBDicToolBarListener) toolbar_map_array[click_index][0]).run(false, null);
                    return true;
                }
            });
            Menu menu = popupMenu.getMenu();
            EBDic.setIconEnable(menu, true);

            int num = tool_bar_button.size() - count_buttons;
            menu.clear();
            for (int i = 0; i < num; i++) {
                int click_index = tool_bar_button.get(i + count_buttons);
                menu.add(0, i, 0, getString((Integer) toolbar_map_array[click_index][2])).setIcon(
                        (Integer) toolbar_map_array[click_index][1]);
            }
            return popupMenu;
        } else {
            // Without PopupMenu, the overflow entries are shown as a single-choice list that
            // closes as soon as a row is picked, before the action runs.
            int num = tool_bar_button.size() - count_buttons;
            String[] options = new String[num];
            for (int i = 0; i < num; i++) {
                int click_index = tool_bar_button.get(i + count_buttons);
                options[i] = getString((Integer) toolbar_map_array[click_index][2]);
            }

            return new AlertDialog.Builder(IWebHttpServer.this)
                    .setSingleChoiceItems(options, -1, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            int click_index = tool_bar_button.get(count_buttons + which);
                            ((OnEBDicToolBarListener) toolbar_map_array[click_index][0]).run(false, null);
                        }
                    }).setNegativeButton(R.string.cancel, new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }
    }

    void ShowToolBarLongClickSettingsDialog(int status_mode, int pos, boolean bRightTool) {
        Object toolbar_map_array[][] = toolbar_search_map_array;
        List<Integer> tool_bar_long_click_button = search_tool_bar_long_click_button;
        if (bRightTool)
            tool_bar_long_click_button = search_rtool_bar_long_click_button;

        if (status_mode == 1) {
            toolbar_map_array = toolbar_notebook_map_array;
            if (bRightTool)
                tool_bar_long_click_button = notebook_rtool_bar_long_click_button;
            else
                tool_bar_long_click_button = notebook_tool_bar_long_click_button;
        }
        int value = tool_bar_long_click_button.get(pos);

        // Item 0 of the dialog is the "no" choice, so a stored value of -1 (no action) selects
        // item 0 and map entry k selects item k + 1.
        int option_index = -1;
        if (pos >= toolbar_map_array.length)
            option_index = -1;
        else
            option_index = value + 1;
        String[] items = new String[toolbar_map_array.length + 1];
        items[0] = getString(R.string.no);
        for (int i = 0; i < toolbar_map_array.length; i++) {
            items[i + 1] = getString((Integer) toolbar_map_array[i][2]);
        }

        Dialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.gesture_toolbar_settings_long_click)
                .setSingleChoiceItems(items, option_index,
                        new DialogToolBarLongClickSettingsHandler(status_mode, pos, bRightTool))
                .setNegativeButton(R.string.cancel, new DialogButtonClickHandler()).create();
        // important that floating layer
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();

        // The selected row is only centred when a choice is checked.
        if (option_index >= 0) {
            EBDic.centerAlterDialogSeletedItem(dialog, null, option_index, items.length, -1);
        }
    }

    void restoreToolBar() {
        // Main bars fall back to the stored defaults; the right toolbars fall back to an empty
        // string. The professional build uses its own search long-click default.
        getToolBarKey("capture_search_tool_bar_button", tool_bar_search_default, 0, false);
        getToolBarKey("capture_notebook_tool_bar_button", tool_bar_notebook_default, 1, false);

        if (EBDic.PROFESSION_VERSION)
            getToolBarLongClickKey("capture_search_tool_bar_long_click_button",
                    tool_bar_search_long_key_pro_default, 0, false);
        else
            getToolBarLongClickKey("capture_search_tool_bar_long_click_button",
                    tool_bar_search_long_key_default, 0, false);
        getToolBarLongClickKey("capture_notebook_tool_bar_long_click_button",
                tool_bar_notebook_long_key_default, 1, false);

        getToolBarKey("capture_search_rtool_bar_button", "", 0, true);
        getToolBarKey("capture_notebook_rtool_bar_button", "", 1, true);
        getToolBarLongClickKey("capture_search_rtool_bar_long_click_button", "", 0, true);
        getToolBarLongClickKey("capture_notebook_rtool_bar_long_click_button", "", 1, true);
    }

/**
 * Floating capture window service; the static fields below outlive any single instance and keep
 * list and toolbar state between uses.
 */


	public static boolean send_show_row_id_level_up = false;
	
	
	String[] cur_list = null;
	
	
	public static int list_view_appearance = 0;
	boolean isCaptureViewNote = false;

	public ArrayList<CaptureDicNameIndex> capture_dic_name_index = null;
	boolean use_multple_list = true;
	
	
	/**
	 * Sends every touch on a word list to mViewListGroup so it can decide between scrolling inside
	 * the list and swiping between pages.
	 */
	private class ListViewTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return mViewListGroup.onTouchEvent(event, v);
		}

	}
	
	
	
	/**
	 * Deletes every stored toolbar key (left and right, search and notebook, buttons, selections
	 * and long-click maps), so later reads fall back to their defaults.
	 */
	void resetToolBar(boolean bUpdateUI){
		if (mDbPreferenceHelper != null) {
			String key = "capture_search_tool_bar_button";
			mDbPreferenceHelper.removeKey(key);
			mDbPreferenceHelper.removeKey(key+"_select");
			
			key = "capture_notebook_tool_bar_button";
			mDbPreferenceHelper.removeKey(key);
			mDbPreferenceHelper.removeKey(key+"_select");
			
			mDbPreferenceHelper.removeKey("capture_search_tool_bar_long_click_button");
			mDbPreferenceHelper.removeKey("capture_notebook_tool_bar_long_click_button");
			
			
			//right
			key = "capture_search_rtool_bar_button";
			mDbPreferenceHelper.removeKey(key);
			mDbPreferenceHelper.removeKey(key+"_select");
			
			key = "capture_notebook_rtool_bar_button";
			mDbPreferenceHelper.removeKey(key);
			mDbPreferenceHelper.removeKey(key+"_select");
			
			mDbPreferenceHelper.removeKey("capture_search_rtool_bar_long_click_button");
			mDbPreferenceHelper.removeKey("capture_notebook_rtool_bar_long_click_button");
			
			// The toolbars are rebuilt from the defaults only when asked; otherwise the cleared
			// keys take effect on the next load.
			if (bUpdateUI == true) {
				restoreToolBar();
				updateToolBar();
				updateRToolBar();
			}
		}
		
	}
	
	/**
	 * Stores the whole ordered button list and its selections as two parallel comma lists, and
	 * rebuilds the in-memory list from the selected entries only.
	 */
	void setToolBarKey(String key,int status_mode,ArrayList<Integer> list_Indexes,ArrayList<Boolean> list_selections,
			boolean bRightTool){
		if (mDbPreferenceHelper != null) {
			// status_mode 1 picks the notebook lists; any other value picks the search lists.
			List<Integer> tool_bar_button = search_rtool_bar_button;
			if(bRightTool){
				tool_bar_button  = search_rtool_bar_button;
				if(status_mode==1)
					tool_bar_button = notebook_rtool_bar_button;
			}
			else{
				tool_bar_button = search_tool_bar_button;
				if(status_mode==1)
					tool_bar_button = notebook_tool_bar_button;
			}
			
			tool_bar_button.clear();
			for (int i = 0; i < list_selections.size(); i++) {
				if (list_selections.get(i).booleanValue())
					tool_bar_button.add(list_Indexes.get(i));
			}
			// Example: indexes [2,0,1] with selections [true,false,true] are stored as "2,0,1" and
			// "true,false,true", and the button list becomes [2,1].
			String indexs_string = "";
			for (int i = 0; i < list_Indexes.size(); i++) {
				if (i > 0)
					indexs_string += "," + list_Indexes.get(i);
				else
					indexs_string += list_Indexes.get(i);
			}
			
			String selection_string = "";
			for (int i = 0; i < list_selections.size(); i++) {
				String value = "false";
				if(list_selections.get(i).booleanValue())
					value = "true";
				
				if (i > 0)
					selection_string += "," + value;
				else
					selection_string += value;
			}
			
			mDbPreferenceHelper.setKey(key, indexs_string);
			mDbPreferenceHelper.setKey(key + "_select", selection_string);
			// mToolBar and mRToolBar are indexed by status_mode, so status_mode must be a valid
			// index into them.
			if(bRightTool){
				if (mRToolBar[status_mode] != null)
					updateRToolBar(mRToolBar[status_mode],status_mode);
			}
			else{
				if (mToolBar[status_mode] != null)
					updateToolBar(mToolBar[status_mode],status_mode);
			}
				
			
		}
	}
	
	/**
	 * Reads back what setToolBarKey stored. An entry is kept only when its selection is "true" and
	 * its index parses to a value in [0, map_array.length).
	 */
	void getToolBarKey(String key,String key_default,int status_mode,boolean bRightTool){
		List<Integer> tool_bar_button = search_tool_bar_button;
		Object[][] map_array = toolbar_search_map_array;
		if(bRightTool){
			tool_bar_button = search_rtool_bar_button;
		}
		
		if (status_mode == 1) {
			if(bRightTool){
				tool_bar_button = notebook_rtool_bar_button;
			}else{
				tool_bar_button = notebook_tool_bar_button;
			}
			
			map_array = toolbar_notebook_map_array;
		}
		
		String _selctions = "";
		String selctions_default = "";
		String _indexs = key_default;
		// With no stored selections, every default index counts as selected: key_default "0,1,2"
		// gives "true,true,true".
		if(key_default.length()>0){
			String[] tt = key_default.split(",");
			for(int i=0;i< tt.length;i++){
				if (i > 0)
					selctions_default += ",true";
				else
					selctions_default += "true";
			}
		}
			
		
		
		if (mDbPreferenceHelper != null){
			_indexs = mDbPreferenceHelper.getKey(key, key_default);
			_selctions = mDbPreferenceHelper.getKey(key + "_select",selctions_default);
		}else
			_selctions = selctions_default;
			
		// Empty strings are skipped because splitting "" gives one empty element rather than none.
		String[] selctions = new String[0];
		if(_selctions.length()>0)
			selctions = _selctions.split(",");
		
		String[] indexs = new String[0];
		if(_indexs.length()>0)
			indexs = _indexs.split(",");
		
		tool_bar_button.clear();
		
		// Only the first map_array.length entries are read, and an entry needs both an index and a
		// selection to be kept.
		for(int i=0;i<map_array.length;i++){
			if((i<selctions.length)&&(i<indexs.length)){
				if(Boolean.parseBoolean(selctions[i])){
					int value = EBDic.getInteger(indexs[i],-1);
					if(value>=0&&value< map_array.length)
						tool_bar_button.add(value);
				}
			}
		}
		
		
	}
	
	/**
	 * Stores the long-click list in its current order, including -1 fillers, as one comma list.
	 */
	void setToolBarLongClickKey(String key,int status_mode,boolean bRightTool){
		List<Integer> tool_bar_button = search_tool_bar_long_click_button;
		if(bRightTool){
			tool_bar_button = search_rtool_bar_long_click_button;
		}
		
		if (status_mode == 1) {
			if(bRightTool){
				tool_bar_button = notebook_rtool_bar_long_click_button;
			}else{
				tool_bar_button = notebook_tool_bar_long_click_button;
			}
		}
		
		
		String value = "";
		for(int i=0;i<tool_bar_button.size();i++){
			if (i > 0)
				value += "," + tool_bar_button.get(i);
			else
				value += tool_bar_button.get(i);
		}
		
		mDbPreferenceHelper.setKey(key, value);
	}
	
	/**
	 * Loads the long-click list and pads it with -1 up to map_array.length, so each slot can be
	 * looked up by position.
	 */
	void getToolBarLongClickKey(String key,String key_default,int status_mode,boolean bRightTool){
		String values = key_default;
		if (mDbPreferenceHelper != null)
			values = mDbPreferenceHelper.getKey(key, key_default);
		
		String[] keys = values.split(",");
		List<Integer> tool_bar_button = search_tool_bar_long_click_button;
		Object[][] map_array= toolbar_search_map_array;
		if(bRightTool){
			tool_bar_button = search_rtool_bar_long_click_button;
		}
		
		if (status_mode == 1) {
			if(bRightTool){
				tool_bar_button = notebook_rtool_bar_long_click_button;
			}else{
				tool_bar_button = notebook_tool_bar_long_click_button;
			}
			
			map_array = toolbar_notebook_map_array;
		}
		
		
		
		
		tool_bar_button.clear();
		// Empty items are skipped, stored values past map_array.length are dropped, and an item
		// getInteger cannot read is kept as -1.
		for(int i=0;(i<keys.length)&&(tool_bar_button.size()<map_array.length);i++){
			if(keys[i].length()>0){
				int value = EBDic.getInteger(keys[i],-1);
				tool_bar_button.add(value);
			}
		}
		
		// Example: map length 5 and stored "3,1" give [3,1,-1,-1,-1].
		int count = map_array.length-tool_bar_button.size();
		if(count>0){
			for(int i=0;i<count;i++){
				tool_bar_button.add(-1);
			}
		}
	
		
	}
	
	
	
	
	
	void setFullContent(boolean value){
        // Only the full-screen list mode swaps in the content view; in any other mode this call
        // changes nothing.
        if(use_full_capture_screen_list){
        	relativeContentContain.setVisibility(View.VISIBLE);
        	setContentRequestFocus();
			mListRelativeContent.setVisibility(View.GONE);
            if(!isCaptureViewNote){
                if(EBDicCaptureSettings.context_swipe_gesture==1)
                    mPageIndicator.setVisibility(View.VISIBLE);
            }

            mLineView5.setVisibility(View.GONE);
            if(webBackwardBtn!= null)
                webBackwardBtn.setVisibility(View.VISIBLE);
            if(listRightarrow != null)
            	listRightarrow.setVisibility(View.GONE);
        }
	}
	
	
	/**
	 * Returns the static state to its start values, because statics keep their values across
	 * service instances.
	 */
	void reSetService(){
		send_show_row_id_level_up = false;
		cur_from_note = false;
		ScrollView_yPos = -1;
		ScrollView_xPos = -1;
	}




	/**
	 * Keeps mDictListView pointing at the list on the screen just scrolled to.
	 */
	@Override
	public void callback(int currentIndex) {
		mDictListView = (ListView) mViewListGroup.getCurrentView();

	}


	/**
	 * value -1 switches between appearance 0 and 1; any other value is used as given and must
	 * index R.array.settings_list_appearance.
	 */
	void toggleListAppearance(int value,final boolean showToast) {
		int temp_list_view_appearance = list_view_appearance;
		if(value==-1){
			if (list_view_appearance == 0)
				list_view_appearance = 1;
			else
				list_view_appearance = 0;
		}else{
			list_view_appearance = value;
		}
		
		String[] appearances = getResources().getStringArray(R.array.settings_list_appearance);
		
		pre.edit()
				.putString("capture_list_appearance",appearances[list_view_appearance])
				.commit();
		
		// The lists are rebuilt only when there are results and dictionary ranges; the chosen
		// appearance is saved either way.
		if (cur_list != null && cur_list.length > 0 && capture_dic_name_index.size() > 0) {
			boolean executeToggle = true;
			if (isCaptureViewNote)
				executeToggle = false;

			if (executeToggle == true) {
				// Going from the single combined list (type 0) to one page per dictionary (type
				// 1).
				if (mViewListGroup.getType() == 0 && list_view_appearance == 1) {
					int current_pos = mDictListView.getCheckedItemPosition();

					int cur_dic_index = 0;
					int cur_dic_offset = 0;
					// Finds the dictionary that holds the checked row. With starts 0,10,25 and row
					// 12, this gives dictionary 1 at offset 2.
					if (current_pos >= 0) {
						for (int i = 1; i <= capture_dic_name_index.size(); i++) {
							if (i == capture_dic_name_index.size()
									|| current_pos < capture_dic_name_index.get(i).list_index) {
								cur_dic_index = i - 1;
								cur_dic_offset = current_pos - capture_dic_name_index.get(i - 1).list_index;
								break;
							}
						}
					}

					int start_index = 0;
					int end_index = -1;
					String[] cs = cur_list;

					// The first page gets only the first dictionary's slice of cur_list; with one
					// dictionary it shows the whole list.
					if (capture_dic_name_index.size() > 1) {
						end_index = capture_dic_name_index.get(1).list_index;
					}

					if (end_index >= 0) {
						cs = new String[end_index - start_index];
						for (int i = 0; i < end_index - start_index; i++) {
							cs[i] = cur_list[i];
						}
					}

					int vi = 0;

					Adapter adapter = ((ListView) mViewListGroup.getView(vi)).getAdapter();

					if (adapter != null && adapter instanceof EBDic.SearchListAdapter) {
						((EBDic.SearchListAdapter) adapter).setObjects(cs);
						((EBDic.SearchListAdapter) adapter).setListIndex(vi);
						((EBDic.SearchListAdapter) adapter).notifyDataSetChanged();
						final int _vi = vi;
						mhandler.post(new Runnable() {

							@Override
							public void run() {
								((ListView) mViewListGroup.getView(_vi)).setSelection(0);

							}
						});

					} else {
						EBDic.SearchListAdapter<String> _adapter = new EBDic.SearchListAdapter<String>(this, R.layout.match_list_item,
								cs, vi).setListIndex(vi).setMainList(true);
						_adapter.service = true;
						((ListView) mViewListGroup.getView(vi)).setAdapter(_adapter);
					}

					vi = capture_dic_name_index.size();
					pageControl.setCount(vi);
					mViewListGroup.setScreenMaxCount(vi);
					pageControl.generatePageControl(0);
					mViewListGroup.setType(1);

					mViewListGroup.resetScreen();

					showAllRunnable.run();

					final int _cur_dics_index = cur_dic_index;
					final int _cur_pos_offset = cur_dic_offset;
					// Posted so the page change and row check run after resetScreen and the new
					// adapters have been laid out.
					mhandler.post(new Runnable() {

						@Override
						public void run() {

							if (_cur_dics_index >= 0 && _cur_dics_index < mViewListGroup.getScreenMaxCount()) {
								mViewListGroup.gotoScreen(_cur_dics_index);

								int item_index = _cur_pos_offset >= 0 ? _cur_pos_offset : 0;
								mDictListView.setItemChecked(item_index, true);
								mDictListView.setSelection(item_index);
							}

						}
					});
				} else {
					// Going back to one list: the combined row is the current dictionary's start
					// plus its checked row, or plus 0 when none is checked. Example: start 10 and
					// row 2 give 12.
					int current_pos = capture_dic_name_index.get(mViewListGroup.getCurrentIndex()).list_index;
					int pos = mDictListView.getCheckedItemPosition();
					pos = pos >= 0 ? pos : 0;

					current_pos += pos;

					pageControl.setCount(1);
					mViewListGroup.setScreenMaxCount(1);
					pageControl.generatePageControl(0);
					mViewListGroup.setType(0);

					mViewListGroup.resetScreen();

					if (cur_list != null) {
						EBDic.SearchListAdapter<String> _adapter = new EBDic.SearchListAdapter<String>(this,
								R.layout.match_list_item, cur_list);
						_adapter.setMainList(true);
						_adapter.service = true;
						mDictListView.setAdapter(_adapter);
					} else
						mDictListView.setAdapter(null);

					final int _current_pos = current_pos;
					mhandler.post(new Runnable() {
						@Override
						public void run() {
							if (_current_pos >= 0) {
								int item_index = _current_pos >= 0? _current_pos:0;
								mDictListView.setItemChecked(item_index, true);
								mDictListView.setSelection(item_index);
							}
						}
					});

				}
			}
			// The window layout is refreshed only when the appearance really changed.
			if (temp_list_view_appearance != list_view_appearance) {
				mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
			}

			if (showToast && temp_list_view_appearance != list_view_appearance) {
				String[] searchListAppearance = getResources().getStringArray(R.array.list_appearance);
				Toast.makeText(this, searchListAppearance[list_view_appearance], Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Opens an entry on the current dictionary page by sending a click with null views and id
	 * -101. With jump-to-hit on, it opens the row of the tracked word instead of row 0.
	 */
	void DicGoToCurrentIndexListEBPosition(int type,boolean jumpHit){
		
		final int start_dic_index = mViewListGroup.getCurrentIndex();
		final CaptureDicNameIndex di = capture_dic_name_index.get(start_dic_index);
		int list_index = di.list_index;
		
		// di.index must hold at least three values, or these reads throw.
		final int[] value = di.index;
		final int first_index = value[0];
		final int  second_index = value[1];
		final int third_index = value[2];
		
		if(EBDicMoreSettings.more_settings_jump_hit && jumpHit){
			String c_word = null;
			// Type 2 uses the second tracked word and clears the first; types below 2 prefer the
			// first word and fall back to the second.
			if(type==2 && track_search_item_click[1]!=null && track_search_item_click[1].length()>0){
				c_word = track_search_item_click[1];
				track_search_item_click[0]=null;
			}else
			if(type<2 && track_search_item_click[0]!=null && track_search_item_click[0].length()>0){
				c_word = track_search_item_click[0];
			}else if(type<2 && track_search_item_click[1]!=null && track_search_item_click[1].length()>0){
				c_word = track_search_item_click[1];
			}
			
			if(c_word!=null){
				int jump_list_index = jumpToListItem(start_dic_index,c_word);
			
				// The click takes a row inside the page, so the dictionary's start row is
				// subtracted from the combined position.
				int pos = jump_list_index - capture_dic_name_index.get(start_dic_index).list_index;
				wordlistListerner.onItemClick(null, null, pos, -101);
			}else{
				wordlistListerner.onItemClick(null, null, 0, -101);
			}
		}else{
			wordlistListerner.onItemClick(null, null, 0, -101);
		}
	}
	
	
	
	
	
	
	void initMyViewGroup(){
		
		// Multi-list mode builds one list per dictionary plus one more; otherwise a single list is
		// built.
		int list_num = dictionary_count;
		if(!use_multple_list){
			list_num = 1;
		}else{
			list_num = list_num + 1;
		}

		
		mWordListViews = new ListView[list_num];
		mViewListGroup.setOnItemListener(wordlistLongClickListerner, wordlistListerner);
		mViewListGroup.setDoubleTapListener(doubleTapListListener);
		mViewListGroup.setGoToCurrentIndexPageListener(gotoCurrentIndexPage);
		mViewListGroup.setPageChangeListener(myViewGroupPageChangeListener);
		mViewListGroup.setSingleTapListener(singleTapListener);
		mViewListGroup.setScrollListener(scrollListListener);
		mViewListGroup.setDownListener(listDownListener);
		mViewListGroup.setScrollToRightListener(scrollToRightListener);
		
		
		
		ListViewTouchListener lvTouchListener = new ListViewTouchListener();

		for (int i = 0; i < list_num; i++) {
			mWordListViews[i] = new ListView(this);
			mWordListViews[i].setCacheColorHint(0);
			mWordListViews[i].setDivider(null);
			mWordListViews[i].setSelector(android.R.drawable.list_selector_background);

			// Fast scroll is enabled only on API 11 and above.
			if (Build.VERSION.SDK_INT >= 11)
				mWordListViews[i].setFastScrollEnabled(true);
			mWordListViews[i].setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mWordListViews[i].setItemsCanFocus(true);
			mWordListViews[i].setOnItemLongClickListener(wordlistLongClickListerner);

			mViewListGroup.addView(mWordListViews[i]);
			mWordListViews[i].setOnTouchListener(lvTouchListener);
		}



		// The first list is the starting current list until callback changes it.
		mDictListView = mWordListViews[0];


		pageControl = (PageControlView) mCaptureWindowLayout.findViewById(R.id.pageControl);
		pageControl.setPageChangeListener(pageControlPageChangeListener);
		// Starts with one page, matching the single list mode.
		pageControl.setCount(1); 
		mViewListGroup.setScreenMaxCount(1);
		pageControl.generatePageControl(0);
		mViewListGroup.setPageControl(pageControl);
		pageControl.setViewGroup(mViewListGroup);		
		mViewListGroup.addScrollToScreenCallback(pageControl);
		mViewListGroup.addScrollToScreenCallback(this);
		
		// The page control is as tall as the left-arrow drawable, so the arrows fit without
		// scaling.
		pageControl.getLayoutParams().height = getResources().getDrawable(R.drawable.left_dic).getIntrinsicHeight();
		pageControl.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
		pageControl.setRightArrowImage(R.drawable.capture_right_dic, false);
		pageControl.setLeftArrowImage(R.drawable.capture_left_dic, false);

	}


	
	
	
	
	
	
	
	// Binary search for the dictionary whose list range holds the given position.
	int getDicIndexformSingleList(int position) {
	
		// list_index values must rise with the dictionary order for this search to work. Example:
		// with starts 0,10,25, position 12 gives 1 and position 30 gives 2.
		int low = 0;
		int total = capture_dic_name_index.size() - 1;
		int high = total;
		int index = -1; // not in list
		// Row 0 always belongs to the first dictionary.
		if (position == 0)
			return 0;

		while (low <= high) {
			int mid = (low + high) / 2;
			CaptureDicNameIndex di = capture_dic_name_index.get(mid);
			int next_di_index = -1;
			
			// The last dictionary has no next start, so its range runs to the end of the list.
			if(mid<total)
				next_di_index = capture_dic_name_index.get(mid+1).list_index;

			if (position < di.list_index) {
				high = mid - 1;
			} else if (position > di.list_index && next_di_index!= -1 && position >= next_di_index) {
				low = mid + 1;
			} else if (position >= di.list_index && (next_di_index== -1 || position < next_di_index)) {
				index = mid;
				break;
			}
		}
		
	
		CaptureDicNameIndex index_info = capture_dic_name_index.get(index);
		
		if (index < total ) {
			CaptureDicNameIndex next_dd = capture_dic_name_index.get(index+1);
			int next_list_index = next_dd.list_index;
	
		}
	
		return index;
	}
	
	
	public static int fontSize=16;
	public static int BackgroundColor=1;//0 is black , 1 is white;
	public static int max_img_width = 0;
	public static boolean use_indicator = true;

	public static int WEBVIEW_PAGER_NUM = 3;
	
	
	
	void setPagerPosition(int position){
		int list_position = position;
		
		// Either the viewpager is off while the indicator is on, or swiping is off while the
		// indicator is visible with more than one dictionary; in both cases only the indicator tab
		// is moved.
		if(use_viewpager ==false && use_indicator ==true || (
				use_indicator == true  && EBDicCaptureSettings.context_swipe_gesture == 0
				&& mPageIndicator.getVisibility() == View.VISIBLE 
				&& capture_dic_name_index.size() >1) ){
			//only the indicator follows the list position

			if(!isCaptureViewNote){
				getMultipleListPostion(position);
				if( mViewListGroup.getType() != 0 ){
					mPageIndicator.setCurrentTabItem( mViewListGroup.getCurrentIndex() );
				}else{
					mPageIndicator.setCurrentTabItem( getDicIndexformSingleList(position) );
				}
			}
		}else if( EBDicCaptureSettings.context_swipe_gesture != 0){
			//dic list and dic list item context 
			if(use_multple_list){
				// In multiple-list mode, position is changed to a position within the current
				// list; list_position keeps the original for the single-list lookup.
				position = getMultipleListPostion(position);
			}	
			
			if(EBDicCaptureSettings.context_swipe_gesture == 1){//dict list
				if( mViewListGroup.getType() == 0 ){
					int _index=getDicIndexformSingleList(list_position);
				
					setPagerIndex(_index);
				}else{
					setPagerIndex( mViewListGroup.getCurrentIndex() );
				}						
			}else if(EBDicCaptureSettings.context_swipe_gesture == 2 ){//dic list item
				setPagerIndex(position);
			}			
		}	
	}
	
	
	void setPagerIndex(int index){
		if(use_viewpager==true && EBDicCaptureSettings.context_swipe_gesture != 0){
			
			// Views are recycled by position modulo WEBVIEW_PAGER_NUM, so with 3 views pages 0, 3
			// and 6 share mWebviews[0]; index must be non-negative or the modulo goes negative and
			// the array access throws.
			mDictContentView = mWebviews[index%WEBVIEW_PAGER_NUM];
			// Clearing update_pager_selected marks the coming onPageSelected as a code-driven
			// move, so it only records the position and does not load the next or previous entry.
			if(contentViewpager.getCurrentItem()!=index)
				update_pager_selected = false;
			// With prevent_pager_flash set, the pager is moved only when the target view is
			// detached; an attached view is already showing, and moving to it again would redraw
			// it.
			if(prevent_pager_flash == false || mDictContentView.getParent() == null){
				contentViewpager.setCurrentItem( index, false);
			}
				
			if(EBDic.use_page_indicator_pre_set==true){
				mPageIndicator.setCurrentTabItem(index);
			}
			
			// virtual_index records the logical page a recycled view is currently showing.
			mDictContentView.virtual_index = index;
			setContentRequestFocus();//for tools
		}													
	}
	
	public WebView[] getViewPagerWebViews(){
		return mWebviews;
	}

	void swapWebView(int from,int to){
		if(use_viewpager==false)
			return ;
	}
	
	boolean setupIndicators(int index,int pager_size) {
		boolean result=false;
		if(!isCaptureViewNote && capture_dic_name_index.size() > 1){
			result = true;
			mPageIndicator.setViewPager(null);
			mPageIndicator.setPageAdapter( new MyViewPagerAdapter(null,pager_size) );
			mPageIndicator.setOnPageChangeListener(null);
			mPageIndicator.setVisibility(View.VISIBLE);
			if(index >= 0)
				mPageIndicator.setCurrentTabItem(index);
		}else{
			mPageIndicator.setViewPager(null);
			mPageIndicator.setVisibility(View.GONE);
		}

		return result;
	}
	
	

	
	void setupViewPager(int pager_size) {
		if(use_viewpager == true )
			setupViewPager(pager_size,0);
	}
	
	
	void setupViewPager(int pager_size,int pos) {
		if(use_viewpager==false )
			return ;
		// An adapter needs at least one page, so zero or negative sizes become 1.
		if(pager_size <=0 )
			pager_size =1;

		// The adapter is replaced only when the page count changes, so pages already loaded are
		// not rebuilt without cause.
		if(contentViewpager.getAdapter() == null || 
				contentViewpager.getAdapter().getCount() != pager_size ){

			contentViewpager.setAdapter( new MyViewPagerAdapter( mWebviews,pager_size ) );
		}

		// In dictionary-swipe mode (gesture 1) the indicator gets its own adapter sized to the
		// dictionary count and is not tied to the pager.
		if(use_indicator == true && isCaptureViewNote == false 
				&& EBDicCaptureSettings.context_swipe_gesture !=1 
				&& capture_dic_name_index.size() > 1 ){
			
			
			setupIndicators(0,capture_dic_name_index.size());
			
			
		}else if(isCaptureViewNote == false && use_indicator == true && capture_dic_name_index.size() > 1){
			
			mPageIndicator.setViewPager( contentViewpager,false);
			mPageIndicator.setOnPageChangeListener(mViewPagerListener);
			mPageIndicator.setVisibility(View.VISIBLE);
			if(contentViewpager != null)
				mPageIndicator.setCurrentTabItem( contentViewpager.getCurrentItem() );
		}else{
			mPageIndicator.setViewPager( null);
			mPageIndicator.setVisibility(View.GONE);
		}
		
		// Set to true before the position change so the page selection triggered below is treated
		// as settled.
		update_pager_selected = true;
	
		view_pager_cur_pos = pos;
		
		// Same modulo mapping as setPagerIndex: pos 4 with 3 views selects mWebviews[1].
		mDictContentView = mWebviews[pos%WEBVIEW_PAGER_NUM];
		
		
		if(prevent_pager_flash == false){
			contentViewpager.setCurrentItem( pos, false);
		}
		// This unconditional call repeats the guarded one above, so the pager always ends at pos
		// whatever prevent_pager_flash holds.
		contentViewpager.setCurrentItem( pos, false);
		mDictContentView.virtual_index = pos;
	}
	
	
	
	void clearViewPager(boolean bAll) {	
		
		if(use_viewpager==false || mWebviews == null	)
			return ;
	
		int i=0;
		for(i=0;i<WEBVIEW_PAGER_NUM;i++){
			// The current content view is never cleared; when bAll is true every view is skipped,
			// so nothing is blanked.
			if(mWebviews[i] != null && mWebviews[i] != mDictContentView){
				if(bAll==true){
					continue;
				}
				mWebviews[i].stopLoading();
				mWebviews[i].loadUrl("about:blank");
			}
		}
		
	}
	
	
	void initViewPager(int ignore_index){
		
		contentViewpager = new ViewPager(this);
		contentViewpager.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		relativeContent.addView(contentViewpager, 0);
		
		mViewPagerListener = new ViewPager.OnPageChangeListener(){

			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			@Override
			public void onPageSelected(int position) {
				// Reselecting the current page, or a position past the end of the dictionary or
				// item list, only stores the position and loads nothing.
				if(	view_pager_cur_pos == position	){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;
				}
				
				if(EBDicCaptureSettings.context_swipe_gesture == 0){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;
				}
				
				if(EBDicCaptureSettings.context_swipe_gesture == 1 && capture_dic_name_index.size() <= position){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;						
				}else if( EBDicCaptureSettings.context_swipe_gesture == 2 && (cur_list == null || cur_list.length <= position) ){
					update_pager_selected = true;
					view_pager_cur_pos = position;
					return ;
				}
				
				// old_pos is read before view_pager_cur_pos is overwritten; the comparison below
				// uses it to decide whether the swipe went forward or back.
				int old_pos=view_pager_cur_pos;
				
				view_pager_cur_pos = position;
				mDictContentView = mWebviews[position%WEBVIEW_PAGER_NUM];
				mDictContentView.virtual_index = position;
				if(update_pager_selected == false ){
					//page was set from code, not by a swipe
					update_pager_selected = true;
					return ;
				}
				
				// bShowloadding stays true only when the move succeeds; next_prev_dic returns 0 on
				// success, while nextListItem and prevListItem return true.
				bShowloadding = true;
				if(EBDicCaptureSettings.context_swipe_gesture == 1){
					int res;
					if(position > old_pos){
						res=next_prev_dic(true);
					}else{
						res=next_prev_dic(false);
					}
					
					if(res != 0){
						bShowloadding = false;
					}else{
						setPagerMessage();
					}
				}else{
					boolean resb;
					if(position > old_pos){
						resb=nextListItem(true);
					}else{
						resb=prevListItem(true);
					}
					
					if(resb == false){
						bShowloadding = false;
					}else{
						setPagerMessage();
					}
				}
			}};
			contentViewpager.setOnPageChangeListener(mViewPagerListener);
			
			mPageIndicator.setFontSize(EBDicCaptureSettings.indicatorFontSize);
			mPageIndicator.setOnPageChangeListener(mViewPagerListener);
			mPageIndicator.setOnTabSelectedListener(pageIndicatorTabListener);
	        mPageIndicator.setOnTabLongClickListener(pageIndicatorTabLongClickListener);

	       
			// The slot equal to ignore_index is left null so the caller can put an existing view
			// there; updateWebView passes 0 and then fills mWebviews[0] itself.
			mWebviews = new CaptureWebView[WEBVIEW_PAGER_NUM];
			for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
				if(ignore_index == i){
					continue;
				}
				mWebviews[i] = new CaptureWebView(this);
				mWebviews[i].id = i;
				mWebviews[i].setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				intWebViewListener(mWebviews[i]);
			}
			
			// Only a fresh start (ignore_index -1) sets up the adapter here; updateWebView calls
			// setupViewPager once its own view is in place.
			if(ignore_index == -1)
				setupViewPager(1);
			
	}
	
	boolean isShowPagerMessage(){
		return (use_indicator == false && use_full_capture_screen_list == true  );
	}
	int[] parseItemContent(String content){		
		String[] p=null;
		
		//list items end with a "<ref x:y:z>" tag
		Pattern pa = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
		Matcher	m=pa.matcher(content);
		if(m.find()){
			p=  m.group(1).split(":");
		}
		// Returns null when no tag is found; a field larger than int range makes parseInt throw.
		return p == null ? null : new int[]{Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])};
	}
	
	String getCurrentItemContent(){
		if(mDictListView == null || mDictListView.getAdapter() == null)
			return null;
		EBDic.SearchListAdapter adapter=(EBDic.SearchListAdapter)mDictListView.getAdapter();
		int current_pos=mDictListView.getCheckedItemPosition();
		if(current_pos<0)
			return null;
		
		return (String) adapter.getItem(current_pos);
	}
	
	void initPagerMessage(){
		mPagerMessage= new TextView(this);

		mPagerMessage.setBackgroundColor(0xFFCFDDF0);
		mPagerMessage.setTextColor(0xFF003030);
		

		mPagerMessage.setSingleLine(true);
		mPagerMessage.setEllipsize(TextUtils.TruncateAt.END);   
		mPagerMessage.setPadding(0, 0, 0, 0);  
		
		
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
	                                                                      ViewGroup.LayoutParams.WRAP_CONTENT);
	    int margin=dp2px(1.5f);
	    lp.setMargins(margin, margin, margin, margin);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        
        relativeContent.addView(mPagerMessage,lp);
        mPagerMessage.setVisibility(View.GONE);
        
	}
	

	
	 void setPagerMessage(){
		
		if(mPagerMessage == null || isShowPagerMessage() == false)
			return ;
       String content=getCurrentItemContent();
       if(content == null)
    	   return ;
       
       int[] value=parseItemContent(content);
       if(value==null){
    	   if(status == 1)
    		   setPagerMessage(getString(R.string.web_search));
    	   return ;
       }
       
       String msg=null;
       
       // The third field is the book index and the first is the page; book -1 with page -4, -3 or
       // -2 selects a built-in title, any other pair leaves msg null.
       int book_index = value[2];
       int page=value[0];
        
        if( book_index >=0 ){
        	msg = EBDic.dicInfos[book_index].name;
        }else if(book_index ==-1 && page==-4){
        	
        	msg = getString(R.string.web_search);
        }else if(book_index ==-1 && page==-3){
        	msg = getString(R.string.search_word);
        }else if(book_index ==-1 && page==-2){
        	msg = getString(R.string.custom_word_title);
        }  

        setPagerMessage(getDicSearchInfo(false)+msg); 
        
	}
	 
	
	 void setPagerMessage(String msg){
			if(mPagerMessage == null || isShowPagerMessage() == false)
				return ;
							
			
			double msgfontSize= EBDicSettings.fontSize;
			double capture_font_scale;
			if(EBDicCaptureSettings.capture_context_font_size != 0){//changed
				// Each font step scales the size by DIC_FONT_SIZE_STEP percent; for example with
				// step 10 and setting 2, the scale is (2*10+100)/100 = 1.2, so 16 becomes 19.2.
				capture_font_scale = (((double)EBDicCaptureSettings.capture_context_font_size * EBDic.DIC_FONT_SIZE_STEP) + 100) / 100;
				msgfontSize *= capture_font_scale;
			}
			
	        // Any running fade and any pending hide are cancelled first, so a new message is not
	        // hidden by an older timer.
	        mPagerMessage.clearAnimation();
	        mhandler.removeCallbacks(stopPagerMessageTimer);
	        
	        mPagerMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)msgfontSize); 
	        
			// The left padding grows with the text size: 6 px at size 16, 12 px at size 32.
			mPagerMessage.setPadding((int)(6*msgfontSize/16), 0, 0, 0); 	        
	        
	        mPagerMessage.setText(msg);
	        mPagerMessage.setVisibility(View.VISIBLE);
	        
	    }
	 
//animation
	 private void fadePagerMessageBar(final View view){
			if(view==null)
				return ;	
			// Below Honeycomb, or when fading is off, the bar is hidden at once instead of
			// animated.
			if(use_pager_messager_fade == false || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){//3.0
				
				view.setVisibility(View.GONE);
			}else{
				
				final  float toolbar_transparent= toolbar_transparent_value/ 100f;
		        AlphaAnimation alphaAnim =  new AlphaAnimation( 1 , 0 );
		        alphaAnim.setDuration(500);
		        // setFillAfter keeps the bar at alpha 0 until onAnimationEnd hides it, so it does
		        // not flash back to full opacity.
		        alphaAnim.setFillAfter(true); 
		        alphaAnim.setAnimationListener(new Animation.AnimationListener(){  
		            @Override  
		            public void onAnimationRepeat(Animation animation) {}  
		            @Override  
		            public void onAnimationStart(Animation animation) {}  
		              
		            @Override  
		            public void onAnimationEnd(Animation animation) {  
		            	view.setVisibility(View.GONE);
		            }  
		              
		        });
		        view.startAnimation(alphaAnim);	
			}				
					
		}
	 
	 void stopPagerMessage(){
			
			if(mPagerMessage ==null || isShowPagerMessage() == false)
				return ;
			
			if(use_pager_messager_fade == true){
				// The hide is delayed 200 ms when fading (which then takes 500 ms) and 350 ms when
				// not.
				mhandler.postDelayed(stopPagerMessageTimer, 200);
			}else{
		        mhandler.postDelayed(stopPagerMessageTimer, 350);
			}		
	 }

	 
		
		void intWebViewListener(WebView webview){
			EBDic.setWebViewSettings(webview,0);
			// Adds this service to the page's JavaScript under the name "android". Below API 17 every
			// public method would be open to any page, so it is added only where the platform keeps
			// to annotated methods.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
				webview.addJavascriptInterface(this,"android");
			webview.setWebViewClient(webClient);
			webview.setOnTouchListener(webViewTouchListener);
			webview.setOnKeyListener(closeWindowKeyListener);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				webview.addOnLayoutChangeListener(
				 	new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right,  int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							// Width available for images: the view width less 1 px, the keyword
							// indent scaled by fontSize, and 2 dp.
							max_img_width = right - left - 1 - (int)(fontSize * EBDic.html_keyword_intent) - dp2px(2);					
						}
				});
			}

			((CaptureWebView)webview).setOnScrollChangedCallback(webviewScrollChangeCallback);
			((CaptureWebView)webview).setOnSizeChangedCallback( new CaptureWebView.OnSizeChangedCallback(){

				@Override
				public void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
					boolean bWidthChange = w != oldw;
					boolean bHeightChange = h != oldh;
					final  boolean  bWidthChange2 = bWidthChange;
					final  boolean  bHeightChange2 = bHeightChange;

					if(bWidthChange || bHeightChange){
						// The toolbar update is posted so it runs after the current size change
						// has finished.
						mhandler.post(new Runnable() {
							@Override
							public void run() {
								boolean updateTool=true;
								//only the page currently shown updates the tool bars
								if(use_viewpager == true){
									int cur_id=-1;
									for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
										if(webview == mWebviews[i])
											cur_id = i;
									}
									// A page is shown when the pager's current item maps to this
									// view's slot, so recycled views that are off-screen do not
									// resize the tool bars.
									int id= contentViewpager.getCurrentItem() %WEBVIEW_PAGER_NUM;
									if(id == cur_id)
										updateTool=true;
									else
										updateTool=false;	
								}
								
								if(updateTool==false)
									return ;
								isToolBarLongClickSettings=false;
								if(bWidthChange2)
									updateToolBar();
								if(bHeightChange2)
									updateRToolBar();
								updateToolButton();
							}						
						});						
					}
				}			
			});
		}
	 
	
	 void updateIndicators() {
			boolean show = setupIndicators(0,capture_dic_name_index.size());
			if(show ==true ){
				if( mViewListGroup.getType() == 0 ){
					int current_pos=mDictListView.getCheckedItemPosition();
					if(current_pos >= 0)
						mPageIndicator.setCurrentTabItem( getDicIndexformSingleList(current_pos) );
				}else{
					mPageIndicator.setCurrentTabItem( mViewListGroup.getCurrentIndex()  );
				}
			}		
	}	
	 
	 void updateIndicatorPosition() {
			if( mViewListGroup.getType() == 0 ){
				int current_pos=mDictListView.getCheckedItemPosition();
				if(current_pos >= 0)
					mPageIndicator.setCurrentTabItem( getDicIndexformSingleList(current_pos) );
			}else{
				mPageIndicator.setCurrentTabItem( mViewListGroup.getCurrentIndex()  );
			}
	}	
	 

	 
	//update webview when settings changed
	 void updateWebView(final boolean bPager) {
		 if(use_viewpager && !bPager){
			 //remove the viewpager and keep the current webview
			 contentViewpager.setAdapter(null);
			 for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
				 ViewGroup p = (ViewGroup) mWebviews[i].getParent();
				 if(p != null)
					 p.removeView(mWebviews[i]);
			 }

			contentViewpager.removeAllViews();
			 
			// Only the slot of the current page survives; the other views are destroyed and their
			// slots set to null.
			int index = this.view_pager_cur_pos % WEBVIEW_PAGER_NUM;
			for(int i=0;i<WEBVIEW_PAGER_NUM;i++){
				if(index != i){
					destroyWebView(mWebviews[i]);
					mWebviews[i] = null;
				}
			}	
			relativeContent.removeView(contentViewpager);
			contentViewpager = null;
			mDictContentView = mWebviews[index];
			// With the pager gone, there is only one page and it becomes index 0.
			mDictContentView.virtual_index = 0;
			relativeContent.addView(mDictContentView, 0);
			
			use_viewpager = false;
			
			if(use_indicator == false){
				mPageIndicator.setViewPager(null);
				mPageIndicator.setVisibility(View.GONE);
			}else{
				updateIndicators();
			}					
		 }else if(use_viewpager == false && bPager){
			 
			//move the content webview into the viewpager
			relativeContent.removeView(mDictContentView);
			 
			// Slot 0 is not created here because it receives the existing content view, which is
			// re-added with its content intact.
			initViewPager(0);
			
			mWebviews[0] = mDictContentView;
			mWebviews[0].id=0;
			mDictContentView.virtual_index=0;
			for(WebView wv:mWebviews){
				if(BackgroundColor==1){//white background
					wv.setBackgroundColor(Color.WHITE);
				}else{
					wv.setBackgroundColor(Color.BLACK);
				}
			} 

			setupViewPager(1);
			 
			
			if(use_indicator == false){
				mPageIndicator.setViewPager(null);
				mPageIndicator.setVisibility(View.GONE);
			}else{
				mPageIndicator.setVisibility(View.VISIBLE);
			}				
			 
			// The flag is set last, so the setupViewPager call above, which returns at once when
			// use_viewpager is false, does not build the pager.
			use_viewpager = true;
			
		 }
		 
				 
	 }

	 void updateWindowAnimatation() {
		 if(EBDicCaptureSettings.window_capture_animated == true){
			 if(mWindowParams != null)
				 mWindowParams.windowAnimations = R.style.WindowAnimal;	
			 if(mWindowParams2 != null)
				 mWindowParams2.windowAnimations = R.style.WindowAnimal;	
			 if(mWindowParams_now != null)
				 mWindowParams_now.windowAnimations = R.style.WindowAnimal;	
		 }else{
			 if(mWindowParams != null)
				 mWindowParams.windowAnimations = 0;	
			 if(mWindowParams2 != null)
				 mWindowParams2.windowAnimations = 0;	
			 if(mWindowParams_now != null)
				 mWindowParams_now.windowAnimations = 0;	
		 }
	 }
	 
	 boolean detectIsHomeRunning(){
		AppWidgetManager widgetManager=AppWidgetManager.getInstance(this);  
		ComponentName widgetComponent = new ComponentName( this, EBDicAppWidget.class);  
		int[] widgetIds = widgetManager.getAppWidgetIds( widgetComponent );
		// Home detection is attempted only when at least one of this app's widgets is placed;
		// otherwise the result is false.
		if(widgetIds != null && widgetIds.length > 0 ){
			return DetectHomeScreen.isHomeRunning(this);
		}
		return false;
	}

// 辞書の画面表示用サービス

	public static boolean use_tool_bar = true;
	private RelativeLayout mCaptureListContent;
	Vibrator mVibrator;

	boolean use_hor_capture = false;

	private void initService() {

		mClipboardManager = new MyClipboardManager(this);
		if(mClipboardManager.hasText())
			mClipboardText = mClipboardManager.getText().toString();

		mVibrator = (Vibrator) getApplication().getSystemService(VIBRATOR_SERVICE);

		LayoutInflater inflater = LayoutInflater.from(this);
		mCaptureWindowLayout = (LinearLayout) inflater.inflate(R.layout.capture_window, null);

		mCaptureListContent = (RelativeLayout) mCaptureWindowLayout.findViewById(R.id.relativeListContent);
		mWindowMoveBtn = (ImageButton) mCaptureWindowLayout.findViewById(R.id.windowMoveBtn);
		mWindowSchBtn = (ImageButton) mCaptureWindowLayout.findViewById(R.id.windowSchBtn);
		mWindowSettings = (ImageButton) mCaptureWindowLayout.findViewById(R.id.windowSettingsBtn);
		mWindowThumbpin = (ImageButton) mCaptureWindowLayout.findViewById(R.id.windowThumbPinBtn);
		mWindowResizeBtn = (ImageButton) mCaptureWindowLayout.findViewById(R.id.windowResizeBtn);
		mDividerSchBtn = (ImageView) mCaptureWindowLayout.findViewById(R.id.windowSchBtn);
		mDividerSettings = (ImageView) mCaptureWindowLayout.findViewById(R.id.windowSettingsBtn_divider);
		mDividerThumbpin = (ImageView) mCaptureWindowLayout.findViewById(R.id.windowThumbPinBtn_divider);
		mDividerResizeBtn = (ImageView) mCaptureWindowLayout.findViewById(R.id.windowResizeBtn_divider);
		mWindowCloseBtn = (ImageButton) mCaptureWindowLayout
				.findViewById(R.id.windowCloseBtn);
		mKeywordEdit = (EditText) mCaptureWindowLayout.findViewById(R.id.keywordTxt);
		mKeywordEdit.addTextChangedListener(mTextWatcher);
		
		mProgressbar = (RelativeLayout) mCaptureWindowLayout.findViewById(R.id.loadingPanel);
		mListProgressbar = (RelativeLayout) mCaptureWindowLayout.findViewById(R.id.loadingListPanel);
		mListRelativeContent = (RelativeLayout) mCaptureWindowLayout.findViewById(R.id.listRelativeContent);
		
		relativeContentContain = (LinearLayout) mCaptureWindowLayout.findViewById(R.id.relativeContentContain);
		capture_list_content = (LinearLayout) mCaptureWindowLayout.findViewById(R.id.capture_list_content);
		mParentViewLayout = (LinearLayout) mCaptureWindowLayout.findViewById(R.id.parentView);
		mLineView0 = (View) mCaptureWindowLayout.findViewById(R.id.lineView0);
		mLineView1 = (View) mCaptureWindowLayout.findViewById(R.id.lineView1);
		mLineView2 = (View) mCaptureWindowLayout.findViewById(R.id.lineView2);
		mLineView3 = (View) mCaptureWindowLayout.findViewById(R.id.lineView3);
		mLineView4 = (View) mCaptureWindowLayout.findViewById(R.id.lineView4);
		mLineView5 = (View) mCaptureWindowLayout.findViewById(R.id.lineView5);
		relativeContent = (RelativeLayout) mCaptureWindowLayout.findViewById(R.id.relativeContent);
		
		mPageIndicator = (TabPageIndicator) mCaptureWindowLayout.findViewById(R.id.pageIndicator);
		mPageIndicator.setCapture(true);
		mPageIndicator.setVisibility(View.GONE);
		
		// The view-pager and single-webview modes are exclusive. Only the single-webview mode
		// creates mDictContentView, which the buttons below use.
		if (use_viewpager) {
		 
			initViewPager(-1);
		}
		else
		{
			mDictContentView = new CaptureWebView(this);
			mDictContentView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			relativeContent.addView(mDictContentView, 0);

			intWebViewListener(mDictContentView);
			mPageIndicator.setFontSize(EBDicSettings.indicatorFontSize);
			mPageIndicator.setOnTabSelectedListener(pageIndicatorTabListener);
			mPageIndicator.setOnTabLongClickListener(pageIndicatorTabLongClickListener);
		}

		initPagerMessage();
 
		mViewListGroup = (MyViewGroup) mCaptureWindowLayout.findViewById(R.id.myViewGroup);
		pageControl = (PageControlView) mCaptureWindowLayout.findViewById(R.id.pageControl); 
		pageControl.disableArrowButton();

		initMyViewGroup(); 

		OnTouchListener listViewTouchListener = new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setCaptureWindowFags(true);
				}
				return listViewGestureDector.onTouchEvent(event);
			}

		};
		
		// In multi-list mode mDictListView is not given this touch listener.
		if (!use_multple_list) {
			mDictListView.setOnTouchListener(listViewTouchListener);
		}
 
		if (use_tool_bar) {
			restoreToolBar();
			initToolBar();
			initRToolBar();
		}

		rightCaptureTool = new LinearLayout(IWebHttpServer.this);
		rightCaptureTool.setOrientation(LinearLayout.VERTICAL);
		LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		relativeContent.addView(rightCaptureTool, lp);

		tagBtn = new ImageView(IWebHttpServer.this);
		tagBtn.setAlpha(200);
		if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1)
			tagBtn.setImageResource(R.drawable.capture_tag_white);
		else
			tagBtn.setImageResource(R.drawable.capture_tag_black);

		addBtn = new ImageView(IWebHttpServer.this);
		addBtn.setAlpha(200);
		if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1)
			addBtn.setImageResource(R.drawable.capture_add_white);
		else
			addBtn.setImageResource(R.drawable.capture_add_black);
		addBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ShowAddCaptureWordDialog();
			}

		});

		webBackwardBtn = new ImageView(IWebHttpServer.this);
		webBackwardBtn.setAlpha(200);
		if(EBDic.THEME_BACKGROUND_FONT_TYPE == 1)
			webBackwardBtn.setImageResource(R.drawable.capture_backward_white);
		else
			webBackwardBtn.setImageResource(R.drawable.capture_backward_black);
		webBackwardBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Back goes first through the key history, then the web view, then the dictionary
				// history. If all of these fail, it may return to the full-screen list.
				if (use_back_key && onKeyBack())
				{
					updateBackKey();

				} else {
					boolean backWe = captureWindowWebBackard();

					if (!backWe && historyBackward())// back to
						// prev_dics
					{

						updateBackKey();
					} else {
						
						if(!backWe)
						{
							if(use_full_capture_screen_list){
								setFullListScreen(true);

								mDictListView.requestFocus();
							}
							
						}
						updateBackKey();
					}
				}
			}

		});

		webBackwardBtn.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if(use_back_key)
				{
					ShowHistoryDialog();
				}
				return true;
			}
			
		});
		int rightTool_width = dp2px(32);
		int rightTool_height = dp2px(32);

		tagBtn.setScaleType(ScaleType.CENTER_INSIDE);
		addBtn.setScaleType(ScaleType.CENTER_INSIDE);
		webBackwardBtn.setScaleType(ScaleType.CENTER_INSIDE);
		rightCaptureTool.addView(tagBtn, rightTool_width, rightTool_height);
		rightCaptureTool.addView(addBtn, rightTool_width, rightTool_height);
		rightCaptureTool.addView(webBackwardBtn, rightTool_width, rightTool_height);

		// ====================== right moving arrow of
		// list======================
		listRightarrow = new ImageView(this);
		listRightarrow.setImageResource(R.drawable.right_dic);

		RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp0.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp0.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		listRightarrow.setAlpha(215);
		
		mListRelativeContent.addView(listRightarrow, lp0);

		// ====================== right moving arrow of
		// content======================
		rightarrow = new ImageView(this);
		rightarrow.setImageResource(R.drawable.right_dic);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rightarrow.setAlpha(215);
		relativeContent.addView(rightarrow, lp2);
		rightarrow.setId(1);

		int bottom_button_width = dp2px(32);
		int bottom_button_height = dp2px(32);

		if (EBDic.use_jquery) {

			// ====================== right next tag arrow of
			// content======================
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(
					bottom_button_width, bottom_button_height);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp3.addRule(RelativeLayout.ABOVE, rightarrow.getId());

			tag_next = new ImageView(this);
			tag_next.setScaleType(ScaleType.CENTER_INSIDE);
			tag_next.setImageResource(R.drawable.tag_next);
			tag_next.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// cur_page -4 disables paragraph and highlight navigation.
					if (EBDic.use_jquery && cur_page != -4) {
						int height = mDictContentView.getHeight();
						int scroll_pos = mDictContentView.getScrollY();
						int c_height = mDictContentView.getContentHeight();
						// Content height is in CSS units, so it is multiplied by the scale before
						// being compared with the scroll position. bottom=1 tells the script the
						// view is already at the end.
						c_height = (int) (mDictContentView.getScale() * c_height); 
						
						int bottom = 0;
						if ((scroll_pos + height) >=  c_height) {
							bottom = 1;
						}
						height  = EBDic.getRealWebViewHeight(height, fontSize);

						mDictContentView.loadUrl("javascript: nextHighlight("
								+ bottom + "," + height + ");");

					}
				}
			});
			relativeContent.addView(tag_next, lp3);
			tag_next.setVisibility(View.GONE);
			tag_next.setId(2);
		}

		if (EBDic.use_jquery) {
			// ====================== right next dics arrow of
			// content======================
			RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(
					bottom_button_width, bottom_button_height);
			lp4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			// The next-dics button stacks above tag_next when that exists, otherwise above the
			// right arrow. The ids 1, 2 and 3 set here are what these ABOVE rules refer to.
			lp4.addRule(RelativeLayout.ABOVE, (tag_next != null)?tag_next.getId():rightarrow.getId());

			next_dics = new ImageView(this);
			next_dics.setScaleType(ScaleType.CENTER_INSIDE);
			next_dics.setImageResource(R.drawable.next_dics);
			next_dics.setAlpha(215);
			next_dics.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					if (EBDic.use_jquery && cur_page != -4) {
						int height = mDictContentView.getHeight();
						int scroll_pos = mDictContentView.getScrollY();
						int c_height = mDictContentView.getContentHeight();

						c_height = (int) (mDictContentView.getScale() * c_height); 
						
						int bottom = 0;
						if ((scroll_pos + height) >= c_height) {
							bottom = 1;
						}
						height  = EBDic.getRealWebViewHeight(height, fontSize);

						mDictContentView
								.loadUrl("javascript: nextParagraph("
										+ bottom + "," + height + ");");
					}
				}
			});
			next_dics.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (EBDic.use_jquery){
						// Long press shows the search word's dictionary list only when cur_page is
						// -3.
						if(cur_page == -3)
							mDictContentView.loadUrl("javascript: showSearchWordDics();");

					}
					return true;
				}

			});
			relativeContent.addView(next_dics, lp4);
			next_dics.setVisibility(View.GONE);
			next_dics.setId(3);
		}
		initEditNote();

		// detect touches outside the capture window
		OnTouchListener CaptureTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean flag = false;
				// Only touches outside the window reach this branch, and only because of the
				// window flags set below. When the home screen is running with focus detection on,
				// the minimize check is delayed by CAPTURE_DETECT_FOCUS_TIME. Otherwise the window
				// may shrink, when AutoMin is 0, and it releases input focus.
				if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
					if(capture_detect_foucus && detectIsHomeRunning()){
						mhandler.postDelayed(new Runnable(){
	
							@Override
							public void run() {
								
								captureDetectIfMinOrSmallest();
							}					
						}, CAPTURE_DETECT_FOCUS_TIME);
						flag = webViewGestureDector.onTouchEvent(event);
					}
					else
					{
						if(EBDicCaptureSettings.AutoMin == 0 && !mWinSmallest)
							setCaptureLastMinOrSmallest();
						setCaptureWindowFags(false);
					}
					 
				}
				// This returns false for every event except outside touches passed to the gesture
				// detector, so normal button clicks still reach their own listeners.
				return flag;
			}
		};

		mCaptureWindowLayout.setOnTouchListener(CaptureTouchListener);
		mWindowCloseBtn.setOnTouchListener(CaptureTouchListener);
		mWindowResizeBtn.setOnTouchListener(CaptureTouchListener);
		mWindowMoveBtn.setOnTouchListener(CaptureTouchListener);
		mWindowSchBtn.setOnTouchListener(CaptureTouchListener);
		mKeywordEdit.setOnTouchListener(CaptureTouchListener);
		mWindowSettings.setOnTouchListener(CaptureTouchListener);
		mWindowThumbpin.setOnTouchListener(CaptureTouchListener);

		mWindowCloseBtn.setOnKeyListener(closeWindowKeyListener);
		mWindowResizeBtn.setOnKeyListener(closeWindowKeyListener);
		mWindowMoveBtn.setOnKeyListener(closeWindowKeyListener);
		mWindowSchBtn.setOnKeyListener(closeWindowKeyListener);
		mKeywordEdit.setOnKeyListener(closeWindowKeyListener);
		mKeywordEdit.setTextColor(Color.BLACK);
		mWindowSettings.setOnKeyListener(closeWindowKeyListener);
		mWindowThumbpin.setOnKeyListener(closeWindowKeyListener);

		// To perform action of mKeywordEdit
		OnFocusChangeListener editFocusListener = new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (use_full_capture_screen_list) {
						setFullListScreen(true);
					}

					// From API 14 on, the text is selected at once. Older versions delay the
					// selection by 200 ms. A second delayed selectAll also runs in every case,
					// together with showing the keyboard.
					if (Build.VERSION.SDK_INT >= 14) {
						mKeywordEdit.selectAll();
					} else {

						mKeywordEdit.postDelayed(new Runnable() {

							@Override
							public void run() {
								mKeywordEdit.selectAll();
							}
						}, 200);

					}
					
					mKeywordEdit.postDelayed(new Runnable() {

						@Override
						public void run() {
							mKeywordEdit.selectAll();
							showCaptureInputMethod();
						}
					}, 200);
					

					setCaptureWindowFags(hasFocus);
				}
			}
		};

		mKeywordEdit.setOnFocusChangeListener(editFocusListener);
		mKeywordEdit.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;

				// event is null for IME actions, so it is checked before its key code is read.
				boolean isEnterEvent = (event != null
						&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
				boolean isEnterUpEvent = isEnterEvent
						&& event.getAction() == KeyEvent.ACTION_UP;
				boolean isEnterDownEvent = isEnterEvent && event.getAction() == KeyEvent.ACTION_DOWN;

				// Search runs once per Enter, on key-up or IME Done. Key-down is consumed only so
				// it does not reach anything else.
				if (actionId == EditorInfo.IME_ACTION_DONE || isEnterUpEvent) {

					// The first list item is opened only when a non-empty adapter exists.
					if (mDictListView != null
							&& mDictListView.getAdapter() != null
							&& mDictListView.getAdapter().getCount() > 0) {
						nextListItem(false);
					}

					handled = true;
				} else if (isEnterDownEvent) {
					// the user is pressing the "Enter" key on the keyboard
					// to prevent this activity from receiving the event
					// we can *consume* it here by returning true
					handled = true;
				}
				return handled;
			}

		});

		// To resize the capture window
		OnTouchListener rightArrowTouchListener = new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// 1: the window is minimized
				if (1 == mWinStatus) {
					return false;
				}
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mTouchStartX = (int) event.getX();
					mTouchStartY = (int) event.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					updateDisplaySize(false);
					mTouchEndX = (int) event.getX();
					mTouchEndY = (int) event.getY();

					// A maximized window is first given explicit full-screen size and origin, so
					// the delta applies to real numbers instead of MATCH_PARENT-style values.
					if (isCaptureMaxWindow()) {
						mWindowParams.width = mScreenWidth;
						mWindowParams.height = mScreenHeight;
						mWindowParams.x = 0;
						mWindowParams.y = 0;
					}
					bMaxWindowsStatus = false;
					// Resizing adds the drag delta to the current size. Start and end are both
					// read from the same touch stream, so e.g. a start of 100 and an end of 130
					// widens the window by 30 px on each move event.
					mWindowParams.width += (mTouchEndX - mTouchStartX);
					mWindowParams.height += (mTouchEndY - mTouchStartY);
					if(note_edit_dialog != null &&  note_edit_dialog.getVisibility() == View.VISIBLE){
						 android.view.ViewGroup.LayoutParams params = note_edit_dialog.getLayoutParams();
						 // The note dialog tracks 90% of the new window width, e.g. 600 px gives
						 // 540 px.
						 params.width = (int) (mWindowParams.width * 9 / 10.0F);
						 params.height = LayoutParams.WRAP_CONTENT;
						 note_edit_dialog.setLayoutParams(params);
					}
					// mWindowParams_now aliases whichever parameter object was last applied, so
					// the ACTION_UP handler reapplies the same size the drag ended on.
					mWindowParams_now = mWindowParams;

					if(use_hor_capture && isHorizontalCapture()){
						LayoutParams params = (LayoutParams) mViewListGroup.getLayoutParams(); 
						
						// In horizontal capture the list height is the window height minus the top
						// bar. The small top bar uses a fixed 39 dp instead.
						params.height = mWindowParams.height - dp2px(CAPTURE_MIN_HEIGHT + 7); 
						if(use_small_top_heigh_capture)
						{
							params.height = mWindowParams.height - dp2px(39); 
						}
					}
					 
					bMaxWindowsStatus = false;
					// Screen updates of the list group stay paused while dragging and resume on
					// ACTION_UP, so every MOVE must be followed by an UP that clears this.
					mViewListGroup.setStopUpdateScreen(true);
					mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams);
					break;
				case MotionEvent.ACTION_UP:
					mViewListGroup.setStopUpdateScreen(false);
					
					// The final layout is posted so it runs after the current touch dispatch
					// finishes.
					mhandler.post(new Runnable() {  

                        @Override  
                        public void run() {           
                            mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams_now);
                        }  
                    }); 
					saveCaptureWindowPosition(true);
					if (use_viewpager && contentViewpager.getAdapter() != null) {
						contentViewpager.getAdapter().notifyDataSetChanged();
					}
					
					break;
				default:
					break;
				}
				return true;
				

			}
		};

		rightarrow.setOnTouchListener(rightArrowTouchListener);
		listRightarrow.setOnTouchListener(rightArrowTouchListener);		
		listRightarrow.setVisibility(View.GONE);

		setCaptureMoveBtnClickEvent(true);
		mWindowSchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = mKeywordEdit.getText().toString();
				
				// An empty keyword in test mode falls back to the test keyword. The text watcher
				// is disabled first so that setText does not start a second lookup.
				if( keyword.length() <= 0 && current_appWidget_row_id >= 0  && EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode ){
					keyword = cur_test_mode_keyword;
					trigger_text_watcher = false;
					mKeywordEdit.setText(cur_test_mode_keyword);
				}
				if (keyword.length() > 0) 
					makeDictContent(keyword, 0, -1L, null, false,null, -1, 0, -1, null);
				
				hideCaptureInputMethod();
				
				if(relativeContent.isShown())
					setContentRequestFocus();
				else
					mListRelativeContent.requestFocus();
				setCaptureWindowNormal();
			}

		});
		
		mWindowSchBtn.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				hideCaptureInputMethod();
				ShowEditSearchHistoryDialog();
				return true;
			}
			
		});

		mWindowSettings.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowCaptureSearchMethods();

			}
		});
		mWindowThumbpin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (capture_thumbpin_attach) {
					capture_thumbpin_attach = false;

				} else {
					capture_thumbpin_attach = true;

				}
				// The thumbpin state is saved right away, before the window position is saved
				// against it.
				pre.edit()
						.putBoolean("KEY_CAPTURE_THUMBPIN_ATTACH",
								capture_thumbpin_attach).commit();
				saveCaptureWindowPosition(false);
				updateCaptureTumbPinAttach();

			}
		});
		mWindowCloseBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeCaptureWindow();

			}
		});
		mWindowResizeBtn.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				setCaptureWindowNormal();
				toggleMaxWindow();
				return true;
			}
		});
		mWindowResizeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				updateDisplaySize(false);
				// toggle between minimized (1) and normal (0)
				if (mWinStatus == 1) {
					if(prevent_capture_smalles_pos)
						setCatpureContent(true);
					mWinStatus = 0;
					setThemeColor(0, mWindowResizeBtn);
					if(use_small_small_capture_icon){
						 
						ViewGroup.LayoutParams lp = mWindowMoveBtn.getLayoutParams();
						((LinearLayout.LayoutParams)lp).width = dp2px(CAPTURE_SMALLEST_WIDTH -2); 
						((LinearLayout.LayoutParams)lp).height = LayoutParams.MATCH_PARENT;
					}
					updateTopToolHeighCapture();
					// Restoring copies the normal geometry from mWindowParams into mWindowParams2.
					// Minimizing keeps the position and width but uses the minimum height, e.g.
					// CAPTURE_MIN_HEIGHT+1 dp.
					mWindowParams2.x = mWindowParams.x;
					mWindowParams2.y = mWindowParams.y;
					mWindowParams2.width = mWindowParams.width;
					mWindowParams2.height = mWindowParams.height;
				} else if (mWinStatus == 0) {
					mWinStatus = 1;
					if(prevent_capture_smalles_pos)
						setCatpureContent(false);
					setThemeColor(0, mWindowResizeBtn);
					minWindowHeight = dp2px(CAPTURE_MIN_HEIGHT+1);
					updateTopToolHeighCapture();
					mWindowParams2.height = minWindowHeight;

					mWindowParams2.x = mWindowParams.x;
					mWindowParams2.y = mWindowParams.y;
					mWindowParams2.width = mWindowParams.width;
					lastWinStateSmallest = false;
				}
				
				mWindowParams_now = mWindowParams2;
				bMaxWindowsStatus = false;
				mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);
				// While minimized, lines 2 and 5 are hidden and the window drops edit focus.
				// Restoring brings them back and regains focus.
				if (1 == mWinStatus) {
					mLineView2.setVisibility(View.GONE);
					mLineView5.setVisibility(View.GONE);
					setCaptureWindowFags(false);
				} else {
					mLineView2.setVisibility(View.VISIBLE);
					updateLine5();
					setCaptureWindowFags(true);
				}
				setThemeColor(1, null);

			}
		});

		// These are raw WindowManager.LayoutParams flag bitmasks; the "edit" set is used while the
		// keyword box needs keyboard focus, the "no edit" set when the window should not take
		// input. Keep both in step with any change to how focus is granted.
		mWindowsFlagEdit = 262688;
		mWindowsFlagNoEdit =  552;
		mStatusBarHeight = getStatusBarHeight();
		 
		// Because isCaptureFocus is forced true here, the window is always created with
		// mWindowsFlagEdit; mWindowsFlagNoEdit only matters once setCaptureWindowFags switches
		// flags later.
		isCaptureFocus = true;

		int windows_flag = mWindowsFlagNoEdit;
		if (isCaptureFocus)
			windows_flag = mWindowsFlagEdit;

		mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		mWindowParams = new WindowManager.LayoutParams(
		LayoutParams.MATCH_PARENT, 
		LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, windows_flag,
				PixelFormat.TRANSLUCENT); 
		
		// Screen size must be known before the defaults below, and before any resize that clamps
		// against mScreenWidth/mScreenHeight.
		updateDisplaySize(true);
				
				mWindowParams.gravity = Gravity.TOP | Gravity.LEFT;
				if(EBDicCaptureSettings.window_capture_animated)
					mWindowParams.windowAnimations = R.style.WindowAnimal;
				else
					mWindowParams.windowAnimations = 0;
					
				mWindowParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
				// The default offset is half of the dp value, e.g. dp2px(40)/2 gives 30 px at
				// density 1.5.
				mWindow_Default_X = dp2px(40) / 2;
				mWindow_Default_Y = dp2px(60) / 2;
				mWindowParams.x = mWindow_Default_X;
				mWindowParams.y = mWindow_Default_Y;
				updateTopToolHeighCapture();
				// mWindowParams2 is a second parameter set for the minimized and restored states,
				// so the minimize toggle can change height without losing the normal size kept in
				// mWindowParams.
				mWindowParams2 = new WindowManager.LayoutParams(
						LayoutParams.MATCH_PARENT, 
						LayoutParams.WRAP_CONTENT,
						WindowManager.LayoutParams.TYPE_PHONE, windows_flag,
						PixelFormat.TRANSLUCENT);
				
				mWindowParams2.gravity = Gravity.TOP | Gravity.LEFT;
				if(EBDicCaptureSettings.window_capture_animated)
					mWindowParams2.windowAnimations = R.style.WindowAnimal;
				else
					mWindowParams2.windowAnimations = 0;
		// This runs last because it depends on both parameter sets and the inflated views already
		// being in place.
		adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio,false);
		
		
	}

    void setCaptureMoveBtnClickEvent(boolean useTouch) {
        if (mWindowMoveBtn != null) {
            if (useTouch) {
                mWindowMoveBtn.setOnTouchListener(new View.OnTouchListener() {// 设置触摸监听接口
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                mTouchStartX = (int) event.getX();
                                mTouchStartY = (int) event.getY();
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // While the window is maximised or pinned, dragging must not move
                                // it. The raw events then go only to the gesture detector, and the
                                // position is never saved on release.
                                if ((IWebHttpServer.this.isCaptureMaxWindow() && IWebHttpServer.this.bMaxWindowsStatus)
                                        || (capture_thumbpin_attach && IWebHttpServer.this.mWindowThumbpin
                                        .getVisibility() == View.VISIBLE)) {
                                    return moveBtnGestureDector.onTouchEvent(event);
                                }

                                IWebHttpServer.this.updateDisplaySize(false);// 更新屏幕大小信息
                                mTouchEndX = (int) event.getRawX();
                                // Raw Y is measured from the top of the screen, while the window's
                                // y is laid out below the status bar. Subtracting its height keeps
                                // the finger and the window aligned.
                                mTouchEndY = (int) event.getRawY() - mStatusBarHeight;

                                // The press offset inside the button is subtracted so the window
                                // keeps its grip point and does not jump to put its corner under
                                // the finger.
                                mWindowParams.x = mTouchEndX - mTouchStartX;// 更新浮动窗口位置参数
                                mWindowParams.y = mTouchEndY - mTouchStartY;// 更新浮动窗口位置参数

                                // Clamping keeps at least 45 px of the window on screen at the
                                // right and bottom edges, so it can always be grabbed again. For
                                // example, with a 720 px wide screen, x is capped at 675.
                                if (mWindowParams.x < 0)
                                    mWindowParams.x = 0;
                                if (mWindowParams.x > mScreenWidth - 45)
                                    mWindowParams.x = mScreenWidth - 45;
                                if (mWindowParams.y < 0)
                                    mWindowParams.y = 0;
                                if (mWindowParams.y > mScreenHeight - 45)
                                    mWindowParams.y = mScreenHeight - 45;

                                // mWindowParams keeps the full-size geometry. mWindowParams2 is
                                // what is actually applied, so it may shrink width and height
                                // without losing the stored full size.
                                mWindowParams2.x = mWindowParams.x;
                                mWindowParams2.y = mWindowParams.y;

                                // A smallest window uses a fixed dp width instead of the stored
                                // one. The small-small icon option picks the narrower of the two.
                                if (mWinSmallest) {
                                    if (use_small_small_capture_icon) {
                                        mWindowParams2.width = dp2px(CAPTURE_MORE_SMALLEST_WIDTH);
                                    }
                                    else {
                                        mWindowParams2.width = dp2px(CAPTURE_SMALLEST_WIDTH);
                                    }
                                }
                                else {
                                    mWindowParams2.width = mWindowParams.width;
                                }

                                // Collapsed or smallest windows show only the top bar, so the
                                // applied height is forced to minWindowHeight. The full height
                                // stays in mWindowParams.
                                if (mWinStatus == 1 || mWinSmallest) {
                                    mWindowParams2.height = minWindowHeight;
                                }
                                else {
                                    mWindowParams2.height = mWindowParams.height;
                                }

                                // The last applied params are remembered, so later code sees the
                                // size that is really on screen.
                                mWindowParams_now = mWindowParams2;
                                mWindowManager.updateViewLayout(mCaptureWindowLayout, mWindowParams2);// 刷新显示
                                // The content separator lines only make sense when the body is
                                // shown, so they are hidden in the collapsed and smallest states.
                                if (mWinStatus == 1 || mWinSmallest) {
                                    mLineView2.setVisibility(View.GONE);
                                    mLineView5.setVisibility(View.GONE);
                                }
                                else {
                                    mLineView2.setVisibility(View.VISIBLE);
                                    updateLine5();
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                if ((IWebHttpServer.this.isCaptureMaxWindow() && IWebHttpServer.this.bMaxWindowsStatus)
                                        || (capture_thumbpin_attach && IWebHttpServer.this.mWindowThumbpin
                                        .getVisibility() == View.VISIBLE)) {
                                    return moveBtnGestureDector.onTouchEvent(event);
                                }
                                saveCaptureWindowPosition(false);
                                break;
                        }

                        // Every event also reaches the gesture detector, so taps and flings on the
                        // move button still work after drag handling.
                        return moveBtnGestureDector.onTouchEvent(event);
                    }
                });

                // In touch mode the click and long-click listeners are removed, so the touch
                // listener alone decides what a press does.
                mWindowMoveBtn.setOnClickListener(null);
                mWindowMoveBtn.setOnLongClickListener(null);

            }
            else {
                // Switching back to click mode removes the drag listener. A press then toggles the
                // smallest state and a long press opens the search methods.
                mWindowMoveBtn.setOnTouchListener(null);

                mWindowMoveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mWinSmallest) {
                            setCaptureWindowNonSmallest();
                        }
                        else {
                            setCaptureWindowSmallest();
                        }
                    }
                });

                mWindowMoveBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        mVibrator.vibrate(vibrate_duration);

                        ShowCaptureSearchMethods();
                        return true;
                    }
                });
            }
        }
    }

    void updateCaptureTopButtonsSize(int btn_width) {
        LinearLayout.LayoutParams lp_tmp2 = (LinearLayout.LayoutParams) mWindowSchBtn.getLayoutParams();
        lp_tmp2.width = btn_width;

        lp_tmp2 = (LinearLayout.LayoutParams) mWindowSettings.getLayoutParams();
        lp_tmp2.width = btn_width;

        lp_tmp2 = (LinearLayout.LayoutParams) mWindowThumbpin.getLayoutParams();
        lp_tmp2.width = btn_width;

        lp_tmp2 = (LinearLayout.LayoutParams) mWindowResizeBtn.getLayoutParams();
        lp_tmp2.width = btn_width;
    }

    void updateCaptureTumbPinAttach() {
        setThemeColor(0, mWindowThumbpin);
    }

    void updateCaptureTopButtons() {
        setThemeColor(4, null);

        // capture_top_buttons_flag is a bit mask: 1 search, 2 settings, 4 thumbpin, 8 resize, 0x10
        // the clear icon inside the edit box. Each button's divider follows the button's
        // visibility. The default of 9 shows search and resize only.
        if ((capture_top_buttons_flag & 1) != 0) {
            mWindowSchBtn.setVisibility(View.VISIBLE);
            mDividerSchBtn.setVisibility(View.VISIBLE);
        }
        else {
            mWindowSchBtn.setVisibility(View.GONE);
            mDividerSchBtn.setVisibility(View.GONE);
        }

        if ((capture_top_buttons_flag & 2) != 0) {
            mWindowSettings.setVisibility(View.VISIBLE);
            mDividerSettings.setVisibility(View.VISIBLE);
        }
        else {
            mWindowSettings.setVisibility(View.GONE);
            mDividerSettings.setVisibility(View.GONE);
        }

        if ((capture_top_buttons_flag & 4) != 0) {
            mWindowThumbpin.setVisibility(View.VISIBLE);
            mDividerThumbpin.setVisibility(View.VISIBLE);
        }
        else {
            mWindowThumbpin.setVisibility(View.GONE);
            mDividerThumbpin.setVisibility(View.GONE);
        }

        if ((capture_top_buttons_flag & 8) != 0) {
            mWindowResizeBtn.setVisibility(View.VISIBLE);
            mDividerResizeBtn.setVisibility(View.VISIBLE);
        }
        else {
            mWindowResizeBtn.setVisibility(View.GONE);
            mDividerResizeBtn.setVisibility(View.GONE);
        }

        if ((capture_top_buttons_flag & 0x10) != 0) {
            use_edit_right_clear = true;
        }
        else {
            use_edit_right_clear = false;
        }
        updateEditClear();
    }

    void updateEditClear() {
        if (mKeywordEdit != null) {
            if (use_edit_right_clear) {
                final Drawable edit_clear = getResources().getDrawable(R.drawable.edit_clear);
                edit_clear.setBounds(0, 0, dp2px(25), dp2px(25));
                mKeywordEdit.setCompoundDrawables(null, null, edit_clear, null);
                mKeywordEdit.setOnTouchListener(new RightDrawableOnTouchListener(mKeywordEdit) {

                    @Override
                    public boolean onDrawableTouch(final MotionEvent event) {
                        // The flag is cleared before the text is emptied, so the text watcher can
                        // tell that this change came from the clear icon.
                        trigger_text_watcher = false;
                        mKeywordEdit.setText("");
                        mKeywordEdit.requestFocus();
                        showCaptureInputMethod();
                        // The event is turned into a cancel, so the EditText does not also handle
                        // it as a normal press once the icon has consumed it.
                        event.setAction(MotionEvent.ACTION_CANCEL);
                        return true;
                    }
                });
            }
            else {
                mKeywordEdit.setCompoundDrawables(null, null, null, null);
                mKeywordEdit.setOnTouchListener(null);
            }
        }
    }

    void updateBackKey() {
        if (use_back_key) {
            // The back button appears when there is a history step, a saved anchor position, or a
            // full-screen list to return to from a non-note view.
            if (history.isCanBackward() || anchor_stack_list.size() > 0
                    || (use_full_capture_screen_list && !isCaptureViewNote)) {
                webBackwardBtn.setVisibility(View.VISIBLE);
            }
            else {
                webBackwardBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Back actions are tried in a fixed priority, and at most one runs per press: stop sound,
     * leave gesture mode, close the toolbar long-click settings, return to an anchor, then web
     * history. It returns false when nothing was handled, so the caller can fall through.
     */
    boolean onKeyBack() {
        boolean bBackPressed = false;

        if (mp != null || (tts != null && tts.isSpeaking())) {

            stopTTSPlay();
            stopPlayMediaPlayer();

            // The player reference is dropped after stopping, so the next back press does not
            // treat the sound as still playing.
            mp = null;

            Toast.makeText(this, R.string.toast_stop_playing_sound, Toast.LENGTH_SHORT).show();
            bBackPressed = true;
        }

        else if (gesture_mode) {
            setGestureMode(false);
            bBackPressed = true;
        }

        else if (isToolBarLongClickSettings) {
            updateToolBarLongClickView(false);
            bBackPressed = true;
        }

        else if (anchor_stack_list.size() > 0) {
            // Anchors work as a stack. The most recent scroll position is popped and restored
            // first.
            int y_pos = anchor_stack_list.get(anchor_stack_list.size() - 1);

            anchor_stack_list.remove(anchor_stack_list.size() - 1);

            if (y_pos < 0)
                y_pos = 0;

            // With fixed-pixel webview text, stored positions are scaled by font size relative to
            // 16. For example, fontSize 24 gives scale 1.5, so a stored 300 scrolls to 200.
            if (EBDic.webview_use_fix_px) {
                double scale = EBDicSettings.fontSize / 16f;

                y_pos = (int) (y_pos / scale);
            }

            mDictContentView.loadUrl("javascript: document.body.scrollTop=" + y_pos + ";");
            bBackPressed = true;
        }

        else if (cur_page == -4 && mDictContentView.canGoBack()) {
            WebBackForwardList weblist = mDictContentView.copyBackForwardList();
            int web_cur = weblist.getCurrentIndex();

            boolean goBack = true;

            // If the only earlier entry is about:blank, going back would show an empty page, so
            // back is not consumed in that case.
            if (web_cur == 1) {
                WebHistoryItem web_item = weblist.getItemAtIndex(web_cur - 1);
                String url = web_item.getUrl();

                if ("about:blank".equals(url))
                    goBack = false;
            }

            if (goBack) {
                WebHistoryItem web_item = weblist.getItemAtIndex(web_cur - 1);

                web_search_url = web_item.getUrl();
                // For a note view, go_first_web_page is true only when stepping back reaches the
                // original search URL. Other views always set it to true.
                if (isCaptureViewNote && !orig_web_search_url.equals(web_search_url)) {
                    go_first_web_page = false;
                }
                else if (isCaptureViewNote && orig_web_search_url.equals(web_search_url)) {
                    go_first_web_page = true;
                }
                else if (!isCaptureViewNote) {
                    go_first_web_page = true;
                }

                // The progress bar is shown before goBack, because the page load that follows is
                // what hides it.
                mProgressbar.setVisibility(View.VISIBLE);
                mDictContentView.goBack();
                bBackPressed = true;
            }
        }

        return bBackPressed;
    }

    void setGestureMode(boolean yes) {
        if (yes) {
            if (isToolBarLongClickSettings) {
                updateToolBarLongClickView(false);
            }

            // Entering gesture mode first closes the toolbar settings and hides the tool buttons,
            // so the overlay is not covered.
            hideToolButton();

            if (gesture_top_left == null) {
                setGestureLayout();
            }
            else { // resize the existing gesture areas to the current content size
                // Before the content view has been laid out its width is 0. Resizing would then
                // make zero-size areas, so the call returns and gesture mode stays off.
                if (mDictContentView.getWidth() <= 0) {
                    return;
                }

                int width = mDictContentView.getWidth();
                int height = mDictContentView.getHeight();
                // The two bottom areas each take half the content width and together span it. An
                // odd width leaves 1 px uncovered.
                int x_span = width / 2;

                gesture_bottom_left.getLayoutParams().width = x_span;
                gesture_bottom_right.getLayoutParams().width = x_span;

                gestureLayout.getLayoutParams().width = width;
                gestureLayout.getLayoutParams().height = height;
            }

            gestureLayout.setVisibility(View.VISIBLE);
            gesture_top_left.setVisibility(View.VISIBLE);
            if (gesture_top_right != null) {
                gesture_top_right.setVisibility(View.VISIBLE);
            }
            gesture_bottom_left.setVisibility(View.VISIBLE);
            gesture_bottom_right.setVisibility(View.VISIBLE);

            gesture_mode = true;

            // Toolbar and navigation buttons are disabled while the overlay is up, so gestures
            // cannot trigger them. They are re-enabled when leaving the mode.
            addBtn.setEnabled(false);
            addBtn.setClickable(false);
            tagBtn.setEnabled(false);
            tagBtn.setClickable(false);

            if (EBDic.use_jquery && tag_next != null) {
                tag_next.setEnabled(false);
                tag_next.setClickable(false);
            }

            if (EBDic.use_jquery && next_dics != null) {
                next_dics.setEnabled(false);
                next_dics.setClickable(false);
            }

            if (rightarrow != null) {
                rightarrow.setEnabled(false);
                rightarrow.setClickable(false);
            }
        }

        else {
            updateToolButton();

            // Leaving gesture mode before the overlay was ever built only restores the tool
            // buttons.
            if (gesture_top_left != null) {
                gestureLayout.setVisibility(View.GONE);
                gesture_top_left.setVisibility(View.GONE);
                if (gesture_top_right != null) {
                    gesture_top_right.setVisibility(View.GONE);
                }
                gesture_bottom_left.setVisibility(View.GONE);
                gesture_bottom_right.setVisibility(View.GONE);

                gesture_mode = false;

                addBtn.setEnabled(true);
                addBtn.setClickable(true);
                tagBtn.setEnabled(true);
                tagBtn.setClickable(true);

                if (EBDic.use_jquery && tag_next != null) {
                    tag_next.setEnabled(true);
                    tag_next.setClickable(true);
                }

                if (EBDic.use_jquery && next_dics != null) {
                    next_dics.setEnabled(true);
                    next_dics.setClickable(true);
                }

                if (rightarrow != null) {
                    rightarrow.setEnabled(true);
                    rightarrow.setClickable(true);
                }
            }
        }
    }

    /**
     * Builds the gesture overlay only once. Later calls see gesture_top_left set and do nothing;
     * resizing happens in setGestureMode.
     */
    void setGestureLayout() {
        if (gesture_top_left == null) {
            gestureLayout = new RelativeLayout(this);
            gestureLayout.setBackgroundResource(R.drawable.gesture_bg);
            gestureLayout.setFocusable(false);
            gestureLayout.setClickable(false);

            RelativeLayout layout = gestureLayout;

            int height = mDictContentView.getHeight();
            int width = mDictContentView.getWidth();
            // Corner and bottom areas are 38 dp tall, converted with the display density.
            int span = (int) (38 * mMetrics.density);
            int x_span = width / 2;

            RelativeLayout.LayoutParams lp = null;

            lp = new RelativeLayout.LayoutParams(span, span);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            gesture_top_left = new View(this);
            gesture_top_left.setBackgroundResource(R.drawable.gesture_area_bg);
            layout.addView(gesture_top_left, lp);

            lp = new RelativeLayout.LayoutParams(x_span, span);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            gesture_bottom_left = new View(this);
            gesture_bottom_left.setBackgroundResource(R.drawable.gesture_area_bg);
            layout.addView(gesture_bottom_left, lp);

            lp = new RelativeLayout.LayoutParams(x_span, span);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            gesture_bottom_right = new View(this);
            gesture_bottom_right.setBackgroundResource(R.drawable.gesture_area_bg);
            layout.addView(gesture_bottom_right, lp);

            // The overlay is sized to the content view at build time, on top of relativeContent.
            lp = new RelativeLayout.LayoutParams(width, height);
            lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            relativeContent.addView(gestureLayout, lp);
        }
    }

    /**
     * Advances to the next list item as if it had been clicked, and scrolls it into view. When the
     * list is used up it moves to the next list screen. It returns false when nothing could
     * advance.
     */
    boolean nextListItem(boolean bShowMsg) {
        if (mDictListView != null && mDictListView.getAdapter() != null) {
            if (!use_multple_list) {
                AdapterView.OnItemClickListener listener = mDictListView.getOnItemClickListener();

                // In single-list mode, an item listener is required to simulate the click. Without
                // one nothing can advance.
                if (listener == null) {
                    bShowloadding = false;
                    return false;
                }
            }

            // With nothing checked, ListView returns INVALID_POSITION (-1), so the next position
            // becomes 0, the first item.
            int current_pos = mDictListView.getCheckedItemPosition();

            ListAdapter adapter = mDictListView.getAdapter();
            int count = adapter.getCount();

            int next_pos = current_pos + 1;

            if (next_pos <= count - 1) {
                if (use_multple_list) {
                    // The click is simulated with null parent and view, so the listeners must rely
                    // on the position alone.
                    wordlistListerner.onItemClick(null, null, next_pos, 0);
                }
                else {
                    mDictListView.getOnItemClickListener().onItemClick(null, null, next_pos, 0);
                }

                int visibleChildCount = (mDictListView.getLastVisiblePosition() - mDictListView
                        .getFirstVisiblePosition()) + 1;

                int lastVisiblePos = mDictListView.getLastVisiblePosition();
                if (next_pos >= lastVisiblePos)
                {
                    // Scrolling past the target by half a page keeps the new item near the middle.
                    // For example, 11 visible rows give an offset of 5.
                    int offset = (visibleChildCount - 1) / 2;

                    int scroll_pos = next_pos + offset;
                    int dif = scroll_pos - lastVisiblePos;

                    // Jumps of more than 20 rows use setSelection instead of a long animation.
                    // smoothScrollToPosition needs API level 8 (Froyo), so older versions also
                    // jump.
                    if (dif > 20 || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                        mDictListView.setSelection(next_pos);
                    else
                        mDictListView.smoothScrollToPosition(scroll_pos);
                }
                else {
                    if (next_pos >= mDictListView.getFirstVisiblePosition()
                            && next_pos <= mDictListView.getLastVisiblePosition()) {
                        // 不用滚动

                    }
                    else {
                        int dif = 0;

                        if (next_pos < mDictListView.getFirstVisiblePosition())
                            dif = mDictListView.getFirstVisiblePosition() - next_pos;
                        if (next_pos > mDictListView.getLastVisiblePosition())
                            dif = next_pos - mDictListView.getLastVisiblePosition();

                        if (dif > 20 || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                            mDictListView.setSelection(next_pos);
                        else
                            mDictListView.smoothScrollToPosition(next_pos);
                    }
                }

                return true;
            }

            // At the end of the list, a multi-screen group moves to its next screen if one
            // remains. The tracked search item click is cleared first.
            if (count > 0 && mViewListGroup.getType() != 0) {
                int list_index = mViewListGroup.getCurrentIndex();
                int list_count = mViewListGroup.getScreenMaxCount();

                if (list_index < list_count - 1) {
                    clear_track_search_item_click();
                    mViewListGroup.gotoRightScreen(false);
                    return true;
                }
            }

            if (bShowMsg)
                Toast.makeText(this, R.string.reach_last, Toast.LENGTH_SHORT).show();
        }

        // The loading flag is reset on every failure path, so callers do not wait for a load that
        // never starts.
        bShowloadding = false;
        return false;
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
    public String cur_test_mode_keyword = null;
    
    /**
     * Rows are event types (0 single tap, 1 double tap, 2 long press); columns are 0 right and 1
     * left. Cell value 0 means no action. Five rows of two give ten cells.
     */
    public static int[][] gesture_index_map = new int[][] { new int[2], new int[2],
                                                          new int[2], new int[2],
                                                          new int[2]};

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

    boolean bIntEB = false;//eb是否初始化完毕
    private WindowManager.LayoutParams mWindowParams;//其实也就是capture window的前一次正常状态的参数
    private ImageButton mWindowSchBtn;//search
    private RelativeLayout relativeContent;//content
    private int mWinStatus;// 窗口显示状态 0=平常初始态 1=便携态
    boolean capture_thread_start = false;//捕获线程正在工作
    Thread thread_search_capture = null;
    boolean prevent_capture_smalles_pos = false;//防止小态时在屏幕底部的现象

    void setCaptureWindowSmallest() {
        if (!mWinSmallest) {

            mWinSmallest = true;

            // Page -4 is the web-search page, whose viewport is left alone; other pages get the
            // viewport rewritten with scaling disabled while the window is smallest.
            if (cur_page != -4) {
                double scale = 1;
                if (EBDic.webview_use_fix_px)
                    scale = (float) (fontSize) / 16.0f;
                if (!EBDic.webview_use_fix_px) {
                    String scal_str = "(scale)".replace("(scale)", Double.toString((double) scale));
                    mDictContentView.loadUrl("javascript: viewport=document.querySelector('meta[name=viewport]');" +//禁止缩放
                            "if(viewport) viewport.setAttribute('content','width=device-width,initial-scale=" + scal_str +
                            ",target-densitydpi=device-dpi,user-scalable=no')");
                }
            }

            if (prevent_capture_smalles_pos) {
                setCatpureContent(false);//防止小态时在屏幕底部的现象
            }

            setThemeColor(0, mWindowResizeBtn);
            if (IWebHttpServer.use_small_small_capture_icon) {
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).width = dp2px(CAPTURE_MORE_SMALLEST_WIDTH - 2);
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).height = dp2px(CAPTURE_MORE_MIN_HEIGHT);
                minWindowHeight = dp2px(CAPTURE_MORE_MIN_HEIGHT + 1);

                updateTopToolHeighCapture();
                mWindowParams2.height = minWindowHeight;
                mWindowParams2.width = dp2px(CAPTURE_MORE_SMALLEST_WIDTH);
            } else {
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).width = dp2px(CAPTURE_SMALLEST_WIDTH - 2);
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

                minWindowHeight = dp2px(CAPTURE_SMALLEST_HEIGHT + 1);
                updateTopToolHeighCapture();
                mWindowParams2.height = minWindowHeight;
                mWindowParams2.width = dp2px(CAPTURE_SMALLEST_WIDTH);
            }

            // The smallest window keeps the position of the last normal window, so restoring it
            // does not move the window.
            mWindowParams2.x = mWindowParams.x;
            mWindowParams2.y = mWindowParams.y;

            mWindowParams_now = mWindowParams2;
            mWindowManager.updateViewLayout(mCaptureWindowLayout,
                    mWindowParams2);
            mLineView2.setVisibility(View.GONE);
            mLineView5.setVisibility(View.GONE);
            setCaptureWindowFags(false);
            if (BackgroundColor == 1) {
                mCaptureWindowLayout
                        .setBackgroundResource(R.drawable.capture_window_bg_white_min);
                if (Build.VERSION.SDK_INT >= 16)
                    mParentViewLayout.setBackground(null);
                else
                    mParentViewLayout.setBackgroundDrawable(null);

            }
            // This background replaces the white one set just above whatever BackgroundColor is.
            mCaptureWindowLayout.setBackgroundResource(R.drawable.capture_app_icon_bg);
            setCaptureWindowFags(false);
            lastWinStateSmallest = true;
        }
    }

    void updateTopToolHeighCapture() {
        if (mParentViewLayout != null) {
            int min_heigh;
            int btn_width;
            int mKeywordEdit_height;
            if (use_small_small_capture_icon) {
                min_heigh = dp2px(33);
                ((LinearLayout.LayoutParams) mParentViewLayout.getLayoutParams()).height = dp2px(32);
                btn_width = dp2px(38);
                mKeywordEdit_height = dp2px(26);
            } else {
                min_heigh = dp2px(43);
                ((LinearLayout.LayoutParams) mParentViewLayout.getLayoutParams()).height = dp2px(42);
                btn_width = dp2px(48);
                mKeywordEdit_height = dp2px(32);
            }

            ((LinearLayout.LayoutParams) mKeywordEdit.getLayoutParams()).height = mKeywordEdit_height;
            ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).width = btn_width;
            ((LinearLayout.LayoutParams) mWindowSchBtn.getLayoutParams()).width = btn_width;
            ((LinearLayout.LayoutParams) mWindowResizeBtn.getLayoutParams()).width = btn_width;
            ((LinearLayout.LayoutParams) mWindowCloseBtn.getLayoutParams()).width = btn_width;
            updateCaptureTopButtonsSize(btn_width);
            minWindowHeight = min_heigh;
            // The extra-small icon in smallest or portable state needs a lower minimum than the
            // toolbar height set above, so it overrides min_heigh.
            if ((mWinSmallest || mWinStatus == 1) && use_small_small_capture_icon)
                minWindowHeight = dp2px(CAPTURE_MORE_MIN_HEIGHT + 1);
        }
    }

    void setCaptureWindowNonSmallest() {
        if (mWinSmallest) {
            mWinSmallest = false;
            setThemeColor(1, null);

            if (prevent_capture_smalles_pos) {
                setCatpureContent(true);//防止小态时在屏幕底部的现象
            }

            if (mWinStatus == 0) {
                setThemeColor(0, mWindowResizeBtn);
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).width = dp2px(CAPTURE_SMALLEST_WIDTH - 2);
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

                updateTopToolHeighCapture();

                // Returning to the normal state restores the saved normal size and position,
                // unless the window was maximised, in which case it fills the screen from the
                // origin.
                mWindowParams2.x = mWindowParams.x;
                mWindowParams2.y = mWindowParams.y;
                mWindowParams2.width = mWindowParams.width;
                mWindowParams2.height = mWindowParams.height;
                if (bMaxWindowsStatus) {
                    mWindowParams2.x = 0;
                    mWindowParams2.y = 0;
                    mWindowParams2.width = mScreenWidth;
                    mWindowParams2.height = mScreenHeight;
                }
            } else if (1 == mWinStatus) {
                setThemeColor(0, mWindowResizeBtn);
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).width = dp2px(48);
                ((LinearLayout.LayoutParams) mWindowMoveBtn.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;

                minWindowHeight = dp2px(CAPTURE_MIN_HEIGHT + 1);
                updateTopToolHeighCapture();
                // The portable state keeps the saved width and position but only the toolbar
                // height.
                mWindowParams2.height = minWindowHeight;
                mWindowParams2.x = mWindowParams.x;
                mWindowParams2.y = mWindowParams.y;
                mWindowParams2.width = mWindowParams.width;
            }

            mWindowParams_now = mWindowParams2;
            mWindowManager.updateViewLayout(mCaptureWindowLayout,
                    mWindowParams2);

            if (1 == mWinStatus) {
                mLineView2.setVisibility(View.GONE);
                mLineView5.setVisibility(View.GONE);
                setCaptureWindowFags(false);//便捷模式
            } else {
                mLineView2.setVisibility(View.VISIBLE);
                updateLine5();
            }

            setThemeColor(1, null);
            setCaptureWindowNormal();
            setCaptureWindowFags(true);
            adjustCaptureLayout(EBDicCaptureSettings.ListHeightRatio, bHasAddedView);
            if (cur_page != -4) {
                // Scaling is turned back on after a 100 ms delay so the page has settled after the
                // resize before the viewport changes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        user_scalable = true;
                        //这里就延迟一下再改为可缩放
                        double scale = 1;
                        if (EBDic.webview_use_fix_px) {
                            scale = (float) (fontSize) / 16.0f;
                        }
                        if (!EBDic.webview_use_fix_px) {
                            String scal_str = "(scale)".replace("(scale)", Double.toString((double) scale));
                            mDictContentView.loadUrl("javascript: viewport=document.querySelector('meta[name=viewport]');" +
                                    "if(viewport) viewport.setAttribute('content','width=device-width,initial-scale=" + scal_str +
                                    ",target-densitydpi=device-dpi,user-scalable=yes')");
                        }
                    }
                }, 100);
            }
        }
    }

    void captureSearchWord(String word) {
        String keyword = mKeywordEdit.getText().toString();
        // A non-null word takes priority over the text typed in the edit field; an empty result
        // skips the search but still hides the keyboard and restores focus.
        if (word != null) {
            keyword = word;
        }
        if (keyword.length() > 0) {
            makeDictContent(keyword, 0, -1, null, false, null, -1, 0, -1, null);
        }
        hideCaptureInputMethod();

        if (relativeContent.isShown()) {
            setContentRequestFocus();
        } else
            mListRelativeContent.requestFocus();

        setCaptureWindowNormal();

    }

    void ShowSearchDicsDialog(int type) {//type is 0,capture,1,mWinstate=1,or maxwindows=1,0状态上为capture,
        // Nothing is shown without dictionaries or before initialisation finishes.
        if (dictionary_count == 0)
            return;//一定要有词典才可以设置.
        if (!bIntEB)//未初始化.
            return;
        // If a capture search is running, the press only stops it and returns, so the dialog never
        // opens over a search in progress.
        synchronized (thread_start_obj) {
            if ((null != thread_search_capture) && thread_search_capture.isAlive()) {
                if (capture_thread_start) {
                    EBDic.StopSearchWord(1);
                    return;
                }

            }
        }
        // -1 marks that no order entries precede the dictionaries; it is set to the order count
        // only when the order list is used.
        current_dics_start_index = -1;
        int map_current_use_dics_index = EBDic.current_use_dics_index;
        int local_current_use_dics_index = EBDic.current_use_dics_index;
        String dic_order_name = EBDic.dic_order_name;
        // With a separate capture order, the capture window keeps its own order name and selected
        // dictionary instead of the main ones.
        if (use_separate_capture_order) {
            dic_order_name = dic_order_name_capture;
            map_current_use_dics_index = current_use_dics_index_capture;
            local_current_use_dics_index = current_use_dics_index_capture;
        }

        int current_index;
        if ((null != EBDic.mDicOrderList) && (null != dic_order_name)) {
            int order_index = 0;
            // The names array holds the order entries first and the dictionaries after them, so a
            // dictionary at position i is shown at current_dics_start_index + i; e.g. 3 orders and
            // 5 dictionaries give 8 names with dictionaries at 3..7.
            search_dicNames = new String[EBDic.mDicOrderList.size() + dictionary_count];
            for (int i = 0; i < EBDic.mDicOrderList.size(); i++) {
                search_dicNames[i] = EBDic.mDicOrderList.get(i).getName();
                if (search_dicNames[i].equals(dic_order_name))
                    order_index = i;
            }
            current_dics_start_index = EBDic.mDicOrderList.size();
            int i;
            for (i = 0; i < dictionary_count; i++) {
                // With group order, position i shows dictionary dicsIndexes.get(i), so the
                // selected dictionary index is mapped back to its position in that order before it
                // can be highlighted.
                if (EBDic.use_group_dics_irder) {
                    search_dicNames[current_dics_start_index + i] = EBDic.getDicName(EBDic.dicsIndexes.get(i));
                    if (local_current_use_dics_index == EBDic.dicsIndexes.get(i))
                        map_current_use_dics_index = i;
                } else
                    search_dicNames[current_dics_start_index + i] = EBDic.getDicName(i);
            }
            // A non-negative selected dictionary highlights that dictionary; otherwise the
            // highlight falls on the order whose name matched, or the first order if none matched.
            if (local_current_use_dics_index >= 0)
                current_index = map_current_use_dics_index + current_dics_start_index;
            else
                current_index = order_index;
        } else {
            // Without order data, slot 0 is the settings entry and dictionaries are shifted by
            // one, so the highlight is the mapped index + 1, or 0 when no dictionary is selected.
            search_dicNames = new String[dictionary_count + 1];
            search_dicNames[0] = getString(R.string.search_dics_setting);
            for (int i = 1; i < dictionary_count + 1; i++) {
                if (EBDic.use_group_dics_irder) {
                    search_dicNames[i] = EBDic.getDicName(EBDic.dicsIndexes.get(i - 1));
                    if (local_current_use_dics_index == EBDic.dicsIndexes.get(i - 1))
                        map_current_use_dics_index = i - 1;
                } else
                    search_dicNames[i] = EBDic.getDicName(i - 1);
            }
            if (map_current_use_dics_index < 0)
                current_index = 0;
            else
                current_index = map_current_use_dics_index + 1;
        }

        if (mSearchDicsDialog != null && mSearchDicsDialog.isShowing()) {
            mSearchDicsDialog.dismiss();
            mSearchDicsDialog = null;
        }
        mSearchDicsDialog = new Dialog(this);
        mSearchDicsDialog.setContentView(R.layout.dialog_search_dics);
        mSearchDicsDialog.setTitle(R.string.dialog_search_dics_title);
        mSearchDicsDialog.setCancelable(true);
        mSearchDicsDialog.setCanceledOnTouchOutside(true);
        mSearchDicsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mSearchDicsDialog = null;
            }
        });
        GridView search_dics_gridView = (GridView) mSearchDicsDialog.findViewById(R.id.seach_dics_gridview);


        Window window = mSearchDicsDialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();

        mWindowManager.getDefaultDisplay().getMetrics(mMetrics);

        params.gravity = Gravity.CENTER;
        // In landscape the column count is fixed from the longer screen side divided by a column
        // sized for 13 characters on screens of at least 1024 px, otherwise 10, at 15 dp each;
        // e.g. 1280 px with 15 dp = 30 px gives 1280 / 390 = 3 columns.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            //横屏
            int max_screen_dimen = mMetrics.widthPixels >= mMetrics.heightPixels ? mMetrics.widthPixels : mMetrics.heightPixels;
            int text_count = 13;
            if (max_screen_dimen >= 1024) {//当前屏幕为pad
                text_count = 13;
            } else
                text_count = 10;
            int fw = dp2px(15) * text_count;
            int item_num = max_screen_dimen / fw;
            search_dics_gridView.setColumnWidth(fw);//每个宽度
            search_dics_gridView.setNumColumns(item_num);
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        } else {

            search_dics_gridView.setNumColumns(GridView.AUTO_FIT);
            // In portrait each column is 40% of the screen width and the grid fits as many as
            // possible, normally two.
            search_dics_gridView.setColumnWidth((int) (mMetrics.widthPixels * 4 / 10.0f));
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        }
        window.setAttributes(params);

        MyGridViewAdapter adapter = new MyGridViewAdapter(IWebHttpServer.this, search_dicNames, current_index, type);
        search_dics_gridView.setAdapter(adapter);

        Button search_dics_cancel_button = (Button) mSearchDicsDialog.findViewById(R.id.search_dics_cancel_button);
        search_dics_cancel_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mSearchDicsDialog.dismiss();
                mSearchDicsDialog = null;
            }
        });

        mSearchDicsDialog.getWindow().setType(
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mSearchDicsDialog.show();
    }

    void ShowDictionarySelectionDialog(int type) {
        if (mDictListView == null || mDictListView.getAdapter() == null || capture_dic_name_index.size() <= 0)
            return;
        synchronized (thread_start_obj) {
            if ((null != thread_search_capture) && thread_search_capture.isAlive()) {
                if (capture_thread_start) {
                    EBDic.StopSearchWord(1);
                    return;
                }
            }
        }

        int current_pos = mDictListView.getCheckedItemPosition();
        String cword = null;
        if (current_pos >= 0)
            cword = (String) mDictListView.getAdapter().getItem(current_pos);
        int page = -1;
        int book_index = -1;
        if (cword != null) {
            // The list item text must end in "<ref page:x:book>" with each field a possibly
            // negative integer; the three fields are read as page, a second value parsed only for
            // validation, and the book index, e.g. "<ref 12:-1:3>" gives page 12, book 3.
            Pattern pa = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
            Matcher m = pa.matcher(cword);
            String[] p = null;
            if (m.find()) {
                p = m.group(1).split(":");
            }
            // An item without a trailing ref is treated as the web-search entry, so page becomes
            // -4 and book -1, matching the entry whose index[0] is -4 and index[2] is -1.
            if (p == null) {
                page = -4;
                book_index = -1;
            } else {
                page = Integer.parseInt(p[0]);
                // The middle field is parsed but discarded, so a value that is not an int still
                // throws NumberFormatException here even though it is unused.
                Integer.parseInt(p[1]);
                book_index = Integer.parseInt(p[2]);
            }
        }


        // When the list group is in a non-zero type and a refresh was deferred, the full list is
        // built once before the options are read, so capture_dic_name_index covers every
        // dictionary; refresShowAllList stops it running twice.
        if (mViewListGroup.getType() != 0 && !refresShowAllList && delay_refresh_list) {
            showAllRunnable.run();
            refresShowAllList = true;
        }


        String[] dictionary_selection_options = new String[capture_dic_name_index.size()];
        int dictionary_selection_index = -1;
        for (int i = 0; i < capture_dic_name_index.size(); i++) {
            CaptureDicNameIndex di = capture_dic_name_index.get(i);
            if (cword != null) {
                // Only the first matching entry is preselected; with book_index -1 the match is by
                // page, otherwise by book index alone, so duplicate book indexes select the
                // earliest.
                if (dictionary_selection_index == -1) {
                    if (book_index == -1 && page == di.index[0]) {
                        dictionary_selection_index = i;
                    } else if (book_index == di.index[2])
                        dictionary_selection_index = i;
                }
            }
            if (di.index[0] == -4 && di.index[2] == -1)//是找网络的,
                dictionary_selection_options[i] = web_search_title;
            else if (di.index[0] == -3 && di.index[2] == -1)
                dictionary_selection_options[i] = search_word_title;
            else
                dictionary_selection_options[i] = EBDic.getDicName(di.index[2], di.index[0], di.index[1], this);
        }

        if (mDictionarySelectionDialog != null
                && mDictionarySelectionDialog.isShowing()) {
            mDictionarySelectionDialog.dismiss();
        }
        // Fewer than 9 options in portrait, or 5 in landscape, use a plain single-choice list; at
        // or above that count a grid dialog is shown instead.
        int grid_min_count = 9;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            grid_min_count = 5;
        }
        if (dictionary_selection_options.length < grid_min_count) {
            mDictionarySelectionDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_dictionary_selection_title)
                    .setSingleChoiceItems(dictionary_selection_options,
                            dictionary_selection_index,
                            new DialogDictionarySelectionClickHandler(type))
                    .setNegativeButton(R.string.cancel,
                            new DialogButtonClickHandler()).create();

            // The service has no activity window, so the dialog is typed as a system alert to be
            // allowed on screen; the same applies to the search dialog.
            mDictionarySelectionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mDictionarySelectionDialog.show();
        } else {
            Runnable cancelRun = new Runnable() {
                public void run() {
                    mDictionarySelectionDialog = null;
                }
            };

            mDictionarySelectionDialog = EBDic.createGridDialog(this, R.string.dialog_dictionary_selection_title, dictionary_selection_options,
                    dictionary_selection_index, cancelRun, new DialogDictionarySelectionClickHandler(type),
                    null, null, null);
            mDictionarySelectionDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            mDictionarySelectionDialog.show();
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
		cur_word = cur_list[getMultipleListPostion(index_list)];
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
	EditText noteEdit;	
	TextView noteTag;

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

   	public int onWebNextAction(int repeat)
   	{
   		return 0;
   	}

	public int onWebPrevAction(int repeat)
	{
		return 0;
	}

    // Links other than in-page anchors are handled on the handler thread
    public boolean onWebViewClickHref(String mUrl) {
    	final String url = mUrl;
        boolean run_in_display_thread = true;

    	if (url.startsWith("#")){
    		run_in_display_thread = false;
    		return run_in_display_thread;
    	}

		if (run_in_display_thread) {
        mhandler.post(new Runnable() {

            @Override
            public void run() {
            	if (url.startsWith("mdict://")){
            		String mdictUrl = url.substring("mdict://".length());

                    int idx = mdictUrl.indexOf("/");
                    int book_index = -1;
                    if (cur_book_index != -1)
                        book_index = cur_book_index;
                    if (idx !=-1){
                        book_index = Integer.parseInt(mdictUrl.substring(0, idx));
                        mdictUrl = mdictUrl.substring(idx+1);
                        if (mdictUrl.startsWith("sound:/")){	//voice
                             mdictUrl = mdictUrl.substring("sound:/".length());
                             String dic_res = "/data/data/com.drareza.ebdic/mdict";
                             String targetFile = "/data/data/com.drareza.ebdic/mdict/s.wav";
                             String key = mdictUrl.replaceAll("/", "\\\\");
                             EBDic.generateMddRes(book_index, key, targetFile, dic_res, 1, 1);
                             if (EBDicSettings.LinkVibration == 0)
                             	mVibrator.vibrate(vibrate_duration);
                             IWebHttpServer.this.onWebViewSound("file://" + targetFile);
                        }
                        else if (mdictUrl.startsWith("entry://")){
                            String word = mdictUrl.substring("entry://".length());
                            int anchor_index = word.indexOf("#");
                            String anchor_name = null;
                            if (anchor_index > 1 && anchor_index != word.length()-1){
                            	anchor_name = word.substring(anchor_index+1);
                            	word = word.substring(0, anchor_index);
                            }
                            try {
                            	word = URLDecoder.decode(word,"UTF-8");
                            }catch(Exception e){
                            }

                            if (word != null && word.length() > 0 && book_index != -1) {
                                int page = -1;
                                int offset = -1;
                                EBDic.StopSearchWord(1);
                                synchronized (lock) {
                                    int[] value = EBDic.getDictIndexes(book_index, word, null);
                                    if (null != value) {
                                        page = value[0];
                                        offset = value[1];
                                    }
                                }
                                if (page==-1 && offset==-1){
                                	handleHrefSearchWordNotFound(word);
                                }
                                else {
                                    handleClickHrefSearchWord(word);
                                    if (EBDicSettings.LinkVibration == 0)
                                    	mVibrator.vibrate(vibrate_duration);
                                    history.removeAfterCur();
                                    history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
                                    history.add(page, offset, book_index, -1, null, null, null);
                                    goCaptureWindowPosition(page, offset, book_index, null, null, "", anchor_name);
                                }
                            }
                        }
                    }

            	}
            	else if (url.startsWith("bword://")) {
                    int book_index = cur_book_index;
                    int idx = url.lastIndexOf("/");
                    String bword = url.substring("bword://".length());
                    if (idx != -1) {
                        book_index = Integer.parseInt(url.substring(idx+1));
                        bword = url.substring("bword://".length(), idx);
                    }
                    if (bword != null && bword.length() > 0 && book_index != -1) {
                        int page = -1;
                        int offset = -1;
                        EBDic.StopSearchWord(1);
                        synchronized (lock) {
                            int[] value = EBDic.getDictIndexes(book_index, bword, null);
                            EBLog.d("stardic", "value=" + value);
                            if (null != value) {
                                page = value[0];
                                offset = value[1];
                            }
                        }
                        if (page == -1 && offset == -1) {
                            handleHrefSearchWordNotFound(bword);
                        } else {
                            handleClickHrefSearchWord(bword);
                            if (EBDicSettings.LinkVibration == 0)
                                mVibrator.vibrate(vibrate_duration);
                            history.removeAfterCur();
                            history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
                            history.add(page, offset, book_index, -1, null, null, null);
                            goCaptureWindowPosition(page, offset, book_index, null, null, "", null);
                        }
                    }
                }
            	else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("ftp://")){
                    setCaptureLastMinOrSmallest();
                    if (EBDicSettings.LinkVibration == 0)
                    	mVibrator.vibrate(vibrate_duration);
                	Intent webIntent = new Intent("android.intent.action.VIEW");
            		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
           	        webIntent.setData(Uri.parse(url));
            		IWebHttpServer.this.startActivity(webIntent);
            	}
            	else if (url.startsWith("image://")){
            		onWebViewImage(url.replace("image://", "file://"));
            	}
            	else if (url.startsWith("sound://")){
            		onWebViewSound(url.replace("sound://", "file://"));
            	}
            	else if (url.startsWith("ebdic://")){
                    if (EBDicSettings.LinkVibration == 0)
                    	mVibrator.vibrate(vibrate_duration);
                    handleWebViewClickEBDicWord(url);
            	}
            	else
            	{
                  handleWebViewClickHref(url);
            	}
            }
        });
		}
        return run_in_display_thread;
    }

    void handleWebViewClickEBDicWord(String url)
    {
        boolean in_range = false;
    	try {
    		String[] refs = url.substring("ebdic://".length()).split(":");
            int page_to_show = Integer.parseInt(refs[0]);
        	if (page_to_show == 0){
                in_range = true;
        		handleWebViewClickHref(url.substring("ebdic://0:".length()));
        	}
            else if (page_to_show == -3){
                in_range = true;
                goSearchWord(refs[1], null, true,  0);
            }
            else if (page_to_show == -2){
                String db_name = refs[1];
                long rowId = Long.parseLong(refs[2]);

                File filedb = new File(EBDic.getDataEBDicDir(IWebHttpServer.this)+"/data/"+db_name);
                if (!filedb.exists() || !isInDataDir(filedb))
                	return;
                DbAdapter dbHelper = this.openDB(db_name);

                if (dbHelper != null) {
                    Cursor cursor = dbHelper.getBySelect("_id"+"="+rowId);
                    int count = cursor.getCount();
                    if (count > 0){
                    	if (cursor.moveToFirst()){
                    		if (cursor.getInt(3) == -2)
                    		{
                    			goCustomWord(cursor, db_name, true);
                    			in_range = true;
                    		}
                    	}
                    }
                    cursor.close();
                    dbHelper.close();
                }
            }
        } catch (Exception e){

        }
    	if (!in_range){
            String not_existed_msg = (String)getText(R.string.toastr_word_note_not_exist);
            Toast.makeText(this, not_existed_msg , Toast.LENGTH_LONG).show();
    	}
    }


    boolean goCustomWord(String db_name, long rowId)
    {
        File filedb = new File(EBDic.getDataEBDicDir(IWebHttpServer.this)+"/data/"+db_name);
        if (!filedb.exists() || !isInDataDir(filedb))
        	return false;
        boolean in_range = false;
        DbAdapter dbHelper = this.openDB(db_name);
        if (dbHelper != null) {
            Cursor cursor = dbHelper.getBySelect("_id"+"="+rowId);
            int count = cursor.getCount();
            if (count > 0){
            	if (cursor.moveToFirst()){
            		if (cursor.getInt(3) == -2)
            		{
            			goCustomWord(cursor, db_name, false);
            			in_range = true;
            		}
            	}
            }
            cursor.close();
            dbHelper.close();
        }

        return in_range;
    }

    private boolean isInDataDir(File file)
    {
        try {
            String base = new File(EBDic.getDataEBDicDir(IWebHttpServer.this)+"/data").getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    void goCustomWord(Cursor cursor, String db_name, boolean add_history)
    {
        if (cursor != null) {
            String note_content;
            EBDic.StopSearchWord(1);
            synchronized(lock) {
                note_content = EBDic.getExtra("content", cursor);
                note_content = EBDic.decodeNote(note_content);
                clearCurrentWordInfo();
                if (EBDic.add_history_custom_word) {
                    if (add_history)
                        history.add(-2, cursor.getInt(4), -1, cursor.getString(1), cursor.getLong(0), db_name);
                    else
                        history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
                }
                cur_page = -2;
                cur_offset = cursor.getInt(4);
                cur_book_index = -1;
                cur_from_note = false;
                updateCaptureTool();

                addBtn.setVisibility(View.GONE);

                anchor_stack_list.clear();
                EBDic.showHtmlContent(note_content, mDictContentView, IWebHttpServer.this, "", 1, 1, cur_book_index, cur_page, 0);

                updateBackKey();
            }
        }
    }


	public void onWebViewImage(final String value)
	{
		if (EBDicSettings.LinkVibration == 0)
			mVibrator.vibrate(vibrate_duration);

		String filePath =value.substring("file://".length()+1, value.length());
		int index = filePath.lastIndexOf("/");
		String fileName = filePath.substring(index+1, filePath.length());

		FileInputStream  fis = null;
		FileOutputStream fos = null;
		filePath = filePath.replaceAll("%20", " ");
		try {
			fis = new FileInputStream(new File(filePath));
			fos = this.openFileOutput(fileName,MODE_WORLD_READABLE);
			byte[] buffer = new byte[4096];
			int bytes_read = -1;

	        while ( (bytes_read=fis.read(buffer)) != -1) {
			fos.write(buffer, 0, bytes_read);
	        }

	        fis.close();
	        fos.close();

	        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			File file = new File(getFilesDir()+"/"+fileName);
			intent.setDataAndType(Uri.fromFile(file), "image/*");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);

		} catch (Exception fne) {
		}finally{
			if(fis!=null){
				try {
					fis.close();
				} catch (Exception e) {};
				fis=null;

			}
			if(fos!=null){
				try {
					fos.close();
				} catch (Exception e) {};
				fos=null;
			}
		}
	}

	public void onWebViewSound(String value)
	{
		final String filePath =value.substring("file://".length()+1, value.length());
		stopPlayMediaPlayer();
		stopTTSPlay();
		mp =new MediaPlayer();
		try {
			mp.setDataSource(filePath);
			mp.setOnCompletionListener(this);
			mp.setOnErrorListener(this);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.prepare();
			mp.setLooping(false);
			mp.start();
		} catch (Exception e) {
			EBLog.d("Err","err mpPlay : "+filePath);
			mp=null;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

		if(current_volume_level != -1
        && EBDic.tnw_flag == 1
        && EBDic.bAdjustEpwingVolume) {
			AudioManager am;
			am = (AudioManager)getSystemService(Service.AUDIO_SERVICE);
			am.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume_level, 0);
			current_volume_level = -1;
		}

		this.mp.release();
		this.mp=null;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.mp.release();
		this.mp=null;
		return true;
	}

	public void handleWebViewClickHref(String mUrl){

		if (EBDicSettings.LinkVibration == 0)
			mVibrator.vibrate(vibrate_duration);
		boolean appVideoPlayer = false;
        if (mUrl.equals("#")){
			return;
        }

		if ( mUrl.endsWith(".basename")) {
            String filePath = mUrl.substring(0, mUrl.length()-".basename".length());
            if (appVideoPlayer) {
                setCaptureLastMinOrSmallest();
                Intent intent = new Intent(IWebHttpServer.this, VideoActivity.class);
                Bundle args = new Bundle();
                args.putString("VIDEO_PATH", filePath);
                intent.putExtras(args);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else {
                setCaptureLastMinOrSmallest();
                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.setDataAndType(Uri.parse(filePath), "video/*");
                startActivity(i);
            }
		}
		else if ( mUrl.endsWith(".wav") || mUrl.endsWith(".mp3") || mUrl.endsWith(".vav") || mUrl.endsWith(".mpg")) {
			String mpType = ".mp3";
			if (mUrl.endsWith(".mpg"))
				mpType = ".mpg";

			Pattern pa = Pattern.compile("file://(.*)/(\\d+):(\\d+):(\\d+)/(\\d+):(\\d+):(\\d+)/s"+mpType);
			Matcher m = pa.matcher(mUrl);

			//audio file
			if(m.find()){
                Date now = new Date();
                String date_string = String.format("%d_%d_%d-", (1900+now.getYear()), (1+now.getMonth()), now.getDate());
                int ret ;
				int type = 0;	//mp3
				if (mUrl.endsWith(".mpg"))
					type = 1;	//mpg

				synchronized(lock) {
                ret = EBDic.generateSoundFile(
	                Integer.parseInt(m.group(2))
                        , Integer.parseInt(m.group(3))
                        , Integer.parseInt(m.group(5))
                        , Integer.parseInt(m.group(6))
                        , Integer.parseInt(m.group(7))
                        , date_string+mClipboardText
                        , type
                );
				}
                if(mUrl.endsWith(".mpg") && ret == 0){
                    String filePath  = "/data/data/com.drareza.ebdic/" + m.group(1) +"/res/s0.mpg";
                    if (appVideoPlayer) {
                        setCaptureLastMinOrSmallest();
                        Intent intent = new Intent(IWebHttpServer.this, VideoActivity.class);
                        Bundle args = new Bundle();
                        args.putString("VIDEO_PATH", filePath);
                        intent.putExtras(args);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                    else {
                        setCaptureLastMinOrSmallest();
                        Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                        i.setDataAndType(Uri.parse(filePath), "video/*");
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                }
                else {
                    final String filePath ="/data/data/com.drareza.ebdic/"+ m.group(1)+"/res/s0.mp3";
                    stopPlayMediaPlayer();
                    stopTTSPlay();
                    mp =new MediaPlayer();
                    try {
                        mp.setDataSource(filePath);
                        mp.setOnCompletionListener(this);
                        mp.setOnErrorListener(this);
                        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mp.prepare();
                        mp.setLooping(false);
                        mp.start();
                    } catch (Exception e) {
                        EBLog.d("Err","err mpPlay : "+mUrl);
                        mp=null;
                    }
                }
			}
		}
		else
		{
			String[] p = mUrl.split(":");
			int page;
			int offset;
			int dicsIndexes;
			try {
                page = Integer.parseInt(p[0]);
                offset = Integer.parseInt(p[1]);
				dicsIndexes = Integer.parseInt(p[2]);
			}
			catch(NumberFormatException e) {
				EBLog.d("IWebHttpServer[EBDic]","[handleWebViewClickHref] NumberFormatException mUrl = "+mUrl);
				return;
			}

			history.removeAfterCur();
            history.updateCur(cur_page, cur_offset, cur_book_index, ScrollView_yPos, 0);
            history.add(page, offset, dicsIndexes, -1, null, null, null);
			goCaptureWindowPosition(page, offset, dicsIndexes, null, null, "", null);
		}
	}

    private void clipboardCheck() {

        String clipboardText = "";

        if (mClipboardManager.hasText()){
            clipboardText = mClipboardManager.getText().toString();
        }

        if (clipboardText.length() > 256){
            clipboardText = clipboardText.substring(0, 256);
        }

		if (!mClipboardText.equals(clipboardText)){
            clipboardSearch(clipboardText);
        }
    }

    void updateCaptureOrderName(boolean[] sels, int[] index, String[] searchMethodStr)
    {
        if (index == null && sels == null) {
            index = new int[EBDic.selections.size()];
            sels = new boolean[EBDic.selections.size()];
            int i;
            for (i=0; i<EBDic.selections.size(); i++) {
                index[i] = EBDic.getDicIndex(EBDic.dics.get(i), EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type, EBDic.dicInfos[EBDic.dicsIndexes.get(i)].id);
                sels[i] = EBDic.selections.get(i);
            }
        }

        dic_order_name_capture = null;
        DicOrder capture_order = null;

        if (pre.contains("dic_capture_order_name")){
            dic_order_name_capture = pre.getString("dic_capture_order_name", getString(R.string.search_dics_setting));
            EBDic.mDicOrderList = EBDic.dicOrder_getListsFromFile(this);	//update!
            if (EBDic.mDicOrderList != null){
                boolean bFindOrderName = false;
                for (int i=0; i < EBDic.mDicOrderList.size(); i++){
                    DicOrder order = EBDic.mDicOrderList.get(i);
                    if (dic_order_name_capture != null && order.getName().equals(dic_order_name_capture)){
                        capture_order = order;
                        bFindOrderName = true;
                        break;
                    }
                }
                if (bFindOrderName == false){
                    pre.edit().remove("dic_capture_order_name").commit();
                    dic_order_name_capture = null;
                }
            }
            else {
                dic_order_name_capture = null;
                pre.edit().remove("dic_capture_order_name").commit();
            }
        }

        if (dic_order_name_capture != null && capture_order != null){
            EBDic.dicOrder_sync_and_update_searchMethods_temp(capture_order, 2, searchMethodStr);
        }
        else {
            dic_order_name_capture = EBDic.dic_order_name;
            pre.edit().putString("dic_capture_order_name", dic_order_name_capture).commit();	//sync!

            EBDic.setSelectedDicsName(sels, index, 2);
        }
    }

/**
 * Service that holds the app-wide display, search and capture settings in static fields, so code
 * running outside an Activity reads the values restorePrefs loaded last.
 */
    public static int autoSearch = 0;
    public static int TextViewSize = 5;
    public static int ListViewSize = 20;
    public static int ListAutoSearchViewSize = 200;
    public static int listDictionaryTitleSize = 3;
    public static int currentTextColor = 0;
    public static int FontImageAlgorithm = 0;


    public static List<String[]> web_search_data_list = new ArrayList<>();
    public static int LINK_COLOR = -13388315;
    boolean use_web_search_auto_load = true;

    public int hightLightColor = 0;


    // Reads the saved preferences and applies them to the settings fields.
    private void restorePrefs() {
        web_search_title = getString(R.string.web_search);
        search_word_title = getString(R.string.search_word);
        web_settings_list_size = pre.getInt("web_settings_list_size", 10);
        web_settings_inc_list_size = pre.getInt("web_settings_inc_list_size", 5);
        web_settings_volume = pre.getInt("web_settings_volume", 50);
        web_settings_font_family = pre.getString("web_settings_font_family", "");
        web_settings_font_size = pre.getInt("web_settings_font_size", 16);
        web_settings_list_font_family = pre.getString("web_settings_list_font_family", "");
        web_settings_list_font_size = pre.getInt("web_settings_list_font_size", 16);
        web_settings_line_height = pre.getFloat("web_settings_line_height", 1.5f);
        web_settings_only_increment = pre.getInt("web_settings_only_increment", 0);
        web_settings_paragraphs_size = pre.getInt("web_settings_paragraphs_size", 6);
        web_settings_show_highlight_tool = pre.getInt("web_settings_show_highlight_tool", 1);
        web_settings_click_search = pre.getInt("web_settings_click_search", 0);
        web_settings_list_layout_ratio = pre.getFloat("web_settings_list_layout_ratio", 0.275f);
        web_settings_autocomplete = pre.getInt("web_settings_autocomplete", 0);
        web_settings_web_search_in_new_tab = pre.getInt("web_settings_web_search_in_new_tab", 0);
        WebHttpServerUI.__SERVER_PORT = pre.getInt(WebHttpServerUI.__PORT, Integer.parseInt(WebHttpServerUI.__PORT_DEFAULT));
        EBDic.auto_add_anki_word = pre.getBoolean(EBDicMoreSettings.KEY_MORE_SETTINGS_ANKI_AUTO_ADD_WORD, false);
        EBDicCaptureSettings.window_capture_animated = pre.getBoolean("capture_window_animation",
                true);
        // Both branches read the same keys; only the default for
        // "more_settings_notebook_jump_highlight" differs, true when tnw_flag is 1 and false
        // otherwise.
        if (EBDic.tnw_flag == 1) {
            EBDicMoreSettings.more_settings_jump_hit = pre.getBoolean("more_settings_jump_hit",
                    true);
            EBDicMoreSettings.more_settings_click_set_text = pre.getBoolean(
                    "more_settings_click_item_set_text",
                    true);

            EBDicMoreSettings.more_settings_english_past_detect = pre.getBoolean("more_settings_english_past_detect",
                    true);

            EBDicMoreSettings.more_settings_notebook_jump_highlight =
                    pre.getBoolean("more_settings_notebook_jump_highlight",
                            true);


        } else {
            EBDicMoreSettings.more_settings_jump_hit = pre.getBoolean("more_settings_jump_hit",
                    true);
            EBDicMoreSettings.more_settings_click_set_text = pre.getBoolean(
                    "more_settings_click_item_set_text",
                    true);

            EBDicMoreSettings.more_settings_english_past_detect = pre.getBoolean("more_settings_english_past_detect",
                    true);

            EBDicMoreSettings.more_settings_notebook_jump_highlight =
                    pre.getBoolean("more_settings_notebook_jump_highlight",
                            false);


        }

        EBDic.ebdic_jni_exception_debug = pre.getBoolean("key_ebdic_jni_exception_debug", false);

        // Setting 4 receives the debug flag as 1 or 0, so this must run after the flag is read on
        // the line above.
        EBDic.JniSetting(4, EBDic.ebdic_jni_exception_debug ? 1 : 0);

        EBDicAnkiDroidSettings.ankidroid_auto_play_sound = pre.getBoolean("ankidroid_auto_play_sound", false);

        CAPTURE_THEME_COLOR = pre.getInt(CAPTURE_THEME_COLOR_KEY, 1);
        // The highlight color is derived from the theme color, so it has to be computed after
        // CAPTURE_THEME_COLOR is loaded.
        CAPTURE_THEME_HIGHLIGHT_COLOR = EBDic.getHightLightColor(CAPTURE_THEME_COLOR);


        EBDic.THEME_BACKGROUND_COLOR_INDEX = pre.getInt(EBDic.THEME_BACKGROUND_COLOR_INDEX_KEY,
                0);
        String[] color_array = getResources().getStringArray(
                R.array.default_background_color_choice_values);

        // A stored index can be out of range for the current resource array, for example 7 when
        // the array has 5 entries; it falls back to index 0 instead of failing a later lookup.
        if (EBDic.THEME_BACKGROUND_COLOR_INDEX >= color_array.length) {
            EBDic.THEME_BACKGROUND_COLOR_INDEX = 0;
        }

        // Index 0 uses the fixed value 1 for every theme field; other indexes look each value up
        // from the resources by that index.
        if (EBDic.THEME_BACKGROUND_COLOR_INDEX == 0) {

            EBDic.THEME_BACKGROUND_COLOR = 1;
            EBDic.THEME_BACKGROUND_FONT_COLOR = 1;
            EBDic.THEME_BACKGROUND_HIGHLIGHT_COLOR = 1;
            EBDic.THEME_BACKGROUND_FONT_TYPE = 1;

        } else {
            EBDic.THEME_BACKGROUND_COLOR = EBDic.getBackgroundColorChoice(this,
                    EBDic.THEME_BACKGROUND_COLOR_INDEX);
            EBDic.THEME_BACKGROUND_FONT_COLOR = EBDic.getBackgroundFontColorChoice(this,
                    EBDic.THEME_BACKGROUND_COLOR_INDEX);

            // The focus color comes from the background color just chosen, so the order of these
            // two assignments matters.
            EBDic.THEME_BACKGROUND_HIGHLIGHT_COLOR =
                    EBDic.getBackGroundFocusColor(EBDic.THEME_BACKGROUND_COLOR);

            EBDic.THEME_BACKGROUND_FONT_TYPE = EBDic.getBackgroundFontTypeChoice(this,
                    EBDic.THEME_BACKGROUND_COLOR_INDEX);

        }


        EBDic.use_search_word_convert = pre.getBoolean("more_settings_search_word_convert", false);

        // Without the profession version, word conversion is forced off whatever the stored
        // preference says.
        if (EBDic.PROFESSION_VERSION == false) {
            EBDic.use_search_word_convert = false;
        }


        // Setting 0 receives the English past-tense detection flag, which was read near the top of
        // the method.
        EBDic.JniSetting(0, EBDicMoreSettings.more_settings_english_past_detect ? 1 : 0);


        CaptureSearchMothod = pre.getInt("capture_search_method", 0);

        EBDic.setCaptureSearchMethod(CaptureSearchMothod);

        hightLightColor = pre.getInt("highlight_color", 0);

        EBDicMoreSettings.more_settings_click_search_jump_same_dic = pre.getBoolean("more_settings_click_search_jump_same_dic", false);

        EBDicMoreSettings.more_settings_click_item_clear_history =
                pre.getBoolean("more_settings_click_item_clear_history", true);


        ToolbarTransparent = pre.getBoolean("capture_toolbar_transparent", true);

        RToolbarTransparent = pre.getBoolean("capture_rtoolbar_transparent", true);

        toolbar_transparent_value = pre.getInt("capture_toolbar_transparency", 20);

        rtoolbar_transparent_value = pre.getInt("capture_rtoolbar_transparency", 20);


        String moreSettingsContinuousSlideSize = pre.getString("more_settings_continuous_slide_size", "50");

        // The preference is stored as a string, so a value that is not a number makes parseInt
        // throw NumberFormatException and ends the method at this point.
        EBDicMoreSettings.limit_paragraph_move = Integer.parseInt(moreSettingsContinuousSlideSize);

        // The stored distance is in dp; the field keeps the pixel value for this screen's density.
        limit_paragraph_move = dp2px(EBDicMoreSettings.limit_paragraph_move);

        EBDic.current_history_dbfile = pre.getString("history_db", "");

        String chineseConverts = pre.getString("more_settings_chinese_convert", "0");

        // getInteger takes 0 as its fallback, so a value it cannot parse becomes 0 rather than an
        // error.
        EBDicMoreSettings.more_settings_chinese_convert = EBDic.getInteger(chineseConverts, 0);
        if (EBDic.PROFESSION_VERSION == false) {
            EBDicMoreSettings.more_settings_chinese_convert = 0;
        }

        // The native setting is changed while holding the shared lock, so it does not overlap
        // other code that synchronizes on the same object.
        synchronized (lock) {
            EBDic.JniSetting(3, EBDicMoreSettings.more_settings_chinese_convert);
        }


        EBDicMoreSettings.more_settings_phonetic_replace =
                pre.getBoolean("more_settings_phonetic_replace", true);

        EBDicMoreSettings.more_settings_use_baseline_grid =
                pre.getBoolean("more_settings_use_baseline_grid", false);

        EBDicMoreSettings.more_settings_roma_kana =
                pre.getBoolean("more_settings_roma_kana", false);


        EBDicMoreSettings.more_settings_paragraph_title = pre.getBoolean("paragraph_title", true);
        EBDic.JniSetting(1, EBDicMoreSettings.more_settings_paragraph_title ? 1 : 0);

        EBDicRemoteSettings.bAddWordToRemoteDevice = pre.getBoolean(
                "key_add_word_to_remote_device", false);

        EBDicRemoteSettings.bRemoteDeviceClipboardSearch = pre.getBoolean("remote_device_clipboard_search", false);


        EBDicSettings.adjustImage = pre.getBoolean("adjust_image", true);


        EBDicSettings.bUseClipboardSearch = pre.getBoolean(
                "key_ebdic_clipboard_search", false);


        EBDicSettings.clipboardSearchOptions = pre.getInt("key_ebdic_clipboard_search_options", 0);

        // Without the profession version, clipboard search options can only be 0 or 1, matching
        // the on/off switch; a different stored value is overwritten and saved.
        if (EBDic.PROFESSION_VERSION == false) {
            int mask = 0;
            if (EBDicSettings.bUseClipboardSearch) {
                mask = 1;
            }
            if (EBDicSettings.clipboardSearchOptions != mask) {
                EBDicSettings.clipboardSearchOptions = mask;
                pre.edit().putInt("key_ebdic_clipboard_search_options",
                        EBDicSettings.clipboardSearchOptions).commit();
            }
        }


        web_settings_romaji_to_hiragana = pre.getInt("web_settings_romaji_to_hiragana", 0);

        EBDicAppWidgetSettings.lock_screen_control =
                pre.getBoolean("widget_lock_screen_control", false);

        boolean bSyncDicOrder = pre.getBoolean("capture_sync_dic_order", true);

        // The stored preference means "keep in sync", so separate capture order is its inverse;
        // setting 2 receives that inverse.
        use_separate_capture_order = !bSyncDicOrder;
        EBDic.JniSetting(2, use_separate_capture_order ? 1 : 0);

        // The gesture maps for content (0) and top (1) fall back to generated default strings when
        // no preference has been saved.
        String default_gestures_settings = getGestureDefaultPrefString(0);
        String gesturesSettings = pre.getString("capture_content_gesture_settings", default_gestures_settings);

        setGestrueIndexMap(gesturesSettings, 0);

        String default_top_gestures_settings = getGestureDefaultPrefString(1);
        String gesturesTopSettings = pre.getString("capture_content_top_gesture_settings", default_top_gestures_settings);

        setGestrueIndexMap(gesturesTopSettings, 1);


        // Without the profession version and without full search, the main search always uses
        // index -1 and any saved index is ignored.
        if (EBDic.PROFESSION_VERSION == false && EBDic.use_full_search == false) {
            EBDic.current_use_dics_index = -1;
            EBDic.setSearchDics(EBDic.current_use_dics_index, 0);
        } else {
            EBDic.current_use_dics_index = pre.getInt("search_dics_index", -1);
            EBDic.setSearchDics(EBDic.current_use_dics_index, 0);
        }

        current_use_dics_index_capture = pre.getInt("search_dics_index_capture", -1);
        // The capture window keeps its own dictionary index, passed under slot 2, separate from
        // slot 0 for the main search.
        EBDic.setSearchDics(current_use_dics_index_capture, 2);


        // Dictionary order loading runs only while bInitDicOrderList is false.
        if (EBDic.bInitDicOrderList == false) {

            if (EBDic.PROFESSION_VERSION == false && EBDic.use_full_search == false) {
                EBDic.dic_order_name = null;
                EBDic.mDicOrderList = null;
            } else {
                if (pre.contains("dic_order_name")) {

                    EBDic.dic_order_name = pre.getString("dic_order_name", getString(R.string.search_dics_setting));

                    EBDic.mDicOrderList = EBDic.dicOrder_getListsFromFile(this);

                    // The saved order name is kept only if a list with that name exists in the
                    // file; otherwise the first list becomes current and its dictionaries,
                    // selections and types are written back to the preferences.
                    if (EBDic.mDicOrderList != null) {
                        // check file valid.
                        boolean bFindOrderName = false;
                        for (int i = 0; i < EBDic.mDicOrderList.size(); i++) {
                            DicOrder order = EBDic.mDicOrderList.get(i);
                            if (EBDic.dic_order_name != null &&
                                    order.getName().equals(EBDic.dic_order_name)) {
                                bFindOrderName = true;
                                break;
                            }
                        }

                        // If not find, set first order as current order.
                        if (bFindOrderName == false) {
                            // get(0) assumes the list from the file is not empty; an empty list
                            // would throw here, because only the other branch checks size.
                            DicOrder order = EBDic.mDicOrderList.get(0);

                            EBDic.dicOrder_setName(order.getName(), this);

                            pre.edit().putString("dictionary_order", order.getDicsString()).commit();
                            pre.edit().putString("dictionary_select", order.getSelectionsString()).commit();
                            pre.edit().putString("dictionary_type", order.getTypesString()).commit();

                        }


                    } else {
                        // Without an order file the stored name is dropped, so a later start does
                        // not look for a list that cannot be loaded.
                        EBDic.dic_order_name = null;
                        pre.edit().remove("dic_order_name").commit();
                    }
                } else {
                    // With no saved name, the first list in the file, if there is one, is made
                    // current and its strings are saved.
                    EBDic.mDicOrderList = EBDic.dicOrder_getListsFromFile(this);
                    EBDic.dic_order_name = null;

                    if (EBDic.mDicOrderList != null && EBDic.mDicOrderList.size() > 0) {
                        DicOrder order = EBDic.mDicOrderList.get(0);

                        EBDic.dicOrder_setName(order.getName(), this);

                        pre.edit().putString("dictionary_order", order.getDicsString()).commit();
                        pre.edit().putString("dictionary_select", order.getSelectionsString()).commit();
                        pre.edit().putString("dictionary_type", order.getTypesString()).commit();

                    }

                }
            }
        }


        String[] ClipboardTexts = getResources()
                .getStringArray(R.array.clipboard_text);
        String ClipboardText = pre.getString("clipboard_text",
                ClipboardTexts[1]);

        // Clipboard text is on only in the profession version and only when the stored choice is
        // not entry 1 of the resource array.
        if (EBDic.PROFESSION_VERSION == true) {
            EBDicSettings.ClipboardText = true;
            if (ClipboardText.equals(ClipboardTexts[1])) {
                EBDicSettings.ClipboardText = false;
            }
        } else {
            EBDicSettings.ClipboardText = false;
        }
        if (EBDic.PROFESSION_VERSION == true) {

            EBDicSettings.bTagLevel = pre.getBoolean("use_tag_level", true);

        } else {
            EBDicSettings.bTagLevel = false;
        }

        boolean note_tag_mode = pre.getBoolean("show_words_tag", false);

        String[] settings_tag_or_all_word = getResources().getStringArray(R.array.settings_capture_tags_level);
        String default_tag_or_all_word = settings_tag_or_all_word[0];
        if (note_tag_mode) {
            default_tag_or_all_word = settings_tag_or_all_word[1];
        }


        String TagOrAllWord = pre.getString("db_tag_or_all_word", default_tag_or_all_word);


        // The stored string is matched against the resource labels to get an index from 0 to 4; an
        // unknown label stays 0.
        int tagOrAllWord = 0;

        if (TagOrAllWord.equals(settings_tag_or_all_word[1])) {
            tagOrAllWord = 1;
        } else if (TagOrAllWord.equals(settings_tag_or_all_word[2])) {
            tagOrAllWord = 2;
        } else if (TagOrAllWord.equals(settings_tag_or_all_word[3])) {
            tagOrAllWord = 3;
        } else if (TagOrAllWord.equals(settings_tag_or_all_word[4])) {
            tagOrAllWord = 4;
        }

        // Without the profession version, only levels 0 and 1 are allowed; a higher choice is
        // saved back as entry 1, but tagOrAllWord itself is not changed in this method.
        if (EBDic.PROFESSION_VERSION == false) {
            if (tagOrAllWord > 1) {
                pre.edit().putString("db_tag_or_all_word", settings_tag_or_all_word[1]).commit();
            }
        }


        // font image algorithm
        String[] fontImageAlgorithms = getResources().getStringArray(R.array.settings_font_image_algorithm);
        String sFontImageAlgorithm = pre.getString("font_image_algorithm", fontImageAlgorithms[0]);
        FontImageAlgorithm = 0;
        if (sFontImageAlgorithm.equals(fontImageAlgorithms[1])) {
            FontImageAlgorithm = 1;
        }

        if (sFontImageAlgorithm.equals(fontImageAlgorithms[2])) {
            FontImageAlgorithm = 2;
        }

        if (sFontImageAlgorithm.equals(fontImageAlgorithms[3])) {
            FontImageAlgorithm = 3;
        }

        // Always use 0.
        FontImageAlgorithm = 0;


        String LinkDecoration = pre.getString("link_decoration", "0");

        EBDicSettings.LinkDecoration = Integer.parseInt(LinkDecoration);

        String listSize = pre.getString("list_view_size", "200");

        // The defaults are swapped compared with the field initializers: the list size falls back
        // to 200 here and the auto-search size to 20.
        ListViewSize = Integer.parseInt(listSize);

        String listAutoSearchSize = pre.getString("list_auto_search_view_size", "20");

        ListAutoSearchViewSize = Integer.parseInt(listAutoSearchSize);


        String TextSize = pre.getString("text_view_size", "5");

        TextViewSize = Integer.parseInt(TextSize);

        int m = pre.getInt("search_method", 0);

        searchMethod = m;

        String f = pre.getString("font_size", "22");

        fontSize = Integer.parseInt(f);
        EBDicSettings.fontSize = fontSize;

        String textColor = pre.getString("text_color", "0");

        currentTextColor = Integer.parseInt(textColor);

        String TextLineHeight = pre.getString("text_line_hight", "1.2");

        EBDicSettings.TextLineHeight = Double.parseDouble(TextLineHeight);

        String NotePageSize = pre.getString("note_page_size", "8");

        note_page_count = Integer.parseInt(NotePageSize);

        String lf = pre.getString("list_font_size", "20");

        ListfontSize = Integer.parseInt(lf);
        EBDicSettings.ListfontSize = ListfontSize;

        String[] backgroundColors = getResources().getStringArray(R.array.settings_background_color);
        String sBackgroundColor = pre.getString("background_color", backgroundColors[1]);
        BackgroundColor = 0;
        if (sBackgroundColor.equals(backgroundColors[1])) {
            BackgroundColor = 1;
        }

        // Always on.
        BackgroundColor = 1;


        KEYWORD_COLOR = pre.getInt(EBDic.KEY_KEYWORD_COLOR, 16217088);
        LINK_COLOR = pre.getInt(EBDic.KEY_LINK_COLOR, -13388315);


        String[] settings_yes_no = getResources().getStringArray(R.array.settings_yes_no);
        String KeyowrdEmphasize = pre.getString("emphasize_word", settings_yes_no[0]);
        // Emphasis is on unless the stored value equals the "no" entry, settings_yes_no[1].
        web_settings_word_emphasize = 1;
        if (KeyowrdEmphasize.equals(settings_yes_no[1])) {
            web_settings_word_emphasize = 0;
        }

        String list_dictionary_title_size = pre.getString("list_dictionary_title_size", "3");

        listDictionaryTitleSize = Integer.parseInt(list_dictionary_title_size);


        String[] autoSearchs = getResources()
                .getStringArray(R.array.settings_auto_search);
        String AutoSearch = pre.getString("auto_search",
                autoSearchs[0]);

        // Entry 0 of the auto-search array means the feature is off and maps to -1; any other
        // stored value must be a number, or parseInt throws.
        if (autoSearchs[0].equals(AutoSearch)) {
            autoSearch = -1;
        } else {
            autoSearch = Integer.parseInt(AutoSearch);
        }


        String[] settings_tts_language = getResources().getStringArray(R.array.settings_tts_language);
        String TTSLanguage = pre.getString("tts_language",
                settings_tts_language[0]);

        EBDicSettings.TTSLanguage = 0;
        for (int i = 1; i < settings_tts_language.length; i++)
            if (TTSLanguage.equals(settings_tts_language[i]))
                EBDicSettings.TTSLanguage = i;

        getResources().getStringArray(R.array.settings_web_search_method);
        // The yes/no labels are used here, not the web search method array on the line above,
        // whose result is thrown away.
        String WebSearchMehod = pre.getString("web_search_method", settings_yes_no[0]);

        use_web_search_in_webview_list = true;
        if (WebSearchMehod.equals(settings_yes_no[1])) {
            use_web_search_in_webview_list = false;
        }

        String WebSearchAutoLoad = pre.getString("web_search_auto_load", settings_yes_no[0]);
        use_web_search_auto_load = true;
        if (WebSearchAutoLoad.equals(settings_yes_no[1])) {
            use_web_search_auto_load = false;
        }


        String[] settings_searchOrientation = getResources().getStringArray(
                R.array.settings_orientation);
        String or = pre.getString("orientation", settings_searchOrientation[0]);
        // A stored value that matches none of the four labels leaves EBDicSettings.orientation at
        // whatever value it already had.
        if (or.compareTo(settings_searchOrientation[0]) == 0) {
            EBDicSettings.orientation = 0;
        } else if (or.compareTo(settings_searchOrientation[1]) == 0) {
            EBDicSettings.orientation = 1;
        } else if (or.compareTo(settings_searchOrientation[2]) == 0) {
            EBDicSettings.orientation = 2;
        } else if (or.compareTo(settings_searchOrientation[3]) == 0) {
            EBDicSettings.orientation = 3;
        }


        String LinkVibration = pre.getString("link_vibration", settings_yes_no[0]);
        EBDicSettings.LinkVibration = 0;
        if (LinkVibration.equals(settings_yes_no[1])) {
            EBDicSettings.LinkVibration = 1;
        }

        capture_top_buttons_flag = pre.getInt("KEY_CAPTURE_TOP_BUTTONS_FLAG", 3);
        capture_thumbpin_attach = pre.getBoolean("KEY_CAPTURE_THUMBPIN_ATTACH", false);

        String CaptureContextFontSize = pre.getString("capture_dic_context_font_size", "0");
        EBDicCaptureSettings.capture_context_font_size = EBDic.getInteger(CaptureContextFontSize, 0);

        String MultiListMinSize = pre.getString("capture_multilist_min_size", "16");

        EBDicCaptureSettings.MultiListMinSize = Integer.parseInt(MultiListMinSize);


        String[] settings_list_appearance = getResources().getStringArray(R.array.settings_list_appearance);
        String listAppearance = pre.getString("capture_list_appearance", settings_list_appearance[1]);
        list_view_appearance = 0;
        if (listAppearance.equals(settings_list_appearance[1])) {
            list_view_appearance = 1;
        }


        use_indicator = pre.getBoolean("capture_use_indicator", true);


        // The default swipe gesture is 0 below API 19 and 1 from API 19 up; a value that cannot be
        // parsed becomes 0.
        String contextSwipeGesture = pre.getString("capture_context_swipe_gesture", Build.VERSION.SDK_INT < 19 ? "0" : "1");
        EBDicCaptureSettings.context_swipe_gesture = EBDic.getInteger(contextSwipeGesture, 0);
        use_viewpager = (EBDicCaptureSettings.context_swipe_gesture != 0);

        // Below API 19 the view pager is forced off unless tnw_flag is not 0.
        if (Build.VERSION.SDK_INT < 19 && EBDic.tnw_flag == 0) {
            EBDicCaptureSettings.context_swipe_gesture = 0;
            use_viewpager = false;
        }


        String CaptureClickSearch = pre.getString("capture_click_search", "0");

        EBDicCaptureSettings.capture_click_search = Integer.parseInt(CaptureClickSearch);

        EBDicCaptureSettings.search_word_for_send_word = pre.getBoolean("capture_search_word_for_send_word", false);

        String AutoMin = pre.getString("capture_auto_min", settings_yes_no[0]);
        EBDicCaptureSettings.AutoMin = 0;
        if (AutoMin.equals(settings_yes_no[1])) {
            EBDicCaptureSettings.AutoMin = 1;
        }


        String[] settings_text_double_tap = getResources().getStringArray(R.array.settings_capture_text_double_tap);
        String TextDoubleTap = pre.getString("capture_text_double_tap", settings_text_double_tap[0]);
        EBDicCaptureSettings.TextDoubleTap = 0;
        if (TextDoubleTap.equals(settings_text_double_tap[1])) {
            EBDicCaptureSettings.TextDoubleTap = 1;
        } else if (TextDoubleTap.equals(settings_text_double_tap[2])) {
            EBDicCaptureSettings.TextDoubleTap = 2;
        } else if (TextDoubleTap.equals(settings_text_double_tap[3])) {
            EBDicCaptureSettings.TextDoubleTap = 3;
        } else if (TextDoubleTap.equals(settings_text_double_tap[4])) {
            EBDicCaptureSettings.TextDoubleTap = 4;
        } else if (TextDoubleTap.equals(settings_text_double_tap[5])) {
            EBDicCaptureSettings.TextDoubleTap = 5;
        } else if (TextDoubleTap.equals(settings_text_double_tap[6])) {
            EBDicCaptureSettings.TextDoubleTap = 6;
        }


        String StayResident = pre.getString("capture_stay_resident", settings_yes_no[0]);

        boolean lagerIcon = pre.getBoolean("capture_smaller_min_icon", false);

        // The preference is named for a larger icon, so the small-icon field holds its inverse.
        use_small_small_capture_icon = !lagerIcon;

        EBDicCaptureSettings.capture_no_split_show_title =
                pre.getBoolean("capture_no_split_show_title", false);

        EBDicCaptureSettings.StayResident = 0;
        if (StayResident.equals(settings_yes_no[1])) {
            EBDicCaptureSettings.StayResident = 1;
        }


        String ListHeightRatio = pre.getString("capture_list_height_ratio", "0.3");

        EBDicCaptureSettings.ListHeightRatio = Double.parseDouble(ListHeightRatio);


        String ListWidthRatio = pre.getString("capture_list_Landscape_width_ratio", "0.3");

        EBDicCaptureSettings.ListLandscapeWidthRatio = Double.parseDouble(ListWidthRatio);


        String[] settings_capture_orientation = getResources().getStringArray(
                R.array.settings_capture_orientation);
        String captureOrientation = pre.getString("capture_orientation", settings_capture_orientation[0]);
        EBDicCaptureSettings.orientation = 0;
        if (captureOrientation.equals(settings_capture_orientation[1])) {
            EBDicCaptureSettings.orientation = 1;
        } else if (captureOrientation.equals(settings_capture_orientation[2])) {
            EBDicCaptureSettings.orientation = 2;
        } else if (captureOrientation.equals(settings_capture_orientation[3])) {
            EBDicCaptureSettings.orientation = 3;
        }

        // Only capture orientation 0 uses the full-screen list; orientations 1 to 3 do not.
        if (EBDicCaptureSettings.orientation == 0) {
            use_full_capture_screen_list = true;
        } else {
            use_full_capture_screen_list = false;
        }

        String CapturelistSize = pre.getString("capture_list_view_size", "30");

        EBDicCaptureSettings.ListViewSize = Integer.parseInt(CapturelistSize);

        String CapturelistAutoSearchSize = pre.getString("capture_list_auto_search_view_size", "20");

        EBDicCaptureSettings.ListAutoSearchViewSize = Integer.parseInt(CapturelistAutoSearchSize);

        // Both capture list sizes must be parsed before they are passed on together here.
        EBDic.setCaptureSearchListSize(EBDicCaptureSettings.ListViewSize, EBDicCaptureSettings.ListAutoSearchViewSize);


        String indicator_title_size = pre.getString("capture_indicator_title_size", "3");

        EBDicCaptureSettings.indicatorTitleSize = Integer.parseInt(indicator_title_size);


        // The default indicator font size is worked out from the widget font size array, with 12
        // given to checkFontSize.
        String indicator_font_size = pre.getString("capture_indicator_font_size",
                EBDic.checkFontSize(R.array.settings_widget_font_size, 12, this));

        EBDicCaptureSettings.indicatorFontSize = Integer.parseInt(indicator_font_size);


        // The gesture maps set above are checked only after every capture setting has been loaded.
        checkGestureAllOP();


        // read web search data.
        EBDic.readWebSearchData(this, web_search_data_list);

    }

    void SyncDicNameList() {
        final String[] _options = EBDic.getDicNameList();
        EBDic.dicInfos = EBDic.getDicInfoList();

        // save currently supported dictionary count
        dictionary_count = _options.length;
        // The count is saved before the lists are rebuilt, so it always reflects the dictionaries
        // found on this pass.
        pre.edit().putInt("dic_total_count", dictionary_count).commit();

        EBDic.tnw_dic_get_index();

        EBDic.dics = new ArrayList<>(_options.length);
        EBDic.selections = new ArrayList<>(_options.length);
        EBDic.dicsIndexes = new ArrayList<>(_options.length);
        String dic_order = pre.getString("dictionary_order", "");
        String dic_select = pre.getString("dictionary_select", "");
        String dic_type = pre.getString("dictionary_type", "");
        String dic_info = pre.getString("dictionary_info", "");

        String[] dic_order_list;
        String[] dic_select_list;
        String[] dic_type_list;
        String[] dic_info_list;
        // A blank saved order means nothing was stored yet; all four lists start empty so every
        // dictionary is appended below with default values.
        if (dic_order.trim().length() <= 0) {
            dic_order_list = new String[0];
            dic_select_list = new String[0];
            dic_type_list = new String[0];
            dic_info_list = new String[0];
        } else {
            dic_order_list = dic_order.split(",");
            dic_select_list = dic_select.split(",");
            dic_type_list = dic_type.split(",");
            dic_info_list = dic_info.split(",");
        }

        // The type and info lists are aligned with the select list; if their lengths differ they
        // are replaced with defaults ("0" type, empty info) so the indexed reads below stay in
        // bounds.
        if (dic_select_list.length != dic_type_list.length) // protection
        {
            dic_type_list = new String[dic_select_list.length];
            for (int i = 0; i < dic_select_list.length; i++)
                dic_type_list[i] = "0";
        }

        if (dic_select_list.length != dic_info_list.length) // protection
        {
            dic_info_list = new String[dic_select_list.length];
            for (int i = 0; i < dic_select_list.length; i++)
                dic_info_list[i] = "";
        }

        // generate dic types
        dics_type = "";
        // These strings follow native dictionary order, not the user's order; names use ':' as
        // separator while types and ids use ','.
        for (int i = 0; i < _options.length; i++) {
            if (i == (_options.length - 1)) {
                dics_type = dics_type + EBDic.dicInfos[i].type;
            } else {
                dics_type = dics_type + EBDic.dicInfos[i].type + ",";
            }
        }

        // generate dic ids
        dics_ids = "";
        for (int i = 0; i < _options.length; i++) {
            if (i == (_options.length - 1)) {
                dics_ids = dics_ids + EBDic.dicInfos[i].id;
            } else {
                dics_ids = dics_ids + EBDic.dicInfos[i].id + ",";
            }
        }

        // generate dic names
        dics_names = "";
        for (int i = 0; i < _options.length; i++) {
            if (i == (_options.length - 1)) {
                dics_names = dics_names + EBDic.dicInfos[i].name;
            } else {
                dics_names = dics_names + EBDic.dicInfos[i].name + ":";
            }
        }

        Set<Integer> DicsIndexSet = new HashSet<>();

        // Rebuild the user's saved order: each saved entry takes the first installed dictionary it
        // matches, and saved entries with no match are dropped.
        for (int i = 0; i < dic_order_list.length; i++) {
            for (int j = 0; j < _options.length; j++) {
                int type = 0;

                try {
                    type = Integer.parseInt(dic_type_list[i]);
                } catch (java.lang.NumberFormatException e) {
                }

                int id = 0;
                if (dic_info_list[i].length() > 0)
                    id = EBDic.getInteger(EBDic.getDicInfoString(dic_info_list[i])[0]);

                // An entry matches only when name and type agree, the stored id is 0 (no id saved)
                // or equals the dictionary's id, and that dictionary was not already placed, so
                // duplicate saved names cannot claim the same dictionary twice.
                if (dic_order_list[i].compareTo(_options[j]) == 0 && type == EBDic.dicInfos[j].type && (id == 0 || id == EBDic.dicInfos[j].id) && !DicsIndexSet.contains(j)) {
                    EBDic.dics.add(dic_order_list[i]);
                    EBDic.printToFile(this, "[Service][SyncDicNameList] add " + dic_order_list[i]);
                    EBDic.dicsIndexes.add(j);
                    DicsIndexSet.add(j);

                    if (dic_select_list[i].compareTo("true") == 0)
                        EBDic.selections.add(true);
                    else
                        EBDic.selections.add(false);

                    break;
                }
            }
        }

        // Dictionaries missing from the saved order are appended in their native order and start
        // selected, so a newly installed dictionary is searched by default.
        for (int i = 0; i < _options.length; i++) {
            boolean flag_found = false;

            if (DicsIndexSet.contains(i))
                flag_found = true;

            if (!flag_found) {
                EBDic.dics.add(_options[i]);
                EBDic.dicsIndexes.add(i);
                EBDic.selections.add(true);
            }
        }

        String dics_paragrah_size_info = pre.getString("dictionary_paragrah_size", "");

        int sizes[] = new int[_options.length];
        int chinese_convert[] = new int[_options.length];
        boolean bSameValue = true;
        for (int i = 0; i < _options.length; i++) {
            // Clear all per-dictionary sizes first so dictionaries without a saved record end at
            // 0.
            EBDic.dicInfos[i].paragrah_size = 0;
            sizes[i] = 0;
            chinese_convert[i] = 0;
        }

        if (dics_paragrah_size_info.length() > 0) {
            String[] p_info = dics_paragrah_size_info.split(",");

            // Each saved record is four comma fields: name, type, id, and a colon list of
            // paragraph size, baseline, font size percent and chinese convert. For example
            // "A,1,5,12:3" gives size 12, baseline 3, and 0 for the rest; trailing fields that
            // don't make a full record are ignored.
            int dd_num = p_info.length / 4;

            String d_names[] = new String[dd_num];
            int d_types[] = new int[dd_num];
            int d_ids[] = new int[dd_num];
            String d_paragraph_size[] = new String[dd_num];
            String d_epwing_baseline[] = new String[dd_num];
            String d_percentage_font_size[] = new String[dd_num];
            String d_chinese_convert[] = new String[dd_num];

            for (int i = 0; i < dd_num; i++) {
                int ind = 4 * i;

                d_names[i] = p_info[ind];
                d_types[i] = EBDic.getInteger(p_info[ind + 1]);
                d_ids[i] = EBDic.getInteger(p_info[ind + 2]);
                String[] info_dic = p_info[ind + 3].split(":");
                d_paragraph_size[i] = info_dic[0];
                d_epwing_baseline[i] = "0";
                d_percentage_font_size[i] = "0";
                d_chinese_convert[i] = "0";

                if (info_dic.length > 1)
                    d_epwing_baseline[i] = info_dic[1];

                if (info_dic.length > 2)
                    d_percentage_font_size[i] = info_dic[2];

                if (info_dic.length > 3)
                    d_chinese_convert[i] = info_dic[3];
            }

            bSameValue = true;
            // Fast path: when the saved records line up one to one with the installed
            // dictionaries, values are copied by position. Any mismatch stops this and falls back
            // to a search by name, type and id.
            if (dd_num == _options.length) {
                for (int i = 0; i < _options.length; i++)
                    if (_options[i].compareTo(d_names[i]) != 0 || d_types[i] != EBDic.dicInfos[i].type || (d_types[i] != 0 && d_ids[i] != EBDic.dicInfos[i].id)) {
                        bSameValue = false;
                        break;
                    } else {
                        EBDic.dicInfos[i].paragrah_size = EBDic.getInteger(d_paragraph_size[i]);
                        sizes[i] = EBDic.dicInfos[i].paragrah_size;

                        EBDic.dicInfos[i].epwing_baseline = EBDic.getInteger(d_epwing_baseline[i]);
                        EBDic.dicInfos[i].percent_font_size = EBDic.getInteger(d_percentage_font_size[i]);
                        EBDic.dicInfos[i].chinese_convert = EBDic.getInteger(d_chinese_convert[i]);
                        chinese_convert[i] = EBDic.dicInfos[i].chinese_convert;
                    }
            } else
                bSameValue = false;

            // Partial results from the fast path are overwritten here, because every dictionary is
            // either matched again or reset.
            if (!bSameValue) {
                for (int i = 0; i < _options.length; i++) {
                    boolean bfound_dic = false;
                    for (int j = 0; j < dd_num; j++) {
                        if (_options[i].compareTo(d_names[j]) == 0 && d_types[j] == EBDic.dicInfos[i].type && (d_types[j] == 0 || d_ids[j] == EBDic.dicInfos[i].id)) {
                            EBDic.dicInfos[i].paragrah_size = EBDic.getInteger(d_paragraph_size[j]);
                            sizes[i] = EBDic.dicInfos[i].paragrah_size;

                            EBDic.dicInfos[i].epwing_baseline = EBDic.getInteger(d_epwing_baseline[j]);
                            EBDic.dicInfos[i].percent_font_size = EBDic.getInteger(d_percentage_font_size[j]);
                            EBDic.dicInfos[i].chinese_convert = EBDic.getInteger(d_chinese_convert[j]);
                            chinese_convert[i] = EBDic.dicInfos[i].chinese_convert;

                            bfound_dic = true;
                            break;
                        }
                    }

                    // Chinese convert is left untouched on the dictionary info here, only the
                    // array passed on is reset to 0.
                    if (!bfound_dic) {
                        EBDic.dicInfos[i].paragrah_size = 0;
                        sizes[i] = 0;
                        EBDic.dicInfos[i].epwing_baseline = 0;
                        EBDic.dicInfos[i].percent_font_size = 0;
                        chinese_convert[i] = 0;
                    }
                }
            }
        }

        EBDic.setDicsParagrahSize(sizes, chinese_convert);

        updateSearchMehods(_options, true);
    }

    void updateSearchMehods(String[] options, boolean updateCapture) {
        updateSearchMehods(options, updateCapture, true);
    }

    /**
     * Serialises the current order, selections, types and id:size info into comma lists, then
     * pushes the selection to the search engine. The main selection is updated only when
     * updateMain is set, and the capture order only when separate capture order is enabled and
     * updateCapture is set.
     */
    void updateSearchMehods(String[] options, boolean updateCapture, boolean updateMain) {
        if (EBDic.dics != null) {
            String dics_list = null;
            String select_list = null;
            String type_list = null;
            String info_list = null;

            for (int i = 0; i < EBDic.dics.size(); i++) {
                if (dics_list == null) {
                    dics_list = EBDic.dics.get(i);
                } else {
                    dics_list = dics_list + "," + EBDic.dics.get(i);
                }

                if (select_list == null) {
                    if (EBDic.selections.get(i)) {
                        select_list = new String("true");
                    } else {
                        select_list = new String("false");
                    }
                } else {
                    if (EBDic.selections.get(i)) {
                        select_list = select_list + "," + "true";
                    } else {
                        select_list = select_list + "," + "false";
                    }
                }

                if (type_list == null) {
                    // dicsIndexes maps each position in the user order back to its native index in
                    // dicInfos.
                    type_list = Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type);
                } else {
                    type_list = type_list + "," + Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type);
                }

                // Each info entry has the form "id:paragraph size", so it matches the form whose
                // first field is read as the id when the saved order is restored.
                String info = Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].id) + ":" + Integer.toString(EBDic.dicInfos[EBDic.dicsIndexes.get(i)].paragrah_size);
                if (info_list == null) {
                    info_list = info;
                } else {
                    info_list = info_list + "," + info;
                }
            }

            // EBDic.dics, selections and dicsIndexes must all have the same length; they are
            // filled together in SyncDicNameList.
            int[] index = new int[EBDic.selections.size()];
            boolean[] sels = new boolean[EBDic.selections.size()];
            for (int i = 0; i < EBDic.selections.size(); i++) {
                // Look up the engine index by name, type and id, so dictionaries sharing a name
                // still resolve separately.
                index[i] = EBDic.getDicIndex(EBDic.dics.get(i), EBDic.dicInfos[EBDic.dicsIndexes.get(i)].type, EBDic.dicInfos[EBDic.dicsIndexes.get(i)].id);
                sels[i] = EBDic.selections.get(i);
            }

            if (updateMain)
                EBDic.setSelectedDicsName(sels, index, 0);

            if (IWebHttpServer.use_separate_capture_order && updateCapture) {
                updateCaptureOrderName(sels, index, options);
            }
        }
    }

/**
 * Background service behind both the floating capture window and the embedded web server; every
 * command reaches it through onStartCommand intents, and state shared with the web UI lives in
 * static fields.
 */

	public static int wifiAvailable = 0; // 0 : disable, 1 : OK
	public static int hotspot = 0; // 0 : disable, 1 : enable hotspot
	private Cursor mAlternateCursor = null;

	private ListView mDictListView; // dictionary list view

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean toNotification = true;

		if (intent != null) {
			EBLog.d("IWebHttpServer[EBDic]",
					"onStartCommand() action = " + intent.getAction() + ", cmd="
							+ intent.getStringExtra("command"));
		}

		if (EBDic.frequent_check_pro) {
			boolean changePro = EBDic.checkPro(this, mDbPreferenceHelper);
			updateEBDicNonPro(changePro);
		}

		if (intent != null) {
			String action = intent.getAction();
			if (action != null
					&& action.equals("com.drareza.webserver.servicecommand")) {
				toNotification = false;
				String cmd = intent
						.getStringExtra("command");

				// cmd is dereferenced without a null check, so any intent with this action must
				// carry a "command" extra.
				if (cmd.equals("cmd_theme_type")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					int bClearCache = (int) intent.getLongExtra(
							"command_value2", 0);
					BackgroundColor = value;

					if (bClearCache == 1) {
						this.clearCacheViewPager();
					}

					changeCaptureWindowTheme();
					this.refreshListContent(true);
					if (cur_book_index == -1 && isCaptureViewNote) {
						this.closeCaptureWindow();
					} else {
						this.refreshContent();
						this.clearViewPager(false);
					}

					int[] background_color_data = getThemeType();

					JsonArray jsonArray = new JsonArray();
					for (int i = 0; i < background_color_data.length; i++) {
						jsonArray.add(background_color_data[i]);
					}
					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_theme").add(
									"data", jsonArray);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_notebook_db_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_notebook_db_change")
							.add("data", value);

					// web_ui_db_value_change is reset to -1 only after a successful send, so a
					// value of -1 means nothing is pending.
					web_ui_db_change = 1;
					web_ui_db_value_change = value;

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					// The web_ui_*_change flags work as a pending marker: they are set before the
					// broadcast and cleared only when sendAllWebSocketMessage reports success, so
					// a change made while no client was connected stays flagged.
					if (send == true) {
						web_ui_db_change = 0;
						web_ui_db_value_change = -1;
					}
				} else if (cmd
						.equals("cmd_db_name_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					changeDbFile();

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_db_name_change")
							.add("current_database_file", current_database_file)
							.add("pageCount", getNotePageCount())
							.add("currentPage", getNoteCurrentPage() + 1);

					web_ui_db_name_change = 1;

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_db_name_change = 0;
					}
				} else if (cmd
						.equals("cmd_page_size")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_page_size").add(
									"data", value);

					web_ui_page_size_change = 1;

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_page_size_change = 0;
					}

					// A page size change resets to "no page selected" (-1) and reloads the page
					// count from the settings value.
					note_current_page = -1;
					note_page_count = EBDicSettings.notePageSize;
				} else if (cmd
						.equals("cmd_dictionary_title_size")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_dictionary_title_size")
							.add("value", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_web_search_method")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					use_web_search_in_webview_list = true;
					if (value == 1)	use_web_search_in_webview_list = false;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_web_search_method")
							.add("value", use_web_search_in_webview_list ? 1 : 0);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_web_search_auto_load")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					use_web_search_auto_load = true;
					if (value == 1)	use_web_search_auto_load = false;
				} else if (cmd.equals("cmd_update_capture_layout")) {
					if (bHasAddedView) {
						this.adjustCaptureLayout(
								EBDicCaptureSettings.ListHeightRatio,
								bHasAddedView);
						setCaptureLastMinOrSmallest();
					}
				} else if (cmd
						.equals("cmd_update_capture_split_view")) {
					if (bHasAddedView) {
						updateFullListScreen();
						setCaptureWindowFags(false);
					}
				} else if (cmd.equals("cmd_sync_dic_order")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					boolean bSynDicOrder = false;
					if (value == 1) {
						bSynDicOrder = true;
					}

					// Sending 1 means the capture window follows the main dictionary order; any
					// other value gives it its own order.
					use_separate_capture_order = !bSynDicOrder;

					// Any capture search still in progress is stopped before the order mode
					// changes, so it does not finish against the old dictionary order.
					synchronized (thread_start_obj) {
						if (thread_search_capture != null
								&& thread_search_capture.isAlive()
								&& capture_thread_start == true) {
							EBDic.StopSearchWord(1);
						}
					}

					if (mSearchDicsDialog != null
							&& mSearchDicsDialog.isShowing()) {
						mSearchDicsDialog.dismiss();
						mSearchDicsDialog = null;
					}

					// The order name and the native setting change together under the shared lock,
					// so other users of lock never see the name and the JNI mode out of step.
					synchronized (lock) {
						if (use_separate_capture_order) {
							updateCaptureOrderName(null, null, null);
						}
						EBDic.JniSetting(2, use_separate_capture_order ? 1
								: 0);
					}
				} else if (cmd.equals("cmd_update_smaller_icon")) {
					if (bHasAddedView
							&& (mWinSmallest || use_small_top_heigh_capture)) {
						mWinSmallest = false;
						setCaptureWindowSmallest();
					}
				} else if (cmd.equals("cmd_update_list_appearance")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					list_view_appearance = value;
					closeCaptureWindow(true);
				} else if (cmd.equals("cmd_update_context_swipe_gesture")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					EBDicCaptureSettings.context_swipe_gesture = value;
					closeCaptureWindow(true);
					updateWebView(EBDicCaptureSettings.context_swipe_gesture != 0);
				} else if (cmd.equals("cmd_capture_update_indicator_use")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					closeCaptureWindow(true);
				} else if (cmd.equals("cmd_capture_window_animation")) {
					updateWindowAnimatation();
				} else if (cmd.equals("cmd_capture_update_indicator_title_size")
						|| cmd.equals("cmd_capture_update_indicator_font_size")) {

					if (mPageIndicator != null) {
						mPageIndicator
								.setFontSize(EBDicCaptureSettings.indicatorFontSize);
					}
					if (bHasAddedView && mPageIndicator != null) {
						if (mPageIndicator.getVisibility() == View.VISIBLE) {
							mPageIndicator.notifyDataSetChanged(false);
							if (contentViewpager != null) {
								mPageIndicator.setCurrentTabItem(contentViewpager
										.getCurrentItem());
							} else {
								updateIndicatorPosition();
							}
						}
					}
				} else if (cmd.equals("cmd_capture_windows_reset")) {
					updateDisplaySize(true);
					saveCaptureWindowPosition(true);
					if (bHasAddedView) {
						// The reset position is always stored, but the current size is copied only
						// in normal state (the full size when not smallest, the width only in
						// state 1), so a minimized window keeps its collapsed height.
						mWindowParams.x = mWindow_Default_X;
						mWindowParams.y = mWindow_Default_Y;

						mWindowParams_now.x = mWindowParams.x;
						mWindowParams_now.y = mWindowParams.y;
						if (mWinStatus == 0 && mWinSmallest == false) {
							mWindowParams_now.width = mWindowParams.width;
							mWindowParams_now.height = mWindowParams.height;
						} else if (mWinStatus == 1) {
							mWindowParams_now.width = mWindowParams.width;
						}

						// A maximized window is not relaid out here; its stored normal position
						// takes effect when it leaves the maximized state.
						if (!(isCaptureMaxWindow() && bMaxWindowsStatus)) {
							mWindowManager.updateViewLayout(
									mCaptureWindowLayout, mWindowParams_now);
						}
					}
					Toast.makeText(
							this,
							R.string.capture_windows_position_size_reset_complete,
							Toast.LENGTH_LONG).show();
				} else if (cmd.equals("cmd_update_notification")) {
					toNotification = true;
				} else if (cmd.equals("cmd_debug_info")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					if (server != null) {
						// The debug info is collected on a separate thread so the service's main
						// thread is not blocked. stopDebug is cleared first so the new run is not
						// stopped at once.
						Runnable runGetDebugR = new Runnable() {
							public void run() {
								runGetDebug("tnw", false);
							}
						};
						stopDebug = false;
						thread_get_debug_info = new Thread(null, runGetDebugR,
								"get cmd debug info");
						thread_get_debug_info.start();
					}
				} else if (cmd.equals("cmd_seach_method")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					searchMethod = value;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_search_method")
							.add("data", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd.equals("cmd_pro_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					// The pro change command writes into searchMethod, the same field the search
					// method command uses.
					searchMethod = value;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_pro_change")
							.add("data", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_seach_full_info")) {
					String dic_name = intent
							.getStringExtra("dic_name");
					int progress = (int) intent.getLongExtra("progress", -1);
					int total_hits = (int) intent
							.getLongExtra("total_hits", -1);
					int dic_hits = (int) intent.getLongExtra("dic_hits", -1);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_search_full_info")
							.add("dic_name", (dic_name == null) ? "" : dic_name)
							.add("progress", progress).add("total_hits", total_hits)
							.add("dic_hits", dic_hits);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd
						.equals("cmd_dics_selection_change")) {
					EBDic.current_use_dics_index = (int) intent
							.getLongExtra("command_value", 0);

					int where = (int) intent.getLongExtra(
							"command_value2", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_dics_selection_change")
							.add("index", EBDic.current_use_dics_index);

					if (mSearchDicsDialog != null
							&& mSearchDicsDialog.isShowing()) {
						if (where != 2) {
							mSearchDicsDialog.dismiss();
							mSearchDicsDialog = null;
						}
					}

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}

				} else if (cmd.equals("cmd_capture_dics_selection_change")) {
					String order_name = intent.getStringExtra("command_value_string");

					// The search is rerun only in separate-order mode, and only when the changed
					// order is the capture window's own one or no capture order has been chosen
					// yet; in shared-order mode nothing is searched here.
					boolean doSearch = true;
					if (use_separate_capture_order
							&& dic_order_name_capture != null
							&& order_name != null
							&& dic_order_name_capture.equals(order_name)) {
						doSearch = true;
					} else if (use_separate_capture_order
							&& dic_order_name_capture == null) {
						doSearch = true;
					} else {
						doSearch = false;
					}
					if (doSearch) {
						updateSearchMehods(null, true, false);
					}
				} else if (cmd.equals("cmd_highlight_color_change")) {
					hightLightColor = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_highlight_color_change")
							.add("hightLightColor", hightLightColor);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd.equals("cmd_recent_words_close")) {
					if (mDbHistoryHelper != null) {
						if (mHistoryCursor != null) {
							mHistoryCursor.close();
							mHistoryCursor = null;
						}
						mDbHistoryHelper.close();
						mDbHistoryHelper = null;
					}
				} else if (cmd.equals("cmd_recent_words_change")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);
					String word = intent.getStringExtra("command_value_string");

					// Value 2 reopens the history database from the sdcard under lockHistory. If
					// the open fails, the helper is left null rather than half-open.
					if (value == 2) {
						String historyDb = sdcardEbdicDir + "/data/"
								+ "history.dat";
						synchronized (lockHistory) {
							mDbHistoryHelper = new DbHistoryAdapter(this);
							try {
								if (mDbHistoryHelper != null) {
									mDbHistoryHelper
											.openfullPathDB(historyDb);
								}
							} catch (SQLiteException sqle) {
								sqle.printStackTrace();
								EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + sqle.getMessage());

								mDbHistoryHelper = null;
							}
						}
					}

					// A word is sent only for value 0 and only when it is not blank; every other
					// case sends null with the value.
					if (value == 0 && word != null && word.trim().length() > 0) {
						SendWebHistoryWord(word, value);
					} else {
						SendWebHistoryWord(null, value);
					}
				} else if (cmd.equals("cmd_highlight_change")
						&& mNotesCursor != null && mDbHelper != null) {
					int page = (int) intent.getLongExtra(
							"command_value", 0);
					int offset = (int) intent.getLongExtra(
							"command_value2", 0);
					int book_index = (int) intent.getLongExtra(
							"command_value3", 0);
					long row_id = intent.getLongExtra(
							"command_value4", 0);

					// The notes cursor is reopened to pick up the highlight edit, and its old row
					// position is restored so paging stays in place.
					if (mNotesCursor != null) {
						int old_pos = mNotesCursor.getPosition();

						if (mNotesCursor != null) {
							mNotesCursor.close();
						}
						// The new cursor replaces the closed one at once, so the field never keeps
						// a closed cursor.
						mNotesCursor = mDbHelper.getall();

						mNotesCursor.moveToPosition(old_pos);
					}

					int delta_cursor = 0;

					if (go_offset >= offset) {
						delta_cursor = go_offset - offset;
					} else {
						delta_cursor = offset - go_offset;
					}

					web_ui_highlight_change = 1;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_highlight_change")
							.add("page", page).add("offset", offset)
							.add("book_index", book_index)
							.add("note_row_id", row_id);

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_highlight_change = 0;
					}
				} else if (cmd.equals("cmd_db_op_change")) {
					int page = (int) intent.getLongExtra(
							"command_value", 0);
					int add = (int) intent.getLongExtra(
							"command_value2", 0);

					// If no notes cursor is open it stays closed, and the page count below
					// reflects whatever getNotePageCount uses without one.
					if (mNotesCursor != null) {
						mNotesCursor.close();
						mNotesCursor = mDbHelper.getall();
					}

					int total_page = getNotePageCount();

					web_ui_db_op_change = 1;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_db_op_change")
							.add("page", page).add("add", add)
							.add("total_page", total_page);

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_db_op_change = 0;
					}

				} else if (cmd
						.equals("cmd_word_emphasize")) {
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					web_settings_word_emphasize = value;

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_word_emphasize")
							.add("value", value);

					if (server != null) {
						server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
				} else if (cmd.equals("cmd_play_web_sound")) {
					String word = intent.getStringExtra("command_play_sound_word");
					if (word != null && word.length() > 0) {

						JsonObject rspJsonObject = new JsonObject().add("cmd",
								"rsp_play_sound").add("word", word);

						if (server != null) {
							server.sendAllWebSocketMessage(rspJsonObject
									.toString());
						}
					}
				} else if (cmd.equals("cmd_send_word")) {
					final String	_word = intent.getStringExtra("command_play_sound_word");
					String			word = _word;
					final int _book_index = intent.getIntExtra(
							"command_value", -1);
					// getExtras() is dereferenced directly, so this command always needs an extras
					// bundle, which the "command" extra guarantees.
					int parse = intent.getExtras().getInt("parse", 0);
					String[] words = null;
					// With parse set to 1, the entry is split into two parts and the first becomes
					// the searched word. words stays null otherwise, which the check below relies
					// on by testing parse first.
					if (parse == 1) {
						words = new String[2];
						EBDic.parseHitEntry(word, words);
						word = words[0];
					}

					SearchWordInfo searchinfo = null;
					// The post-search jump runs only for non-ASCII words whose two parsed parts
					// differ. It uses the unparsed entry _word to find and select the matching
					// list item after the results load.
					if (parse == 1 && !EBDic.isAllASCII(word)
							&& !words[0].equals(words[1])) {
						Runnable postRun = new Runnable() {
							@Override
							public void run() {
								if (capture_dic_name_index != null
										&& capture_dic_name_index.size() > 0
										&& !EBDic.isHitSingleListItem(
												_word, cur_list[0])) {
									add_track_search_item_click(_word);
									if (mViewListGroup.getType() == 0) {
										IWebHttpServer.this.jumpToListItem(0,
												_word);
									} else {
										DicGoToCurrentIndexListEBPosition(0,
												true);
									}

									if ((EBDicMoreSettings.more_settings_click_item_clear_history == true && IWebHttpServer.use_full_capture_screen_list == true)
											|| IWebHttpServer.this.mDictListView
													.getCheckedItemPosition() == 0) {

									} else {
										// The jump adds a history entry. The one before it is
										// removed so the click does not leave an extra step,
										// except when the history is cleared on click or the first
										// item is already checked.
										history.remove(history.list.size() - 2);
									}
								}
							}
						};

						searchinfo = new SearchWordInfo(postRun);
					}
					mClipboardText = word;
					if (!bHasAddedView) {
						toNotification = true;
					}

					// The full-screen list keeps no back stack across sent words, so history and
					// anchors start empty for each word.
					if (use_full_capture_screen_list) {
						this.history.clear(true);
						this.anchor_stack_list.clear();
					}
					// With search_word_for_send_word set, the post-search jump is dropped and the
					// window searches the word itself.
					if (EBDicCaptureSettings.search_word_for_send_word) {
						searchinfo = null;
						showCaptureWindow(
								-1,
								null,
								true,
								0,
								_book_index,
								searchinfo);
					} else {
						showCaptureWindow(-1, null, false, 0, _book_index,
								searchinfo);
					}
				} else if (cmd.equals("cmd_play_sound")) {
					final String word = intent.getStringExtra("command_play_sound_word");
					PlayCaptureListItemWord(word, true);
				} else if (cmd.equals("cmd_send_row_id")) {
					long row_id = intent.getLongExtra(
							"command_value", 0);
					int where = intent.getIntExtra("command_value3", 0);
					
					send_show_row_id_level_up = false;
					// In widget test mode, a row sent from the widget (where == 1) stops an
					// auto-play timer that is running.
					if (EBDicAppWidgetSettings.use_test_mode
							&& EBDicAppWidgetSettings.test_mode) {
						if (where == 1 && widget_note_play_status == 1) {
							this.cancelUpdateTimer(this);
							this.setWidgetPlay(1);
						}
					}
					if (EBDicAppWidgetSettings.use_test_mode
							&& EBDicAppWidgetSettings.test_mode
							&& EBDicAppWidgetSettings.test_mode_hint_level < 1000
							&& where == 1 && bHasAddedView) {
						// Sending the same row again while the window is in normal state raises
						// the hint level by one, up to 1000, and refreshes every widget.
						if (mWinStatus == 0 && send_show_row_id == row_id) {
							EBDicAppWidgetSettings.test_mode_hint_level++;
							send_show_row_id_level_up = true;
							this.notifyAppWidgetUpdateAll(this,
									AppWidgetManager.INVALID_APPWIDGET_ID);
						}
					}

					final String db_name = intent
							.getStringExtra("command_value2");

					// Negative row ids are ignored, so no window opens for them.
					if (row_id >= 0) {
						if (mClipboardManager == null) {
							mClipboardManager = new MyClipboardManager(this);
						}
						if (mClipboardManager.hasText()) {
							mClipboardText = mClipboardManager.getText()
									.toString();
						}
						if (!bHasAddedView) {
							toNotification = true;
						}
						send_show_row_id = row_id;
						showCaptureWindow(row_id, db_name, false, 0, -1,
								null);
					}
				} else if (cmd.equals("cmd_close_capture_window")) {
					if (bHasAddedView) {
						toNotification = true;
					}
					closeCaptureWindow(false);
				} else if (cmd.equals("cmd_show_capture_window")) {
					if (!bHasAddedView) {
						toNotification = true;
					}
					if (!bHasAddedView) {
						mClipboardText = "";
						if (mClipboardManager == null) {
							mClipboardManager = new MyClipboardManager(this);
						}
						if (mClipboardManager.hasText()) {
							mClipboardText = mClipboardManager.getText()
									.toString();
						}
						if (EBDicCaptureSettings.search_word_for_send_word) {
							showCaptureWindow(-1, null, true, 0, -1,
									null);
						} else {
							showCaptureWindow(-1, null, false, 0, -1,
									null);
						}
					} else {
						setCaptureWindowNormal();
					}
					
				} else if (cmd.equals("cmd_min_capture_window")) {
					if (mWinSmallest == false) {
						setCaptureLastMinOrSmallest();
					}
				} else if (cmd
						.equals("cmd_start_check_clipboard_timer")) {
					if (bClipboardCheck == false && bHasAddedView) {
						startClipboardCheck();
					}
				} else if (cmd.equals("cmd_web_search_update")) {
					web_ui_web_search_update = 1;
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					JsonObject rspJsonObject = new JsonObject()
							.add("cmd", "rsp_get_web_search_site_list");

					boolean send = false;
					if (server != null) {
						send = server.sendAllWebSocketMessage(rspJsonObject
								.toString());
					}
					if (send == true) {
						web_ui_web_search_update = 0;
					} else {
						EBDic.readWebSearchData(this, web_search_data_list);
					}
				} else if (cmd.equals("cmd_wifi_connect")) {
					toNotification = true;
					int value = (int) intent.getLongExtra(
							"command_value", 0);

					wifiAvailable = value;

				} else if (cmd.equals("cmd_start_webserver")) {
					try {
						startServer();
					} catch (Exception e) {
						EBLog.e("IWebHttpServer[EBDic]", "Error starting jetty", e);
						IWebServerToast.showServiceToast(this,
								R.string.server_not_started);
					}
					toNotification = true;
				} else if (cmd.equals("cmd_stop_webserver")) {
					try {
						if (server != null) {
							stopServer();
						} else {
							EBLog.i("IWebHttpServer[EBDic]", "Jetty not running");
						}
					} catch (Exception e) {
						EBLog.e("IWebHttpServer[EBDic]", "Error stopping jetty", e);
					}
					toNotification = true;
				} else if (cmd.equals("cmd_appwidget")) {
					handleAppWidgetCmd(intent);
				} else if (cmd.equals("cmd_close_alternate_db")) {
					if (mAlternateDbHelper != null) {
						if (mAlternateCursor != null) {
							mAlternateCursor.close();
							mAlternateCursor = null;
						}
						mAlternateDbHelper.close();
						mAlternateDbHelper = null;
					}
				} else if (cmd.equals("cmd_open_alternate_db")) {
					// Any open alternate database is closed before reopening, so repeating the
					// command never leaks a cursor or helper.
					if (mAlternateDbHelper != null) {
						if (mAlternateCursor != null) {
							mAlternateCursor.close();
							mAlternateCursor = null;
						}
						mAlternateDbHelper.close();
						mAlternateDbHelper = null;
					}

					File file = new File(getApplicationInfo().dataDir, "alternate.db");
					// The helper is created only when the database file exists. A failed open
					// leaves it null, so later users must check for null.
					if (file.exists()) {
						mAlternateDbHelper = new DbAlternateAdapter(this);
						try {
							if (mAlternateDbHelper != null) {
								mAlternateDbHelper.open("alternate.db");
							}
						} catch (SQLiteException sqle) {
							EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + sqle.getMessage());

							mAlternateDbHelper = null;
						}
					}
				}
			}
		}

		// The notification is rebuilt only when a command asks for it or when a non-command intent
		// arrives, so most settings commands do not touch the foreground notification.
		if (toNotification) {
			// Display a notification about us starting. We put an icon in the
			// status bar.
			int showInNoti = 0;

			ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			android.net.NetworkInfo wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			wifiAvailable = (wifi != null && wifi.isAvailable() && wifi.isConnected()) ? 1 : 0;
			// Hotspot is reported only when the wifi interface itself is unavailable, because a
			// device sharing wifi is not a normal wifi client.
			IWebHttpServer.hotspot = ((wifi == null || !wifi.isAvailable()) && isSharingWiFi(this)) ? 1
					: 0;
			// When the server is not running, both flags are forced to 0 even if wifi is
			// connected, so the notification never advertises an address that nothing is listening
			// on.
			if (!__isRunning) {
				wifiAvailable = 0;
				IWebHttpServer.hotspot = 0;
			}
			Intent mintent;
			PendingIntent pintent;
			// In the pro version with StayResident set to 0, tapping the notification opens the
			// capture window through this service; otherwise it brings the main activity to the
			// front.
			if (EBDicCaptureSettings.StayResident == 0
					&& EBDic.PROFESSION_VERSION) {
				mintent = new Intent(this, IWebHttpServer.class);

				mintent.setAction("com.drareza.webserver.servicecommand");
				mintent.putExtra("command", "cmd_show_capture_window");

				// FLAG_CANCEL_CURRENT replaces the earlier pending intent, so the tap always
				// follows the latest choice of target.
				pintent = PendingIntent.getService(this, 0, mintent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			} else {
				mintent = new Intent(Intent.ACTION_MAIN);
				mintent.addCategory(Intent.CATEGORY_LAUNCHER);
				mintent.setClassName(getApplicationContext().getPackageName(),
						EBDic.class.getName());
				mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

				pintent = PendingIntent.getActivity(this, 0, mintent,
						PendingIntent.FLAG_CANCEL_CURRENT);
			}
			CharSequence text = "";
			text = GetServerAddress(this, wifiAvailable);

			if (wifiAvailable == 1 || IWebHttpServer.hotspot == 1) {
				showInNoti = 1;
				if (IWebHttpServer.hotspot == 1) {
					String hotspot = this.getString(R.string.hotspot);
					text = text.toString() + " (" + hotspot + ")";
				}
			} else {
				// With no network, the notification is shown only in the pro version, and only
				// when the service is not resident-only or the capture window is open.
				if (EBDic.PROFESSION_VERSION == true) {
					if (EBDicCaptureSettings.StayResident == 0
							|| bHasAddedView) {
						showInNoti = 1;
						text = this.getText(R.string.capture_notification);
					}
				}
			}

			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this)
					.setLargeIcon(BitmapFactory.decodeResource(getResources(),
							R.drawable.ebdic)).setSmallIcon(R.drawable.ebdic_stat)
					.setContentTitle(this.getText(R.string.app_name))
					.setContentText(text);

			builder.setContentIntent(pintent);
			// showInNoti is passed as the notification id. When it is 0 (no wifi, no hotspot, and
			// the capture notification does not apply), Android does not show a foreground
			// notification for id 0, so the service runs without a visible one.
			startForeground(showInNoti, builder.build());
		}

		super.onStartCommand(intent, flags, startId);
		// START_STICKY makes the system restart the service after it is killed, and it redelivers
		// a null intent, which the null checks above allow for.
		return START_STICKY;
	}

	public int widget_note_play_status = 0;

/**
 * Background service holding the dictionary engine state shared with the embedded HTTP server;
 * most fields are static so the server and static callbacks can read them without an instance.
 */
	/**
	 * Guards every call into the EBDic engine; search, paragraph navigation and shutdown all take
	 * it so engine calls never overlap.
	 */
	public static Object lock = new Object();
	/**
	 * Set to 1 at the start of each search; the notebook lookup and Chinese conversion are skipped
	 * while it is 2.
	 */
	public static int status = 1;

	int[] m_search_list_index = null, m_search_list_offset = null,
			m_search_list_page = null;
	private Cursor mVoicesCursor = null;
	private Cursor mEngVoicesCursor = null;

	String search_word = "";

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		SQLiteDatabase sd = null;

		// On SDK 7 and below the database is opened from the app's own data directory instead of
		// the platform default location.
		if (android.os.Build.VERSION.SDK_INT <= 7) {
			File dbp = new File(EBDic.getDataEBDicDir(this) + "/data/" + name);
			sd = SQLiteDatabase.openDatabase(dbp.getAbsolutePath(), null,
					SQLiteDatabase.CREATE_IF_NECESSARY);
		} else
			sd = super.openOrCreateDatabase(name, mode, factory);
		return sd;
	}

	void destroyWebView(WebView wv) {
		if (wv != null) {
			wv.stopLoading(); 
			wv.setWebChromeClient(null); 
			wv.setWebViewClient(null);
			wv.clearCache(true);
			wv.removeAllViews();
			wv.destroy();
		}
	}
 

	/**
	 * Only acts in pager mode; each page view is detached, destroyed and nulled so a second call
	 * skips it.
	 */
	void destroyViewPager() {
		if (use_viewpager) {
			if (contentViewpager != null)
				contentViewpager.removeAllViews();
			if (mWebviews != null) {
				for (int i = 0; i < WEBVIEW_PAGER_NUM; i++) {
					if (mWebviews[i] != null) {
						mWebviews[i].stopLoading();
						mWebviews[i].setWebChromeClient(null);
						mWebviews[i].setWebViewClient(null);
						mWebviews[i].clearCache(true);
						mWebviews[i].removeAllViews();
						mWebviews[i].destroy();
						mWebviews[i] = null;
					}
				}
			}
		}
	}

	void clearCacheViewPager() {
		if (mDictContentView != null)
			mDictContentView.clearCache(true);
		if (use_viewpager && mWebviews != null) {
			for (int i = 0; i < WEBVIEW_PAGER_NUM; i++) {
				// Skips the pager entry that is the same object as mDictContentView, which was
				// already cleared above.
				if (mWebviews[i] != null && mDictContentView != mWebviews[i]) {
					mWebviews[i].clearCache(true);
				}
			}
		}
	}

	@Override
	public void onDestroy() {

		// Teardown order: server first, then cursors before their helpers, then the engine under
		// the lock, then views and listeners, and the flag reset last.
		closeCaptureWindow(false);
		try {
			if (server != null)
				stopServer();
			else
				EBLog.i("IWebHttpServer[EBDic]", "Jetty not running");
		} catch (Exception e) {
			EBLog.e("IWebHttpServer[EBDic]", "Error stopping jetty", e);
		}

		if (mDbHelper != null) {
			if (mNotesCursor != null) {
				mNotesCursor.close();
				mNotesCursor = null;
			}
			mDbHelper.close();
			mDbHelper = null;
		}
		if (mAlternateDbHelper != null) {
			if (mAlternateCursor != null) {
				mAlternateCursor.close();
				mAlternateCursor = null;
			}
			mAlternateDbHelper.close();
			mAlternateDbHelper = null;
		}
		// History helper is shared with other code under lockHistory, so its cursor and helper are
		// closed under that lock.
		synchronized (lockHistory) {
			if (mDbHistoryHelper != null) {

				if (mHistoryCursor != null) {
					mHistoryCursor.close();
					mHistoryCursor = null;
				}
				mDbHistoryHelper.close();
				mDbHistoryHelper = null;
			}
		}
		if (mDbPreferenceHelper != null) {
			mDbPreferenceHelper.close();
			mDbPreferenceHelper = null;
		}

		if (mVoicesDbHelper != null) {
			if (mVoicesCursor != null) {
				mVoicesCursor.close();
				mVoicesCursor = null;
			}
			mVoicesDbHelper.close();
			mVoicesDbHelper = null;
		}
		if (mEngVoicesDbHelper != null) {
			if (mEngVoicesCursor != null) {
				mEngVoicesCursor.close();
				mEngVoicesCursor = null;
			}
			mEngVoicesDbHelper.close();
			mEngVoicesDbHelper = null;
		}
		if (mp != null)
			mp.release();
		// The engine is closed only if this service opened it; the app is closed only once no
		// engine reference is left.
		synchronized (lock) {
			if (execute_initEB)
				EBDic.closeEB();
			if (EBDic.getEBRef() <= 0)
				EBDic.closeApp(this);
		}

		if (tts != null)
			tts.shutdown();

		if (use_viewpager) {
			destroyViewPager();
		} else {
			if (mDictContentView != null && relativeContent != null) {
				mDictContentView.stopLoading();
				relativeContent.removeView(mDictContentView);
				mDictContentView.setWebChromeClient(null);
				mDictContentView.setWebViewClient(null);
				mDictContentView.removeAllViews();
				mDictContentView.destroy();
				mDictContentView = null;
			}
		} 
		bHasAddedView = false;
		destroyWidget();
		if (mClipboardManager != null) {
			// The clip listener API exists from SDK 11, and it is removed only if it was
			// registered, tracked by bAddClipChangedListener.
			if (Build.VERSION.SDK_INT >= 11) {
				if (bAddClipChangedListener) {
					ClipboardManager clipBoard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipBoard
							.removePrimaryClipChangedListener((ClipboardManager.OnPrimaryClipChangedListener) ClipChangedListener);
					bAddClipChangedListener = false;
				}
			}
		}

		stopForeground(true);

		if (mHandler != null && mClipboardTask != null) {
			mHandler.removeCallbacks(mClipboardTask);
		}

		bInitServer = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	public static boolean isRunning() {
		return __isRunning;
	}

	public static void updateSearchAllProgress(String dic_name, int progress,
			int total_hits, int dic_hits, int fromServer, int total_dics,
			int acc_dics) {
		// Only progress from the server path is pushed, and only while the server runs; other
		// callers are ignored.
		if (fromServer == 1) {
			if (!__isRunning)
				return;
			// send progress to the web socket clients
			final JsonObject rspJsonObject = new JsonObject()
					.add("cmd", "rsp_get_search_full_info")
					.add("dic_name", dic_name != null ? dic_name : "")
					.add("progress", progress).add("total_hits", total_hits)
					.add("dic_hits", dic_hits);
			if (server != null)
				server.sendAllWebSocketMessage(rspJsonObject.toString());
		}
	}

	public static void ShowMessageFromJni(String txt, int fromServer) {
	}

	void searchFullStop() {
		EBDic.StopSearchWord(1);
	}

	/**
	 * Stops the engine search only when word_stop matches the word most recently searched, so a
	 * stale stop request cannot cancel a newer search.
	 */
	void searchStop(String word_stop) {

		if (word_stop == null)
			return;
		boolean need_stop = true;
		synchronized (search_word_lock) {
			if (!lock_search_word.equals(word_stop))
				need_stop = false;
		}
		if (!need_stop)
			return;

		EBDic.StopSearchWord(1);

	}

	public String getNotFoundString() {
		return this.getString(R.string.title_not_found);
	}

	public String getNoteEmptyString() {
		return this.getString(R.string.web_note_empty);
	}

	/**
	 * Returns page HTML, "<stop>" when cancelled, "<increment>" for incremental results, a
	 * web-search URL when no dictionary has data, or an empty string.
	 */
	public String searchWord(String word, String[] words_search,
			int increment, int from_increment, int multi_id,
			int multi_book_index) {

		notebook_db_pos = -1;
		go_history = 0;
		notebook_row_id = -1;
		status = 1;
		search_word = word;

		// reset highlight
		EBDic.StopSearchWord(1);
		// status was set to 1 just above, so this test depends only on the highlight mode.
		if (EBDic.use_search_mode_hightlight
				&& status == 1) {
			data_hightlight_extra = "";
		}

		String data = "";
		boolean information = false;
		boolean goto_position = false;

		// Recorded before searching so searchStop can tell whether a stop request is for this
		// word.
		synchronized (search_word_lock) {
			lock_search_word = word;
		}

		synchronized (lock) {
			thread_start = true;

			if (words_search != null) {
				data = EBDic.SearchWord(null, null, words_search, 1,
						increment, from_increment, multi_id, multi_book_index,
						0, -1, null,0 );
			} else {

				word = AsciiUtils.convertNonAscii(word);

				int search_method = EBDic.getSearchMethod();

				String search_text = word.replaceAll("\u3000",
						" "); // convert full width SPC to half width.
				search_text = search_text.replaceAll("\u00a0",
						" "); // convert nbsp SPC to half width.

				String search_word = search_text;

				// Alternate-spelling substitution is skipped for search method 4; the unchanged
				// text is still passed as the second argument.
				if (search_method != 4) {
					search_text = EBDic.AlternateSearchWord(search_text, mAlternateDbHelper);
				}
				data = EBDic.SearchWord(search_text, search_word, words_search, 1,
						increment, from_increment, multi_id, multi_book_index,
						0, -1, null,0);
			}

			m_wordlist = EBDic.getSearchList();
			m_search_list_page = EBDic.getSearchListPage();
			m_search_list_offset = EBDic.getSearchListOffset();
			m_search_list_index = EBDic.getSearchListIndex();

			thread_start = false;

			// The first hit is saved as the current position only for a non-incremental search
			// that returned data and a non-empty list.
			if (((increment == 0) || (from_increment == 0))
					&& (m_wordlist != null) && (m_wordlist.length > 0)
					&& !data.equals("<stop>") && data.length() > 0) {
				// save first match item
				go_page = m_search_list_page[0];
				go_offset = m_search_list_offset[0];
				go_book_index = m_search_list_index[0];

				goto_position = true;

				int[] value = EBDic.getEndPosition();
				g_end_page = value[0];
				g_end_offset = value[1];
				// -1 marks that the end position is not tied to one book, unlike the paragraph
				// moves, which store book_index.
				g_end_book_index = -1;

				if (EBDic.fontsMap != null
						&& EBDic.fontsMap.size() > 0
						&& !data.equals("<increment>"))
					data = this.getFontsStyleString() + data;
			}

			// Phonetic replacement uses the first hit's book index and list entry, read again from
			// the engine rather than the cached arrays.
			if (increment == 0 && m_search_list_index != null
					&& EBDic.getSearchList().length > 0
					&& !data.equals("<stop>")) {
				data = EBDic.tnw_dic_replace_phonetic(
						EBDic.getSearchListIndex()[0], data,
						EBDic.mm_search_list[0]);
			}

		}

		if (data.length() <= 0)
			m_wordlist = null;
		if (data.equals("<stop>")) {
			m_wordlist = null;
			data = "<stop>";
		} else if (data.equals("<increment>")) {

			data = "<increment>";
		} else {
			if (goto_position)
				information = true;

			go_convert_chinese = "";
			// Stores the converted Chinese form only when conversion changes the word; otherwise
			// it stays empty.
			if (words_search == null && word != null && go_book_index >= 0
					&& EBDicMoreSettings.more_settings_chinese_convert >= 0) {
				if (!EBDic.isAllASCII(word) && status != 2) {
					if (EBDic.dicInfos[go_book_index].chinese_convert == 0) {
						String cc = EBDic.convertChinese(word, 0);
						if (!cc.equals(word))
							go_convert_chinese = cc;
					}
				}
			}

			if (information) {
				notebook_row_id = checkInNotebook(go_page, go_offset,
						go_book_index, EBDic.use_search_mode_hightlight);
			}

			// The web fallback runs only for a fresh, non-multi search whose word is not blank and
			// that found no dictionary data; it uses the first configured site.
			if (web_search_data_list.size() > 0 && increment == 0
					&& from_increment == 0 && word.trim().length() > 0
					&& multi_id == -1 && multi_book_index == -1
					&& data.length() <= 0) // no dict data, so we will use
											// web_search.
			{

				String[] site = web_search_data_list.get(0);

				String web_search_keyword = EncodingUtil.encodeURIComponent(word); 

				// Every "%s" in the site template is replaced by the URI-encoded word; for example
				// "q=%s" with "a b" gives "q=a%20b".
				String search_site_url = site[1].replaceAll("%s",
						web_search_keyword);

				data = search_site_url;
			}

		}

		return data;

	}

	/**
	 * Returns the matching notebook row id or -1; it also sets or clears data_hightlight_extra
	 * when use_hightlight is set.
	 */
	long checkInNotebook(int page, int offset, int index, boolean use_hightlight) {

		if (!EBDic.PROFESSION_VERSION)
			return -1;
		// With no book index, highlight and custom-word modes both on, and page not -2 or -3,
		// there is nothing to look up.
		if ((index == -1) && EBDic.searchWordHighlight && (page != -3)
				&& EBDic.add_history_custom_word && (page != -2)) {
			return -1;
		}
		if (mDbHelper == null) {
			mDbHelper = new DbAdapter(this);
			mDbHelper.open(current_database_file);
		}

		Cursor cursor = null;
		long row_id = -1;
		// Type 2 books match on page, offset and the dic_type/dic_id text in extra; type 1 on
		// page, offset and name; others on page and name only.
		if (index != -1) {
			String dicname = EBDic.getDicName(index);
			int dic_type = EBDic.dicInfos[index].type;
			int dic_id = EBDic.dicInfos[index].id;
			if (dic_type == 2) {
				String check_type_id = " and extra like '%dic_type=2&dic_id="
						+ Integer.toString(dic_id) + "%'";
				cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
						+ " and offset=" + Integer.toString(offset)
						+ check_type_id);
			} else if (dic_type == 1)
				cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
						+ " and offset=" + Integer.toString(offset)
						+ " and dicname='" + dicname.replace("'", "''") + "'");
			else
				cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
						+ " and dicname='" + dicname.replace("'", "''") + "'");
			int t_cond = cursor.getCount();
			if (t_cond <= 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();

			for (int i = 0; i < t_cond; i++) {
				int note_offset = cursor.getInt(4);
				long id = cursor.getLong(0);
				// Type 0 books accept a note within 15 of the offset; for example note 110 against
				// offset 100 gives a difference of 10 and matches. Other types need an exact
				// offset.
				int t_max_page_offset_diff = 15;
				if (index >= 0 && EBDic.dicInfos[index].type != 0)
					t_max_page_offset_diff = 0;

				int diff_offset = 0;

				if (note_offset >= offset)
					diff_offset = note_offset - offset;
				else
					diff_offset = offset - note_offset;
				if (diff_offset <= t_max_page_offset_diff) {
					row_id = id;
					break;
				} else
					cursor.moveToNext();
			}
		} else if (EBDic.searchWordHighlight && (go_search_word_data != null)
				&& (go_search_word_data.length() > 0)) {
			String search_word = go_search_word_data;
			cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
					+ " and keyword='" + search_word.replace("'", "''") + "'");
			int t_cond = cursor.getCount();
			if (t_cond <= 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			row_id = cursor.getLong(0);
		} else if (EBDic.add_history_custom_word && (page == -2)
				&& (go_note_row_id != -1) && (go_db_name != null)
				&& (go_db_name.length() > 0)
				&& (go_db_name.equals(current_database_file))) {
			// Custom words use page -2 and match only if the stored row belongs to the database
			// now open.
			cursor = mDbHelper.getBySelect("page=" + Integer.toString(page)
					+ " and _id=" + go_note_row_id);
			int t_cond = cursor.getCount();
			if (t_cond <= 0) {
				cursor.close();
				return -1;
			}
			cursor.moveToFirst();
			row_id = cursor.getLong(0);

		}
		// The cursor is still open here, so the highlight extra is read before it is closed.
		if (row_id >= 0 && use_hightlight) {
			data_hightlight_extra = EBDic.getExtra("highlight", cursor);
		} else if (use_hightlight)
			data_hightlight_extra = "";
		if (cursor != null)
			cursor.close();

		return row_id;
	}

	String GoToNextParagraph(int end_page, int end_offset, int book_index) {
		String data = null;
		go_history = 0;
		if (book_index == -1) {
			return data;
		}

		// Returns null when there is no book, the engine reports no forward position, or both end
		// values are negative.
		int can;
		synchronized (lock) {
			can = EBDic.canForwardPosition(end_page, end_offset, book_index, 0, 1);
		}
		if (can != 1)
			return data;

		if (end_page < 0 && end_offset < 0)
			return data;
		notebook_row_id = -1;

		// reset highlight
		if (EBDic.use_search_mode_hightlight
				&& status == 1) {
			data_hightlight_extra = "";
		}

		synchronized (lock) {

			go_page = end_page;
			go_offset = end_offset;
			go_book_index = book_index;
			EBDic.g_goto_position = true;

			data = EBDic.goToEBPosition(end_page, end_offset, book_index, 0, 1, -1,
					null, null, 0, -1, 0);

			if (data.length() > 0 && !data.equals("<stop>")) {

				int[] value = EBDic.getEndPosition();
				g_end_page = value[0];
				g_end_offset = value[1];
				g_end_book_index = book_index;

				go_position_label = EBDic.m_gotoPosition_title;

				if (EBDic.fontsMap != null && EBDic.fontsMap.size() > 0) {
					data = this.getFontsStyleString() + data;
				}
			}

		}

		if ((status != 2) && (data != null) && (data.length() > 0)) {
			notebook_row_id = checkInNotebook(go_page, go_offset, go_book_index,
					EBDic.use_search_mode_hightlight);
		}

		return data;
	}

	String GoToPrevParagraph(int start_page, int start_offset, int book_index) {
		String data = null;

		go_history = 0;
		if (book_index == -1) {
			return data;
		}

		int[] value = null;

		synchronized (lock) {
			value = EBDic
					.getBackwardPosition(start_page, start_offset, book_index,
							0, 1);
		}

		// Both negative means there is no earlier position to move back to.
		if ((value[0] < 0) && (value[1] < 0))
			return data;

		notebook_row_id = -1;

		if (EBDic.use_search_mode_hightlight
				&& status == 1)
			data_hightlight_extra = "";

		int paragraphs = -1;
		// If the earlier span reaches TextViewSize paragraphs, the view scrolls to the bottom and
		// the paragraph count is left at -1; otherwise that count is passed on.
		if (value[2] >= EBDicSettings.TextViewSize) {
			scroll_to_bottom = 1;
		} else {
			scroll_to_bottom = 0;
			paragraphs = value[2];
		}

		synchronized (lock) {
			go_page = value[0];
			go_offset = value[1];
			go_book_index = book_index;
			EBDic.g_goto_position = true;

			data = EBDic.goToEBPosition(value[0], value[1], book_index,
					paragraphs, 1, -1, null, null, 0, -1, 0);

			if (((data != null) && (data.length() > 0))
					&& (!data.equals("<stop>"))) {
				int[] value_e = EBDic.getEndPosition();
				g_end_page = value_e[0];
				g_end_offset = value_e[1];
				g_end_book_index = book_index;

				go_position_label = EBDic.m_gotoPosition_title;
				if (EBDic.fontsMap != null && EBDic.fontsMap.size() > 0) {
					data = this.getFontsStyleString() + data;
				}
			}
		}

		if ((status != 2) && (data != null) && (data.length() > 0)) {
			notebook_row_id = checkInNotebook(go_page, go_offset, go_book_index,
					EBDic.use_search_mode_hightlight);
		}
		return data;

	}

	int[] getStarDictIndexes(String bword, int book_index, int only_stardict) {

		// Any running search is stopped first so the index lookup does not wait on it for the
		// lock.
		EBDic.StopSearchWord(1);


		synchronized (lock) {

			int[] data = EBDic.getDictIndexes(book_index, bword, null);
			return data;
		}

	}
                                  // 2 -- remote scan mode
    private Cursor mNotesCursor = null;
    // convert chinese
    public String go_convert_chinese;
    /**
     * Resolves a clicked position string into the static go_* and g_end_* fields and returns the
     * HTML or URL to show. It can also return an empty string or a localized error message. Every
     * static it uses is reset first, so nothing from the previous jump leaks into this one.
     */
    public String goToEBPosition(String position, int history, String keyword) {
        String result=null;
        go_status = 0;
        go_history = history;
        notebook_row_id = -1;
        go_position_label = "";
        String note_prefix = "<!--note ";
        int index = position.lastIndexOf(note_prefix);
        int p_book_index=-1;
        int p_page=-1;
        int p_offset=-1;
        int db_pos = -1;
        go_custom_word = false;        
        go_search_word = false;
        go_web_search_word = false;

        notebook_db_pos = -1;
        go_note_row_id = -1;
        go_search_word_data = "";
        go_db_name = "";
        
        boolean from_note = false;
        go_convert_chinese = "";
        flash_card_db_name = null;
        flash_card_row_id = -1;
        if ( index != -1 ){
            from_note=true;
            // Assumes the marker runs to the end of the string and ends with "-->". The text
            // between the prefix and that closing is a colon-separated record: book index, page,
            // offset, notebook row position, an encoded keyword, a flag, the encoded database
            // name, the row id, and in a flash-card record a ninth field.
            String note_info = position.substring(index + note_prefix.length(), position.length() - "-->".length());
            String[] t = note_info.trim().split(":");
            p_book_index = Integer.parseInt(t[0]);
            p_page = Integer.parseInt(t[1]);
            p_offset = Integer.parseInt(t[2]);
            db_pos = Integer.parseInt(t[3]);
            // The decoded keyword and the parsed flag are not kept. The calls still throw if those
            // fields are malformed.
            decodeKeyword(t[4]);
            Boolean.parseBoolean(t[5]);
            
            notebook_db_pos = db_pos;

            go_db_name = decodeKeyword(t[6]);
            go_note_row_id = Long.parseLong(t[7]);

            // A nine-field record refers to a flash-card row. The database and row in fields 6 and
            // 7 are then read through the flash-card branch rather than the notebook cursor, so
            // the notebook position and row id are cleared.
            if ( t.length==9 ) { // flash card
                flash_card_db_name = decodeKeyword(t[6]);
                flash_card_row_id = Long.parseLong(t[7]);
                go_note_row_id = -1;
                notebook_db_pos = -1;
                db_pos = -1;
            }
            // custom word
            if ( p_book_index == -1 && p_page==-2 ){
                go_custom_word = true;
            }
            // search word
            if ( p_book_index == -1 && p_page==-3 ) {
                go_search_word = true;
            }
                        
            // web search word
            if ( p_book_index == -1 && p_page==-4 ) {
                go_web_search_word = true;
            }
        }	
        
        // find ref
        int ref_page = -1;
        int ref_offset = -1;
        int ref_book_index = -1;
        boolean haveRef = false;
        // Matches for example "<ref 12:-3:0>", giving page 12, offset -3 and book index 0. Each
        // field may be negative.
        Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>");
        Matcher m = p.matcher(position);
        if( m.find() ) {
            String[] k = m.group(1).split(":");
            ref_page = Integer.parseInt(k[0]);
            ref_offset = Integer.parseInt(k[1]);
            ref_book_index = Integer.parseInt(k[2]);
            haveRef = true;
        }
        String search_site_url ="";
        String keyword_label = "";
        // preview网页搜索
        if ( ref_page == -4 ){
            Pattern p2 = Pattern.compile("<!--website ([^>]*)-->");
            Matcher m2 = p2.matcher(position);
            if( m2.find() ) {
                // preview
                String k2[] = m2.group(1).split(":");
                search_site_url = EBDic.decodeWebSite(k2[0]);
                String web_keyword = EBDic.decodeWebSite(k2[2]);
                String web_search_keyword = EncodingUtil.encodeURIComponent(web_keyword);
                search_site_url = search_site_url.replaceAll("%s", web_search_keyword);
                
                String search_site_name = EBDic.decodeWebSite(k2[1]);
                keyword_label = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+search_site_name+" </font> "+keyword;
            }
        }
        
        // A note whose book index is -1 but which is none of the special kinds points at a
        // dictionary that is no longer available. All targets are set to -1 so the caller does not
        // navigate.
        if ( from_note
             && index != -1 && p_book_index == -1 && !go_custom_word && !go_search_word 
             && !go_web_search_word && ref_page != -4){
            go_status = 1;
            go_page = -1;
            go_offset = -1;
            go_book_index = -1;
            go_note_row_id= -1;
            g_end_page = -1;
            g_end_offset = -1;
            g_end_book_index = -1;
            return getString(R.string.toast_dictionary_not_existed);
        }
        
        int type=0,id=0;
        
        if ( !go_custom_word && !go_search_word && !go_web_search_word 
                && ref_page != -4){// ref normal
            // The note's own book index takes precedence over the ref's. If both are -1, type and
            // id stay 0.
            if ( p_book_index != -1 ){
                type = EBDic.dicInfos[p_book_index].type;
                id = EBDic.dicInfos[p_book_index].id;
            }else if (ref_book_index!= -1){
                type = EBDic.dicInfos[ref_book_index].type;
                id = EBDic.dicInfos[ref_book_index].id;
            }
        }
        
        // find <font color 16777215 ... </font> if exist?        
        if ( position.startsWith("<font color") 
             && !go_custom_word && !go_search_word && !go_web_search_word && ref_page != -4) {
            int fi = position.indexOf(">");
            int ei = position.indexOf("</");
            String title = position.substring(fi+1, ei).trim();
            
            int dic_exist = EBDic.getDicIndex(title, type, id);
            if ( dic_exist < 0 ) {
                go_status = 1;
                go_page = -1;
                go_offset = -1;
                go_book_index = -1;
                go_note_row_id= -1;
                g_end_page = -1;
                g_end_offset = -1;
                g_end_book_index = -1;
                return getString(R.string.toast_dictionary_not_existed);                
            }
        }
        
        data_hightlight_extra ="";
        String custom_word_content = "";
        String note_search_word = "";
        String note_search_word_kanji = "";
        String web_url = "";
        
        // The in-memory notebook cursor is only used when the note belongs to the database that is
        // currently open.
        if ( db_pos != -1 && mNotesCursor != null && go_db_name != null && go_db_name.equals(current_database_file) 
            && EBDic.PROFESSION_VERSION ) {
            // The cursor is shared with the rest of the service, so its position is restored on
            // every exit from this block.
            int old_pos = mNotesCursor.getPosition();
            mNotesCursor.moveToPosition(db_pos);
            
            // The row at db_pos must still carry the expected id. If rows shifted after the note
            // was made, the jump fails instead of showing another entry.
            if ( go_note_row_id != -1 && go_note_row_id != mNotesCursor.getLong(0) ){
                // failed 
                String error= (String)getText(R.string.toastr_word_note_not_exist);
                mNotesCursor.moveToPosition(old_pos);
                go_page = -1;
                go_book_index = -1;
                go_offset = -1;
                g_end_page = -1;
                g_end_book_index = -1;
                g_end_offset = -1;
                return error;
            }
            
            if ( go_custom_word || go_search_word || go_web_search_word) {
                if ( go_custom_word ){
                    custom_word_content = EBDic.getExtra("content", mNotesCursor);
                    keyword_label = mNotesCursor.getString(1);
                }
                if ( go_search_word ){
                    // Column 6 holds the search keyword and column 4 the offset. For these note
                    // kinds the offset comes from the row, not from the marker.
                    note_search_word = mNotesCursor.getString(6);
                    note_search_word_kanji = EBDic.decodeNote(EBDic.getExtra("kanji", mNotesCursor));
                }
                if ( go_web_search_word ){
                    web_url = EBDic.getExtra("web_url", mNotesCursor);
                    keyword_label = mNotesCursor.getString(1);
                }
                // for search word,或自定义词条, 设置为当前点击item
                go_offset = mNotesCursor.getInt(4);
                g_end_offset = mNotesCursor.getInt(4);
            }
            
            data_hightlight_extra = EBDic.getExtra("highlight", mNotesCursor);
            
            mNotesCursor.moveToPosition(old_pos);
        }
        else
        if ( go_note_row_id != -1 && go_db_name != null && EBDic.PROFESSION_VERSION) {
            
            // The note comes from a database that is not currently open. It is opened by name only
            // if the name resolves inside the data folder and the file exists. Otherwise the
            // result is an empty string with no message.
            String db_file = EBDic.getDataEBDicDir(IWebHttpServer.this) + "/data/" + go_db_name;
            File file = new File( db_file );
            if ( !isInDataDir( go_db_name ) || !file.exists() ) {
                return "";
            }
            DbAdapter dbHelper = openDB( go_db_name );
            if ( dbHelper == null ) {
                return "";
            }

        	// This helper was opened here, so both it and the cursor are closed on both paths.
        	Cursor cursor = dbHelper.getBySelect("_id"+"="+go_note_row_id);
            if ( cursor.getCount() <= 0 ){
                cursor.close();
                dbHelper.close();
                go_page = -1;
                go_book_index = -1;
                go_offset = -1;
                g_end_page = -1;
                g_end_book_index = -1;
                g_end_offset = -1;
                return (String)getText(R.string.toastr_word_note_not_exist);
            }
            
            cursor.moveToFirst();
            if ( go_custom_word || go_search_word || go_web_search_word ) {
                if ( go_custom_word ) {
                    custom_word_content = EBDic.getExtra("content", cursor);
                    keyword_label = cursor.getString(1);
                }

                if ( go_search_word ) {
                    note_search_word = cursor.getString(6);
                    note_search_word_kanji = EBDic.decodeNote(EBDic.getExtra("kanji", cursor));
                }
                if ( go_web_search_word ) {
                    web_url = EBDic.getExtra("web_url", cursor);
                    keyword_label = cursor.getString(1);
                }
                // for search word,或自定义词条, 设置为当前点击item
                go_offset = cursor.getInt(4);
                g_end_offset = cursor.getInt(4);
            }
            cursor.close();
            dbHelper.close();
        }
        else 
        if ( flash_card_db_name != null ){        
            boolean useCurrentDB = false;
            DbAdapter wDbHelper;
            // Helpers that already belong to the service are reused and must not be closed here.
            // useCurrentDB records this, and only a helper opened by openDB is closed below.
            if ( flash_card_db_name.equals( current_database_file ) ) {
                wDbHelper=mDbHelper;
                useCurrentDB = true;
            }
            else 
            if ( flash_card_db_name.equals(current_widget_database_file) ) {
                wDbHelper = mDbWidgetHelper;
                useCurrentDB = true;
            }
            else if ( isInDataDir(flash_card_db_name) ) {
                wDbHelper = openDB(flash_card_db_name);
            }
            else {
                wDbHelper = null;
            }
            
            if ( wDbHelper != null ) {
                Cursor cursor = wDbHelper.get(flash_card_row_id);
                cursor.moveToFirst();
                if ( go_custom_word || go_search_word || go_web_search_word ) {
                    if ( go_custom_word ) {
                        custom_word_content = EBDic.getExtra("content", cursor);
                        keyword_label = cursor.getString(1);
                    }
                    if ( go_search_word ) {
                        note_search_word = cursor.getString(6);
                        // The kanji extra is used as stored here, without the decodeNote step
                        // applied in the other two branches.
                        note_search_word_kanji = EBDic.getExtra("kanji", cursor);
                    }
                    if ( go_web_search_word ) {
                        web_url = EBDic.getExtra("web_url", cursor);
                        keyword_label = cursor.getString(1);
                    }
                    // for search word,或自定义词条, 设置为当前点击item
                    go_offset = cursor.getInt(4);
                    g_end_offset = cursor.getInt(4);
                }
                data_hightlight_extra = EBDic.getExtra("highlight", cursor);
                // Takes the real row id from the flash-card row, so checkInNotebook and later
                // lookups see a concrete id.
                go_note_row_id = cursor.getLong(0);
                if ( cursor != null ) {
                    cursor.close();
                }
                if ( !useCurrentDB ) {
                    if ( wDbHelper != null ) wDbHelper.close();
                }
            }
        }
        
        // goto to position.
        if ( go_custom_word ) { // custom word
            // Any running search word is stopped before the shared go_* state is changed under
            // lock.
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                go_page = -2;
                go_book_index = -1;
                g_end_page = -2;
                g_end_book_index = -1;

                go_position_label = keyword_label;
                custom_word_content= EBDic.decodeNote(custom_word_content);
            }

            // add to noteboook if status!=2
            // remote scan mode -- don't add to notebook ---
            if ( status != 2 && (!go_search_word || EBDic.searchWordHighlight
                                    || EBDic.add_history_custom_word ) ){
                notebook_row_id = checkInNotebook( go_page, go_offset, go_book_index, EBDic.use_search_mode_hightlight);        
            }
            result = custom_word_content;
        }
        else if ( go_web_search_word || ref_page == -4 ) { //  web search, 从preview地址搜索
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                go_page = -4;
                go_book_index = -1;
                g_end_page = -4;
                g_end_book_index = -1;
                if ( go_web_search_word ){
                    result = EBDic.decodeNote( web_url ); // 无高亮
                }else {
                    result = search_site_url;
                }
                go_position_label = keyword_label;
            }
        }
        else {
            // Only a ref or a search word produces a dictionary jump. Without either, result stays
            // null and only the Chinese conversion check below runs.
            if ( haveRef || go_search_word) {
                int page = ref_page; 
                int offset=ref_offset; 
                int book_index=ref_book_index; 
                if ( p_book_index != -1 || go_search_word ){
                    page = p_page;
                    offset = p_offset;
                    book_index = p_book_index;
                }

                // stop current search word
                EBDic.StopSearchWord(1);
                
                synchronized (lock)  {
                    // 设置全局变量
                    go_page = page;
                    go_offset = offset;
                    go_book_index = book_index;
                    EBDic.g_goto_position = true;
                    
                    if ( go_search_word  ) {
                        String search_word = note_search_word;           
                        go_search_word_data = search_word;
                        int kanji = 0;
                        if ( note_search_word_kanji !=null && note_search_word_kanji.length() > 0 ) {
                            kanji = 1;
                        } 
                        result = EBDic.goToEBPosition(page,offset,book_index,0,1,-1, search_word, note_search_word_kanji, kanji/*ignore_english_word*/, -1, 0);
                    }
                    else {
                        result = EBDic.goToEBPosition(page,offset,book_index,0,1,-1, null,null,0,-1,0);
                    }
                    
                    // An empty result or "<stop>" means the lookup gave no content or was
                    // interrupted. In that case the end position, title, phonetics and font styles
                    // are left unchanged.
                    if ( result.length() > 0 && !result.equals("<stop>")) {
                        int[] value=EBDic.getEndPosition();
                        g_end_page = value[0];
                        g_end_offset = value[1];
                        // The end position is taken from the engine, but the book index is always
                        // the start book.
                        g_end_book_index = book_index;
                        go_position_label = EBDic.m_gotoPosition_title;
                        // 标题音标
                        result = EBDic.tnw_dic_replace_phonetic(book_index, result, go_position_label);

                        if ( EBDic.fontsMap != null && EBDic.fontsMap.size() > 0 ) {
                            result = getFontsStyleString() + result;
                        }
                    }
                }
                
                // add to noteboook if status!=2
                // remote scan mode -- don't add to notebook ---
                if ( status != 2 && (!go_search_word || EBDic.searchWordHighlight
                                        || EBDic.add_history_custom_word ) ){
                    notebook_row_id = checkInNotebook( go_page, go_offset, go_book_index, EBDic.use_search_mode_hightlight);        
                }
            }

            // 手动简繁转换goto
            if ( keyword != null && go_book_index>=0 
                   // 是否手动转换? 
                   && EBDicMoreSettings.more_settings_chinese_convert>=0 
                   && !EBDic.isAllASCII(keyword) 
                   // remote scan mode -- don't convert --
                   && status != 2 
                   && EBDic.dicInfos[go_book_index].chinese_convert==0 ) {
                String cc = EBDic.convertChinese(keyword, 0);
                if (!cc.equals(keyword)){
                    go_convert_chinese = cc;
                }
            }
        }
        return result;
    }

    // whether the named database file lies inside the data folder
    private boolean isInDataDir(String dbName) {
        try {
            File base = new File(EBDic.getDataEBDicDir(IWebHttpServer.this) + "/data").getCanonicalFile();
            File f = new File(base, dbName).getCanonicalFile();
            return f.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // style block declaring the custom dictionary fonts
    String getFontsStyleString() {
        String s;
        if ( EBDic.fontsMap != null && EBDic.fontsMap.size() > 0 ) {
            StringBuilder html = new StringBuilder();
            html.append("<style> ");
            if ( EBDic.fontsMap != null ) {
                for ( String[] fontInfo : EBDic.fontsMap ) {
                    html.append("@font-face {font-family:'" + fontInfo[0] + "';src:url('/file" + fontInfo[1] + "');}");
                    html.append("font[face='" + fontInfo[0] + "']{font-family:'" + fontInfo[0] + "';}");
                }
            }
            html.append("</style> ");
            s = html.toString();
        } else {
            s = "";
        }
        return s;
    }

    /**
     * Returns an empty string when the position is -1, when there is no cursor, or when the
     * edition is not the profession version. The shared cursor position is restored.
     */
    public String getWebSearchUrl( int db_pos) {
        String web_url ="";
        if ( db_pos != -1 && mNotesCursor != null && EBDic.PROFESSION_VERSION ) {
            int old_pos = mNotesCursor.getPosition();
            mNotesCursor.moveToPosition(db_pos);
            web_url = EBDic.getExtra("web_url", mNotesCursor );
            web_url = EBDic.decodeNote(web_url);            
            mNotesCursor.moveToPosition(old_pos);            
        }
        return web_url;
    }
    /**
     * Accepts only 0 to 2. The value is persisted, other components are notified by broadcast, and
     * the color is returned; any other value returns -1 and changes nothing.
     */
    public int setHighlightColor(int color) { // 0~2
        if ( color>= 0 && color <= 2){
            hightLightColor = color;
            pre.edit().putInt("highlight_color", hightLightColor).commit();
            
            Intent intent = new Intent("com.drareza.ebdic.setHighlightColor");
            intent.addCategory("ebdic");
            sendBroadcast(intent);
            
            ui_highlight_color_change = true;
        } else {
            color = -1;
        }
        return color;
    }
    /**
     * Returns 1 on success, -1 if the update fails and -2 if the row is missing. In every case the
     * notebook cursor is reopened and a refresh is broadcast, so it reflects the edit.
     */
    public long setEBDicWord(long row_id, int type, String keyword, String web_url) {
        Cursor cursor = mDbHelper.get(row_id);
        long result=1;
        if ( cursor != null && cursor.getCount() > 0 ) {
            boolean ok;
            // Types 0 and 1 rebuild the display label from the dictionary name in column 5. Type 1
            // also stores the encoded web URL in the extra column. Other types update only the
            // keyword.
            if (type == 0 || type == 1 ) {
                String dicname= cursor.getString(5);
                String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> " +dicname+" </font> "+keyword;
                String update_extra = cursor.getString(7);
                if ( type== 1 ){
                    web_url=EBDic.encodeNote(web_url);
                    update_extra=EBDic.setExtra(null, "web_url", web_url, cursor );
                    word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> " +dicname+" </font> "+keyword;
                }
                ok = mDbHelper.update(cursor.getLong(0), word, cursor.getLong(2), cursor.getInt(3), cursor.getInt(4), cursor.getString(5), keyword, update_extra);
            } else {
                ok = mDbHelper.update(cursor.getLong(0), cursor.getString(1), cursor.getLong(2) , cursor.getInt(3), cursor.getInt(4), cursor.getString(5), keyword, cursor.getString(7));
            }
            
            if(!ok) {
                result=-1; 
            }
        }
        else {
            result=-2;
        }
        if ( cursor != null ) {
            cursor.close();
        }
        if (mNotesCursor!=null) {
            mNotesCursor.close();
        }
        mNotesCursor = mDbHelper.getall();
        ui_notebook_change = true;
        Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
        refreshNoteIntent.addCategory("ebdic");
        refreshNoteIntent.putExtra("edit", 1);
        sendBroadcast( refreshNoteIntent );
        
        return result;
    }

    /**
     * Returns null when the row is not found or the preconditions fail. Otherwise it returns the
     * keyword and, for type 1, the decoded web URL, or "" for other types.
     */
    public String[] getEBDicWord(long row_id, int type) {
        String keyword = "";
        String web_url = "";
        String[] result = null;
        
        if ( row_id != -1 && mNotesCursor != null && EBDic.PROFESSION_VERSION ) {
            Cursor cursor = mDbHelper.get(row_id);
            if ( cursor != null && cursor.getCount() > 0 ) {
                result = new String[2];
                keyword= cursor.getString(6);
                result[0] = keyword;
                if ( type== 1 ){
                  web_url = EBDic.decodeNote(EBDic.getExtra("web_url", cursor ));
                }
                result[1] = web_url;
            }
            if ( cursor != null ) {
                cursor.close();
            }
        }
        return result;
    }
    
    public String generateMdictSoundFile(int book_index, String key) {
        String dic_res= "/data/data/com.drareza.ebdic/mdict";
        String targetFile="/data/data/com.drareza.ebdic/mdict/s.wav";
        // Forward slashes in the key are turned into backslashes before the resource lookup. For
        // example "a/b" becomes "a\b".
        String s=key.replaceAll("/", "\\\\");
        synchronized (lock) {
            EBDic.generateMddRes(book_index, s, targetFile, dic_res, 1, 1);
        }
        // Every call writes the same s.wav, so a later call overwrites the previous sound.
        return "/file"+targetFile;
    }
    
    public String generateSoundFile(String position) {
        String type=".mp3";
        int itype=0;
        if ( position.endsWith(".mpg") ){
            type = ".mpg";
            itype = 1;
        }

        // Matches for example ".../10:20:3/30:40:3/s.mp3", giving start 10:20 and end 30:40 in
        // book 3, taken from the first triple. Returns null when the path does not match.
        Pattern p = Pattern.compile("(.*)/(\\d+:\\d+):(\\d+)/(\\d+:\\d+):(\\d+)/s"+type);
        Matcher m = p.matcher(position);
        String book_dir = null;
        if( m.find() ) {            
            int book_index = Integer.parseInt(m.group(3));
            book_dir = EBDic.getDicDirectoryName(book_index);                   
            String[] k = m.group(2).split(":");
            int page1 = Integer.parseInt(k[0]);
            int offset1 = Integer.parseInt(k[1]);            
            k = m.group(4).split(":");
            int page2 = Integer.parseInt(k[0]);
            int offset2 = Integer.parseInt(k[1]);
            EBDic.StopSearchWord(1);
            synchronized (lock) {
                EBDic.generateSoundFile(page1, offset1, page2, offset2, book_index, null, itype);
            }
        }
        return book_dir;
    }
    
    /**
     * The copy runs on the calling thread, and the toast is posted to the handler's thread. A
     * result of 0 or more means success, -2 means the file already exists, and anything else is a
     * failure.
     */
    int downLoadDBFiles( String sfilePath, final String fileName, boolean force) {
        final int result = CopyDBFileTo( sfilePath, fileName,  force);
        mhandler.post( new Runnable() {
            @Override
            public void run() {
                if( result >= 0 ) {
                    Toast.makeText(IWebHttpServer.this, getString(R.string.remote_download_db_successfully) + fileName, Toast.LENGTH_SHORT).show();
                } else if ( result == -2 ) {
                    Toast.makeText(IWebHttpServer.this, getString(R.string.remote_db_existed)+fileName, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(IWebHttpServer.this, R.string.remote_fail_to_download_db, Toast.LENGTH_SHORT).show();
                }
            }    
        });
        
        return result;
    }
    
    public int UpLoadFiles( String ip , String db_name, int force ) {
        EBDic.uploadAjaxCmd(this, ip, db_name, force);
        return 0;
    }
    
    public String getJumpHitWord(String content) {
        // 转日 
        String result = "";
        if ( EBDicMoreSettings.more_settings_click_set_text 
                && content != null && content.length() > 0 ){
            String[] words = new String[]{"",""};
            EBDic.parseHitEntry(content, words);
            String cana = words[0];
            result = AsciiUtils.convertNonAscii(cana);
        }
        return result;
    }
    
    public int searchWordFromRemote(String word) {
        int result = 0;
        
        Intent mintent = new Intent("android.intent.action.MAIN");
        mintent.addCategory("android.intent.category.LAUNCHER");
        mintent.setClassName(getApplicationContext().getPackageName(), EBDic.class.getName()); 
        mintent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        mintent.putExtra("action", "com.drareza.ebdic.sendAction");
        // "from" = 3 is only added when the app is already in front.
        if ( DetectHomeScreen.isEBDicTop( this) ){
            mintent.putExtra("from", 3);
        }
        mintent.putExtra("keyword", word);
        
        startActivity(mintent);
        return result;
    }

/**
 * Android service that answers the embedded web server's calls against the dictionary engine in
 * EBDic and the notebook database, and reports UI-visible changes both by broadcast and by static
 * flags.
 */
	
	/**
	 * Maps the default locale to 0 for Japanese, 1 for traditional Chinese, 2 for simplified
	 * Chinese and 3 for anything else. Only exact locale matches count.
	 */
	public  int getLocale()
	{
		Locale locale = Locale.getDefault();
		if ( locale.equals(Locale.JAPAN))
			return 0;
		else if ( locale.equals(Locale.TRADITIONAL_CHINESE))
        	return 1;
    	else if ( locale.equals(Locale.SIMPLIFIED_CHINESE))
    		return 2;
    	else
    		return 3;
	}
	
	/**
	 * Returns {index, background, font colour, highlight, font type}. Index 0 gives 1 for every
	 * other field.
	 */
	public int[] getThemeType()
	{
		int THEME_BACKGROUND_COLOR_INDEX = pre.getInt(EBDic.THEME_BACKGROUND_COLOR_INDEX_KEY , 0);
		int THEME_BACKGROUND_COLOR = 1;
    	int THEME_BACKGROUND_FONT_COLOR = 1;
    	int THEME_BACKGROUND_HIGHLIGHT_COLOR = 1;
    	int THEME_BACKGROUND_FONT_TYPE = 1;
		if ( THEME_BACKGROUND_COLOR_INDEX == 0 )
    	{
			THEME_BACKGROUND_COLOR = 1;
    		THEME_BACKGROUND_FONT_COLOR = 1;
    		THEME_BACKGROUND_HIGHLIGHT_COLOR = 1;
    		THEME_BACKGROUND_FONT_TYPE = 1;
    	}
    	else
    	{
			THEME_BACKGROUND_COLOR = EBDic.getBackgroundColorChoice(this,THEME_BACKGROUND_COLOR_INDEX);
    		THEME_BACKGROUND_FONT_COLOR = EBDic.getBackgroundFontColorChoice(this,THEME_BACKGROUND_COLOR_INDEX);
    		THEME_BACKGROUND_HIGHLIGHT_COLOR = EBDic.getBackGroundFocusColor(THEME_BACKGROUND_COLOR);
    		THEME_BACKGROUND_FONT_TYPE = EBDic.getBackgroundFontTypeChoice(this,THEME_BACKGROUND_COLOR_INDEX);
    	}

    	
		return new int[] {THEME_BACKGROUND_COLOR_INDEX , THEME_BACKGROUND_COLOR,THEME_BACKGROUND_FONT_COLOR,THEME_BACKGROUND_HIGHLIGHT_COLOR,THEME_BACKGROUND_FONT_TYPE};
	}
	
	/**
	 * Throws NumberFormatException if the stored preference is not an integer.
	 */
	public int getListDictionaryTitleSize()
	{
		String list_dictionary_title_size = pre.getString("list_dictionary_title_size","3");
    	int listDictionaryTitleSize = Integer.parseInt(list_dictionary_title_size);
    	return listDictionaryTitleSize;
	}
	
	public int havePlaySoundDic()
	{
		if ( EBDic.havePlaySoundDic(this) )
			return 1;
		else
			return -1;
	}
	/**
	 * Returns the pending result list from the last engine call, with one link line per configured
	 * web search site appended, and clears it so a second call returns only the web lines or an
	 * empty array.
	 */
	public String[] getWordList(int search,int increment,int from_increment,int multi_id,int multi_book_index,String keyword)
	{
		String[] wordlist = null;
		if ( m_wordlist == null )
		{
			wordlist = new String[0];
		}
		else
			wordlist = m_wordlist;
		
		if ( web_search_data_list.size() > 0 && search == 1 )
		{
			if ( search == 1 )
			{
					// Web site lines are added only for a fresh plain search (no increment, no
					// multi search) with a non-blank keyword; keyword must not be null when search
					// is 1 and sites exist.
					if ( search == 1 && increment == 0 && from_increment == 0 && multi_id == -1 && multi_book_index == -1 && keyword.trim().length() > 0)
					{	
						// append one entry per configured web search site
						String[] new_wordlist = new String[wordlist.length + web_search_data_list.size()];
						for(int i=0;i<wordlist.length;i++)
							new_wordlist[i] = wordlist[i];
						
						for(int i=0;i<web_search_data_list.size();i++)
						{
							String[] site = web_search_data_list.get(i);
							
							// The ref tag plus the preceding comment carries the site URL, name
							// and keyword in encoded form so a click can be routed to the web
							// search instead of a dictionary entry.
							String web_ref = "<ref -4:-1:-1>";
							String site_info = "<!--website " + EBDic.encodeWebSite(site[1]) + ":" + EBDic.encodeWebSite(site[0])+":"+EBDic.encodeWebSite(keyword)+"-->";
							web_ref = site_info + web_ref;
							String title = web_search_title;
							// The colour is written as lowercase hex without zero padding, so it
							// relies on KEYWORD_COLOR having six hex digits.
							String lwd_item = "<font color=#"+ Integer.toHexString(KEYWORD_COLOR) + "> " + title + " </font> " + site[0] + web_ref;
							
							
							new_wordlist[wordlist.length+ i] = lwd_item;
						}
						wordlist = new_wordlist;
					}

			}
		}
		m_wordlist = null;
		return wordlist;
	}
	
	public String getImageStorage()
	{
		return img_storage;
	}
	
	public boolean haveMultiSearch()
	{
		if ( EBDic.current_use_dics_index >= 0 )
			return EBDic.haveMultiSearch(EBDic.current_use_dics_index);
		else
			return false;	
	}
	/**
	 * The index is a position in the list last returned by getDics. With no order entries shown,
	 * position 0 is the settings entry and position n is dictionary n-1. Otherwise positions below
	 * current_dics_start_index select an order and later positions select a dictionary.
	 */
	public void setDics(int index)
	{
		if ( EBDic.PROFESSION_VERSION || EBDic.use_full_search )
		{
			EBDic.StopSearchWord(1);
			int current_use_dics_index = EBDic.current_use_dics_index;
			int book_index;
			if ( current_dics_start_index == -1)
			{
				book_index = index - 1;
				pre.edit().putInt("search_dics_index", book_index).commit();
				EBDic.current_use_dics_index = book_index;
			}
			else
			{
				if ( index >= current_dics_start_index  )
				{
					book_index = index - current_dics_start_index;
					pre.edit().putInt("search_dics_index", book_index).commit();
					EBDic.current_use_dics_index = book_index;
				}
				else
				{
					book_index = -1;
					
					// An order is reapplied only if a single dictionary is active or a different
					// order is picked; re-picking the current order changes nothing but still
					// sends the broadcast.
					if ( EBDic.current_use_dics_index >= 0 || !search_dicNames[index].equals(EBDic.dic_order_name))
					{
						DicOrder order = EBDic.dicOrder_getOrder(search_dicNames[index]);
					
						if ( order != null )
						{
							EBDic.dicOrder_setOrder(this, order , true);
							updateSearchMehods(null , false);
							pre.edit().putInt("search_dics_index", -1).commit();
							EBDic.current_use_dics_index = -1;
						}
						else
							return;
					}
				}
			}
			EBDic.setSearchDics(book_index, 0);
		
			Intent intent = new Intent("com.drareza.ebdic.setDics");
			intent.addCategory("ebdic");
			intent.putExtra("value", EBDic.current_use_dics_index);
			sendBroadcast(intent);
			ui_search_dics_change = true;
		
			
		}
	}
	/**
	 * Builds the list that setDics indexes into and records in current_dialog_dics_index which
	 * entry is selected. Returns null when neither PROFESSION_VERSION nor full search is enabled.
	 */
	public String[] getDics()
	{
		if ( EBDic.PROFESSION_VERSION || EBDic.use_full_search )
		{
			search_dicNames = null;
			EBDic.StopSearchWord(1);
			current_dics_start_index = -1;
			EBDic.current_use_dics_index = pre.getInt("search_dics_index" , -1);
			
			int current_index = 0;
			
			if ( EBDic.mDicOrderList != null && EBDic.dic_order_name != null )
			{
				int current_order = 0;
				// Order names come first, then one entry per dictionary; current_dics_start_index
				// marks the first dictionary entry. -1 means the settings-entry layout is used.
				search_dicNames = new String[EBDic.mDicOrderList.size()+ dictionary_count];
				for(int i=0;i<EBDic.mDicOrderList.size();i++)
				{
					search_dicNames[i] = EBDic.mDicOrderList.get(i).getName();
					if ( search_dicNames[i].equals(EBDic.dic_order_name))
						current_order = i;
				}
				current_dics_start_index = EBDic.mDicOrderList.size();
				for(int i=0;i<dictionary_count;i++)
				{
					search_dicNames[current_dics_start_index + i] = EBDic.getDicName(i);
				}
				if ( EBDic.current_use_dics_index >= 0 )
					current_index = current_dics_start_index + EBDic.current_use_dics_index;
				else
					current_index = current_order;
			}
			else
			{
				search_dicNames = new String[dictionary_count+1];
				search_dicNames[0] = getString(R.string.search_dics_setting);
				for(int i=1;i<dictionary_count+1;i++)
				{
					search_dicNames[i] = EBDic.getDicName(i-1);
				}
				if ( EBDic.current_use_dics_index < 0 )
					current_index = 0;
				else
					current_index = EBDic.current_use_dics_index + 1;
			}
			
			current_dialog_dics_index = current_index;
			
			Intent intent = new Intent("com.drareza.ebdic.webserverGetDics");
			intent.addCategory("ebdic");
			intent.putExtra("value", EBDic.current_use_dics_index);
			sendBroadcast(intent);
			ui_search_dics_change = true;
			return search_dicNames;
		}
		return null;
	}
	
	public String[] getNotebookDbFileList()
	{
		File[] flist = EBDic.getDbFileList(this);
		
		if (flist == null)
			return null;
		
		String[] items = new String[flist.length];
		for(int i=0;i<flist.length;i++)
			items[i] = flist[i].getName();
		
		return items;
	}
	/**
	 * Loads a dictionary menu (type 1 is the image menu) and returns its text; the entry list is
	 * kept in m_wordlist for the next getWordList call.
	 */
	public String getMenu(int book_index,int type)
	{
		status = 3;
		notebook_row_id = -1;
		go_history = 0;
		
		EBDic.mm_search_list = null;
		EBDic.StopSearchWord(1);
		
		String m_matchtext;
		String extras = null;
		// Engine calls and reads of its result state are serialized on lock so concurrent web
		// requests do not interleave.
		synchronized (lock)
		{
		
		if ( type == 1 )
		{
			m_matchtext = EBDic.goToImageMenu(book_index, 1);
			extras = EBDic.getImageMenuLocation(book_index);
		}
		else
		{
			m_matchtext = EBDic.goToMenu(book_index, 1);
			extras = EBDic.getMenuLocation(book_index);
		}
		
		
		m_wordlist = EBDic.getSearchList();
		
		// "<stop>" means the menu lookup was cancelled; the previous go and end positions are then
		// left unchanged.
		if ( !extras.equals("<stop>") )
		{
			if (extras.length() > 0 )
			{
				// The location has the form "page:offset:book_index", e.g. "12:340:0" gives page
				// 12, offset 340 and book 0.
				String[] k = extras.split(":");
				go_page =Integer.parseInt(k[0]);
				go_offset =Integer.parseInt(k[1]);
				go_book_index =Integer.parseInt(k[2]);
				go_position_label = EBDic.m_gotoPosition_title ;
			}
			else
			{
				go_page = -1;
				go_offset = -1;
				go_book_index = -1;
			}
			
			if (m_matchtext.length() > 0)
			{
				int[] value = EBDic.getEndPosition();
				g_end_page = value[0];
				g_end_offset = value[1];
				g_end_book_index = book_index;
			}
		}
		
		}
		// status is set to 3 above and can only differ if another thread changed it; 2 skips the
		// notebook lookup.
		if ( status != 2 && m_matchtext != null && m_matchtext.length() > 0)
		{
			
			notebook_row_id = checkInNotebook(go_page,go_offset,go_book_index,EBDic.use_search_mode_hightlight);
			
		}
			
		
		scroll_to_bottom = 0;    		
		return m_matchtext;
	}
	
	public void getMenuList(List<String> menu_list,List<Integer> menu_list_index,List<String> image_menu_list,List<Integer> image_menu_list_index)
	{
		for(int i=0;i<dictionary_count;i++)
		{
			if ( EBDic.haveMenu(i))
			{
				String name = EBDic.getDicName(i);
				menu_list.add(name);
			
				menu_list_index.add(i);
			}
		}
		for(int i=0;i<dictionary_count;i++)
		{
			if ( EBDic.haveImageMenu(i))
			{
				String name = EBDic.getDicName(i);
				image_menu_list.add(name);
				image_menu_list_index.add(i);
			}
		}
	}
	
	

	/**
	 * Fills the lists from websites.dat and returns false without touching them if the file is
	 * absent; each URL carries a tab and the font size when font sizes are used.
	 */
	public boolean getWebSearchSiteList(List<String> websites_name_list,List<String> websites_url_list)
	{
		File file_website = new File(EBDic.getDataEBDicDir(this) + "/data", "websites.dat");
		if ( file_website.exists() )
		{
			EBDic.readWebSearchData(this, web_search_data_list);
		
			for(int i=0;i<web_search_data_list.size();i++)
			{
				String[] site = web_search_data_list.get(i);
			
				websites_name_list.add(site[0]);
			
				if ( EBDic.use_website_font_size)
				{
					String site_info = site[1] + "\t" + site[2];
					websites_url_list.add(site_info);
				}
				else
					websites_url_list.add(site[1]);
			}

			return true;
		}
		return false;
	}
	
	/**
	 * Replaces the site list, persists it, and shares the same list object with EBDic, so later
	 * edits here are seen there. A third field holds the font size only when use_website_font_size
	 * is set, and the three arrays must be at least as long as the name array.
	 */
	public void setWebSearchSiteList(String[] websites_name_list,String[] websites_url_list,String[] websites_font_size_list)
	{
		web_search_data_list.clear();
		
		for(int i=0;i<websites_name_list.length;i++)
		{
			String[] site = new String[2];
			if ( EBDic.use_website_font_size)
				site = new String[3];
			site[0] = websites_name_list[i];
			site[1] = websites_url_list[i];
			if ( EBDic.use_website_font_size)
				site[2] = websites_font_size_list[i];
			web_search_data_list.add(site);
		}
		
		EBDic.writeWebSearchData(this);
		
		EBDic.web_search_data_list = web_search_data_list;
		
		Intent intent = new Intent("com.drareza.ebdic.webSearchUpdate");
    	intent.addCategory("ebdic");
    	sendBroadcast(intent);
    	ui_web_search_update = true;
		
        
	}
	
	public void getMultiSearchDics(List<String> multi_search_list,List<Integer> multi_search_list_index)
	{
		for(int i=0;i<dictionary_count;i++)
		{
			if ( EBDic.haveMultiSearch(i))
			{
				String name = EBDic.getDicName(i);
				multi_search_list.add(name);
			
				multi_search_list_index.add(i);
			}
		}
	}
	
	/**
	 * The candidates are copied so that callers keep a stable list after the engine's shared list
	 * is reused by the next search.
	 */
	public void getMultiSearchCandidates(int page,int offset,int book_index,List<MultiSearchEntry> multi_search_entry_candidates)
	{
		EBDic.StopSearchWord(1);
		synchronized (lock)
		{
		EBDic.getAndParseMultiSearchCandidates(page,offset,book_index,1);

		for(int j =0;j<EBDic.multi_search_entry_candidates.size();j++)
		{
			MultiSearchEntry entry = EBDic.multi_search_entry_candidates.get(j);
			MultiSearchEntry entry_copy = new MultiSearchEntry(entry);
			multi_search_entry_candidates.add(entry_copy);
		}
		}
	}
	
	public void GetMultiSearchInfo(int book_index,List<String> multi_search_list,List<List<MultiSearchEntry>> multi_search_entry_lists)
	{
		// The shared lists are cleared before the lock is taken and before the engine refills
		// them, so each call starts from empty.
		EBDic.multi_search_list.clear();
		EBDic.multi_search_entry_lists.clear();
		EBDic.StopSearchWord(1);
		synchronized (lock)
		{
		EBDic.getMultiSearchInfo(book_index);

		for(int i=0;i<EBDic.multi_search_list.size();i++)
		{
			multi_search_list.add(EBDic.multi_search_list.get(i));
		}
		for(int i=0;i<EBDic.multi_search_entry_lists.size();i++)
		{
			List<MultiSearchEntry> entrylist = EBDic.multi_search_entry_lists.get(i);
			List<MultiSearchEntry> entrylist_copy = new ArrayList<MultiSearchEntry>();
			for(int j =0;j<entrylist.size();j++)
			{
				MultiSearchEntry entry = entrylist.get(j);
				MultiSearchEntry entry_copy = new MultiSearchEntry(entry);
				entrylist_copy.add(entry_copy);
			}
			multi_search_entry_lists.add(entrylist_copy);
		}
		}
	}
	
	/**
	 * Deletes the notebook rows at the given cursor positions. Positions that do not exist are
	 * reported as -1 in the broadcast so listeners can match each requested index. The cursor is
	 * reopened afterwards because deleted rows stay in the old result set.
	 */
	void executeDeleteWord(List<Integer> indexes)
	{
		boolean bDelete = false;
		long[] delete_indexes = new long[indexes.size()];
		
		int old_pos = mNotesCursor.getPosition();
		for(int i =0;i<indexes.size();i++)
		{
			if(mNotesCursor.moveToPosition(indexes.get(i)))
			{
				if (mDbHelper == null) {
			    	mDbHelper = new DbAdapter(this);
			        mDbHelper.open(current_database_file);
			    }
				
				delete_indexes[i] = mNotesCursor.getLong(0);
				if ( mNotesCursor.getInt(3) == -2 )
				{
					
				}

				mDbHelper.delete(mNotesCursor.getLong(0));
				bDelete = true;
			}
			else
				delete_indexes[i] = -1;
		}
		// The old position is restored on the cursor that is about to be replaced, so it does not
		// carry over to the new cursor.
		mNotesCursor.moveToPosition(old_pos);
		if ( bDelete )
		{
			if ( mNotesCursor != null )
				mNotesCursor.close();
			mNotesCursor = mDbHelper.getall();
			
			Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
        	intent.addCategory("ebdic");
        	intent.putExtra("type", 0);
        	intent.putExtra("indexes", delete_indexes);
        	sendBroadcast(intent);
        	ui_search_notebook_db_op = true;
        	notifyAppWidgetDBOp(this, current_database_file,1);
		}
		 
	}
	
	/**
	 * Cycles the tag level of a checked row through 1, 2, 3 and back to 1, with a missing level
	 * taken as 1 and stepping to 2. Returns the new level, or -1 if the row is absent or not
	 * checked.
	 */
	public int ChangeTag(long rowId)
	{
		int TagIdValue = -1;
		
		Cursor cursor = mDbHelper.get(rowId);
        
        // A null cursor falls through to the else branch.
        if ( cursor != null && cursor.getCount() <= 0 )
        {
        	cursor.close();
        }
        else
        {
        	String value = EBDic.getExtra("check", cursor);
        	boolean bCheck = false;
			if ( value != null)
				bCheck = Boolean.parseBoolean(value);
			if ( bCheck )
			{
				int tIdValue = 1;
				String cValue = EBDic.getExtra("tagLevel", cursor);
				if ( cValue != null && cValue.length() > 0 )
					tIdValue = Integer.parseInt(cValue);
			
				if ( tIdValue <= 2 )
				{
					tIdValue = tIdValue + 1;
					TagIdValue = tIdValue;
					updateNoteListCheckboxTagLevelStatus(0,true,Integer.toString(tIdValue),mDbHelper,cursor);
				}
				else
				{
					TagIdValue = 1;
					updateNoteListCheckboxTagLevelStatus(0,true,"1",mDbHelper,cursor);
				}
				if ( cursor != null )
					cursor.close();
				// The position is read before the cursor is replaced so the list keeps its place
				// after the reload.
				int old_pos = mNotesCursor.getPosition();
				if ( mNotesCursor != null )
					mNotesCursor.close();
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.moveToPosition(old_pos);

				Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
				intent.addCategory("ebdic");
				intent.putExtra("type", 1);
				sendBroadcast(intent);
				ui_search_notebook_db_op = true;
				notifyAppWidgetDBOp(this, current_database_file,2);
			}
			else
			{
				if ( cursor != null )
					cursor.close();
			}
        }
        return TagIdValue;
	}
	public void setRomajiToHiragana(int value)
	{
		 pre.edit().putInt("web_settings_romaji_to_hiragana", value ).commit();
		 web_settings_romaji_to_hiragana = value;
	}
	

	    
	/**
	 * Toggles the check flag on each listed row and then reloads the cursor so the new values
	 * become visible.
	 */
	void tagWord(List<Integer> indexes)
	{
		boolean bTag = false;
		int old_pos = mNotesCursor.getPosition();
		for(int i =0;i<indexes.size();i++)
		{
			if(mNotesCursor.moveToPosition(indexes.get(i)))
			{
				if (mDbHelper == null) {
			    	mDbHelper = new DbAdapter(this);
			        mDbHelper.open(current_database_file);
			    }
				String value = EBDic.getExtra("check", mNotesCursor);
				boolean bCheck = false;
				if ( value != null)
					bCheck = Boolean.parseBoolean(value);
				
				updateNoteListCheckboxStatus(i,!bCheck,mDbHelper,mNotesCursor);
				bTag = true;
			}
		}
		if ( bTag )
		{
			if ( mNotesCursor != null )
				mNotesCursor.close();
			mNotesCursor = mDbHelper.getall();
			
			Intent intent = new Intent("com.drareza.ebdic.notebookdbOpChange");
        	intent.addCategory("ebdic");
        	intent.putExtra("type", 1);
        	sendBroadcast(intent);
        	ui_search_notebook_db_op = true;
        	notifyAppWidgetDBOp(this, current_database_file,2);
		}
		
        // Restores the position on the reloaded cursor; the reload has already happened when any
        // row changed.
        mNotesCursor.moveToPosition(old_pos);
	}
	
	/**
	 * Negative values are ignored; otherwise the cursor is reopened and moved to the given row.
	 */
	public void setDBPos(int value)
	{
		if ( value >= 0 )
		{
			if ( mNotesCursor != null )
				mNotesCursor.close();
			mNotesCursor = mDbHelper.getall();
			mNotesCursor.moveToPosition(value);
		}
	}
	
	/**
	 * Creates a new notebook database under the data directory and switches to it. Returns -1 for
	 * a null, empty or bare ".db" name, or one that resolves outside the data directory, -2 if the
	 * file already exists, and 0 on success.
	 */
	public int createDB(String value)
	{
		
		if ( value == null || value.length() <= 0 || value.equals(".db"))
			return -1;
		
		// The suffix is added before the existence and containment checks, so "notes" and
		// "notes.db" name the same file.
		if ( !value.endsWith(".db"))
			value = value + ".db";
		
		File data_dir = new File(EBDic.getDataEBDicDir(this) + "/data");
		File f = new File(data_dir, value);
		if ( !isInsideFolder(data_dir, f) )
			return -1;
		if ( f.exists() )
			return -2;
		
		current_database_file = value;
		
	    pre.edit().putString("database_file", current_database_file).commit();
	    
	    // The old helper is closed before the new one opens, so only one database stays open at a
	    // time.
	    if ( mDbHelper != null )
	    	mDbHelper.close();
	    		
		if ( mNotesCursor != null )
		{
			mNotesCursor.close();
        	mNotesCursor = null;
        	note_current_page = -1;
		}
		mDbHelper = new DbAdapter(this);
        mDbHelper.open(current_database_file);
        mNotesCursor = mDbHelper.getall();
        
        Intent intent = new Intent("com.drareza.ebdic.setNotebookDb");
    	intent.addCategory("ebdic");
    	sendBroadcast(intent);
    	ui_search_notebook_db_change = true;
        
        return 0;
	  
	}
	
	
	/**
	 * Compares canonical paths so that names containing ".." or symbolic links cannot resolve
	 * outside base; the added separator keeps a sibling such as "data2" from matching "data". Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File f)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String path = f.getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	/**
	 * Reopens the notebook database named in preferences. Both branches reopen the helper and
	 * cursor; the first also clears the cursor reference and resets the page.
	 */
	public void changeDbFile()
	{
			  
			current_database_file = pre.getString("database_file", "word.db");
				
			note_current_page = pre.getInt(current_database_file + "_" + "note_current_page", -1);
			if ( note_current_page == -1)
			{
					note_current_page = -1;
					if ( mNotesCursor != null )
					{	
						mNotesCursor.close();
		 				mNotesCursor = null;
					}
					if ( mDbHelper != null )
						mDbHelper.close();
					mDbHelper = new DbAdapter(this);
			 	 	mDbHelper.open(current_database_file);
					
					mNotesCursor = mDbHelper.getall();
					mNotesCursor.getCount();
						
			}
			else
			{
				if ( mNotesCursor != null )
		    	{	
		    		mNotesCursor.close();
		    	}
				if ( mDbHelper != null )
		 			mDbHelper.close();
				mDbHelper = new DbAdapter(this);
	       	 	mDbHelper.open(current_database_file);
		    	mNotesCursor = mDbHelper.getall();
	    	
			}
			data_hightlight_extra = "";
			notebook_row_id = -1;
			notebook_db_pos = -1;
	}
	
	/**
	 * '%' must be escaped first so the '%' in later escapes is not doubled; decodeKeyword undoes
	 * the steps in reverse order for the same reason, e.g. "a:b%" becomes "a%3Ab%25" and back.
	 */
	String encodeKeyword(String keyword) {
		return keyword.replaceAll("%", "%25").replaceAll("&", "%26").replaceAll(":", "%3A").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}
	
	String decodeKeyword(String keyword) {
		return keyword.replaceAll("%3A", ":").replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("%26", "&").replaceAll("%25", "%");
	}
	
	private String[] goToNotePage(int page, int word_pos) {
		status = 2;
		
        if (mNotesCursor != null) {
            mNotesCursor.close();
        }
		mNotesCursor = mDbHelper.getall();
		
		int count = mNotesCursor.getCount();
		if (count <= 0) {
			note_current_page = -1;
			return new String[0];
		}
		
		// Pages are counted by ceiling division, e.g. 25 notes at 10 per page give (24)/10+1 = 3
		// pages; a zero note_page_count would throw here, so it must be set before paging.
		int note_total_page = (count - 1) / note_page_count + 1;

		if (count > 0 && note_total_page > 0)
		{
			// --- correct page number ---
			if (page >= note_total_page) page = note_total_page - 1;
			// A negative page, including the -1 sent by getNote for "no saved page", selects the
			// last page, which starts at cursor position 0.
			if (page < 0) page = note_total_page - 1;
			
			// correct the initial word pos
			if (word_pos >= note_page_count) word_pos = note_page_count - 1;
			if (word_pos < 0) word_pos = 0;
			
			// start record_index
			int pos = 0; 
			// display record number
			int list_count = note_page_count;
			// Page 0 is the newest page and sits at the end of the cursor: with 25 notes and 10
			// per page, page 0 starts at 25-10 = 15, page 1 at 5, and the last page starts at 0
			// with 25 % 10 = 5 rows.
			if (page == note_total_page - 1) {
				// last page, record number = count % page_size;
				list_count = count % note_page_count;
				if (list_count == 0) list_count = note_page_count; 
			}
			else {
				// other pages, start record_index = count - (page + 1) * page_size;
				pos = count - (page + 1) * note_page_count;
			}
			mNotesCursor.moveToPosition(pos);
			
			note_current_page = page;
			
			// Return data object
			String[] result_data = new String[list_count];
			// Only image tags whose src path contains "/16l" and ends in "-<hex>.png" are matched;
			// the second pattern splits that path into folder, the text after "16l" and the hex
			// code passed to generateListFont.
			Pattern re_img_tag = Pattern.compile("<img[^>]* src=\"([^>]*/16l[^>]*-[^>]*?.png)\"/>", Pattern.DOTALL);
			for (int i = 0; i < list_count; i ++) {
				Date date = new Date(mNotesCursor.getLong(2));
				String d = String.format("<font color=#F77400><sub><small>%d-%d-%d</small></sub></font>", date.getYear() + 1900, date.getMonth() + 1, date.getDate());
				
				int dic_type = 0;
				String dic_type_value = EBDic.getExtra("dic_type", mNotesCursor);
				if (dic_type_value != null && dic_type_value.length() > 0) {
					dic_type = Integer.parseInt(dic_type_value);
				}
				int dic_id = 0;
				String dic_id_value = EBDic.getExtra("dic_id", mNotesCursor);
				if (dic_id_value != null && dic_id_value.length() > 0) {
					dic_id = Integer.parseInt(dic_id_value);
				}
				int	index = EBDic.getDicIndex(mNotesCursor.getString(5), dic_type, dic_id);
				String field_word = mNotesCursor.getString(1);
				field_word = EBDic.ImgProResConvert(EBDic.PACKAGE_NAME, field_word);
				// preload the glyph images used in the note
				if (index >= 0) {
					Matcher m = re_img_tag.matcher(field_word);
					while (m.find()) {
						Pattern re_img_name = Pattern.compile("(.*?)/([^/]*?)/16l([^>]*)-(.*?).png",
								Pattern.DOTALL);
						Matcher img_name_match = re_img_name.matcher(m.group(1));
						if (img_name_match.find()) {
							int narrow_or_wide = 0;
							// A "narrow" folder selects flag 1, anything else 0.
							if (img_name_match.group(2).equals("narrow")) {
								narrow_or_wide = 1;
							}
							// Searching is stopped before glyph generation, and generation runs
							// under the shared lock so it does not overlap other users of that
							// lock.
							EBDic.StopSearchWord(1);
							synchronized(lock) {
							    // The part after the last '-' is parsed as hexadecimal; a non-hex
							    // name throws NumberFormatException and aborts the whole page.
							    EBDic.generateListFont(narrow_or_wide, Integer.parseInt(img_name_match.group(4), 16), index, 1, img_name_match.group(3));
							}
						}
					}
				}
				String keyword = mNotesCursor.getString(6);
				String rowId = mNotesCursor.getString(0);
				
				String dicname = mNotesCursor.getString(5);
				int _page = mNotesCursor.getInt(3);
				int _offset = mNotesCursor.getInt(4);
				
				String check = EBDic.getExtra("check", mNotesCursor);
				if (check == null) check = "false";
				
				dic_type = 0;
				dic_type_value = EBDic.getExtra("dic_type", mNotesCursor);
				if (dic_type_value != null && dic_type_value.length() > 0) {
					dic_type = Integer.parseInt(dic_type_value);
				}
				dic_id = 0;
				dic_id_value = EBDic.getExtra("dic_id", mNotesCursor);
				if (dic_id_value != null && dic_id_value.length() > 0) {
					dic_id = Integer.parseInt(dic_id_value);
				}
				int  iCheck = 0;
			    if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
			    	String cValue = EBDic.getExtra("tagLevel", mNotesCursor);
					if (cValue != null && cValue.length() > 0) {
						iCheck = Integer.parseInt(cValue);
					} else {
						iCheck = 1;
					}	    	
			    }
				// Without the check flag the tag level is forced to 0, so an unchecked note never
				// shows a tag image.
				if (Boolean.parseBoolean(check)) {
				} else {
					iCheck = 0;
				}
				int book_index;
				// A page value of -2 marks a note without a book, so its book index is -1
				// regardless of the dictionary name.
				if (_page == -2) {
					book_index = -1;
				} else {
					book_index = EBDic.getDicIndex(dicname, dic_type, dic_id);
				}
				result_data[i] = field_word.replaceAll("file:///data/data/com.drareza.ebdic/", "") + " " + d;
				// Tag level 2 uses the red image, 3 the blue one, any other positive level the
				// plain image.
				if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
					if ( iCheck > 0) {
						String appendix = "";
						if (iCheck == 2) {
							appendix = "_red";
						} else if (iCheck == 3) {
							appendix = "_blue";
						}
						result_data[i] += "<img class='wordTag' onload='loadWordTag(this)' id='wordTag"+ rowId +"' rowID='"+ rowId +"' onclick='clickWordTag(this,event)' src='./img/word_tag" + appendix + ".png' />";
					}
				} else {
					if (Boolean.parseBoolean(check)) {
						result_data[i] += "<img class='wordTag' onload='loadWordTag(this)' src='./img/word_tag.png' />";
					}
				}
				// The trailing HTML comment carries book index, page, offset, cursor position,
				// keyword, tag level, database file and row id separated by ':', which is why
				// keyword and file name go through encodeKeyword first.
				result_data[i] += "<!--note " + book_index + ":" + _page + ":" + _offset + ":" + (pos + i) + ":" + encodeKeyword(keyword) + ":" +  iCheck + ":" +  encodeKeyword(current_database_file) + ":"+ rowId +"-->";
				// The loop stops early if the cursor runs out, leaving the remaining array entries
				// null.
				if (mNotesCursor.moveToNext() == false) {
					// make sure no exception happaned
					// in normal case, should not be occur.
					break;
				}
			}
			// notebook_db_pos records the first row of the shown page; updateHighlight only
			// accepts a db_pos equal to it, so a highlight from a stale page is rejected.
			notebook_db_pos = pos;
			// The cursor is left on the first row of the page so later reads by position start
			// from the page shown.
			mNotesCursor.moveToPosition(pos);
			return result_data;
		}
		return null;
	}
	
	void updateNotebookHighlight(String highlight, Cursor html_cursor) {
		String update_extra = EBDic.setExtra(null, "highlight", highlight, html_cursor);
		mDbHelper.update(html_cursor.getLong(0), html_cursor.getString(1),
					html_cursor.getLong(2), html_cursor.getInt(3), html_cursor.getInt(4), 
					html_cursor.getString(5), html_cursor.getString(6), update_extra);
	}
	
	void updateNoteListCheckboxStatus(int pos, boolean allcheck, DbAdapter mDbHelper, Cursor mNotesCursor) {
		String checkstatus = "false";
		if (allcheck) {
			checkstatus = "true";
		}
		String update_extra = EBDic.setExtra(null, "check", checkstatus, mNotesCursor);
		if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag && !allcheck) {
			update_extra = EBDic.setExtra(update_extra, "tagLevel", "1", mNotesCursor);
		}

		mDbHelper.update(mNotesCursor.getLong(0), mNotesCursor.getString(1),
					mNotesCursor.getLong(2), mNotesCursor.getInt(3), mNotesCursor.getInt(4), 
					mNotesCursor.getString(5), mNotesCursor.getString(6), update_extra);
	}
	
	void updateNoteListCheckboxTagLevelStatus(int pos, boolean allcheck, String tag_level, DbAdapter mDbHelper, Cursor mNotesCursor) {
		String checkstatus = "false";
		if (allcheck) {
			checkstatus = "true";
		}
		String update_extra = EBDic.setExtra(null, "check", checkstatus, mNotesCursor);
		update_extra = EBDic.setExtra(update_extra, "tagLevel", tag_level, mNotesCursor);

		mDbHelper.update(mNotesCursor.getLong(0), mNotesCursor.getString(1),
					mNotesCursor.getLong(2), mNotesCursor.getInt(3), mNotesCursor.getInt(4), 
					mNotesCursor.getString(5), mNotesCursor.getString(6), update_extra);
	}
	
	void updateNoteExtra(String tag, String value, DbAdapter mDbHelper, Cursor cursor) {
		EBDic.updateNoteExtra(tag, value, mDbHelper, cursor);
	}
	
	/**
	 * Returns 0 when the row was found and updated, -1 when the id is negative or no row matches.
	 */
	int updateSearchModeHightLight(String hightLight, int notebook_row_id ) {
		if (notebook_row_id < 0) return -1;
		
        if (mDbHelper == null) {
        	mDbHelper = new DbAdapter(this);
    		mDbHelper.open(current_database_file);
        }
        
        // The row is read again after the update because the open cursor still holds the old
        // values.
        Cursor mNote = mDbHelper.getBySelect("_id" + "=" + notebook_row_id);

    	int count = mNote.getCount();
    	if (count <= 0) {
    		mNote.close();
    	} else {
    		mNote.moveToFirst();
    		updateNotebookHighlight(hightLight, mNote);
    		
    		mNote.close();
    		mNote = mDbHelper.getBySelect("_id" + "=" + notebook_row_id);
    		mNote.moveToFirst();
			data_hightlight_extra = EBDic.getExtra("highlight", mNote);
    		
			mNote.close();
			// Reopening the list cursor makes it reflect the change, and the old position is
			// restored so paging stays where it was.
			if (mNotesCursor != null) {
				int old_pos = mNotesCursor.getPosition();
				
    	        if (mNotesCursor != null) {
    	            mNotesCursor.close();
    	        }
    			mNotesCursor = mDbHelper.getall();
    			mNotesCursor.moveToPosition(old_pos);
			}
    		return 0;
    	}
    	return -1;
		
	}
	
	/**
	 * Returns 0 when nothing needs doing in the non-profession version or on success, -1 on a null
	 * highlight or when db_pos does not match the current page.
	 */
	int updateHighlight(String highlight, int db_pos, int notebook_row_id, int page, int offset, int book_index) {
		
		if (!EBDic.PROFESSION_VERSION) {
			return 0;
		}
		
		if (highlight == null) {
			return -1;
		}
		
		//update from extra search mode.
		if (notebook_row_id >= 0) {
			int trueflag = updateSearchModeHightLight(highlight, notebook_row_id);
			if (trueflag >= 0) {
			    Intent hightLightIntent = new Intent("com.drareza.ebdic.highlightChange");
			    hightLightIntent.addCategory("ebdic");
				hightLightIntent.putExtra("page", page);
				hightLightIntent.putExtra("offset", offset);
				hightLightIntent.putExtra("book_index", book_index);
				sendBroadcast(hightLightIntent);
				
				ui_highlight_change = true;
			}
			return trueflag;
		}
		
		if (db_pos == -1 || notebook_db_pos != db_pos) {
			return -1;
		}
		// The current position is saved because the cursor is reopened and moved to the
		// highlighted row, then restored.
		int old_pos = mNotesCursor.getPosition();
		mNotesCursor.moveToPosition(notebook_db_pos);
		updateNotebookHighlight(highlight, mNotesCursor);
		long row_id = mNotesCursor.getLong(0);
		
        if (mNotesCursor != null) {
            mNotesCursor.close();
        }
		mNotesCursor = mDbHelper.getall();
		mNotesCursor.moveToPosition(notebook_db_pos);
		
		data_hightlight_extra = EBDic.getExtra("highlight", mNotesCursor);
		
		mNotesCursor.moveToPosition(old_pos);

	    Intent hightLightIntent = new Intent("com.drareza.ebdic.highlightChange");
	    hightLightIntent.addCategory("ebdic");
		hightLightIntent.putExtra("page", page);
		hightLightIntent.putExtra("offset", offset);
		hightLightIntent.putExtra("row_id", row_id); 
		hightLightIntent.putExtra("book_index", book_index);
		sendBroadcast(hightLightIntent);
		
		ui_search_notebook_db_op = true;
		ui_highlight_change = true;
		
		return 0;
	}

	void clearWebUIChange() {
		web_ui_db_change = 0;
		web_ui_page_size_change = 0;
		web_ui_highlight_change = 0;
		web_ui_db_value_change = 0;
		web_ui_db_op_change = 0;
		web_ui_db_name_change = 0;
		web_ui_web_search_update = 0;
	}

	/**
	 * A blank word sends the full history list to connected web sockets; with no socket connected
	 * it only refreshes the history cursor.
	 */
	void SendWebHistoryWord(String word, int update_method) {
		if (word == null || word.trim().length() <= 0) {
			if (server != null && server.connectWSCount() > 0) {
			} else {
				if (mDbHistoryHelper != null) {
					if (mHistoryCursor != null) {
						mHistoryCursor.close();
					}
					mHistoryCursor = mDbHistoryHelper.getall();
				}
				return;
			}
			String[] wordlist = new String[0];
			String[] items = getHistoryWords();
			if (items != null) {
				wordlist = items;
			}
			JsonArray jsonArray = new JsonArray();
			for (int i = 0; i < wordlist.length; i ++ ) {
				jsonArray.add(wordlist[i]);
			}
			JsonObject rspJsonObject = new JsonObject()
			.add("cmd", "rsp_get_history_words")
			.add("data", jsonArray);
			if (server != null) server.sendAllWebSocketMessage(rspJsonObject.toString());
		} else {
			JsonObject rspJsonObject = new JsonObject()
			.add("cmd", "rsp_update_history_words")
			.add("data", word)
			.add("type", update_method);
			if (server != null) server.sendAllWebSocketMessage(rspJsonObject.toString());
		}
		
	}
	
	/**
	 * max_history_size is -1, so the whole history is always returned; null means no helper or no
	 * rows.
	 */
	public String[] getHistoryWords() {
		int max_history_size = -1;
		synchronized (lockHistory) {
		    if (mDbHistoryHelper == null) return null;
		    
			if (mHistoryCursor != null) {
	            mHistoryCursor.close();
	        }
			mHistoryCursor = mDbHistoryHelper.getall();
			
			int count = mHistoryCursor.getCount();
			
			if (count <= 0) return null;
			
			int history_count = count;
			// Only applies when a positive limit is set.
			if (max_history_size > 0 && count > max_history_size) {
				history_count = max_history_size;
			}
			String[] history_word = new String[history_count];
			for (int i = 0; i < history_count; i ++) {
				mHistoryCursor.moveToPosition(i);
				history_word[i] = mHistoryCursor.getString(1);
			}
			return history_word;
		}
	}
	
	public int checkDicExist(final String db_name, final int dic_type, final int dic_id) {
		final int dic_exist = EBDic.getDicIndex(db_name, dic_type, dic_id);
		return dic_exist;
	}
	
	public void SetStatusMode(int s) {
		status = s;
	}
	
	public int getNotePageCount() {
		if (mNotesCursor == null) {
            mNotesCursor = mDbHelper.getall();
		}
		int count = mNotesCursor.getCount();
		int note_total_page = 0;
		if (count == 0){
			note_current_page = -1;
		} else {
			note_total_page = (count - 1) / note_page_count + 1;
		}
		return note_total_page;
	}
	
	public int getNoteCurrentPage() {
		return note_current_page;
	}
	
	public String getNoteCurrentDatabase() {
		String database_file = pre.getString("database_file", "word.db");
		return database_file;
	}
	
	/**
	 * Switching files reopens the database and cursor, stores the choice in preferences and tells
	 * the UI through broadcasts; choosing the current file does nothing.
	 */
	public void setDbFile(String dbfile) {
		if (!dbfile.equals(current_database_file)) {
			note_current_page = pre.getInt(dbfile + "_" + "note_current_page", -1);
			current_database_file = dbfile;
			
			if (note_current_page == -1) {
				note_current_page = -1;
				
				if (mNotesCursor != null) {
		            mNotesCursor.close();
		        	mNotesCursor = null;
				}
				
				if (mDbHelper != null) {
					mDbHelper.close();
				}
				mDbHelper = new DbAdapter(this);
				mDbHelper.open(current_database_file);
				
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.getCount();
			} else {
			
				if (mNotesCursor != null) {
		            mNotesCursor.close();
				}
				if (mDbHelper != null) {
					mDbHelper.close();
				}
				mDbHelper = new DbAdapter(this);
				mDbHelper.open(current_database_file);
				
				mNotesCursor = mDbHelper.getall();
				mNotesCursor.getCount();
			}
			
			pre.edit().putString("database_file", current_database_file).commit();
			
			data_hightlight_extra = "";
			
            // The notebook lookup is skipped while paging the notebook (status 2) so the current
            // book position is not re-checked.
            if (status != 2) {
            	notebook_row_id = checkInNotebook(go_page, go_offset, go_book_index, EBDic.use_search_mode_hightlight); 
            }
            ui_search_notebook_db_change = true;
            
            // notify UI to change database file in web ui.
		    Intent notebookIntent = new Intent("com.drareza.ebdic.setNotebookDb");
		    notebookIntent.addCategory("ebdic");
		    sendBroadcast(notebookIntent);
		    
		    Intent customWordIntent = new Intent("com.drareza.ebdic.checkCloseEditCustomWordActivity");
		    customWordIntent.addCategory("ebdic");
		    customWordIntent.putExtra("type", 3);
			sendBroadcast(customWordIntent);
			
			ui_check_close_custom_word_activity = true;
		}
	}
	
	/**
	 * page -1 reloads the file named in preferences when it differs or refresh is 1; page -2
	 * reuses the saved page; other values are 1-based and turned into 0-based here.
	 */
	public String[] getNote(int page, int refresh) {
		go_history = 0;
		go_custom_word = false;
		
		if (note_current_page < 0) note_current_page = -1;
		
		int current_note_page = note_current_page; //save the current
		
		if (page == -1) {
			String database_file = pre.getString("database_file", "word.db");
			
			if (!current_database_file.equals(database_file) || refresh == 1) {
				
				if (mNotesCursor != null) {
		            mNotesCursor.close();
		        	mNotesCursor = null;
				}
				
				if (mDbHelper != null) {
					mDbHelper.close();
				}
				mDbHelper = new DbAdapter(this);
				String string_fullpath = sdcardEbdicDir+"/data/" + database_file;
				current_database_file = database_file;
				try {
					if (mDbHelper != null) {
						mDbHelper.openfullPathDB(string_fullpath);
					}
				} catch (SQLiteException e) {
					e.printStackTrace();
					EBLog.e("IWebHttpServer[EBDic]","SQLiteException : " + e.getMessage());
					mDbHelper = null;
					// On open failure the helper is cleared and null is returned, so callers must
					// handle a null page.
					return null;
				}
				note_current_page = pre.getInt(current_database_file + "_"+ "note_current_page", -1);
			}
		}
		
		if (page == -2) {
			page = pre.getInt(current_database_file + "_" + "note_current_page", -1);
		}
		
		if (page == -1) {
			page = -1;
		} else {
			page = page - 1;
		}
		
		return goToNotePage(page, 0);
	}

	public void addHistoryWord(String word) {
		if (word != null) {
			word = word.trim();
		}
        // A word equal to the last added one is ignored, so repeated searches for it add nothing.
        if (word != null && word.length() > 0 && !db_history_word.equals(word) && !EBDic.checkContentSearch(word)) {
        	if (mSearchHistoryDialog != null && mSearchHistoryDialog.isShowing()) {
        		mSearchHistoryDialog.dismiss();
        		mSearchHistoryDialog = null;
        	}
			curent_search_history_index = 0;
			
        	db_history_word = word;
			// In threaded mode words are queued and one consumer thread, started once, adds them
			// in arrival order.
			if (EBDic.use_thread_add_recent_word) {
				synchronized(listRecentWords) {
					listRecentWords.add(word);
					listRecentWords.notifyAll();
				}
				java.lang.Runnable addRecntWordConsumer = new java.lang.Runnable() {
					public void run() {
						// The consumer never exits; it blocks in AddRecentWordConsumer until a
						// word is queued.
						while (true) {
							String _word = AddRecentWordConsumer();
							if (_word != null) {
								addHistoryWordEXE(_word);
							}
						}
					}
				};
				if (thread_consume_recent_word == null) {
					thread_consume_recent_word = new Thread(null, addRecntWordConsumer, "addRecntWordConsumerWebServer");
					thread_consume_recent_word.start();
				}
			} else {
				addHistoryWordEXE(word);
			} 
		}
	}
	public void addHistoryWordEXE(String word) {
		synchronized (lockHistory) {
		    if (mDbHistoryHelper == null) return;
			if (mHistoryCursor != null) {
	            mHistoryCursor.close();
	        }
			mHistoryCursor = mDbHistoryHelper.getall();
			
			// An existing entry for the word is deleted first so re-adding moves it rather than
			// duplicating it.
			if (mHistoryCursor.getCount() > 0) {
				Cursor cur = mDbHistoryHelper.get(word);
				if (cur != null && cur.getCount() > 0) {
					mDbHistoryHelper.delete(cur.getLong(0));
				}
				cur.close();
			}
			if (mDbHistoryHelper.create(word) >= 0) {
				EBDic.addHistorySearchWord(this, word, 2);
				ui_history_word_change = true;
				Intent refreshHistoryWordIntent = new Intent("com.drareza.ebdic.refreshHistoryWord");
				refreshHistoryWordIntent.addCategory("ebdic");
				sendBroadcast(refreshHistoryWordIntent);
			}
		}
	}
	public String AddRecentWordConsumer() {
		synchronized(listRecentWords) {
			// The loop guards against spurious wakeups; poll returns a word only after the queue
			// is non-empty.
			while (listRecentWords.isEmpty()) {
				try {
					listRecentWords.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			String word = listRecentWords.poll();
			return word;
		}
	}
	
	int play_sound_ret ; //0:play epwing , 1:play mdd sound, 2:play db sound 

	/**
	 * Adds a custom note when add is 1, otherwise updates row note_row_id. Returns the notebook
	 * page count on success, -2 if the row is missing, and -1 if the update failed.
	 */
	public long editCustomWord(int add , int note_row_id, String name , String content , int useHtml){
		
		int page = -2;
		int offset = -1;
		String dicname = EBDic.custom_word_heading;
		String keyword = name;
		// Plain-text content is converted to HTML, and the reference gets offset -2 so the entry
		// records that it was not written as HTML.
		if (useHtml == 0){
			offset = -2;
			content = EncodingUtil.textToHtml(content);
		}
	    String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "+EBDic.custom_word_heading+" </font> "+name+"<ref -2:"+offset+":-1>";
	    content = EBDic.encodeNote(content);
	    
	    long result = -1;
	    if (add == 1){
	    	result = mDbHelper.create(word, page, offset, dicname , keyword, "content="+content , true);
	    }else {
	    	Cursor cursor =  mDbHelper.getBySelect ("_id" + "=" + note_row_id);
	    	if (cursor.getCount() > 0 ){
		    	cursor.moveToFirst();
		    	
		    	// An edit keeps the existing check flag, and the tag level only if the entry is
		    	// checked, by rebuilding the extra query string in front of the new content.
		    	String check = EBDic.getExtra("check", cursor);
		    	if (check != null && Boolean.parseBoolean(check) == true ) check="check=true&";
		    	else check="";

				if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list ){
					if ( check != null && check.length() > 0 ) {
						String tagLevel = EBDic.getExtra("tagLevel", cursor);
						if (tagLevel != null && tagLevel.length() > 0) {
							check += "tagLevel=" + tagLevel + "&";
						}
					}
				}
		    	
		    	boolean updateResult = false;
		    	// Column 2 of the existing row is passed through unchanged to the update.
		    	if (note_row_id >= 0) updateResult = mDbHelper.update(note_row_id, word, cursor.getLong(2) , page, offset, dicname , keyword, check+"content="+content);
		    	if (updateResult == true) result = 0;
	    	}else{
	    		result = -2;
	    	}
	    	cursor.close();
	    }
	    
	    // Reopens the notes cursor at the row it was on, so a list over the notes does not jump
	    // after the refresh.
	    int old_pos = mNotesCursor != null ? mNotesCursor.getPosition() : -1;
	    if (mNotesCursor != null)  mNotesCursor.close();
		this.mNotesCursor = mDbHelper.getall();
		mNotesCursor.moveToPosition(old_pos);
		
		int count = mNotesCursor.getCount();
		int note_total_page = 0;
		if (count > 0) {
			// Ceiling division, e.g. 25 notes with 10 per page gives 3 pages. When the notebook is
			// empty the current page becomes -1.
			note_total_page = (count - 1) / note_page_count + 1;
		}else{
			note_total_page = 0;
			note_current_page = -1;
		}
		
		if (result >= 0){
			if (add == 1){
				ui_notebook_change = true;
				Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 0);
				this.sendBroadcast(refreshNoteIntent);
				
		    }else {
		    	ui_notebook_change = true;
		    	Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 1);
				this.sendBroadcast(refreshNoteIntent);
		    }
		}
		if (result >= 0) result = note_total_page;
		return result;
	}
	
	/**
	 * Returns {book index, page, offset}, each -1 when missing. The "<!--note a:b:c:d:e:f -->"
	 * form lists the book first, while a trailing "<ref page:offset:book>" lists it last. The
	 * other fields in the note form are only parsed, so a malformed entry throws.
	 */
	int[] parseWordEntry(String word){
		
		String note_prefix = "<!--note ";
		
		int index = word.lastIndexOf(note_prefix);
		int p_book_index = -1, p_page = -1 , p_offset = -1;
		if (index != -1){
				String[] t = word.substring(index+note_prefix.length(), 
						word.length()-3 ).trim().split(":");
				p_book_index = Integer.parseInt(t[0]);
				p_page = Integer.parseInt(t[1]);
				p_offset = Integer.parseInt(t[2]);
				Integer.parseInt(t[3]);
				decodeKeyword(t[4]);
				Boolean.parseBoolean(t[5]);
		}else{
			Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
			Matcher m = p.matcher(word);
			if (m.find()) {
				String[] k = m.group(1).split(":");
				p_page = Integer.parseInt(k[0]);
				p_offset = Integer.parseInt(k[1]);
				p_book_index = Integer.parseInt(k[2]);
			}
		}
		
		int[] value = {p_book_index , p_page , p_offset };
		return value;
	}
	
	//return total page
	synchronized long addWebSearchWord( String current_note_word, String current_word_keyword, final boolean force,
			String history_top, String topLabel, String db_name , String web_url,
			String web_name, String note_info , int custom_highlight ) {
		
		long result = 0;
		if (!EBDic.PROFESSION_VERSION){
			result = -5;
		}else{
		
		int page = -4;
		int offset = -1;
		String keyword = current_word_keyword;
		String dicname = web_search_title;
		// Page -4 marks web-search entries, like -3 for search words and -2 for custom words, and
		// is encoded in the trailing ref.
		String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "
				+ dicname + " </font> " + current_word_keyword + "<ref " + page + ":" + offset
				+ ":" + -1 + ">";
		
		String extra = "";
		final boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if (note_tag_mode == true ) extra = "check=true";
		
		if (note_tag_mode && EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list){
			String tagLevelstring = getTagLevelString(note_tag_mode);
			if (tagLevelstring.length() > 0 ){
				if ( extra!=null && extra.length() > 0 ) extra += "&"+tagLevelstring;
				else extra = tagLevelstring;
			}
		}
		
		if (extra!=null && extra.length() > 0 ) extra += "&web_url="+EBDic.encodeNote(web_url);
		else extra ="web_url="+EBDic.encodeNote(web_url);
		
		// A name equal to the current database is treated as null, so the shared mDbHelper and the
		// notebook refresh are used.
		if (db_name != null && db_name.equals(current_database_file)) db_name = null; 
		
		if (db_name == null){
			notebook_row_id = -1;
			if (mDbHelper == null) {
				mDbHelper = new DbAdapter(IWebHttpServer.this);
				mDbHelper.open(current_database_file);
			}
			
			if (custom_highlight == 1){
				EBDic.EB_Position addw = new EBDic.EB_Position();
				addw.page = page;
				addw.offset = offset;
				addw.book_index = -1;
				addw.keyword = keyword;
				addw.dicname = dicname;
				addw.word = word;
				result = EBDic.exportCustomWord(mDbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , web_url, addw.page, addw);	
			}else{
				result = mDbHelper.createWebSearchWord(word, page, offset,
					dicname, keyword, extra, force);
			}
			EBDic.exportOneAnkiWord(IWebHttpServer.this, false , current_database_file, false);
		}else{
			DbAdapter dbHelper = new DbAdapter(IWebHttpServer.this);
			try{
				dbHelper.open(db_name);
			}catch (SQLiteException e){
				EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : "+e.getMessage());
				dbHelper.close();
				dbHelper = null;
				// If opening fails, result stays -1 and nothing is written, but the Anki export
				// below still runs.
				result = -1;
			}
			if (dbHelper != null){
				if (custom_highlight == 1){
					EBDic.EB_Position addw = new EBDic.EB_Position();
					addw.page = page;
					addw.offset = offset;
					addw.book_index = -1;
					addw.keyword = keyword;
					addw.dicname = dicname;
					addw.word = word;
					result = EBDic.exportCustomWord(dbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , web_url, addw.page, addw);	
				}else{
					result = dbHelper.createWebSearchWord(word, page, offset, dicname, keyword, extra, force);
				}
				dbHelper.close();
			}
			EBDic.exportOneAnkiWord(IWebHttpServer.this, false, db_name, false);
		}
		
		if (db_name != null ){
			if (result >= 0){
				notifyAppWidgetDBOp(this, db_name, 0);
			}
		}else {
			if (mNotesCursor != null) mNotesCursor.close();
			this.mNotesCursor = mDbHelper.getall();
			// The notes cursor is rebuilt even when the insert failed, so the page count and
			// current page always match the database.
			int count = mNotesCursor.getCount();
			int note_total_page = 0;
			if (count > 0) {
				note_total_page = (count - 1) / note_page_count + 1;
			}else{
				note_total_page = 0;
				note_current_page = -1;
			}
			
			if (result >= 0){
		    	ui_notebook_change = true;
				Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 0);
				this.sendBroadcast(refreshNoteIntent);
								
				notifyAppWidgetDBOp(this, current_database_file, 0);
		    }
			if (result >= 0) result = note_total_page;
		}
		}

		return result;
	}
	
	//return total page
	synchronized long addSearchWord( String current_note_word, String current_word_keyword, final boolean force,
			String history_top, String topLabel , String db_name , 
			String note_info , int custom_highlight) {
		
		long result = 0;
		if (!EBDic.PROFESSION_VERSION){
			result = -5;
		}else{
		
		int page = -3;
		int offset = -1;
		String keyword = current_word_keyword;
		String dicname = search_word_title;
		String word = "<font color=#"+Integer.toHexString(KEYWORD_COLOR)+"> "
				+ dicname + " </font> " + current_word_keyword + "<ref " + page + ":" + offset
				+ ":" + -1 + ">";
	
		String extra = "";
		final boolean note_tag_mode = pre.getBoolean("show_words_tag", false);
		if (note_tag_mode == true )  extra = "check=true";
			
		if (note_tag_mode && EBDic.PROFESSION_VERSION && EBDic.use_level_tag_list){
			String tagLevelstring = getTagLevelString(note_tag_mode);
			if (tagLevelstring.length() > 0 ){
				if ( extra!=null && extra.length() > 0 ) extra += "&"+tagLevelstring;
				else extra = tagLevelstring;
			}
		}
			
		if (db_name == null){
			notebook_row_id = -1;
			if (mDbHelper == null) {
				mDbHelper = new DbAdapter(IWebHttpServer.this);
				mDbHelper.open(current_database_file);
			}
			
			if (custom_highlight == 1){
				EBDic.EB_Position addw = new EBDic.EB_Position();
				addw.page = page;
				addw.offset = offset;
				addw.book_index = -1;
				addw.keyword = keyword;
				addw.dicname = dicname;
				addw.word = word;
				result = EBDic.exportCustomWord(mDbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , null, addw.page, addw);	
			}else{
				result = mDbHelper.createSearchWord(word, page, offset,
					dicname, keyword, extra, force , false);
			}
		}else{
			DbAdapter dbHelper = new DbAdapter(IWebHttpServer.this);
			try{
				dbHelper.open(db_name);
			}catch (SQLiteException e){
				EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : "+e.getMessage());
				dbHelper.close();
				dbHelper = null;
				result = -1;
			}
			if (dbHelper != null){
				if (custom_highlight == 1){
					EBDic.EB_Position addw = new EBDic.EB_Position();
					addw.page = page;
					addw.offset = offset;
					addw.book_index = -1;
					addw.keyword = keyword;
					addw.dicname = dicname;
					addw.word = word;
					result = EBDic.exportCustomWord(dbHelper, null, note_tag_mode, getTagLevel(note_tag_mode), 5, note_info, null , null, addw.page, addw);	
				}else{
					result = dbHelper.createSearchWord(word, page, offset, dicname, keyword, extra, force , false);
				}
				dbHelper.close();
			}
		}
		
		if (db_name != null ){
			if (result >= 0){
				notifyAppWidgetDBOp(this, db_name, 0);
			}
		}else {
			if (mNotesCursor != null) mNotesCursor.close();
			this.mNotesCursor = mDbHelper.getall();
			int count = mNotesCursor.getCount();
			int note_total_page = 0;
			if (count > 0) {
				note_total_page = (count - 1) / note_page_count + 1;
			}else{
				note_total_page = 0;
				note_current_page = -1;
			}
			
			if (result >= 0){
		    	ui_notebook_change = true;
				Intent refreshNoteIntent = new Intent("com.drareza.ebdic.refreshNote");
				refreshNoteIntent.addCategory("ebdic");
				refreshNoteIntent.putExtra("edit", 0);
				this.sendBroadcast(refreshNoteIntent);
								
				notifyAppWidgetDBOp(this, current_database_file, 0);
		    }
			if (result >= 0) result = note_total_page;
		}
		}

		return result;
	}
    
    
    /**
     * Finds a pronunciation for the entry in content and sets play_sound_ret to 0, 1 or 2
     * depending on the source used, or -1 if none. Returns null for empty content, no sound, or a
     * local caller using a file.
     */
    public InputStream getSound(String content , boolean bFromWeb){
		if (content != null && content.length() > 0){
			current_volume_level = -1;
			String words[] = new String[2];
			words[0]="";
			words[1]="";
			String kanjis[] = EBDic.parseHitEntry(content,words,true);
			String cana = AsciiUtils.convertNonAscii(words[0]);
			String kanji = words[1];
			
			mVoiceFileName = cana + " - " + kanji;
			mRealVoicFile = null;
						
			boolean bEng = EBDic.isAllASCII(cana);
			
			int process_count = 0;
			play_sound_ret = -1;
			dbVoice = null;
			EBDic.play_sound_dic_dir = null;
			int i;
			
			do{
			// Each pass tries every enabled dictionary sound list in order; an entry whose first
			// field is "0" is skipped, and the first hit stops the scan.
			for (i = 0 ; i < EBDic.sound_mdd_data_list.size() ; i++){
				String sound_file = EBDic.sound_mdd_data_list.get(i)[1];
				if ( EBDic.sound_mdd_data_list.get(i)[0].equals("0") ) continue;

				if (EBDic.generateMddSound(this,cana, sound_file)){
					play_sound_ret = 1;
					break;
				}
				else if (!bEng && !cana.equals(kanji) && EBDic.generateMddSound(this,kanji, sound_file) ){
					play_sound_ret = 1;
					break;
				}
			}
			
			// Fallback order when no list entry matched: for ASCII words the English dictionary
			// sound, then the English voice database, then the English EPWING source; otherwise
			// the Japanese dictionary sound by kanji, then by kana, then the Japanese EPWING
			// source, then the voice database.
			if (play_sound_ret < 0) {	
				if (bEng && EBDic.generateMddSound(this,cana,EBDic.mdd_eng_sound_file)){	//get eng sound
					play_sound_ret = 1;
					break;
				}
				else if (bEng && (dbVoice = generateDBSound(true, cana, kanji)) != null ){
					play_sound_ret = 2;
					break;
				}
				else if (bEng && EBDic.generateEpwingSound(cana,null,1,EBDic.play_sound_eng_dic_dir,null,null) ){
					play_sound_ret = 0;
					break;
				}
				
				if (!bEng && EBDic.generateMddSound(this,kanji, EBDic.mdd_jp_sound_file)){	//get jp sound
					play_sound_ret = 1;
					break;
				}
				else if (!bEng && !cana.equals(kanji) && EBDic.generateMddSound(this,cana, EBDic.mdd_jp_sound_file) ){
					play_sound_ret = 1;
					break;
				}
				else if (!bEng && EBDic.generateEpwingSound(cana,kanji,1,EBDic.play_sound_jp_dic_dir,kanjis,mAlternateDbHelper) 
						&& EBDicSettings.TTSLanguage == 0 ){ 
					play_sound_ret = 0;
					break;
				}
				else if (!bEng && (dbVoice = generateDBSound(false, cana, kanji)) != null ){
					play_sound_ret = 2;
					break;
				}	
			}
			
			// The loop runs at most twice: a second pass happens only for an ASCII word with no
			// sound found, when WordNet is initialised, and then searches again with the stem word
			// instead of the original.
			process_count++;
			// retry once with the stem word of an English word
			if (bEng && play_sound_ret < 0 
					&& EBDic.tnw_flag == 1 && process_count <= 1 && WordNet.isInit()) cana = WordNet.getStemWord(cana);
			else break;
			}while (true);		
			
			String sound_file;
			if (play_sound_ret == 1) sound_file = EBDic.getMddSoundFileName();
			else if (play_sound_ret == 0 && EBDic.play_sound_dic_dir != null) {
				sound_file = EBDic.getEpwingSoundFileName();
				if ( EBDic.tnw_flag == 1 && EBDic.bAdjustEpwingVolume && !bFromWeb 
						){
					if (sound_file != null && sound_file.length() > 0 ){
						File f = new File (sound_file);
						if (f.exists()){
							//adjust volume
							AudioManager am = (AudioManager)this.getSystemService(AUDIO_SERVICE);
							if (bFromWeb == false){
								current_volume_level = am.getStreamVolume(AudioManager.STREAM_MUSIC);
								//check max volume 
								int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
								// Raises the music stream by 30 percent, capped at the maximum,
								// e.g. level 10 with max 15 gives 13 and level 12 gives 15. The
								// old level is kept in current_volume_level, which is -1 when
								// nothing was changed.
								int volume_level = (int)(current_volume_level*1.3F);
								if (volume_level >= max_volume) volume_level = max_volume;
								am.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level, 0);
							}
						}
					}												
			   }
			}
			else if (play_sound_ret == 2 && dbVoice != null ){ 
				// A database voice is returned as an in-memory stream. For web callers the buffer
				// is dropped here; for local callers it stays in dbVoice.
				InputStream is = new ByteArrayInputStream(dbVoice);
				if (bFromWeb) dbVoice = null;
				return is;
			}
			else {
				dbVoice = null;
				return null;
			}
			
			InputStream is = null;
			if (sound_file != null && sound_file.length() > 0 ){
				File f = new File (sound_file);
				if (f.exists()){
					// Web callers get an open stream that they must close. Local callers get null
					// and the path is kept in mRealVoicFile instead.
					if (bFromWeb){
						try{
							is = new FileInputStream(sound_file);
						}catch (Exception e){
							e.printStackTrace();
						}
					}else if (bFromWeb == false){
						mRealVoicFile = sound_file;
					}
				}else{
					 dbVoice = null;
					 return null;
				}
			   }else{
				   dbVoice = null;
				   return null;
			   }
			
			return is;
		}else{
			return null;
		}
	}
    
    /**
     * Gets a voice blob from column index 2. English words are looked up by file name only.
     * Japanese words are tried by "kana - kanji" name, then kana, then kanji, and only when the
     * TTS language setting is 0. Quotes are doubled because the value is spliced into the SQL
     * selection.
     */
    byte[] generateDBSound(boolean bEng , String cana , String kanji) {
    	byte[] voiceData = null;
    	if (bEng && mEngVoicesDbHelper != null){
    		if (mEngVoicesCursor != null)
    			mEngVoicesCursor.close();
    		mEngVoicesCursor = mEngVoicesDbHelper.getBySelect("file_name" +"='"
    				+ cana.replaceAll("'", "''") + "'");
    		int count = mEngVoicesCursor.getCount();
    		if (count > 0) {			
    			mEngVoicesCursor.moveToFirst();
    			voiceData = mEngVoicesCursor.getBlob(3-1);
    		}
    		
    		if (mEngVoicesCursor != null){
    			mEngVoicesCursor.close();
    			mEngVoicesCursor = null;
    		}
    	}
    		
    		
    	if (!bEng && mVoicesDbHelper != null && (EBDicSettings.TTSLanguage == 0)){
    		
    		
    		String voiceFileName = cana + " - " + kanji;
    	
    		if (mVoicesCursor != null) mVoicesCursor.close();
			mVoicesCursor = mVoicesDbHelper.getBySelect("file_name" +"='"
					+ voiceFileName.replaceAll("'", "''") + "'");
			int count = mVoicesCursor.getCount();
			if ( count <= 0 ){
				if (mVoicesCursor != null) mVoicesCursor.close();
				mVoicesCursor = mVoicesDbHelper.getBySelect("file_name_kana" +"='"
						+ cana.replaceAll("'", "''") + "'");
	    		count = mVoicesCursor.getCount();
				if ( count <= 0 ){//kanji sound file name
					if (mVoicesCursor != null) mVoicesCursor.close();
					mVoicesCursor = mVoicesDbHelper.getBySelect("file_name_kanji" +"='"
							+ kanji.replaceAll("'", "''") + "'");
		    		count = mVoicesCursor.getCount();
				}
			}
			
			if (count > 0) {
				mVoicesCursor.moveToFirst();
				voiceData = mVoicesCursor.getBlob(3-1);
				mVoicesCursor.close();
				mVoicesCursor = null;
			}
    	}
			
		return voiceData;
	}
	
	synchronized long addWord(String word0, String word1, boolean check, String noteTop, String topLabel, String db_name /*null*/, String dictionary, String note_info, int tagValue)
	{
		int book_index = -1;
		int page = -1;
		int offset = -1;
		String keyword = word1;
		String word = "";
		long result = -1;
		boolean use_note_data = false;

		if ((noteTop != null) && ( noteTop.length() > 0 ))
		{
			if ( (word0 != null) && ( word0.length() > 0 ) )
			{
				int[] cur_word = parseWordEntry(word0);
				int[] his_top = parseWordEntry(noteTop);
				
				boolean is_same_word = true;
				
				int h_offset = his_top[2];
				int c_offset = cur_word[2];
				
				int t_max_page_offset_diff = 15;
				if( book_index >= 0 && EBDic.dicInfos[book_index].type != 0 )
				{
					t_max_page_offset_diff = 0;
				}				
				
				int diff_offset = 0;
				if( h_offset >= c_offset )
					diff_offset = h_offset - c_offset;
				else
					diff_offset = c_offset - h_offset;
				
				if( his_top[1] != cur_word[1] || diff_offset > t_max_page_offset_diff )
					is_same_word = false;
				else if( his_top[0] != cur_word[0] )
					is_same_word = false;
				
				if( is_same_word == false )
				{
					word = noteTop;
					use_note_data = true;
				}
				else
				{
					word = word0;
					use_note_data = false;					
				}					
			}
			else
			{
				word = noteTop;
				use_note_data = true;
			}
		}
		else
		{
			word = word0;
			use_note_data = false;
		}

		int[] result_entry;
		if (use_note_data)
		{
			result_entry = parseWordEntry( noteTop );
			word = topLabel;
			// the label does not match the original word, so clear the keyword.
			keyword = "";
		}
		else
		{
			result_entry = parseWordEntry( word0 );
		}
		
		book_index = result_entry[0];
		page = result_entry[1];
		offset = result_entry[2];
			
		// save data
		if ( (null != word) && (word.length() > 0) )
		{
			if (null == mDbHelper)
			{
				return -5;
			}

			if(book_index != -1){
				dictionary = EBDic.getDicName(book_index);
			}else{
				if(dictionary != null && dictionary.length() > 0){
					int _book_index = EBDic.getDicIndex(dictionary,-1,0);
					if(_book_index >= 0){
						book_index = _book_index;
						keyword = word1;
					}else{
						return -6;
					}
				}else{
					dictionary = null;
				}
			}
			
			boolean _use_hotkey_tag_settings = pre.getBoolean("show_words_tag", false);
			String _extra = "";
			if( _use_hotkey_tag_settings == true )
			{
				_extra = "check=true";
			}
			
			if( _use_hotkey_tag_settings == true && EBDic.PROFESSION_VERSION == true && EBDic.use_level_tag_list == true )
			{
				String _crLevel = getTagLevelString(_use_hotkey_tag_settings);
				if( _crLevel.length() > 0 )
				{
					if( _extra != null && _extra.length() > 0 )
						_extra += "&" + _crLevel;
					else
						_extra = _crLevel;
				}
			}
			
			if( book_index != -1 && EBDic.dicInfos[book_index].type != 0 )
			{
				if( _extra != null && _extra.length() > 0 )
				{
					_extra += "&dic_type=" + EBDic.dicInfos[book_index].type + "&dic_id=" + EBDic.dicInfos[book_index].id;							
				}
				else
				{
					_extra = "dic_type=" + EBDic.dicInfos[book_index].type + "&dic_id=" + EBDic.dicInfos[book_index].id;
				}
			}
			
			if( note_info != null && note_info.length() > 0 )
			{
				if( _extra != null && _extra.length() > 0 )
				{
					_extra += "&highlight=" + note_info;						
				}
				else
				{
					_extra = "highlight=" + note_info;
				}
			}
			
			if( db_name == null )
			{
				if( tagValue == 1 )
				{
					EBDic.EB_Position addw = new EBDic.EB_Position();
					addw.page = page;
					addw.offset = offset;
					addw.book_index = book_index ;
					addw.keyword = keyword;
					addw.dicname = dictionary;
					addw.word = word;						
					
					result = EBDic.exportCustomWord(mDbHelper, null, _use_hotkey_tag_settings/*use_tag*/, getTagLevel(_use_hotkey_tag_settings)/*level*/, 5, note_info, null/*note*/, null/*anki*/, addw.page, addw);
				}
				else
				{
					result = mDbHelper.create(word, page, offset, dictionary, keyword, _extra, check);
				}
					
				if( result >= 0 )
				{
					if (null != mNotesCursor)
					{
						mNotesCursor.close();
					}
					
					mNotesCursor = mDbHelper.getall();

					if( tagValue == 1 )
					{
						notebook_row_id = -1;
					}
					else if( go_book_index < 0 )
					{
						notebook_row_id = -1;
					}
					else
					{
						int t_max_page_offset_diff = 15;
						if( book_index >= 0 && EBDic.dicInfos[book_index].type != 0 )
						{
							t_max_page_offset_diff = 0;
						}
						
						int diff_offset = 0;
						if( go_offset >= offset )
							diff_offset = go_offset - offset;
						else
							diff_offset = offset - go_offset;							
	
						if( go_page != page || diff_offset > t_max_page_offset_diff  || go_book_index != book_index)
						{
							notebook_row_id = -1;
						}
						else
						{
							mNotesCursor.moveToFirst();
							notebook_row_id = mNotesCursor.getLong(0);
						}							
					}
				}
			}
			else
			{
				DbAdapter mDbHelper = new DbAdapter(this);
				try
				{
				    mDbHelper.open(db_name);
				}
				catch(SQLiteException ex)
				{
					EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + ex.getMessage());
					mDbHelper.close();
					mDbHelper = null;
					result = -1;
				} 
				
				if( mDbHelper != null )
				{
					if( tagValue == 1 )
					{
						EBDic.EB_Position addw = new EBDic.EB_Position();
						addw.page = page;
						addw.offset = offset;
						addw.book_index = book_index ;
						addw.keyword = keyword;
						addw.dicname = dictionary;
						addw.word = word;						
						
						result = EBDic.exportCustomWord(mDbHelper, null, _use_hotkey_tag_settings/*use_tag*/, getTagLevel(_use_hotkey_tag_settings)/*level*/, 5, note_info, null/*note*/, null/*anki*/, addw.page, addw);
					}
					else
					{
						result = mDbHelper.create(word, page, offset, dictionary, keyword, _extra, check);
					}
					
					mDbHelper.close();
				}
			}

			if( db_name != null )
			{
				if( result >= 0 )
				{
					notifyAppWidgetDBOp( this, db_name, 0);
					EBDic.exportOneAnkiWord(this, false, db_name, false);			    				
				}							
			}
			else
			{				
				if (null != mNotesCursor)
				{
					mNotesCursor.close();
				}
				mNotesCursor = mDbHelper.getall();
				
				int count = mNotesCursor.getCount();
				int note_total_page = 0;
				if (count > 0)
				{
					note_total_page = ((count - 1) / note_page_count) + 1;
				}
				else
				{
					note_total_page = 0;
					note_current_page = -1;
				}

				if (result >= 0)
				{
					ui_notebook_change = true;
					
					Intent statusIntent = new Intent("com.drareza.ebdic.refreshNote");
					statusIntent.addCategory("ebdic");
					statusIntent.putExtra("edit", 0);
					sendBroadcast(statusIntent);
				}

				if (result >= 0)
				{
				    notifyAppWidgetDBOp( this, current_database_file, 0);
				}
				
				if (result >= 0)
				{
					EBDic.exportOneAnkiWord(this, false, current_database_file, false);			    				
				}
				
				if (result >= 0)
				{
					result = note_total_page;
				}					
			}
		}
		else
		{
			result = -3;
		}

		return result;
	}

	synchronized long old_addWord( String word, String keyword, boolean check, String noteTop, String db_name )
	{
		long result = -1;

		if ((word != null) && (word.length() > 0))
		{
			if (mDbHelper == null)
			{
				return -5;
			}

			String note_prefix = "<!--note ";
			int index = word.lastIndexOf(note_prefix);
			int p_book_index = -1;
			int p_page = -1;
			int p_offset = -1;

			if (index != -1)
			{
				String[] t = word.substring(
						index + note_prefix.length(),
						word.length() - 3).trim().split(":");

				p_book_index = Integer.parseInt(t[0]);
				p_page = Integer.parseInt(t[1]);
				p_offset = Integer.parseInt(t[2]);
				// the remaining fields are parsed but not used here
				Integer.parseInt(t[3]);
				decodeKeyword(t[4]);
				Boolean.parseBoolean(t[5]);
			}

			Pattern p = Pattern.compile("<ref (-?\\d+:-?\\d+:-?\\d+)>$");
			Matcher m = p.matcher(word);
			
			if (m.find())
			{
				String g = m.group(1);
				String[] k = g.split(":");
				int page = Integer.parseInt(k[0]);
				int offset = Integer.parseInt(k[1]);
				int book_index = Integer.parseInt(k[2]);

				// a note marker overrides the position of the reference
				if (p_book_index != -1)
				{
					book_index = p_book_index;
					page = p_page;
					offset = p_offset;
				}

				String dictionary = EBDic.getDicName(book_index, page, offset, this);

				if (db_name == null)
				{
					result = mDbHelper.create(word, page, offset, dictionary, keyword, "", check);

					if (result >= 0)
					{
						if (null != mNotesCursor)
						{
							mNotesCursor.close();
						}
						mNotesCursor = mDbHelper.getall();

						if (go_book_index < 0)
						{
							notebook_row_id = -1;
						}
						else
						{
							int t_max_page_offset_diff = 15;
							if( book_index >= 0 && EBDic.dicInfos[book_index].type != 0 )
							{
								t_max_page_offset_diff = 0;
							}
							
							int diff_offset = 0;
							if( go_offset >= offset )
								diff_offset = go_offset - offset;
							else
								diff_offset = offset - go_offset;							

							if( go_page != page || diff_offset > t_max_page_offset_diff  || go_book_index != book_index)
							{
								notebook_row_id = -1;
							}
							else
							{
								mNotesCursor.moveToFirst();
								notebook_row_id = mNotesCursor
										.getLong(0);
							}							
						}
					}
				}
				else
				{
					DbAdapter mDbHelper = new DbAdapter(this);
					try
					{
					    mDbHelper.open(db_name);
					}
					catch(SQLiteException ex)
					{
						EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + ex.getMessage());
						mDbHelper.close();
						mDbHelper = null;
						result = -1;
					} 
					
					if( mDbHelper != null )
					{
						result = mDbHelper.create(word, page, offset, dictionary, keyword, "", check);
						mDbHelper.close();
					}
				}
			}

			if (db_name == null)
			{
				if (null != mNotesCursor)
				{
					mNotesCursor.close();
				}
				mNotesCursor = mDbHelper.getall();

				int count = mNotesCursor.getCount();
				int note_total_page = 0;
				if (count > 0)
				{
					note_total_page = ((count - 1) / note_page_count) + 1;
				}
				else
				{
					note_total_page = 0;
					note_current_page = -1;
				}

				if (result >= 0)
				{
					ui_notebook_change = true;
					
					Intent statusIntent = new Intent("com.drareza.ebdic.refreshNote");
					statusIntent.addCategory("ebdic");
					statusIntent.putExtra("edit", 0);
					sendBroadcast(statusIntent);
				}

				if (result >= 0)
				{
					result = note_total_page;
				}		
			}
		}
		else
		{
			result = -3;
		}

		return result;
	}

	void setWebSetting( String key )
	{
		if( key.equals("autocomplete") )
		{
			pre.edit().putInt("web_settings_autocomplete", web_settings_autocomplete).commit();			    							
		}
	}
	void setWebSettings()
	{
		pre.edit().putInt("web_settings_list_size", web_settings_list_size).commit();
		pre.edit().putInt("web_settings_inc_list_size", web_settings_inc_list_size).commit();
		pre.edit().putInt("web_settings_volume", web_settings_volume).commit();
		pre.edit().putString("web_settings_font_family", web_settings_font_family).commit();
		pre.edit().putInt("web_settings_font_size", web_settings_font_size).commit();
		pre.edit().putString("web_settings_list_font_family", web_settings_list_font_family).commit();
		pre.edit().putInt("web_settings_list_font_size", web_settings_list_font_size).commit();
		pre.edit().putFloat("web_settings_line_height", web_settings_line_height).commit();
		pre.edit().putInt("web_settings_only_increment", web_settings_only_increment).commit();
		pre.edit().putInt("web_settings_paragraphs_size", web_settings_paragraphs_size).commit();
		pre.edit().putInt("web_settings_show_highlight_tool", web_settings_show_highlight_tool).commit();
		pre.edit().putInt("web_settings_click_search", web_settings_click_search).commit();
		pre.edit().putFloat("web_settings_list_layout_ratio", web_settings_list_layout_ratio).commit();
		pre.edit().putInt("web_settings_autocomplete", web_settings_autocomplete).commit();
		pre.edit().putInt("web_settings_web_search_in_new_tab", web_settings_web_search_in_new_tab).commit();

		EBDic.StopSearchWord( 1 );
	
		synchronized( lock )
		{
			IWebHttpServer.initSetting();
		}				
	}
	
	void setSearchMethod( int value )
	{	
		// full-text methods (4 and 5) need the profession version or full search
		if( EBDic.PROFESSION_VERSION == false && EBDic.use_full_search == false && (value == 4 || value == 5) )
		{
			return;
		}		
		
		Intent statusIntent = new Intent("com.drareza.ebdic.setSearchMethod");
		statusIntent.addCategory("ebdic");
		statusIntent.putExtra("value", value);
		EBDicSettings.searchMethod = value;
		searchMethod = value;
		
		EBDic.StopSearchWord( 1 );

		pre.edit().putInt("search_method", EBDicSettings.searchMethod).commit();
		synchronized( lock )
		{
			IWebHttpServer.initSetting();
		}
		ui_method_change = true;
		sendBroadcast(statusIntent);				
	}
	
	void getDebugInfo( final String value, final int on  )
	{
		if( on == 0 )
		{
			stopDebug = true;
		}

		if( thread_get_debug_info != null && thread_get_debug_info.isAlive() )
		{
			if( on == 0 )
			{
				EBLog.d( "IWebHttpServer[EBDic]", "[getDebugInfo] stop" );							
			}
			else
			{
				EBLog.d( "IWebHttpServer[EBDic]", "[getDebugInfo] continue" );										
			}
		}
		else if( on != 0 )
		{
			Runnable runGetDebug = new Runnable() {
				public void run() {
					runGetDebug( value, true );
				}
			};
			
			thread_get_debug_info = new Thread(null, runGetDebug , "get debug info"); 
			thread_get_debug_info.start();						
		}
	}
	
	void runGetDebug( String value, boolean loop )
	{
		List<String> doublecheck = new ArrayList<String>();
		doublecheck.add("/system/bin/logcat");
		byte[] buf = new byte[8192];
		if( value != null && value.length() > 0 )
		{
			String[] labels = value.split(" ");
			for( int i = 0; i < labels.length; i++)
			{
				if( labels[i].startsWith("-") )
				{
					continue;
				}
				doublecheck.add(labels[i]+":V");
			}
			doublecheck.add("AndroidRuntime:E");
			doublecheck.add("*:S");
			doublecheck.add("DEBUG");
		}

		Process mLogcatProc;
		boolean send_data = false;
		
		try
		{
			mLogcatProc = Runtime.getRuntime().exec(doublecheck.toArray(new String[doublecheck.size()]));
			InputStream in = mLogcatProc.getInputStream();							

			while( true )
			{
				if( stopDebug == true )
				{
					break;
				}
				
				if( in.available() <= 0 && loop == true )
				{
					continue;
				}				
				
				// in single-shot mode, stop once the available output has been sent
				if( in.available() <= 0 && loop == false )
				{
					if( send_data == false )
					{
						continue;	
					}
					else
					{
						break;	
					}
				}

				int read = in.read(buf, 0, buf.length);
				if( read > 0 )
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
							buf, 0, read)));
					String next = null;
					while ((next = reader.readLine()) != null) {
						if( stopDebug == true )
						{
							break;
						}
						send_data = true;
						JsonObject rspJsonObject = new JsonObject().add("cmd",
								"rsp_get_debug_info").add("data", next).add("loop", loop?1:0);
						
						if (server != null)
						{
					    	try {
					    		server.sendAllWebSocketMessage(rspJsonObject.toString());
							}
							catch (BufferUnderflowException x)
							{
								
							}
						}
					}
				}
			}

		}
		catch (IOException e)
		{
			EBLog.d("IWebHttpServer[EBDic]", "[getDebugInfo] error");										

			e.printStackTrace();
		}
		
		stopDebug = false;
		JsonObject rspJsonObject = new JsonObject().add("cmd",
				"rsp_get_debug_info").add("status", 0).add("loop", loop?1:0);
		
		if (server != null)
		{
    		server.sendAllWebSocketMessage(rspJsonObject.toString());

		}				
	}
	
	int getSearchMethod()
	{
		int m = pre.getInt("search_method", 0);
		return m;
	}
	
	public static boolean isSharingWiFi(Context context) {
		WifiManager manager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		try {
			// hidden API, looked up by reflection
			Method method = manager.getClass().getDeclaredMethod(
					"isWifiApEnabled");
			method.setAccessible(true);
			return (Boolean) method.invoke(manager);
		} catch (Throwable ignored) {
		}
		return false;
	}

	private static byte[] convert2Bytes(int hostAddress) {

		byte[] addressBytes = { (byte) (0xff & hostAddress),
				(byte) (0xff & (hostAddress >> 8)),
				(byte) (0xff & (hostAddress >> 16)),
				(byte) (0xff & (hostAddress >> 24)) };

		return addressBytes;
	}

	public static String getApIpAddr(Context context) {
		WifiManager manager = (WifiManager) context.getSystemService(WIFI_SERVICE);
		String ipAddress = null;

		boolean isTethering = isSharingWiFi(context);
		if (isTethering) {
			DhcpInfo dhcpInfo = manager.getDhcpInfo();
			byte[] ipAddressBytes = convert2Bytes(dhcpInfo.serverAddress);
			try {
				ipAddress = InetAddress.getByAddress(ipAddressBytes)
						.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return ipAddress;
	}

	public static String GetServerAddress( Context context /* for get R */, int connect )
	{
		String server_info;

		if(connect == 0 ) // from wifi ap
		{
			String ipAdress = getApIpAddr(context);
			if (ipAdress != null)
			{
				server_info = "http://" + ipAdress + ":" + WebHttpServerUI.__SERVER_PORT;
			}
			else
			{
				server_info = (String) context.getText(R.string.ebdic_web_server);
			}							
		}
		else
		{
			server_info = (String) context.getText(R.string.server_address_not_found);

			try
			{
				String sleep_policy = "";
	
	
				for (Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces(); nis.hasMoreElements();)
				{
					NetworkInterface ni = nis.nextElement();
					
					for (Enumeration<InetAddress> iis = ni.getInetAddresses(); iis
							.hasMoreElements();)
					{
						InetAddress ia = iis.nextElement();
	
						if (!ia.isLoopbackAddress())
						{
							server_info = (server_info.startsWith("http://") ? server_info + " " : "") + "http://" + ia.getHostAddress() + ":" + WebHttpServerUI.__SERVER_PORT + sleep_policy;
						}
					}
				}
			} 
			catch( SocketException e )
			{
				EBLog.w( "IWebHttpServer[EBDic]", e );
			}				
		}

		return server_info;
	}

	String CopyFileTo(String sfilePath, String fileName) {
		String targetDir = sdcardEbdicDir;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String default_sd_ebdic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ebdic"; // android 4.4 and later
			File f = new File(default_sd_ebdic);
			if (!f.exists())
				f.mkdir();
			targetDir = default_sd_ebdic;

		}
		String targetfilePath = targetDir + "/" + fileName;
		if (!isInsideFolder(new File(targetDir), new File(targetfilePath)))
			return null;
		try {
			File sfile = new File(sfilePath);
			File dfile = new File(targetfilePath);
			dfile.delete();
			File dDir = new File(targetfilePath);
			InputStream inStream = new FileInputStream(sfile);
			OutputStream outStream = new FileOutputStream(dDir);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = inStream.read(buffer)) > 0)
				outStream.write(buffer, 0, length);
			inStream.close();
			outStream.close();
			sfile.delete();
		} catch (Exception e) {
			e.printStackTrace();
			targetfilePath = null;
		}
		return targetfilePath;
	}

    // WebHttpServer init
    private static WebHttpServer server = null;

    private static boolean __isRunning = false; // WebHttpServer
    private NotificationManager mNM;

    // db
    DbPreferenceAdapter mDbPreferenceHelper = null;

    
    int CopyDBFileTo(String sfilePath, String fileName, boolean force) {
        int result = 0;
  
        
        String targetDir = sdcardEbdicDir;        
        if(Build.VERSION.SDK_INT >= 19) {//Build.VERSION_CODES.KITKAT) {
        	String default_sd_ebdic = Environment.getExternalStorageDirectory().getAbsolutePath() + "/ebdic";
        	File f = new File(default_sd_ebdic);
        	if(!f.exists()) {
        		f.mkdir();
        	}
        	targetDir = default_sd_ebdic;
        }
        
        String targetfilePath = targetDir +"/data/" + fileName;

        File tFile = new File(targetfilePath);
        if (!isInsideFolder(new File(targetDir + "/data"), tFile)) {
            return -1;
        } else if (tFile.exists() && force) {
            tFile.delete();
        } else if (tFile.exists() && !force) {
            return -2;
        }
        try {
            File sfile = new File(sfilePath);
            File dfile = new File(targetfilePath);

            InputStream inStream = new FileInputStream(sfile);
            OutputStream outStream = new FileOutputStream(dfile);
            
            byte[] buffer = new byte[1024];
            int length;
            
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            inStream.close();
            outStream.close();

            sfile.delete();
            
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }

        return result;
    }
    
    int installAPK(String sfilePath, String fileName) {
        int result = 0;

        String tfilePath = CopyFileTo(sfilePath, fileName);
        if (tfilePath == null || tfilePath.length() == 0)
            result = -1;
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(tfilePath)),
                    "application/vnd.android.package-archive");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            startActivity(intent);

        }
        return result;
    }

    int unInstallAPK(String packName) {
        int result = 0;
        if (packName == null || packName.length() == 0)
            result = -1;
        else {
            Uri packageURI = Uri.parse("package:" + packName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,
                    packageURI);
            uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(uninstallIntent);
        }
        return result;
    }

    int installAPKWithoutPrompt(String sfilePath, String fileName) {
        int result = 0;

        String tfilePath = CopyFileTo(sfilePath, fileName);
        if (tfilePath == null || tfilePath.length() == 0)
            result = -1;
        else {
        	
        	try {
				Process proc = Runtime.getRuntime().exec(new String[] {"su", "-c", "pm install -r " + shellQuote(tfilePath)});

				StringBuilder s = new StringBuilder();
				int exit = proc.waitFor();
				s.append(String.valueOf(exit)).append("\n");
				if (exit != 0)
					result = -1;
				
	        } catch (Exception e){
	        	result = -1;
	        	if(e instanceof IOException) {
	        		EBLog.d("IWebHttpServer[EBDic]", "IOException");
	        	} else if (e instanceof InterruptedException) {
	        		EBLog.d("IWebHttpServer[EBDic]", "InterruptedException");
	        	} else {
	        		e.printStackTrace();
	        	}
	        }
        }
        return result;
    }
    
    private static String shellQuote(String arg) {
        return "'" + arg.replace("'", "'\\''") + "'";
    }
    
    public void copyDBAssets() {

        AssetManager assetManager = getAssets();

        int count = 3;
        
        if(Hunspell.isSupport() == 0)
        	EBDic.use_hunspell = false;
        
        if(EBDic.use_hunspell) {
        	count += 2;
        }
        String[] filenames = new String[count];
        
        if (EBDic.use_bz2_gaijimap) {
    		filenames[0] = "GaijiMap.png";
    	} else {
    		filenames[0] = "GaijiMap.db";
    	}
        filenames[1] = "alternate.db";
        filenames[2] = "spell1.mdx";
        
        if(EBDic.use_hunspell) {
            filenames[3] = "hunspelldict/en_US.aff";
            filenames[4] = "hunspelldict/en_US.dic";
        }
        
        File outFile;
        String affPath = null;
        String dicPath = null;
        for (int i=0; i<filenames.length; i++) {
            String filename = filenames[i];
            InputStream in = null;
            OutputStream out = null;

            String target_dir = getApplicationInfo().dataDir;
            String target_filename = filename;
            
            if(i == 2) {
                target_dir = EBDic.getDataEBDicDir(this) + "/spell";
                File f = new File(target_dir);
                if(!f.exists()) {
                    f.mkdirs();
                }
            }
            
            if(i == 3 || i == 4) {
                target_dir = EBDic.getDataEBDicDir(this) + "/hunspell";
                File f = new File(target_dir);
                if(!f.exists()) {
                    f.mkdirs();
                }
                target_filename = filename.substring(filename.indexOf("/")+1);
            }
            
            if (EBDic.use_bz2_gaijimap && filename.equals("GaijiMap.png"))
            	target_filename = "GaijiMap.db";
            
            outFile = new File(target_dir, target_filename);
            
            if(i == 3)
            	affPath = outFile.getAbsolutePath();

            if(i == 4)
            	dicPath = outFile.getAbsolutePath();
            
            if (!outFile.exists()) {

	            try {
	            	if (EBDic.use_bz2_gaijimap && filename.equals("GaijiMap.png")) {
	            		EBDic.BzipUncompressAssetFile(assetManager, filename, outFile);
	            	} else {
		                in = assetManager.open(filename);
		                out = new FileOutputStream(outFile);
		                EBDic.copyFile(in, out);
	            	}
	            } catch(IOException e) {
	                EBLog.e("IWebHttpServer[EBDic]", "Failed to copy asset file: " + filename, e);
	            }                
	            finally {
	                if (in != null) {
	                    try {
	                        in.close();
	                    } catch (IOException e) {
	                        // NOOP
	                    }
	                }
	                if (out != null) {
	                    try {
	                        out.close();
	                    } catch (IOException e) {
	                        // NOOP
	                    }
	                }
	            }
	          }
        }

    	if (EBDic.use_hunspell && Hunspell.isInit() == 0) {
    		if(Hunspell.isSupport() == 1) {
    			EBDic.mHunspell = new Hunspell();
      			EBDic.mHunspell.init(affPath,dicPath);
    		} else {
    			EBDic.mHunspell = null;
    		}
    	} else if (!EBDic.use_hunspell) {
    		EBDic.mHunspell = null;
    	}
    
    }
    
    protected void startServer() throws Exception {
        if (!bIntEB)
            return;
        if (!__isRunning) {
            // WebHttpServer init
            server = new WebHttpServer(WebHttpServerUI.__SERVER_PORT, this);
            sendMessage(4);
            server.start();
            __isRunning = true;
            sendMessage(0);

        }
    }

    public void sendMessage(int state) {
        switch (state) {
        case 0: {
            Intent startIntent = new Intent("com.drareza.webserver.start");
            startIntent.addCategory("ebdic_web");
            sendBroadcast(startIntent);
            break;
        }
        case 2: {
            mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancel the persistent notification.
            mNM.cancel(R.string.server_started);
            Intent stopIntent = new Intent("com.drareza.webserver.stop");
            stopIntent.addCategory("ebdic_web");
            sendBroadcast(stopIntent);
            break;
        }
        default:
            break;
        }
    }

    protected void stopServer() throws Exception {
        if (__isRunning) {
            sendMessage(5);
            server.stop();
            sendMessage(2);
            server = null;
            __isRunning = false;
        }

    }

    // for preference
    void setPreference(String key, String value) {
        pre.edit().putString(key, value).commit();
    }

    String getPreference(String key, String default_value) {
        return pre.getString(key, default_value);
    }
    
    
    // and widget
    Intent getUpdateAllIntent(Context context) {
        final AppWidgetManager widgetManager = AppWidgetManager
                .getInstance(context);
        ComponentName widgetComponent = new ComponentName(context,
                EBDicAppWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        Intent update = null;
        for (int i = 0; i < widgetIds.length; ++i) {
            EBLog.i("EBDicAppWidget", "[notifyAppWidgetUpdate] widgetIds[" + i
                    + "]=" + widgetIds[i]);
        }

        if(timer_directly_send_to_server) {
            update = new Intent(this, IWebHttpServer.class);

            update.setAction("com.drareza.webserver.servicecommand");
            update.putExtra("command", "cmd_appwidget");
            update.putExtra("cmd_appwidget_action", "cmd_appwidget_action_update_all");
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            update.putExtra("type", 1); 
            update.putExtra("timer", 1); // timer widget
        } else {
            update = new Intent();
            update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "updateAll");
            update.putExtra("type", 1);
            update.putExtra("timer", 1); // timer widget
            
        }
        
        return update;
    }

    void destroyWidget() {
        if (mDbWidgetHelper != null) {

            if (mWidgetNotesCursor != null) {
                mWidgetNotesCursor.close();
                mWidgetNotesCursor = null;
            }
            mDbWidgetHelper.close();
            mDbWidgetHelper = null;
        }

        cancelUpdateTimer(this);

        initWidget = false;
        
        SendFlashCardToService("destroy_widget", "destroy_widget");
    }

    
    void startUpdateTimer(Context context, int secs) {
        AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = getUpdateAllIntent(context);
        PendingIntent pendIntent = null;
        if(timer_directly_send_to_server) {
        	pendIntent = PendingIntent.getService(context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
        	pendIntent = PendingIntent.getBroadcast(context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        long triggerAtTime = SystemClock.elapsedRealtime() + secs*1000;

        // Schedule the alarm!
        alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME,
                              triggerAtTime, secs*1000, pendIntent);
    }
    
    void cancelUpdateTimer(Context context) {
        Intent intent = getUpdateAllIntent(context);
        PendingIntent pendIntent = null;
        if(timer_directly_send_to_server) {
        	pendIntent = PendingIntent.getService(context, 1234, intent, 0);
        } else {
        	pendIntent = PendingIntent.getBroadcast(context, 1234, intent, 0);
        }
    	
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendIntent);
    }

    long getPrefWidgetRowId(String db_name) {
        long cur_row_id;
        String pref_tag = "_";
        if(EBDicAppWidgetSettings.useTagWord == 0)
            pref_tag = "_tag_";
        
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if(EBDicAppWidgetSettings.tagOrAllWord == 0) {
                pref_tag = "_";
            } else if(EBDicAppWidgetSettings.tagOrAllWord == 1) {
                pref_tag = "_tag_";
            } else {
                pref_tag = "_tag" + (EBDicAppWidgetSettings.tagOrAllWord-1) + "_";
            }
        }
        cur_row_id = pre.getLong(db_name+pref_tag+"widget_widget_row_id", -1);
        play_start_rowId = pre.getLong(db_name+pref_tag+"widget_widget_start_row_id", -1);
        
		return cur_row_id;
	}

    String getPrefWidgetKeyString(boolean start) {
    	return getPrefWidgetKeyString(start, "");
    }
    
    String getPrefWidgetKeyString(boolean start, String _db_name) {
        String pref_tag = "_";
        String db_name = _db_name;
        if(db_name.length() <= 0)
        	db_name = current_widget_database_file;
        if(EBDicAppWidgetSettings.useTagWord == 0)
            pref_tag = "_tag_";
        
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if(EBDicAppWidgetSettings.tagOrAllWord == 0) {
                pref_tag = "_";
            } else if(EBDicAppWidgetSettings.tagOrAllWord == 1) {
                pref_tag = "_tag_";
            } else {
                pref_tag = "_tag" + (EBDicAppWidgetSettings.tagOrAllWord-1) + "_";
            }
        }
        
        if(start)
        	return db_name+pref_tag+"widget_widget_start_row_id";
        else
            return db_name+pref_tag+"widget_widget_row_id";
        
	}

    public static void removePrefRowId(Context context, final String db_name, int type) {
        String[] tag_levels_2 = {"_", "_tag_"};
        String[] tag_levels_more = {"_", "_tag_", "_tag1_", "_tag2_", "_tag3_"};
        String[] tag_levels = tag_levels_2;
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag)
            tag_levels = tag_levels_more;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            
        if (db_name.length()==0) {
                File dbDir = new File(EBDic.getDataEBDicDir(context) + "/data");
                if(dbDir != null && dbDir.isDirectory()) {

            File[] flist = dbDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                            return filename.endsWith(".db");
                }
            });
            if(flist.length>0) {
                for(int i=0; i< flist.length; i++) {
                            String database_file = flist[i].getName();

                    for (int j = 0; j < tag_levels.length; j++) {
                        if (pref.contains(database_file + tag_levels[j]
                                + "widget_widget_start_row_id"))
                            pref.edit()
                                    .remove(database_file + tag_levels[j] + "widget_widget_start_row_id")
                                    .commit();
                        if (type == 0) {
                            if (pref.contains(database_file + tag_levels[j] + "widget_widget_row_id"))
                            pref.edit()
                                        .remove(database_file + tag_levels[j] + "widget_widget_row_id")
                                    .commit();
                    }
                }
            }


            }
            }
            
            

        } else {
                for (int i = 0; i < tag_levels.length; i++) {
                    if (pref.contains(db_name + tag_levels[i] + "widget_widget_start_row_id"))
                        pref.edit()
                                .remove(db_name + tag_levels[i] + "widget_widget_start_row_id")
                                .commit();
                    if (type == 0) {
                        if (pref.contains(db_name + tag_levels[i] + "widget_widget_row_id"))
                            pref.edit()
                                    .remove(db_name + tag_levels[i] + "widget_widget_row_id")
                                    .commit();
                    }
                }
            }

        }
        
	void setPrefWidgetRowId(long cur_row_id, int tagOrAllWord) {
        String pref_tag = "_";
        
        if(tagOrAllWord == 0)
           pref_tag = "_tag_";
        
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if(tagOrAllWord == 0) {
                pref_tag = "_";
            } else if(tagOrAllWord == 1) {
                pref_tag = "_tag_";
            } else {
                pref_tag = "_tag" + (tagOrAllWord-1) + "_";
            }
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_row_id", cur_row_id).commit();
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_start_row_id", play_start_rowId).commit();
        } else {
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_row_id", cur_row_id).commit();
            pre.edit().putLong(current_widget_database_file+pref_tag+"widget_widget_start_row_id", play_start_rowId).commit();
        }
        
        
    }
    

    void updateWidgetDB(Context context, String db_name){ 
            long cur_row_id = -1;
            if (mWidgetNotesCursor != null && mWidgetNotesCursor.getCount() > 0) {
                cur_row_id = (long)mWidgetNotesCursor.getLong(0);
            }
        if(EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            setPrefWidgetRowId(cur_row_id,  EBDicAppWidgetSettings.tagOrAllWord);
        } else {
            setPrefWidgetRowId(cur_row_id,  EBDicAppWidgetSettings.useTagWord);
        }
        if (EBDic.use_db_preference && mDbPreferenceHelper != null) {
            mDbPreferenceHelper.setWidgetDBAccessTime(current_widget_database_file);
        }

        if (mDbWidgetHelper != null) {

            if (mWidgetNotesCursor != null) {
                mWidgetNotesCursor.close();
                mWidgetNotesCursor = null;
            }
            mDbWidgetHelper.close();
            mDbWidgetHelper = null;
        }


        // get Note db file
        String noteDb = sdcardEbdicDir + "/data/" + db_name;


        mDbWidgetHelper = new DbAdapter(context);

        try {
            if (mDbWidgetHelper != null) {
                mDbWidgetHelper.openfullPathDB(noteDb);
                
                mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
                int count = mWidgetNotesCursor.getCount();
                if(count > 0) {
                    cur_row_id = getPrefWidgetRowId(db_name);

                    boolean resetPos = false;
                    mWidgetNotesCursor.moveToLast();
                    if (cur_row_id == -1)
                        resetPos = true;
                    else {
                        int index = getRowIdPos(mWidgetNotesCursor, cur_row_id);
                        if(index < 0) {
                            cur_row_id = play_start_rowId;
                        }

                        if(!checkInAppWidgetPlayRange(cur_row_id)) {
                            cur_row_id = play_start_rowId;
                        }
                        
                        boolean m = gotoRowid(mWidgetNotesCursor, cur_row_id);
                        if (!m)
                            resetPos = true;

                    }
    
                    if (resetPos) {
                        if (EBDicAppWidgetSettings.updateOrder == 0) {
                            mWidgetNotesCursor.moveToLast();
                        } else {
                            int count1 = mWidgetNotesCursor.getCount();

                            Random generator = new Random();
                            int index = generator.nextInt(count1);
                            mWidgetNotesCursor.moveToPosition(index);
                        }
    
                        long row_id = (long)mWidgetNotesCursor.getLong(0);
                        
                        if(use_appwedget_play_num) {
                            play_start_rowId = row_id;
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                            pref.edit().putLong(getPrefWidgetKeyString(true),play_start_rowId).commit();                                
                        }
    
                    }
                }
            } 
        } catch (SQLiteException e) {
            e.printStackTrace();
            EBLog.e("widget", "SQLiteException : " + e.getMessage()); 
            mDbWidgetHelper = null;
        }
        if (mDbWidgetHelper != null) {
            current_widget_database_file = db_name;
            if (EBDic.use_db_preference && mDbPreferenceHelper != null) {
                mDbPreferenceHelper.setWidgetDBAccessTime(current_widget_database_file);
            }
        }
    }

    // play num play range
    private long play_start_rowId;

    String getNoteString(Cursor cursor) {
        // Column 2 holds a millisecond timestamp. The formatted date string is built but not used.
        Date date = new Date(cursor.getLong(2));
        String.format(
                "<font color=#F77400 ><small>%d-%d-%d</small></font>",
                date.getYear() + 1900, date.getMonth() + 1, date.getDate());
        int dic_type = 0;
        String dic_type_value = EBDic.getExtra("dic_type", cursor);
        if (dic_type_value != null && dic_type_value.length() > 0)
            dic_type = Integer.parseInt(dic_type_value);
        int dic_id = 0;
        String dic_id_value = EBDic.getExtra("dic_id", cursor);
        if (dic_id_value != null && dic_id_value.length() > 0)
            dic_id = Integer.parseInt(dic_id_value);
        Pattern p = Pattern.compile(
                "<img[^>]* src=\"([^>]*/16l[^>]*-[^>]*?.png)\"/>",
                Pattern.DOTALL);
        // Glyph images are only generated when the dictionary named in column 5 can be resolved to
        // an index.
        int index = EBDic.getDicIndex(cursor.getString(5), dic_type, dic_id);
        if (index >= 0) {
            Matcher m = p.matcher(cursor.getString(1));
            while (m.find()) {
                // Group 2 is the directory name, group 3 the text after "16l", and group 4 the hex
                // code point. For example, ".../narrow/16lA-2f.png" gives narrow, "A" and 0x2f =
                // 47.
                Pattern p2 = Pattern.compile("(.*?)/([^/]*?)/16l([^>]*)-(.*?).png", Pattern.DOTALL);
                Matcher m2 = p2.matcher(m.group(1));
                EBLog.v("IWebHttpServer[EBDic]", "m.group(1) =" + m.group(1));
                if (m2.find()) {
                    int narrow_or_wide = 0;
                    if (m2.group(2).equals("narrow"))
                        narrow_or_wide = 1;
                    // Font generation shares static state, so calls are serialised on the
                    // class-wide lock.
                    synchronized (lock) {
                        EBDic.generateListFont(narrow_or_wide,
                                Integer.parseInt(m2.group(4), 16), index, 2,
                                m2.group(3));
                    }
                }
            }
        }

        // The note text is returned unchanged. Only the glyph files needed to display it are
        // generated as a side effect.
        return cursor.getString(1);
    }

    /************************************************************
     * for app widget
     *****************************************************************/
    boolean AppWidgetInit(Context ctx) {
        /*******************
         * load appwegiet settings start
         ******************************************/
        String[] settings_update_order = ctx.getResources().getStringArray(
                R.array.settings_widget_update_order);
        String UpdateOrder = pre.getString("widget_update_order",
                settings_update_order[0]);
        EBDicAppWidgetSettings.updateOrder = 0;
        if (UpdateOrder.equals(settings_update_order[1]))
            EBDicAppWidgetSettings.updateOrder = 1;

        String[] settings_yes_no = ctx.getResources().getStringArray(
                R.array.settings_yes_no);
        String UseTagWord = pre.getString("widget_use_tag_word",
                settings_yes_no[1]);
        EBDicAppWidgetSettings.useTagWord = 0;
        if (UseTagWord.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.useTagWord = 1;

        String[] settings_tag_or_all_word = getResources().getStringArray(
                R.array.settings_capture_tags_level);
        String default_tag_or_all_word = settings_tag_or_all_word[0];
        // When tag words are off, the default filter is the second entry (index 1) rather than the
        // first (index 0).
        if (EBDicAppWidgetSettings.useTagWord == 0) {
            default_tag_or_all_word = settings_tag_or_all_word[1];
        }
        String TagOrAllWord = pre.getString("widget_tag_or_all_word",
                default_tag_or_all_word);
        EBDicAppWidgetSettings.tagOrAllWord = 0;
        if (TagOrAllWord.equals(settings_tag_or_all_word[1]))
            EBDicAppWidgetSettings.tagOrAllWord = 1;
        else if (TagOrAllWord.equals(settings_tag_or_all_word[2]))
            EBDicAppWidgetSettings.tagOrAllWord = 2;
        else if (TagOrAllWord.equals(settings_tag_or_all_word[3]))
            EBDicAppWidgetSettings.tagOrAllWord = 3;
        else if (TagOrAllWord.equals(settings_tag_or_all_word[4]))
            EBDicAppWidgetSettings.tagOrAllWord = 4;

        // In this mode, tagOrAllWord decides whether tags are used, and useTagWord is rewritten
        // and saved so the setting stays consistent with it.
        if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if (EBDicAppWidgetSettings.tagOrAllWord > 0)
                EBDicAppWidgetSettings.useTagWord = 0;
            else
                EBDicAppWidgetSettings.useTagWord = 1;
            pre.edit().putString("widget_use_tag_word",
                    settings_yes_no[EBDicAppWidgetSettings.useTagWord])
                    .commit();
        }

        // The stored hint count must be a number; a non-numeric string would make parseInt throw
        // here.
        final String testHintCount = pre.getString(
                "widget_initial_test_hint_count", "2");
        EBDicAppWidgetSettings.test_mode_hint_default_level = Integer
                .parseInt(testHintCount);
        EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;

        String KeepIgnore = pre.getString("widget_keep_ignore",
                settings_yes_no[1]);
        EBDicAppWidgetSettings.keepIgnore = 0;
        if (KeepIgnore.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.keepIgnore = 1;

        String ContinuousPlay = pre.getString("widget_continuous_play",
                settings_yes_no[0]);
        EBDicAppWidgetSettings.continuousPlay = 0;
        if (ContinuousPlay.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.continuousPlay = 1;

        EBDicAppWidgetSettings.test_mode = pre.getBoolean("widget_test_mode",
                false);

        String default_widget_current_database_file = pre.getString(
                "database_file", "word.db");
        current_widget_database_file = pre.getString("widget_use_db",
                default_widget_current_database_file);
        if (EBDic.use_db_preference && mDbPreferenceHelper != null)
            mDbPreferenceHelper
                    .setWidgetDBAccessTime(current_widget_database_file);

        String[] SettingsAutoPlayWordNum = ctx.getResources().getStringArray(
                R.array.settings_widget_update_auto_play_word_num);
        String UpdateAutoPlayWordNum = pre.getString(
                "widget_update_auto_play_word_num", SettingsAutoPlayWordNum[0]);
        // The first array entry means "no count limit". Clearing the stored row range keeps an old
        // range from being applied later.
        if (UpdateAutoPlayWordNum.equals(SettingsAutoPlayWordNum[0])) {
            use_appwedget_play_num = false;
            removePrefRowId(this, "", 1);
            EBDicAppWidgetSettings.updateAutoPlayWordNum = -1;
            play_start_rowId = -1;
        } else {
            use_appwedget_play_num = true;
            try {
                EBDicAppWidgetSettings.updateAutoPlayWordNum = Integer
                        .parseInt(UpdateAutoPlayWordNum);
            } catch (Exception e) {
                use_appwedget_play_num = false;
                removePrefRowId(this, "", 1);
                EBDicAppWidgetSettings.updateAutoPlayWordNum = -1;
                play_start_rowId = -1;
            }
        }

        String AppWidgetFontSize = pre.getString("widget_font_size",
                Integer.toString(fontSize));
        // The same applies to the font size, which is read as a string and parsed without a
        // fallback.
        EBDicAppWidgetSettings.fontSize = Integer.parseInt(AppWidgetFontSize);
        EBDic.setAppWidgetFontSize(EBDicAppWidgetSettings.fontSize, 0);
        /*********************
         * load appwegiet settings end
         *************************************/

        String noteDb = sdcardEbdicDir + "/data/"
                + current_widget_database_file;

        // db
        mDbWidgetHelper = new DbAdapter(ctx);

        try {
            if (mDbWidgetHelper != null) {
                mDbWidgetHelper.openfullPathDB(noteDb);

                mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
                int count = mWidgetNotesCursor.getCount();
                if (count > 0) {
                    long row_id = pre.getLong(getPrefWidgetKeyString(false), 0);
                    long start_row_id = pre.getLong(
                            getPrefWidgetKeyString(true), -1);
                    // to front record
                    if (!gotoRowid(mWidgetNotesCursor, row_id)) {
                        if (EBDicAppWidgetSettings.updateOrder == 0) {
                            mWidgetNotesCursor.moveToLast();
                        } else {
                            Random r = new Random();
                            int index = r.nextInt(count);
                            mWidgetNotesCursor.moveToPosition(index);
                        }
                    }
                    // Read the row id back from wherever the cursor ended up, so the saved id
                    // always names a row that actually exists.
                    row_id = mWidgetNotesCursor.getLong(0);
                    if (use_appwedget_play_num) {
                        // If either preference is missing, restart the play range at the current
                        // row. A stale start id that no longer resolves also restarts it.
                        if (!pre.contains(getPrefWidgetKeyString(false))
                                || !pre.contains(getPrefWidgetKeyString(true)))
                            play_start_rowId = row_id;
                        else if (start_row_id < 0
                                || getRowIdPos(mWidgetNotesCursor,
                                start_row_id) < 0)
                            play_start_rowId = row_id;
                        else
                            play_start_rowId = start_row_id;

                        // A start row that no longer contains the current row would give an empty
                        // play range, so the range restarts at the current row.
                        if (play_start_rowId != row_id
                                && !checkInAppWidgetPlayRange(row_id))
                            play_start_rowId = row_id;

                        pre.edit().putLong(getPrefWidgetKeyString(false),
                                row_id).commit();
                        pre.edit().putLong(getPrefWidgetKeyString(true),
                                play_start_rowId).commit();
                    }
                }
            }
        } catch (SQLiteException e) {
            EBLog.d("IWebHttpServer[EBDic]", "[open note db error]");
            e.printStackTrace();
            EBLog.e("IWebHttpServer[EBDic]", "SQLiteException : " + e.getMessage());
            // With the helper nulled, later code must not query the note DB. If the cursor was
            // never created, the method returns false below.
            mDbWidgetHelper = null;
        }

        widget_note_play_status = 0;

        EBDicAppWidgetSettings.updatePlayPeriod = Integer.parseInt(pre
                .getString("widget_update_play_period", "3"));
        String UpdateAutoPlaySound = pre.getString(
                "widget_update_auto_play_sound", settings_yes_no[0]);
        EBDicAppWidgetSettings.updateAutoPlaySound = 0;
        if (UpdateAutoPlaySound.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.updateAutoPlaySound = 1;

        String UpdateAutoPlayWordContent = pre.getString(
                "widget_update_auto_play_word_content", settings_yes_no[0]);
        EBDicAppWidgetSettings.updateAutoPlayWordContent = 0;
        if (UpdateAutoPlayWordContent.equals(settings_yes_no[1]))
            EBDicAppWidgetSettings.updateAutoPlayWordContent = 1;

        EBDicAppWidgetSettings.updateAutoPlaySoundCount = Integer
                .parseInt(pre.getString("widget_update_auto_play_sound_count",
                        "1"));

        if (!EBDic.havePlaySoundDic(this) && !haveEnVoiceDB) {
        }

        if (mWidgetNotesCursor == null) {
            if (mDbWidgetHelper != null)
                mDbWidgetHelper.close();
            return false;
        } else {
            cancelUpdateTimer(ctx);
            // The play status was just set to 0, so no timer starts here. Only the earlier
            // cancelUpdateTimer call has an effect.
            if (widget_note_play_status != 0)
                startUpdateTimer(ctx, EBDicAppWidgetSettings.updatePlayPeriod);
            initWidget = true;
            return true;
        }
    }

    String getDBConditionStatusString() {
        // With no extra condition, every row is selected. Each branch below adds an AND clause on
        // the extra column, matching the key=value pairs inside it.
        String condition = "";
        if (EBDicAppWidgetSettings.useTagWord == 0)
            condition = " AND extra LIKE '%check=true%'";

        if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
            if (EBDicAppWidgetSettings.tagOrAllWord == 0)
                condition = "";
            else if (EBDicAppWidgetSettings.tagOrAllWord == 1)
                condition = " AND extra LIKE '%check=true%'";
            else if (EBDicAppWidgetSettings.tagOrAllWord >= 2) {
                // The tagOrAllWord values 2 to 4 map to tag levels 1 to 3.
                int level = EBDicAppWidgetSettings.tagOrAllWord - 1;

                if (EBDicSettings.bTagLevel) {
                    if (level == 1)
                        condition = " AND extra LIKE '%check=true%'";
                    else if (level == 2) {
                        // In bTagLevel mode, level 2 also includes level 3 tags, so the higher
                        // levels are cumulative.
                        condition = " And ( extra LIKE '%check=true%tagLevel=2%'" +
                                " OR extra LIKE '%tagLevel=2%check=true%' OR extra LIKE '%check=true%tagLevel=3%'" +
                                " OR extra LIKE '%tagLevel=3%check=true%' )";
                    } else {
                        condition = " AND " +
                                " ( extra LIKE '%check=true%tagLevel=" + level + "%'" +
                                " OR extra LIKE '%tagLevel=" + level + "%check=true%' )";
                    }
                }
                else {
                    // Without bTagLevel, level 1 means checked rows that have no level 2 or level
                    // 3 tag. Both key orders inside extra are excluded.
                    if (level == 1)
                        condition = " AND " +
                                " extra LIKE '%check=true%'" +
                                " AND " +
                                " extra NOT LIKE '%check=true%tagLevel=2%'" +
                                " AND extra NOT LIKE '%tagLevel=2%check=true%'" +
                                " AND extra NOT LIKE '%check=true%tagLevel=3%'" +
                                " AND extra NOT LIKE '%tagLevel=3%check=true%'" +
                                "";
                    else
                        condition = " AND " +
                                " ( extra LIKE '%check=true%tagLevel=" + level + "%'" +
                                " OR extra LIKE '%tagLevel=" + level + "%check=true%' )";
                }

            }
        }
        return condition;
    }

    // return row position

    int getRowIdPos(Cursor mCursor, long rowId) {
        int total = mCursor.getCount();
        if (total == 0)
            return -1;

        String condition = getDBConditionStatusString();

        // The LIKE patterns only match when check=true and tagLevel appear in the order the
        // pattern lists. That is why each level is tested in both orders.
        Cursor cursor = mDbWidgetHelper.getBySelect("_id<=" + rowId + condition);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return -1;
        }
        // Worked example: the widget cursor holds 10 rows and 4 matching rows have _id <= rowId,
        // so the position is 10 - 4 = 6. This only holds if the widget cursor is sorted by _id
        // descending and uses the same condition string as this count query. Otherwise the
        // position points at the wrong row.
        int position = total - count;
        cursor.close();
        return position;
    }

    boolean gotoRowid(Cursor mCursor, long rowId) {
        // A negative stored row id means none was saved, so the caller picks a start row itself.
        if (rowId < 0)
            return false;

        int total = mCursor.getCount();
        // An empty cursor reports success here even though there is nothing to move to. Callers
        // check getCount() > 0 before reading columns.
        if (total == 0)
            return true;
        else if (total == 1) {
            mCursor.moveToFirst();
            return true;
        }

        String condition = getDBConditionStatusString();

        Cursor cursor = mDbWidgetHelper.getBySelect("_id<=" + rowId + condition);
        int count = cursor.getCount();
        if (count <= 0) {
            cursor.close();
            return false;
        }
        // The position is computed the same way as in getRowIdPos, total minus the number of
        // matching rows with _id <= rowId. If rowId is not in the cursor, this lands on the row
        // just below it in _id order, not on rowId.
        int position = total - count;
        cursor.close();
        return mCursor.moveToPosition(position);
    }

    // for appwidget
    void notifyAppWidgetDBOp(Context context, String db_name, int type) {
        if (timer_directly_send_to_server) {
            Intent sIntent = getServerIntent(context, "cmd_appwidget_action_db_op");
            sIntent.putExtra("db_name", db_name);
            sIntent.putExtra("type", type);
            // A rowId of -1 tells the receiver that no particular row is expected.
            sIntent.putExtra("rowId", -1L);
            context.startService(sIntent);
        } else {
            Intent update = new Intent();
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "db_op");
            update.putExtra("db_name", db_name);
            update.putExtra("type", type);
            context.sendBroadcast(update);
        }
    }

    // for appwidget
    void notifyAppWidgetDBOp(Context context, String db_name, int type, long expect_rowId) {
        if (timer_directly_send_to_server) {
            Intent sIntent = getServerIntent(context, "cmd_appwidget_action_db_op");
            sIntent.putExtra("db_name", db_name);
            sIntent.putExtra("type", type);
            sIntent.putExtra("rowId", expect_rowId);
            context.startService(sIntent);
        } else {
            Intent update = new Intent();
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "db_op");
            update.putExtra("db_name", db_name);
            update.putExtra("type", type);
            update.putExtra("rowId", expect_rowId);
            context.sendBroadcast(update);
        }
    }

    // for appwidget
    void notifyAppWidgetUpdate(Context context, int widgetIds[], String[] msgs,
                               String[] dbs, long rowIds[], int[] play_status,
                               int[] cusror_indexes) {
        if (widgetIds != null && widgetIds.length > 0) {
            Intent update = new Intent();
            update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
            update.putExtra("cmd", "update");
            update.putExtra("widget_ids", widgetIds);
            update.putExtra("msgs", msgs);
            update.putExtra("dbs", dbs);
            update.putExtra("rowIds", rowIds);
            update.putExtra("play_status", play_status);
            // This extra is only added when indexes are supplied, so the receiver must accept it
            // being absent.
            if (cusror_indexes != null)
                update.putExtra("cusror_indexes", cusror_indexes);
            context.sendBroadcast(update);

            if (mWidgetNotesCursor != null && mWidgetNotesCursor.getCount() > 0) {
                if (mAudioManager != null
                        && currentVersionSupportLockScreenControls
                        && EBDicAppWidgetSettings.lock_screen_control) {
                    // A negative row id means a status message rather than a note. The lock-screen
                    // metadata then shows the message text only.
                    if (rowIds != null && rowIds.length > 0 && rowIds[0] < 0) {
                    	UpdateMetadata(msgs[0], "", "");
                    } else {
                        UpdateMetadata(mWidgetNotesCursor.getString(1),
                                current_widget_database_file,
                                mWidgetNotesCursor.getString(5));
                    }
                    
                    if (widget_note_play_status == 1) {
                    	remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    } else {
                    	remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    }
                }

                // The flash card array layout is: 0 text, 1 play status, 2 row id, 3 db, 4 tags, 5
                // dic_type, 6 dic_name, 7 dic_id.
                String[] data = new String[8];
                if (rowIds != null && rowIds.length > 0 && rowIds[0] < 0) {
                    data[0] = msgs[0];
                    data[1] = Integer.toString(widget_note_play_status);
                    data[2] = Long.toString(rowIds[0]);
                    data[3] = dbs[0];
                    data[4] = "";//tags
                    data[5] = "";//dic_type
                    data[6] = "";//dic_name
                    data[7] = "";//dic_id
                    current_appWidget_row_id = -1;
                    EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;
                } else {
                    data[0] = mWidgetNotesCursor.getString(1);
                    data[1] = Integer.toString(widget_note_play_status);
                    data[2] = Long.toString(mWidgetNotesCursor.getLong(0));
                    data[3] = current_widget_database_file;
                    data[4] = mWidgetNotesCursor.getString(6);//tags
                    data[5] = EBDic.getExtra("dic_type", mWidgetNotesCursor);
                    data[6] = mWidgetNotesCursor.getString(5);//dic_name
                    data[7] = EBDic.getExtra("dic_id", mWidgetNotesCursor); 
                    long cId = mWidgetNotesCursor.getLong(0);
                    // The hint level resets only when a different row is shown, so repeated
                    // updates of the same card keep the current hint progress.
                    if (cId != current_appWidget_row_id) {
                        EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;
                    }
                    current_appWidget_row_id = mWidgetNotesCursor.getLong(0);
                    pre.edit()
                            .putLong(getPrefWidgetKeyString(false),
                                    current_appWidget_row_id).commit();
                }
                appwidget_flash_card_data = data;
                SendFlashCardToService("update", data);
            }
        }
    }

    // for appwidget
    void notifyAppWidgetUpdateAll(Context context, String msg, int rowId,
                                  int widgetIds[]) {
        if (widgetIds != null && widgetIds.length > 0) {
            // A negative row id stops playback and cancels the timer before the status is
            // broadcast.
            if (rowId < 0) {
                cancelUpdateTimer(this);
                widget_note_play_status = 0;
            }

            String[] msgs = new String[widgetIds.length];
            String[] dbs = new String[widgetIds.length];
            long[] rowIds = new long[widgetIds.length];
            int[] play_staus = new int[widgetIds.length];
            for (int i = 0; i < widgetIds.length; ++i) {
                msgs[i] = msg;
                rowIds[i] = rowId;
                // The row id -5 sends an empty db name to every widget.
                if (rowId == -5)
                    dbs[i] = "";
                else
                    dbs[i] = current_widget_database_file;
                play_staus[i] = widget_note_play_status;
            }

            notifyAppWidgetUpdate(this, widgetIds, msgs, dbs, rowIds,
                    play_staus, null);
        }
    }

    // for appwidget
    void notifyAppWidgetUpdateAll(Context context, String msg, int rowId) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        ComponentName widgetComponent = new ComponentName(context,
                EBDicAppWidget.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        notifyAppWidgetUpdateAll(context, msg, rowId, widgetIds);
    }

    int checkIgnoreGoPrevious() {
        calAppWidgetPlayRange();
        long cur_rowId=mWidgetNotesCursor.getLong(0);
        // When stepping back from the first row fails, the cursor wraps around to the start of the
        // play range.
        boolean go_prev=mWidgetNotesCursor.moveToPrevious();
        
        if (!go_prev) {
        	gotoRowid(mWidgetNotesCursor,play_start_rowId);
        }
        long rowId = mWidgetNotesCursor.getLong(0);
        // Row ids greater than play_end_rowId are outside the range, so the cursor jumps back to
        // the start row.
        if (rowId>play_end_rowId) {
        	gotoRowid(mWidgetNotesCursor,play_start_rowId);
            rowId = mWidgetNotesCursor.getLong(0);
        }
        boolean stop=false;
        // Ignored rows are skipped, wrapping at the end of the range. Coming back to the starting
        // row ends the loop, with 2 if that row is ignored and 1 if not. A return of 0 means a row
        // that is not ignored was found.
        while (!stop && AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)) {
            if (play_end_rowId == rowId) {
                gotoRowid(mWidgetNotesCursor, play_start_rowId);
            } else {
                mWidgetNotesCursor.moveToPrevious();
            }
            rowId = mWidgetNotesCursor.getLong(0);
            if (rowId == cur_rowId)
                return (AppWidgetIgnoreContains(
                        mWidgetNotesCursor, rowId) ? 2 : 1);
        }
        return 0;
    }
    /*********************************************
     * end for app widget
     *****************************************************************/
    
    

/**
 * Background service that keeps the app widget's note cursor in step with the play range and the
 * ignore list, and pushes flash-card data to connected web-socket clients.
 */
    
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
				startService(intent);
			}
		}
	}

/**
 * Android Service that also acts as media-completion, media-error, text-to-speech init,
 * screen-scroll and audio-focus listener; the notebook widget commands below all run through it.
 */

	/**
	 * Dispatches one widget command, read from the "cmd_appwidget_action" extra. A null extra
	 * throws at the first equals call, so every sender must set it. Most branches move the shared
	 * mWidgetNotesCursor, and what the widgets show is read from wherever that cursor is left.
	 */
	void handleAppWidgetCmd(Intent intent) {

		String cmd = intent.getStringExtra("cmd_appwidget_action");

		EBDic.printToFile(this, "[handleAppWidgetCmd]  cmd= " + cmd);

		// Without an initialised dictionary, every widget is told to show the no-dictionary text
		// with code -5, and the service stops itself instead of handling the command.
		if (!bIntEB) {
			notifyAppWidgetUpdateAll(this,
					getString(R.string.toastr_no_dic), -5);

			stopSelf();
		} else {

			// The first command after a start sets up the widget state lazily, so every branch
			// below can rely on it.
			if (!initWidget) {
				AppWidgetInit(this);
			}

			if (cmd.equals("cmd_appwidget_action_init")) {

			} else if (cmd.equals("cmd_appwidget_action_update")) {

				if (mWidgetNotesCursor != null) {
					int[] appWidgetIds = intent
							.getIntArrayExtra("widget_ids");

					// If the current note is ignored, checkWidgetIgnore is given the widget ids
					// and the update stops here. No update is built for that note in this branch.
					if (mWidgetNotesCursor.getCount() > 0 && (checkWidgetIgnore(
							mWidgetNotesCursor.getLong(0), appWidgetIds, true))) {
						return;
					}

					// Every widget gets the same note, database and play status: one value per id,
					// taken from the cursor's current row.
					String[] msgs = new String[appWidgetIds.length];
					String[] dbs = new String[appWidgetIds.length];
					long[] rowIds = new long[appWidgetIds.length];
					int[] play_staus = new int[appWidgetIds.length];

					int[] cusror_indexes = null;
					if (use_cusor_view_appwidget_list) {
						cusror_indexes = new int[appWidgetIds.length];
					}

					int count = mWidgetNotesCursor.getCount();

					for (int i = 0; i < appWidgetIds.length; i++) {

						// An empty cursor fills each slot with an empty message and row id -1,
						// plus cursor index -1 when list view is on.
						if (count <= 0) {
							msgs[i] = "";
							rowIds[i] = -1;

							if (use_cusor_view_appwidget_list) {
								cusror_indexes[i] = -1;
							}

						} else {
							msgs[i] = getNoteString(mWidgetNotesCursor);
							rowIds[i] = mWidgetNotesCursor.getLong(0);
							if (use_cusor_view_appwidget_list) {
								cusror_indexes[i] = mWidgetNotesCursor
										.getPosition();
							}
						}

						dbs[i] = current_widget_database_file;
						play_staus[i] = widget_note_play_status;

					}

					// An empty id array sends no update at all.
					if (appWidgetIds.length > 0) {
						notifyAppWidgetUpdate(this, appWidgetIds, msgs, dbs,
								rowIds, play_staus, cusror_indexes);
					}

				}

			} else if (cmd.equals("cmd_appwidget_action_update_db")) {

				String db_name = intent.getStringExtra("db_name");

				updateWidgetDB(this, db_name);

				// After the widget database changes, the capture window's note buttons are hidden
				// while it shows a note.
				if (bHasAddedView && isCaptureViewNote) {
					tagBtn.setVisibility(View.GONE);
					addBtn.setVisibility(View.GONE);

					if (EBDic.use_jquery && tag_next != null) {
						tag_next.setVisibility(View.GONE);
					}
					if (EBDic.use_jquery && next_dics != null) {
						next_dics.setVisibility(View.GONE);
					}

					if (test_mode_answer != null) {
						test_mode_answer.setVisibility(View.GONE);
					}

				}

				notifyAppWidgetUpdateAll(this, 0);

				// A follow-up command to this service sends the current row to the capture window.
				// This happens only when word content auto-plays (setting 0), the window is shown,
				// not minimised and in status 0.
				if (EBDicAppWidgetSettings.updateAutoPlayWordContent == 0 && isShowCaptureWindow()
						&& !mWinSmallest && mWinStatus == 0) {
					if (mWidgetNotesCursor != null
							&& mWidgetNotesCursor.getCount() > 0) {
						long rowId = mWidgetNotesCursor.getLong(0);

						Intent mIntent = new Intent(this, IWebHttpServer.class);
						mIntent.setAction("com.drareza.webserver.servicecommand");
						mIntent.putExtra("command", "cmd_send_row_id");
						mIntent.putExtra("command_value2", current_widget_database_file);
						mIntent.putExtra("command_value", rowId);
						startService(mIntent);

					}
				}

			} else if (cmd.equals("cmd_appwidget_action_update_all")) {

				// In the non-profession version, an update-all during playback stops playback
				// instead of advancing the widget.
				if (!EBDic.PROFESSION_VERSION
						&& widget_note_play_status == 1) {
					cancelUpdateTimer(this);
					widget_note_play_status = 0;

				} else {

					PowerManager pm = (PowerManager) getSystemService(Service.POWER_SERVICE);
					int type = intent.getIntExtra("type", 0);
					int timer = intent.getIntExtra("timer", 0);

					if (!EBDic.isThreadDBOperationBusy()) {
						if (EBDicAppWidgetSettings.updateAutoPlaySound == 1) {

							// With automatic sound set to 1, the timer stops while the screen is
							// off, and a timer tick only refreshes the widgets. A tick with the
							// screen on but the home screen not in front is dropped.
							if (!pm.isScreenOn()) {
								cancelUpdateTimer(this);

								if (timer == 1) {
									notifyAppWidgetUpdateAll(this, 0);
									return;
								}

							} else {
								if (!DetectHomeScreen.isHomeRunning(this)) {
									if (timer == 1) {

										return;
									}
								}
							}
						}

						if (timer == 0 || type == 0) {
							notifyAppWidgetUpdateAll(this, type);
						} else {
							// A timer tick moves to the next note only every
							// updateAutoPlaySoundCount ticks; the counter is reset when that
							// happens and then incremented. Example: with a count of 3, the note
							// advances on the first tick, then stays for two ticks, then advances
							// again.
							if (appwiget_play_sound_count >= EBDicAppWidgetSettings.updateAutoPlaySoundCount) {
								notifyAppWidgetUpdateAll(this, type);

								appwiget_play_sound_count = 0;
								if (timer == 1 && EBDicAppWidgetSettings.updateAutoPlayWordContent == 0
										&& isShowCaptureWindow()
										&& !mWinSmallest
										&& mWinStatus == 0) {
									if (mWidgetNotesCursor != null
											&& mWidgetNotesCursor.getCount() > 0
											&& pm.isScreenOn()) {
										Intent mIntent = new Intent(this,
												IWebHttpServer.class);
										mIntent.setAction("com.drareza.webserver.servicecommand");
										mIntent.putExtra("command",
												"cmd_send_row_id");
										long row_id = mWidgetNotesCursor
												.getLong(0);
										mIntent.putExtra("command_value",
												row_id);
										mIntent.putExtra("command_value2", current_widget_database_file);
										startService(mIntent);
									}
								}
							}
							appwiget_play_sound_count++;

						}
						// When the setting is 0, the current word is spoken on each timer tick,
						// even on ticks that do not change the note.
						if (mWidgetNotesCursor != null && timer == 1
								&& EBDicAppWidgetSettings.updateAutoPlaySound == 0
								&& mWidgetNotesCursor.getCount() > 0) {
							PlayCaptureListItemWord(
									mWidgetNotesCursor.getString(1), false);
						}

					}
				}

			} else if (cmd.equals("cmd_appwidget_action_play_note")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else if (mWidgetNotesCursor != null) {

					int status = intent.getIntExtra("status", 0);
					int src = intent.getIntExtra("src", 0);

					// A matching status, or -1, toggles play and pause. Any other status leaves
					// the play state unchanged, but the timer is still restarted or kept
					// cancelled.
					if (widget_note_play_status == status || status == -1) {
						if (widget_note_play_status == 1) {
							widget_note_play_status = 0;
						} else {
							widget_note_play_status = 1;
						}
					}

					cancelUpdateTimer(this);

					if (widget_note_play_status == 0) {
						appwiget_play_sound_count = 0;

						if (currentVersionSupportLockScreenControls
								&& EBDicAppWidgetSettings.lock_screen_control) {
							remoteControlClient
									.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);

							// Audio focus is given up on pause only when src is 0.
							if (src == 0)
								abandonAudioFocus();

						}

					} else {
						startUpdateTimer(this, EBDicAppWidgetSettings.updatePlayPeriod);

						if (EBDicAppWidgetSettings.updateAutoPlaySound == 0
								&& mWidgetNotesCursor.getCount() > 0) {

							// The counter starts at 1 because the word is spoken right away, and
							// that counts as the first play.
							appwiget_play_sound_count = 1;
							PlayCaptureListItemWord(
									mWidgetNotesCursor.getString(1), false);
						}

						if (currentVersionSupportLockScreenControls
								&& EBDicAppWidgetSettings.lock_screen_control) {
							remoteControlClient
									.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
						}

					}

					// The new play state is reported to the flash-card service as "0" or "1".
					SendFlashCardToService("play_status",
							Integer.toString(widget_note_play_status));

					notifyAppWidgetUpdateAll(this, 0);

				}

			} else if (cmd
					.equals("cmd_appwidget_action_update_play_period")) {

				if (widget_note_play_status == 1) {
					cancelUpdateTimer(this);
					startUpdateTimer(this, EBDicAppWidgetSettings.updatePlayPeriod);
				}

			} else if (cmd.equals("cmd_appwidget_action_destroy_widget")) {

				destroyWidget();

			} else if (cmd.equals("cmd_appwidget_action_start_timer")) {

				if (widget_note_play_status == 1) {
					cancelUpdateTimer(this);
					startUpdateTimer(this, EBDicAppWidgetSettings.updatePlayPeriod);
				}

			} else if (cmd.equals("cmd_appwidget_action_user_present")) {

				if (widget_note_play_status == 0
						&& useRemoteLockScreenControls) {
					abandonAudioFocus();

				}
			} else if (cmd.equals("cmd_appwidget_action_change_db")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					ShowWidgetDbFileSelectionDialog();
				}

			} else if (cmd.equals("cmd_appwidget_action_reset_ignore")) {
				if (!EBDic.isThreadDBOperationBusy()) {
					int[] appWidgetIds = intent
							.getIntArrayExtra("widget_ids");
					ShowAppWidgetDbResetIgnoreDialog(appWidgetIds);
				}

			} else if (cmd.equals("cmd_appwidget_action_ignore_change")) {
				ignore_rowid_set.clear();
			} else if (cmd
					.equals("cmd_appwidget_action_auto_play_sound_change")) {
				int change = intent.getIntExtra("change", 0);

				if (change == 1) {
					if (EBDicAppWidgetSettings.updateAutoPlaySound == 1) {
						EBDicAppWidgetSettings.updateAutoPlaySound = 0;
					} else
						EBDicAppWidgetSettings.updateAutoPlaySound = 1;

					String []settings_yes_no = this.getResources().getStringArray(R.array.settings_yes_no);
					SharedPreferences mSharePerfs = PreferenceManager
							.getDefaultSharedPreferences(this);
					SharedPreferences.Editor mEditor = mSharePerfs.edit();
					// The new setting (0 or 1) is used as an index into the yes/no string array,
					// and that string is stored in preferences.
					mEditor.putString("widget_update_auto_play_sound",settings_yes_no[EBDicAppWidgetSettings.updateAutoPlaySound]);
					mEditor.commit();

				}

				notifyAppWidgetUpdateAll(this, 0);

			} else if (cmd
					.equals("cmd_appwidget_action_auto_test_mode_change")) {
				if (EBDicAppWidgetSettings.test_mode) {

					EBDicAppWidgetSettings.test_mode = false;

					if (test_mode_answer != null)
						test_mode_answer.setVisibility(View.VISIBLE);

				} else {
					EBDicAppWidgetSettings.test_mode = true;
					// Entering test mode resets the hint level to its default.
					EBDicAppWidgetSettings.test_mode_hint_level = EBDicAppWidgetSettings.test_mode_hint_default_level;

				}

				pre.edit().putBoolean("widget_test_mode", EBDicAppWidgetSettings.test_mode).commit();

				notifyAppWidgetUpdateAll(this, 0);

			} else if (cmd
					.equals("cmd_appwidget_action_auto_test_hint")) {

				if (EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode) {

					// A hint raises the level to 1000, which the code treats as fully revealed. It
					// is applied only once per note, and the current row is re-sent to the capture
					// window.
					if (EBDicAppWidgetSettings.test_mode_hint_level < 1000) {
						EBDicAppWidgetSettings.test_mode_hint_level = 1000;
						notifyAppWidgetUpdateAll(this, 0);

						if (current_appWidget_row_id >= 0 && bHasAddedView
								&& mWinStatus == 0) {
							SendRowIdToCaptureWindow(this, current_appWidget_row_id);
						}

					}
				}

			} else if (cmd
					.equals("cmd_appwidget_action_lock_screen_control")) {
				abandonAudioFocus();
			} else if (cmd.equals("cmd_appwidget_action_select_tag")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					showSelectTag();
				}
			} else if (cmd
					.equals("cmd_appwidget_action_reset_play_count")) {
				appwiget_play_sound_count = 0;

			} else if (cmd.equals("cmd_appwidget_action_play_word_num")) {

				int type = intent.getIntExtra("type", 0);

				appWidgetIgnoreClear();
				// Setting -1 turns off the word-number range and clears the saved start row.
				// Otherwise, type 1 checks that the current note is still inside the range and
				// jumps to its start if not.
				if (EBDicAppWidgetSettings.updateAutoPlayWordNum == -1) {

					use_appwedget_play_num = false;

					PreferenceManager.getDefaultSharedPreferences(this);

					removePrefRowId(this, "", 1);
					play_start_rowId = -1;

				} else {
					use_appwedget_play_num = true;
					int count = mWidgetNotesCursor.getCount();

					if (type == 1) {
						if (count > 0) {
							adjustStartRowID();

							// A cursor before the first row is moved to the last row, so getLong
							// has a row to read.
							if (mWidgetNotesCursor.getPosition() < 0) {
								mWidgetNotesCursor.moveToLast();
							}

							long rowId = mWidgetNotesCursor.getLong(0);

							if (!checkInAppWidgetPlayRange(rowId)) {
								gotoRowid(mWidgetNotesCursor, play_start_rowId);
							}
						}
					}
				}

				notifyAppWidgetUpdateAll(this, 0);

			} else if (cmd.equals("cmd_appwidget_action_select_index")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					long rowId = intent.getLongExtra("rowId", -1);
					int cursor_index = intent.getIntExtra("cursor_index", -1);

					ShowSearchNoteBookialog(rowId, cursor_index);
				}
			} else if (cmd.equals("cmd_appwidget_action_ignore")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {
					long rowId = intent.getLongExtra("rowId", -1);
					if (rowId >= 0)
						appWidgetIgnoreAdd(rowId);

					if (timer_directly_send_to_server) {
						int[] appWidgetIds = intent
								.getIntArrayExtra("widget_ids");
						String service_cmd = "cmd_appwidget_action_next";

						Intent nIntent = getServerIntent(this, service_cmd);
						nIntent.putExtra("widget_ids", appWidgetIds);
						startService(nIntent);

					}

				}

			} else if (cmd.equals("cmd_appwidget_action_ebdic")) {

				if (EBDic.isThreadDBOperationBusy()) {

					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {

					long rowId = intent.getLongExtra("rowId", -1);

					String keyword = null;

					if (rowId >= 0) {
						Cursor cursor = mDbWidgetHelper.get(rowId);
						if (cursor.getCount() > 0) {
							keyword = cursor.getString(1);
						}
						cursor.close();

					}

					if (keyword == null) {
						Toast.makeText(this, R.string.toastr_word_note_not_exist, Toast.LENGTH_SHORT)
								.show();
					} else {
						if (keyword == null || keyword.length() <= 0) {
							if (keyword.length() <= 0) {
								Toast.makeText(this, R.string.keyword_is_empty,
										Toast.LENGTH_SHORT).show();
							}

						} else {
							closeCaptureWindow();
							if (keyword.length() > 0) {
								Intent mintent = new Intent(
										Intent.ACTION_MAIN);
								mintent.addCategory(Intent.CATEGORY_LAUNCHER);
								mintent.setClassName(getPackageName(),
										EBDic.class.getName());
								mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								mintent.putExtra(
										"action",
										"com.drareza.ebdic.sendAction");
								mintent.putExtra(
										"keyword",
										keyword);
								mintent.putExtra(
										"from",
										2);
								mintent.putExtra("parse", 1);

								startActivity(mintent);
							} else {
								Intent mintent = new Intent(
										Intent.ACTION_MAIN);
								mintent.addCategory(Intent.CATEGORY_LAUNCHER);
								mintent.setClassName(getPackageName(),
										EBDic.class.getName());
								mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								mintent.putExtra(
										"from",
										2);
								startActivity(mintent);

							}
						}
					}

				}
			} else if (cmd.equals("cmd_appwidget_action_db_op")) {

				if (EBDic.isThreadDBOperationBusy()) {

					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();
				} else {

					if (mWidgetNotesCursor != null) {
						String db_name = intent.getStringExtra("db_name");
						int type = intent.getIntExtra("type", 0);
						long expect_rowId = intent.getLongExtra("rowId", -1);

						// A database operation counts only when it is on the widget's own
						// database. Any open search dialog is closed first, because its rows may
						// be stale after the change.
						if (db_name.equals(current_widget_database_file)
								&& mDbWidgetHelper != null
								&& mWidgetNotesCursor != null) {

							if (mSearchNoteDialog != null
									&& mSearchNoteDialog.isShowing()) {
								mSearchNoteDialog.dismiss();
								mSearchNoteDialog = null;
							}

							// Type 3 refreshes the cursor in place and keeps the same position.
							// The widget and capture window update only when the affected row is
							// the one being shown.
							if (type == 3)
							{

								if (mWidgetNotesCursor.getCount() > 0) {
									int old_pos = mWidgetNotesCursor
											.getPosition();

									mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
									mWidgetNotesCursor.moveToPosition(old_pos);
									if (current_appWidget_row_id != -1
											&& expect_rowId == current_appWidget_row_id) {

										if (isCaptureViewNote) {
											closeCaptureWindow();
										}

										notifyAppWidgetUpdateAll(this, 0);

									}
								}

							} else {

								// The position and row id are saved before the cursor is rebuilt,
								// so the same note can be found again afterwards. An empty old
								// cursor marks the case where the first note is being added.
								int db_pos = -1;
								long db_row_id = -1;
								boolean update_add_0 = false;

								int count = mWidgetNotesCursor.getCount();

								if (count > 0) {
									db_pos = mWidgetNotesCursor.getPosition();
									db_row_id = mWidgetNotesCursor.getLong(0);

								} else {
									update_add_0 = true;

								}

								if (mWidgetNotesCursor != null) {
									mWidgetNotesCursor.close();
									mWidgetNotesCursor = null;
								}
								mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
								mWidgetNotesCursor.moveToFirst();

								boolean m = false;
								count = mWidgetNotesCursor.getCount();

								// A requested row id takes priority over the previously shown row.
								if (expect_rowId != -1) {
									m = gotoRowid(mWidgetNotesCursor,
											expect_rowId);

								} else if (db_pos != -1) {
									m = gotoRowid(mWidgetNotesCursor, db_row_id);

								}

								boolean adjustStartRow = false;
								// If the old row is gone, or this is the first note, the position
								// moves to a nearby row if there was one and to a random row
								// otherwise. When the range is on, the start row is saved to
								// preferences.
								if ((count > 0 && db_pos != -1 && !m)
										|| (count > 0 && update_add_0)) {
									if (db_row_id >= 0) {
										adjustRowIDFirst(db_row_id, true);

										if (use_appwedget_play_num) {

											if (getRowIdPos(
													mWidgetNotesCursor,
													play_start_rowId) < 0) {
												adjustStartRowID();
											}

											adjustStartRow = true;

										}

									} else {
										// count is positive here, so nextInt gets a valid bound.
										Random ran = new Random();
										int index = ran.nextInt(count);
										mWidgetNotesCursor.moveToPosition(index);

										if (use_appwedget_play_num) {
											play_start_rowId = mWidgetNotesCursor
													.getLong(0);
											PreferenceManager
													.getDefaultSharedPreferences(
															this)
													.edit()
													.putLong(getPrefWidgetKeyString(true),
															play_start_rowId)
													.commit();

											adjustStartRow = true;
										}

									}
								} else if (count == 1) {
									mWidgetNotesCursor.moveToFirst();
									if (use_appwedget_play_num) {
										play_start_rowId = mWidgetNotesCursor
												.getLong(0);
										PreferenceManager
												.getDefaultSharedPreferences(this)
												.edit()
												.putLong(getPrefWidgetKeyString(true),
														play_start_rowId).commit();

										adjustStartRow = true;
									}

								}

								// A range start row that no longer exists is fixed only when
								// nothing above has already set it.
								if (use_appwedget_play_num
										&& count > 0
										&& !adjustStartRow
										&& (type == 1 || (type == 2 && EBDicAppWidgetSettings.useTagWord == 0))) {

									if (getRowIdPos(mWidgetNotesCursor,
											play_start_rowId) < 0) {
										adjustStartRowID();
									}
								}

								if (type == 1
										|| (type == 2 && EBDicAppWidgetSettings.useTagWord == 0)
										|| (count > 0 && update_add_0)) {
									notifyAppWidgetUpdateAll(this, 0);
								}

							}
						}
					}

				}
			} else if (cmd.equals("cmd_appwidget_action_use_tag")) {

				if (mWidgetNotesCursor != null) {

					int prev_tag = intent.getIntExtra("value", 0);
					int refresh = intent.getIntExtra("refresh", 0);

					long cur_row_id = -1;

					if (mWidgetNotesCursor != null
							&& mWidgetNotesCursor.getCount() > 0) {
						cur_row_id = mWidgetNotesCursor.getLong(0);
					}

					// Before the tag filter flips, the current row is saved under the old tag so
					// it can be restored when switching back. The profession level-tag mode uses
					// the tag passed in instead.
					if (EBDic.PROFESSION_VERSION && EBDic.use_level_tag) {
						setPrefWidgetRowId(cur_row_id, prev_tag);
					} else {
						if (refresh == 1) {
							setPrefWidgetRowId(cur_row_id, EBDicAppWidgetSettings.useTagWord);
						} else {
							setPrefWidgetRowId(cur_row_id, EBDicAppWidgetSettings.useTagWord == 1 ? 0
									: 1);

						}
					}

					if (mWidgetNotesCursor != null) {
						mWidgetNotesCursor.close();
						mWidgetNotesCursor = null;
					}

					mWidgetNotesCursor = updateAppWidgetNoteDBCursor();
					if (mWidgetNotesCursor.getCount() > 0) {

						cur_row_id = getPrefWidgetRowId(
								current_widget_database_file);

						boolean resetPos = false;

						if (cur_row_id == -1) {
							resetPos = true;
						} else {
							if (!checkInAppWidgetPlayRange(cur_row_id)) {
								cur_row_id = play_start_rowId;
							}

							if (!gotoRowid(mWidgetNotesCursor, cur_row_id))
								resetPos = true;
						}

						// If the saved row is missing, the position falls back to the last row in
						// order mode 0, or to a random row. That row becomes the new range start.
						if (resetPos) {
							if (EBDicAppWidgetSettings.updateOrder == 0)
								mWidgetNotesCursor.moveToLast();
							else {

								int count = mWidgetNotesCursor.getCount();
								Random ran = new Random();
								int index = ran.nextInt(count);
								mWidgetNotesCursor.moveToPosition(index);
							}

							cur_row_id = mWidgetNotesCursor.getLong(0);
							if (use_appwedget_play_num) {
								play_start_rowId = mWidgetNotesCursor.getLong(0);
								PreferenceManager
										.getDefaultSharedPreferences(this)
										.edit()
										.putLong(getPrefWidgetKeyString(true),
												play_start_rowId).commit();

							}
						}
					}

					notifyAppWidgetUpdateAll(this, 0);

					if (EBDicAppWidgetSettings.updateAutoPlayWordContent == 0 && isShowCaptureWindow()
							&& !mWinSmallest && mWinStatus == 0) {
						if (mWidgetNotesCursor != null
								&& mWidgetNotesCursor.getCount() > 0
								&& mWidgetNotesCursor.getPosition() >= 0) {
							long _row_id = mWidgetNotesCursor.getLong(0);

							Intent mIntent = new Intent(this,
									IWebHttpServer.class);
							mIntent.setAction("com.drareza.webserver.servicecommand");
							mIntent.putExtra("command", "cmd_send_row_id");
							mIntent.putExtra("command_value2", current_widget_database_file);
							mIntent.putExtra("command_value", _row_id);
							startService(mIntent);

						}
					}

				}

			}

			else if (cmd
					.equals("cmd_appwidget_action_next_next")
					|| cmd.equals("cmd_appwidget_action_prev_prev")) {

				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();

				} else {

					if (mWidgetNotesCursor != null) {
						int count = mWidgetNotesCursor.getCount();

						if (count > 0) {
							int server = intent.getIntExtra("server", 0);
							appWidgetIgnoreClear();

							// Jumping by set stops playback first.
							if (widget_note_play_status == 1) {
								cancelUpdateTimer(this);
								widget_note_play_status = 0;
							}

							int[] appWidgetIds = intent
									.getIntArrayExtra("widget_ids");

							// A stale start row is replaced before stepping by set.
							if (getRowIdPos(mWidgetNotesCursor, play_start_rowId) < 0) {
								adjustStartRowID();
							}

							long result = 0;
							if (cmd.equals("cmd_appwidget_action_next_next")) {
								// -2 means there is no further set, and -3 from the previous-set
								// step means the second set. The flash-card service is given "0",
								// "1" or "2" when the request came from the server.
								result = goNextStartRowID(play_start_rowId);

								if (result == -2) {

									if (server == 0) {
										Toast.makeText(
												this,
												R.string.widget_next_next_last_set,
												Toast.LENGTH_SHORT).show();
									} else {
										SendFlashCardToService(
												"end_section", "0");

									}
								}
							}
							else {
								result = goPrevStartRowID(play_start_rowId);

								if (result == -2) {
									if (server == 0) {
										Toast.makeText(
												this,
												R.string.widget_prev_prev_first_set,
												Toast.LENGTH_SHORT).show();

									} else {
										SendFlashCardToService(
												"end_section", "1");

									}
								} else if (result == -3) {
									if (server == 0) {
										Toast.makeText(
												this,
												R.string.widget_prev_prev_second_set,
												Toast.LENGTH_SHORT).show();

									} else {
										SendFlashCardToService(
												"end_section", "2");

									}
								}
							}

							// When keepIgnore is 0 and the note landed on is flagged ignore=1, the
							// widgets are only refreshed and no per-widget update is sent.
							if (result >= 0 && EBDicAppWidgetSettings.keepIgnore == 0) {

								long row_id = mWidgetNotesCursor.getLong(0);

								int ignore = 0;

								String ignore_value = EBDic
										.getExtra("ignore",
												mWidgetNotesCursor);

								if (ignore_value != null
										&& ignore_value.length() > 0) {
									ignore = Integer.parseInt(ignore_value);
								}

								if (ignore == 1) {
									notifyAppWidgetUpdateAll(this, 0);
									return;
								}
							}

							if (result >= 0) {

								String[] msgs = new String[appWidgetIds.length];
								String[] dbs = new String[appWidgetIds.length];

								long[] rowIds = new long[appWidgetIds.length];
								int[] play_staus = new int[appWidgetIds.length];

								int[] cusror_indexes = null;

								if (use_cusor_view_appwidget_list) {
									cusror_indexes = new int[appWidgetIds.length];
								}

								for (int i = 0; i < appWidgetIds.length; i++) {

									if (count <= 0) {
										msgs[i] = "";

										rowIds[i] = -1;

										if (use_cusor_view_appwidget_list) {
											cusror_indexes[i] = -1;
										}

									} else {
										msgs[i] = getNoteString(mWidgetNotesCursor);

										rowIds[i] = mWidgetNotesCursor
												.getLong(0);

										if (use_cusor_view_appwidget_list) {
											cusror_indexes[i] = mWidgetNotesCursor
													.getPosition();
										}

									}

									dbs[i] = current_widget_database_file;
									play_staus[i] = widget_note_play_status;
								}

								notifyAppWidgetUpdate(this, appWidgetIds, msgs,
										dbs, rowIds, play_staus,
										cusror_indexes);

								if (server == 0
										&& EBDicAppWidgetSettings.updateAutoPlayWordContent == 0
										&& isShowCaptureWindow()
										&& !mWinSmallest
										&& mWinStatus == 0
										&& mWidgetNotesCursor != null
										&& mWidgetNotesCursor.getCount() > 0) {
									Intent mIntent = new Intent(this,
											IWebHttpServer.class);
									mIntent.setAction("com.drareza.webserver.servicecommand");
									mIntent.putExtra("command",
											"cmd_send_row_id");
									mIntent.putExtra("command_value2", current_widget_database_file);
									mIntent.putExtra("command_value",
											rowIds[0]);
									startService(mIntent);
								}

							}
							return;
						}
					}
				}
			} else if (cmd.equals("cmd_appwidget_action_next")
					|| cmd.equals("cmd_appwidget_action_prev")) {
				if (EBDic.isThreadDBOperationBusy()) {
					Toast.makeText(this, R.string.toast_notebook_operation_busy,
							Toast.LENGTH_SHORT).show();

				} else {
					if (mWidgetNotesCursor != null) {
						int count = mWidgetNotesCursor.getCount();

						if (count > 0) {
							int server = intent.getIntExtra("server", 0);

							if (widget_note_play_status == 1) {
								cancelUpdateTimer(this);
								widget_note_play_status = 0;
							}

							int[] appWidgetIds = intent
									.getIntArrayExtra("widget_ids");
							boolean play_range = false;

							play_range = false;

							// In order mode 0, "next" moves toward lower cursor positions and
							// "prev" toward higher ones. Without a range, each end wraps around to
							// the other.
							if (EBDicAppWidgetSettings.updateOrder == 0) {
								if (cmd.equals("cmd_appwidget_action_next")) {

									if (use_ignore_appwidget) {
										int res = checkIgnoreGoPrevious();

										// checkIgnoreGoPrevious returns 0 after a normal move, 1
										// at the last word, and anything else when no note is
										// left. In that last case the widgets show the empty
										// message with code -6.
										if (res == 0) {

										} else if (res == 1) {
											Toast.makeText(
													this,
													getString(R.string.widget_word_last),
													Toast.LENGTH_SHORT).show();
										} else {
											notifyAppWidgetUpdateAll(this,
													getString(R.string.widget_word_empty),
													-6, appWidgetIds);
											return;
										}

									} else if (use_appwedget_play_num) {
										boolean bCheckNext = mWidgetNotesCursor
												.moveToPrevious();

										if (bCheckNext) {
											long rowId = mWidgetNotesCursor
													.getLong(0);
											if (checkInAppWidgetPlayRange(rowId)) {
												play_range = true;
											}
										}

										// Leaving the range, or running off the cursor, sends the
										// position back to the range start.
										if (!bCheckNext || !play_range) {
											if (!gotoRowid(mWidgetNotesCursor,
													play_start_rowId)) {
												adjustStartRowID();
											}
										}

									} else {
										if (!mWidgetNotesCursor.moveToPrevious()) {
											mWidgetNotesCursor.moveToLast();
										}
									}

								} else {
									if (use_ignore_appwidget) {
										int res = checkIgnoreGoNext();

										if (res == 0) {

										} else if (res == 1) {
											Toast.makeText(
													this,
													getString(R.string.widget_word_last),
													Toast.LENGTH_SHORT).show();
										} else {
											notifyAppWidgetUpdateAll(this,
													getString(R.string.widget_word_empty),
													-6, appWidgetIds);
											return;
										}

									} else if (use_appwedget_play_num) {
										boolean bCheckNext = mWidgetNotesCursor
												.moveToNext();

										if (bCheckNext) {
											long rowId = mWidgetNotesCursor
													.getLong(0);
											if (checkInAppWidgetPlayRange(rowId)) {
												play_range = true;
											}
										}
										// Stepping past the range end lands on play_end_rowId,
										// which is recalculated first if the cursor ran out.
										if (!bCheckNext || !play_range) {
											if (!bCheckNext) {
												calAppWidgetPlayRange();
											}

											gotoRowid(mWidgetNotesCursor,
													play_end_rowId);
										}

									} else {
										if (!mWidgetNotesCursor.moveToNext()) {
											mWidgetNotesCursor.moveToFirst();
										}
									}
								}

							} else {

								if (use_ignore_appwidget) {

									// Random order with ignore on picks random offsets back from
									// the start row within the range, until it finds a row that is
									// neither ignored nor the current one.
									int range = calAppWidgetPlayRange();

									int start_index = getRowIdPos(
											mWidgetNotesCursor, play_start_rowId);

									boolean char_ch = false;

									int rcount = 0;

									long rowId = 0;

									long old_rowId = mWidgetNotesCursor
											.getLong(0);

									Random ran;

									int index;

									int ig_count = calIgnoreCount();

									do {
										if (char_ch) {
											break;
										}

										// If only one unignored note is left, it moves to that
										// note and reports the last word. If none are left, it
										// reports empty.
										if ((range - ig_count) == 1) {

											checkIgnoreGoPrevious();
											Toast.makeText(
													this,
													getString(R.string.widget_word_last),
													Toast.LENGTH_SHORT).show();
											break;
										} else if ((range - ig_count) <= 0) {
											notifyAppWidgetUpdateAll(this,
													getString(R.string.widget_word_empty),
													-6, appWidgetIds);
											return;
										}

										rcount++;

										ran = new Random();
										index = ran.nextInt(range);

										// Example: a start at position 10 with a range of 4 gives
										// positions 7 to 10.
										index = start_index - index;

										mWidgetNotesCursor.moveToPosition(index);

										rowId = mWidgetNotesCursor.getLong(0);


										char_ch = (!AppWidgetIgnoreContains(mWidgetNotesCursor, rowId)) && (old_rowId != rowId);
										
										if (!char_ch) {
											// no random pick fits: step back to the previous word not ignored
											if (mWidgetNotesCursor.getCount() >= rcount) {
												char_ch = true;
												do {
													int res = checkIgnoreGoPrevious();
													if (res == 0) {

													} else if (res == 1) {
														Toast.makeText(
																this,
																getString(R.string.widget_word_last),
																Toast.LENGTH_SHORT)
																.show();
														break;
													} else {
														notifyAppWidgetUpdateAll(this,
																getString(R.string.widget_word_empty),
																-6, appWidgetIds);
														return;
													}
													
													rowId = mWidgetNotesCursor.getLong(0);

												} while (old_rowId == rowId);
												break;
											}
										}

									} while (true);
									
								} else if (use_appwedget_play_num) {
									int start_index = getRowIdPos(
											mWidgetNotesCursor, play_start_rowId);

									// A missing start row is replaced, and the cursor's position
									// after that fix is used as the start.
									if (start_index < 0) {
										adjustStartRowID();
										start_index = mWidgetNotesCursor.getPosition();
									}

									int range = calAppWidgetPlayRange();

									Random ran = new Random();
									int index = ran.nextInt(range);

									index = start_index - index;

									mWidgetNotesCursor.moveToPosition(index);

								} else {
									Random ran = new Random();
									int index = ran.nextInt(count);

									mWidgetNotesCursor.moveToPosition(index);
								}

							}

							int cur_pos = mWidgetNotesCursor.getPosition();

							String[] msgs = new String[appWidgetIds.length];
							String[] dbs = new String[appWidgetIds.length];
							long[] rowIds = new long[appWidgetIds.length];

							int[] play_staus = new int[appWidgetIds.length];

							int[] cusror_indexes = null;

							if (use_cusor_view_appwidget_list) {
								cusror_indexes = new int[appWidgetIds.length];
							}

							for (int i = 0; i < appWidgetIds.length; i++) {

								if (count <= 0) {
									msgs[i] = "";
									rowIds[i] = -1;

									if (use_cusor_view_appwidget_list) {
										cusror_indexes[i] = -1;
									}

								} else {
									msgs[i] = getNoteString(mWidgetNotesCursor);

									rowIds[i] = mWidgetNotesCursor.getLong(0);

									if (use_cusor_view_appwidget_list) {
										cusror_indexes[i] = mWidgetNotesCursor
												.getPosition();
									}
								}

								dbs[i] = current_widget_database_file;
								play_staus[i] = widget_note_play_status;

							}

							notifyAppWidgetUpdate(this, appWidgetIds, msgs, dbs,
									rowIds, play_staus, cusror_indexes);

							// Only requests that did not come from the server push the shown row
							// to the capture window.
							if (isShowCaptureWindow() && server == 0) {
								Intent mIntent = new Intent(this,
										IWebHttpServer.class);
								mIntent.setAction("com.drareza.webserver.servicecommand");
								mIntent.putExtra("command", "cmd_send_row_id");
								mIntent.putExtra("command_value2", current_widget_database_file);
								mIntent.putExtra("command_value", rowIds[0]);
								startService(mIntent);
							}

							if (EBDicAppWidgetSettings.updateAutoPlaySound == 0 && count > 0) {
								PlayCaptureListItemWord(
										mWidgetNotesCursor.getString(1), false);
							}

							return;
						}
					}

				}
			}
		}

	}

/**
 * Background service that drives the note-playback app widget and a floating "go to word" dialog.
 * The widget rows come from mWidgetNotesCursor, and the play window is stored as a pair of row
 * ids, play_start_rowId and play_end_rowId.
 */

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
  boolean bShowloadding = false;
  boolean gesture_mode = false;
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
    
    class GoCaptureWindowRunnable implements Runnable
    {
        public int book_index;
        public String word = null;
        public String content;
        public boolean from_note = false;
        public int page;
        public String keyword = null;
        public String notebook_highlight = "";
        
        int t_cur_book_index = -1;
        int t_cur_page = -1;
        int t_cur_offset = -1;
        String t_cur_word = null;
        String t_cur_keyword = null;
        String t_cur_kanji = null;
        boolean t_cur_from_note = false;
        String t_cur_anchor = null;
        int t_cur_ignore_eng = 1;
        public void run()
        {
            // Cancels any pending delayed capture message so it cannot fire after this result is
            // shown.
            mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
            mProgressbar.setVisibility(View.GONE);
            mListProgressbar.setVisibility(View.GONE);
            // Returns before any null test, so a null content throws here; the null check further
            // down never sees null.
            if(content.equals("<stop>"))
            {
                return;
            }
            // The shared cur_* fields are copied from this runnable's snapshot only once the
            // result is applied, so a "<stop>" result leaves the previous position untouched.
            cur_book_index = t_cur_book_index;
            cur_page = t_cur_page;
            cur_offset = t_cur_offset;
            cur_word = t_cur_word;
            cur_keyword = t_cur_keyword;
            cur_kanji = t_cur_kanji;
            cur_from_note = t_cur_from_note;
            cur_anchor = t_cur_anchor;
            cur_ignore_eng = t_cur_ignore_eng;
            if(content != null)
            {
                updateCaptureTool();
                // The next_dics button is shown only with jquery on, a non-empty result, page -3
                // and no right tool bar. In every other case it is hidden.
                if(EBDic.use_jquery && next_dics != null && (content.length() > 0) && (cur_page == -3))
                {
                    if(!haveRToolBar())
                        next_dics.setVisibility(View.VISIBLE);
                    else
                        next_dics.setVisibility(View.GONE);
                }
                else if (next_dics != null)
                    next_dics.setVisibility(View.GONE);
                
                // in test mode, emphasize the note word and its kanji forms
                if(from_note && EBDicAppWidgetSettings.use_test_mode && EBDicAppWidgetSettings.test_mode
                        && EBDicAppWidgetSettings.test_mode_hint_level < 1000 && word != null)
                {
                    // The array is filled in by parseHitEntry; words[0] is then used as the
                    // headword to emphasize.
                    String[] words = {"", ""};
                    String[] kanjis = EBDic.parseHitEntry(word, words);
                    // Hint filtering is switched off for every emphasized test-mode word, ASCII or
                    // not.
                    EBDicAppWidget.filter_use_hint = false;
                    // A plain ASCII headword also gets its phonetic part filtered. Non-ASCII words
                    // instead get each kanji form emphasized.
                    if(EBDic.isAllASCII(words[0], true, true))
                    {
                        content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(content, book_index), words[0],
                                KEYWORD_COLOR, 0, 1, 1, book_index);
                        content = filterPhoneticTestWord(content);
                    }
                    else
                    {
                        content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(content, book_index), words[0],
                                KEYWORD_COLOR, 0, 1, 1, book_index);
                        if(kanjis != null)
                        {
                            for(int i = 0; i < kanjis.length; ++i)
                            {
                                // Skips a kanji form equal to the headword, which the call above
                                // already emphasized.
                                if(!words[0].equals(kanjis[i]))
                                    content = EBDic.EmphasizeSearchWord(content, kanjis[i], KEYWORD_COLOR, 0, 1, 2, book_index);
                            }
                        }
                    }
                }
                else if(!from_note)
                {
                    // A normal search result is emphasized with the trimmed keyword box text,
                    // using the current CaptureSearchMothod.
                    content = EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(content, book_index),
                            mKeywordEdit.getText().toString().trim(), KEYWORD_COLOR, CaptureSearchMothod, 1, book_index);
                }
                else if(from_note)
                {
                    content = EBDic.autoLinkSearchWord(content, book_index);
                }
                // The anchor back stack belongs to the page being replaced, so it is cleared
                // before new content is shown.
                anchor_stack_list.clear();
                EBDic.showHtmlContent(content, mDictContentView, IWebHttpServer.this, notebook_highlight, 0, 1, book_index, page, 0);
                history.updateCurWord(go_capture_position_label);
                updateBackKey();
            }
        }
    }
    /**
     * Copies or moves one word row into the database picked by db_select_index / add_word_db_name.
     * Either action is refused when the target equals the current widget database.
     */
    public class DialogMoveCopyCaptureButtonClickHandler implements DialogInterface.OnClickListener {
        long row_id = -1;

        public DialogMoveCopyCaptureButtonClickHandler(long row_id) {
            this.row_id = row_id;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            switch (which){
                case DialogInterface.BUTTON_POSITIVE: //copy
                {
                    // The selected target index is recorded even when the copy is then refused.
                    capture_add_word_dbfile_index = db_select_index;

                    if(current_widget_database_file.equals(add_word_db_name))
                    {
                        Toast.makeText(IWebHttpServer.this, R.string.toast_current_db_no_move_or_copy, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        long result = CaptureCopyWord(row_id, add_word_db_name, false);
                        // A result of -2 means the word already exists in the target. The user is
                        // asked, and on confirm the same call is repeated with the force flag set
                        // to true.
                        if(result == -2)
                        {
                            Runnable execute = new Runnable()
                            {
                                public void run()
                                {
                                    CaptureCopyWord(row_id, add_word_db_name, true);
                                }
                            };
                            ShowConfirmDialog(R.string.toast_word_alread_existed_ask_copy, execute);
                        }
                    }

                }
                break;
                case DialogInterface.BUTTON_NEUTRAL: //move
                {
                    capture_add_word_dbfile_index = db_select_index;

                    if(current_widget_database_file.equals(add_word_db_name))
                    {
                        Toast.makeText(IWebHttpServer.this, R.string.toast_current_db_no_move_or_copy, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        long result = CaptureMoveWord(row_id, add_word_db_name, false);
                        // As with copy, -2 leads to a confirm dialog that retries the move with
                        // the force flag true.
                        if(result == -2)
                        {
                            Runnable execute = new Runnable()
                            {
                                public void run()
                                {
                                    CaptureMoveWord(row_id, add_word_db_name, true);
                                }
                            };
                            ShowConfirmDialog(R.string.toast_word_alread_existed_ask_move, execute);
                        }
                    }
                }
                break;            
            }
        }
    };
    
    public class DialogSelectTagClickHandler implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            
            // The old value is kept because both the server intent and the broadcast send the
            // previous setting, not the new one.
            int prev_value = EBDicAppWidgetSettings.tagOrAllWord;
            int pref_id = R.array.settings_capture_tags_level;
            EBDicAppWidgetSettings.tagOrAllWord = which;
            // Index 0 of the tag level list maps to useTagWord 1, and any other index maps to 0.
            // useTagWord then indexes settings_yes_no, so that array needs at least two entries.
            if(EBDicAppWidgetSettings.tagOrAllWord > 0)
                EBDicAppWidgetSettings.useTagWord = 0;
            else
                EBDicAppWidgetSettings.useTagWord = 1;
            String[] settings_yes_no = getResources().getStringArray(R.array.settings_yes_no);
            String[] settings_tag_or_all_word = getResources().getStringArray(pref_id);
            // Both preferences are stored as display strings taken from the resource arrays, not
            // as indexes. Each is committed on its own.
            pre.edit().putString("widget_use_tag_word", settings_yes_no[EBDicAppWidgetSettings.useTagWord]).commit();
            pre.edit().putString("widget_tag_or_all_word", settings_tag_or_all_word[EBDicAppWidgetSettings.tagOrAllWord]).commit();
            // The change goes either straight to the server service or out as a widget broadcast,
            // never both.
            if(IWebHttpServer.timer_directly_send_to_server)
            {
                Intent sIntent = getServerIntent(IWebHttpServer.this, "cmd_appwidget_action_use_tag");
                sIntent.putExtra("value", prev_value);
                sIntent.putExtra("refresh", 0);
                startService(sIntent);
            }
            else
            {
                Intent update = new Intent();
                update.setAction("android.appwidget.action.EBDIC_WIDGET_CMD");
                update.putExtra("cmd", "useTag");
                update.putExtra("value", prev_value);
                sendBroadcast(update);
            }
        }
    };
    
    public class DialogSearchWordDicsClickHandler implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            // The chosen index is passed straight into a JavaScript call on the page. The dialog
            // reference is cleared so a new one can be created.
            mDictContentView.loadUrl("javascript: moveSearchWords(" + which + ")");
            dialog.dismiss();
            mDictionarySelectionDialog = null;
        }
    };
    
    /**
     * Stores a long-click action for one tool bar slot. bRightTool chooses the right or left bar,
     * and status_mode 1 chooses the notebook list instead of the search list.
     */
    public class DialogToolBarLongClickSettingsHandler implements DialogInterface.OnClickListener {
        int status_mode;
        int pos;
        boolean bRightTool;

        public DialogToolBarLongClickSettingsHandler(int status_mode, int pos, boolean bRightTool)
        {
            this.status_mode = status_mode;
            this.pos = pos;
            this.bRightTool = bRightTool;
        }

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if(bRightTool)
            {
                String key = "capture_search_rtool_bar_long_click_button";
                List<Integer> tool_bar_long_click_button = IWebHttpServer.search_rtool_bar_long_click_button;
                if(status_mode == 1)
                {
                    key = "capture_notebook_rtool_bar_long_click_button";
                    tool_bar_long_click_button = IWebHttpServer.notebook_rtool_bar_long_click_button;
                }
                // Dialog item 0 is stored as -1, so every action index is shifted down by one. For
                // example, item 3 is stored as 2. pos must already exist in the list, or set
                // throws.
                tool_bar_long_click_button.set(pos, which-1);
                setToolBarLongClickKey(key, status_mode, true);
            }
            else
            {
                String key = "capture_search_tool_bar_long_click_button";
                List<Integer> tool_bar_long_click_button = IWebHttpServer.search_tool_bar_long_click_button;
                if(status_mode == 1)
                {
                    key = "capture_notebook_tool_bar_long_click_button";
                    tool_bar_long_click_button = IWebHttpServer.notebook_tool_bar_long_click_button;
                }
                tool_bar_long_click_button.set(pos, which-1);
                setToolBarLongClickKey(key, status_mode, false);
            }
        }
    };    

    private Object ClipChangedListener; // ClipboardManager.OnPrimaryClipChangedListener

    class MyViewPagerAdapter extends PagerAdapter {
        WebView[] mwebview = new WebView[3];
        int count = 0;

        public MyViewPagerAdapter(WebView[] webview, int count) {
            this.mwebview = webview;
            this.count = count;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";
            // In note view, or when there is no entry for this position, the title stays empty.
            if (!isCaptureViewNote && position < capture_dic_name_index.size()) {
                int[] index = capture_dic_name_index.get(position).index;
                int type = index[2];
                title = EBDic.getDicName(index[2], index[0], index[1], IWebHttpServer.this);
            }

            // The title is cut to indicatorTitleSize characters only when that size is between 1
            // and 29. Example: size 4 turns "Dictionary" into "Dict", while a shorter title is
            // kept whole.
            if (EBDicCaptureSettings.indicatorTitleSize >= 1 && EBDicCaptureSettings.indicatorTitleSize < 30) {
                int len = title.trim().length();
                if (EBDicCaptureSettings.indicatorTitleSize < title.trim().length())
                    len = EBDicCaptureSettings.indicatorTitleSize;
                if (len >= 1)
                    title = title.trim().substring(0, len);
            }

            return title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Only WEBVIEW_PAGER_NUM WebViews exist, so pages reuse them in turn. Example: with 3
            // views, positions 0, 3 and 6 all share mwebview[0]. The view is removed before it is
            // added, because a view with a parent cannot be added again. destroyItem is left empty
            // for the same reason: the views are reused, not destroyed.
            int newPos = position % WEBVIEW_PAGER_NUM;
            container.removeView(mwebview[newPos]);
            container.addView(mwebview[newPos]);
            return mwebview[newPos];
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }
    boolean use_always_history = false;

    class History {
        private final static String TAG = "history";

        public ArrayList<EBDic.EB_Position> list = new ArrayList<EBDic.EB_Position>();
        public int history_cur = -1;
        public int history_prev_cur = -1;

        public void clear() {
            clear(false);
        }

        /**
         * The history is cleared only when the clear-history setting is on. With always-on history
         * it also needs clear_all_lists set. history_prev_cur is left as it is.
         */
        public void clear(boolean clear_all_lists) {
            if (EBDicMoreSettings.more_settings_click_item_clear_history
                    && (use_always_history == false || clear_all_lists == true)) {
                list.clear();
                history_cur = -1;
                debug("clear");
            }
        }

        /**
         * An empty list also counts as being at the top.
         */
        public boolean isTop() {
            if ((list.size() > 0 && history_cur == list.size() - 1) || list.size() <= 0)
                return true;
            return false;
        }

        public EBDic.EB_Position getTop() {
            if (list.size() > 0)
                return list.get(list.size() - 1);
            return null;
        }

        public void clearScroll() {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).scrollY = -1;
                list.get(i).scrollYf = -1;
            }
        }

        public void clearScrollY() {
            for (int i = 0; i < list.size(); i++) {
                list.get(i).scrollY = -1;
            }
        }

        public void add(int page, int offset, int index, String word, long row_id, String db_name) {
            if (add(page, offset, index, row_id, null, db_name, word)) {
                updateTopWord(word);
            }
        }

        public void add(int page, int offset, int index, String word, long row_id) {
            if (add(page, offset, index, row_id, null, null, null)) {
                updateTopWord(word);
            }
        }

        public void add(int page, int offset, int index, String word) {
            if (add(page, offset, index, -1, null, null, null)) {
                updateTopWord(word);
            }
        }

        public void add(int page, int offset, int index, String word, String keyword, String kanji, int ignore_eng) {
            if (add(page, offset, index, -1, keyword, null, null, kanji, ignore_eng)) {
                updateTopWord(word);
            }
        }

        public void updateTopWord(String word) {
            if (list.size() > 0) {
                list.get(list.size() - 1).word = word;
            }
            debug("updateTopWord word=" + word);
        }

        /**
         * A null word is stored as an empty string. Nothing is stored when there is no current
         * entry.
         */
        public void updateCurWord(String word) {
            if (word == null)
                word = "";
            if (this.history_cur >= 0) {
                list.get(this.history_cur).word = word;
            }
            debug("updateCurWord word=" + word);
        }

        /**
         * Searches from the newest entry down and returns the index of the first entry that
         * matches the same place, or -1 if none does. A -4 match is updated in place (db_name, and
         * scroll reset) before it is returned.
         */
        int check(int page, int offset, int index, long row_id, String keyword, String db_name, String word) {
            int ret = -1;
            if (list.size() > 0) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    EBDic.EB_Position pos = list.get(i);

                    if (page == -4 && pos.page == -4 && pos.word != null && word != null
                            && pos.word.equals(word)) {
                        pos.db_name = db_name;
                        pos.scrollY = -1;
                        pos.scrollYf = -1;
                        return i;
                    } else if (page == -2 && pos.page == -2 && pos.row_id == row_id && pos.db_name != null
                            && db_name != null
                            && db_name.length() > 0
                            && pos.db_name.equals(db_name) || page == -3 && pos.page == -3 && pos.keyword != null
                            && keyword != null && pos.keyword.equals(keyword)) {
                        return i;
                    } else if (page != -2 && page != -3 && index >= 0) {

                        // For book type 0, offsets within 15 of each other count as the same
                        // place; for other types the offset must match exactly. Example: offsets
                        // 100 and 112 match in a type 0 book, but not in any other type.
                        int t_max_page_offset_diff = 15;

                        if (EBDic.dicInfos[index].type != 0) {
                            t_max_page_offset_diff = 0;
                        }

                        int offset_diff = pos.offset >= offset ? pos.offset - offset
                                : offset - pos.offset;
                        if (pos.page == page && offset_diff <=
                                t_max_page_offset_diff
                                && pos.book_index == index) {
                            return i;
                        }
                    }
                }
            }

            return ret;
        }

        public boolean add(int page, int offset, int index, long row_id, String keyword, String db_name,
                String word) {
            return add(page, offset, index, row_id, keyword, db_name, word, "", 0);
        }

        /**
         * Adds a history entry unless it repeats the current one; returns false when nothing was
         * added, so callers only update the top word on true. Entries are marked by page: -4 is
         * matched by word, -3 by keyword, -2 by row_id plus a non-empty db_name, and any other
         * page by book, page and offset.
         */
        public boolean add(int page, int offset, int index, long row_id, String keyword, String db_name,
                String word,
                String kanji, int ignore_eng) {

            debug("add");
            // A repeat of the current entry is refused before anything is trimmed, so re-opening
            // the same place leaves the forward history intact.
            if (history_cur >= 0) {
                EBDic.EB_Position top_pos = list.get(history_cur);
                // A -4 repeat still takes the new db_name and drops the saved scroll, so it
                // reopens at the top.
                if (page == -4 && top_pos.page == -4 && top_pos.word != null && word != null
                        && top_pos.word.equals(word)) {
                    top_pos.db_name = db_name;
                    top_pos.scrollY = -1;
                    top_pos.scrollYf = -1;
                    return false;
                } else if (page == -3 && top_pos.page == -3 && top_pos.keyword != null && keyword != null
                        && top_pos.keyword.equals(keyword)) {
                    return false;
                } else if (page == -2 && top_pos.page == -2 && top_pos.row_id == row_id && top_pos.db_name != null
                        && db_name != null && db_name.length() > 0
                        && top_pos.db_name.equals(db_name)) {
                    return false;
                } else if (page != -3 && page != -2 && top_pos.page == page && top_pos.offset == offset
                        && top_pos.book_index == index
                        && top_pos.scrollY == -1 && top_pos.scrollYf == -1) {
                    return false;
                }

            }
            // With always-on history, entries after the cursor are dropped, like a browser going
            // to a new page after stepping back. The current view's position and scroll are then
            // saved into the current entry before the new one is pushed.
            if (use_always_history == true) {
                removeAfterCur();
                if (IWebHttpServer.cur_book_index != -1 || IWebHttpServer.cur_page == -3
                        || IWebHttpServer.cur_page == -2
                        || IWebHttpServer.cur_page == -4)
                    updateCur(IWebHttpServer.cur_page, IWebHttpServer.cur_offset, IWebHttpServer.cur_book_index,
                            IWebHttpServer.ScrollView_yPos, 0);

                // Keeps the list within HISTORY_STACK_SIZE by dropping the oldest entry. The
                // cursor moves back by one so it still points at the same entry.
                if (list.size() >= EBDic.HISTORY_STACK_SIZE) {
                    list.remove(0);
                    history_cur--;
                }
            }

            // Any older duplicate anywhere in the list is removed, so each place appears at most
            // once and moves to the top. The cursor moves back by one to match the shorter list.
            int dIndex = check(page, offset, index, row_id, keyword, db_name, word);
            if (dIndex != -1) {
                list.remove(dIndex);
                history_cur--;
            }

            // The new entry is always appended at the end, and the cursor ends on it. Its scroll
            // starts at -1, meaning no saved position. Its word is filled in later by
            // updateTopWord.
            history_cur++;
            EBDic.EB_Position pos = new EBDic.EB_Position();
            pos.page = page;
            pos.offset = offset;
            pos.book_index = index;
            pos.scrollY = -1;
            pos.scrollYf = -1;
            pos.keyword = keyword;
            pos.row_id = row_id;
            pos.db_name = db_name;
            pos.kanji = kanji;
            pos.ignore_eng = ignore_eng;
            list.add(pos);
            debug("add, word=" + word);
            return true;
        }

        public void updateCur(int page, int offset, int index, int scrollY, double scrollYf) {
            updateCur(page, offset, index, scrollY, scrollYf, null, null);
        }

        /**
         * Removes one entry by index and returns false if the index is out of range. Removing at
         * or before the cursor shifts the cursor back so it stays on the same entry. If the
         * current entry itself is removed, the cursor moves to the entry before it.
         */
        public boolean remove(int history_index) {
            boolean ret = false;
            if (list.size() > 0 && history_index >= 0 && history_index < list.size()) {
                list.remove(history_index);
                if (history_index <= history_cur)
                    history_cur--;
                ret = true;
            }
            return ret;
        }

        public void updateCur(int page, int offset, int index, int scrollY, double scrollYf,
                String word,
                String db_name) {

            // Only writes when the position is a real book position (index != -1) or one of the
            // special pages -2, -3 or -4, and a current entry exists. A null word or db_name keeps
            // the stored value.
            if ((index != -1 || page == -3 || page == -2 || page == -4) && history_cur >= 0 &&
                    list.size() > 0) {
                EBDic.EB_Position pos = list.get(history_cur);
                pos.page = page;
                pos.offset = offset;
                pos.book_index = index;
                pos.scrollY = scrollY;
                pos.scrollYf = scrollYf;
                if (word != null)
                    pos.word = word;
                if (db_name != null)
                    pos.db_name = db_name;
                debug("updateCur, word=" + word);
            }
        }

        public void removeAfterCur() {
            if (history_cur < list.size() - 1) {
                for (int i = list.size() - 1; i > history_cur; i--) {
                    list.remove(i);
                }
            }
            debug("removeAfterCur");
        }

        public boolean isCanBackward() {
            return (history_cur > 0);
        }

        public boolean isCanForward() {
            return history_cur < list.size() - 1;
        }

        /**
         * When a page is currently shown, steps back one entry and returns it; this needs
         * history_cur >= 1. When nothing is shown (book and page both -1), it returns the current
         * entry and leaves the cursor where it is, so that entry is reopened.
         */
        public EBDic.EB_Position backward() {
            debug("backward");

            history_prev_cur = history_cur;
            EBDic.EB_Position pos;
            if (IWebHttpServer.cur_book_index != -1
                    || IWebHttpServer.cur_page != -1) {
                pos = list.get(history_cur - 1);
                history_cur--;
            } else
                pos = list.get(history_cur);
            return pos;
        }

        /**
         * Back is also offered at history_cur 0 when nothing is displayed, because backward then
         * reopens the current entry.
         */
        public boolean showBackward() {
            return history_cur > 0
                    || list.size() > 0
                    && (IWebHttpServer.cur_book_index == -1 && IWebHttpServer.cur_page == -1);
        }

        public boolean showForward() {
            return list.size() > 1 && history_cur < list.size() - 1;
        }

        /**
         * Callers must check isCanForward or showForward first; at the last entry, list.get
         * throws.
         */
        public EBDic.EB_Position forward() {
            history_prev_cur = history_cur;
            history_cur++;
            debug("forward");
            return list.get(history_cur);
        }

        public void debug(String tag) {
            {

                if (list.size() > 0) {
                    for (int i = 0; i < list.size(); i++) {
                        EBDic.EB_Position pos = list.get(i);
                    }
                }
            }
        }

        void printList() {
            if (list.size() <= 0)
                EBLog.dd(TAG, "List is empty!!");
            else {
                for (int i = 0; i < list.size(); i++) {
                    EBDic.EB_Position pos = list.get(i);
                    EBLog.dd(TAG, "list (" + Integer.toString(i) + ") " + Integer.toString(pos.page) + ","
                            + Integer.toString(pos.offset) + "," + Integer.toString(pos.book_index));
                    EBLog.dd(TAG, "list (" + Integer.toString(i) + ") " + Integer.toString(pos.page) + ","
                            + Integer.toString(pos.offset) + "," + Integer.toString(pos.book_index) + "," + pos.scrollY +
                            ",db_name=" + pos.db_name +
                            ",word=" + pos.word);
                }
            }
        }
    }

    private static class MyGridViewHolder {
        int id;
        RadioButton radioButton;
    }

    public class MyGridViewAdapter extends BaseAdapter {
        private RadioButton mSelectedRB = null;
        private int mSelectedPosition = -1;
        String[] dics;
        Context mCtx;
        RadioGroup rgp;
        LayoutInflater layoutInflater;
        private int type = 0;

        public MyGridViewAdapter(Context context, String[] dics, int selected, int type) {
            this.mCtx = context;
            this.mSelectedPosition = selected;
            this.dics = dics;
            this.type = type;
            rgp = new RadioGroup(context);
            layoutInflater = (LayoutInflater) mCtx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            return dics.length;
        }

        @Override
        public Object getItem(int position) {
            return dics[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = layoutInflater.inflate(R.layout.search_dics_item, null);
            final MyGridViewHolder holder = new MyGridViewHolder();
            holder.id = position;
            holder.radioButton = (RadioButton) view.findViewById(R.id.radiobtn);
            view.setTag(holder);
            holder.radioButton.setText(dics[position]);

            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Radio buttons here do not share a RadioGroup, so the previously checked
                    // button is unchecked by hand.
                    if (position != mSelectedPosition && mSelectedRB != null) {
                        mSelectedRB.setChecked(false);
                    }
                    mSelectedPosition = position;
                    mSelectedRB = (RadioButton) v;

                    // If a capture search is running, this click only asks it to stop, and the
                    // selection change is dropped. The lock is thread_start_obj, so it must be set
                    // before any click.
                    synchronized (thread_start_obj) {
                        if (thread_search_capture != null && thread_search_capture.isAlive())
                            if (capture_thread_start) {
                                EBDic.StopSearchWord(1);
                                return;
                            }
                    }

                    int current_use_dics_index_tmp = EBDic.current_use_dics_index;
                    int current_use_dics_index = EBDic.current_use_dics_index;
                    String dic_order_name = EBDic.dic_order_name;

                    if (IWebHttpServer.use_separate_capture_order) {
                        current_use_dics_index_tmp = current_use_dics_index =
                                IWebHttpServer.current_use_dics_index_capture;
                        dic_order_name = IWebHttpServer.dic_order_name_capture;
                    }

                    int final_index = -1;

                    // A start index of -1 means there are no order rows: row 0 is the
                    // all-dictionaries entry and row n is book n-1. Example: row 3 picks book 2,
                    // and row 0 gives -1.
                    if (IWebHttpServer.current_dics_start_index == -1) {

                        int book_pos = position - 1;

                        if (type == 0) {
                            // With grouped order, the row number maps through dicsIndexes to the
                            // real book index.
                            if (EBDic.use_group_dics_irder && book_pos >= 0)
                                book_pos = EBDic.dicsIndexes.get(book_pos);
                            if (IWebHttpServer.use_separate_capture_order) {
                                pre.edit().putInt("search_dics_index_capture",
                                        final_index = (current_use_dics_index_tmp = current_use_dics_index = book_pos))
                                        .commit();
                                IWebHttpServer.current_use_dics_index_capture = book_pos;
                            } else {
                                current_use_dics_index = EBDic.current_use_dics_index = book_pos;
                            }

                        }
                        final_index = book_pos;
                    } else {
                        // Rows before current_dics_start_index are named dictionary orders, and
                        // the rows after them are books. A named order is only applied again when
                        // a single book is selected now, or when a different order name is chosen.
                        if (position < IWebHttpServer.current_dics_start_index) {
                            if (current_use_dics_index_tmp >= 0
                                    || (current_use_dics_index_tmp < 0 && 
                                            !search_dicNames[position].equals(dic_order_name))) {
                                DicOrder dicOrder = EBDic.dicOrder_getOrder(search_dicNames[position]);
                                // If the named order no longer exists, the dialog closes and
                                // nothing else changes.
                                if (dicOrder == null) {
                                    // there is no order in designated name
                                    mSearchDicsDialog.dismiss();
                                    mSearchDicsDialog = null;

                                    return;
                                }

                                if (type == 0) {

                                    if (IWebHttpServer.use_separate_capture_order) {
                                        dic_order_name_capture = search_dicNames[position];
                                        EBDic.dicOrder_sync_and_update_searchMethods_temp(dicOrder,
                                                2,
                                                null);

                                        pre.edit().putString("dic_capture_order_name",
                                                dic_order_name_capture).commit();
                                        pre.edit().putInt("search_dics_index_capture",
                                                final_index = -1).commit();
                                        IWebHttpServer.current_use_dics_index_capture = -1;
                                    } else {
                                        EBDic.dicOrder_setOrder(IWebHttpServer.this, dicOrder, true);

                                        updateSearchMehods(null, false);

                                        pre.edit().putInt("search_dics_index",
                                                current_use_dics_index = EBDic.current_use_dics_index =
                                                        -1).commit();
                                    }
                                } else {
                                    EBDic.dicOrder_sync_and_update_searchMethods_temp(
                                            dicOrder,
                                            1, null);
                                }
                            }
                        } else {
                            // Book rows are counted from the start index. Example: with start
                            // index 2, row 5 is book 3, or dicsIndexes[3] when grouped order is
                            // used.
                            final_index = position - IWebHttpServer.current_dics_start_index;
                            if (EBDic.use_group_dics_irder && final_index >= 0) {
                                final_index = EBDic.dicsIndexes.get(final_index);
                            }
                            if (type == 0) {
                                if (IWebHttpServer.use_separate_capture_order) {
                                    pre.edit().putInt("search_dics_index_capture",
                                            final_index).commit();
                                    current_use_dics_index_tmp = current_use_dics_index = final_index;
                                    IWebHttpServer.current_use_dics_index_capture = final_index;
                                } else {
                                    current_use_dics_index = EBDic.current_use_dics_index = final_index;
                                }
                            }

                        }
                    }

                    // With a separate capture order, type 0 is passed to setSearchDics as 2 and
                    // type 1 stays 1. This keeps the main search selection unchanged.
                    if (IWebHttpServer.use_separate_capture_order) {
                        EBDic.setSearchDics(
                                final_index,
                                type == 1 ? 1 : 2);
                    } else {

                        EBDic.setSearchDics(final_index, type);
                    }

                    mSearchDicsDialog.dismiss();
                    mSearchDicsDialog = null;

                    // Only a main-order change (type 0 without a separate capture order) is sent
                    // to the server and broadcast to the app.
                    if (type == 0 && !IWebHttpServer.use_separate_capture_order) {
                        IWebHttpServer.this.notifyServer("cmd_dics_selection_change",
                                EBDic.current_use_dics_index, 2);
                        Intent newint = new Intent("com.drareza.ebdic.setDics");
                        newint.addCategory("ebdic");
                        newint.putExtra("value", EBDic.current_use_dics_index);
                        IWebHttpServer.this.sendBroadcast(newint);
                        ui_search_dics_change = true;
                    }

                    captureSearchWord(null);

                }
            });
            // Order rows, and the all-dictionaries row when there are no order rows, are drawn in
            // opaque yellow to set them apart from book rows.
            int order_color = 0xFFFFFF00;
            if (current_dics_start_index < 0 && position == 0) {
                holder.radioButton.setTextColor(order_color);
            } else if (position < current_dics_start_index) {
                holder.radioButton.setTextColor(order_color);
            }

            if (mSelectedPosition != position) {
                holder.radioButton.setChecked(false);
            } else {
                holder.radioButton.setChecked(true);
                // Keeps mSelectedRB on the newest view of the selected row, because every call
                // inflates a new view.
                if (holder.radioButton != mSelectedRB) {
                    mSelectedRB = holder.radioButton;
                }
            }

            return view;
        }
    }

    @SuppressWarnings("deprecation")
    class MyClipboardManager {
        @SuppressWarnings("deprecation")
        android.text.ClipboardManager clipboardManagerText;
        ClipboardManager clipboardManagerContent;

        public MyClipboardManager(Context context) {
            // API 11 and later use android.content.ClipboardManager, and earlier versions use the
            // text-only android.text.ClipboardManager.
            if (Build.VERSION.SDK_INT >= 11) {
                // api 11 later
                clipboardManagerContent = (ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

                // The flag is static, so only one clipboard listener is registered per process,
                // even when more managers are created. The listener is stored in an Object field
                // because its type does not exist below API 11.
                if (bAddClipChangedListener == false) {
                    ClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {


                        @Override
                        public void onPrimaryClipChanged() {
                            // The callback does nothing once the service has stopped.
                            if (!EBDic.isServiceRunning(IWebHttpServer.this))
                                return;
                            IWebHttpServer.this.onPrimaryClipChanged();
                        }
                    };
                    clipboardManagerContent.addPrimaryClipChangedListener((ClipboardManager.OnPrimaryClipChangedListener) ClipChangedListener);
                    bAddClipChangedListener = true;
                }

            } else {
                // previous api 11
                clipboardManagerText = (android.text.ClipboardManager) context
                        .getSystemService(Context.CLIPBOARD_SERVICE);

            }

        }

        public CharSequence getText() {
            if (Build.VERSION.SDK_INT >= 11) {
                return clipboardManagerContent.getText();

            } else {
                return clipboardManagerText.getText();
            }
        }

        public boolean hasText() {
            if (Build.VERSION.SDK_INT >= 11) {
                return clipboardManagerContent.hasText();
            } else {
                return clipboardManagerText.hasText();
            }
        }

    }

    ;

    class searchCaptureWindowRunnable implements Runnable {
        public searchCaptureWindowRunnable() {
            initClickListener();
        }

        String[] cur_list = null;
        String search_result = null;
        int increment = 0;
        String word = "";

        int search_method = 0;
        int temp_search_method = -1;
        int flag = 0;
        SearchWordInfo searchwordInfo = null;
        boolean show_webview_first = true;

    	@Override
		public void run(){
    		thread_capture_search_word = null;
    		
    		// search was stopped: only release the thread count
			if(search_result!=null && search_result.equals("<stop>")){
				synchronized(syncSearchObj){
		    		// More than one search is counted, so one waiter blocked on syncSearchObj is
		    		// woken before this run gives up its count.
		    		if(search_thread_count>1) syncSearchObj.notify();
		    		search_thread_count--;
		    		// The progress bars and the pending delayed capture message are cleared only
		    		// when no search remains outstanding, so overlapping searches keep the spinner
		    		// visible.
		    		if(search_thread_count<=0){
		    			mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
		    			mProgressbar.setVisibility(View.GONE);
		    			mListProgressbar.setVisibility(View.GONE);
		    		}
		    	}
				return;
			}
			webview_back_yPos = -1;
			webview_back_yPosf = -1d;
    		searchCanAddHistory=true;
    		refresShowAllList = false;    		
    		// Search methods 5 and 6 never add to history and never get web search entries
    		// appended to the list.
    		if(temp_search_method==5||temp_search_method==6)
    			searchCanAddHistory = false; 
    		int first_page=-1;
    		int first_offset=-1;
    		int first_book_index=-1;
    		String first_item_content = null;
       		clear_track_search_item_click();
    		// An "<increment>" result keeps the current selection and content; it skips selecting
    		// the first item, focusing the content and listing web search entries.
    		boolean increment_list= (search_result!=null && search_result.equals("<increment>"));
    		capture_dic_name_index.clear();
    		// With no capture results, the list is rebuilt from the web search sites alone,
    		// provided a word was searched and at least one site exists.
    		if(capture_list_ref.size()<=0){
    			boolean showWebSearch = false;
    			if(use_multple_list){
    				pageControl.disableArrowButton();
    				pageControl.setCount(1);
    				mViewListGroup.setScreenMaxCount(1);
    				pageControl.generatePageControl(0);
    				mViewListGroup.setType(0);
    				mViewListGroup.resetScreen();
    				mDictListView.setAdapter(null);
    			}
    			// no result: list only the web search sites
    			if(use_web_search_in_webview_list && !increment_list && web_search_data_list.size()>=1 && word.length()>0
    					&& temp_search_method!=5 && temp_search_method!=6){
    				cur_list = new String[web_search_data_list.size()];
    				web_search_list_start_index = 0;
    				web_search_list_ref.clear();
    				String websearch_keyword = mKeywordEdit.getText().toString().trim();
    				for(int i=0; i<web_search_data_list.size(); i++){
    					String []site = web_search_data_list.get(i);
    					String web_title = web_search_title;
    					// KEYWORD_COLOR is written as hex without padding; 0xF77400 gives
    					// "f77400", but a value below 0x100000 would give fewer than six digits.
    					String label = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + web_title + " </font> " + site[0];
    					// The fourth slot holds the site's font size and exists only when
    					// EBDic.use_website_font_size is set; site[3] is read later under the same
    					// flag.
    					String web_search_refs [] = new String[ EBDic.use_website_font_size? 4: 3];
    					web_search_refs[0]=site[0];
    					web_search_refs[1]=site[1];
    					web_search_refs[2]=websearch_keyword;
    					if(EBDic.use_website_font_size)
    						web_search_refs[3]=site[2];
    					web_search_list_ref.add(web_search_refs);
    					int value[] = new int[3];
    					// A web search row is marked by page -4, its site number in the offset
    					// slot and book index -1, so it groups apart from every dictionary.
    					value[0]=-4;
    					value[1]=i;
    					value[2]=-1;
    					capture_list_ref.add(value);
    					cur_list[i]= label;
    					// Only the first site starts a group in capture_dic_name_index, so all web
    					// search rows count as one page.
    					if(i==0){
    						CaptureDicNameIndex di = new CaptureDicNameIndex();
    						di.info = web_search_refs;
    						di.index = value;
    						di.list_index = 0;
    						capture_dic_name_index.add(di);
    					}
    				}
    				SearchListAdapter<String> adapter =  new SearchListAdapter<String>( 
    						IWebHttpServer.this, 
    						R.layout.match_list_item, cur_list);
    				adapter.setMainList(true);
    				adapter.service=true;
    				adapter.capture=true;
    				mDictListView.setAdapter(adapter);
    				mDictListView.setItemChecked(0, true);
    				String web_search_keyword = mKeywordEdit.getText().toString().trim();
    				String []site = web_search_list_ref.get(0);
    				web_search_keyword = EncodingUtil.encodeURIComponent(web_search_keyword);
    				// The keyword is URL-encoded before it replaces every "%s" in the site's URL
    				// template.
    				String web_url = site[1].replaceAll("%s", web_search_keyword);
    				showWebSearch = true;
    				int font_size = EBDic.use_website_font_size ? EBDic.getInteger(site[3]) : 0;
    				goToWebSearchUrl(web_url, site[0], EBDic.getWebZoomText(font_size), false, true);
    				cur_word = cur_list[0];
    				// cur_word ends up as the typed keyword, not the coloured label.
    				cur_word = websearch_keyword;
    				mDictListView.setItemChecked(0, true);
    				IWebHttpServer.this.cur_list = cur_list;
    			}else{
    				mDictListView.setAdapter(null);
    			}
    			if(use_viewpager){
    				if(increment_list){
    					swapWebView(0, view_pager_cur_pos);
    				}
    				setupViewPager(1);
    				if(!increment_list)
    					setContentRequestFocus();
    			}else if(use_indicator){
    				setupIndicators(increment_list?-1:0, 1);
    			}
    			if(!increment_list && !showWebSearch){
    				clearCurrentWordInfo(true);
    				search_result = getString(R.string.title_not_found);
    				anchor_stack_list.clear();
    				addBtn.setVisibility(View.GONE);
    				if(word.length()>0){
    					EBDic.showHtmlContent(search_result, mDictContentView, 
    							IWebHttpServer.this, "", 0, 1,
    							cur_book_index, cur_page,0);
    				}else{
    					EBDic.showHtmlContent("", mDictContentView, 
    							IWebHttpServer.this, "", 0, 1,
    							cur_book_index, cur_page,0);
    				}
    			}
    			// Every path out of run() must reach this decrement once, or search_thread_count
    			// never returns to zero and the progress bars stay visible.
    			synchronized(syncSearchObj){
    				if(search_thread_count>1) syncSearchObj.notify();
    				search_thread_count--;
    				if(search_thread_count<=0){
    					mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
    					mProgressbar.setVisibility(View.GONE);
    					mListProgressbar.setVisibility(View.GONE);
    				}
    			}
    			return;
    		}
    		mDictListView.setAdapter(null);
	        // When updateAutoPlaySound is 0 the first entry is shown before the list is built;
	        // otherwise it is shown after the list and pages are set up.
	        show_webview_first=(EBDicAppWidgetSettings.updateAutoPlaySound==0);	
    		if(show_webview_first && !increment_list){
	        	if(capture_list_ref.size()>0){
	                int [] first_value = capture_list_ref.get(0);
	            	first_item_content = cur_list[0];
	            	int[]ddi = capture_list_ref.get(0);
	            	first_book_index = ddi[2];
	            	first_page = ddi[0];
	            	first_offset= ddi[1];	
	            	// The first entry is recorded in history and becomes the current word only
	            	// when it belongs to a book (index not -1) and non-EPWING lists are not
	            	// merged.
	            	if(first_value[2]!=-1&&EBDic.merge_non_epwing_dics_list==0){
		                	history.add(first_value[0],first_value[1],first_value[2], cur_list[0]);
		            		cur_book_index = first_value[2];
		            		cur_page = first_value[0];
		            		cur_offset = first_value[1];
		            		cur_word = cur_list[0];	
		            		cur_keyword = mKeywordEdit.getText().toString().trim();
		            		cur_from_note=false;
		            		add_track_search_item_click(cur_word);
	                } 
	            }else{
	            	clearCurrentWordInfo();
		        	search_result = getString(R.string.title_not_found);
	            }    	
	        	if(use_viewpager)
	        		mDictContentView=mWebviews[0];
	        	if(cur_book_index!=-1)
	        		search_result = EBDic.tnw_dic_replace_phonetic(cur_book_index, search_result, cur_word);
	        	// With merged lists the first entry is opened by position when it has a book, or
	        	// searched again by its text when its page is -3; otherwise the raw result text is
	        	// shown with the keyword emphasized.
	        	if(EBDic.merge_non_epwing_dics_list!=0 && search_method!= 4 && capture_list_ref.size()>0){
	        		addBtn.setVisibility(View.VISIBLE);
	        		anchor_stack_list.clear();
	        		if(first_book_index!=-1){
	        			goCaptureWindowPosition(first_page, first_offset, first_book_index, cur_word, null, "",null);
	        		}else if(first_page==-3 && first_item_content!=null){
	        			goSearchWord(first_item_content, true);
	        		}
	        	} else{
	        		anchor_stack_list.clear();
	        		addBtn.setVisibility(View.VISIBLE);
		            go_capture_position_label=cur_word;
	            	EBDic.showHtmlContent(EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(search_result, cur_book_index), 
	            		mKeywordEdit.getText().toString().trim(), KEYWORD_COLOR, search_method, 1, cur_book_index), 
	            	    mDictContentView, 
	            		IWebHttpServer.this, "", 0, 1,
	            		cur_book_index, cur_page,0);
	            }
    		}
	    	
	    	// Web search rows are appended after the capture results only when more than one site
	    	// exists; with exactly one site they are left out here.
	    	if(use_web_search_in_webview_list && !increment_list && web_search_data_list.size()>1
	    			&& temp_search_method!=5 && temp_search_method!=6){
	    	 	String[] _cur_list=cur_list;
	    	 	if(_cur_list==null)
	    	 		_cur_list = cur_list = new String[0];
	    	 	String[] new_cur_list = new String[_cur_list.length + web_search_data_list.size()];
	    	 	web_search_list_start_index = cur_list.length;
	    	 	web_search_list_ref.clear();
    	    	String websearch_keyword = mKeywordEdit.getText().toString().trim();
	    	 	for(int i=0; i<cur_list.length; i++){
	    	 		new_cur_list[i] = _cur_list[i];
	    	 	}
	    		// A new group starts wherever the book index changes between consecutive rows, so
	    		// rows from the same book must be contiguous to share a page.
	    		int ps=-1;
	    		for(int i=0; i<cur_list.length; i++){
		 			int [] v = capture_list_ref.get(i);		 			
		 			if(v[2]!=ps){
		 				CaptureDicNameIndex di = new CaptureDicNameIndex();
		 				di.info = null;
    					di.index = v;
    					capture_dic_name_index.add(di);
    					di.list_index = i;
    					ps = v[2];
		 			}
		 		} 
	    		for(int i=0; i<web_search_data_list.size(); i++){
	    			String []site = web_search_data_list.get(i);
					String web_title = web_search_title;
					String label = "<font color=#" + Integer.toHexString(KEYWORD_COLOR) + "> " + web_title + " </font> " + site[0];	    			 			
	 			
	    			String web_search_refs [] = new String[ EBDic.use_website_font_size? 4: 3];   	
	    			web_search_refs[0]=site[0];
	    			web_search_refs[1]=site[1];
	    			web_search_refs[2]=websearch_keyword;
	    			if(EBDic.use_website_font_size)
	    				web_search_refs[3]=site[2];
		    		web_search_list_ref.add(web_search_refs);
		    		int value[] = new int[3];
		    		value[0]=-4;
		    		value[1]=i;
		    		value[2]=-1;
		    		capture_list_ref.add(value);
	    			new_cur_list[web_search_list_start_index+i]= label;
		 			if(i==0){
		 				CaptureDicNameIndex di = new CaptureDicNameIndex();
		 				di.info = web_search_refs;
		 				di.index = value;
    					// The web search group starts right after the last capture result, at
    					// web_search_list_start_index.
    					di.list_index = cur_list.length;
    					capture_dic_name_index.add(di);
		 			}	    			 			
	    		}
		 		cur_list= new_cur_list;
	    	}else{
	    		int ps=-1;
	    		for(int i=0; i<cur_list.length; i++){
		 			int [] v = capture_list_ref.get(i);
		 			if(v[2]!=ps){
		 				CaptureDicNameIndex di = new CaptureDicNameIndex();
		 				di.info = null;
		 				di.index = v;
    					di.list_index = i;
		 				capture_dic_name_index.add(di);
	 					ps = v[2];
		 			}
		 		}
	    	}
	    	IWebHttpServer.this.cur_list = cur_list;
	    	// The first row is read again because web search rows may now be appended; with
	    	// results present it is still a capture row.
	    	if(cur_list!=null && cur_list.length>0 && capture_list_ref.size()>0){
	    		first_item_content = cur_list[0];
	    		int[]ddi = capture_list_ref.get(0);
	    		first_book_index = ddi[2];
	    		first_page = ddi[0];
	    		first_offset= ddi[1];	
	    	}
	    	
	    	boolean bTempSingleMode = false;
	    	if(use_multple_list){
	    		int multiMinsize = capture_list_ref.size();
	    		// With fewer results than MultiListMinSize, the multi-page layout is turned off
	    		// for this search only and bTempSingleMode restores it at the end.
	    		if( multiMinsize<EBDicCaptureSettings.MultiListMinSize && list_view_appearance==1){
	    			list_view_appearance = 0;
	    			bTempSingleMode = true;
	    		}   		
	    	}
	    	if( use_multple_list && list_view_appearance==1){
				int vi=0;
				int start_index=0;
				int end_index=-1;
				String[] cs = cur_list;
				// The first page shows only the rows of the first group, up to where the second
				// group starts; with a single group it shows the whole list.
				if(capture_dic_name_index.size()>1)
					end_index = capture_dic_name_index.get(1).list_index;
				if(end_index>=0){
					cs = new String[end_index-start_index];
					for(int i=0; i<end_index-start_index; i++)
						cs[i] = cur_list[i];
				}
		    	Adapter adapter = ((ListView)mViewListGroup.getView(vi)).getAdapter();
	    		// An existing adapter is reused and only its data is replaced, then scrolled to
	    		// the top on a later loop pass once the list has refreshed.
	    		if(adapter!=null && adapter instanceof SearchListAdapter<?>){
	    			((SearchListAdapter<?>)adapter).setObjects(cs);
	    			((SearchListAdapter<?>)adapter).setListIndex(vi);
	    			((SearchListAdapter<?>)adapter).notifyDataSetChanged();
	    			final int _vi = vi;
	        		mhandler.post(new Runnable(){
						@Override
						public void run() {
							((ListView)mViewListGroup.getView(_vi)).setSelection(0);
						}});
	    		}else {
					SearchListAdapter<String> _adapter =  new SearchListAdapter<String>( 
				    		IWebHttpServer.this, 
				        	R.layout.match_list_item, cs, vi).setListIndex(vi).setMainList(true);
		        	_adapter.service=true;
		        	_adapter.capture=true;
    	    		((ListView)mViewListGroup.getView(vi)).setAdapter(_adapter);
	    		}
    		
		    	// There is one page per group, so the page count equals the number of book and web
		    	// search groups.
		    	vi=capture_dic_name_index.size();
		        pageControl.setCount(vi); 
		        mViewListGroup.setScreenMaxCount(vi);       
		        pageControl.generatePageControl(0); 
		    	mViewListGroup.setType(1);
	        	mViewListGroup.resetScreen();
		        refresShowAllList = false;
		        addHistoryWordForChangeList = false;
	    	} else{
	    		pageControl.setCount(1); 
	   	        mViewListGroup.setScreenMaxCount(1);    		
		        pageControl.generatePageControl(0); 
		    	mViewListGroup.setType(0);
		    	mViewListGroup.resetScreen();
		    	if(cur_list!=null){	    	    	
	    			SearchListAdapter<String> _adapter =  new SearchListAdapter<String>( 
	 		    		IWebHttpServer.this, 
	 		        	R.layout.match_list_item, cur_list);
	 	    		_adapter.setMainList(true);
	 	        	_adapter.service=true;
	 	       		mDictListView.setAdapter(_adapter);    			
		    	}else{
		    		mDictListView.setAdapter(null);
		    	}
	        	refresShowAllList = true;
	        	addHistoryWordForChangeList = false;
		    }
	    	if(temp_search_method==5||temp_search_method==6){
	    		addHistoryWordForChangeList=true;
	    	}
			if(cur_list!=null&&cur_list.length>0 && !increment_list){
				mDictListView.setItemChecked(0, true);
			}else{
				// Checking position -1 clears the selection on increments and empty lists.
				mDictListView.setItemChecked(-1, true);
			}
		     
			// The full-screen list clears history for a fresh non-increment search with results
			// unless flag is 1.
			if(use_full_capture_screen_list && flag!=1 && !increment_list){
				if(capture_list_ref.size()>0)
					history.clear(true);
			}
			
	        if(use_viewpager){
	        	if(increment_list){
	        		swapWebView(0, view_pager_cur_pos);
	        	}
	        	int pager_size=1;
				// Swipe gesture mode 1 gives one pager page per group and mode 2 one per list row;
				// any other value keeps a single page.
				if(EBDicCaptureSettings.context_swipe_gesture==1)
					pager_size=capture_dic_name_index.size();
				else if(EBDicCaptureSettings.context_swipe_gesture==2)
					if(cur_list!=null)
						pager_size= cur_list.length;
	        	setupViewPager(pager_size);
	        	if(!increment_list)
	        		setContentRequestFocus();
	        }else if(use_indicator){
	        	setupIndicators(increment_list?-1:0, capture_dic_name_index.size());
	        }
	    	if(!show_webview_first && !increment_list){
	    		if(capture_list_ref.size()>0){
	                int [] first_value = capture_list_ref.get(0);
	                if(first_value[2]!=-1&&EBDic.merge_non_epwing_dics_list==0){
		                	history.add(first_value[0],first_value[1],first_value[2], cur_list[0]);
		            		cur_book_index = first_value[2];
		            		cur_page = first_value[0];
		            		cur_offset = first_value[1];
		            		cur_word = cur_list[0];	
		            		cur_keyword = mKeywordEdit.getText().toString().trim();
		            		cur_from_note=false;
		            		add_track_search_item_click(cur_word);
	                } 
	            }else{
	            	clearCurrentWordInfo();
		        	search_result = getString(R.string.title_not_found);
	            }
	        	if(cur_book_index!=-1)
	        		search_result = EBDic.tnw_dic_replace_phonetic(cur_book_index, search_result, cur_word);
	        	if(EBDic.merge_non_epwing_dics_list!=0 && search_method!= 4 && capture_list_ref.size()>0){
	        		addBtn.setVisibility(View.VISIBLE);
	        		anchor_stack_list.clear();
	        		if(first_book_index!=-1){
	        			goCaptureWindowPosition(first_page, first_offset, first_book_index, cur_word, null, "", null);
	        		}else if(first_page==-3 && first_item_content!=null){
	        			goSearchWord(first_item_content, true);
	        		}
	        		
	        	}else{
	        		anchor_stack_list.clear();
	        		addBtn.setVisibility(View.VISIBLE);
	            	go_capture_position_label=cur_word;
	            	EBDic.showHtmlContent(EBDic.EmphasizeSearchWord(EBDic.autoLinkSearchWord(search_result, cur_book_index), 
	            		mKeywordEdit.getText().toString().trim(), KEYWORD_COLOR, search_method, 1, cur_book_index), 
	            	    mDictContentView, 
	            		IWebHttpServer.this, "", 0, 1,
	            		cur_book_index, cur_page,0);
	            }
	    	}
			// Restores the multi-page layout that was switched off for a short result list.
			if(bTempSingleMode) list_view_appearance=1;
			synchronized(syncSearchObj){
	    		if(search_thread_count>1) syncSearchObj.notify();
	    		search_thread_count--;
	    		if(search_thread_count<=0){
	    			mhandler.removeCallbacks(delaySetCaptureMessageRunnable);
	    			mProgressbar.setVisibility(View.GONE);
	    			mListProgressbar.setVisibility(View.GONE);
	    		}
	    	}
			// postRun is posted to the handler rather than run directly, so it runs only after
			// this update and the thread count release have finished.
			if(searchwordInfo!=null && searchwordInfo.postRun!=null)
  				mhandler.post(new Runnable(){
					@Override
					public void run() {
						searchwordInfo.postRun.run();						
					}});
		}
		// The single dictionary list gets the word list listeners; multiple lists are handled elsewhere
		void initClickListener()
		{
			// When use_multple_list is set, this method leaves mDictListView's listeners
			// untouched, so any listeners set on it before stay in place.
			if (!use_multple_list)
			{
				// A tap and a long press are handled by two separate listeners, and both are set
				// together so the single list answers both gestures.
				mDictListView.setOnItemClickListener(wordlistListerner);

				mDictListView.setOnItemLongClickListener(wordlistLongClickListerner);
			}
		}
    }

    ;


    abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
        Drawable drawable;
        int fuzz = 10;
        final int DRAWABLE_LEFT = 0;
        final int DRAWABLE_TOP = 1;
        final int DRAWABLE_RIGHT = 2;
        final int DRAWABLE_BOTTOM = 3;

        public RightDrawableOnTouchListener(TextView view) {
            fuzz = dp2px(4);
            final Drawable[] drawables = view.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right, bottom in that order, which the
            // DRAWABLE_ indexes match.
            if (drawables != null && drawables.length == 4)
                this.drawable = drawables[DRAWABLE_RIGHT];

            gestureDetector = new GestureDetector(
                    new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public void onLongPress(MotionEvent event) {

                            mVibrator.vibrate(vibrate_duration);
                            // The vibration happens on every long press, but the related-word
                            // search runs only when a WordNet database or a Hunspell instance is
                            // available.
                            if (WordNet.useWordnetDB() || EBDic.mHunspell != null)
                                searchRelativeWords();
                        }

                        @Override
                        public boolean onDown(MotionEvent event) {
                            // Returning true on down keeps the detector receiving the rest of the
                            // gesture; without it long press and tap up are never reported.
                            return true;
                        }

                        @Override
                        public boolean onSingleTapUp(MotionEvent e) {

                            return onDrawableTouch(e);
                        }
                    });
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // The drawable is read without a null check, so a view lacking a right compound
            // drawable makes every touch throw here.
            Rect bounds = drawable.getBounds();

            // only touches on the right drawable go to the gesture detector
            if (event.getRawX() >= (v.getRight()
                    - bounds.width() - fuzz)) {

                // Every action falls to the default branch, so all events inside the zone reach
                // the gesture detector.
                switch (event.getAction()) {

                    default:
                        return gestureDetector.onTouchEvent(event);
                }
            } else {
                // Returning false leaves touches outside the icon to the view's normal handling.
                return false;
            }
        }

        private GestureDetector gestureDetector;
        ;

        public abstract boolean onDrawableTouch(final MotionEvent event);

    }


    ;

    class SearchWordInfo
    {
        Runnable postRun=null;
        public SearchWordInfo()
        {
            postRun=null;
        }
        /**
         * postRun may be null; the no-argument constructor sets it so.
         */
        public SearchWordInfo(Runnable run)
        {
            postRun=run;
        }
    }
    ;



    String thread_capture_search_word=null;
}
