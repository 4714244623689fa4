package com.cyvatro.android.misc.lockpattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * One dot of the lock-pattern grid. It carries the character it adds to the pattern and draws a
 * ring, filled while the dot is part of the pattern being drawn.
 */
public class PasswordButton extends View {

	private final String value;
	private boolean touched = false;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PasswordButton(Context context, String value) {
		super(context);
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean isTouched() {
		return touched;
	}

	public void setTouched(boolean touched) {
		this.touched = touched;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy) * 0.5f;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(radius / 6f);
		paint.setColor(touched ? Color.parseColor("#0288d1") : Color.parseColor("#9e9e9e"));
		canvas.drawCircle(cx, cy, radius, paint);
		if (touched) {
			paint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(cx, cy, radius / 2f, paint);
		}
	}
}
