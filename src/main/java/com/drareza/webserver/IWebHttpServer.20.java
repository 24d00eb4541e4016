package com.drareza.webserver;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback,
        AudioManager.OnAudioFocusChangeListener {
    static public int fontSize = 16;
    static public int BackgroundColor = 1;

    static private boolean bHasAddedView = false;
    static public int cur_page = -1;
    static public DisplayMetrics mMetrics = new DisplayMetrics();
    static public boolean use_small_small_capture_icon = false;//小型的capture效果.
    static public int current_use_dics_index_capture;
    static public boolean use_separate_capture_order = false;
    static public String dic_order_name_capture;
    static public int current_dics_start_index;//记录顺序开始的位置,计算编号就加这些.

    MyViewGroup mViewListGroup;

    boolean bIntEB = false;//eb是否初始化完毕
    private LinearLayout mCaptureWindowLayout;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;//其实也就是capture window的前一次正常状态的参数
    private WindowManager.LayoutParams mWindowParams2;
    private WindowManager.LayoutParams mWindowParams_now;
    private int minWindowHeight;
    private ImageButton mWindowCloseBtn;
    private ImageButton mWindowResizeBtn;
    private ImageButton mWindowMoveBtn;
    private ImageButton mWindowSchBtn;//search
    private EditText mKeywordEdit;
    private RelativeLayout mListRelativeContent;//listcontent
    private LinearLayout mParentViewLayout;//top content
    private RelativeLayout relativeContent;//content
    private View mLineView2;
    private View mLineView5;
    private CaptureWebView mDictContentView;
    private ListView mDictListView;
    private int mWinStatus;// 窗口显示状态 0=平常初始态 1=便携态
    private int mScreenWidth;
    private int mScreenHeight;
    private boolean mWinSmallest;
    private boolean lastWinStateSmallest;

    String web_search_title;
    String search_word_title;

    Object thread_start_obj;
    boolean capture_thread_start = false;//捕获线程正在工作
    Thread thread_search_capture = null;

    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
    boolean refresShowAllList;
    boolean delay_refresh_list;
    Runnable showAllRunnable;

    int CAPTURE_MIN_HEIGHT;
    int CAPTURE_SMALLEST_HEIGHT;
    int CAPTURE_SMALLEST_WIDTH;
    int CAPTURE_MORE_SMALLEST_WIDTH;
    int CAPTURE_MORE_MIN_HEIGHT;

    boolean bMaxWindowsStatus;
    boolean prevent_capture_smalles_pos = false;//防止小态时在屏幕底部的现象

    Dialog mSearchDicsDialog;
    Dialog mDictionarySelectionDialog;
    boolean user_scalable;
    int dictionary_count;
    String[] search_dicNames;

    class CaptureDicNameIndex {
        int index[];
        String info[];
        int list_index;
    }

    public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
        Runnable execute = null;
        boolean closeDialog = true;//点击后是否关闭dialog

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
                    if (execute != null)
                        execute.run();
                    if (closeDialog)
                        dialog.dismiss();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    dialog.dismiss();
                    // Cancel also clears the file dialog reference, whichever dialog the handler
                    // is attached to.
                    m_dbFileDialog = null;
                    break;
            }
        }
    }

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
}
