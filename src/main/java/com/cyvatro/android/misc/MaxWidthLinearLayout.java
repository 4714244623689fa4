/*
 * Caps the width offered to the layout at the maxWidth read from XML; a maxWidth of 0, whether
 * unset or from the one-argument constructor, leaves measuring unchanged.
 */
package com.cyvatro.android.misc;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout never wider than its android:maxWidth, whatever width its parent offers.
 */
public class MaxWidthLinearLayout extends LinearLayout {

	private int maxWidth = 0;

	public MaxWidthLinearLayout(Context context) {
		super(context);
	}

	public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.maxWidth });
		maxWidth = ta.getDimensionPixelSize(0, 0);
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		// Applies when the parent offers more than the cap or no limit at all: with maxWidth
		// 600px, AT_MOST 900 becomes AT_MOST 600, UNSPECIFIED becomes AT_MOST 600, and EXACTLY 900
		// becomes EXACTLY 600.
		if (maxWidth > 0 && (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(widthMeasureSpec) > maxWidth)) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(maxWidth, mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
