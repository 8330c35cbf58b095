package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class OutlineTextView extends TextView {

    private float mStrokeWidth;
    /**
     * Integer so null can mean no stroke is set. onDraw then does only the normal draw.
     */
    private Integer mStrokeColor;

    private Paint.Join mStrokeJoin;
    private float mStrokeMiter;

    public OutlineTextView(Context context) {
        super(context);
    }

    public OutlineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutlineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    void setStroke(float width, int color, Paint.Join join, float miter) {
        mStrokeWidth = width;
        mStrokeColor = color;

        mStrokeJoin = join;
        mStrokeMiter = miter;
    }

    /**
     * Sets a stroke of the passed-in width and color on the text displayed by this TextView.
     *
     * @param width Width of stroke (in pixels)
     * @param color Color for the stroke
     */
    public void setStroke(float width, int color) {
        // Round joins by default. The miter limit of 5 only affects MITER joins.
        setStroke(width, color, Paint.Join.ROUND, 5f);
    }

    /**
     * Draws the text with a customizable stroke.
     */
    @Override
    public void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        // Captured before the stroke pass changes the text colour, so the fill pass can restore
        // it.
        int restoreColor = getCurrentTextColor();

        if (mStrokeColor != null) {
            TextPaint paint = getPaint();

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(mStrokeJoin);
            paint.setStrokeMiter(mStrokeMiter);

            // The stroke pass is drawn in the stroke colour. The fill pass drawn afterwards covers
            // the inner half of the stroke, leaving an outline.
            setTextColor(mStrokeColor);
            paint.setStrokeWidth(mStrokeWidth);
            super.onDraw(canvas);

            // The paint is shared, so its style must go back to FILL for later draws.
            paint.setStyle(Paint.Style.FILL);
            setTextColor(restoreColor);
            super.onDraw(canvas);
        }
    }
}
