package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling row of tabs, one per page title of a PagerAdapter: either the adapter of a ViewPager
 * or one given alone with setPageAdapter. Pressing a tab selects that page; the selected tab is
 * highlighted and scrolled into view.
 */
public class TabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	public interface OnTabSelectedListener {
		void onTabSelected(int position);
	}

	private final LinearLayout mTabLayout;
	private ViewPager mViewPager;
	private PagerAdapter mPageAdapter;
	private ViewPager.OnPageChangeListener mListener;
	private OnTabSelectedListener mTabSelectedListener;
	private View.OnLongClickListener mTabLongClickListener;
	private int mSelectedTabIndex = 0;
	private boolean mCapture = false;
	private int mFontSize = 0;
	// 1 stands for the default theme: black text on white.
	private int mBackgroundColor = 1;
	private int mFontColor = 1;

	private final OnClickListener mTabClickListener = new OnClickListener() {
		public void onClick(View view) {
			int index = (Integer) view.getTag();
			setCurrentTabItem(index);
			if (mViewPager != null)
				mViewPager.setCurrentItem(index);
			else if (mListener != null)
				mListener.onPageSelected(index);
			if (mTabSelectedListener != null)
				mTabSelectedListener.onTabSelected(index);
		}
	};

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager view) {
		setViewPager(view, true);
	}

	/**
	 * Shows the pager's pages. With listen false the indicator does not follow the pager itself;
	 * the caller moves it with setCurrentTabItem.
	 */
	public void setViewPager(ViewPager view, boolean listen) {
		if (mViewPager != null)
			mViewPager.removeOnPageChangeListener(this);
		mViewPager = view;
		if (view != null) {
			if (listen)
				view.addOnPageChangeListener(this);
			mPageAdapter = view.getAdapter();
			notifyDataSetChanged(true);
		}
	}

	/** Shows the titles of an adapter that no pager uses. */
	public void setPageAdapter(PagerAdapter adapter) {
		mPageAdapter = adapter;
		notifyDataSetChanged(true);
	}

	/**
	 * Rebuilds the tabs from the adapter; with selectCurrent the pager's current page is selected,
	 * otherwise the selected tab stays.
	 */
	public void notifyDataSetChanged(boolean selectCurrent) {
		mTabLayout.removeAllViews();
		int count = mPageAdapter == null ? 0 : mPageAdapter.getCount();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mCapture ? 6 : 12,
				getResources().getDisplayMetrics());
		for (int i = 0; i < count; i++) {
			CharSequence title = mPageAdapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, padding / 3, padding, padding / 3);
			if (mFontSize > 0)
				tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
			tab.setTag(i);
			tab.setOnClickListener(mTabClickListener);
			if (mTabLongClickListener != null)
				tab.setOnLongClickListener(mTabLongClickListener);
			mTabLayout.addView(tab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		if (selectCurrent && mViewPager != null)
			mSelectedTabIndex = mViewPager.getCurrentItem();
		setCurrentTabItem(Math.max(0, Math.min(mSelectedTabIndex, count - 1)));
		requestLayout();
	}

	/** Highlights tab index and scrolls it into view; the pager is not moved. */
	public void setCurrentTabItem(int index) {
		mSelectedTabIndex = index;
		int bg = mBackgroundColor == 1 ? Color.WHITE : mBackgroundColor;
		int fg = mFontColor == 1 ? Color.BLACK : mFontColor;
		setBackgroundColor(bg);
		for (int i = 0; i < mTabLayout.getChildCount(); i++) {
			TextView tab = (TextView) mTabLayout.getChildAt(i);
			boolean selected = i == index;
			tab.setSelected(selected);
			tab.setTextColor(fg);
			tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
			tab.setBackgroundColor(selected ? (fg & 0x00FFFFFF) | 0x33000000 : Color.TRANSPARENT);
		}
		final View tab = mTabLayout.getChildAt(index);
		if (tab != null) {
			post(new Runnable() {
				public void run() {
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}

	public void setCapture(boolean capture) {
		mCapture = capture;
	}

	/** Colours as the app's theme values: 1 is the default. */
	public void setTheme(int backgroundColor, int fontColor) {
		mBackgroundColor = backgroundColor;
		mFontColor = fontColor;
		setCurrentTabItem(mSelectedTabIndex);
	}

	/** Tab text size in px. */
	public void setFontSize(int size) {
		mFontSize = size;
		for (int i = 0; i < mTabLayout.getChildCount(); i++)
			((TextView) mTabLayout.getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		mTabSelectedListener = listener;
	}

	public void setOnTabLongClickListener(View.OnLongClickListener listener) {
		mTabLongClickListener = listener;
		for (int i = 0; i < mTabLayout.getChildCount(); i++)
			mTabLayout.getChildAt(i).setOnLongClickListener(listener);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null)
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		setCurrentTabItem(position);
		if (mListener != null)
			mListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null)
			mListener.onPageScrollStateChanged(state);
	}
}
