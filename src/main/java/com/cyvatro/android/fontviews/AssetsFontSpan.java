/*
 * Sets a cached typeface on the paint for both drawing and measuring, so the widths used for
 * layout match the drawn text, and turns on subpixel text positioning.
 */
package com.cyvatro.android.fontviews;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in an Assets font, loaded through TypefaceCache.
 */
public class AssetsFontSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public AssetsFontSpan(Context context, String fontFile) {
        typeface = TypefaceCache.getTypeface(fontFile, context);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        paint.setTypeface(typeface);
        // ORs the flag in, so the paint's other flags are kept.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
