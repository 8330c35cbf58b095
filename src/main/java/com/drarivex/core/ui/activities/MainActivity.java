/*
 * Runs the app's main screen: a tabbed content area whose fragments for latest news, the
 * play-along game, social, voting and contestants are swapped in by selectNavItem, plus a side
 * drawer of extra actions and a header whose logo and sponsor images animate between an expanded
 * and a collapsed layout. The activity is also the listener for remote config loads, OAuth
 * sign-ins, Flurry ads, in-app voting, purchases and news-item requests, so most methods are
 * callbacks that forward results to the current fragment or show a dialog. onCreate wires views
 * and listeners and starts push registration, onStart replays any config callbacks that finished
 * earlier, and onResume handles a pending app-link intent. Fragment references live in fields that
 * are all cleared together before a new tab fragment is created, so after any tab switch at most
 * one of them is non-null.
 */
package com.drarivex.core.ui.activities;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.gemius.sdk.MobilePlugin;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.vending.licensing.LicenseCallback;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.StrictPolicy;
import com.drarivex.contentbase.engine.requests.SendGcmRegistration;
import com.drarivex.contentbase.engine.types.GcmRegisterJson;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.contentbase.ui.activities.VideoDetailNewsItemActivity;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.contentbase.ui.adapters.NavigationListAdapter;
import com.drarivex.contentbase.ui.fragments.ContestantsFragment;
import com.drarivex.contentbase.ui.fragments.SocialFragmentAdv;
import com.drarivex.contentbase.ui.fragments.VoteFragment;
import com.drarivex.contentbase.ui.material.CategoryMaterialFragment;
import com.drarivex.contentbase.ui.material.LatestMaterialFragment;
import com.drarivex.contentbase.ui.utils.CustomVoteAlertIab;
import com.drarivex.contentbase.ui.utils.CustomVoteAlertIabError;
import com.drarivex.core.R;
import com.drarivex.core.ui.AppLinkHandler;
import com.drarivex.core.ui.NewsItemDetailHandler;
import com.drarivex.game.shared.alerts.AlertsPopup;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.game.talent.engine.utils.DJTalent;
import com.drarivex.game.ui.activities.GameActivity;
import com.drarivex.game.ui.fragments.GameFragment;
import com.drarivex.inappvoting.engine.CommonVotingListener;
import com.drarivex.inappvoting.engine.SponsorVoteConfig;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.AppRater;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;
import com.drarivex.shared.ui.activities.WebviewActivity;
import com.drarivex.shared.ui.fragments.BasicDialogFragment;
import com.drarivex.shared.ui.fragments.ErrorMessageDialogFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.CustomVoteAlert;
import com.drarivex.shared.ui.utils.RemoteImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.json.JSONObject;

/**
 * Implements many listener interfaces so the shared controllers, ad library and dialogs can call
 * back into the main screen directly; callbacks this screen has no use for are left with empty
 * bodies.
 */
