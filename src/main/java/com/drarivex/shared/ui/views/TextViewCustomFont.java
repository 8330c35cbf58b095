/*
 * A TextView whose constructors all lead to the three-argument one, which hands the view, context
 * and attributes to CustomFontViewHelper.setCustomFont, and which drops touch events landing below
 * the bottom padding edge.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class TextViewCustomFont extends TextView {

    public TextViewCustomFont(Context context) {
        this(context, null, 0);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextViewCustomFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        CustomFontViewHelper.setCustomFont(this, context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Example: with a measured height of 100 and a bottom padding of 20, a touch at y 85
        // exceeds 80, so it returns false without dispatching.
        float y = event.getY();
        // Touches that fall within the bottom padding are ignored
        return (y > getMeasuredHeight() - getPaddingBottom()) ? false : super.dispatchTouchEvent(event);
    }
}
