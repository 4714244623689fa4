package com.cyvatro.android.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its listener when the soft keyboard is shown or hidden. The window
 * shrinks the layout while the keyboard is up, so a height well below the tallest one seen at the
 * same width means the keyboard is showing.
 */
public class KeyboardDetectingLinearLayout extends LinearLayout {

	public interface Listener {
		public void onSoftKeyboardChange(boolean isShowing);
	}

	/** Smallest drop in height, in dp, that is taken for the keyboard. */
	private static final int MIN_KEYBOARD_HEIGHT_DP = 100;

	private Listener listener;
	private int fullHeight = 0;
	private int lastWidth = -1;
	private Boolean keyboardShowing = null;

	public KeyboardDetectingLinearLayout(Context context) {
		super(context);
	}

	public KeyboardDetectingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && height > 0) {
			// A new width (rotation) starts a new reference height.
			if (width != lastWidth) {
				lastWidth = width;
				fullHeight = height;
			}
			fullHeight = Math.max(fullHeight, height);
			float minDrop = MIN_KEYBOARD_HEIGHT_DP * getResources().getDisplayMetrics().density;
			boolean showing = fullHeight - height > minDrop;
			if (keyboardShowing == null || keyboardShowing.booleanValue() != showing) {
				keyboardShowing = Boolean.valueOf(showing);
				if (listener != null) {
					listener.onSoftKeyboardChange(showing);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
