package com.drareza.webserver;
import android.app.Service;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.easymorse.scroll.MyViewGroup;
import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.drareza.ebdic.CaptureWebView;
import com.drareza.ebdic.DbPreferenceAdapter;
import com.drareza.ebdic.EBDic;
import com.drareza.ebdic.EBDicSettings;
import com.drareza.ebdic.EBLog;
import com.drareza.ebdic.R;
import com.drareza.ebdic.ShapeBuilder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IWebHttpServer extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, TextToSpeech.OnInitListener, MyViewGroup.ScrollToScreenCallback, AudioManager.OnAudioFocusChangeListener {
	// for toolbar
	public static DisplayMetrics mMetrics = new DisplayMetrics();

	static List<Integer> search_rtool_bar_button = new ArrayList<Integer>();
	static List<Integer> notebook_rtool_bar_button = new ArrayList<Integer>();

	public static int TOOLBAR_RBUTTON_HEIGHT = 30;
	DbPreferenceAdapter mDbPreferenceHelper = null;

	private WindowManager mWindowManager;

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

	Handler mhandler;
	boolean isCaptureViewNote;
	String tool_bar_search_default;
	String tool_bar_notebook_default;
	private RelativeLayout relativeContent;
	private ViewPager contentViewpager;
	private ImageView tag_next;
	private ImageView next_dics;
	private CaptureWebView mDictContentView;
	private LinearLayout[] mToolBar;
	private LinearLayout[] mRToolBar;
	boolean ToolbarTransparent;
	boolean RToolbarTransparent;
	int toolbar_transparent_value;
	int rtoolbar_transparent_value;
	Runnable toolbarFadeRunnable;
	int fadeout_toolbar_time;
	int RTOOL_DIVIDER;
	List<ToolBarButton>[] main_toolbar_list;
	List<ToolBarButton>[] main_rtoolbar_list;

	boolean isToolBarLongClickSettings;

	public boolean use_viewpager;
	boolean gesture_mode;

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
}
