/*
 * An AutoCompleteTextView that draws its text with a font file loaded from the app assets through
 * TypefaceCache. Each constructor reads android:textStyle from the layout attributes and hands it
 * to init, which stores it, sets the Next IME action and picks the bold or normal asset face.
 */
package com.cyvatro.android.fontviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

public class AssetsFontAutoCompleteTextView extends AutoCompleteTextView {

    private int style = 0;

    public AssetsFontAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(getTextStyle(attrs));
    }

    public AssetsFontAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(getTextStyle(attrs));
    }

    public AssetsFontAutoCompleteTextView(Context context) {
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
        // This runs on every init, so it replaces any android:imeOptions from the layout and is
        // set again after each setInputType call.
        setImeOptions(EditorInfo.IME_ACTION_NEXT);
        Typeface tf;
        switch (textStyle) {
            case Typeface.BOLD: // create custom bold face
                tf = TypefaceCache.getTypeface(TypefaceCache.ASSETS_FONT_FILE_BOLD, getContext());
                break;
            case Typeface.ITALIC: // italic uses the normal face
                tf = TypefaceCache.getTypeface(TypefaceCache.ASSETS_FONT_FILE_NORMAL, getContext());
                break;
            // Style 3 (bold plus italic) matches neither case above and ends here with the normal
            // face.
            default:
                tf = TypefaceCache.getTypeface(TypefaceCache.ASSETS_FONT_FILE_NORMAL, getContext());
                break;
        }
        setTypeface(tf);
    }

    @Override
    public void setInputType(int type) {
        // super.setInputType can swap the typeface, for example to monospace for password types,
        // so init reapplies the asset face from the stored style.
        super.setInputType(type);
        init(style);
    }
}
