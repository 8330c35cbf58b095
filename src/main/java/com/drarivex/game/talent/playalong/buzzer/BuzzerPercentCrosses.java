package com.drarivex.game.talent.playalong.buzzer;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.drarivex.game.talent.R;

public class BuzzerPercentCrosses extends Fragment {
	private ImageView mRedCrosses;
	private GameBuzzerController mParent;

	private int mCrossesWidth = 0;
	private boolean mGlobalLayout = false;

	private float mCurValue = 0;

	private View mView;

	public View getView() {
		return mView;
	}

	public void createWidgit(LayoutInflater layoutInflater, GameBuzzerController parent) {
		// Store the parent
		mParent = parent;

		// Set-up all the views
		mView = layoutInflater.inflate(R.layout.game_buzzer_percent_crosses, null);

		// Get the Red Cross
		mRedCrosses = (ImageView) mView.findViewById(R.id.image_red_cross);

		// Set-up an on global layout listener that gets the width of the
		// measuring box and converts to a percentage to be used later for
		// ticker etc
		mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The width is read once, before any setValue narrows the cross, so later
				// percentages always scale from the full width.
				if (!mGlobalLayout)
					if (mRedCrosses != null) {
						// Get the width just the once
						mCrossesWidth = mRedCrosses.getMeasuredWidth();
						mGlobalLayout = true;

						// Update from server now we have the measurements we
						// need
						mParent.refreshFromServerData();
					}
			}
		});

	}

	// ===========================================================================================
	// Public
	// ===========================================================================================
	public void setValue(float pct) {
		// Ignored until the width is known.
		if (!mGlobalLayout)
			return;
		// Generate the percentage width in pixels
		if (mCurValue != pct) {
			mCurValue = pct;

			// Get the width of the cross (note: full width is getMeasuredWidth,
			// which we measured earlier)
			int pct_width = (int) Math.abs(mCrossesWidth * (pct / 100));

			if (pct > 0) {
				mRedCrosses.setVisibility(View.VISIBLE);
				mRedCrosses.getLayoutParams().width = pct_width;
				mRedCrosses.requestLayout();
			} else
				mRedCrosses.setVisibility(View.INVISIBLE);
		}
	}
}
