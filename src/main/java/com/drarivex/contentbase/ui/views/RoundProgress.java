/*
 * A progress indicator built from two stacked images inflated from a layout: a track and a
 * clip-drawable progress image whose visible part follows progress divided by max. During
 * construction, the drawable resource ids and the starting progress are read from the view's XML
 * attributes in the app's own namespace. The original ids are kept so reset can restore them after
 * setProgressDrawable or setTrackDrawable has swapped them.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ClipDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.drarivex.contentbase.R;

public class RoundProgress extends RelativeLayout {


    private int mProgress, originalProgressID, originalTrackID;
    private ImageView progressDrawableImageView, trackDrawableImageView;
    /**
     * Defaults to 200. Changing it does not recompute the current level; it only takes effect on
     * the next setProgress.
     */
    private int max = 200;
    private static final int MOD = 2;

    public RoundProgress(Context context, AttributeSet attrs) {

        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.round_progress, this);

        setup(context, attrs);
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    void setup(Context context, AttributeSet attrs) {

        // Values below are read straight from attrs, and this TypedArray is only recycled at the
        // end.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RoundProgress);

        // Grab common prefix for attributes.
        String xmlns = "http://schemas.android.com/apk/res/" + context.getPackageName();

        // Grab progress drawable attribute reference ID.
        int bgResource = attrs.getAttributeResourceValue(xmlns, "progressDrawable", 0);
        originalProgressID = bgResource;  // Keep so we can reset to this.
        progressDrawableImageView = (ImageView) findViewById(R.id.progress_drawable_image_view);
        progressDrawableImageView.setBackgroundResource(bgResource);

        // Grab track drawable attribute reference ID.
        bgResource = attrs.getAttributeResourceValue(xmlns, "trackDrawable", 0);
        originalTrackID = bgResource; // Keep so we can reset to this.
        trackDrawableImageView = (ImageView) findViewById(R.id.track_image_view);
        trackDrawableImageView.setBackgroundResource(bgResource);

        // Sets the starting progress from XML, defaulting to 0, which gives clip level 0.
        int progress = attrs.getAttributeIntValue(xmlns, "progress", 0);
        setProgress(progress);

        a.recycle();
    }

    public void reset() {
        setProgressDrawable(originalProgressID);
        setTrackDrawable(originalTrackID);
    }

    void setProgressDrawable(int id) {
        progressDrawableImageView.setBackgroundResource(id);
    }

    void setTrackDrawable(int id) {
        trackDrawableImageView.setBackgroundResource(id);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Maps progress onto the clip drawable's 0 to 10000 level scale. With max 200, a value of 50
     * gives 0.25 × 10000 = level 2500, which reveals a quarter of the image.
     */
    void setProgress(Integer value) {
        mProgress = value;
        ClipDrawable drawable = (ClipDrawable) progressDrawableImageView.getBackground();
        double percent = ((double) value.intValue()) / max;
        // Flooring drops fractional levels: a value of 1 out of 3 gives 3333, not 3334.
        int level = ((int) Math.floor(percent * 10000));
        drawable.setLevel(level);
    }

}
