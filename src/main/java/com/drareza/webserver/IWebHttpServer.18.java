package com.drareza.webserver;
import android.app.Service;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.R;
import java.util.List;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private WindowManager.LayoutParams mWindowParams2;
    private WindowManager.LayoutParams mWindowParams_now;
    private LinearLayout mCaptureWindowLayout;

    private CaptureWebView mDictContentView;
    private RelativeLayout mProgressbar;
    private EditText mKeywordEdit;
    private ListView mDictListView;
    private ImageButton mWindowResizeBtn;
    private ImageButton mWindowMoveBtn;
    private ImageButton mWindowSchBtn;
    private ImageButton mWindowSettings;
    private ImageButton mWindowThumbpin;
    private ImageView mDividerSchBtn;
    private ImageView mDividerSettings;
    private ImageView mDividerThumbpin;
    private ImageView mDividerResizeBtn;
    private View mLineView2;
    private View mLineView5;

    private boolean mWinSmallest;
    private int mWinStatus;

    public static int cur_page = -1;
    public static String web_search_url = "";
    public static DisplayMetrics mMetrics = new DisplayMetrics();
    private int mScreenWidth;
    private int mScreenHeight;
    private int mTouchStartX;
    private int mTouchStartY;
    private int mTouchEndX;
    private int mTouchEndY;
    private int mStatusBarHeight;
    private int minWindowHeight;

    private String orig_web_search_url;
    boolean isCaptureViewNote;

    private RelativeLayout relativeContent;
    private ImageView tag_next;
    private ImageView next_dics;

    AdapterView.OnItemClickListener wordlistListerner;

    MyViewGroup mViewListGroup;

    public static boolean use_full_capture_screen_list = false;
    public static int capture_top_buttons_flag = 9;

    public static boolean capture_thumbpin_attach = false;
    ImageView rightarrow;
    private ImageView addBtn;
    private ImageView tagBtn;
    private ImageView webBackwardBtn;
    Vibrator mVibrator;
    int vibrate_duration;

    private TextToSpeech tts;
    private MediaPlayer mp;

    public static boolean use_small_small_capture_icon = false;
    boolean isToolBarLongClickSettings;

    boolean use_multple_list;

    boolean bShowloadding;

    boolean use_edit_right_clear;
    boolean use_back_key;
    History history;
    public List<Integer> anchor_stack_list;
    boolean gesture_mode;
    View gesture_top_left;
    View gesture_top_right;
    View gesture_bottom_left;
    View gesture_bottom_right;
    RelativeLayout gestureLayout;
    int CAPTURE_SMALLEST_WIDTH;
    int CAPTURE_MORE_SMALLEST_WIDTH;
    boolean bMaxWindowsStatus;

    final GestureDetector moveBtnGestureDector;
    boolean trigger_text_watcher;
    boolean go_first_web_page;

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
}
