/*
 * A popup dialog, opened over an EBDic activity and laid out under its search bar, with two icon
 * grids. The first grid shows the static mMethodStrings with mPics. The second shows mAppStrings
 * with mPics2, which onStart rebuilds each time by filtering mAllAppStrings against feature flags
 * and history state. A short click on either grid, or a long click on the first, dismisses the
 * dialog and passes the item's position to the matching listener. The edit icon opens the
 * activity's settings. The static string tables must be assigned before the dialog starts.
 */
package com.drareza.ebdic;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class CorpusSelectionDialog extends Dialog {
    private static final String TAG = "QSB.SelectSearchSourceDialog";
    private static final boolean DBG = false;
    /**
     * The constructor's context is cast to EBDic, so any other context type fails with
     * ClassCastException.
     */
    private EBDic mEBDic = null;
    private OnCorpusSelectedListener mListener;
    private OnCorpusSelectedListener mLongListener;
    /**
     * Receives positions in the filtered mAppStrings, not in mAllAppStrings, so the same position
     * can mean a different action when entries are hidden.
     */
    private OnCorpusSelectedListener mListener2;
    private OnCorpusSelectedListener mListener3;
    private CorporaAdapter mAdapter;
    private GridView mCorpusGrid;
    private GridView mCorpusGrid2;
    private ImageView mEditItems;
    private ImageView mDicItems;

    public static int[] mAllPics = {
            R.drawable.search_method_word,
            R.drawable.search_method_endword,
            R.drawable.search_method_exact,
            R.drawable.search_method_cross,
    };

    public static int[] mAllPics3 = {
            R.drawable.search_method_word,
            R.drawable.search_method_endword,
            R.drawable.search_method_exact,
            R.drawable.search_method_cross,
            R.drawable.search_method_all,
    };

    /**
     * Parallel by index to mAllAppStrings. onStart copies mAllPics2[i] together with
     * mAllAppStrings[i], so mAllAppStrings must not be longer than this array.
     */
    public static final int[] mAllPics2 = {
            R.drawable.search_dictionary,
            R.drawable.corpus_item_multi_search,
            R.drawable.corpus_item_menu,
            R.drawable.corpus_item_backward,
            R.drawable.corpus_item_forward
    };

    /**
     * Paired with mMethodStrings for the first grid. getView indexes it by each label position, so
     * it needs at least as many entries as that list.
     */
    public static int[] mPics;
    public static int[] mPics2;

    public CorpusSelectionDialog(Context context) {
        super(context, R.style.Theme_SelectSearchSource);
        mEBDic = (EBDic) context;
    }

    public void setOnCorpusSelectedListener(OnCorpusSelectedListener listener) {
        mListener = listener;
    }

    public void setOnCorpusLongSelectedListener(OnCorpusSelectedListener listener) {
        mLongListener = listener;
    }

    public void setOnCorpusSelectedListener2(OnCorpusSelectedListener listener) {
        mListener2 = listener;
    }

    /**
     * Only the first grid gets a long-click listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.corpus_selection_dialog);
        mCorpusGrid = (GridView) findViewById(R.id.corpus_grid);
        mCorpusGrid2 = (GridView) findViewById(R.id.corpus_grid2);

        mCorpusGrid.setOnItemClickListener(new CorpusClickListener());
        mCorpusGrid.setOnItemLongClickListener(new CorpusLongClickListener());

        mCorpusGrid2.setOnItemClickListener(new CorpusClickListener2());
        mCorpusGrid.setFocusable(true);

        mEditItems = (ImageView) findViewById(R.id.corpus_edit_items);
        mEditItems.setOnClickListener(new CorpusEditListener());
    }

    /**
     * The window is full width and anchored top-left. Its y offset is the search bar's measured
     * height plus 5dp minus the action bar height. For example, with a bar of 120px, 5dp at
     * density 2 (10px) and an action bar of 112px, the offset is 18px.
     */
    void adjustWindowPosition() {
        // Get the layout params of the theme's window.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

        // Put the popup below the search bar
        LinearLayout searchbar = (LinearLayout) getOwnerActivity().findViewById(R.id.LinearLayout01);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        // measure(0, 0) passes an UNSPECIFIED spec, so the bar reports the height it wants even if
        // it has not been laid out yet.
        searchbar.measure(0, 0);
        int top = 0;
        EBDic ebdic = (EBDic)getOwnerActivity();
        if((android.os.Build.VERSION.SDK_INT >= 11)) {
            TypedValue tv = new TypedValue();
            if (ebdic.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                top = TypedValue.complexToDimensionPixelSize(tv.data, ebdic.getResources().getDisplayMetrics());
            }
            // If the title is shown in the current mode (full content or main screen), nothing is
            // subtracted, so top goes back to 0.
            if( EBDic.fullConent){
                if( (EBDic.fullScreenBarFlag & ActionBar.DISPLAY_SHOW_TITLE) !=0)
                    top=0;
            }
            else
                if( (EBDic.mainScreenBarFlag & ActionBar.DISPLAY_SHOW_TITLE) != 0)
                    top=0;
        }
        lp.y = searchbar.getMeasuredHeight() + EBDic.dp2px(5,getOwnerActivity()) - top;
        lp.x = 0;
        lp.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
        window.setAttributes(lp);
    }

    /**
     * mAllAppStrings is the full action list and must be non-null before onStart. mAppStrings is
     * rebuilt from it on every start.
     */
    public static String[] mAllAppStrings = null;
    public static String[] mAppStrings = null;
    public static String[] mAllMethodStrings = null;
    public static String[] mMethodStrings = null;

    @Override
    protected void onStart() {
        super.onStart();
        adjustWindowPosition();

        EBDic.StopSearchWord(0);
        // k begins at the full count and drops by one for each label that will be hidden. Every
        // decrement must match exactly one matching label in mAllAppStrings, or the copy loop
        // overruns mAppStrings or leaves nulls at the end. For example, if the list were
        // {"Dictionaries","Multi Search","Menu","Backward","Forward"} with no history in either
        // direction, k would be 5-2=3.
        int k = mAllAppStrings.length;
        boolean bShowImageMenu;
        boolean bShowMenu = EBDic.haveMenuInDics;
        // The image menu counts only in the profession or full-search mode.
        bShowImageMenu = (EBDic.PROFESSION_VERSION || EBDic.use_full_search) && EBDic.haveImageMenuInDics;
        if( !bShowImageMenu && !bShowMenu)
            k--;
        EBDic ebdicActivity = (EBDic)getOwnerActivity();
        boolean show_backward = true;
        boolean show_forward = true;
        boolean show_history = true;
        // History buttons are hidden in full list mode unless full content is showing.
        if( EBDic.bFullListMode && !EBDic.fullConent)
            show_history = false;
        if(!show_history || ebdicActivity.history.showBackward() == false )
        {
            show_backward = false;
            k--;
        }
        if(!show_history || ebdicActivity.history.showForward() == false )
        {
            show_forward = false;
            k--;
        }
        // The empty branch means k is reduced only when multi search is unavailable.
        if((EBDic.PROFESSION_VERSION || EBDic.use_full_search) && EBDic.haveMultiSearchInDics)
            ;
        else
            k--;

        int index = 0;
        mAppStrings = new String[k];
        mPics2 = new int[k];
        for(int i = 0; i < mAllAppStrings.length; i++)
        {
            // These nested tests repeat the decrement conditions above, so each hidden label is
            // skipped exactly once.
            if( ((EBDic.PROFESSION_VERSION || EBDic.use_full_search) && EBDic.haveMultiSearchInDics) || mAllAppStrings[i].compareTo("Multi Search") != 0)
                if( bShowImageMenu || bShowMenu || mAllAppStrings[i].compareTo("Menu") != 0)
                    if( show_backward || mAllAppStrings[i].compareTo("Backward") != 0)
                        if( show_forward || mAllAppStrings[i].compareTo("Forward") != 0) {
                            mAppStrings[index] = mAllAppStrings[i];
                            mPics2[index++] = mAllPics2[i];
                        }

        }

        // If mMethodStrings is null, the first grid keeps no adapter. onStop clears it, so it
        // stays empty.
        if( mMethodStrings!=null)
            mCorpusGrid.setAdapter(new CorporaAdapter(getContext(), mMethodStrings,mPics));
        if( mAppStrings!=null)
            mCorpusGrid2.setAdapter(new CorporaAdapter(getContext(), mAppStrings, mPics2));
        // The column counts of 4 or 5 follow the same mode flags that gate multi search and the
        // image menu.
        if (!EBDic.PROFESSION_VERSION && !EBDic.use_full_search) {
            mCorpusGrid.setNumColumns(4);
            mCorpusGrid2.setNumColumns(4);
        }
        else
        {
            mCorpusGrid.setNumColumns(5);
            mCorpusGrid2.setNumColumns(5);
        }
    }

    @Override
    protected void onStop() {
        // Only the first grid is cleared, and the second grid's adapter is replaced at the next
        // onStart.
        mCorpusGrid.setAdapter(null);
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch-down that none of the dialog's views consumed closes the dialog.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Cancellation applies only to keys the dialog did not handle: up while the edit icon has
        // focus, or any printing key.
        boolean handled = super.onKeyDown(keyCode, event);
        if (!handled) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP
                    && mEditItems.isFocused()) {
                cancel();
                return true;
            } else if (event.isPrintingKey()) {
                cancel();
                return true;
            }
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * Pairs each label in mlist with the icon at the same index in mPicId.
     */
    class CorporaAdapter extends BaseAdapter {
        private static final String TAG = "CorporaAdapter";
        private static final boolean DBG = true;

        CharSequence[] mlist = null;
        int[] mPicId;

        private final Context mContext;
        private LayoutInflater myInflater;

        private CorporaAdapter(Context ctxt, CharSequence[] mlist, int[] corpusId) {
            mContext = ctxt;
            myInflater = LayoutInflater.from(ctxt);
            this.mlist = mlist;
            this.mPicId = corpusId;
        }

        @Override
        public int getCount() {
            return mlist.length;
        }

        @Override
        public CharSequence getItem(int position) {
            return mlist[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            CorpusSelectionDialog.CorporaAdapter.ViewTag viewTag;
            if (convertView == null) {
                convertView = myInflater.inflate(R.layout.corpus_grid_item, null);

                ImageView icon = (ImageView) convertView
                        .findViewById(R.id.source_icon);
                TextView title = (TextView) convertView
                        .findViewById(R.id.source_label);
                viewTag = new CorpusSelectionDialog.CorporaAdapter.ViewTag(icon, title);
                convertView.setTag(viewTag);
            } else {
                viewTag = (CorpusSelectionDialog.CorporaAdapter.ViewTag) convertView.getTag();
            }

            viewTag.icon.setBackgroundResource(mPicId[position]);

            int text_id = R.string.corpus_begin;
            if( mlist[position].equals("Begin"))
                text_id = R.string.corpus_begin;
            else
            if( mlist[position].equals("End"))
                text_id = R.string.corpus_end;
            else
            if( mlist[position].equals("Exact"))
                text_id = R.string.corpus_exact;
            else
            if( mlist[position].equals("Cross"))
                text_id = R.string.corpus_cross;
            else
            if( mlist[position].equals("Dictionaries"))
                text_id = R.string.corpus_dictionaries;
            else
            if( mlist[position].equals("Menu"))
                text_id = R.string.corpus_menu;
            else
            if( mlist[position].equals("Multi Search"))
                text_id = R.string.multi_search;
            else
            if( mlist[position].equals("Backward"))
                text_id = R.string.corpus_backward;
            else
            if( mlist[position].equals("Forward"))
                text_id = R.string.corpus_forward;
            else
            if( mlist[position].equals("Full"))
                text_id = R.string.corpus_full;

            viewTag.title.setText(text_id);

            return convertView;
        }

        class ViewTag {
            public ViewTag(ImageView icon, TextView title) {
                this.icon = icon;
                this.title = title;
            }

            ImageView icon;
            TextView title;
        }
    }

    public interface OnCorpusSelectedListener {
        /**
         * None of the click listeners here read the returned int.
         */
        public int onCorpusSelected(int which);
    }

    private class CorpusClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The dialog is dismissed before the listener runs, so the listener is free to open
            // other UI.
            dismiss();
            if (mListener != null)
                mListener.onCorpusSelected(position);
        }
    }

    private class CorpusLongClickListener implements AdapterView.OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view,
                                int position, long id) {
            dismiss();
            if (mLongListener != null)
                mLongListener.onCorpusSelected(position);
            // Returning true consumes the long press, so the short-click listener does not fire as
            // well.
            return true;
        }
    }

    private class CorpusClickListener2 implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            dismiss();
            if (mListener2 != null)
                mListener2.onCorpusSelected(position);
        }
    }

    private class CorpusEditListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
            // Opens the owning activity's settings screen through the EBDic reference taken in the
            // constructor.
            mEBDic.ShowUISettings();
        }
    }

    private class CorpusDicListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    }
}
