/*
 * Builds the grid as three weighted horizontal rows of three weighted PasswordButtons, measures
 * itself square, and takes every touch away from the children. Touch points are hit-tested against
 * each button's rect in this view's coordinates. A newly hit button is marked, added to path, and
 * has its value appended to password. dispatchDraw then joins consecutive path buttons with lines
 * drawn over the children. On finger up a non-empty pattern is cleared and passed to the listener;
 * a cancelled gesture is only cleared.
 */
package com.cyvatro.android.misc.lockpattern;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A square grid of 3 x 3 PasswordButtons. A finger drawn across it touches dots in order; each dot
 * counts once and adds its value ("1" to "9") to the pattern. Lifting the finger completes the
 * pattern, which goes to the OnPasswordCompleteListener, and the grid is cleared.
 */
public class LockPatternView extends LinearLayout implements PasswordListener {

	/**
	 * All nine buttons in row-major order, values "1" to "9", scanned in this order by buttonAt.
	 */
	private final List<PasswordButton> buttons = new ArrayList<PasswordButton>();
	/**
	 * Buttons in the order they were touched; path and password grow together and are emptied
	 * together in clear.
	 */
	private final List<PasswordButton> path = new ArrayList<PasswordButton>();
	private final StringBuilder password = new StringBuilder();
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Scratch rect shared by the hit test and the centre lookups; each use overwrites it.
	 */
	private final Rect rect = new Rect();
	private OnPasswordCompleteListener onPasswordCompleteListener;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Clears the no-draw flag a LinearLayout starts with, so this view's own drawing pass
		// runs.
		setWillNotDraw(false);
		linePaint.setColor(Color.parseColor("#0288d1"));
		linePaint.setStrokeWidth(6 * context.getResources().getDisplayMetrics().density);
		for (int row = 0; row < 3; row++) {
			LinearLayout line = new LinearLayout(context);
			line.setOrientation(HORIZONTAL);
			for (int col = 0; col < 3; col++) {
				// row * 3 + col + 1 numbers the dots left to right, top to bottom; for example row
				// 1, col 2 gives "6".
				PasswordButton button = new PasswordButton(context, String.valueOf(row * 3 + col + 1));
				line.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
				buttons.add(button);
			}
			addView(line, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	public void setOnPasswordCompleteListener(OnPasswordCompleteListener listener) {
		onPasswordCompleteListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the smaller side so the grid is square; 1080 x 1500 gives 1080 x 1080. When the
		// height is UNSPECIFIED its size is no limit, so the width alone is used.
		int size = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			size = MeasureSpec.getSize(widthMeasureSpec);
		}
		int spec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		super.onMeasure(spec, spec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Intercepting every event sends the whole gesture to onTouchEvent here, so the buttons
		// never handle touches themselves.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				PasswordButton button = buttonAt((int) event.getX(), (int) event.getY());
				// isTouched keeps a dot from counting twice when the finger passes over it again.
				if (button != null && !button.isTouched()) {
					onPasswordButtonTouched(button);
				}
				return true;
			case MotionEvent.ACTION_UP:
				// A tap or drag that touched no dot reports nothing.
				if (password.length() > 0) {
					onPasswordComplete(password.toString());
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				clear();
				return true;
		}
		return super.onTouchEvent(event);
	}

	private PasswordButton buttonAt(int x, int y) {
		for (PasswordButton button : buttons) {
			button.getDrawingRect(rect);
			// getDrawingRect is in the button's own coordinates; the offset maps it through its
			// row into this view's coordinates, where the event's x and y are.
			offsetDescendantRectToMyCoords(button, rect);
			if (rect.contains(x, y)) {
				return button;
			}
		}
		return null;
	}

	@Override
	public void onPasswordButtonTouched(PasswordButton mPasswordButton) {
		mPasswordButton.setTouched(true);
		path.add(mPasswordButton);
		password.append(mPasswordButton.getValue());
		invalidate();
	}

	@Override
	public void onPasswordComplete(String password) {
		// Clearing first is harmless to the result, because the caller passed a String copied from
		// the builder; the listener then sees an empty grid.
		clear();
		if (onPasswordCompleteListener != null) {
			onPasswordCompleteListener.onPasswordComplete(password);
		}
	}

	private void clear() {
		for (PasswordButton button : path) {
			button.setTouched(false);
		}
		path.clear();
		password.setLength(0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Starts at 1 so each line joins a dot to the one before it; a single dot draws no line.
		for (int i = 1; i < path.size(); i++) {
			canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)), centerX(path.get(i)), centerY(path.get(i)), linePaint);
		}
	}

	private float centerX(PasswordButton button) {
		button.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(button, rect);
		return rect.exactCenterX();
	}

	private float centerY(PasswordButton button) {
		button.getDrawingRect(rect);
		offsetDescendantRectToMyCoords(button, rect);
		return rect.exactCenterY();
	}
}
