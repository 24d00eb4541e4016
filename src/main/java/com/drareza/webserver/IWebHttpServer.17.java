package com.drareza.webserver;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.easymorse.scroll.MyViewGroup;
import com.easymorse.scroll.PageControlView;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicAppWidgetSettings;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.R;
import com.viewpagerindicator.TabPageIndicator;

// 辞書の画面表示用サービス
public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {

	SharedPreferences pre;
	public static boolean use_full_capture_screen_list = false;

	public static boolean capture_thumbpin_attach = false;

	public static boolean use_tool_bar = true;
	public static boolean use_small_small_capture_icon;
	public static boolean use_small_top_heigh_capture;
	int CAPTURE_MIN_HEIGHT;
	int CAPTURE_SMALLEST_WIDTH;

	private LinearLayout mCaptureWindowLayout;
	private RelativeLayout mCaptureListContent;
	private ImageButton mWindowCloseBtn;
	private ImageButton mWindowMoveBtn;
	private ImageButton mWindowSchBtn;
	private EditText mKeywordEdit;
	private LinearLayout mParentViewLayout;
	private View mLineView0;
	private View mLineView1;
	private View mLineView2;
	private View mLineView3;
	private View mLineView4;
	private View mLineView5;
	private LinearLayout relativeContentContain;
	public static int fontSize = 16;
	private RelativeLayout relativeContent;
	public static int cur_page = -1;
	LinearLayout rightCaptureTool;
	LinearLayout capture_list_content;

	private PageControlView pageControl;
	MyViewGroup mViewListGroup;

	private RelativeLayout mProgressbar, mListProgressbar, mListRelativeContent;
	private ImageButton mWindowSettings;
	private ImageButton mWindowThumbpin;
	ImageView rightarrow;

	ImageView listRightarrow;
	private ImageView addBtn;
	private ImageView tagBtn;
	private ImageView tag_next;
	private ImageView next_dics;
	private ImageView webBackwardBtn;
	private ImageView mDividerSchBtn;
	private ImageView mDividerSettings;
	private ImageView mDividerThumbpin;
	private ImageButton mWindowResizeBtn;
	private ImageView mDividerResizeBtn;
	private ViewPager contentViewpager;
	TabPageIndicator mPageIndicator;
	private CaptureWebView mDictContentView;

	private ListView mDictListView;

	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams, mWindowParams2;
	private WindowManager.LayoutParams mWindowParams_now;
	int mWindowsFlagEdit;
	int mWindowsFlagNoEdit;

	private int mWinStatus;
	private int mScreenWidth;
	private int mScreenHeight;

	private int mWindow_Default_X;
	private int mWindow_Default_Y;
	private int mTouchStartX;
	private int mTouchStartY;
	private int mTouchEndX;
	private int mTouchEndY;
	private int mStatusBarHeight;
	private int minWindowHeight;
	private boolean mWinSmallest;
	private boolean lastWinStateSmallest;
	private MyClipboardManager mClipboardManager;
	private String mClipboardText;
	public String cur_test_mode_keyword;
	Vibrator mVibrator;

	Handler mhandler;

	boolean use_hor_capture = false;
	boolean use_multple_list = false;
	public boolean use_viewpager;
	TabPageIndicator.OnTabSelectedListener pageIndicatorTabListener;
	View.OnLongClickListener pageIndicatorTabLongClickListener;
	View.OnKeyListener closeWindowKeyListener;
	boolean use_back_key;
	boolean bMaxWindowsStatus;
	boolean prevent_capture_smalles_pos;
	final GestureDetector listViewGestureDector;
	LinearLayout note_edit_dialog;
	private boolean isCaptureFocus;
	private boolean capture_detect_foucus;
	private long CAPTURE_DETECT_FOCUS_TIME;
	boolean trigger_text_watcher;
	private final TextWatcher mTextWatcher;
	final GestureDetector webViewGestureDector;
	private long current_appWidget_row_id;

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
	
}
