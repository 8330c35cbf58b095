package com.drarivex.core.ui.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import bolts.AppLinks;

import com.amazon.insights.ABTestClient;
import com.amazon.insights.AmazonInsights;
import com.amazon.insights.Event;
import com.amazon.insights.EventClient;
import com.amazon.insights.InsightsCallback;
import com.amazon.insights.InsightsCredentials;
import com.amazon.insights.VariationSet;
import com.amazon.insights.error.InsightsError;
import com.facebook.Settings;
import com.drarivex.contentbase.engine.requests.RawConfigRequest;
import com.drarivex.core.R;
import com.drarivex.core.ui.AppLinkHandler;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.inappvoting.engine.SponsorVoteConfig;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AnalyticsActivity;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.ui.utils.RemoteImageLoader;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.io.InputStream;

/**
 * The splash screen shown at launch; forwards any deep link on to the MainActivity.
 */
public class SplashScreenActivity extends AnalyticsActivity implements RawConfigRequest.RawConfigLoadedListener {
	// how long we wait before we move on to the next activity
	private static final long SPLASH_DELAY_MS = 2000L;

	private ImageView mRemoteSponsorImage = null;

	// Amazon Insights code
	// A boolean that holds whether we should use AB Testing or not.
	private final boolean mUseABTesting = false;
	private AmazonInsights mInsightsInstance = null;
	private ABTestClient mABClient = null;
	private EventClient mEventClient = null;

	// the uri to resolve before proceeding to the main activity...
	private Uri mTargetUrl = null;

	// the delayed move on to the MainActivity, kept so it can be removed at destroy
	private Runnable mProceedRunnable = null;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();

		Settings.sdkInitialize(this);
		// This is null when the intent is not an app link.
		mTargetUrl = AppLinks.getTargetUrlFromInboundIntent(this, intent);

		// fall back to the intent data unless the app link targets our external scheme
		if (mTargetUrl == null || !mTargetUrl.toString().toLowerCase().startsWith(AppLinkHandler.SCHEME_EXTERNAL)) {
			// This may be null, in which case the MainActivity opens without an initial page.
			mTargetUrl = intent.getData();
		}

		// On this path there is no splash layout, no config request and no delay. The activity
		// finishes at once inside proceed().
		if (MainActivity.isRunning) {
			// the MainActivity is already running, so just proceed to the link/app
			proceed(mTargetUrl);
		}

		else {
			// the user has entered via a shortcut intent or launcher - this is the usual splash screen and login system
			if (mUseABTesting) {
				setupAmazonAB();
			}
			else {
				// The orientation is locked by device type: landscape on tablets and portrait on
				// phones.
				if (Utils.isTablet()) {
					AppAnalytics.getInstance().onLogEvent("App: Running on Tablet");
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE );
				} else {
					AppAnalytics.getInstance().onLogEvent("App: Running on Phone");
					setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT );
				}

