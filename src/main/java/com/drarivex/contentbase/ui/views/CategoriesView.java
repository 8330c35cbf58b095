/*
 * An empty RelativeLayout subclass. The one- and two-argument constructors hand off to the
 * three-argument one, passing null attributes and a default style of 0.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CategoriesView extends RelativeLayout {

    public CategoriesView(Context context) {
        this(context, null);
    }

    public CategoriesView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CategoriesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
}
