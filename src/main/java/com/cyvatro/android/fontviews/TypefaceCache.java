/*
 * Loads asset font files into Typeface objects and keeps them in a static map keyed by file name,
 * so each file is read from assets once per process and every view shares the same instance.
 */
package com.cyvatro.android.fontviews;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;

import net.ontopia.utils.spfork.HashMap;

public class TypefaceCache {
    public static final String ASSETS_FONT_FILE_NORMAL = "roboto_light.ttf";
    public static final String ASSETS_FONT_FILE_BOLD = "roboto_medium.ttf";

    private static Map<String, Typeface> typefaceCache = new HashMap<>();

    public static Typeface getTypeface(String name, Context ctx) {
        Typeface typeface = typefaceCache.get(name);
        if (null == typeface) {
            // On the first request for a name the face is created from the given context's assets
            // and stored; later calls return the stored face and ignore the context.
            typeface = Typeface.createFromAsset(ctx.getAssets(), name);
            typefaceCache.put(name,typeface);
        }
        return typeface;
    }

}
