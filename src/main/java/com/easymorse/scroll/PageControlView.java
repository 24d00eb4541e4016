/*
 * Draws the page marks for a MyViewGroup and drives it from the arrows. A MyViewGroup tells it of
 * each screen change through the callback interface once it is added with
 * addScrollToScreenCallback. The arrows call the view group given to setViewGroup, then tell this
 * view's own listener the new index. setCount must run before generatePageControl, since both the
 * dots and the arrow visibility read mCount.
 */
package com.easymorse.scroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The page marks under a MyViewGroup: one dot per screen with the current one dark, between a left
 * and a right arrow that move to the neighbouring screen. An arrow shows only when there is a
 * screen on its side.
 */
public class PageControlView extends LinearLayout implements MyViewGroup.ScrollToScreenCallback {

	/** Told the new screen index after an arrow was pressed. */
	public interface OnPageChangeListener {
		void onPageChange(int index);
	}

	private final ImageView mLeftArrow;
	private final ImageView mRightArrow;
	private final View mDots;
	private int mCount = 1;
	private int mCurrent = 0;
	private MyViewGroup mViewGroup;
	private OnPageChangeListener mPageChangeListener;

	public PageControlView(Context context) {
		this(context, null);
	}

	public PageControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final float density = getResources().getDisplayMetrics().density;
		mLeftArrow = new ImageView(context);
		mRightArrow = new ImageView(context);
		mDots = new View(context) {
			@Override
			protected void onDraw(Canvas canvas) {
				// With one screen, or a count of zero or less, no dots are drawn.
				if (mCount <= 1)
					return;
				// Dot spacing is 12dp, shrunk to fit all dots; for example, width 60px, density 2
				// and 10 screens gives min(24, 6) = 6px.
				float step = Math.min(12 * density, (float) getWidth() / mCount);
				// Centres the row: width 200, step 24 and 3 dots gives 76, so the dots sit at 76,
				// 100 and 124.
				float x = (getWidth() - step * (mCount - 1)) / 2;
				for (int i = 0; i < mCount; i++) {
					paint.setColor(i == mCurrent ? Color.DKGRAY : Color.LTGRAY);
					// The radius is at most a third of the step, so neighbouring dots never touch.
					canvas.drawCircle(x + i * step, getHeight() / 2f, Math.min(3 * density, step / 3), paint);
				}
			}
		};
		addView(mLeftArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(mDots, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		addView(mRightArrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mLeftArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// gotoLeftScreen returns false on the first screen, so the listener hears only of
				// real moves; gotoScreen has already set the new index when it is read.
				if (mViewGroup != null && mViewGroup.gotoLeftScreen() && mPageChangeListener != null)
					mPageChangeListener.onPageChange(mViewGroup.getCurrentIndex());
			}
		});
		mRightArrow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mViewGroup != null && mViewGroup.gotoRightScreen() && mPageChangeListener != null)
					mPageChangeListener.onPageChange(mViewGroup.getCurrentIndex());
			}
		});
	}

	public void setCount(int count) {
		mCount = count;
	}

	/** Redraws the marks with current as the current screen. */
	public void generatePageControl(int current) {
		mCurrent = current;
		mLeftArrow.setVisibility(current > 0 ? VISIBLE : INVISIBLE);
		mRightArrow.setVisibility(current < mCount - 1 ? VISIBLE : INVISIBLE);
		mDots.invalidate();
	}

	/** Hides both arrows until the marks are generated again. */
	public void disableArrowButton() {
		// INVISIBLE keeps the arrows' space, so the dots do not shift.
		mLeftArrow.setVisibility(INVISIBLE);
		mRightArrow.setVisibility(INVISIBLE);
	}

	public void setLeftArrowImage(int resId, boolean visible) {
		mLeftArrow.setImageResource(resId);
		mLeftArrow.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public void setRightArrowImage(int resId, boolean visible) {
		mRightArrow.setImageResource(resId);
		mRightArrow.setVisibility(visible ? VISIBLE : INVISIBLE);
	}

	public void setPageChangeListener(OnPageChangeListener l) {
		mPageChangeListener = l;
	}

	public void setViewGroup(MyViewGroup viewGroup) {
		mViewGroup = viewGroup;
	}

	/**
	 * Called from MyViewGroup's notifyScreen on gotoScreen changes and on resetScreen.
	 */
	public void callback(int currentIndex) {
		generatePageControl(currentIndex);
	}
}
