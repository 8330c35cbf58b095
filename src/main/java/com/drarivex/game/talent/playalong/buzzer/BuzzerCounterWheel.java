package com.drarivex.game.talent.playalong.buzzer;

import android.app.Fragment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drarivex.game.talent.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Eight-digit counter whose shown value climbs towards the last target in steps, one step per
 * refresh tick.
 */
public class BuzzerCounterWheel extends Fragment {
	private LinearLayout mContainer = null;
	private final ArrayList<BuzzerCounterDigit> mDigits = new ArrayList<BuzzerCounterDigit>();
	private final Handler mRefreshHandler = new Handler();
	private Timer mRefreshTimer;
	private TimerTask mRefreshTimerTask;

	// This ticks up towards the current value at a timed rate / resolution
	private int mDisplayValue = 0;

	// This is used to remeber where we've got to and to figure out the next
	// value to tick up to
	private int mPrevValue = 0;
	private int mCurValue = 0;
	private int mDiff = 0;
	private int mRemain = 0;
	private int mIncrease = 0;

	private boolean[] mIncArray = null;
	private int mIncCounter = 0;
	private int mAnimateSlices = 0;

	private final int mFreezeSlices = 0;
	private final int mAnimateCycles = 1;

	private View mView;

	public View getView() {
		return mView;
	}

	public void createWheel(LayoutInflater layoutInflater) {
		// Set-up all the views
		mView = layoutInflater.inflate(R.layout.game_buzzer_counterwheel, null);

		// Get the Container
		mContainer = (LinearLayout) mView.findViewById(R.id.layout_digits);

		// Create the Digits
		for (int i = 0; i < 8; i++) {
			// Digits are added left to right, so index i matches character i of the padded string
			// in updateAnimatedValues.
			BuzzerCounterDigit new_digit = new BuzzerCounterDigit();
			new_digit.createDigit(layoutInflater);
			mContainer.addView(new_digit.getView());
			mDigits.add(new_digit);
		}

		// The table must exist before any refresh with a remainder, as getIncreaseAmount reads
		// mIncArray. The refresh here draws the initial zeros.
		generateUpdateTable();
		doRefreshCounter();
	}

	synchronized void stopRefreshTimer() {
		if (mRefreshTimer != null) {
			mRefreshTimer.cancel();
			mRefreshTimer = null;
		}
		if (mRefreshTimerTask != null) {
			mRefreshTimerTask.cancel();
			mRefreshTimerTask = null;
		}
	}

	/**
	 * Ticks every 1000 ms from now. The timer thread only posts, so the digit views are updated on
	 * the thread that created this wheel.
	 */
	public synchronized void startRefreshTimer() {
		stopRefreshTimer();

		if (mRefreshTimer == null) {
			mRefreshTimer = new Timer();

			mRefreshTimerTask = new TimerTask() {
				@Override
				public void run() {
					mRefreshHandler.post(mRefreshTimerTick);
				}
			};

			mRefreshTimer.schedule(mRefreshTimerTask, 0, 1000);
		}
	}

	private void generateUpdateTable() {
		// Generate a boolean array for ticker update rate
		if (mIncArray != null)
			mIncArray = null;

		int refresh_in_secs = 10;

		// We then take the array of seconds and make each numset[x] of array
		// into seconds
		// Add on for freezeSlices
		int i = refresh_in_secs + 1;
		// With 10 seconds, one cycle and no freeze slices, this gives 11 slices and an array of 11
		// trues.
		mAnimateSlices = i;

		// Work out of slices per update (animation plus freeze)
		int slices = mAnimateSlices / mAnimateCycles;

		// rounded slices per cycle
		double slices_per_anim = Math.floor(slices);

		// Size the array as 0 (obviously) + slices_per_anim + freeze per cycles
		int len = (int) (0 + (slices_per_anim * mAnimateCycles));

		// Create the new array
		mIncArray = new boolean[len];

		int index = 0;

		for (int cycle = 0; cycle < mAnimateCycles; cycle++) {
			// The animation, generate true for max animated slices;
			for (int slice = 0; slice < slices_per_anim; slice++) {
				mIncArray[index] = true;
				index++;
			}

			// The freeze, generate false for max freeze slices
			for (int pause = 0; pause < mFreezeSlices; pause++) {
				mIncArray[index] = false;
				index++;
			}
		}
	}

