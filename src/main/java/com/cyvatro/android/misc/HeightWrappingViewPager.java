/*
 * Extends ViewPager so that swiping can be switched off and, when the parent gives an AT_MOST
 * height such as for wrap_content, the pager takes the height of the current page. Any other
 * height mode keeps ViewPager's own measurement.
 */
package com.cyvatro.android.misc;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HeightWrappingViewPager extends ViewPager {
	
	private boolean blockSwipe = false;

	public HeightWrappingViewPager(Context context) {
		super(context);
		setOffscreenPageLimit(0);
	}

	public HeightWrappingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOffscreenPageLimit(0);
	}
	
	public void setBlockSwipe(boolean on) {
		blockSwipe = on;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent arg0) {
		// Returning false while blocked passes touches to the pages and stops the pager from
		// starting a drag by interception.
		return blockSwipe ? false : super.onInterceptTouchEvent(arg0);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		boolean wrapHeight = mode == MeasureSpec.AT_MOST;
		if(wrapHeight) {
			int width = getMeasuredWidth();
			int height = getMeasuredHeight();
			width = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			if(getAdapter().getCount() > 0) {
				// measure the current page
				View firstChild = (View) getAdapter().instantiateItem(null,getCurrentItem());
				firstChild.measure(width, MeasureSpec.makeMeasureSpec(height,MeasureSpec.AT_MOST));
				height = firstChild.getMeasuredHeight();
			}
			// Measures again with the page's height, so when the parent allows 800 px and the page
			// needs 300 px, the pager becomes 300 px tall.
			super.onMeasure(width,MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
		}
	}
}
