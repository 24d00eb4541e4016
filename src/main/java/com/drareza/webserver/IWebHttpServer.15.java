package com.drareza.webserver;
import android.app.Service;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.easymorse.scroll.MyViewGroup;
import com.easymorse.scroll.PageControlView;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicCaptureSettings;
import com.drareza.ebdic.EBDicMoreSettings;
import com.drareza.ebdic.R;
import com.viewpagerindicator.TabPageIndicator;
import java.util.ArrayList;
import java.util.List;

/**
 * Floating capture window service; the static fields below outlive any single instance and keep
 * list and toolbar state between uses.
 */
public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener,  MyViewGroup.ScrollToScreenCallback,AudioManager.OnAudioFocusChangeListener{


	public static boolean send_show_row_id_level_up = false;
	public static boolean cur_from_note = false;
	public static boolean use_full_capture_screen_list = false;
	
	
	String[] cur_list = null;

	
	SharedPreferences pre;
	DbPreferenceAdapter mDbPreferenceHelper = null;
	private LinearLayout mCaptureWindowLayout;
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mWindowParams_now;
	
	
	public static int list_view_appearance = 0;
	public static int ScrollView_yPos = -1;
	public static int ScrollView_xPos = -1;

    TabPageIndicator mPageIndicator;
	private RelativeLayout mListRelativeContent;
	private LinearLayout relativeContentContain;
	private ImageView webBackwardBtn;
	


	ListView[] mWordListViews;

	private ListView mDictListView;
	Handler mhandler;
	boolean isCaptureViewNote = false;

	public ArrayList<CaptureDicNameIndex> capture_dic_name_index = null;
	Runnable showAllRunnable; 
	AdapterView.OnItemClickListener wordlistListerner;
	AdapterView.OnItemLongClickListener wordlistLongClickListerner;
	Object[][] toolbar_search_map_array;
	Object[][] toolbar_notebook_map_array;
	
	static List<Integer> search_tool_bar_button = new ArrayList<Integer>();
	static List<Integer> search_tool_bar_long_click_button = new ArrayList<Integer>();
	static List<Integer> notebook_tool_bar_button = new ArrayList<Integer>();
	static List<Integer> notebook_tool_bar_long_click_button = new ArrayList<Integer>();
	
	static List<Integer> search_rtool_bar_button = new ArrayList<Integer>();
	static List<Integer> search_rtool_bar_long_click_button = new ArrayList<Integer>();
	static List<Integer> notebook_rtool_bar_button = new ArrayList<Integer>();
	static List<Integer> notebook_rtool_bar_long_click_button = new ArrayList<Integer>();
	
	private LinearLayout[] mToolBar;
	private LinearLayout[] mRToolBar;
	boolean use_multple_list = false;
	MyViewGroup.OnItemDoubleTapListener doubleTapListListener;
	MyViewGroup.OnGotoCurrentIndexListener gotoCurrentIndexPage;
	MyViewGroup.OnDownListener listDownListener;
	MyViewGroup.OnScrollToRightListener scrollToRightListener;
	PageControlView.OnPageChangeListener pageControlPageChangeListener;
	MyViewGroup.OnPageChangeListener myViewGroupPageChangeListener;
	MyViewGroup.OnScrollListener scrollListListener;
	MyViewGroup.OnSingleTapListener singleTapListener;
	ImageView listRightarrow;
	private View mLineView5;
	
	String[] track_search_item_click;
	
	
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
		}
			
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
	 * One dictionary's range in the combined list: list_index is the row where its entries start.
	 */
	class CaptureDicNameIndex {
		 int list_index;
		 String[] info;
		 int[] index;
	}
	
	
	
	private PageControlView pageControl;
	MyViewGroup mViewListGroup;
	int dictionary_count;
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
	
	
	
	
}
