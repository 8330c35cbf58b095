/*
 * Image view that draws only a pie-slice wedge of its image. setAngles stores a start and sweep in
 * degrees and asks for a redraw, onSizeChanged records an oval spanning the view's bounds, and
 * onDraw builds a center-to-arc-to-center path from both, clips the canvas to it, then lets
 * ImageView draw the image inside that wedge.
 */
package com.drarivex.game.playalong.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SweepImageDrawable extends ImageView {
	private float startAngle=0f;
	private float sweepAmount=0f;
	private android.graphics.Path mPath;
	private android.graphics.RectF mOval;

	public SweepImageDrawable(Context context) {
		super(context);
		setDefaults();
	}

	public SweepImageDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDefaults();
	}

	public SweepImageDrawable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setDefaults();
	}

	private void setDefaults () {
		mPath = new android.graphics.Path();

		// Path clipping needs a software layer
		setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	public void setAngles (float start, float sweep) {
		// Shifts the start back by 270 degrees, and a negative result wraps by subtracting its
		// size from 359, so start 90 gives -180 and is stored as 179.
		this.startAngle = start - 270f;
		this.sweepAmount = sweep;

		if (this.startAngle < 0) {
			this.startAngle=359f-Math.abs(this.startAngle);
		}
		if (this.sweepAmount < 0) {
			this.sweepAmount=359f-Math.abs(this.sweepAmount);
		}

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {

		this.mOval = new RectF(0f, 0f, w, h);
	}

	@Override
	protected void onDraw(@android.support.annotation.NonNull Canvas canvas) {
		if (this.mPath != null) {
			this.mPath.reset();
			// The path runs from the center along the arc and back to the center, so it encloses a
			// closed wedge rather than a thin arc.
			this.mPath.moveTo(this.mOval.centerX(), this.mOval.centerY());
			this.mPath.addArc(this.mOval, startAngle, sweepAmount);
			this.mPath.lineTo(this.mOval.centerX(), this.mOval.centerY());

			canvas.clipPath(this.mPath);

			super.onDraw(canvas);
		}
	}
}
