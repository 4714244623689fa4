package com.cyvatro.android.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The browser tab's WebView; SwipecontrolViewPager asks it whether the page can still scroll
 * sideways before it turns a horizontal drag into a change of tab.
 */
public class MyWebView extends WebView {

	public MyWebView(Context context) {
		super(context);
	}

	public MyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param direction negative to check scrolling left, positive to check scrolling right
	 */
	public boolean canScrollHorizontal(int direction) {
		final int offset = computeHorizontalScrollOffset();
		final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
		if (range <= 0) return false;
		if (direction < 0) {
			return offset > 0;
		} else {
			return offset < range - 1;
		}
	}
}
