/*
 * Draws the image through a mask taken from a resource, which can be a nine-patch or a plain
 * bitmap. Each draw renders the image into an offscreen layer, draws the mask, stretched or scaled
 * to the view size, into a new bitmap, and composites that bitmap with DST_IN. The image therefore
 * keeps only the pixels where the mask has alpha: a mask alpha of 0 erases the image there, 255
 * keeps it, and 128 leaves it about half transparent.
 */
package com.drarivex.shared.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;

public class MaskedImageView extends AspectRatioImageView {
    private static final int NO_MASK = -1;

    /**
     * NO_MASK is negative, so onDraw skips masking until a positive resource ID is set.
     */
    private int mMaskId = NO_MASK;
    private int mWidth = -1;
    private int mHeight = -1;

    private NinePatchDrawable mMaskNinePatchDrawable = null;
    private Bitmap mMaskBitmap = null;
    private boolean mMaskIsNinePatch = false;

    private Paint mPaint = null;

    public MaskedImageView(Context context) {
        super(context);
        initPaint();
    }

    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    private void initPaint() {
        // Bitmap filtering is off here because the mask is already smoothed by the filtered
        // scaling in onDraw.
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setFilterBitmap(false);
    }

    /**
     * Sets the mask from a resource, which may be a 9-patch or a plain bitmap.
     * A value of 0 or less clears the mask.
     *
     * @param maskId the resource ID of the mask
     */
    @Deprecated
    public void setImageMaskResource(int maskId) {
        // Setting the same ID again does nothing and does not redraw.
        if (mMaskId != maskId) {
            if (maskId <= 0) {
                mMaskId = NO_MASK;
                mMaskNinePatchDrawable = null;
                mMaskBitmap = null;
            } else {
                mMaskId = maskId;

                Bitmap mask = BitmapFactory.decodeResource(getResources(), maskId);

                // A plain bitmap has no nine-patch chunk, so the check returns false and the
                // decoded bitmap becomes the mask.
                byte[] chunk = mask.getNinePatchChunk();
                mMaskIsNinePatch = NinePatch.isNinePatchChunk(chunk);

                if (mMaskIsNinePatch) {
                    // Loading it as a drawable keeps the stretch regions, so the decoded bitmap is
                    // dropped.
                    mMaskNinePatchDrawable = (NinePatchDrawable) getResources().getDrawable(maskId);
                    mMaskBitmap = null;
                } else {
                    mMaskBitmap = mask;
                    mMaskNinePatchDrawable = null;
                }
            }
            invalidate();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas viewCanvas) {
        // The offscreen layer confines DST_IN to this view's own pixels. Without it, the mask
        // would also cut into whatever is drawn beneath the view.
        viewCanvas.saveLayerAlpha(0, 0,
                viewCanvas.getWidth(), viewCanvas.getHeight(),
                0xFF, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

        // Draw image to be masked
        super.onDraw(viewCanvas);

        // The canvas size is read on every draw, and a new mask bitmap is allocated each time to
        // match it.
        if (mMaskId >= 0) {
            mWidth = viewCanvas.getWidth();
            mHeight = viewCanvas.getHeight();

            // Create mutable bitmap for mask image, then draw mask image on it
            Bitmap mutableBitmap = Bitmap.createBitmap(
                    mWidth, mHeight, Bitmap.Config.ARGB_8888
            );

            // Create canvas with mutable bitmap to draw mask image
            Canvas canvas = new Canvas(mutableBitmap);

            if (mMaskIsNinePatch && mMaskNinePatchDrawable != null) {
                // Ninepatch drawable so stretch it to the view bounds
                mMaskNinePatchDrawable.setBounds(0, 0, mWidth, mHeight);
                mMaskNinePatchDrawable.getPaint().setAntiAlias(true);
                mMaskNinePatchDrawable.draw(canvas);
            } else if (mMaskBitmap != null) {
                // Bitmap so must scale it to required size
                Bitmap scaledMask = Bitmap.createScaledBitmap(
                        mMaskBitmap, mWidth, mHeight, true
                );

                canvas.drawBitmap(scaledMask, 0, 0, mPaint);
            }

            // Set only for compositing the mask onto the image. The same paint draws the scaled
            // mask above, so it has to be plain again before the next frame.
            mPaint.setXfermode(mPorterDuffXfermode);

            viewCanvas.drawBitmap(mutableBitmap, 0, 0, mPaint);

            mPaint.setXfermode(null);
        }

        // Merges the masked layer into the view canvas.
        viewCanvas.restore();
    }

    /**
     * Recycles the plain mask bitmap and drops the paint. It is package-private, so only code in
     * this package can call it.
     */
    void destroy() {
        mMaskNinePatchDrawable = null;
        if (mMaskBitmap != null) {
            mMaskBitmap.recycle();
            mMaskBitmap = null;
        }
        mPaint = null;
    }

    /**
     * Field initializers run before the constructor bodies, so this is set before onDraw can use
     * it even though it is declared last.
     */
    private final PorterDuffXfermode mPorterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
}
