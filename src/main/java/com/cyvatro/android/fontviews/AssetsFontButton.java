/*
 * A Button whose text uses an asset font from TypefaceCache, chosen from the layout's
 * android:textStyle. The constructors pass that style to init, and the field keeps it so a later
 * setInputType can restore the same face.
 */
package com.cyvatro.android.fontviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class AssetsFontButton extends Button {

    /**
     * Last style given to init, 0 meaning normal; setInputType reads it to rebuild the face.
     */
    private int style = 0;

    public AssetsFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(getTextStyle(attrs));
    }

    public AssetsFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getTextStyle(attrs));
    }

    public AssetsFontButton(Context context) {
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
            // Gives 0 (normal) when the layout sets no textStyle, so a view without the attribute
            // gets the normal asset file.
            result = ta.getInt(0, 0);
            ta.recycle();
        }
        return result;
    }

    public void init(int textStyle) {
        if (style != textStyle) {
            style = textStyle;
        }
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
    }

    @Override
    public void setInputType(int type) {
        // The stored style, not a fresh attribute read, decides the face here because the
        // attributes are only available while the view is being constructed.
        super.setInputType(type);
        init(style);
    }
}