				setContentView(R.layout.activity_splash_screen);
				SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPLASH);

				// request the raw config as early as possible
				RawConfigRequest rawConfigRequest = new RawConfigRequest();
				// The listener is set before loading so the result reaches TalentConfig through
				// onRawConfigLoaded.
				rawConfigRequest.setListener(this);
				rawConfigRequest.doLoadRawConfig();

				String sponsor_vote_url = getResources().getString(R.string.sponsor_vote_config_url);
				SponsorVoteConfig.getInstance().loadSponsorVoteConfig(sponsor_vote_url, 0);

				// now show the splash image for a moment before we continue
				mProceedRunnable = new Runnable() {
					@Override
					public void run() {
						// This fires SPLASH_DELAY_MS (2000 ms) after onCreate, whether or not the
						// raw config has loaded.
						proceed(mTargetUrl);
					}
				};
				getWindow().getDecorView().postDelayed(mProceedRunnable, SPLASH_DELAY_MS);

				AppAnalytics.getInstance().onSponsorSplashScreenShown();

				// This is only set on the splash path. Otherwise it stays null and onStart skips
				// the sponsor image.
				mRemoteSponsorImage = (ImageView) findViewById(R.id.remote_sponsor_image);
			}
		}
	}

    @Override
    public void onDestroy() {
        Log.debug(SplashScreenActivity.class, "onDestroy()");
        if (mProceedRunnable != null) {
            getWindow().getDecorView().removeCallbacks(mProceedRunnable);
        }
        super.onDestroy();
    }

	/**
	 * Load the remote sponsor image, sized for the device type.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (mRemoteSponsorImage != null) {
			ConfigJson config = Config.getInstance().getConfigJson();

			int dimens[] = null;
			if (Utils.isTablet()) {
				dimens = config.remoteSponsorSplashDimensTablet;
			} else {
				dimens = config.remoteSponsorSplashDimensPhone;
			}

			// The size is only applied when exactly two values are given, width then height in dp.
			// For example, {320, 100} sets 320dp by 100dp converted to pixels. Otherwise the
			// layout size is kept.
			if (dimens != null && dimens.length == 2) {
				mRemoteSponsorImage.getLayoutParams().width = Utils.getPixelFromDP(dimens[0]);
				mRemoteSponsorImage.getLayoutParams().height = Utils.getPixelFromDP(dimens[1]);
			}

			final String url = Utils.isTablet() ? config.remoteSponsorSplashUrlTablet : config.remoteSponsorSplashUrlPhone;

			// Loading is posted to the view's queue so it runs after the layout changes above.
			mRemoteSponsorImage.post(new Runnable() {
				@Override
				public void run() {
					RemoteImageLoader remoteImageLoader = new RemoteImageLoader();
					remoteImageLoader.initialise(SplashScreenActivity.this, mRemoteSponsorImage, url, "splash_sponsor_image", true);
				}
			});
		}
	}

	/**
	 * Start the MainActivity using the Uri provided.
	 *
	 * @param uri (can be null) to pass directly to the MainActivity to load as the initial api page.
	 */
	private void proceed(Uri uri) {
		// finish() removes the splash from the back stack, so Back does not return to it.
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, SplashScreenActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onResume() {
		AppAnalytics.getInstance().onLogEvent("Splash:SplashScreenActivity:onResume");
		super.onResume();
	}

	/** Setup the Amazon Insights AB Testing service */
	private void setupAmazonAB() {
		InsightsCredentials credentials = AmazonInsights.newCredentials("YOUR_AMAZON_INSIGHTS_APP_KEY", "YOUR_AMAZON_INSIGHTS_SECRET_KEY");
		mInsightsInstance = AmazonInsights.newInstance(credentials, getApplicationContext());
		mABClient = mInsightsInstance.getABTestClient();
		mEventClient = mInsightsInstance.getEventClient();

		requestABVariation();
	}

	/** Request for Variable Variation */
	private void requestABVariation() {
		mABClient.getVariations("Test Layouts").setCallback(new InsightsCallback<VariationSet>() {
			@Override
			public void onComplete(VariationSet variations) {

				// Local Variable
				String localKey = "navLayout";
				String localDefaultValue = "default";

				// Remote Variables
				variations.getVariation("Test Layouts").getVariableAsString(localKey, localDefaultValue);
				proceed(null);
			}

			@Override
			public void onError(InsightsError e) {
				super.onError(e);
				proceed(null);
			}

		});

		// record the nav layout event
		Event eventNavLayout = mEventClient.createEvent("eventNavLayout");
		mEventClient.recordEvent(eventNavLayout);
	}
	
	@Override
	public void onRawConfigLoaded(InputStream inputStream, String encoding, boolean is_json_array) {
		// The parsed config goes to TalentConfig. A failed load is ignored and the timed proceed
		// still happens.
		TalentConfig.getInstance().doHandleResult(inputStream, encoding, is_json_array);
	}
	
	@Override
	public void onRawConfigFailed() {
	}
}
