/*
 * Stand-in for FloatingView's (recruit-lifestyle, not served) FloatingViewManager: a small working
 * replacement with the members the app calls. It adds the view to the WindowManager at the place
 * the options give, moves it with the finger, passes a tap on as a click, shows the trash icon at
 * the bottom while the view is dragged, and on a drop over the trash removes the views and tells
 * the listener; otherwise the view settles at the nearer side edge.
 */
package jp.co.recruit_lifestyle.android.floatingview;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Keeps at most one floating view in the window, moves it with the finger, and on release either
 * drops it on the bottom trash icon, which removes it and calls the listener, or snaps it straight
 * to the nearer side edge with no animation, unlike the library, which animates that move.
 */
public class FloatingViewManager {

	public static class Options {
		/**
		 * This stub never reads the shape, unlike the library, which uses it when checking the
		 * view against the trash.
		 */
		public float shape = 1.0f;
		public int overMargin = 0;
		public int floatingViewX = 0;
		public int floatingViewY = 0;
	}

	private final Context context;
	private final FloatingViewListener listener;
	private final WindowManager windowManager;
	private final ImageView trashView;
	private int fixedTrashIcon;
	private int actionTrashIcon;
	private FloatingLayout floatingLayout;
	private boolean trashShown = false;

	public FloatingViewManager(Context context, FloatingViewListener listener) {
		this.context = context;
		this.listener = listener;
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		trashView = new ImageView(context);
	}

	public void setFixedTrashIconImage(int resId) {
		fixedTrashIcon = resId;
		trashView.setImageResource(resId);
	}

	public void setActionTrashIconImage(int resId) {
		actionTrashIcon = resId;
	}

	public void addViewToWindow(View view, Options options) {
		// A second view is ignored here, unlike the library, which keeps a list and shows each
		// view added.
		if (floatingLayout != null) {
			return;
		}
		floatingLayout = new FloatingLayout(context, options);
		floatingLayout.addView(view);
		WindowManager.LayoutParams params = windowParams();
		params.x = options.floatingViewX;
		params.y = options.floatingViewY;
		windowManager.addView(floatingLayout, params);
	}

	public void removeAllViewToWindow() {
		hideTrash();
		if (floatingLayout != null) {
			windowManager.removeViewImmediate(floatingLayout);
			floatingLayout.removeAllViews();
			floatingLayout = null;
		}
	}

	private static WindowManager.LayoutParams windowParams() {
		int type = Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
				: WindowManager.LayoutParams.TYPE_PHONE;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				PixelFormat.TRANSLUCENT);
		params.gravity = Gravity.LEFT | Gravity.TOP;
		return params;
	}

	private void showTrash() {
		if (trashShown) {
			return;
		}
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		WindowManager.LayoutParams params = windowParams();
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		params.y = (int) (16 * metrics.density);
		windowManager.addView(trashView, params);
		trashShown = true;
	}

	private void hideTrash() {
		if (trashShown) {
			windowManager.removeViewImmediate(trashView);
			trashShown = false;
		}
	}

	/** Whether the centre of the floating view lies over the trash icon. */
	private boolean overTrash(WindowManager.LayoutParams params, View view) {
		if (!trashShown || trashView.getWidth() == 0) {
			return false;
		}
		int[] at = new int[2];
		trashView.getLocationOnScreen(at);
		int cx = params.x + view.getWidth() / 2;
		int cy = params.y + view.getHeight() / 2;
		return cx >= at[0] && cx <= at[0] + trashView.getWidth() && cy >= at[1] && cy <= at[1] + trashView.getHeight();
	}

	private class FloatingLayout extends FrameLayout {
		private final Options options;
		private final int touchSlop;
		private float downRawX, downRawY;
		private int downX, downY;
		private boolean dragging;

		FloatingLayout(Context context, Options options) {
			super(context);
			this.options = options;
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					downRawX = event.getRawX();
					downRawY = event.getRawY();
					downX = params.x;
					downY = params.y;
					dragging = false;
					return true;
				case MotionEvent.ACTION_MOVE:
					float dx = event.getRawX() - downRawX;
					float dy = event.getRawY() - downRawY;
					if (!dragging && Math.hypot(dx, dy) > touchSlop) {
						dragging = true;
						showTrash();
					}
					if (dragging) {
						params.x = downX + (int) dx;
						params.y = downY + (int) dy;
						windowManager.updateViewLayout(this, params);
						trashView.setImageResource(overTrash(params, this) && actionTrashIcon != 0 ? actionTrashIcon : fixedTrashIcon);
					}
					return true;
				case MotionEvent.ACTION_UP:
					if (!dragging) {
						if (getChildCount() > 0) {
							getChildAt(0).performClick();
						}
					} else if (overTrash(params, this)) {
						removeAllViewToWindow();
						listener.onFinishFloatingView();
					} else {
						hideTrash();
						int width = getResources().getDisplayMetrics().widthPixels;
						boolean left = params.x + getWidth() / 2 < width / 2;
						params.x = left ? -options.overMargin : width - getWidth() + options.overMargin;
						windowManager.updateViewLayout(this, params);
					}
					dragging = false;
					return true;
				case MotionEvent.ACTION_CANCEL:
					hideTrash();
					dragging = false;
					return true;
			}
			return super.onTouchEvent(event);
		}
	}
}
