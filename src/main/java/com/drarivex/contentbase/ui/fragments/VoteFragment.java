/*
 * Drives the voting tab: a swipeable carousel of votable contestants, a vote button framed by
 * sponsor artwork, and message panels chosen from the voting status. Voting events from
 * VotingController, and changes seen by a five-second connectivity timer, all lead into
 * updateView, which runs on the UI thread, optionally rebuilds the contestant list, then shows the
 * right panel. A vote press goes through tryVoteForCurrentContestant, which confirms a vote, plays
 * an adsync ad to unlock locked votes (backed by a timeout), or unlocks at once. Sponsor images
 * wait for their views to be laid out, and flags let a late-loading sponsor config still reach
 * them. When purchases are enabled in config, four vote packages are filled in from IabController.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.adapters.ContestantPageTransformer;
import com.drarivex.contentbase.ui.adapters.ContestantPagerAdapter;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.inappvoting.engine.CommonVotingInterface.VotingStatus;
import com.drarivex.inappvoting.engine.CommonVotingListener;
import com.drarivex.inappvoting.engine.ContestantsController;
import com.drarivex.inappvoting.engine.SponsorVoteConfig;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.VotingController.VoteEngine;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.ContestantJson;
import com.drarivex.shared.engine.types.StringsConfigJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.AppUtils;
import com.drarivex.shared.ui.utils.CustomVoteAlert;
import com.drarivex.shared.ui.utils.FixedSpeedScroller;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as listener for four sources: voting engine events, carousel taps, adsync ad callbacks and
 * purchase availability. It is registered with VotingController only between onResume and onPause,
 * so voting events reach the view only while the tab is resumed.
 */
