/*
 * A CheckBox styled as a selectable section: its asset font comes from TypefaceCache, its
 * background follows the checked state, and its right compound drawable shows only while enabled.
 * When disabled, onDraw paints the R.string.empty text at the right edge in a 10sp paint in the
 * same face. init ties these together: it loads the string, builds the paint, captures the right
 * drawable from the layout once, applies drawables and background, and installs a checked-change
 * listener that swaps the background. setEnabled and setRightDrawable reapply the drawables, and
 * setInputType reruns the whole init with the kept style.
 */
package com.cyvatro.android.fontviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.melritix.viprepasswordvault.R;

public class AssetsFontIdentitySectionCheckBox extends CheckBox {

    private int style = 0;
    private int checkedBackgroundResource = R.drawable.identity_section_checked_bg_selector;
    private int uncheckedBackgroundResource = R.drawable.identity_section_unchecked_bg_selector;
    /**
     * Starts null so the first init can take the right drawable set in the layout; later inits
     * keep whatever is stored.
     */
    private Drawable rightDrawable = null;
    private String empty;
    /**
     * Paint used only by onDraw for the disabled-state text; rebuilt on each init with the current
     * face and text color.
     */
    private Paint textPaint;

    public AssetsFontIdentitySectionCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(getTextStyle(attrs));
    }

    public AssetsFontIdentitySectionCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getTextStyle(attrs));
    }

    public AssetsFontIdentitySectionCheckBox(Context context) {
        super(context);
        init(getTextStyle(null));
    }

    /**
     * get text style defined in xml android:textStyle attribute
     */
    private int getTextStyle(AttributeSet attrs) {
        int result = 0;
        if (attrs != null) {
            int[] attrsArray = { android.R.attr.textStyle };
            TypedArray ta =  getContext().obtainStyledAttributes(attrs, attrsArray);
            result = ta.getInt(0, 0);
            ta.recycle();
        }
        return result;
    }

    public void init(int textStyle) {
        if (style != textStyle) {
            style = textStyle;
        }

        empty = getContext().getResources().getString(R.string.empty);

        Typeface tf;
        switch (textStyle) {
            case Typeface.BOLD: // create custom bold face
                tf = TypefaceCache.getTypeface(TypefaceCache.ASSETS_FONT_FILE_BOLD, getContext());
                break;
            case Typeface.ITALIC: // italic uses the normal face
                tf = TypefaceCache.getTypeface(TypefaceCache.ASSETS_FONT_FILE_NORMAL, getContext());
                break;
            default:
                tf = TypefaceCache.getTypeface(TypefaceCache.ASSETS_FONT_FILE_NORMAL, getContext());
                break;
        }
        setTypeface(tf);

        textPaint = new Paint();
        textPaint.setColor(getTextColors().getDefaultColor());
        textPaint.setTypeface(tf);
        // 10sp becomes pixels using the display's scaled density; at a scaled density of 3 this is
        // 30px.
        float px10sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, getResources().getDisplayMetrics());
        textPaint.setTextSize(px10sp);
        textPaint.setAntiAlias(true);
        // Right alignment makes the x passed to drawText the end of the text, so it sits against
        // the right padding.
        textPaint.setTextAlign(Paint.Align.RIGHT);

        // Index 2 of getCompoundDrawables is the right drawable. Taking it only while null keeps a
        // repeat init, run after the view is disabled and its drawables cleared, from replacing
        // the stored drawable with null.
        if (rightDrawable == null) {
            rightDrawable = getCompoundDrawables()[2];
        }

        refreshCheckBoxDrawable();

        refreshbackgroundResource();

        // A CompoundButton holds one checked-change listener, so any listener set later by a
        // caller replaces this one and the background stops following the checked state.
        setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshbackgroundResource();
            }
        });
    }

    public void refreshbackgroundResource() {
        // Padding is saved first because setBackgroundResource can replace it with the new
        // drawable's own padding; it is restored after the swap.
        int bottom, left, right, top;
        bottom = getPaddingBottom();
        left = getPaddingLeft();
        right = getPaddingRight();
        top = getPaddingTop();

        if (isChecked()) {
            setBackgroundResource(checkedBackgroundResource);
        } else {
            setBackgroundResource(uncheckedBackgroundResource);
        }

        setPadding(left, top, right, bottom);
    }

    /**
     * The new resources are not applied here; they show on the next checked change or init.
     */
    public void setCheckedUncheckedBackgroundRes(int checked, int unchecked) {
        checkedBackgroundResource = checked;
        uncheckedBackgroundResource = unchecked;
    }

    public void setRightDrawable(final Drawable right) {
        rightDrawable = right;
        refreshCheckBoxDrawable();
    }

    /**
     * Disabled views lose every compound drawable, and onDraw paints the empty-state text in the
     * space instead.
     */
    private void refreshCheckBoxDrawable() {
        if (isEnabled()) {
            super.setCompoundDrawablesWithIntrinsicBounds(null, null, rightDrawable, null);
        } else {
            super.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        refreshCheckBoxDrawable();
    }

    @Override
    public void setInputType(int type) {
        super.setInputType(type);
        init(style);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!isEnabled()) {
            // The baseline sits at (height + textSize) / 2; with a 48px height and 30px text it is
            // at 39px.
            canvas.drawText(empty, getWidth() - getPaddingRight(), (getHeight() + textPaint.getTextSize()) / 2, textPaint);
        }
    }
}
