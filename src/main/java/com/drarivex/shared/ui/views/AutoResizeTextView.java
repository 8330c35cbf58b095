package com.drarivex.shared.ui.views;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text until it fits the view, but not below the minimum text size.
 * The size set last is the largest one used; the text grows back to it when it fits again.
 * <p>setTextSize(float) takes pixels here, the unit getTextSize() returns.</p>
 */
public class AutoResizeTextView extends TextView {

    /**
     * Step in pixels by which the text size is lowered while the text does not fit.
     */
    private static final float SIZE_STEP = 1f;

    /**
     * The size set by the last setTextSize call (or by the layout), in pixels.
     */
    private float mMaxTextSize;

    /**
     * The smallest size the text may shrink to, in pixels. 0 until setMinTextSize is called; the
     * text then never goes below 1 pixel.
     */
    private float mMinTextSize = 0f;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaxTextSize = getTextSize();
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMaxTextSize = getTextSize();
    }

    /**
     * Sets the smallest text size the text may shrink to.
     * @param minTextSize size in pixels
     */
    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        resizeText();
    }

    /**
     * Sets the largest text size, in pixels, and fits the text again.
     */
    @Override
    public void setTextSize(float size) {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        mMaxTextSize = getTextSize();
        resizeText();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            resizeText();
        }
    }

    /**
     * Lowers the size from the largest one until the text fits. It does nothing before the view has
     * been laid out, so callers reading getTextSize() after layout see the fitted size.
     */
    private void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Also true while the TextView constructor sets the first text, before mMaxTextSize is set.
        if (width <= 0 || height <= 0 || mMaxTextSize <= 0) {
            return;
        }

        CharSequence text = getText();
        float minSize = Math.min(Math.max(mMinTextSize, 1f), mMaxTextSize);
        float size = mMaxTextSize;
        while (size > minSize && !fits(text, size, width, height)) {
            size = Math.max(minSize, size - SIZE_STEP);
        }

        if (size != getTextSize()) {
            // super, so the largest size stays as it was set.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    private boolean fits(CharSequence text, float size, int width, int height) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        // getMaxLines() is -1 when the limit is a height rather than a number of lines.
        int maxLines = getMaxLines();
        return layout.getHeight() <= height && (maxLines < 0 || layout.getLineCount() <= maxLines);
    }
}
