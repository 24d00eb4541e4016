package com.ericharlow.DragNDrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging. A touch that goes down on a row's drag handle
 * (the adapter's handle image, or the left quarter of a row without one) picks the row up; a
 * copy of it follows the finger, and letting go over another row calls DropListener.onDrop(from,
 * to).
 */
public class DragNDropListView extends ListView {

	/**
	 * A long press on a row, by its position.
	 */
	public interface DragItemLongClickListener {
		boolean onLongClick(int pos);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;
	private DragListener mDragListener;
	private DragItemLongClickListener mDragItemLongClickListener;
	private Context mContext;
	private int mDragImg = 0;

	private boolean mDragMode = false;
	private int mStartPosition = INVALID_POSITION;
	private int mDragPointOffset;
	private int mDragY;
	private Bitmap mDragBitmap;
	private View mDragItem;
	private Drawable mDragItemBackground;
	private final Paint mDragPaint = new Paint();

	public DragNDropListView(Context context) {
		super(context);
		mContext = context;
	}

	public DragNDropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	public void setDragListener(DragListener l) {
		mDragListener = l;
	}

	/**
	 * Told when a row's drag handle is held for a long press and let go on the same row.
	 */
	public void setDragItemLongClickListener(DragItemLongClickListener l) {
		mDragItemLongClickListener = l;
	}

	/**
	 * The context the list works in, e.g. a service showing it in a dialog.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * The image resource shown as each row's drag handle.
	 */
	public void setDragImg(int resId) {
		mDragImg = resId;
		if (getAdapter() instanceof DragNDropAdapter)
			((DragNDropAdapter) getAdapter()).mDragImg = resId;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof DragNDropAdapter && mDragImg != 0)
			((DragNDropAdapter) adapter).mDragImg = mDragImg;
		super.setAdapter(adapter);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null
				&& isOnDragHandle((int) ev.getX(), (int) ev.getY())) {
			startDrag((int) ev.getX(), (int) ev.getY());
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mDragMode)
			return super.onTouchEvent(ev);
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			break;
		case MotionEvent.ACTION_MOVE:
			mDragY = y - mDragPointOffset;
			// Near the top or bottom edge the list scrolls, so rows off screen can be reached.
			if (y < getHeight() / 6)
				smoothScrollBy(-getHeight() / 12, 50);
			else if (y > getHeight() * 5 / 6)
				smoothScrollBy(getHeight() / 12, 50);
			invalidate();
			if (mDragListener != null)
				mDragListener.onDrag(x, y, this, pointToPosition(x, y));
			break;
		default:
			int from = mStartPosition;
			int to = pointToPosition(x, y);
			// the dragged row is hidden, so pointToPosition does not find it under the finger; its
			// view is looked up again, as a scroll may have given the held one to another row
			View start = getChildAt(from - getFirstVisiblePosition());
			boolean onStartRow = start != null && y >= start.getTop() && y < start.getBottom();
			stopDrag();
			if (ev.getAction() == MotionEvent.ACTION_UP && from != INVALID_POSITION && to != INVALID_POSITION
					&& mDropListener != null)
				mDropListener.onDrop(from, to);
			if (ev.getAction() == MotionEvent.ACTION_UP && onStartRow && mDragItemLongClickListener != null
					&& ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout())
				mDragItemLongClickListener.onLongClick(from);
			break;
		}
		return true;
	}

	private boolean isOnDragHandle(int x, int y) {
		int pos = pointToPosition(x, y);
		if (pos == INVALID_POSITION)
			return false;
		View item = getChildAt(pos - getFirstVisiblePosition());
		View handle = null;
		if (getAdapter() instanceof DragNDropAdapter && ((DragNDropAdapter) getAdapter()).mIds.length > 1)
			handle = item.findViewById(((DragNDropAdapter) getAdapter()).mIds[1]);
		if (handle == null || handle.getVisibility() != View.VISIBLE || handle.getWidth() == 0)
			return x < item.getWidth() / 4;
		Rect r = new Rect(0, 0, handle.getWidth(), handle.getHeight());
		offsetDescendantRectToMyCoords(handle, r);
		return x >= r.left && x < r.right;
	}

	private void startDrag(int x, int y) {
		mStartPosition = pointToPosition(x, y);
		mDragItem = getChildAt(mStartPosition - getFirstVisiblePosition());
		mDragMode = true;
		mDragPointOffset = y - mDragItem.getTop();
		mDragY = mDragItem.getTop();
		if (mDragItem.getWidth() > 0 && mDragItem.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(mDragItem.getWidth(), mDragItem.getHeight(), Bitmap.Config.ARGB_8888);
			mDragItem.draw(new Canvas(mDragBitmap));
		}
		mDragItemBackground = mDragItem.getBackground();
		mDragPaint.setAlpha(0xC0);
		if (mDragListener != null)
			mDragListener.onStartDrag(mDragItem, mStartPosition);
		invalidate();
	}

	private void stopDrag() {
		mDragMode = false;
		// The row is shown again as it was; the listener may have hidden or coloured it.
		mDragItem.setBackground(mDragItemBackground);
		mDragItem.setVisibility(View.VISIBLE);
		if (mDragListener != null)
			mDragListener.onStopDrag(mDragItem, mStartPosition);
		mDragItem = null;
		mDragBitmap = null;
		mStartPosition = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragMode && mDragBitmap != null)
			canvas.drawBitmap(mDragBitmap, 0, mDragY, mDragPaint);
	}
}
