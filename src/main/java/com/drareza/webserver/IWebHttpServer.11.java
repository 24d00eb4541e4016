package com.drareza.webserver;
import android.app.Service;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.R;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IWebHttpServer extends Service implements 
    MediaPlayer.OnCompletionListener, 
    MediaPlayer.OnErrorListener,
    TextToSpeech.OnInitListener,
    MyViewGroup.ScrollToScreenCallback,
    AudioManager.OnAudioFocusChangeListener
{
    SharedPreferences pre;
    MyViewGroup mViewListGroup;

    class CaptureDicNameIndex{
        int list_index;
        String[] info;
        int[] index;
    }
    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;
    boolean use_hor_capture;
    boolean useFixedHeighCapture;
    public static boolean use_small_top_heigh_capture = false;
    boolean bFullCaptureScreenList;

    private LinearLayout[] mToolBar;
    private LinearLayout[] mRToolBar;
    boolean ToolbarTransparent;
    boolean RToolbarTransparent;
    boolean isToolBarLongClickSettings;
    public boolean use_viewpager;
    boolean gesture_mode;
    int CAPTURE_MIN_HEIGHT;
    int CAPTURE_SMALLEST_WIDTH;
    boolean bMaxWindowsStatus;
    boolean prevent_capture_smalles_pos;
    private boolean capture_detect_foucus;
    int dictionary_count;

    static List<Integer> search_tool_bar_button = new ArrayList<Integer>();			//search
    static List<Integer> notebook_tool_bar_button = new ArrayList<Integer>();			//notebook
    public static int cur_page = -1;
    public static int cur_book_index = -1;

    public static int ListfontSize = 20;
    private static boolean bHasAddedView = false;
    public static DisplayMetrics mMetrics = new DisplayMetrics();
    public static boolean use_full_capture_screen_list = false;
    String[] cur_list;
    boolean isCaptureViewNote;

    ArrayList<int[]> capture_list_ref;

    private LinearLayout mCaptureWindowLayout;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mWindowParams;
    private WindowManager.LayoutParams mWindowParams2;
    private WindowManager.LayoutParams mWindowParams_now;
    private int minWindowHeight;
    private String mClipboardText;
    private ImageButton mWindowResizeBtn;
    private ImageButton mWindowMoveBtn;
    private RelativeLayout mListRelativeContent;
    private LinearLayout mParentViewLayout;
    private LinearLayout relativeContentContain;
    private RelativeLayout relativeContent;
    private View mLineView2;
    private View mLineView5;
    ImageView listRightarrow;
    LinearLayout capture_list_content;
    private ImageView webBackwardBtn;
    private CaptureWebView mDictContentView;
    private ListView mDictListView;
    private int mWinStatus;
    private int mScreenWidth;
    private int mScreenHeight;
    private int mWindow_Default_X;
    private int mWindow_Default_Y;
    private boolean mWinSmallest;
    private boolean lastWinStateSmallest;


    //======================================================================
    class SearchWordInfo {
        Runnable postRun = null;
        public SearchWordInfo() {
            postRun = null;
        }
        public SearchWordInfo(Runnable _postRun) {
            postRun = _postRun;
        }
    }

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
}
