/*
 * Loads typefaces from the assets fonts folder and keeps each one in a static map keyed by asset
 * name.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

class TypefaceCache {
    private static final String FONTS_SUBDIR = "fonts/";
    private static final HashMap<String, Typeface> sTypefaceMap = new HashMap<String, Typeface>();

    public static Typeface getTypeface(Context ctx, String asset) {
        Typeface tf = sTypefaceMap.get(asset);
        // On a miss the Typeface is built from fonts/ plus the asset name, then stored for later
        // calls.
        if (tf == null) {
            tf = Typeface.createFromAsset(ctx.getAssets(), FONTS_SUBDIR +asset);
            sTypefaceMap.put(asset, tf);
        }
        return tf;
    }

}
