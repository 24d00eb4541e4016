package com.drareza.ebdic;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The capture window's content view: a WebView that reports scrolling and size changes. id is its
 * slot among the pager's views, virtual_index the page it shows now.
 */
public class CaptureWebView extends WebView {
	public int id = 0;
	public int virtual_index = 0;

	private OnScrollChangedCallback mOnScrollChangedCallback;
	private OnSizeChangedCallback mOnSizeChangedCallback;

	public interface OnScrollChangedCallback {
		void onScroll(int l, int t, int oldl, int oldt);
	}

	public interface OnSizeChangedCallback {
		void onSizeChanged(int w, int h, int oldw, int oldh);
	}

	public CaptureWebView(Context context) {
		super(context);
	}

	public CaptureWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
		mOnScrollChangedCallback = callback;
	}

	public void setOnSizeChangedCallback(OnSizeChangedCallback callback) {
		mOnSizeChangedCallback = callback;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null)
			mOnScrollChangedCallback.onScroll(l, t, oldl, oldt);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mOnSizeChangedCallback != null)
			mOnSizeChangedCallback.onSizeChanged(w, h, oldw, oldh);
	}
}
