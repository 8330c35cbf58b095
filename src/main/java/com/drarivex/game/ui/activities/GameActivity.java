package com.drarivex.game.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.drarivex.game.R;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;

/**
 * Hosts the GameFragment declared in activity_game and hands it the URL and state override that
 * launch() puts in the intent.
 */
public class GameActivity extends AnalyticsActivity {

	public static final String EXTRA_URL = "URL";
	public static final String EXTRA_OVERRIDE = "OVERRIDE";

	private GameFragment mFragment;
	private String mUrl;
	private String mStateOverride;

	/**
	 * Launches the activity with a relative url.
	 * @param context
	 * @param url
	 */
	public static void launch(Context context, String url) {
		launch(context, url, null);
	}

	/**
	 * Launches the activity with a relative url and a state override.
	 * @param context
	 * @param url
	 * @param state_override
	 */
	public static void launch(Context context, String url, String state_override) {
		launch(context, url, state_override, null);
	}

	/**
	 * Launches the activity with a relative url, a state override and extra arguments.
	 * @param context
	 * @param url
	 * @param state_override
	 * @param extras
	 */
	public static void launch(Context context, String url, String state_override, Bundle extras) {
		Intent intent = new Intent(context, GameActivity.class);
		intent.putExtra(EXTRA_URL, url);
		intent.putExtra(EXTRA_OVERRIDE, state_override);
		// Extras are merged after URL and OVERRIDE, so a bundle holding either key replaces the
		// value passed in.
		if (extras != null)
			intent.putExtras(extras);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Both branches load the same layout; only the orientation lock differs: landscape on
		// tablets, portrait otherwise.
		if (Utils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(R.layout.activity_game);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			setContentView(R.layout.activity_game);
		}

		FragmentManager fm = getSupportFragmentManager();
		mFragment = (GameFragment) fm.findFragmentById(R.id.gameFragment);

		// Set action bar back button.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		if (getIntent() != null) {
			mUrl = getIntent().getStringExtra(EXTRA_URL);
			mStateOverride = getIntent().getStringExtra(EXTRA_OVERRIDE);

			// The fragment is told only when at least one of the two extras is present. This
			// relies on the layout declaring R.id.gameFragment, since mFragment is not
			// null-checked.
			if (mUrl != null || mStateOverride != null) {
				mFragment.setUrlOverride(mUrl, mStateOverride);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Enable back button on the action bar
		if (item.getItemId() == android.R.id.home) {
			closeActivity();
		}

		// The home press still reaches super after finish() has been requested.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// FACEBOOK_REQUEST_CODE is forwarded to the fragment tagged FACEBOOK_FRAG, if it is attached,
		// and any other code to the game fragment. Every code then goes on to super.
		if (requestCode == FacebookHelper.FACEBOOK_REQUEST_CODE) {
			// Get our facebook helper class.
			FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().findFragmentByTag("FACEBOOK_FRAG");
			if (facebookHelper != null) {
				facebookHelper.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			mFragment.onActivityResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Always reports RESULT_CANCELED with an empty intent, so the caller gets no data back.
	 */
	public void closeActivity() {
		// Prepare our bundle for response
		Intent returnIntent = new Intent();
		// Send our bundle back to the calling activity
		setResult(RESULT_CANCELED, returnIntent);
		finish();
	}
}
