/*
 * Draws one half of a circular ring as a stroked arc within the drawable's bounds, so two
 * instances, one LEFT and one RIGHT, can each colour a half of an avatar border.
 */
package com.drarivex.game.playalong.friends;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class DualChoiceDrawable extends Drawable
{
    public static enum Orientation
    {
        LEFT,
        RIGHT
    }

    /**
     * Chooses which half is drawn; any other value draws nothing.
     */
    private final Orientation mAngle;
    private final Paint mPaint;
    private final RectF mRectF;

    public DualChoiceDrawable(int color, Orientation angle, float stroke)
    {
        mAngle = angle;
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setAntiAlias(true);

        mRectF = new RectF();
    }

    public void setStrokeWidth(float strokeWidth)
    {
        mPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.save();

        Rect bounds = getBounds();
        mRectF.set(bounds);

        if(mAngle == Orientation.LEFT)
        {
            // Android measures angles clockwise from three o'clock, so 95 to 265 degrees is the
            // left half, leaving 5-degree gaps beside the top and bottom.
            canvas.drawArc(mRectF, 95, 170, false, mPaint);
        }
        else if(mAngle == Orientation.RIGHT)
        {
            // 275 degrees plus 170 ends at 85, the mirrored right half with the same gaps.
            canvas.drawArc(mRectF, 275, 170, false, mPaint);
        }

        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha)
    {
        mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf)
    {

    }

    @Override
    public int getOpacity()
    {
        return 0;
    }
}
