/*
 * A ViewPager that can be told to ignore all touches, which stops swiping between pages. It also
 * asks MyWebView children whether they can scroll sideways before the pager takes a horizontal
 * drag.
 */
package com.cyvatro.android.misc;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.cyvatro.android.CyvaTroConstants;

public class SwipecontrolViewPager extends ViewPager implements CyvaTroConstants { 
	/**
	 * When true, the pager neither intercepts nor handles touches, but its children still receive
	 * them.
	 */
	private boolean blockSwipe;

	public SwipecontrolViewPager(Context context) {
		super(context);
		this.blockSwipe = false;
		init();
	}
	
	public SwipecontrolViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.blockSwipe = false;
		init();		
	}
	
	private void init() {
	}
	
	public void setBlockSwipe(boolean b) {
		blockSwipe = b;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning false lets the touch pass on to child views instead of starting a page drag.
		return blockSwipe ? false : super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return blockSwipe ? false : super.onTouchEvent(event);
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof MyWebView) {
			// The sign of dx is flipped before it is passed to canScrollHorizontal.
			return ((MyWebView) v).canScrollHorizontal(-dx);
		}
		else return super.canScroll(v, checkV, dx, x, y);
	}
}
