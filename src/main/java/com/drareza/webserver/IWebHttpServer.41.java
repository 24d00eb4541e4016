package com.drareza.webserver;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.easymorse.scroll.MyViewGroup;
import com.drareza.ebdic.DicOrder;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import java.util.ArrayList;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        TextToSpeech.OnInitListener,
        MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
    private static boolean bAddClipChangedListener = false;
    private Object ClipChangedListener; // ClipboardManager.OnPrimaryClipChangedListener

    public static boolean use_separate_capture_order = false;
    public static String dic_order_name_capture = null;
    public static int current_use_dics_index_capture;
    public static int current_dics_start_index;

    public interface OnEBDicToolBarListener {
        public boolean run(boolean isLeftToolbar, View v);
    }

    public static int cur_book_index = -1;
    public static int cur_page = -1;
    public static int cur_offset = -1;

    public static int WEBVIEW_PAGER_NUM = 3;

    public static int ScrollView_yPos = -1;

    MyViewGroup mViewListGroup;
    SharedPreferences pre;
    public ArrayList<CaptureDicNameIndex> capture_dic_name_index;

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

    public interface OnEBDicGestureListener {
        public boolean run(int type, int old_scale_percentage);
    }

    public static boolean ui_search_dics_change = false;
    Dialog mSearchDicsDialog;
    boolean use_always_history = false;
    boolean isCaptureViewNote = false;

    String[] search_dicNames;

    Object thread_start_obj;
    Thread thread_search_capture;
    boolean capture_thread_start = false;

    private class ListViewTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            return mViewListGroup.onTouchEvent(event, v);
        }
    }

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

    interface OptionsDialogRunnable {
        void run(int which);
    }

    public interface OnGetIgnoreValue {
        int getIgnoreValue(Cursor cr, int index);

        String getItemString(Cursor cr, int index);
    }
}
