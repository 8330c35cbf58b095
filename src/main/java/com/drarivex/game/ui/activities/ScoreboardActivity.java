package com.drarivex.game.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameFilterJson;
import com.drarivex.game.ui.fragments.ScoreboardFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

/**
 * Shows the scoreboard. On tablets it acts as a dialog that closes on an outside tap. A picked
 * opponent is returned through closeActivityWithResult.
 */
public class ScoreboardActivity extends AnalyticsActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (Utils.isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

		if (Utils.isTablet()) {
			setContentView(R.layout.activity_scoreboard);
		}
		else {
			setContentView(R.layout.activity_scoreboard);
		}

		// Set action bar back button.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Special dispatch method to close a scoreboard dialog when user tap outside of it's bounds on tablet devices
	 * @param ev
	 */
	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		// The outside-tap check runs only on tablets; phones dispatch touches unchanged.
		if (Utils.isTablet()) {
			Rect dialogBounds = new Rect();

			ScoreboardFragment fragment = (ScoreboardFragment) getSupportFragmentManager().findFragmentById(R.id.scoreboardFragment);

			if (fragment != null && fragment.getView() != null) {
				// The bounds come from the container holding the fragment's view rather than from
				// the view itself.
				View v = (View) fragment.getView().getParent();
				if (v != null) {
					v.getHitRect(dialogBounds);
					int x = (int) ev.getX();
					int y = (int) ev.getY();

					// Only the initial ACTION_DOWN outside the bounds closes the screen. The event
					// is still dispatched to super below, and finish() without setResult leaves
					// the result as RESULT_CANCELED.
					if ((!dialogBounds.contains(x,y)) && ev.getAction() ==  MotionEvent.ACTION_DOWN)
						finish();
				}
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// respond to menu item selection
		// Enable back button on the action bar
		if (item.getItemId() == android.R.id.home) {
			closeActivity();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE) {
			// Get our facebook helper class.
			FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
			if (facebookHelper != null) {
				facebookHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always reports RESULT_CANCELED with an empty intent.
	 */
	public void closeActivity() {
		// Prepare our bundle for response
		Intent returnIntent = new Intent();
		// Send our bundle back to the calling activity
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}

	/**
	 * The caller reads the chosen opponent from the "opponent" extra of a RESULT_OK result.
	 */
	public void closeActivityWithResult(String result, GameFilterJson opponent) {

		// Prepare our bundle for response
		Intent returnIntent = new Intent();
		returnIntent.putExtra("opponent", opponent);

		// Send our bundle back to the calling activity
		setResult(RESULT_OK, returnIntent);
		finish();
	}
}
