package com.drarivex.shared.ui.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of an image. The result keeps the image's size;
 * a border as wide as the margin is cut away and left transparent.
 */
public class RoundedTransform implements Transformation {

    private final int mRadius;
    private final int mMargin;

    /**
     * @param radius corner radius in pixels
     * @param margin width in pixels of the transparent border around the rounded image
     */
    public RoundedTransform(int radius, int margin) {
        mRadius = radius;
        mMargin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();

        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(mMargin, mMargin, width - mMargin, height - mMargin), mRadius, mRadius, paint);

        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // The key tells Picasso's cache apart results of different radii and margins.
        return "rounded(radius=" + mRadius + ", margin=" + mMargin + ")";
    }
}
