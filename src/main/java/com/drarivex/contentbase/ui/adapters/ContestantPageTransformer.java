/*
 * Scales each ViewPager page by its offset from the centre, but with MIN_SCALE and MAX_SCALE both
 * 1.0 every page ends at scale 1: beyond a quarter page from centre it gets MIN_SCALE, and inside
 * that range it gets 1.0 - |position| * 0 = 1.0.
 */
package com.drarivex.contentbase.ui.adapters;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ContestantPageTransformer implements ViewPager.PageTransformer {
    public static final float MIN_SCALE = 1.0f;
    public static final float MAX_SCALE = 1.0f;


    public void transformPage(View view, float position) {

        if (position <= -0.25f || position >= 0.25f) {
            view.setScaleX(MIN_SCALE);
            view.setScaleY(MIN_SCALE);
        } else {
            float scaleFactor = MAX_SCALE - Math.abs(position)* (MAX_SCALE - MIN_SCALE);
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
