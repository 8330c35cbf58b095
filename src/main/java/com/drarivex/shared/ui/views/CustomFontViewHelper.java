/*
 * Applies a custom typeface to a TextView from its XML attributes. It uses the customFont
 * attribute when present and otherwise the font named by the custom_medium_font string resource.
 * Typefaces come from TypefaceCache, and failures are logged and reported without being thrown.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

class CustomFontViewHelper {
    public static void setCustomFont(TextView tv, Context ctx, AttributeSet attrs) {
        // Skipped in layout editor preview, where the typeface is never changed.
        if(tv.isInEditMode()) {
            return;
        }
        String customFont = null;
        if(attrs != null) {
            TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.ViewCustomFont);
            customFont = a.getString(R.styleable.ViewCustomFont_customFont);
            // A TypedArray must be recycled after reading so it can be reused.
            a.recycle();
        }
        if(customFont != null) {
            setCustomFont(tv, ctx, customFont);
        } else {
            String custom_medium_font = ctx.getResources().getString(R.string.custom_medium_font);
            // This covers both a missing attribute set and an attribute set that has no customFont
            // value.
            setCustomFont(tv, ctx, custom_medium_font);
        }
    }

    /**
     * The returned flag is ignored by the public method, so a failure only shows up in the log and
     * analytics.
     */
    private static boolean setCustomFont(TextView tv, Context ctx, String asset) {
        boolean success = false;
        try {
            Typeface tf = TypefaceCache.getTypeface(ctx, asset);
            tv.setTypeface(tf);
            tv.setPaintFlags(tv.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
            // Sets extra spacing to 0 and the multiplier to 1, so any spacing from XML or style is
            // replaced.
            tv.setLineSpacing(0, 1f); // reset line spacing
            success = true;
        } catch (Exception e) {
            Log.error(tv.getClass(), "Could not get typeface: " + asset, e);
            AppAnalytics.getInstance().onHandledException(e);
        }

        return success;
    }
}
