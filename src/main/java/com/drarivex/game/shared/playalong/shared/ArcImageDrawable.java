/*
 * Shows an image clipped to a circle whose centre sits at the middle of the view's bottom edge, so
 * only a dome rising from the bottom is visible. setRadius sets how far the dome reaches and asks
 * for a redraw. onSizeChanged stores the bounds that onDraw uses to place the centre, so a layout
 * pass has to happen before the first draw. Each constructor ends in setDefaults, which creates
 * the path and picks a layer type.
 */
package com.drarivex.game.shared.playalong.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

// +----------------------------------------------------------------------
// | ArcImageDrawable
// +----------------------------------------------------------------------
public class ArcImageDrawable extends ImageView {
	
	// +----------------------------------------------------------------------
	// | Private Member
	// +----------------------------------------------------------------------
	private Path mPath;
	/**
	 * Clip radius in pixels; while it is 0 the circle is empty, so the image stays hidden until
	 * setRadius gives a positive value.
	 */
	private float arcRadius = 0;
	private RectF mRect;

	// +----------------------------------------------------------------------
	// | Constructor / Init
	// +----------------------------------------------------------------------
    public ArcImageDrawable(Context context) {
        super(context);
        setDefaults();
    }
    public ArcImageDrawable(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    	setDefaults();
    }
    public ArcImageDrawable(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
    	setDefaults();
    }
    private void setDefaults() {

    	mPath = new Path();

    	// JELLY_BEAN_MR2 and later get a hardware layer; earlier releases draw into a software layer.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
    		setLayerType(View.LAYER_TYPE_HARDWARE, null);
    	} else {
    		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    	}
    }

    public void setRadius(float r) {
    	arcRadius = r;
    	// Negative input is clamped, so setRadius(-5) hides the image just as setRadius(0) does.
    	if(arcRadius < 0)
    		arcRadius = 0;
    	invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	// Full view bounds; for a 200x100 view the clip circle is centred at (100, 100).
    	mRect = new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw (@NonNull Canvas canvas)
    {
        if(mPath != null) {
        	// clip to a circle centred on the bottom edge
        	mPath.reset();
        	// For that 200x100 view a radius of 100 shows a half-disc, and about 142 or more
        	// reaches the top corners and shows the whole image.
        	mPath.addCircle(mRect.centerX(), mRect.bottom, arcRadius, Path.Direction.CW);
        	canvas.clipPath(mPath);

            super.onDraw(canvas);
		}
    }
}
