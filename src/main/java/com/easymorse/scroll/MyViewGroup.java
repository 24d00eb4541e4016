package com.easymorse.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Screens side by side, one per child (the capture window's word lists), moved by a horizontal
 * swipe or by the goto methods. Only the first getScreenMaxCount() screens can be reached. type is
 * the caller's mode: 0 for one combined list, otherwise one list per screen.
 */
public class MyViewGroup extends ViewGroup {

	/** Told the new screen index whenever the current screen changes. */
	public interface ScrollToScreenCallback {
		void callback(int currentIndex);
	}

	public interface OnItemDoubleTapListener {
		boolean onDoubleTap(MotionEvent e);
	}

	/** Asked to open the current screen's entry after a goto (type and jumpHit as given). */
	public interface OnGotoCurrentIndexListener {
		void onGotoCurrentIndex(int type, boolean jumpHit);
	}

	public interface OnDownListener {
		void onDown(MotionEvent e);
	}

	/** A swipe asked for a screen right of the last one. */
	public interface OnScrollToRightListener {
		void onScrollToRight();
	}

	public interface OnPageChangeListener {
		void onPageChange(int index);
	}

	public interface OnScrollListener {
		void onScroll(int scrollX);
	}

	public interface OnSingleTapListener {
		boolean onSingleTap(MotionEvent e);
	}

	private static final int SNAP_VELOCITY = 600;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private float mDownX, mDownY, mLastX;
	private boolean mScrolling = false;

	private int mCurScreen = 0;
	private int mScreenMaxCount = 1;
	private int mType = 0;
	private boolean mStopUpdateScreen = false;
	private PageControlView mPageControl;
	private final List<ScrollToScreenCallback> mCallbacks = new ArrayList<ScrollToScreenCallback>();

	private AdapterView.OnItemLongClickListener mItemLongClickListener;
	private AdapterView.OnItemClickListener mItemClickListener;
	private OnItemDoubleTapListener mDoubleTapListener;
	private OnGotoCurrentIndexListener mGotoCurrentIndexListener;
	private OnDownListener mDownListener;
	private OnScrollToRightListener mScrollToRightListener;
	private OnPageChangeListener mPageChangeListener;
	private OnScrollListener mScrollListener;
	private OnSingleTapListener mSingleTapListener;

	public MyViewGroup(Context context) {
		this(context, null);
	}

	public MyViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			public boolean onDown(MotionEvent e) {
				if (mDownListener != null)
					mDownListener.onDown(e);
				return false;
			}

			public boolean onSingleTapConfirmed(MotionEvent e) {
				return mSingleTapListener != null && mSingleTapListener.onSingleTap(e);
			}

			public boolean onDoubleTap(MotionEvent e) {
				return mDoubleTapListener != null && mDoubleTapListener.onDoubleTap(e);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		// Keeps the current screen in view after a resize, unless updates are paused.
		if (!mStopUpdateScreen && mScroller.isFinished())
			scrollTo(mCurScreen * width, 0);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		setItemListeners(child);
	}

	private void setItemListeners(View child) {
		if (child instanceof AdapterView) {
			if (mItemClickListener != null)
				((AdapterView<?>) child).setOnItemClickListener(mItemClickListener);
			if (mItemLongClickListener != null)
				((AdapterView<?>) child).setOnItemLongClickListener(mItemLongClickListener);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Called with every touch on a child list. Returns true while the touch is a horizontal swipe,
	 * so the list leaves it alone.
	 */
	public boolean onTouchEvent(MotionEvent ev, View v) {
		mGestureDetector.onTouchEvent(ev);
		if (mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		float x = ev.getRawX();
		float y = ev.getRawY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished())
				mScroller.abortAnimation();
			mDownX = mLastX = x;
			mDownY = y;
			mScrolling = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mScrolling && Math.abs(x - mDownX) > mTouchSlop && Math.abs(x - mDownX) > Math.abs(y - mDownY)) {
				mScrolling = true;
				// The list stops its own scroll or press for this touch.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				v.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mScrolling) {
				int max = Math.max(0, (mScreenMaxCount - 1) * getWidth());
				int newX = Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - x)));
				scrollTo(newX, 0);
				if (mScrollListener != null)
					mScrollListener.onScroll(newX);
			}
			mLastX = x;
			return mScrolling;
		default:
			boolean scrolled = mScrolling;
			if (mScrolling) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float vx = mVelocityTracker.getXVelocity();
				if (vx > SNAP_VELOCITY && mCurScreen > 0) {
					gotoLeftScreen();
				} else if (vx < -SNAP_VELOCITY && mCurScreen < mScreenMaxCount - 1) {
					gotoRightScreen();
				} else {
					if (vx < -SNAP_VELOCITY && mScrollToRightListener != null)
						mScrollToRightListener.onScrollToRight();
					int width = Math.max(1, getWidth());
					gotoScreen((getScrollX() + width / 2) / width);
				}
			}
			mScrolling = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			return scrolled;
		}
	}

	/** Moves to screen which; the callbacks hear of it at once. */
	public void gotoScreen(int which) {
		which = Math.max(0, Math.min(which, mScreenMaxCount - 1));
		int dx = which * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, Math.min(Math.abs(dx) * 2, 500));
		invalidate();
		boolean changed = which != mCurScreen;
		mCurScreen = which;
		if (changed) {
			notifyScreen();
			if (mPageChangeListener != null)
				mPageChangeListener.onPageChange(which);
		}
	}

	/** Moves to screen which, then asks for its entry to be opened. */
	public void gotoScreen(int type, int which) {
		gotoScreen(which);
		if (mGotoCurrentIndexListener != null)
			mGotoCurrentIndexListener.onGotoCurrentIndex(type, true);
	}

	public boolean gotoLeftScreen() {
		return gotoLeftScreen(true);
	}

	/** Returns false on the first screen. jumpHit goes to the goto listener. */
	public boolean gotoLeftScreen(boolean jumpHit) {
		if (mCurScreen <= 0)
			return false;
		gotoScreen(mCurScreen - 1);
		if (mGotoCurrentIndexListener != null)
			mGotoCurrentIndexListener.onGotoCurrentIndex(0, jumpHit);
		return true;
	}

	public boolean gotoRightScreen() {
		return gotoRightScreen(true);
	}

	/** Returns false on the last screen. jumpHit goes to the goto listener. */
	public boolean gotoRightScreen(boolean jumpHit) {
		if (mCurScreen >= mScreenMaxCount - 1)
			return false;
		gotoScreen(mCurScreen + 1);
		if (mGotoCurrentIndexListener != null)
			mGotoCurrentIndexListener.onGotoCurrentIndex(0, jumpHit);
		return true;
	}

	/** Back to the first screen at once. */
	public void resetScreen() {
		if (!mScroller.isFinished())
			mScroller.abortAnimation();
		mCurScreen = 0;
		scrollTo(0, 0);
		requestLayout();
		notifyScreen();
	}

	private void notifyScreen() {
		for (ScrollToScreenCallback c : mCallbacks)
			c.callback(mCurScreen);
	}

	public void addScrollToScreenCallback(ScrollToScreenCallback callback) {
		mCallbacks.add(callback);
	}

	public int getCurrentIndex() {
		return mCurScreen;
	}

	public View getCurrentView() {
		return getChildAt(mCurScreen);
	}

	public View getView(int index) {
		return getChildAt(index);
	}

	public int getScreenMaxCount() {
		return mScreenMaxCount;
	}

	public void setScreenMaxCount(int count) {
		mScreenMaxCount = Math.max(1, count);
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	/** While true (the window is being resized), layout does not move the screens. */
	public void setStopUpdateScreen(boolean stop) {
		mStopUpdateScreen = stop;
		if (!stop)
			requestLayout();
	}

	public void setPageControl(PageControlView pageControl) {
		mPageControl = pageControl;
	}

	public void setOnItemListener(AdapterView.OnItemLongClickListener longClickListener,
			AdapterView.OnItemClickListener clickListener) {
		mItemLongClickListener = longClickListener;
		mItemClickListener = clickListener;
		for (int i = 0; i < getChildCount(); i++)
			setItemListeners(getChildAt(i));
	}

	public void setDoubleTapListener(OnItemDoubleTapListener l) {
		mDoubleTapListener = l;
	}

	public void setGoToCurrentIndexPageListener(OnGotoCurrentIndexListener l) {
		mGotoCurrentIndexListener = l;
	}

	public void setDownListener(OnDownListener l) {
		mDownListener = l;
	}

	public void setScrollToRightListener(OnScrollToRightListener l) {
		mScrollToRightListener = l;
	}

	public void setPageChangeListener(OnPageChangeListener l) {
		mPageChangeListener = l;
	}

	public void setScrollListener(OnScrollListener l) {
		mScrollListener = l;
	}

	public void setSingleTapListener(OnSingleTapListener l) {
		mSingleTapListener = l;
	}
}
