/*
 * Animates one digit of a rolling counter by sliding the wheel image vertically to the offset for
 * the requested digit. createDigit must run first: it inflates the view and finds the wheel image,
 * and on tablets it doubles the digit height and scales the ten-digit span to match. setValue then
 * builds a one-second TranslateAnimation from the old digit's offset to the new one and keeps the
 * final position.
 */
package com.drarivex.game.talent.playalong.buzzer;

import android.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.drarivex.game.talent.R;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Utils;

public class BuzzerCounterDigit extends Fragment {
	private ImageView mImageCounterWheel = null;

	public enum AnimDirection {
		BACKWARD, FORWARD
	}

	private final int DIGIT_HEIGHT = 26;
	private final int DIGIT_HEIGHT_TAB = 52;

	private int mDigitHeight = DIGIT_HEIGHT;

	private int mStartY = DIGIT_HEIGHT;
	private int mBaseY = 260;
	private int mOffsetY = 0;

	private int mAnimStart = 0;
	private int mAnimEnd = 0;

	/**
	 * Starts at 9, so a first setValue(9) returns without animating.
	 */
	private int mValue = 9;

	private View mView;

	public View getView() {
		return mView;
	}

	public void createDigit(LayoutInflater layoutInflater) {
		mView = layoutInflater.inflate(R.layout.game_buzzer_digit, null);

		// Get the Counter Wheel Image
		mImageCounterWheel = (ImageView) mView.findViewById(R.id.image_counter_wheel);

		if (Utils.isTablet()) {
			mDigitHeight = DIGIT_HEIGHT_TAB;
			mStartY = DIGIT_HEIGHT_TAB;
			mBaseY = mStartY * 10;
		}
	}

	public void setValue(int pvalue) {
		if (pvalue == mValue)
			return;

		AnimDirection animDirection = AnimDirection.FORWARD;
		int old_value = mValue;
		mValue = pvalue;

		if (mValue < old_value)
			animDirection = AnimDirection.BACKWARD;

		// Offsets are in dp and are converted through GameUtils.DpToPx before the animation is
		// built.
		int start = mStartY + (mDigitHeight * old_value);
		int end = 0;

		if (animDirection == AnimDirection.FORWARD) {
			end = mOffsetY = mStartY + (mValue * mDigitHeight);
		} else {
			// Going down adds mBaseY, one span of ten digits, so the strip still moves upward. On
			// a phone, 7 to 2 runs from 26+182=208 to 26+260+52=338 dp, while 3 to 7 runs from 104
			// to 208.
			end = mOffsetY = mStartY + (mBaseY) + (mValue * mDigitHeight);
		}

		mAnimEnd = GameUtils.DpToPx(end);
		mAnimStart = GameUtils.DpToPx(start);

		TranslateAnimation animation = new TranslateAnimation(0, 0, 0 - mAnimStart, 0 - mAnimEnd);

		animation.setDuration(1000);
		animation.setFillAfter(true);
		mImageCounterWheel.startAnimation(animation);
	}
}