public class MainActivity extends MainActivityBase
	implements 
	FacebookHelper.RequestTaskListener, 
	Config.ConfigLoadedListener, 
	GameConfig.GameConfigLoadedListener, 
	SharedConfig.SharedConfigLoadedListener,
	StringsConfig.StringsConfigLoadedListener,
	FlurryAdListener,
	MainActivityListener,
	OAuthController.OAuthControllerListener,
	LatestMaterialFragment.OnFragmentInteractionListener,
	CategoryMaterialFragment.OnFragmentInteractionListener,
	CommonVotingListener,
	SponsorVoteConfig.RemoteSponsorVoteListener,
	ServerRequest.ServerRequestListener<NewsItem>,
	ServerRequestTask.ServerRequestTaskListener<NewsItem>,
	AppLinkHandler.AppLinkUpdateCompleted,
	BasicDialogFragment.BasicDialogListener,
	ErrorMessageDialogFragment.ErrorMessageDialogFragmentListener,
	IabController.VotePurchaseProgressListener
{
	/**
	 * Guards that keep each config callback's one-time setup to a single run per activity
	 * instance, even though onStart replays the loaded callbacks each time the activity becomes
	 * visible. The failed and loaded flags are separate, so voting setup can run once for a failed
	 * load and once more for a later successful one.
	 */
	private boolean initialSharedConfigLoadFailed = false;
	private boolean initialSharedConfigLoaded = false;
	private boolean initialGameConfigLoaded = false;
    /**
     * Application context captured in onCreate just before background GCM registration starts;
     * RegisterTask reads it on its worker thread.
     */
    private Context mContext;

	/**
	 * One-element attribute array for calculateActionBarSize; index 0 of the resulting TypedArray
	 * holds the theme's action bar height.
	 */
	private static final int[] RES_IDS_ACTION_BAR_SIZE = {R.attr.actionBarSize};

	private FrameLayout mAdsyncContainer;
	private FrameLayout mPaddingTopAdsync;

	private HorizontalScrollView mTabsScrollView;
	private RelativeLayout mLatestTabButton;
	private TextView mLatestTabText;
	private RelativeLayout mPlayTabButton;
	private TextView mPlayTabText;
	private RelativeLayout mTweetsTabButton;
	private TextView mTweetsTabText;
	private RelativeLayout mVoteTabButton;
	private TextView mVoteTabText;
	private RelativeLayout mContestantsTabButton;
	private TextView mContestantsTabText;
	private View mVoteOpen;

	/**
	 * Layout bounds of the large logo and sponsor, and of their end placeholders, filled lazily by
	 * animateToolbarExpanded once the views have real bounds. Each start/end pair yields the scale
	 * and translation applied when the header expands.
	 */
	private final RectF mRectLogoStart = new RectF();
	private final RectF mRectLogoEnd = new RectF();
	private final RectF mRectSponsorStart = new RectF();
	private final RectF mRectSponsorEnd = new RectF();

	/**
	 * Last real tab chosen. LIST_ITEM is never stored here, so onSaveInstanceState always saves a
	 * tab ordinal. It reads PLAY until the first selectNavItem call runs.
	 */
	private NavBarButton mCurrentTab = NavBarButton.PLAY;
	/**
	 * Only one of these fragment fields is set after a switch because destroyAllFragments nulls
	 * them all before a new one is created; a null field is the signal to build and insert a fresh
	 * fragment.
	 */
	private GameFragment mFragmentGame = null;
	private LatestMaterialFragment mFragmentLatest = null;
	private SocialFragmentAdv mFragmentSocialAdv;
	private VoteFragment mFragmentVote = null;
	private ContestantsFragment mFragmentContestants = null;

	/**
	 * Set once both sponsor images have been handed to the image loader, so later onStart calls
	 * don't load them again.
	 */
	private boolean mRemoteSponsorImageFetched = false;


	/**
	 * The five tab destinations plus LIST_ITEM, which stands for a tap in the drawer list.
	 * Ordinals are what onSaveInstanceState stores, so reordering the constants changes which tab
	 * a saved state restores.
	 */
	public enum NavBarButton {
		PLAY,
		SOCIAL,
		LATEST,
		VOTE,
		CONTESTANTS,
		LIST_ITEM
	}
	
	private AudioManager mAudioManager;
	/**
	 * Static, so code without a reference to the activity can check it; set true in onCreate and
	 * false in onDestroy.
	 */
	public static boolean isRunning = false;



    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        isRunning = true;
    	sInstance = this;

        // The server prefix is written with a synchronous commit() before gemiusBegin runs, so the
        // value is already persisted in the plugin's preferences when analytics starts.
        SharedPreferences telly_prefs  = this.getSharedPreferences(MobilePlugin.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefs_editor = telly_prefs.edit();
        prefs_editor.putString(MobilePlugin.SERVERPREFIX, "pro");
        prefs_editor.commit();
        AppAnalytics.getInstance().gemiusBegin(this);

    	// Setup base playalong data
    	PlayalongGameController.getInstance().setupBaseControllers(null);

		// Voting callbacks are only registered when in-app voting is enabled; otherwise
		// VotingController never drives the CommonVotingListener methods below through this
		// activity.
		if(Config.getInstance().getConfigJson().enableInAppVoting) {
			VotingController.getInstance().addListener(this);
			SponsorVoteConfig.getInstance().setRemoteSponsorVoteListener(this);
		}

		mNavigationListAdapter = new NavigationListAdapter(this);
		// Hides the toolbar live button at start-up; setLiveButtonVisible only attaches a click
		// listener when the button is later switched to VISIBLE.
		updateLiveButton(View.GONE);
		AppAnalytics.getInstance().googleAnalyticsSessionStart(this);

		OAuthController.getInstance().addOAuthListener(this);

        setContentView(R.layout.activity_main);

        // Tablets are held to landscape and phones to portrait, both following the sensor within
        // that orientation.
        if (Utils.isTablet()) {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }


        // Clears the stored last event id and state on every create, so values from an earlier
        // session are not carried into this one.
        GameUtils.saveLongPref("lastEventId", -1);
        GameUtils.saveStringPref("lastState", "");
        
    	mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

    	
    	// Load Sound pool
    	DJ.getDJ().LoadSoundPool(AppContextProvider.getContext());
    	// Both sound pools are unloaded again in onDestroy, so each create/destroy pair loads and
    	// releases them once.
    	DJTalent.getDJ().LoadSoundPool(AppContextProvider.getContext());

    	DJ.getDJ().preloadNewCustomSounds(getApplicationContext());

		ServerSettingsActivity.loadSavedSettings(this);
		
	    // Listen for when Config remote file is loaded
	    //
	    Config.getInstance().setConfigLoadedListener(this);
	    // Listeners are registered here, but a config that already finished loading before this
	    // point never calls back; onStart covers that case by checking initialLoaded() and calling
	    // the handler itself.
	    GameConfig.getInstance().setGameConfigLoadedListener(this);
	    SharedConfig.getInstance().setSharedConfigLoadedListener(this);
	    StringsConfig.getInstance().setStringsConfigLoadedListener(this);


	    // Check device for Play Services APK.
	    if (checkPlayServices()) {
	        // An empty ID means there is no stored registration, or the stored one belongs to
	        // another app version. In that case a fresh ID is fetched off the main thread and only
	        // stored; a valid stored ID is handed to sendGcmRegToDrarivex, which decides whether
	        // to actually resend it.
	        String regid = getRegistrationId(getApplicationContext());
	        if (regid.isEmpty()) {
	        	// Must be assigned before registerInBackground, because RegisterTask dereferences
	        	// mContext on its worker thread.
	        	mContext = getApplicationContext();
	            registerInBackground();
	        } else {
				sendGcmRegToDrarivex(regid);
			}
	    } else {
	        Log.i(getLocalClassName(), "No valid Google Play Services APK found.");
	    }

	    
	    // The toolbar logo is set to a transparent color and the title cleared, so only the custom
	    // header views show.
	    final Toolbar toolbar = getActionBarToolbar();
		if(toolbar != null) {
			toolbar.setLogo(android.R.color.transparent);
			setTitle("");
			setHomeAsBackButton(false);

			// Add in the rest of the action bar...
			//
			mAlertsButton = (ImageView) toolbar.findViewById(R.id.action_bar_alerts);
			if(mAlertsButton != null) {
			    mAlertsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				    showOrHideAlertsPopup();
				}
			    });
			    
			    // The alerts button's first visibility follows the game config flag;
			    // showAlertIconIfNeeded later narrows it to the PLAY tab.
			    showAlertsButton(GameConfig.getInstance().getGameConfigJson().alertsEnabled);
			}
		}
		
	    
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// Dims the content behind the open drawer with a 20%-black scrim.
		mDrawerLayout.setScrimColor(getResources().getColor(R.color.black_20pc));
		
		// set up the drawer's list view with items and click listener
		
		ListView drawerList 	= (ListView) findViewById(R.id.option_list);
		mDrawer 				= (RelativeLayout) findViewById(R.id.left_drawer);
		
		// adjust left drawer width for different screen resolutions
		//
		if(!Utils.isTablet()) {
			Resources res = getResources();
			DisplayMetrics metrics = res.getDisplayMetrics();
		
			float drawerPercentage = 0.75f;
			// On phones the drawer covers 75% of the screen width, for example 1080 px wide gives
			// an 810 px drawer; tablets keep the width from the layout.
			mDrawer.getLayoutParams().width = (int) (metrics.widthPixels * drawerPercentage);
		}
		
		
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drawer taps go through selectNavItem as LIST_ITEM with the row position, which
                // indexes the adapter's current entries.
                selectNavItem(NavBarButton.LIST_ITEM, position);
            }
        });

		drawerList.setAdapter(mNavigationListAdapter);

		mAppBarHeader = findViewById(R.id.header);
		mExpandedAppBarHeightInPixels = getResources().getDimensionPixelSize(R.dimen.expanded_appbar_height);
		// Target heights for the header animation: the expanded height comes from a dimension
		// resource and the collapsed height from the theme's action bar size.
		mCollapsedAppBarHeightInPixels = calculateActionBarSize();
		mRegularLogo = (ImageView) findViewById(R.id.toolbar_small_logo);
		mLargeLogo = (ImageView) findViewById(R.id.toolbar_large_logo);
		mLargeLogoEnd = findViewById(R.id.toolbar_large_logo_end_placeholder);
		mRegularSponsor = (ImageView) findViewById(R.id.toolbar_small_sponsor);
		mLargeSponsor = (ImageView) findViewById(R.id.toolbar_large_sponsor);
		mLargeSponsorEnd = findViewById(R.id.toolbar_large_sponsor_end_placeholder);
		// Sizes the sponsor views from config before any sponsor image is loaded in onStart, and
		// before animateToolbarExpanded reads their bounds.
		setupForRemoteSponsorImageLoad();

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the sliding drawer and the action bar app icon
		mDrawerToggle = new ActionBarDrawerToggle(
				this,                  /* host Activity */
				mDrawerLayout,         /* DrawerLayout object */
				R.string.drawer_open,  /* "open drawer" description for accessibility */
				R.string.drawer_close  /* "close drawer" description for accessibility */
				) {
			@Override
			public void onDrawerClosed(View view) {
				// creates call to onPrepareOptionsMenu()

				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				// Rebuilds the drawer entries each time it opens, so the list reflects current
				// state rather than what it was when first built.
				mNavigationListAdapter.createNavEntries();

				// creates call to onPrepareOptionsMenu()
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		// Builds the entries once up front so the adapter has content before the first open.
		mNavigationListAdapter.createNavEntries();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		if(Utils.isTablet()) {
			// The interstitial frame is only looked up on tablets, so getTabletInterstitialAdFrame
			// returns null on phones.
			mTabletInterstitialAd = (FrameLayout) findViewById(R.id.interstitial);
		}

		
        mTabsScrollView = (HorizontalScrollView) findViewById(R.id.tab_scroll_view);
        addTabs();
		
		if (savedInstanceState != null) {
			// Restores the saved tab by ordinal; an index past the enum falls back to LATEST. For
			// example a saved 4 restores CONTESTANTS, while a missing key reads as 0 and restores
			// PLAY.
			int tab = savedInstanceState.getInt("tab", 0);
			NavBarButton[] values = NavBarButton.values();
			if (tab < values.length) {
				NavBarButton toRestore = values[tab];
				selectNavItem(toRestore, 0);
			} else {
				selectNavItem(NavBarButton.LATEST, 0);
			}
		} else {
	        // On a fresh start the first selection is posted to the drawer view, so it runs after
	        // onCreate returns and the view is attached; until then mCurrentTab still reads PLAY.
	        if (mDrawer != null) {
	            mDrawer.post(new Runnable() {

	                @Override
	                public void run() {
	                    selectNavItem(NavBarButton.LATEST, 0);
	                }
	            });
	        }
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Because this is something of a singleton, we must instantiate it.
			CookieSyncManager.createInstance(this);
		}
		//Ensure all cookies set via Webviews are saved
    	CookieManager.getInstance().setAcceptCookie(true);

		Intent intent = getIntent();
		Uri targetUri = intent.getData();
		if(targetUri != null) {
			// App was launched from deepLink; it is handled in onResume()
			Log.d(getClass().getSimpleName(), "#$# onCreate mPendingIntent");
			// Held until handlePendingIntent can act on it, which needs a signed-in user id;
			// onResume and accessTokenRetrieved both try again.
			mPendingIntent = intent;
		}

		// The ad-sync containers are handed to GameFragment when the PLAY tab creates it.
		mAdsyncContainer = (FrameLayout) findViewById(R.id.adsync_container);
		mPaddingTopAdsync = (FrameLayout) findViewById(R.id.layout_top_padding_adsync);

		AppRater.app_launched(this);

		// On a fresh start the posted LATEST selection has not run yet, so this branch only fires
		// when a restored state already selected LATEST.
		if(mCurrentTab == NavBarButton.LATEST) {
			expandToolbar();
		}
    }

	/**
	 * Sizes sponsor views from config pairs given in dp as [width, height]. The expanded pair
	 * resizes the large sponsor's end placeholder, which becomes the scale target in
	 * animateToolbarExpanded, and the contracted pair resizes both sponsor images. Each pair is
	 * applied only when the image URL is non-empty and the array holds exactly two values;
	 * otherwise the layout sizes stay.
	 */
	private void setupForRemoteSponsorImageLoad() {
		int expandedDimens[] = Config.getInstance().getConfigJson().remoteSponsorToolbarExpandedDimens;
		int contractedDimens[] = Config.getInstance().getConfigJson().remoteSponsorToolbarContractedDimens;
		String imageUrl = Config.getInstance().getConfigJson().remoteSponsorToolbarUrlPhone;

		if ((imageUrl != null && !imageUrl.isEmpty()) && (expandedDimens != null && expandedDimens.length == 2)) {
			mLargeSponsorEnd.getLayoutParams().width = Utils.getPixelFromDP(expandedDimens[0]);
			mLargeSponsorEnd.getLayoutParams().height = Utils.getPixelFromDP(expandedDimens[1]);
		}

		if ((imageUrl != null && !imageUrl.isEmpty()) && (contractedDimens != null && contractedDimens.length == 2)) {
			mRegularSponsor.getLayoutParams().width = Utils.getPixelFromDP(contractedDimens[0]);
			mRegularSponsor.getLayoutParams().height = Utils.getPixelFromDP(contractedDimens[1]);

			mLargeSponsor.getLayoutParams().width = Utils.getPixelFromDP(contractedDimens[0]);
			mLargeSponsor.getLayoutParams().height = Utils.getPixelFromDP(contractedDimens[1]);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d(getClass().getSimpleName(), "#$# onNewIntent mPendingIntent");
		mPendingIntent = intent;

		handlePendingIntent();
	}

	@Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the ordinal is saved, which onCreate maps back through NavBarButton.values().
        outState.putInt("tab", mCurrentTab.ordinal());
    }

    private void callFromUiThread(final UiThreadCallback callback) {
		if(Looper.myLooper() == Looper.getMainLooper()) {
			try {
				callback.onUiThreadCallback();
			} catch (Exception e) {
				com.drarivex.shared.engine.Log.error(this.getClass(), "callback.onUiThreadCallback(): " + e.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(e);
			}
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						callback.onUiThreadCallback();
					} catch (Exception e) {
						com.drarivex.shared.engine.Log.error(this.getClass(), "callback.onUiThreadCallback(): " + e.getLocalizedMessage());
						AppAnalytics.getInstance().onHandledException(e);
					}
				}
			});
		}
    }


	private interface UiThreadCallback {
		void onUiThreadCallback();
	}

	/**
	 * Builds the URL as gcmRegistrationUrl + appUid + "/" + regId and posts it with the current
	 * OAuth consumer. Nothing is sent when the current host name contains "staging".
	 */
	private void sendGcmRegToDrarivex(final String regId) {
		final ConfigJson configJson = Config.getInstance().getConfigJson();
		final SharedConfigJson sharedConfigJson = SharedConfig.getInstance().getSharedConfigJson();
		String url = configJson.gcmRegistrationUrl + sharedConfigJson.appUid + "/" + regId;
		CommonsHttpOAuthConsumer consumer = DrarivexOAuth.getInstance().getAccessToken();

		boolean registeredAgainstProduction = true;

		if(SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname().contains("staging")) {
			registeredAgainstProduction = false;
		}

		if(!registeredAgainstProduction) {
			Log.i(getLocalClassName(), "Not registering GCM key, as not OAuthed against production. Current server-access-point: " + SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname());
		} else {
			boolean needs_update = false;
			final SharedPreferences prefs = getGCMPreferences();
			String last_registered_id = prefs.getString(PROPERTY_LAST_REG, "");
			long last_registered_time = prefs.getLong(PROPERTY_LAST_TIME, 0);

			// A changed ID always forces a resend, because the server has only acknowledged the ID
			// kept under PROPERTY_LAST_REG.
			if (!regId.equals(last_registered_id)) {
				needs_update = true;
			}

			Random rnd = new Random();
			// Once gcmRegistrationInterval seconds have passed since the last stored send, each
			// call resends with probability gcmReregisterProbability. For example an interval of
			// 86400 and probability 0.25 gives each launch after a day a one-in-four chance. A
			// fresh install reads time 0, so the time test passes immediately.
			if ((last_registered_time + (configJson.gcmRegistrationInterval * 1000) < System.currentTimeMillis()) && rnd.nextFloat() < configJson.gcmReregisterProbability) {
				needs_update = true;
			}

			if (needs_update) {
				SendGcmRegistration.sendGcmRegistration(url, consumer, new SendGcmRegistration.SendGcmRegistrationPostHandler() {
					@Override
					public void onRequestStarted(OAuthServerRequest<GcmRegisterJson> serverRequest) {
					}

					@Override
					public void onError(OAuthServerRequest<GcmRegisterJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
						Log.e("GCM", "Error registering GCM ID", e);
					}

					@Override
					public void onCancelled(OAuthServerRequest<GcmRegisterJson> serverRequest) {
					}

					@Override
					public void onRequestFinished(OAuthServerRequest<GcmRegisterJson> serverRequest, GcmRegisterJson result, boolean success) {
					}

					@Override
					public void onResult(OAuthServerRequest<GcmRegisterJson> serverRequest, GcmRegisterJson result) {
						// The last ID and time are saved only when the server reports the ID as
						// stored, so a failed or refused request leaves the next launch free to
						// retry.
						if (result.stored) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString(PROPERTY_LAST_REG, regId);
							editor.putLong(PROPERTY_LAST_TIME, System.currentTimeMillis());
							editor.apply();
						}
					}
				});
			}
		}
    }
    
    
    // Google Cloud Messaging 
    
    private static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the versionCode saved alongside the registration ID; getRegistrationId compares it
     * with the running versionCode.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_LAST_TIME = "last_registered_time";
    private static final String PROPERTY_LAST_REG = "last_registered_id";
    /**
     * Request code passed with the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
    	
    	// R.bool.GOOGLE_PLAY_SERVICES lets a build skip the check entirely; the method then
    	// returns false without any dialog, and push registration is skipped.
    	boolean play_services = getResources().getBoolean(R.bool.GOOGLE_PLAY_SERVICES);
    	boolean supported = false;
    	
    	if(play_services) {
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	        if (resultCode != ConnectionResult.SUCCESS) {
	            // A recoverable problem shows the platform's resolution dialog and still returns
	            // false for this launch; an unrecoverable one finishes the activity.
	            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            } else {
	                Log.i(getLocalClassName(), "This device is not supported.");
	                finish();
	            }
	        } else {
	        	supported = true;
	        }
    	}

    	return supported;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences();

        // The empty-string default doubles as the "no registration" result returned to onCreate.
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(getLocalClassName(), "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        // A missing stored version reads as Integer.MIN_VALUE, which no real versionCode equals,
        // so such an ID is treated as stale and re-registration starts.
        if (registeredVersion != currentVersion) {
            Log.i(getLocalClassName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void registerInBackground() {
        // The three nulls fill the Void varargs; the task ignores its parameters.
        new RegisterTask().execute(null, null, null);
    }

	/**
	 * Runs the blocking GCM register call on a worker thread, stores the returned ID with the
	 * current versionCode, and logs the outcome on the main thread. An IOException leaves the
	 * stored ID unchanged, so the next onCreate registers again. A new ID is only stored here;
	 * sendGcmRegToDrarivex sends it when a later onCreate finds it.
	 */
	private final class RegisterTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			String msg = "";
			try {
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                String regId = gcm.register(mContext.getResources().getString(R.string.gcm_sender_id));
                msg = "Device registered, registration ID=" + regId;
                // Persist the regID - no need to register again.
                storeRegistrationId(mContext, regId);
            } catch (IOException ex) {
                msg = "Error :" + ex.getMessage();
            }
            return msg;
        }

		@Override
    	protected void onPostExecute(String msg) {
			Log.i(getLocalClassName(), msg + "\n");
    	}
	}

	/**
	 * Reads versionCode for the app's own package; the package always exists for the running app,
	 * so the exception path converts an unexpected lookup failure into a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 *
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
	    // Saving the versionCode with the ID is what lets getRegistrationId drop the ID after an
	    // app update; apply() queues the write and returns without waiting for it.
	    final SharedPreferences prefs = getGCMPreferences();
	    int appVersion = getAppVersion(context);
	    Log.i(getLocalClassName(), "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.apply();
	}

	private static final String GCM_PREFS = "GCM_PREFS";

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGCMPreferences() {
	    // One private preferences file holds both the locally stored registration and the record
	    // of what the server last acknowledged.
	    return getSharedPreferences(GCM_PREFS, Context.MODE_PRIVATE);
	}

	private void setupVotingNavOption() {
		ConfigJson configJson = Config.getInstance().getConfigJson();

		if(!configJson.votingMenuOption.isEmpty() && !configJson.votingUrl.isEmpty()) {
		}
	}

	@Override
    public void onStart() 
    {
    	super.onStart();

    	// Set before the replayed callbacks below, since onConfigLoaded does nothing while this is
    	// false.
    	mActivityActive = true;

    	OAuthController.getInstance().setActiveActivity(this);
    	FlurryAds.setAdListener(this);
    	
    	// Replays each loaded callback when that config finished before now, since a load that
    	// completed while the activity was stopped or before listeners were set would otherwise
    	// never reach this screen.
    	if(Config.getInstance().initialLoaded())
		{
			onConfigLoaded();
		}

    	if(GameConfig.getInstance().initialLoaded())
		{
			onGameConfigLoaded();
		}


    	if(SharedConfig.getInstance().initialLoaded()) {
			onSharedConfigLoaded();
		}

		if(SponsorVoteConfig.getInstance().initialLoaded()) {
			onSponsorVoteConfigLoaded();
		}

    	if(StringsConfig.getInstance().initialLoaded()) {
			onStringsConfigLoaded();
		}


		if(!mRemoteSponsorImageFetched) {
			if(mRegularSponsor != null && mLargeSponsor != null) {
				ConfigJson configJson = Config.getInstance().getConfigJson();
				// Tablets use the tablet sponsor URL and phones the phone URL; the same image goes
				// into both the small and the large sponsor view under one cache key.
				final String url = Utils.isTablet() ? configJson.remoteSponsorToolbarUrlTablet : configJson.remoteSponsorToolbarUrlPhone;

				// Posted so the loaders start once the view is attached; the flag is set inside
				// the runnable, after both loads are started.
				mRegularSponsor.post(new Runnable() {
					@Override
					public void run() {
						new RemoteImageLoader().initialise(MainActivity.this, mRegularSponsor, url, "toolbar_sponsor_image", true);
						new RemoteImageLoader().initialise(MainActivity.this, mLargeSponsor, url, "toolbar_sponsor_image", true);
						mRemoteSponsorImageFetched = true;
					}
				});

			} else {
				if(mRegularSponsor == null) com.drarivex.shared.engine.Log.debug(MainActivity.class, "splash. ERRORZ : mRegularSponsor is null" );
				if(mLargeSponsor == null) com.drarivex.shared.engine.Log.debug(MainActivity.class, "splash. ERRORZ : mLargeSponsor is null" );
			}
		}
	}


	@Override
    public void onStop() 
    {
    	super.onStop();
    	// While inactive, onConfigLoaded shows no popups; any tracked banner ad is also removed
    	// here.
    	mActivityActive = false;
    	closeCurrentAd();
    }
    
    private DrawerLayout 			mDrawerLayout;
    private ActionBarDrawerToggle 	mDrawerToggle;
    private RelativeLayout			mDrawer;
    
    private ImageView 				mAlertsButton = null;
    
	private NavigationListAdapter mNavigationListAdapter;

    void toggleDrawerOpenClosed()
    {
		// Does nothing before the drawer views are found in onCreate.
		if(mDrawerLayout != null && mDrawer != null) {
	        if (mDrawerLayout.isDrawerOpen(mDrawer)) {
	            mDrawerLayout.closeDrawer(mDrawer);
	        } 
	        else {
	            mDrawerLayout.openDrawer(mDrawer);
	        }
		}
    }
    
    /**
     * Only drops references and the tracked ad; the fragments leave the screen through the replace
     * in the caller's transaction, not here.
     */
    private void destroyAllFragments()
    {
    	closeCurrentAd();
    	mFragmentGame = null;
    	mFragmentLatest = null;
    	mFragmentSocialAdv = null;
    	mFragmentVote = null;
    	mFragmentContestants = null;
    }

    @Override
    public void onDestroy()
    {
    	Log.d(getLocalClassName(),"onDestroy()");

    	// Unregisters from the shared OAuth controller so it stops calling back into a destroyed
    	// activity.
    	OAuthController.getInstance().removeOAuthListener(this);

    	DJ.getDJ().unLoadSoundPool();
    	DJTalent.getDJ().unLoadSoundPool();

    	destroyAllFragments();

		mTabletInterstitialAd = null;
    	
    	isRunning = false;

    	AppAnalytics.getInstance().googleAnalyticsSessionEnd();
    	AppAnalytics.getInstance().gemiusTermination(this);
    	
		// The purchase helper exists only if handleInitCompleted set it up; it is disposed and
		// cleared so no later result reaches it.
		if(mIabController != null) {
			mIabController.disposeOfHelper();
			mIabController = null;
		}

    	super.onDestroy();
    }


    @Override
    protected void onResume()
    {
		AppAnalytics.getInstance().beginApplicationDidBecomeActive();

		OAuthController.getInstance().setActiveActivity(this);

		// Pending deep links are handled before super.onResume. The no-network dialog below is
		// guarded by mErrorDialogShowing, so repeated resumes don't stack dialogs.
		handlePendingIntent();
		setupVotingNavOption();
		showAlertIconIfNeeded();

		super.onResume();
		if(!Utils.hasInternet()) {
			showNoNetworkConnectionDialog();
		}
    }

    /**
	 * Handle the pending Applink intent showing the corresponding news item
     */
	private void handlePendingIntent(){
		Log.d(getClass().getSimpleName(), "#$# handlePendingIntent()");

		// Needs both a pending intent and a non-empty user id; without an id the intent is kept,
		// and accessTokenRetrieved calls back here once a token arrives.
		if(mPendingIntent != null && !TextUtils.isEmpty(GameUtils.getDrarivexUserId())) {
			// App was launched from deepLink
			Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() inside");
			try {
				Uri targetUri = mPendingIntent.getData();
				if(targetUri != null) {
					Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() calling AppLinkHandler...");
					// Parse this URL and determine if its a Game Event URL, Article/NewsItem URL etc..
					AppLinkHandler.handleAppLink(targetUri, this, this, this);
				}
			}
			catch (Exception e) {
				com.drarivex.shared.engine.Log.error(this.getClass(), "#$# callback.onResume(): Handling Intent: " + e.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(e);
			}

			Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() mPendingIntent set to null");
			// Cleared after one attempt, even when handling threw, so a failing link is not
			// retried on every resume.
			mPendingIntent = null;
		}

		Log.d(getClass().getSimpleName(), "#$# handlePendingIntent() end");
	}
    
    @Override
    public void onComplete(BlingJson bling)
    {
    }
    

    @Override
    public void openAppLinkView(String command) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# openAppLinkView(). Command == " + command);

        final String cmd = command;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                switchAppLinkView(cmd);
            }
        };
        // new Handler() binds to the calling thread's Looper, so the tab switch runs after the
        // current callback returns rather than inside it; the calling thread must have a Looper.
        new Handler().post(r);

    }

    private void switchAppLinkView(String command) {
        // Commands compare case-insensitively; any command that matches none of the three leaves
        // the current tab as it is.
        if (command.equalsIgnoreCase(AppLinkHandler.CMD_LATEST)) {
            selectNavItem(MainActivity.NavBarButton.LATEST, 0);
        } else if (command.equalsIgnoreCase(AppLinkHandler.CMD_PLAYALONG)) {
            selectNavItem(MainActivity.NavBarButton.PLAY, 0);
        } else if (command.equalsIgnoreCase(AppLinkHandler.CMD_CONTESTANT)) {
            selectNavItem(MainActivity.NavBarButton.CONTESTANTS, 0);
        }
    }


    @Override
    public void onRequestStarted(ServerRequest<NewsItem> serverRequest) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onRequestStarted() for NewsItem");
    }

    @Override
    public void onResult(ServerRequest<NewsItem> serverRequest, NewsItem newsItem) {
        Log.d(getClass().getSimpleName(), "#$# onResult() newsItem id == " + newsItem.id);
        // Launch the Activity matching the NewsItem type
        switch (newsItem.type) {
            case NewsItemBase.TYPE_ARTICLE:
                ArticleNewsItemActivity.launch(this, newsItem);
                break;
            case NewsItemBase.TYPE_GALLERY:
                GalleryNewsItemGridActivity.launch(this, newsItem);
                break;
            case NewsItemBase.TYPE_VIDEO:
                // Tablets open the detail video screen directly; phones go through the branch
                // below.
                if (Utils.isTablet()) {
                    VideoDetailNewsItemActivity.launch(this, newsItem);
                } else {
                    // With a preroll interstitial ad enabled the video is not launched from here
                    if (Config.getInstance().getConfigJson().interstitialAdAndroidEnabled &&
                            Config.getInstance().getConfigJson().interstitialAdPreroll) {
                        return;
                    } else {
                        // Started for a result so onActivityResult can call videoActivityFinished
                        // when the video screen closes.
                        VideoNewsItemActivity.launchForResult(this, newsItem, REQUEST_CODE_VIDEO_ACTIVITY);
                    }
                }
                break;
            case NewsItemBase.TYPE_WEBVIEW:
                WebviewNewsItemActivity.launch(this, newsItem);
                break;
            default:
                break;
        }
    }

	@Override
	public void onRequestFinished(ServerRequest<NewsItem> serverRequest, NewsItem newsItem, boolean success) {
		com.drarivex.shared.engine.Log.debug(getClass(), "#$# onRequestFinished() for NewsItem. Success == " + success);
	}

	@Override
    public void onError(ServerRequest<NewsItem> serverRequest, ServerRequest.ServerRequestListener.ErrorType type, Exception e) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onError() for NewsItem. Error == " + e.getMessage());
    }

    @Override
    public void onCancelled(ServerRequest<NewsItem> serverRequest) {
        com.drarivex.shared.engine.Log.debug(getClass(), "#$# onCancelled() for NewsItem");
    }


    @Override
    protected void onPause()
    {
    	super.onPause();
    	AppAnalytics.getInstance().endApplicationDidBecomeActive();
    }
    
    private void showAlertIconIfNeeded()
    {
        // With alerts enabled the button shows only on the PLAY tab and fades out on the others;
        // with alerts disabled the button is left as it is.
        if(GameConfig.getInstance().getGameConfigJson().alertsEnabled)
        {
        	boolean showAlertIcon = false;
            if(mCurrentTab == NavBarButton.PLAY)
            {
            	showAlertIcon = true;
            }

            showAlertsButton(showAlertIcon);
        }
    }

	/**
	 * Switches the content area to the chosen tab, or runs the drawer action at position for
	 * LIST_ITEM. A tab's fragment is built only when its field is null, so reselecting the current
	 * tab keeps it, while any other tab first clears every fragment reference and replaces the
	 * content frame. All changes share one transaction committed at the end, after which the
	 * alerts button, drawer list and drawer state are refreshed.
	 */
	private void 	selectNavItem(NavBarButton buttonPosition, int position)
	{
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        // Every selection unlocks the drawer again.
        setHomeAsBackButton(false);

		if (buttonPosition != NavBarButton.LIST_ITEM) 
		{
			// Drawer actions do not count as tabs, so the highlighted tab and the saved state stay
			// on the previous tab.
			mCurrentTab = buttonPosition;
		}

		if(!Utils.hasInternet()) {
			// The warning is requested on every selection; the content switch still goes ahead
			// offline.
			showNoInternetWarningDialog();
		}
		
        switch (buttonPosition) {
        case SOCIAL: {
        	if(mFragmentSocialAdv == null)
        	{
        		destroyAllFragments();
        		mFragmentSocialAdv = new SocialFragmentAdv();
        		ft.replace(R.id.content_frame, mFragmentSocialAdv);
        	}
			deselectTabs();
			selectTab(mTweetsTabButton, mTweetsTabText, true);
            if (mTabsScrollView != null) {
                // Social and vote scroll the tab strip fully right and latest and contestants
                // fully left, keeping the chosen tab on screen.
                mTabsScrollView.fullScroll(View.FOCUS_RIGHT);
            }
			collapseToolbar();
            break;
        }
        case VOTE: {
        	if(mFragmentVote == null)
        	{
        		destroyAllFragments();
        		mFragmentVote = new VoteFragment();
        		ft.replace(R.id.content_frame, mFragmentVote);
        	}
			deselectTabs();
			selectTab(mVoteTabButton, mVoteTabText, true);
            if (mTabsScrollView != null) {
                mTabsScrollView.fullScroll(View.FOCUS_RIGHT);
            }
			collapseToolbar();
            break;
        }
	    case CONTESTANTS:
		{
			if(mFragmentContestants == null)
			{
				destroyAllFragments();
				mFragmentContestants = new ContestantsFragment();
				ft.replace(R.id.content_frame, mFragmentContestants);
			}
			deselectTabs();
			selectTab(mContestantsTabButton, mContestantsTabText, true);
			if (mTabsScrollView != null) {
				mTabsScrollView.fullScroll(View.FOCUS_LEFT);
			}
			collapseToolbar();
			break;
		}
        case LATEST: {
        	if(mFragmentLatest == null){
				destroyAllFragments();
				mFragmentLatest = LatestMaterialFragment.newInstance();
        		ft.replace(R.id.content_frame, mFragmentLatest);
        	}
			deselectTabs();
			selectTab(mLatestTabButton, mLatestTabText, true);
			if (mTabsScrollView != null) {
				mTabsScrollView.fullScroll(View.FOCUS_LEFT);
			}
			// Only the LATEST tab expands the header; every other tab collapses it.
			expandToolbar();
            break;
        }
        case PLAY: {
        	if(mFragmentGame == null)
        	{
        		destroyAllFragments();
        		mFragmentGame = new GameFragment();
        		// The ad-sync containers must be given before the fragment is added by this
        		// transaction.
        		mFragmentGame.setAdsyncContainer(mAdsyncContainer, mPaddingTopAdsync);
        		ft.replace(R.id.content_frame, mFragmentGame);
        	}
        	
        	// Set on every PLAY selection, including when the existing fragment is reused.
        	mFragmentGame.setMainActivityListener(this);

			deselectTabs();
			selectTab(mPlayTabButton, mPlayTabText, true);
			collapseToolbar();
            break;
        }

        case LIST_ITEM: {
            // Position indexes the adapter's current entries, which createNavEntries rebuilds when
            // the drawer opens and after OAuth changes.
            NavigationListAdapter.NavbarButtonEntry list_entry = (NavigationListAdapter.NavbarButtonEntry) mNavigationListAdapter.getItem(position);

            switch (list_entry.type) {
                case LOGIN_FACEBOOK:
                	// A resource flag decides whether a disclaimer dialog comes first; its
                	// affirmative button then starts the same sign-in through
                	// onAffirmativePressed.
                	if(getResources().getBoolean(R.bool.show_facebook_disclaimer)) {
                		showFacebookDisclaimer();
                	} else {
                		OAuthController.getInstance().doSignIntoFacebook();
                	}
                    break;
                case LOGIN_TWITTER:
                	if(getResources().getBoolean(R.bool.show_twitter_disclaimer)) {
                		showTwitterDisclaimer();
                	} else {
                		OAuthController.getInstance().doSignIntoTwitter(false);
                	}
                    break;
                case FAQ:
                    AppUtils.showFAQ(this);
                    break;
                case TERMS:
                    AppUtils.showTermsAndConditions(this);
                    break;
                case LICENSE:
                    AppUtils.showLicense(this);
                    break;
                case VOTING_HELP:
					Intent settings_intent = new Intent(this, VoteSupportActivity.class);
					startActivity(settings_intent);
					AppAnalytics.getInstance().socialViewTappedVotingHistory();
                    break;
                case PRIVACY:
                    AppUtils.showPrivacy(this);
                    break;
                case LOGOUT_FACEBOOK:
                    OAuthController.getInstance().doLogOutFacebook();
                    
                    // After logout the game's friends panel is refreshed only if the game fragment
                    // currently exists.
                    if(mFragmentGame != null)
                    { 
	                    mFragmentGame.updateFriendsPanel();
                    }
                    break;
                case LOGOUT_TWITTER:
                    OAuthController.getInstance().doLogOutTwitter();
                    if(mFragmentGame != null)
                    { 
	                    mFragmentGame.updateFriendsPanel();
                    }
                    break;
                case SPONSORED_GAME:
                {
                    Intent i = new Intent(this, Html5Activity.class );
                    // The sponsored game's link from config reaches Html5Activity under the
                    // "HTML5_URL" extra.
                    i.putExtra("HTML5_URL", Config.getInstance().getConfigJson().sponsoredGameLink);
                    startActivity(i);
                    break;
                }
                case LIVE_POLLING:
                	AppUtils.showLivePollingLink(this);
                    break;
                case ADDITIONAL:
                	// An additional entry without a URL does nothing.
                	if (list_entry.url != null) {
                		startOutsideLink(list_entry.url);
                	}
                    break;
                default:
                    break;
            }
            break;
        }
        default:
            break;
        }
        
        // commitAllowingStateLoss lets a switch triggered after onSaveInstanceState still apply,
        // at the cost of not being saved; a finishing activity skips the commit. For LIST_ITEM the
        // transaction holds no changes.
        if(!isFinishing())
        {
			try {
				ft.commitAllowingStateLoss();
			}
			catch(IllegalStateException e) {
				Log.e(getClass().getSimpleName(), "Could not commit nav item click as MainActivity destroyed");
				AppAnalytics.getInstance().onHandledException(e);
			}
        }

		// Rerun after mCurrentTab changes so the alerts button matches the new tab.
		showAlertIconIfNeeded();
		
		mNavigationListAdapter.notifyDataSetChanged();
		
		if(mDrawerLayout != null) {
			// Closes the drawer after every selection, whether it came from a tab or from the
			// list.
			mDrawerLayout.closeDrawer(mDrawer);
		}
	}

	private void startOutsideLink(String s) {
		// A generic VIEW intent lets the system pick a handler for the URL; when none exists the
		// error is logged and reported, and nothing opens.
		Intent i = new Intent("android.intent.action.VIEW");
		i.setData(Uri.parse(s));
		try {
			startActivity(i);
		}
		catch(ActivityNotFoundException e) {
			Log.d(getClass().getSimpleName(), "#$# could not find activity for URI : " + s);
			AppAnalytics.getInstance().onHandledException(e);
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
	}

	@Override
	public void onAffirmativePressed(int requestCode) {
		// The request code tells which disclaimer was accepted; the Facebook and Twitter dialogs
		// use different codes for this.
		if (requestCode == REQUEST_CODE_FACEBOOK_DIALOG) {
			OAuthController.getInstance().doSignIntoFacebook();
		} else if (requestCode == REQUEST_CODE_TWITTER_DIALOG) {
			OAuthController.getInstance().doSignIntoTwitter(false);
		}
	}

	@Override
	public void onNegativePressed(int requestCode) {
	}

	private void showFacebookDisclaimer()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Removes any dialog already shown under BASIC_DIALOG_FRAG before the new one is shown
		// under the same tag, so one disclaimer is visible at a time.
		Fragment prev = fm.findFragmentByTag("BASIC_DIALOG_FRAG");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		
		if(!isFinishing())
 		{
			ft.commitAllowingStateLoss();
 		}
		
		String title = StringsConfig.getInstance().getJson().socialLoginDisclaimerTitleFacebook;
		String message = StringsConfig.getInstance().getJson().socialLoginDisclaimerMessage;
		int requestCode = REQUEST_CODE_FACEBOOK_DIALOG;
		
		BasicDialogFragment dialog = BasicDialogFragment.newInstance(title, message, requestCode);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "BASIC_DIALOG_FRAG");
	}

	/**
	 * Same flow as the Facebook disclaimer, but with the Twitter title and
	 * REQUEST_CODE_TWITTER_DIALOG so onAffirmativePressed starts Twitter sign-in.
	 */
	private void showTwitterDisclaimer()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("BASIC_DIALOG_FRAG");
		if (prev != null) {
			ft.remove(prev);
		}
		
		if(!isFinishing())
 		{
			ft.commitAllowingStateLoss();
 		}
		
		String title = StringsConfig.getInstance().getJson().socialLoginDisclaimerTitleTwitter;
		String message = StringsConfig.getInstance().getJson().socialLoginDisclaimerMessage;
		int requestCode = REQUEST_CODE_TWITTER_DIALOG;
		
		BasicDialogFragment dialog = BasicDialogFragment.newInstance(title, message, requestCode);
		dialog.setListener(this);
		dialog.show(getSupportFragmentManager(), "BASIC_DIALOG_FRAG");
	}
	/**
	 * A selected tab gets a fully opaque label and a visible highlight; an unselected one gets a
	 * 0.7-alpha label and an INVISIBLE highlight, which keeps its layout space. A null tab is
	 * skipped; when the tab exists its label is expected to exist too.
	 */
	private void selectTab(RelativeLayout tab, TextView tabLabel, boolean selected)
	{
        if (tab != null) {
	        if (selected) {
	        	tabLabel.setAlpha(1.0f);

                View v = tab.findViewById(R.id.tab_highlight);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                }
	        } else {
	            tabLabel.setAlpha(0.7f);

                View v = tab.findViewById(R.id.tab_highlight);
                if (v != null) {
                    v.setVisibility(View.INVISIBLE);
                }
	        }
        }
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

	  // Activate the navigation drawer toggle
		if(item.getItemId() == android.R.id.home) {
			// The home button toggles the drawer instead of navigating up.
			toggleDrawerOpenClosed();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
	
	@Override 
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
    	

    	if(mDrawerToggle != null) {
			// Sync the toggle state after onRestoreInstanceState has occurred.
			mDrawerToggle.syncState();
    	}
    }
	

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    	if(mDrawerToggle != null) {
			// Pass any configuration change to the drawer toggles
			mDrawerToggle.onConfigurationChanged(newConfig);
    	}
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes results by request code: video closes go to the latest fragment, Facebook login
		// to the helper fragment tagged FACEBOOK_FRAG, the four purchase codes to the purchase
		// controller, and anything else to the game fragment. super is always called afterwards.
		switch (requestCode) {
			case REQUEST_CODE_VIDEO_ACTIVITY:
				videoActivityFinished();
				break;
			case REQUEST_CODE_FACEBOOK_LOGIN:
				FacebookHelper facebookHelper = (FacebookHelper) getSupportFragmentManager().
					findFragmentByTag("FACEBOOK_FRAG");
			if (facebookHelper != null) {
				facebookHelper.onActivityResult(requestCode, resultCode, data);
			}
			break;
			case REQUEST_CODE_2_PURCHASE:
			case REQUEST_CODE_10_PURCHASE:
			case REQUEST_CODE_5_PURCHASE:
			case REQUEST_CODE_1_PURCHASE:
				// Purchase results reach the controller only while purchases are enabled in
				// config; mIabController is set in handleInitCompleted under the same flag.
				if(Config.getInstance().getConfigJson().enableInAppVotingPurchases) {
					mIabController.handleActivityResult(requestCode, resultCode, data);
				}
				break;
			default:
				if (mFragmentGame != null) {
					mFragmentGame.onActivityResult(requestCode, resultCode, data);
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
    }


	@Override
	public void requestSuccess(JSONObject result) {
	}

	
	@Override
	public void requestFailAuthorisedInvalid(String reason) {
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event){
	    
		boolean ret = true;
	    // Volume keys always adjust the music stream and show the system volume UI, whatever
	    // stream would otherwise be active; returning true consumes them. Every other key goes to
	    // the default handling.
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_VOLUME_UP:
	    	mAudioManager.adjustStreamVolume(
	    			AudioManager.STREAM_MUSIC,
	    			AudioManager.ADJUST_RAISE,
	    			AudioManager.FLAG_SHOW_UI);
	        break;
	    case KeyEvent.KEYCODE_VOLUME_DOWN:
	    	mAudioManager.adjustStreamVolume(
	    			AudioManager.STREAM_MUSIC,
	    			AudioManager.ADJUST_LOWER,
	    			AudioManager.FLAG_SHOW_UI);
	        break;
	    default:
	        ret = super.onKeyDown(keyCode, event);
	    }
	    
	    return ret;
	}
	
	@Override
	public void onBackPressed()
	{
		boolean doSuper = true;
		
		// The game fragment gets the first chance at back; if it handles the press, the activity
		// does not close.
		if(mFragmentGame != null && mFragmentGame.backPressed())
		{
			doSuper = false;
		}
		
		if(doSuper)
			super.onBackPressed();
	}
	
	public void setHomeAsBackButton(boolean set)
	{
		if(mDrawerLayout != null) {
			// Passing true locks the drawer closed so the home button cannot open it; false
			// unlocks it.
			mDrawerLayout.setDrawerLockMode(set == true ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		}

	}

	private ImageView 	mLargeSponsor;
	private View 		mLargeSponsorEnd;
	private ImageView 	mRegularSponsor;
	private ImageView 	mRegularLogo;
	private ImageView 	mLargeLogo;
	private View 		mLargeLogoEnd;
	/**
	 * The running header animation; animateToolbarExpanded cancels it before starting a new one,
	 * so two animations never fight over the header height.
	 */
	private AnimatorSet mSet;

	private View mAppBarHeader = null;
	private int mExpandedAppBarHeightInPixels;
	private int mCollapsedAppBarHeightInPixels;


	void showPopup(String tittle, String message, String link)
	{
	    // The link is kept in a field that the OK handler reads; an empty link just dismisses the
	    // dialog.
	    mAlertDialogLink = link;
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(tittle);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int id) {
              if(!mAlertDialogLink.isEmpty()) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAlertDialogLink));
                startActivity(browserIntent);
              }
	        	dialog.dismiss();
	        }
	    });
	    
	 // Showing Alert Message
        alertDialog.create();
        alertDialog.show();
		
	}

    private String mAlertDialogLink = "";


    /**
     * Shows a dialog whose only button restarts the app: it schedules SplashScreenActivity through
     * AlarmManager 100 ms ahead, then ends the process with System.exit(0), so the splash screen
     * starts in a new process.
     */
    void showRestartPopup(Context context, String tittle, String message, String button_label)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(tittle);
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton(button_label, new DialogInterface.OnClickListener() {
	    	@Override
	    	public void onClick(DialogInterface dialog, int id) {
	    		
				// Restart the app
				Intent mStartActivity = new Intent(getApplicationContext(), SplashScreenActivity.class);
				int mPendingIntentId = -1;
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request id
				// and target, so only the newest restart is scheduled.
				PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,
				                                                         PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				System.exit(0);

			}
		});

	 // Showing Alert Message
        alertDialog.create();
        alertDialog.show();
	}

	void showAlertsButton(Boolean showAlerts) {
	    if(mAlertsButton != null) {
	        
	        // Showing fades the button in over the platform's short animation time; hiding
	        // disables clicks at once and only sets INVISIBLE when the fade-out ends, so the
	        // button keeps its space while fading.
	        if (showAlerts) {
	            mAlertsButton.setClickable(true);
	            mAlertsButton.setVisibility(View.VISIBLE);
	            mAlertsButton.animate()
	            .alpha(1.0f)
	            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
	            .start();
	        } else {
	            mAlertsButton.setClickable(false);
	            mAlertsButton.animate()
	            .alpha(0.0f)
	            .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
	            .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (mAlertsButton != null) {
                            mAlertsButton.setVisibility(View.INVISIBLE);
                        }
                    }
	            }).start();
	        }
	    }
	}


    @Override
	public void onSharedConfigLoadFailed() {
        // Each of the two shared-config callbacks triggers voting setup at most once, tracked by
        // its own flag.
        if(!initialSharedConfigLoadFailed) {
            initialSharedConfigLoadFailed = true;
            initializeVotingService();
        }
    }


	@Override
	public void onSharedConfigLoaded() {
        if(!initialSharedConfigLoaded) {
            initialSharedConfigLoaded = true;
            initializeVotingService();
        }
    }


    private void initializeVotingService() {
        // Nothing happens unless in-app voting is enabled. Since load-failed and loaded each call
        // this once, initialise may be called twice during one activity life.
        if(Config.getInstance().getConfigJson().enableInAppVoting) {
            // The engine type decides what is passed: inappVotingTecsid for Tectonic,
            // votingService for DrariVex. Other engine types initialise nothing.
            if (VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.Tectonic) {
                final String tecid = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecsid;
                VotingController.getInstance().initialise(getApplicationContext(), tecid);
            } else if(VotingController.getInstance().voteEngineType() == VotingController.VoteEngine.DrariVex) {
				final String votingService = SharedConfig.getInstance().getSharedConfigJson().votingService;
				VotingController.getInstance().initialise(getApplicationContext(), votingService);
			}
		}
    }


    @Override
	public void onGameConfigLoaded() {
		// onCreate already called setupBaseControllers once; this second call runs only for the
		// first game config delivery per instance.
		if (!initialGameConfigLoaded)
		{
			initialGameConfigLoaded = true;
			PlayalongGameController.getInstance().setupBaseControllers(null);
		}
	}


	@Override
	public void onStringsConfigLoaded() {
	}


	@Override
	public void onConfigLoadFailed() {
	}

	private boolean mConfigHelloMsgShown = false;
	private boolean mConfigUpgradeMsgShown = false;

	private boolean mActivityActive = false;

    @Override
	public void onConfigLoaded() {
	
		// Popups need a visible activity; while stopped the callback is ignored, and onStart
		// replays it once the config is loaded.
		if(mActivityActive) {

			String version = "";
			ConfigJson config = Config.getInstance().getConfigJson();

			// Current app version, matched against the versions the server messages target
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				// An unknown package leaves the version empty, which matches no configured
				// version, so no versioned popup shows.
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			setupVotingNavOption();

			if(!config.appNotAvailable) {
				// The upgrade message wins over the hello message: once shown it returns early, so
				// neither the hello popup nor the category request runs in that call.
				if (!mConfigUpgradeMsgShown && !config.serverUpgradeMessage.isEmpty() && containsVersion(config.serverUpgradeVersion, version)) {
					String upgrade_link = "";

					// If we're a device which supports Amazon AppStore download, then override standard link
					boolean amazon_store = getResources().getBoolean(R.bool.AMAZON_APP_STORE);
					if (amazon_store) {
						upgrade_link = config.serverUpgradeLinkAmazon;
					} else {
						upgrade_link = config.serverUpgradeLink;
					}

					showPopup(config.serverUpgradeTitle, config.serverUpgradeMessage, upgrade_link);
					mConfigUpgradeMsgShown = true;
					return;
				}

				String prevMsg = GameUtils.getStringPref("hellomessage", "");

				if (!config.serverHelloMessage.isEmpty()) {
					// A non-repeating message counts as already shown when it equals the one saved
					// under "hellomessage". For example message "X", saved "X" and repeat false
					// gives true, so nothing shows; with repeat true the flag is recomputed as
					// false on every call, and the message shows again each time.
					mConfigHelloMsgShown = !config.serverHelloRepeat && config.serverHelloMessage.equals(prevMsg);
				}

				if (!mConfigHelloMsgShown && !config.serverHelloMessage.isEmpty() && containsVersion(config.serverHelloVersion, version)) {
					showPopup(config.serverHelloTitle, config.serverHelloMessage, "");
					// The shown text is saved so the next comparison can detect a repeat.
					GameUtils.saveStringPref("hellomessage", config.serverHelloMessage);
					mConfigHelloMsgShown = true;
					return;
				}
			}

			// Remote categories are only requested when neither popup was shown in this call.
			Config.getInstance().requestRemoteCategories();
		}
	}


	/**
	 * True only when versionName exactly equals an entry of the array; an empty array never
	 * matches. The array must not be null, since the loop iterates it directly.
	 */
	private boolean containsVersion(String[] version, String versionName) {
		boolean contains = false;

		for(String v : version) {
			if(v.equals(versionName)) {
				contains = true;
				break;
			}
		}

		return contains;
	}


	@Override
	public void updateNextShowBanner() {
		// Only tablets have the next-show banner in their layout; phones skip the lookup.
		if(Utils.isTablet()) {
			View nextShowLayout = findViewById(R.id.next_show_layout);
			if (nextShowLayout != null) {
				AppUtils.updateNextShowBanner(nextShowLayout);
			}
		}
	}


	@Override
	public void launchGameActivity(String url) {
		GameActivity.launch(this, url);
	}


	@Override
	public void launchArticleNewsActivity(String url) {
		// All three news launchers use the same loader; the result arrives in onResult, which
		// picks the screen from the item's own type.
		NewsItemDetailHandler.loadNewsItemDetail(url, this, this);
	}


	@Override
	public void launchArticlePhotoGalleryActivity(String url) {
		NewsItemDetailHandler.loadNewsItemDetail(url, this, this);
	}

	@Override
	public void launchArticleVideoActivity(String url) {
		Log.d(getClass().getSimpleName(), "#$# launchArticleVideoActivity(). url == " + url);
		NewsItemDetailHandler.loadNewsItemDetail(url, this, this);
	}

	private FrameLayout mCurrentAdFrame = null;
	private String mCurrentAdSpace = "";

	private FrameLayout mTabletInterstitialAd = null;


	@Override
	public void spaceDidReceiveAd(String adSpace) {
	    // The fetched ad is shown in whichever frame fetchNewAd last stored; with no tracked frame
	    // the ad is ignored.
	    if(mCurrentAdFrame != null) {
	    
	        FlurryAds.displayAd(this, adSpace, mCurrentAdFrame);
	    }
	}


	@Override
	public boolean shouldDisplayAd(String adSpace, FlurryAdType type) {
		// Every ad space and type is allowed to display.
		return true;
	}


	@Override
	public void onAdClicked(String adSpace) {
	}

	@Override
	public void onAdClosed(String adSpace) {
		String interstitialAdSpace = Config.getInstance().getConfigJson().interstitialAdFlurrySpaceName;
		// The interstitial space name comes from config; closing that ad tells the latest
		// fragment, which may be waiting on it.
		if(adSpace.equalsIgnoreCase(interstitialAdSpace) && mFragmentLatest != null) {
			mFragmentLatest.onInterstitialAdClosed();
		}
	}

	@Override
	public void onAdOpened(String adSpace) {
	}

	@Override
	public void onApplicationExit(String adSpace) {
	}

	@Override
	public void onRenderFailed(String adSpace) {
	}


	@Override
	public void onRendered(String adSpace) {
	}


	@Override
	public void onVideoCompleted(String adSpace) {
	}


	@Override
	public void spaceDidFailToReceiveAd(String adSpace) {
	}

	private void closeCurrentAd()
	{
		// Removal only happens when banner ads are enabled; otherwise the tracked space and frame
		// keep their values until fetchNewAd overwrites them.
		if(Config.getInstance().getConfigJson().isBannerAdsEnabled()) {
			if(mCurrentAdFrame != null) {
				FlurryAds.removeAd(this, mCurrentAdSpace, mCurrentAdFrame);
				mCurrentAdSpace = "";
				mCurrentAdFrame = null;
			}
		}
	}

	@Override
	public void fetchNewFlurryBannerAd(FrameLayout adFrame, String flurrySpaceId) {
		// Banner fetches are gated by the banner flag and interstitial fetches by the Android
		// interstitial flag; both share fetchNewAd.
		if(Config.getInstance().getConfigJson().isBannerAdsEnabled()) {
			fetchNewAd(adFrame, flurrySpaceId, FlurryAdSize.BANNER_TOP);
		}
	}

	@Override
	public void fetchNewFlurryInterstitialAd(FrameLayout adFrame, String flurrySpaceId) {
		if(Config.getInstance().getConfigJson().interstitialAdAndroidEnabled) {
			fetchNewAd(adFrame, flurrySpaceId, FlurryAdSize.FULLSCREEN);
		}
	}

	/**
	 * Only one ad frame is tracked at a time: the previous ad is closed first, then the new space
	 * and frame are recorded for spaceDidReceiveAd. A null frame fetches nothing and leaves
	 * nothing tracked.
	 */
	private void fetchNewAd(FrameLayout adFrame, String flurrySpaceId, FlurryAdSize flurryAdSize) {
		closeCurrentAd();
		if (adFrame != null) {
			mCurrentAdSpace = flurrySpaceId;
			mCurrentAdFrame = adFrame;
			FlurryAds.fetchAd(this, mCurrentAdSpace, mCurrentAdFrame, flurryAdSize);
		}
	}

	@Override
	public FrameLayout getTabletInterstitialAdFrame() {
		return mTabletInterstitialAd;
	}

	@Override
	public void showInterstitialAd() {
		if(mFragmentLatest != null) {
			mFragmentLatest.showInterstitialAd();
		}
	}

	@Override
	public void videoActivityFinished() {
		if(mFragmentLatest != null) {
			mFragmentLatest.videoActivityFinished();
		}
	}

	@Override
	public void showOrHideAlertsPopup() {
		Log.d(getClass().getSimpleName(), "#$# showOrHideAlertsPopup()");
		// Acts as a toggle based on whether a fragment tagged "fragment_alerts" exists. Opening
		// adds it with a back-stack entry; closing clears its views, removes it and pops the back
		// stack if it has entries.
		AlertsPopup popup = (AlertsPopup) getSupportFragmentManager().findFragmentByTag("fragment_alerts");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		if(popup == null) {
			popup = new AlertsPopup();
			ft.replace(R.id.alerts_popup_container_main, popup, "fragment_alerts");
			ft.addToBackStack(null);
			AppAnalytics.getInstance().onLogEvent("Wallet: Alert window open");
		} else {
			popup.clearUpViews();
			ft.remove(popup);
			if(getSupportFragmentManager().getBackStackEntryCount() > 0) {
				getSupportFragmentManager().popBackStackImmediate();
			}
		}

		if(!isFinishing())
		{
			ft.commitAllowingStateLoss();
		}
	}

	private void deselectTabs()
	{
		// Resets all five tabs; the caller then marks the chosen one.
		selectTab(mLatestTabButton, mLatestTabText, false);
		selectTab(mPlayTabButton, mPlayTabText, false);
		selectTab(mTweetsTabButton, mTweetsTabText, false);
		selectTab(mVoteTabButton, mVoteTabText, false);
		selectTab(mContestantsTabButton, mContestantsTabText, false);
	}

	/**
	 * Looks up the five tabs, sets their labels from the strings config and attaches click
	 * listeners that call selectNavItem. The vote-open badge starts hidden until
	 * updateVoteOpenTabLabel shows it.
	 */
	private void addTabs()
	{
		mLatestTabText = (TextView) findViewById(R.id.tab_latest_label);
		mPlayTabText = (TextView) findViewById(R.id.tab_play_label);
		mTweetsTabText = (TextView) findViewById(R.id.tab_social_label);
		mVoteTabText = (TextView) findViewById(R.id.tab_vote_label);
		mContestantsTabText = (TextView) findViewById(R.id.tab_contestants_label);

		StringsConfig.setTextViewText(mLatestTabText, StringsConfig.getInstance().getJson().tabLatest);
		StringsConfig.setTextViewText(mPlayTabText, StringsConfig.getInstance().getJson().tabPlay);
		StringsConfig.setTextViewText(mTweetsTabText, StringsConfig.getInstance().getJson().tabTweets);
		StringsConfig.setTextViewText(mVoteTabText, StringsConfig.getInstance().getJson().tabVote);
		StringsConfig.setTextViewText(mContestantsTabText, StringsConfig.getInstance().getJson().tabContestants);

		mVoteOpen = findViewById(R.id.image_vote_open);
		if(mVoteOpen != null) {
			mVoteOpen.setVisibility(View.GONE);
		}

		mLatestTabButton = (RelativeLayout) findViewById(R.id.tab_latest);
		if(mLatestTabButton != null) {
			mLatestTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectNavItem(NavBarButton.LATEST, 0);
				}
			});
		}

		mPlayTabButton = (RelativeLayout) findViewById(R.id.tab_play);
		if(mPlayTabButton != null) {
			mPlayTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectNavItem(NavBarButton.PLAY, 0);
				}
			});
		}

		mTweetsTabButton = (RelativeLayout) findViewById(R.id.tab_social);
		if(mTweetsTabButton != null) {
			mTweetsTabButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					selectNavItem(NavBarButton.SOCIAL, 0);
				}
			});
		}

		mVoteTabButton = (RelativeLayout) findViewById(R.id.tab_vote);
		// The vote and contestants tabs are hidden when their config flag is off, and then get no
		// click listener.
		if(Config.getInstance().getConfigJson().enableVotingTab) {
			if(mVoteTabButton != null) {
				mVoteTabButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						selectNavItem(NavBarButton.VOTE, 0);
					}
				});
			}
		} else if(mVoteTabButton != null) {
			mVoteTabButton.setVisibility(View.GONE);
		}

		mContestantsTabButton = (RelativeLayout) findViewById(R.id.tab_contestants);
		if(Config.getInstance().getConfigJson().enableContestantsTab) {
			if(mContestantsTabButton != null) {
				mContestantsTabButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						selectNavItem(NavBarButton.CONTESTANTS, 0);
					}
				});
			}
		} else if(mContestantsTabButton != null) {
			mContestantsTabButton.setVisibility(View.GONE);
		}
	}


	// ========================> OAuthControllerListener <========================== //
	@Override
	public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, final boolean quiet) {
		// Each OAuth result is applied through runOnUiThread, which runs at once on the UI thread
		// and posts otherwise, because it touches the game fragment and rebuilds the drawer
		// entries.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mFragmentGame != null) {
					mFragmentGame.onTBFacebookComplete(quiet);
				}
				if(mNavigationListAdapter != null) {
					mNavigationListAdapter.createNavEntries();
				}
			}
		});
	}

	@Override
	public void onTBFacebookFail() {
	}

	@Override
	public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mFragmentGame != null) {
					mFragmentGame.onTBFacebookLogoutSuccess();
				}
				if(mNavigationListAdapter != null) {
					mNavigationListAdapter.createNavEntries();
				}
			}
		});
	}

	@Override
	public void onTBFacebookLogoutFail() {
	}

	@Override
	public void onTBFacebookCancelled() {
	}

	@Override
	public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, final boolean quiet) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mFragmentGame != null) {
					mFragmentGame.onTBTwitterComplete(quiet);
				}
				if(mNavigationListAdapter != null) {
					mNavigationListAdapter.createNavEntries();
				}
			}
		});
	}

	@Override
	public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception e) {
	}

	@Override
	public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mFragmentGame != null) {
					mFragmentGame.onTBTwitterLogoutSuccess();
				}
				if(mNavigationListAdapter != null) {
					mNavigationListAdapter.createNavEntries();
				}
			}
		});
	}

	@Override
	public void onTBTwitterLogoutFail() {
	}

	@Override
	public void onTBTwitterCancelled() {
	}

	@Override
	public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mFragmentGame != null) {
					mFragmentGame.accessTokenRetrieved();
				}
			}
		});

		// The pending intent is handled on the calling thread, outside the runnable, now that a
		// token exists and handlePendingIntent can proceed.
		if(mPendingIntent != null) {
			handlePendingIntent();
		}
	}

	@Override
	public void accessTokenRetrievalFailed(int failStep) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mFragmentGame != null) {
					mFragmentGame.accessTokenRetrieveFailed();
				}
			}
		});
	}


	// ========================> Toolbar <========================== //
	@Override
	public int calculateActionBarSize() {
		// Resolves the theme's action bar height; with no theme or attributes the result is 0. The
		// TypedArray is recycled as soon as the value is read.
		int size = 0;
		Resources.Theme curTheme = getTheme();
		if(curTheme != null) {
			TypedArray att = curTheme.obtainStyledAttributes(RES_IDS_ACTION_BAR_SIZE);
			if(att != null) {
				float dimension = att.getDimension(0, 0.0f);
				att.recycle();
				size = (int) dimension;
			}
		}
		return size;
	}

	@Override
	public void expandToolbar() {
		animateToolbarExpanded(true);
	}

	@Override
	public void collapseToolbar() {
		animateToolbarExpanded(false);
	}

	/**
	 * Animates the header to the expanded or collapsed height while fading it and moving the large
	 * logo and sponsor between their start and end placeholders. Skipped when there is no header
	 * or on small phones.
	 */
	private void animateToolbarExpanded(final boolean expanded) {
		if(mAppBarHeader == null || Utils.isSmallPhone()) {
			return;
		}

		// Capture the start and end positions of the large logo and sponsor once laid out
		if(mRectSponsorStart.isEmpty() && mLargeSponsor != null) {
			mRectSponsorStart.set(mLargeSponsor.getLeft(), mLargeSponsor.getTop(), mLargeSponsor.getRight(), mLargeSponsor.getBottom());
		}
		if(mRectSponsorEnd.isEmpty() && mLargeSponsorEnd != null) {
			mRectSponsorEnd.set(mLargeSponsorEnd.getLeft(), mLargeSponsorEnd.getTop(), mLargeSponsorEnd.getRight(), mLargeSponsorEnd.getBottom());
		}
		if(mRectLogoStart.isEmpty() && mLargeLogo != null) {
			mRectLogoStart.set(mLargeLogo.getLeft(), mLargeLogo.getTop(), mLargeLogo.getRight(), mLargeLogo.getBottom());
		}
		if(mRectLogoEnd.isEmpty() && mLargeLogoEnd != null) {
			mRectLogoEnd.set(mLargeLogoEnd.getLeft(), mLargeLogoEnd.getTop(), mLargeLogoEnd.getRight(), mLargeLogoEnd.getBottom());
		}

		// Starts from the header's current measured height, so a reversal midway continues from
		// where the cancelled animation stopped.
		ValueAnimator expander = ValueAnimator.ofInt(mAppBarHeader.getMeasuredHeight(),
				expanded ? mExpandedAppBarHeightInPixels : mCollapsedAppBarHeightInPixels);
		expander.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int val = (Integer) valueAnimator.getAnimatedValue();
				ViewGroup.LayoutParams layoutParams = mAppBarHeader.getLayoutParams();
				layoutParams.height = val;
				mAppBarHeader.setLayoutParams(layoutParams);
			}
		});
		expander.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// On expand the large views appear at the start; on collapse they disappear only
				// at the end, so the shrinking header still shows them while it animates.
				if(expanded) {
					mAppBarHeader.setVisibility(View.VISIBLE);
					if(mLargeLogo != null) {
						mLargeLogo.setVisibility(View.VISIBLE);
					}
					if(mLargeSponsor != null) {
						mLargeSponsor.setVisibility(View.VISIBLE);
					}
					if(mRegularLogo != null) {
						mRegularLogo.setVisibility(View.INVISIBLE);
					}
					if(mRegularSponsor != null) {
						mRegularSponsor.setVisibility(View.INVISIBLE);
					}
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if(!expanded) {
					mAppBarHeader.setVisibility(View.INVISIBLE);
					if(mLargeLogo != null) {
						mLargeLogo.setVisibility(View.INVISIBLE);
					}
					if(mLargeSponsor != null) {
						mLargeSponsor.setVisibility(View.INVISIBLE);
					}
					if(mRegularLogo != null) {
						mRegularLogo.setVisibility(View.VISIBLE);
					}
					if(mRegularSponsor != null) {
						mRegularSponsor.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		// Fades the whole header to opaque when expanding and fully transparent when collapsing.
		ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(mAppBarHeader, "alpha", expanded ? 1.0f : 0.0f);

		List<Animator> animations = new ArrayList<>();
		animations.add(alphaAnimation);
		animations.add(expander);

		if(mLargeSponsor != null) {
			// Expanding scales by end/start size and moves by the difference of centres;
			// collapsing returns to scale 1 and no offset. For example a start width of 200 px and
			// end width of 100 px gives scaleX 0.5, and centres at 150 px and 50 px give
			// translationX -100.
			ObjectAnimator sponsorScaleX = ObjectAnimator.ofFloat(mLargeSponsor, "scaleX",
					expanded ? mRectSponsorEnd.width() / mRectSponsorStart.width() : 1.0f);
			ObjectAnimator sponsorScaleY = ObjectAnimator.ofFloat(mLargeSponsor, "scaleY",
					expanded ? mRectSponsorEnd.height() / mRectSponsorStart.height() : 1.0f);
			ObjectAnimator sponsorTranslateX = ObjectAnimator.ofFloat(mLargeSponsor, "translationX",
					expanded ? mRectSponsorEnd.centerX() - mRectSponsorStart.centerX() : 0.0f);
			ObjectAnimator sponsorTranslateY = ObjectAnimator.ofFloat(mLargeSponsor, "translationY",
					expanded ? mRectSponsorEnd.centerY() - mRectSponsorStart.centerY() : 0.0f);
			animations.add(sponsorScaleX);
			animations.add(sponsorScaleY);
			animations.add(sponsorTranslateX);
			animations.add(sponsorTranslateY);
		}

		if(mLargeLogo != null) {
			ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(mLargeLogo, "scaleX",
					expanded ? mRectLogoEnd.width() / mRectLogoStart.width() : 1.0f);
			ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(mLargeLogo, "scaleY",
					expanded ? mRectLogoEnd.height() / mRectLogoStart.height() : 1.0f);
			ObjectAnimator logoTranslateX = ObjectAnimator.ofFloat(mLargeLogo, "translationX",
					expanded ? mRectLogoEnd.centerX() - mRectLogoStart.centerX() : 0.0f);
			ObjectAnimator logoTranslateY = ObjectAnimator.ofFloat(mLargeLogo, "translationY",
					expanded ? mRectLogoEnd.centerY() - mRectLogoStart.centerY() : 0.0f);
			animations.add(logoScaleX);
			animations.add(logoScaleY);
			animations.add(logoTranslateX);
			animations.add(logoTranslateY);
		}

		if(mSet != null) {
			mSet.cancel();
		}
		mSet = new AnimatorSet();
		// All parts run together with the same timing, so header height, fade and logo movement
		// stay in step.
		mSet.playTogether(animations);
		mSet.start();

		// The latest fragment moves its category tabs to match the header position.
		if(mFragmentLatest != null) {
			if(expanded) {
				mFragmentLatest.moveCategoryTabsDown();
			} else {
				mFragmentLatest.moveCategoryTabsUp();
			}
		}
	}


	private LicenseChecker mChecker;

	private VotingLicenseCallback mLicenseCallback;
	private Handler mLicenseHandler;

	@Override
	public void showNoNetworkConnectionDialog()
	{
		showNoInternetWarningDialog();
	}


	/**
	 * Receives the Play licensing response, keeps the raw response code, signed data and
	 * signature, then on the handler's thread encodes the signed data and registers it with
	 * VotingController.
	 */
	public class VotingLicenseCallback implements LicenseCallback {

		private Handler mHandler;
		public String mBase64License;
		public int mResponseCode;
		public String mSignedData;
		public String mSignature;

		public int getResponseCode() {
		  return mResponseCode;
		}

		public String getSignedData() {
		  return mSignedData;
		}

		public String getSignature() {
		  return mSignature;
		}

		public VotingLicenseCallback(Handler handler) {
		  mHandler = handler;
		}

		@Override
		public void dataFromServer(final int responseCode,
		                           final String signedData,
		                           final String signature) {

			mResponseCode = responseCode;
			mSignedData = signedData;
			mSignature = signature;
			mBase64License = "";

			// The handler comes from obtainLicense, which creates it on the UI thread, so
			// registerLicense runs on that thread.
			mHandler.post(new Runnable() {
		    @Override
		    public void run() {

				String license = "";

				if(signedData != null) {
					license = Base64.encodeToString(signedData.getBytes(), Base64.DEFAULT);
				}

				// Base64.DEFAULT ends its output with a newline; only that one trailing newline is
				// dropped before registration.
				if(license.length() > 0 && license.endsWith("\n")) {
					license = license.substring(0, license.length() - 1);
				}

		      	mBase64License = license;
		      	VotingController.getInstance().registerLicense(signature, license);
		    }
		  });

			// Cleared when the response arrives, so a later handleInitNotRegisterd call can start
			// a new check.
			mObtainingLicense = false;
		}
	}


	//
	// In App Purchases
	//

	private void obtainLicense() {

		// A sample license from shared config, when switched on, is registered directly without
		// contacting the licensing service.
		if(Config.getInstance().getConfigJson().enableInAppVoting) {
			if(SharedConfig.getInstance().getSharedConfigJson().inappSampleLicense) {
				final String signature = SharedConfig.getInstance().getSharedConfigJson().inappSampleLicenseSignature;
				final String license = SharedConfig.getInstance().getSharedConfigJson().inappSampleLicenseBase64License;
				VotingController.getInstance().registerLicense(signature, license);
			} else {
				// Prevents a second licensing check from starting while one is still waiting for
				// its response.
				if (!mObtainingLicense) {
					mObtainingLicense = true;
					mChecker = new LicenseChecker(this, new StrictPolicy());
					mLicenseHandler = new Handler();
					mLicenseCallback = new VotingLicenseCallback(mLicenseHandler);
					mChecker.checkAccess(mLicenseCallback);
				}
			}
		}

	}

    private boolean mObtainingLicense = false;
 

    // ========================> CommonVotingListener <========================== //
	@Override
	public void handleInitCompleted() {

		updateVoteOpenTabLabel();

		// Purchase support is started only once voting has initialised and purchases are enabled;
		// mIabController is then used by onActivityResult and disposed in onDestroy.
		if(VotingController.getInstance().isInitialized() && Config.getInstance().getConfigJson().enableInAppVotingPurchases) {
			mIabController = IabController.getInstance();
			mIabController.initiateConnection(this);
			mIabController.startSetup();
			mIabController.setVotePurchaseProgressListener(this);
		}
	}

	@Override
	public void handleInitNotRegisterd() {

		// Obtain the license from Google Play
		//
		if(!VotingController.getInstance().isAuthenticated()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					obtainLicense();
				}
			});
		}
	}

	@Override
	public void handleInitLimitReached() {

	}

	@Override
	public void handleInitFailed(int response_code) {

	}

	@Override
	public void handleVotesLeftChanged(int votes_left) {


	}

	@Override
	public void handleLockedVotesChanged(int pending_votes) {


	}

	@Override
	public void handleBroadcastLiveMsgChanged(String msg) {

		showIAVLiveMessageIfNew();
	}

	@Override
	public void handleBroadcastVotingOpenStateChanged(boolean voting_open) {

		updateVoteOpenTabLabel();
	}

	@Override
	public void handleBroadcastVotingVisibleStateChanged(boolean voting_visible)
	{

		updateVoteOpenTabLabel();
	}

	@Override
	public void handleBroadcastVotesAvailableChanged() {


	}

	@Override
	public void handleBroadcastAdsEnabledChanged(boolean ads_enabled) {

	}

	@Override
	public void handleBroadcastContestantsUpdated() {


	}

	@Override
	public void handleBroadcastDevicesPerIdUpdated() {


	}

	@Override
	public void handleVoteCompleted(String contestant_name, String iab_order_id) {
		// A confirmation popup shows only when shared config asks for it; the purchase order is
		// reported as sent either way.
		if(SharedConfig.getInstance().getSharedConfigJson().votingShowVoteConfirmedPopup) {
			showVoteAlertPopupOK(contestant_name);
		}
		IabController.getInstance().handleVotesSentToDrarivex(iab_order_id);
	}

	@Override
	public void handleVoteFailedWithMessage(String name, int error, int reason, String contestant_name, String iab_order_id) {
		showIAVAlertPopupError(name, error);
		// A failed vote shows the configured error popup; the order is reported as not sent only
		// when purchases are enabled.
		if(Config.getInstance().getConfigJson().enableInAppVotingPurchases) {
			IabController.getInstance().handleVotesNotSentToDrarivex(iab_order_id);
		}
	}

	@Override
	public void handleVoteTimedOut(int timeout_in_seconds) {
		int timeout = SharedConfig.getInstance().getSharedConfigJson().inappVotingTecVoteTimeout;

		// The 3- and 10-second marks each show a snackbar; once the elapsed seconds pass the
		// configured timeout, the vote is timed out and a restart popup shown. For example with a
		// timeout of 30, calls at 3, 10 and 31 produce both snackbars and then the timeout. Checks
		// run in that order, so 3 and 10 always show a snackbar even when the timeout is smaller.
		if(timeout_in_seconds == 3) {
			View rootView = findViewById(android.R.id.content);
			Snackbar.make(rootView, StringsConfig.getInstance().getJson().inappVotingWaitingForServer, Snackbar.LENGTH_LONG).show();
		} else if(timeout_in_seconds == 10) {
			View rootView = findViewById(android.R.id.content);
			String text = String.format(StringsConfig.getInstance().getJson().inappVotingWaitingForServerTryingAgain, 10);
			Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show();
		} else if(timeout_in_seconds > timeout) {

			VotingController.getInstance().handleVoteDidTimeOut();
			showVoteAlertPopupTimeout();
		}
	}

	@Override
	public void handleRegisteringInProgress() {


	}

	@Override
	public void handleRegistrationLoginOK() {


	}

	@Override
	public void handleRegistrationLoginFailed(String error_message) {


	}

	@Override
	public void handleReportCompleted() {

		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {
			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showReportAlertPopupOK();
				}}
			);
		}
	}

	@Override
	public void handleReportFailed(String error_message, int error_code) {

        showIAVAlertPopupError(error_message, error_code);
	}


	/**
	 * The badge shows only while voting is both open and visible; its text is set only when the
	 * badge view is a TextView.
	 */
	private void updateVoteOpenTabLabel() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mVoteOpen != null) {
					if (VotingController.getInstance().isVoteOpen() && VotingController.getInstance().isVoteVisible()) {
						if(mVoteOpen instanceof TextView) {
							((TextView) mVoteOpen).setText(StringsConfig.getInstance().getJson().votingOpenBadge);
						}
						mVoteOpen.setVisibility(View.VISIBLE);
					} else {
						mVoteOpen.setVisibility(View.GONE);
					}
				}
			}});
	}


	/**
	 * Shows the live message on whatever activity is current, and only when it is new and
	 * non-empty; it is then marked read so the same message won't show twice.
	 */
	private static void showIAVLiveMessageIfNew() {
		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {
			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					String msg = VotingController.getInstance().getLiveMsg();
					if(VotingController.getInstance().isNewLiveMsg() && msg.length() > 0 ) {

						AlertDialog.Builder builder = new AlertDialog.Builder(curAct);
						builder.setTitle(StringsConfig.getInstance().getJson().inappVotingLivemsgtitle);
						builder.setMessage(msg);
						builder.setPositiveButton(StringsConfig.getInstance().getJson().inappVotingLivemsgbutton, null);
						final AlertDialog alert = builder.create();
						alert.show();

						VotingController.getInstance().setLiveMsgRead(msg);
					}
				}
			});
		}
    }

	@Override
	public void showVoteAlertPopupConfirm(final String contestant_name, final CustomVoteAlert.CustomVoteAlertListener listener) {
		// These popup helpers use the current foreground activity rather than this one, so they
		// appear over any screen; when no activity is current nothing shows.
		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {
			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					CustomVoteAlert customVoteAlert =
							new CustomVoteAlert(curAct, StringsConfig.getInstance().getJson().votingConfirmTitle, contestant_name, "", -1, CustomVoteAlert.VoteDialogType.VoteDialogConfirm, listener);
					customVoteAlert.show();
				}
			});
		}
	}


	private CustomVoteAlertIab mCustomVoteAlert;
	private CustomVoteAlertIabError mCustomVoteAlertError;

	/**
	 * Shows the progress of a vote purchase: an error dialog for FAILED, otherwise a progress
	 * alert. Any dialog still showing from an earlier state is dismissed first, so only one
	 * appears at a time.
	 */
	public void showVoteAlertPopup(final String contestant_name, final int numberOfVotes, final IabController.VotePurchaseProgress state) {

		final MainActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The config value is in seconds; for example 5 gives a 5000 ms alert.
				int duration = Config.getInstance().getConfigJson().inappVotingOkTimeout * 1000;

				if(mCustomVoteAlert != null && mCustomVoteAlert.isShowing()) {
					mCustomVoteAlert.dismiss();
				}

				if(mCustomVoteAlertError != null && mCustomVoteAlertError.isShowing()) {
					mCustomVoteAlertError.dismiss();
				}

				if(state == IabController.VotePurchaseProgress.FAILED) {
					mCustomVoteAlertError = new CustomVoteAlertIabError(activity, StringsConfig.getInstance().getJson().votingErrorsUnknownErrorMessage);
					mCustomVoteAlertError.show();
				} else {
					mCustomVoteAlert = new CustomVoteAlertIab(activity, duration, contestant_name, numberOfVotes, state);
					mCustomVoteAlert.show();
				}
			}
		});
	}



	public static void showVoteAlertPopupOK(final String contestant_name) {
		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {
			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					int duration = SharedConfig.getInstance().getSharedConfigJson().inappVotingOkTimeout * 1000;
					CustomVoteAlert customVoteAlert =
							new CustomVoteAlert(curAct, StringsConfig.getInstance().getJson().voteAlertOkTitle, contestant_name, StringsConfig.getInstance().getJson().voteAlertOkThankyou, duration, CustomVoteAlert.VoteDialogType.VoteDialogSuccess, null);
					customVoteAlert.show();
				}
			});
		}
	}


	public static void showIAVAlertPopupError(final String error_name, final int error_code) {
		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {

			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Looks up a configured title and message for the error name and code; when
					// none matches, no popup is shown. A match stays up for 10 seconds.
					SharedConfigJson.IAVErrorMessage error = SharedConfig.getInstance().getSharedConfigJson().findIAVErrorForMessage(error_name, error_code);

					if(error != null) {
						int duration = 10000;
						CustomVoteAlert customVoteAlert =
								new CustomVoteAlert(curAct, error.title, error.message, "", duration, CustomVoteAlert.VoteDialogType.VoteDialogFail, null);
						customVoteAlert.show();
					}
				}
			});
		}
	}


	public static void showReportAlertPopupOK() {
		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {
			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					int duration = SharedConfig.getInstance().getSharedConfigJson().inappVotingOkTimeout * 1000;
					CustomVoteAlert customVoteAlert =
							new CustomVoteAlert(curAct, StringsConfig.getInstance().getJson().votingErrorsReportSuccessTitle, "", StringsConfig.getInstance().getJson().votingErrorsReportSuccessMessage, duration, CustomVoteAlert.VoteDialogType.VoteDialogSuccess, null);
					customVoteAlert.show();
				}
			});
		}
	}

	public void showVoteAlertPopupTimeout() {
		final Activity curAct = AppUtils.getCurrentActivity();
		if (curAct != null) {
			curAct.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					// Shown on the current activity's context; its button restarts the app through
					// showRestartPopup.
					showRestartPopup(
							curAct,
							StringsConfig.getInstance().getJson().inappVotingTecVoteTimeoutErrorTitle,
							StringsConfig.getInstance().getJson().inappVotingTecVoteTimeoutErrorMessage,
							StringsConfig.getInstance().getJson().inappVotingTecVoteTimeoutErrorButton);
				}
			});
		}
	}

	@Override
	public void onSponsorVoteConfigLoaded() {
		// Only a vote fragment that exists right now is told about the sponsor config.
		if(mFragmentVote != null) {
			mFragmentVote.onSponsorVoteConfigLoaded();
		}
	}


	//==================== NoInternetWarningDialog ==================================
	@Override
	public void onDismissed() {
		// Called when the no-network dialog closes, allowing the next warning to show.
		mErrorDialogShowing = false;
	}

	/**
	 * Replaces any dialog tagged "dialog" and shows the no-network warning, unless one is already
	 * showing according to mErrorDialogShowing. An IllegalStateException from show, such as after
	 * state was saved, is logged and the dialog skipped.
	 */
	private void showNoInternetWarningDialog() {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = fm.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		
		
		ft.addToBackStack(null);

		// Create and show the dialog.
		String errorTitle = StringsConfig.getInstance().getJson().noNetworkConnectionTitle;
		String errorMessage = StringsConfig.getInstance().getJson().noNetworkConnectionMessage;
		ErrorMessageDialogFragment frag = ErrorMessageDialogFragment.newInstance(errorTitle, errorMessage, this);
		if(!mErrorDialogShowing) {
			mErrorDialogShowing = true;
			try
			{
				if (!frag.isAdded())
					frag.show(ft, "dialog");
			}
			catch (IllegalStateException e)
			{
				Log.e(this.getClass().getSimpleName(), e.getMessage());
			}
		}
	}

	private boolean mErrorDialogShowing = false;

	@Override
	public void updateLiveButton(int visibility) {
		// Without a toolbar the live button is left untouched.
		View customView = getActionBarToolbar();
		if(customView != null) {
			setLiveButtonVisible(customView, visibility);
		}
	}

	public static void showLivePage(Context ctx) {
		// Tablets use the tablet live page URL and phones the phone one; WebviewActivity receives
		// it under the "URL" extra.
		String url = Config.getInstance().getConfigJson().livePagePhone;
		if(Utils.isTablet()){
			url = Config.getInstance().getConfigJson().livePageTablet;
		}
		Intent i = new Intent(ctx, WebviewActivity.class );
		i.putExtra("URL", url);
		ctx.startActivity(i);
	}

	public static void setLiveButtonVisible(final View view, int visibility) {
		ImageView liveButton = (ImageView) view.findViewById(R.id.image_live_button);
		if(liveButton != null) {
			// Changes visibility only when it differs, and attaches the click listener only on a
			// change to VISIBLE; hiding keeps any listener already set.
			if(liveButton.getVisibility() != visibility) {
				liveButton.setVisibility(visibility);
				if(visibility == View.VISIBLE){
					liveButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							showLivePage(view.getContext());
						}
					});
				}
			}
		}
	}

	@Override
	public void handleVotePurchaseProgressChanged(IabController.VotePurchaseProgress state, String contestantName, int numberOfVotes) {
		// Each progress change from the purchase controller replaces the current vote alert.
		showVoteAlertPopup(contestantName, numberOfVotes, state);
	}


	/**
	 * Request codes must stay distinct, because onActivityResult and onAffirmativePressed route
	 * purely by value; all four purchase codes go to the purchase controller.
	 */
	private static final int REQUEST_CODE_VIDEO_ACTIVITY = 42;
	private static final int REQUEST_CODE_FACEBOOK_DIALOG = 1337;
	private static final int REQUEST_CODE_FACEBOOK_LOGIN = 8602;
	private static final int REQUEST_CODE_TWITTER_DIALOG = 7331;
	private static final int REQUEST_CODE_1_PURCHASE = 10001;
	private static final int REQUEST_CODE_5_PURCHASE = 10002;
	private static final int REQUEST_CODE_10_PURCHASE = 10003;
	private static final int REQUEST_CODE_2_PURCHASE = 10004;

    /**
     * Launch intent waiting for handlePendingIntent; set in onCreate or onNewIntent and cleared
     * after one attempt.
     */
    private Intent mPendingIntent = null;

	/**
	 * Null until handleInitCompleted runs with purchases enabled, and null again after onDestroy.
	 */
	private IabController mIabController = null;

}