public class VoteFragment extends TabFragment implements CommonVotingListener,
        ContestantPagerAdapter.ContestantClickListener,
        GameAdsyncListener,
        IabController.VotePurchaseEnabledListener
{
	/**
	 * Holds one vote indicator. It extends Fragment, but it never goes through a fragment
	 * transaction here; it inflates its own view in createTick, and getView is overridden to
	 * return that view.
	 */
	public static class VoteTick extends Fragment
	{
		/**
		 * Stays -1 until createTick runs; the tick list is sorted by this id.
		 */
		private int mId = -1;
		private View mView;
		private FrameLayout mVoteActive = null;
		private FrameLayout mVoteLocked = null;

		@Override
		public View getView() { return mView; }

		public int Id() { return mId; }

		/**
		 * Inflates with a null parent, so the view gets its layout params from the container it is
		 * later added to. This must run before getView or setActive, which otherwise see null
		 * views.
		 */
		public void createTick(LayoutInflater layoutInflater, int pid)
		{
			mView = (ViewGroup) layoutInflater.inflate(R.layout.cv_votetick, null);
			mVoteActive = (FrameLayout)mView.findViewById(R.id.voting_vote_icon_on);
            mVoteLocked = (FrameLayout)mView.findViewById(R.id.voting_vote_icon_locked);
			mId = pid;
		}
		/**
		 * Both icons are hidden first, so an inactive tick shows neither. An active tick shows the
		 * lock icon when locked, and the on icon when not.
		 */
		public void setActive(boolean active, boolean locked)
		{
			mVoteActive.setVisibility(View.GONE);
            mVoteLocked.setVisibility(View.GONE);
			if (active)
			{
				if (locked == true)
					mVoteLocked.setVisibility(View.VISIBLE);
				else
					mVoteActive.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Number of tick views built for the Tectonic engine. updateVoteTicks can show no more than
	 * this many, whatever getMaxVotes returns.
	 */
	private static final int MAX_VOTE_TICKS = 8;

	private RelativeLayout mLayoutCarouselArea = null;
	private ViewPager mContestantCarousel = null;
	private ContestantPagerAdapter mPagerAdapter = null;
	/**
	 * Chooses where the current contestant comes from: the current carousel page when true, or
	 * mOverrideContestant when false. It is kept across view recreation and reapplied in
	 * onCreateView.
	 */
	private boolean mCarouselVisible = true;

    private RelativeLayout mStandardVoteLayout = null;
    private RelativeLayout mWinnerLayout = null;
    private WebView mWinnerWebView = null;

	private RelativeLayout mLayoutVoteView = null;

	private RelativeLayout mLayoutVotes = null;
	private RelativeLayout mLayoutVotesAlt = null;
	private LinearLayout mLayoutVotesAltOneLeft = null;
	private TextView mTextVotesAltNoneLeft = null;
	private FrameLayout mLayoutAdsyncContainer = null;
	private FragmentGameAdsync mAdsyncView = null;
    /**
     * Becomes true when the adsync timeout fires before an unlock response arrives, and is reset
     * each time a new timeout starts. The continue banner uses it to pick which unlock analytics
     * event to send.
     */
    private boolean mAdsyncHung = false;
	/**
	 * Kept in ascending id order. updateVoteTicks walks it from the end, so the highest ids fill
	 * first.
	 */
	private final ArrayList<VoteTick> mVoteTicks = new ArrayList<>();
	private TextView mTextVoteForPrefix = null;
	private TextView mTextVoteForName = null;
	private View mButtonVote = null;
    private ImageView mButtonVoteBG = null;
	private TextView mTextVotes = null;
	private TextView mTextVotesLeft = null;
	private TextView mTextLoading = null;
	/**
	 * The dim state last applied by setVoteButtonDimmed. Calls that ask for the same state return
	 * early and leave the button alone.
	 */
	private boolean mVoteDimmed = false;

	private FrameLayout mLayoutMsgView = null;
	private TextView mTextMsgViewHeading = null;
	private TextView mTextMsgViewSubtitle1 = null;
	private TextView mTextMsgViewSubtitle2 = null;
	private TextView mTextMsgViewSubtitle3 = null;
	private View mButtonRegister = null;
	private TextView mTextRegister = null;
    private RelativeLayout mButtonSupport = null;

	private ImageView mImageSponsorVoteBannerAd = null;
	private ImageView mImageSponsorVotesLockedSurround = null;
    private ImageView mImageSponsorNoVotesLeftSurround = null;
	private ImageView mImageSponsorReadySurround = null;
	private ImageView mImageSponsor = null;
    /**
     * Set once a locked-surround URL is configured. Only then does the locked state hide the ready
     * surround and the vote button; otherwise the plain button stays visible beneath.
     */
    private boolean mImageSponsorVotesLockedSurroundHasValidImage = false;
    /**
     * Gate the click-through of the banner ad and the no-votes surround. They are set together
     * with whether an image URL was configured.
     */
    private boolean mSponsorVoteBannerAdLinkEnabled = false;
    private boolean mSponsorNoVotesLeftLinkEnabled = false;

	private FrameLayout mBannerClickToContinue = null;
    private TextView mTextClickToContinue = null;
	private FrameLayout mVoteButtonArea = null;

	/**
	 * The contestant to vote for when the carousel is hidden (profile mode). It is set by
	 * setOverrideContestant and never cleared.
	 */
	private ContestantJson mOverrideContestant = null;
	/**
	 * Worked out in updateContestantNameAndTeam. When false, setVoteButtonDimmed forces the button
	 * dimmed.
	 */
	private boolean mContestantVoteable = false;

	/**
	 * Background Timer for the connectivity check; its task runs off the UI thread.
	 */
	private Timer mConnectionCheckTimer;
	private TimerTask mConnectionCheckTimerTask;

	/**
	 * The timeout runnable is posted here and removed by stopAdsyncTimeoutTimer; only one is
	 * pending at a time.
	 */
	private final Handler mAdsyncTimeoutHandler = new Handler();
	private Runnable mAdsyncTimeoutRunnable = null;

	/**
	 * Each flag is set once its view first has a non-zero size, and all three are reset in
	 * onCreateView. onSponsorVoteConfigLoaded reloads only the views whose flag is set, so the
	 * images load whether the config arrives before or after layout.
	 */
	private boolean mVoteButtonAreaLayoutCompleted = false;
	private boolean mSponsorVoteBannerAdLayoutCompleted = false;
	private boolean mSponsorVoteClosedLayoutCompleted = false;

	/**
	 * Target size for the surround images, set by adjustVoteButtonAreaSize and read by
	 * loadVoteSponsorImages; both stay 0 until the vote area is laid out.
	 */
	private int mVoteButtonAreaHeight = 0;
	private int mVoteButtonAreaWidth = 0;

	/**
	 * Purchase option views in the standard vote area. They are looked up only when purchases are
	 * enabled, and updateButtons and the badge methods rely on them being set.
	 */
	private RelativeLayout voteIABButtonOne = null;
    private RelativeLayout voteIABButtonTwo = null;
    private RelativeLayout voteIABButtonThree = null;
    private RelativeLayout voteIABButtonFour = null;

	/**
	 * Copies of the four options inside the preview container shown while voting is closed; they
	 * always use the closed artwork.
	 */
	private RelativeLayout voteIABButtonOnePreview = null;
	private RelativeLayout voteIABButtonTwoPreview = null;
	private RelativeLayout voteIABButtonThreePreview = null;
	private RelativeLayout voteIABButtonFourPreview = null;

	private RelativeLayout mVoteIABPreviewContainer = null;


	private RelativeLayout mLayoutMessageAreaStandard = null;
	private LinearLayout mlayoutMessageAreaClosedIab = null;
	private TextView mTextClosedSubtitle = null;
	private RelativeLayout mLayoutChoosePackage = null;

	/**
	 * The connectivity state last seen by the timer. It starts true, so the first offline check
	 * counts as a change and shows the dialog once. While it is false, updateView shows the
	 * no-connection message whatever the voting status.
	 */
	private boolean mLastIntenetStatus = true;

	/**
	 * Tells updateView whether to rebuild the votable contestant list before choosing a panel.
	 * Events about vote counts skip the rebuild.
	 */
	public enum VoteRefresh
	{
		RefreshContestants,
		DontRefreshContestants,
	}

	/**
	 * Reloads sponsor images only for views already measured. Views not yet laid out load from
	 * their own layout listeners once they get a size, so neither order of events loses an image.
	 */
	public void onSponsorVoteConfigLoaded()
	{
		if (mSponsorVoteClosedLayoutCompleted)
		{
			loadVoteClosedSponsorImage();
		}
		if (mVoteButtonAreaLayoutCompleted)
		{
			loadVoteSponsorImages();
		}
		if (mSponsorVoteBannerAdLayoutCompleted)
		{
			loadVoteSponsorBannerAd();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{	
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);

		// Clear the title
		getActivity().setTitle("");
		
		// Attempt to load the sponsor vote config
		String sponsor_vote_url = getResources().getString(R.string.sponsor_vote_config_url);
		// The reload interval from shared config and the URL from resources are passed on
		// unchanged; the loaded config is read later through getSponsorVoteConfigJson.
		int reload_after_seconds = SharedConfig.getInstance().getSharedConfigJson().votingSponsorConfigReloadAfterSeconds;
		SponsorVoteConfig.getInstance().loadSponsorVoteConfig(sponsor_vote_url, reload_after_seconds);
	}
	
	/**
	 * Resume starts vote-view analytics, sends the sponsor logo tracking event and registers for
	 * voting events; onPause undoes the first and third.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		AppAnalytics.getInstance().startVoteView();
		
		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
		
		VotingController.getInstance().addListener(this);

		// IAB controller
		if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
		{
			// Purchase options are drawn as enabled only when IabController already reports
			// purchases enabled. Otherwise they stay as onCreateView drew them until the listener
			// set below calls handleVotePurchaseEnabled.
			IabController iabc = IabController.getInstance();
			if (IabController.getInstance().isVotePurchaseEnabled())
			{
				updateButtons(true);
			}

			iabc.setVotePurchaseEnabledListener(this);
		}
	}
	
	@Override
	public void onPause()
	{
		// The analytics view is ended and the voting listener removed before super.onPause,
		// matching the order used in onResume.
		AppAnalytics.getInstance().endVoteView();

		VotingController.getInstance().removeListener(this);

		super.onPause();
	}
	
	@Override
	public void onDestroyView()
	{			
		// Both timers are stopped first, so neither the timeout runnable nor the timer task
		// touches views being released. The adsync view is then destroyed and its reference
		// cleared, so later click or close handlers see null and skip it.
		stopAdsyncTimeoutTimer();

		stopConnectionCheckTimer();

		mAdsyncView.onAdsyncDestroy();
		mAdsyncView = null;

		super.onDestroyView();
	}

	@SuppressLint("SetJavaScriptEnabled") @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// getLayoutId picks the purchase layout or the plain one from config. Every findViewById
		// below reads from this inflated view.
		View view = inflater.inflate(getLayoutId(), container, false);

		// Ensure we know that we haven't been set up yet
		mVoteButtonAreaLayoutCompleted = false;
		// The fields outlive the view, so the flags must be cleared here for the new view's layout
		// listeners to load images again.
		mSponsorVoteBannerAdLayoutCompleted = false;
		mSponsorVoteClosedLayoutCompleted = false;

		if (Utils.isTablet())
		{
			AppUtils.hideNextShowBanner(view);
		}
		else
		{
			AppUtils.updateNextShowBanner(view);
		}

		mLayoutCarouselArea = (RelativeLayout)view.findViewById(R.id.layout_carousel_area);
		
		// Create the contestant carousel
		mPagerAdapter = new ContestantPagerAdapter(getActivity(), true);
		mContestantCarousel = (ViewPager)view.findViewById(R.id.contestant_carousel);
		mContestantCarousel.setAdapter(mPagerAdapter);
		// Keeps three pages alive on each side, so neighbouring contestants stay drawn under the
		// negative page margin set below.
		mContestantCarousel.setOffscreenPageLimit(3);		

		// Move the display left and right to show the side images
		mContestantCarousel.postDelayed(new Runnable()
		{
			// Runs 800 ms after creation. With at least two pages it scrolls to page 1, then 250
			// ms later back to page 0, briefly showing that the carousel swipes. With fewer than
			// two pages nothing moves. The null checks cover the view being torn down in the
			// meantime.
			@Override public void run()
			{
				if (mContestantCarousel != null && mContestantCarousel.getAdapter() != null)
				{
					if (mContestantCarousel.getAdapter().getCount() >= 2)
					{
						// Show the carousel
						mContestantCarousel.setCurrentItem(1, true);
						
						// Show the correct contestant
						mContestantCarousel.postDelayed(new Runnable()
						{
							@Override public void run()
							{
								if (mContestantCarousel != null) mContestantCarousel.setCurrentItem(0, true);
							}
						}, 250);						
					}
				} 
			}
		}, 800);

        // Listen for contestant clicks
        mPagerAdapter.setListener(this);

		// Get the screen width
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Worked example: a screen width of 1080, an avatar of 600 and a margin of 80 give 400,
		// and setPageMargin(-400) pulls each neighbouring page 400 px inward, so the side
		// contestants show beside the centred one.
		int screen_width	= size.x;
		int avatar_width	= getActivity().getResources().getDimensionPixelOffset(R.dimen.contestant_avatar_width_vote);
		int margin_width	= this.getResources().getDimensionPixelSize(R.dimen.contestant_margin_vote);
		
	    // Calculate the margin offset
		int margin = screen_width - avatar_width - margin_width;
		
		// Set the margin
		mContestantCarousel.setPageMargin(-margin);
		
		// Animate to the new size
		mContestantCarousel.setPageTransformer(true, new ContestantPageTransformer());

		// Transitioning from one page to another
		mContestantCarousel.setOnPageChangeListener(new OnPageChangeListener()
		{		
			// Each page change refreshes the name, the prefix and the voteable flag for the newly
			// centred contestant.
			@Override public void onPageSelected(int position)
			{
				updateContestantNameAndTeam(mPagerAdapter.getItem(position));
			}
			
			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{}
			
			// Of the three scroll states, only dragging dims the button. Idle and settling undim
			// it, so the button is disabled only while the user is dragging.
			@Override
			public void onPageScrollStateChanged(int state)
			{
				if (state != ViewPager.SCROLL_STATE_IDLE && state != ViewPager.SCROLL_STATE_SETTLING)
				{
					setVoteButtonDimmed(true, false);
				}
				else
				{
					setVoteButtonDimmed(false, false);
				}
			}
		});
		
		try
		{
			// Swaps the ViewPager's private mScroller for a FixedSpeedScroller with a linear
			// interpolator, through reflection. If the field is missing or cannot be set, any of
			// the three caught exceptions leaves the default scroller in place, and paging still
			// works.
			Interpolator sInterpolator = new LinearInterpolator();
	 		Field mScroller = ViewPager.class.getDeclaredField("mScroller");
	 		mScroller.setAccessible(true);
	 		FixedSpeedScroller scroller = new FixedSpeedScroller(mContestantCarousel.getContext(), sInterpolator);
	 		mScroller.set(mContestantCarousel, scroller);
		} 
		catch (NoSuchFieldException e) {}
		catch (IllegalArgumentException e) {}
		catch (IllegalAccessException e) {}


        // Standard Vote Area
        mStandardVoteLayout = (RelativeLayout)view.findViewById(R.id.layout_standard_vote_area);
        mWinnerLayout = (RelativeLayout)view.findViewById(R.id.layout_winner_vote_area);
        mWinnerWebView = (WebView)view.findViewById(R.id.winner_web_view);

		// Adsync view
		mLayoutAdsyncContainer = (FrameLayout)view.findViewById(R.id.layout_adsync_container);
		// Inflated with the container for layout params but not attached to it, then added to its
		// own frame. The listener routes close, unlock and page-error callbacks back here.
		mAdsyncView = (FragmentGameAdsync)inflater.inflate(R.layout.game_frag_adsync, container, false);
		mAdsyncView.setListener(this);
		mLayoutAdsyncContainer.addView(mAdsyncView);

        // Are we in winner mode?
        StringsConfigJson config = StringsConfig.getInstance().getJson();
        String winnerText = config.inappVotingWinnerText;
        boolean winner_set = VotingController.getInstance().isContestantWinnerPresent();

        // Winner mode needs both non-empty winner text and a winner present; otherwise the
        // standard area shows. The text must not be null, since length is called on it. Text
        // starting with "http" loads as a URL, and anything else loads as inline HTML.
        if (winnerText.length() > 0 && winner_set)
        {
            mStandardVoteLayout.setVisibility(View.INVISIBLE);
            mWinnerLayout.setVisibility(View.VISIBLE);

            WebSettings websettings = mWinnerWebView.getSettings();
            // JavaScript is turned on for the winner content, and the background is made
            // transparent so the tab's own background shows through.
            websettings.setJavaScriptEnabled(true);

            mWinnerWebView.setBackgroundColor(Color.TRANSPARENT); // Transparent web background

            if (winnerText.startsWith("http"))
            {
                mWinnerWebView.loadUrl(winnerText); // Load URL if provided
            }
            else
            {
                mWinnerWebView.loadData(winnerText, "text/html", "UTF-8"); // Load HTML if provided
            }

            // Open any links in an external app
            mWinnerWebView.setWebViewClient(new WebViewClient()
            {
                // Every navigation after the first load goes to an external ACTION_VIEW activity.
                // Returning true keeps the WebView on the winner content.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon)
                {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                }
            });
        }
        else
        {
            mStandardVoteLayout.setVisibility(View.VISIBLE);
            mWinnerLayout.setVisibility(View.GONE);
        }


        // The one-left / none-left area is used by the non-Tectonic engine; showVoteOpenView hides
        // it for Tectonic.
        mLayoutVotesAlt = (RelativeLayout)view.findViewById(R.id.layout_votes_alt);

        StringsConfig.setTextViewText(view, R.id.text_votes_alt_one_left, StringsConfig.getInstance().getJson().inappVotingOneVoteLeft);
        StringsConfig.setTextViewText(view, R.id.text_votes_alt_none_left, StringsConfig.getInstance().getJson().inappVotingNoVotesLeft);
        mLayoutVotesAltOneLeft = (LinearLayout)view.findViewById(R.id.layout_votes_alt_one_left);
        mTextVotesAltNoneLeft = (TextView)view.findViewById(R.id.text_votes_alt_none_left);

		// Show the voting view?
		mLayoutVoteView = (RelativeLayout)view.findViewById(R.id.layout_vote_view);
		mLayoutVotes = (RelativeLayout)view.findViewById(R.id.layout_votes);
		LinearLayout layoutVotesContainer = (LinearLayout)view.findViewById(R.id.layout_votes_container);
			
		// Ticks are built only for the Tectonic engine. Other engines leave mVoteTicks empty, so
		// the loop in updateVoteTicks never runs for them.
		if (VotingController.getInstance().voteEngineType() == VoteEngine.Tectonic)
		{
			VoteTick new_tick;
			for (int i = 0; i < MAX_VOTE_TICKS; i++)
			{
				new_tick = new VoteTick();
				new_tick.createTick(inflater, i);
				
				// Add the vote tick to the layout container
				if (new_tick.getView() != null && layoutVotesContainer != null)
				{
					layoutVotesContainer.addView(new_tick.getView());
				}			
				
				// Add the vote tick to the vote tick collection
				mVoteTicks.add(new_tick);
				// Every tick starts hidden; updateVoteTicks shows the first getMaxVotes of them
				// from the end of the list.
				new_tick.mView.setVisibility(View.GONE);
			}
			// The ticks were created with ascending ids, so this sort keeps their creation order.
			// It makes the id ordering that updateVoteTicks depends on explicit.
			Collections.sort(mVoteTicks, new Comparator<VoteTick>()
			{
			    @Override
			    public int compare(VoteTick obj1, VoteTick obj2)
			    {
			    	if (obj1.Id() < obj2.Id()) return -1;
			    	if (obj1.Id() > obj2.Id()) return 1;
			    	return 0;
			    }
			});
		}

		mTextVoteForPrefix = (TextView)view.findViewById(R.id.text_votefor_prefix);
		mTextVoteForName = (TextView)view.findViewById(R.id.text_votefor_name);
		mButtonVote = view.findViewById(R.id.button_vote);
		if (mButtonVote != null) mButtonVote.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// When offline, a tap is dropped with no message; the connection timer shows the
				// no-connection state separately.
				if (Utils.hasInternet() == false) return;

				tryVoteForCurrentContestant();
			}
		});

        mButtonVoteBG = (ImageView)view.findViewById(R.id.button_vote_bg);
		mTextVotes = (TextView)view.findViewById(R.id.text_votes);
		mTextVotesLeft = (TextView)view.findViewById(R.id.text_votes_left);
		mTextLoading = (TextView)view.findViewById(R.id.text_loading);
		mTextLoading.setText(StringsConfig.getInstance().getJson().stringLoading);

		// Message View
		mLayoutMsgView = (FrameLayout)view.findViewById(R.id.layout_message_view);
		mTextMsgViewHeading = (TextView)view.findViewById(R.id.text_heading);
		mTextMsgViewSubtitle1 = (TextView)view.findViewById(R.id.text_subtitle_1);
		mTextMsgViewSubtitle2 = (TextView)view.findViewById(R.id.text_subtitle_2);
		mTextMsgViewSubtitle3 = (TextView)view.findViewById(R.id.text_subtitle_3);
		mTextRegister = (TextView)view.findViewById(R.id.text_register);
		mTextRegister.setText(config.votingRegisterToPlay);
		mButtonRegister = view.findViewById(R.id.button_register);
		mButtonRegister.setOnClickListener(new View.OnClickListener()
		{		
			@Override public void onClick(View v)
			{
				// Registration itself is left to the voting engine's listeners; this fragment then
				// follows the status through handleRegisteringInProgress and the login callbacks.
				VotingController.getInstance().informListenersStartRegistration();
			}
		});
        StringsConfig.setTextViewText(view, R.id.button_support_text, config.votingRegisteringHelpTitle);

        mButtonSupport = (RelativeLayout)view.findViewById(R.id.button_support);
        // The support button is optional in the layout, so its click handler is attached only when
        // the view exists.
        if (mButtonSupport != null)
        {
            mButtonSupport.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(VoteFragment.this.getActivity(), VoteSupportActivity.class);
                    startActivity(intent);
                }
            });
        }

		// Sponsor vote banner ad
		mImageSponsorVoteBannerAd = (ImageView)view.findViewById(R.id.image_vote_sponsor_banner);
		// The banner URL carries the view's width and height, so loading waits for a layout pass
		// in which both are above zero. The listener removes itself after the first load, so it
		// fires at most once per view.
		mImageSponsorVoteBannerAd.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override public void onGlobalLayout()
			{
				if (mSponsorVoteBannerAdLayoutCompleted == false)
				{
					// Wait until the width and height are > 0
					if (mImageSponsorVoteBannerAd.getWidth() > 0 && mImageSponsorVoteBannerAd.getHeight() > 0)
					{
						mSponsorVoteBannerAdLayoutCompleted = true;

						// Load the image now we know the width and height
						loadVoteSponsorBannerAd();
						mImageSponsorVoteBannerAd.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}
		});


		// Sponsor vote surrounds
        mImageSponsorReadySurround = (ImageView)view.findViewById(R.id.button_votes_ready_surround_bg);
		mImageSponsorVotesLockedSurround = (ImageView)view.findViewById(R.id.button_votes_locked_surround_bg);
		mImageSponsorNoVotesLeftSurround = (ImageView)view.findViewById(R.id.button_no_votes_left_surround_bg);
		mImageSponsor = (ImageView)view.findViewById(R.id.image_vote_sponsor);


		// Sponsor vote closed image
		mImageSponsor.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			// Same wait-for-size pattern for the closed-vote sponsor image, whose load uses the
			// view's own measured size.
			@Override public void onGlobalLayout()
			{
				if (mSponsorVoteClosedLayoutCompleted == false)
				{
					// Wait until the width and height are > 0
					if (mImageSponsor.getWidth() > 0 && mImageSponsor.getHeight() > 0)
					{
						mSponsorVoteClosedLayoutCompleted = true;

						// Load the image now we know the width and height
						loadVoteClosedSponsorImage();
						mImageSponsor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}
		});


        // Defaults
        if(mImageSponsorReadySurround != null) mImageSponsorReadySurround.setVisibility(ImageView.INVISIBLE);
		// All surrounds and the sponsor image start invisible; updateButtonSurroundVisibility and
		// the show* methods decide what appears.
		if(mImageSponsorVotesLockedSurround != null) mImageSponsorVotesLockedSurround.setVisibility(ImageView.INVISIBLE);
		if(mImageSponsorNoVotesLeftSurround != null) mImageSponsorNoVotesLeftSurround.setVisibility(ImageView.INVISIBLE);
		if(mImageSponsor != null) mImageSponsor.setVisibility(ImageView.INVISIBLE);

		// Wait until the size of this area has been determined so we can resize the image to fit
		mVoteButtonArea = (FrameLayout)view.findViewById(R.id.vote_button_area);
		if (mVoteButtonArea != null)
		{
			// The area is sized first, because loadVoteSponsorImages reads mVoteButtonAreaWidth
			// and mVoteButtonAreaHeight. The activity check avoids resource and Picasso calls
			// while the activity is gone or finishing.
			mVoteButtonArea.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
			{
				@Override public void onGlobalLayout()
				{
                    // Skip if the activity is gone or finishing
                    if (mVoteButtonAreaLayoutCompleted == false && getActivity() != null && !getActivity().isFinishing())
					{
                        mVoteButtonAreaLayoutCompleted = true;

                        adjustVoteButtonAreaSize();

                        loadVoteSponsorImages();
                        mVoteButtonArea.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
				}
			});
		}

		// Continue button
		mBannerClickToContinue = (FrameLayout)view.findViewById(R.id.layout_unlock_votes_continue);
		// The banner stays hidden until an unlock response, or the timeout, shows it. A tap
		// reports the adsync URL, or "unknown" when no adsync view exists, under the hung or
		// normal event, then unlocks the votes and closes the ad.
		if (mBannerClickToContinue != null)
		{
			mBannerClickToContinue.setOnClickListener(new View.OnClickListener()
			{		
				@Override public void onClick(View view)
				{
					String url = "unknown";
					if (mAdsyncView != null) url = mAdsyncView.getUrl();
					if (mAdsyncHung)
					{
						AppAnalytics.getInstance().inappVotingVotesUnlockedViaHungAdsync(url);
					}
					else
					{
						AppAnalytics.getInstance().inappVotingVotesUnlockedViaAdsync(url);
					}
					
					unlockVotes();
					closeAdsync();
				}
			});
			mBannerClickToContinue.setVisibility(View.GONE);
		}
        mTextClickToContinue = (TextView)view.findViewById(R.id.text_unlock_votes_continue);
        if (mTextClickToContinue != null) mTextClickToContinue.setText(config.votingContinueButton);

		// Update button surround visibility
		updateButtonSurroundVisibility();
		
		// Show the contestant carousel
		setContestantCarouselVisible(mCarouselVisible);

        // IAB Buttons
		mVoteIABPreviewContainer = (RelativeLayout)view.findViewById(R.id.layout_vote_iab_options_container);
		// The preview container shows only when purchases are enabled; showVoteClosedMsg applies
		// the same rule again.
		mVoteIABPreviewContainer.setVisibility(View.GONE);
		if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
		{
        mVoteIABPreviewContainer.setVisibility(View.VISIBLE);
		}

		mLayoutMessageAreaStandard = (RelativeLayout)view.findViewById(R.id.layout_message_area_standard);
		// Both message areas start hidden; each show* method then picks exactly one of them.
		mLayoutMessageAreaStandard.setVisibility(View.GONE);

		mlayoutMessageAreaClosedIab = (LinearLayout)view.findViewById(R.id.layout_message_area_closed_iab);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

		mTextClosedSubtitle = (TextView)view.findViewById(R.id.text_closed_subtitle);
		mTextClosedSubtitle.setText(StringsConfig.getInstance().getJson().votingClosedText);

		mLayoutChoosePackage = (RelativeLayout) mVoteIABPreviewContainer.findViewById(R.id.layout_choose_package);
		mLayoutChoosePackage.setVisibility(View.GONE);

        if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
        {
            // Both sets of four option views are looked up only under this flag. updateButtons and
            // the badge methods dereference them, so they may run only when purchases are enabled.
            voteIABButtonOne = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_1);
            voteIABButtonTwo = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_2);
            voteIABButtonThree = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_3);
            voteIABButtonFour = (RelativeLayout)mStandardVoteLayout.findViewById(R.id.vote_iab_option_4);

            voteIABButtonOnePreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_1);
            voteIABButtonTwoPreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_2);
            voteIABButtonThreePreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_3);
            voteIABButtonFourPreview = (RelativeLayout)mVoteIABPreviewContainer.findViewById(R.id.vote_iab_option_4);

            setMostPopularBadge();
            setBestValueBadge();

            // Draws the options half-transparent with no purchase handlers until IabController
            // reports purchases enabled.
            updateButtons(false);
        }

		// Update the view
		updateView(VoteRefresh.RefreshContestants);

		// Kick off the connection check timer
		startConnectionCheckTimer(true);

		// updateView and the connection timer run last, because they read every view found above.
		// The timer's first check runs immediately.
		return view;
	}

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
		// Refreshes again now that the created view is attached to the fragment, so getView in
		// updateVoteTicks returns it.
		if (view != null)
		{
			updateView(VoteRefresh.RefreshContestants);
		}
    }

	/**
	 * Works out the vote area size from the vote_area_ratio resource (width divided by height). In
	 * stretch mode, tablets keep the laid-out height and derive the width: a height of 400 at
	 * ratio 1.5 gives a width of 600. Phones keep the width and derive the height: a width of 600
	 * at ratio 1.5 gives a height of 400. Without stretch, the 720 size bucket derives the width
	 * from the measured height, and other buckets take fixed dimension resources.
	 */
	private void adjustVoteButtonAreaSize()
	{
		TypedValue outValue = new TypedValue();
		getResources().getValue(R.dimen.vote_area_ratio, outValue, true);
		float ratio =  outValue.getFloat();

		boolean stretch = getResources().getBoolean(R.bool.voteAreaStretch);

		if (stretch)
		{
			if (Utils.isTablet() == true)
			{
				// VERY mCarefully calculate the size of the vote button area
				mVoteButtonAreaHeight = mVoteButtonArea.getHeight(); // The height will be correct and should be satisfieed
				mVoteButtonAreaWidth = (int)((float)mVoteButtonAreaHeight * ratio); // Width from the area ratio
				// Only the width is written back to the layout params; the height comes from the
				// layout itself.
				mVoteButtonArea.getLayoutParams().width = mVoteButtonAreaWidth;
				mVoteButtonArea.requestLayout();
			}
			else
			{
				mVoteButtonAreaWidth = mVoteButtonArea.getWidth();
				mVoteButtonAreaHeight = (int)((float)mVoteButtonAreaWidth / ratio);

				// Since the height could be stretched in the xml we need to update the layout params to fix the area width / height
				mVoteButtonArea.getLayoutParams().width = mVoteButtonAreaWidth;
				mVoteButtonArea.requestLayout();
			}
		}
		else
		{
			int size = getResources().getInteger(R.integer.size_bucket);

			if (size == 720)
			{
				// VERY mCarefully calculate the size of the vote button area
				mVoteButtonAreaHeight = mVoteButtonArea.getMeasuredHeight(); // The height will be correct and should be satisfieed
				mVoteButtonAreaWidth = (int)((float)mVoteButtonAreaHeight * ratio); // Width from the area ratio
				mVoteButtonArea.getLayoutParams().width = mVoteButtonAreaWidth;
				mVoteButtonArea.requestLayout();
			}
			else
			{
				// Here the layout is left untouched, and these sizes are used only as image
				// targets.
				mVoteButtonAreaWidth = getResources().getDimensionPixelSize(R.dimen.vote_button_surround_width);
				mVoteButtonAreaHeight = getResources().getDimensionPixelSize(R.dimen.vote_button_surround_height);
			}
		}
	}

	/**
	 * A null or empty closed-image URL clears the view to transparent. Otherwise the image loads
	 * at the view's own size, because setImageForView is given -1 for both dimensions.
	 */
	private void loadVoteClosedSponsorImage()
	{
		// Load sponsor image
		if (mImageSponsor != null)
		{
			String url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingClosedBgImage;
			if (url != null && url.isEmpty() == false)
			{
				setImageForView(mImageSponsor, url, 0);
			}
			else
			{
				mImageSponsor.setImageResource(android.R.color.transparent);
			}
		}
	}

	private void loadVoteSponsorImages()
	{
		if (mImageSponsorNoVotesLeftSurround != null && mImageSponsorVotesLockedSurround != null && mImageSponsorReadySurround != null && this.getActivity() != null)
		{
			// The -1 values survive only in non-stretch, non-720 layouts, and there
			// setImageForView falls back to each view's own measured size.
			int width = -1;
			int height = -1;
			
			boolean stretch = getResources().getBoolean(R.bool.voteAreaStretch);

			if (stretch)
			{
				width = mVoteButtonAreaWidth;
				height = mVoteButtonAreaHeight;
			}
			else
			{
				int size = getResources().getInteger(R.integer.size_bucket);

				if (size == 720)
				{
					width = mVoteButtonAreaWidth;
					height = mVoteButtonAreaHeight;
				}
			}

			String no_votes_surround_url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingNoVotesBgImage;
            String locked_votes_surround_url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingButtonBgImage;

			// A missing no-votes image also turns off its purchase link, so a tap on the empty
			// surround opens nothing.
			if (no_votes_surround_url != null && no_votes_surround_url.isEmpty() == false)
			{
				setImageForView(mImageSponsorNoVotesLeftSurround, width, height, no_votes_surround_url);
                mSponsorNoVotesLeftLinkEnabled = true;
			}
			else
			{
				mImageSponsorNoVotesLeftSurround.setImageResource(android.R.color.transparent);
                mSponsorNoVotesLeftLinkEnabled = false;
			}

            // The ready surround always loads the local vote_btn_bg drawable. The empty URL still
            // passes through createParamUrl, and setImageForView needs a non-null result from it
            // before loading anything. Success redraws the surround states.
            setImageForView(mImageSponsorReadySurround, width, height, "", R.drawable.vote_btn_bg, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    if(getActivity() != null)
                    {
                        updateButtonSurroundVisibility();
                    }
                }

                @Override
                public void onError()
                {
                    Log.debug(VoteFragment.class, "#$# error loading picasso mImageSponsorReadySurround");
                }
            });

			if (locked_votes_surround_url != null && locked_votes_surround_url.isEmpty() == false)
			{
                // The flag is set when the URL is known, before the image has loaded. A failed
                // load therefore still hides the ready surround in the locked state.
                mImageSponsorVotesLockedSurroundHasValidImage = true;

				setImageForView(mImageSponsorVotesLockedSurround, width, height, locked_votes_surround_url, 0, new Callback()
				{
					@Override
					public void onSuccess()
					{
						if (getActivity() != null)
						{
							updateButtonSurroundVisibility();

							// The locked surround becomes tappable only after its image loads. A
							// tap goes through the same path as the vote button, which for locked
							// votes launches the unlock flow.
							mImageSponsorVotesLockedSurround.setOnClickListener(new View.OnClickListener()
							{
								@Override public void onClick(View view)
								{
									tryVoteForCurrentContestant();
								}
							});
						}
					}

					@Override
					public void onError() {}
				});
			}
			else
			{
				mImageSponsorVotesLockedSurround.setImageResource(android.R.color.transparent);
			}

			mImageSponsorNoVotesLeftSurround.setOnClickListener(new View.OnClickListener()
			{		
				@Override public void onClick(View view)
				{
					// Opens the purchase URL only with no votes left, a non-empty URL, and the
					// link enabled by a configured no-votes image.
					if (VotingController.getInstance().getVotesLeft() <= 0)
					{
						String url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingPurchaseUrl;
						if (url != null && url.isEmpty() == false && mSponsorNoVotesLeftLinkEnabled)
						{
							AppAnalytics.getInstance().inappVotingOtherWaysClicked(url);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(browserIntent);
						}
					}
				}
			});
		}
	}

	private void loadVoteSponsorBannerAd()
	{
		// Load sponsor vote banner
		if (mImageSponsorVoteBannerAd != null)
		{
			// On tablets the tablet URL replaces the phone one, even when the tablet value is null
			// or empty, which then hides the banner.
			String url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingBannerAdImagePhone;
			if (Utils.isTablet() == true) url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingBannerAdImageTablet;
			if (url != null && url.isEmpty() == false)
			{
				// Called after the layout flag is set, so both sizes are above zero and are
				// encoded into the request URL.
				int width = mImageSponsorVoteBannerAd.getWidth();
				int height = mImageSponsorVoteBannerAd.getHeight();
				
				String param_url = ParamStringUtils.createParamUrl(url, width, height);
				// If createParamUrl returns null, no image is requested, but the click link is
				// still enabled.
				if (param_url != null) Picasso.with(getActivity()).load(param_url).into(mImageSponsorVoteBannerAd);
				
				mSponsorVoteBannerAdLinkEnabled = true;
			}
			else
			{
				mImageSponsorVoteBannerAd.setVisibility(View.GONE);
				mSponsorVoteBannerAdLinkEnabled = false;
			}
		
			// The click handler is attached even when the banner is hidden; it opens the ad URL
			// only when one is configured and the link flag is set.
			mImageSponsorVoteBannerAd.setOnClickListener(new View.OnClickListener()
			{		
				@Override public void onClick(View view)
				{
					String url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingBannerAdUrl;
					if (url != null && url.isEmpty() == false && mSponsorVoteBannerAdLinkEnabled)
					{
						AppAnalytics.getInstance().inappVotingBannerAdClicked(url);
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(browserIntent);
					}
				}
			});
		}
	}
	
	/**
	 * Picks one of three outcomes from VotingController's counts. With unlocked votes, or with no
	 * votes left at all, it asks for confirmation. With votes left but none unlocked it unlocks
	 * them, through an adsync ad when ads are enabled or directly otherwise. Example: 3 left, 0
	 * unlocked, ads on → the ad plays.
	 */
	private void tryVoteForCurrentContestant()
	{
        if (VotingController.getInstance().getUnlockedVotesLeft() > 0 ||
				VotingController.getInstance().getVotesLeft() <= 0)
        {
			// Reads the current contestant's name, so a contestant must exist; in profile mode
			// without an override this call has none.
			MainActivityBase.sInstance.showVoteAlertPopupConfirm(getContestantInfo().name,
					new CustomVoteAlert.CustomVoteAlertListener()
			{
				@Override public void onButtonConfirmPressed()
				{
					confirmedVoteForCurrentContesant();
				}

				@Override public void onButtonRetryPressed() {}

				@Override public void onButtonCancelPressed() {}
			});
        }
        else if (VotingController.getInstance().isAdsEnabled())
        {
            String url = SponsorVoteConfig.getInstance().getSponsorVoteConfigJson().votingAdsyncUrl;
            if (mAdsyncView != null)
	        {
		        // The timeout is configured in seconds: 30 gives 30000 ms. If no unlock response
		        // arrives by then, adsyncTimeoutTriggered shows the continue banner anyway.
		        int duration_ms = SharedConfig.getInstance().getSharedConfigJson().votingUnlockAdsyncTimeout * 1000;
                mAdsyncView.showAdsync(url, false, "", "");
                startAdsyncTimeoutTimer(duration_ms);

	            AppAnalytics.getInstance().inappVotingAdsyncLaunchedClicked(url);

				// The vote and message views are hidden while the ad shows; closeAdsync ends with
				// updateView, which makes one of them visible again.
				mLayoutVoteView.setVisibility(View.INVISIBLE);
				mLayoutMsgView.setVisibility(View.INVISIBLE);
	        }
        }
		else
		{
            AppAnalytics.getInstance().inappVotingVotesUnlockedViaNoAdsync();
            // Zero locked votes makes every remaining vote unlocked. The counts-changed callbacks
            // then refresh the view.
            VotingController.getInstance().setNumberOfLockedVotes(0);
		}
	}

	private void confirmedVoteForCurrentContesant()
	{
		// Internet is checked again because the confirmation popup may stay open while
		// connectivity changes.
		if (Utils.hasInternet() == false) return;

		ContestantJson con = getContestantInfo();

		// Tectonic votes use the numeric tectonics_id and need at least one unlocked vote. Other
		// engines use the numeric id and refuse a contestant already voted for. Both ids must
		// parse as integers. After sending, the button dims and stays disabled for the configured
		// period after re-enabling.
		if (VotingController.getInstance().voteEngineType() == VoteEngine.Tectonic)
		{
			if (VotingController.getInstance().getUnlockedVotesLeft() > 0)
			{
				if (con != null)
				{
					int id = Integer.valueOf(con.data.tectonics_id);
					VotingController.getInstance().voteForContestant(id, con.name);
					setVoteButtonDimmed(true, true);
				}
			}
		}
		else
		{
			if (con != null)
			{
				if (VotingController.getInstance().hasContestantBeenVotedFor(con) == false)
				{
					int id = Integer.valueOf(con.id);
					VotingController.getInstance().voteForContestant(id, con.name);
					setVoteButtonDimmed(true, true);
				}
			}
		}
	}

	private ContestantJson getContestantInfo()
	{
		// In carousel mode this returns the current page's contestant; in profile mode it returns
		// the override. It is null when the carousel is hidden and no override is set, so callers
		// check for that.
		if(mCarouselVisible)// Carousel
		{
			return mPagerAdapter.getItem(mContestantCarousel.getCurrentItem());
		}
		else if (mOverrideContestant != null) // Profile
		{
			return mOverrideContestant;
		}
		return null;
	}
	
	private void updateButtonSurroundVisibility()
	{
        // Needs both surrounds, as it sets their visibility below; the ready surround is also used
        // without a check.
        if (mImageSponsorVotesLockedSurround == null || mImageSponsorNoVotesLeftSurround == null) return;

		// Resets to the ready state (ready surround and vote button shown) before applying the
		// Tectonic rules. Other engines always end in this ready state.
		mImageSponsorVotesLockedSurround.setVisibility(ImageView.INVISIBLE);
		mImageSponsorNoVotesLeftSurround.setVisibility(ImageView.INVISIBLE);

        mImageSponsorReadySurround.setVisibility(ImageView.VISIBLE);
        if (mButtonVote != null) mButtonVote.setVisibility(View.VISIBLE);

        if (VotingController.getInstance().voteEngineType() == VoteEngine.Tectonic)
        {
            // Locked state: votes remain but none are unlocked. The locked surround shows, and it
            // covers the ready button only when a locked image was configured.
            if (VotingController.getInstance().getUnlockedVotesLeft() <= 0 && VotingController.getInstance().getVotesLeft() > 0)
            {
                mImageSponsorVotesLockedSurround.setVisibility(ImageView.VISIBLE);

                // Only hide the ready image if we have a valid image, otherwise the user can see the plain locked button
                if (mImageSponsorVotesLockedSurroundHasValidImage)
                {
                    mImageSponsorReadySurround.setVisibility(ImageView.INVISIBLE);
                    if (mButtonVote != null) mButtonVote.setVisibility(View.GONE);
                }
            }
            else if (VotingController.getInstance().getVotesLeft() <= 0)
            {
                // With no votes left, the no-votes surround replaces the ready button whatever
                // images are configured.
                mImageSponsorNoVotesLeftSurround.setVisibility(ImageView.VISIBLE);

                // Always hide the ready button if there are no votes left
                mImageSponsorReadySurround.setVisibility(ImageView.INVISIBLE);
                if (mButtonVote != null) mButtonVote.setVisibility(View.GONE);
            }
        }
	}
	
	private void updateContestantNameAndTeam(ContestantJson contestant)
	{
		if (contestant != null)
		{
            // Surrounds are refreshed first so they match the counts used for the text below.
            updateButtonSurroundVisibility();
			
			// Check for the case where the vote button is being used as an unlock button
			if (VotingController.getInstance().getVotesLeft() > 0 &&
					VotingController.getInstance().getUnlockedVotesLeft() <= 0)
			{
				// In the locked state the button label becomes the unlock text with no prefix. It
				// counts as voteable so the unlock tap is not dimmed away.
				if (mTextVoteForName != null) mTextVoteForName.setText(StringsConfig.getInstance().getJson().votingUnlockVotes);
				if (mTextVoteForPrefix != null) mTextVoteForPrefix.setText("");
				mContestantVoteable = true;

			}
			else
			{
				if (mTextVoteForName != null) mTextVoteForName.setText(contestant.name);

				// Change 'Vote for' to 'Gone Out' for non-qualifying contestants 
				if (mTextVoteForPrefix != null)
				{
					// A contestant that is not votable gets the gone-out prefix and turns
					// mContestantVoteable off, which setVoteButtonDimmed then turns into a dimmed
					// button.
					if (VotingController.getInstance().isContestantVotable(contestant) == true)
					{
						if (VotingController.getInstance().voteEngineType() == VoteEngine.DrariVex)
						{
							// For the DrariVex engine, the prefix and the one-left or none-left
							// area reflect whether this contestant has already been voted for.
							if (VotingController.getInstance().hasContestantBeenVotedFor(getContestantInfo()) == true)
							{
								mLayoutVotesAltOneLeft.setVisibility(View.GONE);
								mTextVotesAltNoneLeft.setVisibility(View.VISIBLE);
								mTextVoteForPrefix.setText(StringsConfig.getInstance().getJson().inappVotingVotedFor);
							}
							else
							{
								mLayoutVotesAltOneLeft.setVisibility(View.VISIBLE);
								mTextVotesAltNoneLeft.setVisibility(View.GONE);
								mTextVoteForPrefix.setText(StringsConfig.getInstance().getJson().inappVotingVoteFor);
							}
						}
						else
						{
							mTextVoteForPrefix.setText(StringsConfig.getInstance().getJson().inappVotingVoteFor);
						}
						mContestantVoteable = true;

					}
					else
					{
						mTextVoteForPrefix.setText(StringsConfig.getInstance().getJson().inappVotingGoneOut);
						mContestantVoteable =  false;
					}
				}
			}
		}
	}
	
	/**
	 * Disabling takes effect at once with the dimmed background. Enabling with disable_for_n waits
	 * for the configured number of seconds before restoring the normal background and enabling: 3
	 * gives 3000 ms. The delayed runnable checks that the button and activity still exist.
	 */
	public void setVoteButtonEnabled(boolean enabled, boolean disable_for_n)
	{
		if (mButtonVote != null)
        {
            if (enabled)
            {
                if (disable_for_n) // After voting, dim the button for N secs
                {
                    int duration = SharedConfig.getInstance().getSharedConfigJson().votingButtonDisabledAfterVotingDuration * 1000;

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (mButtonVote != null && getActivity() != null)
                            {
                                mButtonVoteBG.setImageResource(R.drawable.vote_button_bg);
                                mButtonVote.setEnabled(true);
                            }
                        }
                    }, duration);
                }
                else
                {
                    mButtonVoteBG.setImageResource(R.drawable.vote_button_bg);
                    mButtonVote.setEnabled(true);
                }
            }
			else
			{
                mButtonVoteBG.setImageResource(R.drawable.vote_button_dimmed_bg);
				mButtonVote.setEnabled(false);
			}
		}
	}
	
	/**
	 * Applies overrides in order: a vote being sent forces dim; otherwise the contestant text and
	 * voteable flag are refreshed. A non-voteable contestant forces dim. Tectonic with zero votes
	 * returns without any change. Another engine's already-voted contestant forces dim. Example: a
	 * swipe ends (dimmed false) on a gone-out contestant, so mContestantVoteable is false and the
	 * button stays dimmed.
	 */
	void setVoteButtonDimmed(boolean dimmed, boolean disable_for_n)
	{
		if (mButtonVote != null)
		{
			// If the vote is being sent keep the button dimmed
			if (VotingController.getInstance().getVotingStatus() == VotingStatus.StatusSendingVote)
			{
				dimmed = true;
			}
			else
			{
				updateContestantNameAndTeam(getContestantInfo());
			}
				
			// Disable the button if the contestant is not votable
			if (mContestantVoteable == false) dimmed = true;

			// Don't dim the button if the 'continue' button is being used to force this at zero
			if (VotingController.getInstance().voteEngineType() == VoteEngine.Tectonic)
			{
				// With zero votes the button is left as it is; updateButtonSurroundVisibility
				// hides it behind the no-votes surround.
				if (VotingController.getInstance().getVotesLeft() == 0) return;
			}
            else if (VotingController.getInstance().hasContestantBeenVotedFor(getContestantInfo()))
            {
                dimmed = true;
            }

			// If we're not changing state leave the current state alone
			if (dimmed == mVoteDimmed) return;

			// Change to the required state
			mVoteDimmed = dimmed;
			setVoteButtonEnabled(!mVoteDimmed, disable_for_n);
		}
	}

	public void updateView(final VoteRefresh refresh_contestants)
	{
		// Does nothing before the view is built or once the activity is detached. The work is
		// posted to the UI thread because timer and engine callbacks may arrive on other threads.
		if (mLayoutCarouselArea != null && this.getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (refresh_contestants == VoteRefresh.RefreshContestants)
					{
						// Re-get the list of votable contestants
						generateVotableContestantList();
					}

					VotingStatus status = VotingController.getInstance().getVotingStatus();
					// Lost connectivity takes priority over every voting status.
					if (mLastIntenetStatus == false)
					{
						showNoConnectionMsg();
					}
					else
					{
						switch (status)
						{
							case StatusInitializing:
							case StatusNotInitialized:
								showLoadingMsg();
								break;

							case StatusRegistering:
								showRegisteringMsg();
								break;

							case StatusNotRegistered:
								showNotRegisteredMsg();
								break;

							case StatusNotRegisteredLimitReached:
								showNotRegisteredLimitReachedMsg();
								break;

							case StatusReady:
							case StatusSendingReport:
							case StatusSendingVote:
								// The vote view shows only while voting is both open and visible;
								// otherwise the closed message shows. Dimming with disable_for_n
								// true means a button re-enabled after a vote waits out the
								// configured delay.
								if (VotingController.getInstance().isVoteOpen() && VotingController.getInstance().isVoteVisible())
								{
									showVoteOpenView();
									setVoteButtonDimmed(false, true);
								}
								else
								{
									showVoteClosedMsg();
								}
								break;
						}
					}
				}
			});
		}
	}

	/**
	 * Draws the ticks from the end of the id-ordered list. For each index from 0: index < max
	 * makes the tick visible, index < left makes it active, and index < getVotesLocked makes it
	 * locked. Example with 8 ticks, max 5, left 3, locked 1: id 7 locked, ids 6 and 5 active, ids
	 * 4 and 3 empty, ids 2 to 0 hidden.
	 */
	private void updateVoteTicks(int left, int max)
	{
		// If there are no contestants, hide the vote button
		if (mPagerAdapter.getCount() <= 0 && mOverrideContestant == null)
		{
			mLayoutVotes.setVisibility(View.GONE);
			mImageSponsorReadySurround.setVisibility(View.INVISIBLE);
            if (mButtonVote != null) mButtonVote.setVisibility(View.GONE);
		}
		else
		{
			mLayoutVotes.setVisibility(View.VISIBLE);
			mImageSponsorReadySurround.setVisibility(View.VISIBLE);
            if (mButtonVote != null) mButtonVote.setVisibility(View.VISIBLE);
		}
		
		VoteTick tick;
		int index = 0;

		for(int i = mVoteTicks.size()-1; i >= 0; i--)
		{
			tick = mVoteTicks.get(i);
			
			// Enable the vote tick
			if (index < max)
			{
				tick.mView.setVisibility(View.VISIBLE);

				if (index < left)
					if (index < VotingController.getInstance().getVotesLocked())
						tick.setActive(true, true);
					else
						tick.setActive(true, false);
				else
					tick.setActive(false, false);
			}
			else
				tick.mView.setVisibility(View.GONE);
								
			index++;
		}

		// If the view is generated ask it to lay itself out
		if (getView() != null) getView().requestLayout();
	}

    @Override
    protected int getLayoutId()
    {
        // Picks the purchase layout when in-app purchases are enabled. onCreateView's lookups of
        // the purchase views depend on that layout.
        return Config.getInstance().getConfigJson().enableInAppVotingPurchases ? R.layout.tab_vote_iab : R.layout.tab_vote;
    }

    /**
     * The show* methods share a pattern: the standard message area is shown, the vote view hidden,
     * the message view shown, then three subtitles and the register button set. The sponsor image
     * shows only for not-registered, limit-reached and closed.
     */
    private void showRegisteringMsg()
	{
		mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
		mLayoutVoteView.setVisibility(View.INVISIBLE);
		mLayoutMsgView.setVisibility(View.VISIBLE);

		mTextMsgViewHeading.setText(StringsConfig.getInstance().getJson().votingRegisteringTitle);
		mTextMsgViewSubtitle1.setText(StringsConfig.getInstance().getJson().votingRegisteringText);
		mTextMsgViewSubtitle2.setText("");
		mTextMsgViewSubtitle3.setText("");
		mButtonRegister.setVisibility(View.GONE);
		mImageSponsor.setVisibility(View.GONE);
	}
	
	private void showNotRegisteredMsg()
	{
		mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
		mLayoutVoteView.setVisibility(View.INVISIBLE);
		mLayoutMsgView.setVisibility(View.VISIBLE);

		mTextMsgViewHeading.setText(StringsConfig.getInstance().getJson().votingNotRegisteredHeader);
		mTextMsgViewSubtitle1.setText(StringsConfig.getInstance().getJson().votingNotRegisteredText1);
		mTextMsgViewSubtitle2.setText(StringsConfig.getInstance().getJson().votingNotRegisteredText2);
		mTextMsgViewSubtitle3.setText(StringsConfig.getInstance().getJson().votingNotRegisteredText3);
		mButtonRegister.setVisibility(View.VISIBLE);
		mImageSponsor.setVisibility(View.VISIBLE);
	}

	private void showNotRegisteredLimitReachedMsg()
	{
		mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
		mLayoutVoteView.setVisibility(View.INVISIBLE);
		mLayoutMsgView.setVisibility(View.VISIBLE);

		// The per-id device limit is passed as a string into the configured limit-reached pattern
		// through String.format.
		int limit = VotingController.getInstance().getDevicesPerId();

		mTextMsgViewHeading.setText(StringsConfig.getInstance().getJson().votingLimitReachedHeader);
		mTextMsgViewSubtitle1.setText(StringsConfig.getInstance().getJson().votingLimitReachedText1);
		mTextMsgViewSubtitle2.setText(String.format(StringsConfig.getInstance().getJson().votingLimitReachedText2, String.valueOf(limit)));
		mTextMsgViewSubtitle3.setText("");
		mButtonRegister.setVisibility(View.GONE);
		mImageSponsor.setVisibility(View.VISIBLE);
	}

	private void showLoadingMsg()
	{
		mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
		mLayoutVoteView.setVisibility(View.INVISIBLE);
		mLayoutMsgView.setVisibility(View.VISIBLE);

		mTextMsgViewHeading.setText(StringsConfig.getInstance().getJson().votingLoadingHeader);
		mTextMsgViewSubtitle1.setText(StringsConfig.getInstance().getJson().votingLoadingText);
		mTextMsgViewSubtitle2.setText("");
		mTextMsgViewSubtitle3.setText("");
		mButtonRegister.setVisibility(View.GONE);
		mImageSponsor.setVisibility(View.GONE);
	}
	
	private void showNoConnectionMsg()
	{
		mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
		mLayoutVoteView.setVisibility(View.INVISIBLE);
		mLayoutMsgView.setVisibility(View.VISIBLE);

		mTextMsgViewHeading.setText(StringsConfig.getInstance().getJson().votingLogInErrorTitle);
		mTextMsgViewSubtitle1.setText(StringsConfig.getInstance().getJson().votingLogInErrorText);
		mTextMsgViewSubtitle2.setText("");
		mTextMsgViewSubtitle3.setText("");
		mButtonRegister.setVisibility(View.GONE);
		mImageSponsor.setVisibility(View.GONE);
	}
	
	/**
	 * While the winner view is showing, nothing here changes, so the winner content stays up after
	 * voting closes.
	 */
	private void showVoteClosedMsg()
	{
        // Leave the winner text showing
        if (mWinnerLayout.getVisibility() != View.VISIBLE)
        {
            // With purchases enabled, the closed state uses the purchase message area and shows
            // the package preview; otherwise it uses the standard area.
            if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
            {
                mLayoutMessageAreaStandard.setVisibility(View.GONE);
                mlayoutMessageAreaClosedIab.setVisibility(View.VISIBLE);
            }
            else
            {
                mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
                mlayoutMessageAreaClosedIab.setVisibility(View.GONE);
            }

            mLayoutVoteView.setVisibility(View.INVISIBLE);
            mLayoutMsgView.setVisibility(View.VISIBLE);

            int votelimit = VotingController.getInstance().getMaxVotes();
            int devicelimit = VotingController.getInstance().getDevicesPerId();

            mTextMsgViewHeading.setText(StringsConfig.getInstance().getJson().votingFreeClosedTitle);
            // The closed text pattern receives the max votes, then the devices per id, both as
            // strings.
            mTextMsgViewSubtitle1.setText(String.format(StringsConfig.getInstance().getJson().votingFreeClosedText,
                    String.valueOf(votelimit), String.valueOf(devicelimit)));
            mTextMsgViewSubtitle2.setText("");
            mTextMsgViewSubtitle3.setText("");

            mVoteIABPreviewContainer.setVisibility(View.GONE);

            if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
            {
                mVoteIABPreviewContainer.setVisibility(View.VISIBLE);
            }


            mButtonRegister.setVisibility(View.GONE);
            mImageSponsor.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Tectonic shows the ticks and a number with "one vote" wording only when exactly one is left;
	 * zero and plural counts use the votes-left text. Other engines hide the message view and show
	 * the one-left / none-left area, whose state updateContestantNameAndTeam sets.
	 */
	private void showVoteOpenView()
	{
        mLayoutMessageAreaStandard.setVisibility(View.VISIBLE);
		mlayoutMessageAreaClosedIab.setVisibility(View.GONE);

		if (VotingController.getInstance().voteEngineType() == VoteEngine.Tectonic)
		{
			int votes = VotingController.getInstance().getVotesLeft();
			
			mLayoutVoteView.setVisibility(View.VISIBLE);
			mLayoutMsgView.setVisibility(View.INVISIBLE);

			updateVoteTicks(votes, VotingController.getInstance().getMaxVotes());
			
			mLayoutVotesAlt.setVisibility(View.GONE);
			
			String votes_left;
			if (votes == 1)
			{
				votes_left = StringsConfig.getInstance().getJson().votingOneVote;
			}
			else
			{
				votes_left = StringsConfig.getInstance().getJson().votingVotesLeft;
			}

			mTextVotes.setText(String.valueOf(votes));
			mTextVotesLeft.setText(votes_left);
		}
		else
		{
			mLayoutVoteView.setVisibility(View.VISIBLE);
			mLayoutMsgView.setVisibility(View.GONE);

			if (mLayoutVotesAlt != null) mLayoutVotesAlt.setVisibility(View.VISIBLE);

            // Re-running the dim logic here refreshes the voted-for state for the current
            // contestant.
            setVoteButtonDimmed(false, false);
		}
	}

	public void setContestantCarouselVisible(boolean visible)
	{
		// The flag is stored even before the view exists; onCreateView reapplies it once the
		// carousel area is found.
		mCarouselVisible = visible;		
		if (mContestantCarousel != null)
		{
			if (mCarouselVisible)
			{
				mLayoutCarouselArea.setVisibility(View.VISIBLE);
			}
			else
			{
				mLayoutCarouselArea.setVisibility(View.GONE);
			}			
		}
	}

	private void generateVotableContestantList()
	{
		// Filter the list to include only votable contestants
		List<ContestantJson> fullList = VotingController.getInstance().generateCompleteContestantList(
				ContestantsController.getInstance().getContestants());
		List<ContestantJson> newList = new ArrayList<>();

		// An empty or null engine list returns before the carousel is touched, so previously shown
		// contestants remain.
		if (fullList == null || fullList.size() == 0) return;

		// Only contestants the engine reports as votable reach the carousel, so gone-out
		// contestants never appear as pages.
		for (int i = 0; i < fullList.size(); i++)
		{
			if (VotingController.getInstance().isContestantVotable(fullList.get(i)) == true)
			{
				newList.add(fullList.get(i));
			}
		}
		
		// Either populate the carousel with the list, or dump straight into it
		
		if (mCarouselVisible) // Carousel
		{
			// An empty filtered list leaves the carousel as it was and shows the no-contestants
			// text in the loading label instead.
			if (newList != null && newList.size() > 0)
			{
				mTextLoading.setVisibility(View.GONE);
				mPagerAdapter.updateContestants(newList);
				mContestantCarousel.requestLayout();
				// The adapter may have changed under the current index, so the text is refreshed
				// for whatever page is now current.
				updateContestantNameAndTeam(mPagerAdapter.getItem(mContestantCarousel.getCurrentItem()));
			}
			else
			{
				mTextLoading.setVisibility(View.VISIBLE);
				mTextLoading.setText(StringsConfig.getInstance().getJson().votingNoContestants);
			}
		}
		else // Profile
		{
			if (mOverrideContestant != null) updateContestantNameAndTeam(mOverrideContestant);
		}
	}
	
	public void setOverrideContestant(ContestantJson contestant)
	{
		// Null is ignored, so an earlier override stays in place.
		if (contestant != null)
		{
			mOverrideContestant = contestant;
			updateContestantNameAndTeam(mOverrideContestant);
		}
	}

	// Listener interface
	@Override
	public void handleInitCompleted()
	{
		// Events that can change the status or the contestant set rebuild the list; events about
		// vote counts and ads only refresh the panels.
		updateView(VoteRefresh.RefreshContestants);
	}
	
	@Override
	public void handleInitNotRegisterd()
	{}

	@Override
	public void handleInitLimitReached()
	{
		updateView(VoteRefresh.RefreshContestants);
	}

	@Override
	public void handleInitFailed(int error)
	{
		updateView(VoteRefresh.RefreshContestants);
	}
	
	@Override
	public void handleVotesLeftChanged(int votes_left)
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}
	@Override
	public void handleLockedVotesChanged(int locked_votes)
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}
	@Override
	public void handleBroadcastLiveMsgChanged(String msg)
	{}

	@Override
	public void handleBroadcastVotingOpenStateChanged(boolean voting_open)
	{
		updateView(VoteRefresh.RefreshContestants);
	}
	
	@Override
	public void handleBroadcastVotingVisibleStateChanged(boolean voting_visible)
	{
		// When voting becomes invisible, any ad being played is closed before the view refreshes.
		if (voting_visible == false) closeAdsyncPressed();
		updateView(VoteRefresh.RefreshContestants);
	}
	
	@Override
	public void handleBroadcastVotesAvailableChanged()
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}
	
	@Override
	public void handleBroadcastContestantsUpdated()
	{
		updateView(VoteRefresh.RefreshContestants);
	}

	@Override
	public void handleBroadcastDevicesPerIdUpdated()
	{}

	@Override
	public void handleBroadcastAdsEnabledChanged(boolean ads_enabled)
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}

	@Override
	public void handleVoteCompleted(String contestant_name, String iab_order_id)
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}

	@Override
	public void handleVoteFailedWithMessage(String message, int error_code, int contestant_id, String contestant_name, String iab_order_id)
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}

	@Override
	public void handleVoteTimedOut(int seconds_since_started)
	{}

	@Override
	public void handleRegisteringInProgress()
	{
		updateView(VoteRefresh.RefreshContestants);
	}

	@Override
	public void handleRegistrationLoginOK()
	{
		updateView(VoteRefresh.RefreshContestants);
	}

	@Override
	public void handleRegistrationLoginFailed(String message)
	{
		updateView(VoteRefresh.DontRefreshContestants);
	}

	@Override
	public void handleReportCompleted()
	{}

	@Override
	public void handleReportFailed(String message, int error_code)
	{}
	
	@Override
	public void onClickContestant(int position)
	{
		// Tapping a contestant scrolls the carousel to it; onPageSelected then updates the text.
		mContestantCarousel.setCurrentItem(position, true);
	}

    @Override
    public void changeContestantOrder(int order)
    {
        // Not used here
    }

    @Override
	public void onClickFavourite(int id, boolean keepFocus)
	{}

	@Override
	public int getSelectedContestantIndex()
	{
		// Reports no selected contestant to the adapter.
		return -1;
	}

	@Override
	public FragmentActivity parentActivity()
	{
		return getActivity();
	}

	@Override
	public void closeAdsyncPressed()
	{
		closeAdsync();
	}

	@Override
	public void requestStartActivity(Intent i)
	{
		startActivity(i);
	}

	@Override
	public void receivedCloseAdsyncResponse()
	{
		// Closing the ad also unlocks the votes; the analytics event carries the ad URL, or
		// "unknown" without an adsync view.
		String url = "unknown";
		if (mAdsyncView != null) url = mAdsyncView.getUrl();
		AppAnalytics.getInstance().inappVotingVotesUnlockedViaClosedAdsync(url);
		
		unlockVotes();
	}

	@Override
	public void receivedVoteUnlockResponse(String uuid)
	{
		// The banner is shown instead of unlocking at once, so the user unlocks by tapping
		// continue. It runs on the UI thread and cancels the timeout so the banner is not
		// triggered a second time.
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				stopAdsyncTimeoutTimer();

				mBannerClickToContinue.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void receivedPageErrorResponse(int errorCode, String description, String failingUrl)
	{
		// A failed ad page still unlocks the votes, so the user is not left stuck.
		AppAnalytics.getInstance().inappVotingVotesUnlockedViaFailedAdsync(failingUrl);
		
		unlockVotes();
	}
	
	private void unlockVotes()
	{
		// Clearing the locked count unlocks every remaining vote; the ad is then closed.
		VotingController.getInstance().setNumberOfLockedVotes(0);
		
		closeAdsync();
	}
	

	private void closeAdsync()
	{
		// The timeout is cancelled before the UI work, so it cannot fire after the ad is closed.
		// The UI part is skipped while the activity is gone or finishing.
		stopAdsyncTimeoutTimer();

		if (this.getActivity() != null && !getActivity().isFinishing())
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override public void run()
				{
					if (mBannerClickToContinue != null) mBannerClickToContinue.setVisibility(View.GONE);

					if (mAdsyncView != null) mAdsyncView.hideAdsync();

					// Refreshing restores the vote or message view that
					// tryVoteForCurrentContestant hid.
					updateView(VoteRefresh.DontRefreshContestants);
				}
			});
		}
	}

	/**
	 * Removing a null runnable from the handler is harmless, so this can be called when no timeout
	 * is pending.
	 */
	public synchronized void stopAdsyncTimeoutTimer()
	{
		if (mAdsyncTimeoutHandler != null)mAdsyncTimeoutHandler.removeCallbacks(mAdsyncTimeoutRunnable);
		mAdsyncTimeoutRunnable = null;
	}

	public synchronized void startAdsyncTimeoutTimer(int duration_ms)
	{
        // Each new ad starts as not hung; any earlier timeout is cancelled before the new one is
        // posted, so at most one is pending.
        mAdsyncHung = false;

		stopAdsyncTimeoutTimer();

		mAdsyncTimeoutRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				adsyncTimeoutTriggered();
			}
		};

		mAdsyncTimeoutHandler.postDelayed(mAdsyncTimeoutRunnable, duration_ms);
	}

	private void adsyncTimeoutTriggered()
	{
        // Marks the ad as hung, so the continue banner reports the hung-adsync event, then acts as
        // if the unlock response had arrived.
        mAdsyncHung = true;

		// Force an unlock vote request - we don't want to leave the user hanging
		receivedVoteUnlockResponse("");
	}

	/**
	 * The -1 sizes make the main overload use the view's own measured size.
	 */
	private void setImageForView(ImageView imageView, String url, int resource_id)
	{
		setImageForView(imageView, -1, -1, url, resource_id, null);
	}

	private void setImageForView(ImageView imageView, int width, int height, String url)
	{
		setImageForView(imageView, width, height, url, 0, null);
	}

	/**
	 * A -1 width or height falls back to the view's current size, and nothing loads unless both
	 * are above zero and createParamUrl returns non-null. A positive resource id is loaded instead
	 * of the URL. Stretch mode loads at natural size into a view already sized by
	 * adjustVoteButtonAreaSize; otherwise Picasso fits and centre-crops to the view's bounds. The
	 * callback, when given, runs after the load.
	 */
	private void setImageForView(ImageView imageView, int width, int height, String url, int resrouce_id, Callback callback)
	{
		// Don't do anything if there's no activity or it is finishing
		if (this.getActivity() != null && !getActivity().isFinishing())
		{
			boolean stretch_mode = getResources().getBoolean(R.bool.voteAreaStretch);

			int finalWidth;
			int finalHeight;

			if (width == -1)
			{
				finalWidth = imageView.getWidth();
			}
			else
			{
				finalWidth = width;
			}

			if (height == -1)
			{
				finalHeight = imageView.getHeight();
			}
			else
			{
				finalHeight = height;
			}

			if (finalWidth > 0 && finalHeight > 0)
			{
				String param_url = ParamStringUtils.createParamUrl(url, finalWidth, finalHeight);

				if (param_url != null)
				{
					if (callback != null)
					{
						if (stretch_mode) // We calculated the image sponsor surround size
						{
							if (resrouce_id > 0)
							{
								Picasso.with(getActivity()).load(resrouce_id)
										.into(imageView, callback);
							}
							else
							{
								Picasso.with(getActivity()).load(param_url)
										.into(imageView, callback);
							}
						}
						else // We're locked to the layout bounds of this image view
						{
							if (resrouce_id > 0)
							{
								Picasso.with(getActivity()).load(resrouce_id)
										.fit()
										.centerCrop()
										.into(imageView, callback);
							}
							else
							{
								Picasso.with(getActivity()).load(param_url)
										.fit()
										.centerCrop()
										.into(imageView, callback);
							}
						}
					}
					else
					{
						if (stretch_mode) // We calculated the image sponsor surround size
						{
							if (resrouce_id > 0)
							{
								Picasso.with(getActivity()).load(resrouce_id).into(imageView);
							}
							else
							{
								Picasso.with(getActivity()).load(param_url).into(imageView);
							}
						}
						else // We're locked to the layout bounds of this image view
						{
							if (resrouce_id > 0)
							{
								Picasso.with(getActivity()).load(resrouce_id).fit().centerCrop().into(imageView);
							}
							else
							{
								Picasso.with(getActivity()).load(param_url).fit().centerCrop().into(imageView);
							}
						}
					}
				}

			}
		}
	}

	@Override
	public void handleVotePurchaseEnabled(boolean enabled)
	{
		// Called by IabController when purchase availability changes; it redraws the option
		// buttons.
		updateButtons(enabled);
	}

	/**
	 * Fills titles and prices from IabController into both sets of option views, then sets alpha
	 * and artwork. The standard set also gets the configured text colour on titles and price
	 * backgrounds. Purchase handlers are attached only when enabled. The option views must exist,
	 * which holds only when purchases are enabled.
	 */
	private void updateButtons(boolean enabled)
	{
		IabController iabc = IabController.getInstance();
		FrameLayout layoutValueOne = (FrameLayout)voteIABButtonOne.findViewById(R.id.layout_price_bg);
		FrameLayout layoutValueTwo = (FrameLayout)voteIABButtonTwo.findViewById(R.id.layout_price_bg);
		FrameLayout layoutValueThree = (FrameLayout)voteIABButtonThree.findViewById(R.id.layout_price_bg);
		FrameLayout layoutValueFour = (FrameLayout)voteIABButtonFour.findViewById(R.id.layout_price_bg);

		TextView txtCountOne = (TextView)voteIABButtonOne.findViewById(R.id.text_count);
		TextView txtCountTwo = (TextView)voteIABButtonTwo.findViewById(R.id.text_count);
		TextView txtCountThree = (TextView)voteIABButtonThree.findViewById(R.id.text_count);
		TextView txtCountFour = (TextView)voteIABButtonFour.findViewById(R.id.text_count);

		TextView txtValueOne = (TextView)voteIABButtonOne.findViewById(R.id.text_price);
		TextView txtValueTwo = (TextView)voteIABButtonTwo.findViewById(R.id.text_price);
		TextView txtValueThree = (TextView)voteIABButtonThree.findViewById(R.id.text_price);
		TextView txtValueFour = (TextView)voteIABButtonFour.findViewById(R.id.text_price);

		txtCountOne.setText(iabc.getOptionOneTitle());
		txtCountTwo.setText(iabc.getOptionTwoTitle());
		txtCountThree.setText(iabc.getOptionThreeTitle());
		txtCountFour.setText(iabc.getOptionFourTitle());

		txtValueOne.setText(iabc.getOptionOnePrice());
		txtValueTwo.setText(iabc.getOptionTwoPrice());
		txtValueThree.setText(iabc.getOptionThreePrice());
		txtValueFour.setText(iabc.getOptionFourPrice());

		if(getActivity() != null)
		{
			int color1 = getActivity().getResources().getColor(R.color.vote_iab_option_text_color);
			txtCountOne.setTextColor(color1);
			txtCountTwo.setTextColor(color1);
			txtCountThree.setTextColor(color1);
			txtCountFour.setTextColor(color1);

			layoutValueOne.setBackgroundColor(color1);
			layoutValueTwo.setBackgroundColor(color1);
			layoutValueThree.setBackgroundColor(color1);
			layoutValueFour.setBackgroundColor(color1);
		}

		txtCountOne = (TextView)voteIABButtonOnePreview.findViewById(R.id.text_count);
		txtCountTwo = (TextView)voteIABButtonTwoPreview.findViewById(R.id.text_count);
		txtCountThree = (TextView)voteIABButtonThreePreview.findViewById(R.id.text_count);
		txtCountFour = (TextView)voteIABButtonFourPreview.findViewById(R.id.text_count);

		txtCountOne.setText(iabc.getOptionOneTitle());
		txtCountTwo.setText(iabc.getOptionTwoTitle());
		txtCountThree.setText(iabc.getOptionThreeTitle());
		txtCountFour.setText(iabc.getOptionFourTitle());

		txtValueOne = (TextView)voteIABButtonOnePreview.findViewById(R.id.text_price);
		txtValueTwo = (TextView)voteIABButtonTwoPreview.findViewById(R.id.text_price);
		txtValueThree = (TextView)voteIABButtonThreePreview.findViewById(R.id.text_price);
		txtValueFour = (TextView)voteIABButtonFourPreview.findViewById(R.id.text_price);

		txtValueOne.setText(iabc.getOptionOnePrice());
		txtValueTwo.setText(iabc.getOptionTwoPrice());
		txtValueThree.setText(iabc.getOptionThreePrice());
		txtValueFour.setText(iabc.getOptionFourPrice());

		TextView textChoosePackage = (TextView)mStandardVoteLayout.findViewById(R.id.text_choose_package);
		textChoosePackage.setText(StringsConfig.getInstance().getJson().voting__select_a_vote_package);

		// dimButtons gives every option a no-op click listener, so the real purchase listeners
		// must be attached afterwards. Disabled options therefore ignore taps.
		dimButtons(enabled);

		if (enabled && Config.getInstance().getConfigJson().enableInAppVotingPurchases)
	    {
			voteIABButtonOne.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Each option passes its own enum value, its own number, and the current
					// contestant, which is null in profile mode without an override.
					IabController.getInstance().launchPurchase(IabController.Option.ONE, 10001, getContestantInfo());
				}
			});
		    voteIABButtonTwo.setOnClickListener(new View.OnClickListener()
		    {
			    @Override
			    public void onClick(View v)
			    {
				    IabController.getInstance().launchPurchase(IabController.Option.TWO, 10002, getContestantInfo());
			    }
		    });
		    voteIABButtonThree.setOnClickListener(new View.OnClickListener()
		    {
			    @Override
			    public void onClick(View v)
			    {
				    IabController.getInstance().launchPurchase(IabController.Option.THREE, 10003, getContestantInfo());
			    }
		    });
		    voteIABButtonFour.setOnClickListener(new View.OnClickListener()
		    {
			    @Override
			    public void onClick(View v)
			    {
				    IabController.getInstance().launchPurchase(IabController.Option.FOUR, 10004, getContestantInfo());
			    }
		    });
	    }
	}

	private void dimButtons(boolean enabled)
	{
		// The standard options follow the enabled flag. The preview copies are always fully opaque
		// with closed artwork, as they appear only while voting is closed.
		if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
	    {
		    configureIABButton(voteIABButtonOne, enabled, 0, false);
		    configureIABButton(voteIABButtonTwo, enabled, 1, false);
		    configureIABButton(voteIABButtonThree, enabled, 2, false);
		    configureIABButton(voteIABButtonFour, enabled, 3, false);

			configureIABButton(voteIABButtonOnePreview, true, 0, true);
			configureIABButton(voteIABButtonTwoPreview, true, 1, true);
			configureIABButton(voteIABButtonThreePreview, true, 2, true);
			configureIABButton(voteIABButtonFourPreview, true, 3, true);
	    }
	}

	/**
	 * Makes the option visible, sets alpha to 1.0 when enabled or 0.5 when not, and replaces any
	 * click listener with a no-op. Positions 0 to 3 pick the open or closed artwork; any other
	 * position leaves the background unchanged.
	 */
	private void configureIABButton(RelativeLayout button, boolean enabled, int position, boolean closed)
	{
		button.setVisibility(View.VISIBLE);
		button.setAlpha(enabled ? 1.0f : 0.5f);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {}
        });

		ImageView bg = (ImageView)button.findViewById(R.id.image_iab_button_bg);

		switch (position)
		{
			case 0:
				bg.setImageResource(closed ? R.drawable.vote_btn_1_closed : R.drawable.vote_btn_1_open);
				break;
			case 1:
				bg.setImageResource(closed ? R.drawable.vote_btn_2_closed : R.drawable.vote_btn_2_open);
				break;
			case 2:
				bg.setImageResource(closed ? R.drawable.vote_btn_3_closed : R.drawable.vote_btn_3_open);
				break;
			case 3:
				bg.setImageResource(closed ? R.drawable.vote_btn_4_closed : R.drawable.vote_btn_4_open);
				break;
		}
	}

	private void setMostPopularBadge()
	{
		if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
		{
			ImageView voteButtonOneMostPopular = (ImageView)voteIABButtonOne.findViewById(R.id.image_iab_overlay_mostpopular);
			ImageView voteButtonTwoMostPopular = (ImageView)voteIABButtonTwo.findViewById(R.id.image_iab_overlay_mostpopular);
			ImageView voteButtonThreeMostPopular = (ImageView)voteIABButtonThree.findViewById(R.id.image_iab_overlay_mostpopular);
			ImageView voteButtonFourMostPopular = (ImageView)voteIABButtonFour.findViewById(R.id.image_iab_overlay_mostpopular);

			ImageView voteButtonOneMostPopularPreview = (ImageView)voteIABButtonOnePreview.findViewById(R.id.image_iab_overlay_mostpopular);
			ImageView voteButtonTwoMostPopularPreview = (ImageView)voteIABButtonTwoPreview.findViewById(R.id.image_iab_overlay_mostpopular);
			ImageView voteButtonThreeMostPopularPreview = (ImageView)voteIABButtonThreePreview.findViewById(R.id.image_iab_overlay_mostpopular);
			ImageView voteButtonFourMostPopularPreview = (ImageView)voteIABButtonFourPreview.findViewById(R.id.image_iab_overlay_mostpopular);

			// A configured place from 1 to 4 shows the most-popular badge on that option and its
			// preview. Any other value shows none. Badges are only ever shown here, never hidden.
			int place = Config.getInstance().getConfigJson().votingMostPopular;

			if (place == 1)
			{
				if (voteButtonOneMostPopular != null) voteButtonOneMostPopular.setVisibility(View.VISIBLE);
				if (voteButtonOneMostPopularPreview != null) voteButtonOneMostPopularPreview.setVisibility(View.VISIBLE);
			}
			else if (place == 2)
			{
				if (voteButtonTwoMostPopular != null) voteButtonTwoMostPopular.setVisibility(View.VISIBLE);
				if (voteButtonTwoMostPopularPreview != null) voteButtonTwoMostPopularPreview.setVisibility(View.VISIBLE);
			}
			else if (place == 3)
			{
				if (voteButtonThreeMostPopular != null) voteButtonThreeMostPopular.setVisibility(View.VISIBLE);
				if (voteButtonThreeMostPopularPreview != null) voteButtonThreeMostPopularPreview.setVisibility(View.VISIBLE);
			}
			else if (place == 4)
			{
				if (voteButtonFourMostPopular != null) voteButtonFourMostPopular.setVisibility(View.VISIBLE);
				if (voteButtonFourMostPopularPreview != null) voteButtonFourMostPopularPreview.setVisibility(View.VISIBLE);
			}
		}
	}

	private void setBestValueBadge()
	{
		if (Config.getInstance().getConfigJson().enableInAppVotingPurchases)
		{
			ImageView voteButtonOneBestValue = (ImageView)voteIABButtonOne.findViewById(R.id.image_iab_overlay_bestvalue);
			ImageView voteButtonTwoBestValue = (ImageView)voteIABButtonTwo.findViewById(R.id.image_iab_overlay_bestvalue);
			ImageView voteButtonThreeBestValue = (ImageView)voteIABButtonThree.findViewById(R.id.image_iab_overlay_bestvalue);
			ImageView voteButtonFourBestValue = (ImageView)voteIABButtonFour.findViewById(R.id.image_iab_overlay_bestvalue);

			ImageView voteButtonOneBestValuePreview = (ImageView)voteIABButtonOnePreview.findViewById(R.id.image_iab_overlay_bestvalue);
			ImageView voteButtonTwoBestValuePreview = (ImageView)voteIABButtonTwoPreview.findViewById(R.id.image_iab_overlay_bestvalue);
			ImageView voteButtonThreeBestValuePreview = (ImageView)voteIABButtonThreePreview.findViewById(R.id.image_iab_overlay_bestvalue);
			ImageView voteButtonFourBestValuePreview = (ImageView)voteIABButtonFourPreview.findViewById(R.id.image_iab_overlay_bestvalue);

			// Same scheme as the most-popular badge, for the best-value badge.
			int place = Config.getInstance().getConfigJson().votingbestValue;

			if (place == 1)
			{
				if (voteButtonOneBestValue != null) voteButtonOneBestValue.setVisibility(View.VISIBLE);
				if (voteButtonOneBestValuePreview != null) voteButtonOneBestValuePreview.setVisibility(View.VISIBLE);
			}
			else if (place == 2)
			{
				if (voteButtonTwoBestValue != null) voteButtonTwoBestValue.setVisibility(View.VISIBLE);
				if (voteButtonTwoBestValuePreview != null) voteButtonTwoBestValuePreview.setVisibility(View.VISIBLE);
			}
			else if (place == 3)
			{
				if (voteButtonThreeBestValue != null) voteButtonThreeBestValue.setVisibility(View.VISIBLE);
				if (voteButtonThreeBestValuePreview != null) voteButtonThreeBestValuePreview.setVisibility(View.VISIBLE);
			}
			else if (place == 4)
			{
				if (voteButtonFourBestValue != null) voteButtonFourBestValue.setVisibility(View.VISIBLE);
				if (voteButtonFourBestValuePreview != null) voteButtonFourBestValuePreview.setVisibility(View.VISIBLE);
			}
		}
	}


	// Timer
	synchronized void stopConnectionCheckTimer()
	{
		// Cancels both timer and task but keeps the references. A later start with restart false
		// therefore sees a non-null timer and does not begin a new schedule.
		if(mConnectionCheckTimer != null)
			mConnectionCheckTimer.cancel();

		if(mConnectionCheckTimerTask != null)
			mConnectionCheckTimerTask.cancel();
	}

	/**
	 * Uses the default interval of 5 seconds.
	 */
	synchronized void startConnectionCheckTimer(boolean restart)
	{
		// Check the connection every 5 seconds
		startConnectionCheckTimer(restart, 5);
	}

	synchronized void startConnectionCheckTimer(boolean restart, int seconds_interval)
	{
		// With restart, the old timer is cancelled and a fresh Timer and task are always created,
		// because a cancelled Timer cannot take new tasks.
		if (restart)
		{
			stopConnectionCheckTimer();
		}

		if (mConnectionCheckTimer == null || restart == true)
		{
			mConnectionCheckTimer = new Timer();
			mConnectionCheckTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// Runs on the Timer's background thread and acts only on changes. Going
					// offline shows the dialog once and refreshes the panels without rebuilding
					// the list; coming back online refreshes and rebuilds the list. updateView
					// moves the UI work onto the UI thread.
					if (Utils.hasInternet() == false)
					{
						if (mLastIntenetStatus == true) // Only react to the change of state
						{
							mLastIntenetStatus = false;
							
							// Show the no network connection dialog
							MainActivityBase.sInstance.showNoNetworkConnectionDialog();

							updateView(VoteRefresh.DontRefreshContestants);
						}
                    }
					else
					{
						if (mLastIntenetStatus == false)
						{
							mLastIntenetStatus = true;
							updateView(VoteRefresh.RefreshContestants);
						}
					}
				}
			};
			// Runs at once, then at a fixed period: 5 seconds gives every 5000 ms.
			mConnectionCheckTimer.schedule(mConnectionCheckTimerTask, 0, seconds_interval * 1000);
		}
	}
}