	private int getIncreaseAmount() {
		boolean try_update = true;
		double amount = -1;

		// See if we've run over, or haven't reached the max
		if (mIncCounter < mIncArray.length)
			// When we are still before the last element see if we should even
			// check for an update
			if (mIncArray[mIncCounter] == false)
				try_update = false;

		// If we may update then substitute as needed t work out how much to
		// increase
		if (try_update)
			amount = Math.floor(mDiff / mAnimateSlices);

		// -1 only when the current slot is false. Past the end of the table, updates always
		// proceed.
		return (int) amount;
	}

	private void doRefreshCounter() {
		// Increase the counter to see if we should jump forward
		mIncCounter++;

		if (mRemain > 0) {
			// Get the increase amount
			mIncrease = getIncreaseAmount();

			// If the returned amount is 0 (not yet time to increase) then use
			// remaining
			if (mIncrease == 0)
				if (mRemain > 0)
					mIncrease = mRemain;

			// If the amount has gone over the top use remaining
			if (mIncrease > mRemain)
				mIncrease = mRemain;

			// If an amount greater than 0 just increase the value
			if (mIncrease > 0) {
				mDisplayValue += mIncrease;
				mRemain -= mIncrease;
			}
		} else
			// Or, if there is nothing left stop diff from updating
			mDiff = 0;

		updateAnimatedValues();
	}

	// ===========================================================
	// Public
	// ===========================================================
	public void resetTicker() {
		mIncCounter = 0;
		mDisplayValue = 0;
		mPrevValue = 0;
		mCurValue = 0;
		mDiff = 0;
		mRemain = 0;
	}

	public void setValue(int new_value) {
		mIncCounter = 0;
		mPrevValue = mCurValue;

		if (new_value == mCurValue)
			return;

		// Only increases are taken. A lower value leaves the target unchanged, but the step is
		// still recomputed from the shown value.
		if (new_value > mPrevValue)
			mCurValue = new_value;

		// This is the largest value the eight digit wheels can show.
		if (mCurValue > 99999999)
			mCurValue = 99999999;

		// Measured from the shown value, so a new target in mid-count restarts the step size from
		// where the display has got to.
		mDiff = mCurValue - mDisplayValue;
		mRemain = mDiff;
	}

	// ===========================================================
	// Update animation values
	// ===========================================================
	private final Runnable mRefreshTimerTick = new Runnable() {
		public void run() {
			doRefreshCounter();
		}
	};

	private void updateAnimatedValues() {
		// Convert the value to a string to processs digits
		String strNewValue = padString(((int) Math.floor(mDisplayValue)), 8, ' ');

		// OK, lets go through the string looking for numerics and update the
		// digits
		for (int i = 0; i < strNewValue.length(); i++) {
			// What charactwe are we looking at?
			char cha = strNewValue.charAt(i);

			// Pick out only the numbers as we're passing them to a counter
			// wheel
			switch (cha) {
				case '0':
				case ' ':
					mDigits.get(i).setValue(0);
					break;
				case '1':
					mDigits.get(i).setValue(1);
					break;
				case '2':
					mDigits.get(i).setValue(2);
					break;
				case '3':
					mDigits.get(i).setValue(3);
					break;
				case '4':
					mDigits.get(i).setValue(4);
					break;
				case '5':
					mDigits.get(i).setValue(5);
					break;
				case '6':
					mDigits.get(i).setValue(6);
					break;
				case '7':
					mDigits.get(i).setValue(7);
					break;
				case '8':
					mDigits.get(i).setValue(8);
					break;
				case '9':
					mDigits.get(i).setValue(9);
					break;

				// Non numeric characters are ignored
				default:
					break;
			}
		}
	}

	private String padString(int number, int length, char leadingchar) {
		String result = "" + number;

		while (result.length() < length)
			result = leadingchar + result;

		return result;
	}
}
