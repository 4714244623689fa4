/*
 * A themed dialog that is set up through setters before it is shown and then builds its view tree
 * in onCreate from the stored values. Setters such as setTitle, setMessage, setStyle,
 * setIndeterminate and setUseMaxWidth store the value and also apply it to the widget once
 * onCreate has bound it, so they work both before and after creation. The other setters only store
 * state that onCreate reads once, so calling them later has no effect on a created dialog. show,
 * dismiss and cancel first check whether an owning Activity is finishing and swallow window
 * errors. dismiss and cancel then hide EditText cursors in the window.
 */
package com.cyvatro.android.misc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyvatro.android.fontviews.AssetsFontTextView;
import com.melritix.viprepasswordvault.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPDialog extends Dialog {
	/**
	 * Style codes read by setStyle; any other value leaves the title colour, divider and icon as
	 * the layout defines them.
	 */
	public static final int STYLE_SUCCESS = 0;
	public static final int STYLE_WARNING = 1;
	public static final int STYLE_ERROR = 2;
	public static final int STYLE_INFO = 3;
	/**
	 * Title text colours, one per style code.
	 */
	public static final int COLOR_ERROR = Color.parseColor("#e40115");
	public static final int COLOR_WARNING = Color.parseColor("#ec6c01");
	public static final int COLOR_SUCCESS = Color.parseColor("#6b8b04");
	public static final int COLOR_INFO = Color.parseColor("#009cd6");

	private String message;
	private SpannableString messageSpan;
	private String title;
	/**
	 * When non-null this adapter wins over items in onCreate, even if both were set.
	 */
	private ListAdapter itemsAdapter;
	private CharSequence[] items;

	private AdapterView.OnItemClickListener onItemClickListener;
	private String positiveButtonText;
	private View.OnClickListener positiveButtonOnClickListener;
	private String negativeButtonText;
	private View.OnClickListener negativeButtonOnClickListener;
	private String neutralButtonText;
	private View.OnClickListener neutralButtonOnClickListener;
	private View view;
	/**
	 * Views queued by addContentView, appended in call order after the message and the setView
	 * view.
	 */
	private List<View> contentViews;
	/**
	 * Views queued by addWidgetView; each is inserted at index 0, so the last one added ends up
	 * first.
	 */
	private List<View> widgetViews;
	private int style;
	private boolean indeterminate;
	/**
	 * When true, every button click and list item click dismisses the dialog after the caller's
	 * listener runs.
	 */
	private boolean dismissOnClick;
	private boolean useManatee;
	private boolean useMaxWidth;
	private LinearLayout buttonsLayout;
	private View indeterminateBar;
	private MaxWidthLinearLayout dialogLayout;
	private TextView titleView;
	private ImageView iconView;
	private ImageView titleDivView;
	private Button positiveButton;
	private Button negativeButton;
	private Button neutralButton;
	private AssetsFontTextView messageView;
	/**
	 * Copy of the flag passed to setCancelable, kept so onTouchEvent can decide whether an outside
	 * tap cancels.
	 */
	private boolean cancelable;
	private int buttonsOrientation;
	private int contentPaddingLeft;
	private int contentPaddingRight;
	private int contentPaddingTop;
	private int contentPaddingBottom;
	/**
	 * Sort keys for button placement: the lowest key is added to the buttons layout first.
	 */
	private int positiveButtonOrder;
	private int negativeButtonOrder;
	private int neutralButtonOrder;
	/**
	 * -1 means keep the layout's own background or text colour, so a text colour whose int equals
	 * -1 (opaque white) counts as unset.
	 */
	private int positiveButtonDrawable;
	private int negativeButtonDrawable;
	private int neutralButtonDrawable;
	private int positiveButtonTextColor;
	private int negativeButtonTextColor;
	private int neutralButtonTextColor;
	/**
	 * Kept so show, dismiss and cancel can check whether an owning Activity is finishing.
	 */
	Context context;
	
	public SPDialog(Context context) {
		super(context, R.style.Theme_SPDialog);
		this.context = context;
		style = STYLE_SUCCESS; //default
		indeterminate = false; //default
		dismissOnClick = true; //default
		useManatee = false; //default
		useMaxWidth = false; //default
		itemsAdapter = null; //default
		items = null; //default
		onItemClickListener = null; //default
		positiveButtonText = null; //default
		positiveButtonOnClickListener = null; //default
		negativeButtonText = null; //default
		negativeButtonOnClickListener = null; //default
		neutralButtonText = null; //default
		neutralButtonOnClickListener = null; //default
		view = null; //default
		contentViews = new ArrayList<View>(); //default
		widgetViews = new ArrayList<View>(); //default
		dialogLayout = null;
		buttonsLayout = null;
		titleView = null;
		iconView = null;
		titleDivView = null;
		positiveButton = null;
		negativeButton = null;
		neutralButton = null;
		buttonsOrientation = LinearLayout.HORIZONTAL; //default
		// -1 keeps the layout's padding on that side; see the end of onCreate.
		contentPaddingBottom = -1; //default
		contentPaddingTop = -1; //default
		contentPaddingLeft = -1; //default
		contentPaddingRight = -1; //default
		positiveButtonOrder = 3; //default
		negativeButtonOrder = 1; //default
		neutralButtonOrder = 2; //default
		positiveButtonDrawable = -1; //default
		negativeButtonDrawable = -1; //default
		neutralButtonDrawable = -1; //default
		positiveButtonTextColor = -1; //default
		negativeButtonTextColor = -1; //default
		neutralButtonTextColor = -1; //default
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#aa000000")));
		// Goes through the override below, so the cancelable field also starts true.
		setCancelable(true);
	}
	
	public void setStyle(int style) {
		this.style = style;
		
		// These views exist only after onCreate; before that the style is just stored, and
		// onCreate calls setStyle again.
		if (titleView != null && titleDivView != null && iconView != null) {
			switch (style) {
			case STYLE_SUCCESS:
				titleView.setTextColor(COLOR_SUCCESS);
				titleDivView.setBackgroundResource(R.drawable.dialog_title_divider_success);
				iconView.setImageResource(R.drawable.icon_success);
				break;
			case STYLE_WARNING:
				titleView.setTextColor(COLOR_WARNING);
				titleDivView.setBackgroundResource(R.drawable.dialog_title_divider_warning);
				iconView.setImageResource(R.drawable.icon_warning);
				break;
			case STYLE_ERROR:
				titleView.setTextColor(COLOR_ERROR);
				titleDivView.setBackgroundResource(R.drawable.dialog_title_divider_error);
				iconView.setImageResource(R.drawable.icon_error);
				break;
			case STYLE_INFO:
				titleView.setTextColor(COLOR_INFO);
				titleDivView.setBackgroundResource(R.drawable.dialog_title_divider_info);
				iconView.setImageResource(R.drawable.icon_info);
				break;
			}
		}
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		
		// Stored as a String so onCreate can reapply it; a null title clears the stored one.
		if (title != null) {
			this.title = title.toString();
		}
		else this.title = null;
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
		if (messageView != null) {
			messageView.setText(message);
		}
	}
	
	/**
	 * Kept apart from the plain message; onCreate shows the plain message if both are set.
	 */
	public void setMessage(SpannableString message) {
		messageSpan = message;
		if (messageView != null) {
			messageView.setText(message);
		}
	}
	
	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
		if (indeterminateBar != null) {
			if (indeterminate) {
				indeterminateBar.setVisibility(View.VISIBLE);
			}
			else {
				indeterminateBar.setVisibility(View.GONE);
			}
		}
		if (messageView != null) {
			if (indeterminate) {
				messageView.setGravity(Gravity.CENTER);
			}
			else {
				messageView.setGravity(Gravity.LEFT);
			}
		}
		// Turning indeterminate on also forces max-width mode, which fixes the title to 2 lines
		// and the message to 3; turning it off does not undo that.
		if (indeterminate) setUseMaxWidth(true);
	}
	
	/**
	 * Plain items are wrapped in an ArrayAdapter in onCreate unless an adapter is also set.
	 */
	public void setItems(CharSequence[] items, AdapterView.OnItemClickListener l) {
		this.items = items;
		onItemClickListener = l;
	}
	
	public void setItems(ListAdapter adapter, AdapterView.OnItemClickListener l) {
		itemsAdapter = adapter;
		onItemClickListener = l;
	}
	
	public void setButtonsOrientation(int orientation) {
		buttonsOrientation = orientation;
	}
	
	public void setDismissOnClick(boolean b) {
		dismissOnClick = b;
	}
	
	public void setUseManatee(boolean b) {
		useManatee = b;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pans the window instead of resizing it when the soft keyboard opens.
		if (indeterminate) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		
		// Both layouts must hold every id looked up below, because each lookup is used without a
		// null check.
		if (useManatee)	setContentView(R.layout.dialog_layout_manatee);
		else setContentView(R.layout.dialog_layout);
		
		dialogLayout = (MaxWidthLinearLayout) findViewById(R.id.dialogLayout);
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setSelector(com.actionbarsherlock.R.drawable.abs__list_selector_holo_light);
		listView.setDivider(getContext().getResources().getDrawable(com.actionbarsherlock.R.drawable.abs__list_divider_holo_light));
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
		LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		LinearLayout widgetsLayout = (LinearLayout) findViewById(R.id.widgetsLayout2);
		titleView = (TextView) findViewById(R.id.titleView);
		iconView = (ImageView) findViewById(R.id.iconView);
		titleDivView = (ImageView) findViewById(R.id.dividerView);
		positiveButton = (Button) findViewById(R.id.positiveButton);
		negativeButton = (Button) findViewById(R.id.negativeButton);
		neutralButton = (Button) findViewById(R.id.neutralButton);
		// Built in code, not inflated; onCreate adds it to the content only when a message was
		// set.
		messageView = new AssetsFontTextView(getContext());
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		messageView.setTextColor(Color.BLACK);
		messageView.setGravity(Gravity.CENTER_VERTICAL);
		// Reapplies the stored max-width choice now that dialogLayout, titleView and messageView
		// exist; it must stay after those assignments.
		setUseMaxWidth(useMaxWidth);
		
		if (positiveButtonDrawable != -1) {
			positiveButton.setBackgroundResource(positiveButtonDrawable);
		}
		if (negativeButtonDrawable != -1) {
			negativeButton.setBackgroundResource(negativeButtonDrawable);
		}
		if (neutralButtonDrawable != -1) {
			neutralButton.setBackgroundResource(neutralButtonDrawable);
		}
		
		if (positiveButtonTextColor != -1) {
			positiveButton.setTextColor(positiveButtonTextColor);
		}
		if (negativeButtonTextColor != -1) {
			negativeButton.setTextColor(negativeButtonTextColor);
		}
		if (neutralButtonTextColor != -1) {
			neutralButton.setTextColor(neutralButtonTextColor);
		}
		
		indeterminateBar = findViewById(R.id.indeterminateBar);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
		
		// With the defaults 3, 1, 2 the sorted keys are 1, 2, 3, giving negative, neutral,
		// positive.
		List<Integer> horders = new ArrayList<Integer>();
		horders.add(positiveButtonOrder);
		horders.add(negativeButtonOrder);
		horders.add(neutralButtonOrder);
		Collections.sort(horders);
		
		// Clears the inflated children so only the three buttons come back. Each removeView before
		// addView keeps a button from being added twice when keys tie; with all keys equal, the
		// last pass adds negative, neutral, positive in that order.
		buttonsLayout.removeAllViews();
		
		for (int i : horders) {
			if (i == negativeButtonOrder) {
				buttonsLayout.removeView(negativeButton);
				buttonsLayout.addView(negativeButton);
			}
			if (i == neutralButtonOrder) {
				buttonsLayout.removeView(neutralButton);
				buttonsLayout.addView(neutralButton);
			}
			if (i == positiveButtonOrder) {
				buttonsLayout.removeView(positiveButton);
				buttonsLayout.addView(positiveButton);
			}
		}
		
		// Reapplies values stored before creation now that the views are bound.
		setStyle(style);
		setTitle(title);
		// Without items or adapter the list is hidden; otherwise the scrolling message area is
		// hidden and the list takes its place.
		if (items == null && itemsAdapter == null) {
			listView.setVisibility(View.GONE);
		}
		else {
			scrollView.setVisibility(View.GONE);
			if (itemsAdapter == null) {
				// A light theme wrapper is used for the rows built from items.
				ArrayAdapter<CharSequence> aa = new ArrayAdapter<CharSequence>(new ContextThemeWrapper(getContext(), android.R.style.Theme_Light), R.layout.simple_list_item, items);
				listView.setAdapter(aa);
			}
			else {
				listView.setAdapter(itemsAdapter);
			}
			// Calls the caller's listener, if any, then dismisses when dismissOnClick is set.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (onItemClickListener != null) {
						onItemClickListener.onItemClick(parent, view, position, id);
					}
					if (dismissOnClick) {
						dismiss();
					}
				}
			});
		}
		// Only one message kind is shown, and the plain String wins over the span.
		if (message != null) {
			contentLayout.addView(messageView);
			setMessage(message);
		}
		else if (messageSpan != null) {
			contentLayout.addView(messageView);
			setMessage(messageSpan);
		}
		// Runs after the message is attached so its gravity follows the indeterminate flag.
		setIndeterminate(indeterminate);
		buttonsLayout.setOrientation(buttonsOrientation);
		// In any orientation other than horizontal, each button fills the width; one LayoutParams
		// instance is shared by all three.
		if (buttonsOrientation != LinearLayout.HORIZONTAL) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			positiveButton.setLayoutParams(lp);
			neutralButton.setLayoutParams(lp);
			negativeButton.setLayoutParams(lp);
		}
		// A button with no text is hidden; one with text but a null listener still dismisses on
		// click when dismissOnClick is set.
		if (positiveButtonText != null) {
			positiveButton.setText(positiveButtonText);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (positiveButtonOnClickListener != null) {
						positiveButtonOnClickListener.onClick(v);
					}
					if (dismissOnClick) {
						dismiss();
					}
				}
			});
		}
		else {
			positiveButton.setVisibility(View.GONE);
		}
		if (negativeButtonText != null) {
			negativeButton.setText(negativeButtonText);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (negativeButtonOnClickListener != null) {
						negativeButtonOnClickListener.onClick(v);
					}
					if (dismissOnClick) {
						dismiss();
					}
				}
			});
		}
		else {
			negativeButton.setVisibility(View.GONE);
		}
		if (neutralButtonText != null) {
			neutralButton.setText(neutralButtonText);
			neutralButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (neutralButtonOnClickListener != null) {
						neutralButtonOnClickListener.onClick(v);
					}
					if (dismissOnClick) {
						dismiss();
					}
				}
			});
		}
		else {
			neutralButton.setVisibility(View.GONE);
		}
		// Content order is message, then the setView view, then views from addContentView.
		if (view != null) {
			contentLayout.addView(view);
		}
		for (View v : contentViews) {
			contentLayout.addView(v);
		}
		// 14dp in pixels; at a density of 2.0 this is 28px. setPadding below replaces any existing
		// padding on each widget view.
		int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics());
		for (View v : widgetViews) {
			v.setPadding(0, 0, 0, paddingPx);
			widgetsLayout.addView(v, 0);
		}
		
		// The parent of contentLayout must be a LinearLayout, or this cast throws.
		LinearLayout contentLayoutParent = (LinearLayout) contentLayout.getParent();
		// Each side uses the custom padding unless it is still -1.
		contentLayoutParent.setPadding(
				(contentPaddingLeft != -1) ? contentPaddingLeft : contentLayoutParent.getPaddingLeft(),
				(contentPaddingTop != -1) ? contentPaddingTop : contentLayoutParent.getPaddingTop(),
				(contentPaddingRight != -1) ? contentPaddingRight : contentLayoutParent.getPaddingRight(),
				(contentPaddingBottom != -1) ? contentPaddingBottom : contentLayoutParent.getPaddingBottom());
	}
	
	public void setPositiveButton(String text, View.OnClickListener onclickListener) {
		positiveButtonText = text;
		positiveButtonOnClickListener = onclickListener;
	}
	
	public void setNegativeButton(String text, View.OnClickListener onclickListener) {
		negativeButtonText = text;
		negativeButtonOnClickListener = onclickListener;
	}
	
	public void setNeutralButton(String text, View.OnClickListener onclickListener) {
		neutralButtonText = text;
		neutralButtonOnClickListener = onclickListener;
	}
	
	/**
	 * Read only in onCreate, so this must be called before the dialog is first shown.
	 */
	public void setButtonOrders(int positiveButtonOrder, int negativeButtonOrder, int neutralButtonOrder) {
		this.positiveButtonOrder = positiveButtonOrder;
		this.negativeButtonOrder = negativeButtonOrder;
		this.neutralButtonOrder = neutralButtonOrder;
	}
	
	public void setPositiveButtonDrawable(int positiveButtonDrawable) {
		this.positiveButtonDrawable = positiveButtonDrawable;
	}
	
	public void setNegativeButtonDrawable(int negativeButtonDrawable) {
		this.negativeButtonDrawable = negativeButtonDrawable;
	}
	
	public void setNeutralButtonDrawable(int neutralButtonDrawable) {
		this.neutralButtonDrawable = neutralButtonDrawable;
	}
	public void setPositiveButtonTextColor(int positiveButtonTextColor) {
		this.positiveButtonTextColor = positiveButtonTextColor;
	}
	
	public void setNegativeButtonTextColor(int negativeButtonTextColor) {
		this.negativeButtonTextColor = negativeButtonTextColor;
	}
	
	public void setNeutralButtonTextColor(int neutralButtonTextColor) {
		this.neutralButtonTextColor = neutralButtonTextColor;
	}
	
	public void setView(View view) {
		this.view = view;
	}
	
	/**
	 * The layout params are ignored; the view is only queued for onCreate.
	 */
	@Override
	public void addContentView(View view, ViewGroup.LayoutParams params) {
		contentViews.add(view);
	}
	
	public void addWidgetView(View view) {
		widgetViews.add(view);
	}
	
	@Override
	public void setCancelable(boolean flag) {
		super.setCancelable(flag);
		cancelable = flag;
	}
	
	/**
	 * Compares the raw screen position of the touch with dialogLayout's on-screen bounds, and
	 * cancels if the touch is outside. dialogLayout is set in onCreate.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (cancelable) {
			Rect dialogBounds = new Rect();
			if (dialogLayout.getGlobalVisibleRect(dialogBounds)) {
				if (!dialogBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
					cancel(); // Tapped outside so we cancel the dialog.
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
	
	public void setContentPaddingBottom(int contentPaddingBottom) {
		this.contentPaddingBottom = contentPaddingBottom;
	}
	
	public void setContentPaddingTop(int contentPaddingTop) {
		this.contentPaddingTop = contentPaddingTop;
	}
	
	public void setContentPaddingLeft(int contentPaddingLeft) {
		this.contentPaddingLeft = contentPaddingLeft;
	}
	
	public void setContentPaddingRight(int contentPaddingRight) {
		this.contentPaddingRight = contentPaddingRight;
	}
	
	/**
	 * Passing false only stores the flag; params and line counts already applied stay as they are.
	 */
	public void setUseMaxWidth(boolean b) {
		useMaxWidth = b;
		if (dialogLayout != null) {
			if (b) {
				ViewGroup.LayoutParams p = dialogLayout.getLayoutParams();
				p.width = ViewGroup.LayoutParams.MATCH_PARENT;
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
				dialogLayout.setLayoutParams(p);
				titleView.setMaxLines(2);
				titleView.setLines(2);
				messageView.setMaxLines(3);
				messageView.setLines(3);
			}
		}
	}

	@Override
	public void show() {
		 // Showing over a finishing Activity is skipped, and any error from the window is ignored.
		 if (context instanceof Activity && ((Activity) context).isFinishing()) {
			 return;
		 }
		 try {
			super.show();
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Walks the view tree depth-first and hides the cursor of each EditText it finds; errors are
	 * printed, not thrown.
	 */
	@SuppressLint("NewApi")
	private void fixCursorLeak(View view) {
		if (view == null)
			return;
		
		try {
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				for (int i = 0; i < vg.getChildCount(); i++) {
					View v = vg.getChildAt(i);
					fixCursorLeak(v);
				}
			} else if (Build.VERSION.SDK_INT >= 16) {
				if (view instanceof EditText && ((EditText) view).isCursorVisible()) {
					((EditText) view).setCursorVisible(false);
				}
			} else {
				if (view instanceof EditText) {
					((EditText) view).setCursorVisible(false);
				}
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	@Override
	public void dismiss() {
		 // Only closes the window when the activity is finishing, skipping the cursor cleanup.
		 if (context instanceof Activity && ((Activity) context).isFinishing()) {
			 try {
				 super.dismiss();
			 } catch (Throwable e) {
			 }
			 return;
		 }
		 // Only a showing dialog is dismissed, but the cursor walk below runs either way.
		 if(isShowing()) {
			 try {
				 super.dismiss();
			} catch (Throwable e) {
			}
		 }
		 if (getWindow() != null) {
			 fixCursorLeak((ViewGroup) getWindow().getDecorView());
		 }
	}
	
	@Override
	public void cancel() {
		 // Mirrors dismiss(): a finishing activity only gets its window closed, and failures are swallowed.
		 if (context instanceof Activity && ((Activity) context).isFinishing()) {
			 try {
				 // Uses dismiss rather than cancel here, so no cancel listener runs for a
				 // finishing Activity.
				 super.dismiss();
			 } catch (Throwable e) {
			 }
			 return;
		 }
		 if(isShowing()) {
			 try {
				 // The framework cancel ends by calling dismiss, which reaches the override above
				 // as well.
				 super.cancel();
			} catch (Throwable e) {
			}
		 }
		 if (getWindow() != null) {
			 fixCursorLeak((ViewGroup) getWindow().getDecorView());
		 }
	}
}
