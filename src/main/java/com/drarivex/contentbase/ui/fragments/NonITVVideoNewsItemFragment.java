/*
 * Plays a news item's video in one of three ways: a native YouTube player fragment, a YouTube
 * embed page in a WebView, or a standard VideoView that plays VAST ad videos around the main
 * content video. On the standard path, populateViewDetailsForStandard starts a chain: requestAds
 * fetches and parses VAST feeds on a background task, getNextVideoItem decides whether another
 * preroll or postroll request is needed, and finishPopulateViewDetailsForStandard inserts the
 * content item into mVideoItems and wires up the controller. playStandardVideoIfNeeded then walks
 * mVideoItems using mNextVideo and mCurrentVideo, resolving one redirect per item before starting
 * it. The completion and error callbacks re-enter that walk until the list runs out and the
 * listener receives onVideoFinished. Three handlers poll the playback position so quartile and
 * midpoint tracking can be sent for ads.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.loopj.android.http.PersistentCookieStore;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.VAST3FeedParser;
import com.drarivex.contentbase.ui.utils.VAST3VideoItem;
import com.drarivex.contentbase.ui.utils.VideoItem;
import com.drarivex.contentbase.ui.views.VideoControllerView;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.ConfigJson;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Implements the controller callbacks, the MediaPlayer listeners for the standard VideoView, the
 * YouTube player listeners, and the VAST content play head that is handed to the feed parser.
 */
public class NonITVVideoNewsItemFragment extends NewsItemFragment implements VideoControllerView.VideoPlayerControl, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, YouTubePlayer.OnInitializedListener, YouTubePlayer.PlayerStateChangeListener, VAST3VideoItem.ContentPlayHead
{
	/*
	Fragment state handler
	*/
	
	private VideoNewsItemFragmentListener               mListener;
	
	
	/*
	Views
	*/
	
	private VideoControllerView                         mVideoController;
	/**
	 * Set only on the iframe path; onDestroyView pauses, detaches and destroys it.
	 */
	private WebView                                     mYouTubeVideoView;
	/**
	 * Set only on the standard path. Most control methods check it for null, so on the YouTube
	 * paths they do nothing or return zero or false.
	 */
	private VideoView                                   mStandardVideoView;
	/**
	 * Shown while ads load and between items, and hidden again in onPrepared.
	 */
	private View                                        mLoadingSpinner;
	
	
	/*
	Video playback
	*/
	
	// index of the video being played
	private int                                         mCurrentVideo       = -1;
	// index of the next video to play
	private int                                         mNextVideo          =  0;
	// content and ad videos
	private List<VAST3VideoItem>                        mVideoItems         =  new ArrayList<VAST3VideoItem>();
	
	// YouTube item
	private String                                      mURL;
	/**
	 * Its renditions supply the main video URL, and its block_adverts flag turns prerolls off.
	 */
	private NewsItemDetails                             mCMSItem;
	/**
	 * Created from the activity on the standard path and attached to every ad request client, so
	 * cookies carry across VAST requests.
	 */
	private PersistentCookieStore                       mCookieStore;
	
	// position to resume from
	private int                                         mPausePosition      =  0;

	// schedule sending midpoint and quartile messages
	private Handler                                     mHandler            = new MessageHandler(this);
	/**
	 * Each handler carries a single message kind, so removeMessages on one handler leaves the
	 * other two tracking polls untouched.
	 */
	private Handler                                     mHandler2           = new MessageHandler(this);
	private Handler                                     mHandler3           = new MessageHandler(this);
	
	/**
	 * Message codes switched on in MessageHandler. On POSITION the handler only reschedules itself
	 * every 60000 ms.
	 */
	private static final int                            MIDPOINT            =  1;
	private static final int                            FIRST_QUARTILE      =  2;
	private static final int                            THIRD_QUARTILE      =  3;
	private static final int                            POSITION            =  4;
	
	// skip start tracking on the next prepare after a pause
	private boolean                                     mDontSendTrackingOnNextResume = false;

	// number of preroll and postroll requests made
	private int mPrerollsLoaded = 0;
	/**
	 * getNextVideoItem compares these counts with preRolls() and postRolls(). A single-call
	 * request increments neither.
	 */
	private int mPostrollsLoaded = 0;

	/*
	Types of ads to deliver
	*/
	private static final int TYPE_PREROLL = 1337;
	/**
	 * The request type selects the VAST URL postfix and the videoType stamped on each parsed item.
	 */
	private static final int TYPE_POSTROLL = 13372;
	private static final int TYPE_SINGLE_CALL = 13373; // single ad call for preroll and postroll

	/*
	Lifecycle
	 */

	@Override public void onResume()
	{
		
		AppAnalytics.getInstance().startVideoViewOnScreen();
		
		// Restarts the standard video from the position that pause() recorded, so it continues
		// where it stopped.
		if(mStandardVideoView != null)
		{
			// The seek must come before start, or playback restarts from the beginning of the
			// item.
			mStandardVideoView.seekTo(mPausePosition);
			mStandardVideoView.resume();
			mStandardVideoView.start();
		}
		
		super.onResume();
		
	}
	
	
	@Override public void onPause()
	{
		
		AppAnalytics.getInstance().endVideoViewOnScreen();
		
		// pause() sends pause tracking only if the video was playing, and it stores the position
		// that onResume seeks back to.
		pause();
		
		super.onPause();
		
	}
	
	@Override public void onStart()
	{
		
		super.onStart();
		
	}


	@Override public void onStop()
	{

		super.onStop();

	}


	/*
	Fragment infrastructure
	*/
	
	@Override public void onAttach(Activity activity)
	{
		
		super.onAttach(activity);
		
		try
		{
			
			// The host activity must implement VideoNewsItemFragmentListener; its onVideoFinished
			// is called when the standard item list ends.
			mListener = (VideoNewsItemFragmentListener)activity;
			
		}
		catch(ClassCastException e)
		{
			
			// Rethrown with a message that names the offending activity.
			throw new ClassCastException(activity.toString() + " must implement VideoNewsItemFragmentListener");
			
		}
		
	}


	@Override protected int getLayoutResId()
	{
		
		return R.layout.frag_video_news_item;
		
	}

	protected void populateViewDetails(View v, NewsItemDetails newsItemDetails)
	{

		// If a YOUTUBE rendition exists, one of the YouTube paths is taken; otherwise the standard
		// VAST path is used.
		NewsItemDetails.NewsVideo rend = getNewsItemDetails().renditionForQuality(NewsItemDetails.VideoQuality.YOUTUBE);
		mCMSItem = newsItemDetails;

		Log.debug(NonITVVideoNewsItemFragment.class, " populateViewDetails");

		if(rend != null)
		{
			// This boolean resource chooses between the WebView embed and the native player
			// fragment.
			boolean use_iframe = getResources().getBoolean(R.bool.YOUTUBE_IFRAME);

			if (use_iframe)
				populateViewDetailsForYouTubeIFrame(v, newsItemDetails);
			else
				populateViewDetailsForYouTube(v, newsItemDetails);
		}
		else
		{
			Log.debug(NonITVVideoNewsItemFragment.class, " populateViewDetails - standard");
			populateViewDetailsForStandard(v, newsItemDetails);
		}
	}

	protected void populateViewDetailsForYouTube(View v, NewsItemDetails newsItemDetails)
	{
		YouTubePlayerSupportFragment frag;

		// The player fragment is added only while an activity is attached. initialize is
		// asynchronous and later calls onInitializationSuccess or onInitializationFailure.
		frag = YouTubePlayerSupportFragment.newInstance();

		if(getActivity() != null)
		{
			FragmentManager fragMan = getActivity().getSupportFragmentManager();
			FragmentTransaction fragTran = fragMan.beginTransaction();

			fragTran.add(R.id.videoNewsItemFragment, frag);
			// commitAllowingStateLoss lets the transaction go through even after the activity has
			// saved its state.
			fragTran.commitAllowingStateLoss();

			ConfigJson c = Config.getInstance().getConfigJson();
			frag.initialize(c.youtubeApiKey, this);
		}

		// onInitializationSuccess cues this value as the video id; if it is left empty, nothing is
		// cued.
		mURL = "";

		if(newsItemDetails.renditions.length > 0)
		{
			mURL = newsItemDetails.renditions[0].url;
		}
	}

	protected void populateViewDetailsForYouTubeIFrame(View v, NewsItemDetails newsItemDetails)
	{
		// The WebView comes from the layout and stays hidden until this path is taken.
		mYouTubeVideoView = (WebView)v.findViewById(R.id.videoNewsItemIFrame);
		mYouTubeVideoView.setVisibility(View.VISIBLE);

		if(newsItemDetails.renditions.length > 0)
		{
			// The first rendition's url is inserted into the embed HTML as the video id.
			String url = newsItemDetails.renditions[0].url;

			playYouTubeVideoIfNeeded(url);
		}
	}

	protected void populateViewDetailsForStandard(View v, NewsItemDetails newsItemDetails)
	{
		setDismissable(false);

		// get video view and loading spinner
		mStandardVideoView = (VideoView)v.findViewById(R.id.videoNewsItemStandard);
		// Registering these listeners lets onPrepared, onCompletion and onError here drive
		// progress through the item list.
		mStandardVideoView.setOnPreparedListener(this);
		mStandardVideoView.setOnCompletionListener(this);

		mStandardVideoView.setOnErrorListener(this);
		mStandardVideoView.setVisibility(View.VISIBLE);

		mCookieStore = new PersistentCookieStore(getActivity());

		// show loading spinner
		mLoadingSpinner = v.findViewById(R.id.videoLoadingSpinner);
		mLoadingSpinner.setVisibility(View.VISIBLE);

		// get adserver ads
		ConfigJson config = Config.getInstance().getConfigJson();
		// Three starts are possible. With videoAdSingleAdCall set, one request serves all ads.
		// Otherwise, if preRolls() is above zero, a preroll request begins the chain. Otherwise
		// getNextVideoItem(TYPE_PREROLL) runs directly and may still request postrolls.
		if (config.videoAdSingleAdCall) {
            requestAds(TYPE_SINGLE_CALL); // get all ads needed in one call
        }
		else if (preRolls() > 0)
            requestAds(TYPE_PREROLL); // just do a preroll
		else
            getNextVideoItem(TYPE_PREROLL); // no prerolls, move on
	}

	// request ads of the given type, then move on to the next step
	private void requestAds(int TYPE) {
		// The counters are raised before the request, so a failed request still counts toward the
		// configured number.
		Log.debug(NonITVVideoNewsItemFragment.class, "requestAds()");

		switch(TYPE) {
			case TYPE_PREROLL:
				mPrerollsLoaded++;
				break;
			case TYPE_POSTROLL:
				mPostrollsLoaded++;
				break;
			case TYPE_SINGLE_CALL:
				break;
		}

		URL vastURL = null;
		try
		{
			vastURL = new URL(getVastURL(TYPE));
		}
		catch(MalformedURLException e)
		{
			e.printStackTrace();
		}
		// For a malformed URL, no request is made. A failed item with error 900 goes to the front
		// of the list, and the chain continues at once; playStandardVideoIfNeeded later sends its
		// failed tracking and skips it.
		if(vastURL == null)
		{
			Log.debug(NonITVVideoNewsItemFragment.class, " requestAds vast url fail!");

			VAST3VideoItem item = new VAST3VideoItem();

			item.hasFailed = true;
			item.currentError = 900;

			mVideoItems.add(0, item);
			getNextVideoItem(TYPE);
		}

		else
		{
			Log.debug(NonITVVideoNewsItemFragment.class, " requestAds vast url success! Retrieve ads task starting");

			// The local task class captures TYPE, so onPostExecute knows which kind of ad it
			// fetched.
			class RetrieveAdsTask extends AsyncTask<URL, Void, List<VAST3VideoItem>>
			{
				protected List<VAST3VideoItem> doInBackground(URL... url)
				{
					Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask starting");

					SharedConfigJson c = SharedConfig.getInstance().getSharedConfigJson();
					DefaultHttpClient httpClient = new DefaultHttpClient();

					// Sharing mCookieStore means every ad request sends and keeps the same
					// cookies.
					httpClient.setCookieStore(mCookieStore);

					List<VAST3VideoItem> out = null;

					Log.debug(NonITVVideoNewsItemFragment.class, " before try");
					try
					{
						Log.debug(NonITVVideoNewsItemFragment.class, " Compare with an url (non toUri()) of: " + url[0]);
						Log.debug(NonITVVideoNewsItemFragment.class, " query of url == " + url[0].getQuery());
						HttpGet get = new HttpGet(url[0].toURI());
						// The user agent is taken from the shared config.
						get.setHeader("User-Agent", c.trackingUserAgentAndroid);

						HttpResponse response = httpClient.execute(get);
						int statusCode = response.getStatusLine().getStatusCode();

						// Any 2xx status counts as success: for example 204 / 100 gives 2, while
						// 302 / 100 gives 3.
						if(statusCode / 100 == 2)
						{
							// If the fragment has detached, null is returned; onPostExecute then
							// adds nothing but still continues the chain.
							if(getActivity() != null && getActivity().getApplicationContext() != null)
							{
								// The fragment itself is passed to the parser as its content play
								// head.
								VAST3FeedParser vastParser = new VAST3FeedParser(getActivity().getApplicationContext(), NonITVVideoNewsItemFragment.this);

								Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask - got vast response");
								out = vastParser.parse(response.getEntity().getContent());

								return out;
							}
							else
							{
								Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask - null activity/context (fragment not attached). No VAST response");
								return null;
							}
						}
					}
					catch(IOException e)
					{
						Log.debug(NonITVVideoNewsItemFragment.class, " IOException. message: " + e.getMessage());
					}
					catch(URISyntaxException e)
					{
						Log.debug(NonITVVideoNewsItemFragment.class, " URISyntaxException. messageL " + e.getMessage());
					}
					finally
					{
						// finally also runs on the returns inside try, so the connection manager
						// is shut down on every path.
						httpClient.getConnectionManager().shutdown();
					}

					// Reached on a non-2xx status or a caught exception. A single failed item with
					// error 900 is returned, so playback later reports the failure and skips it.
					Log.debug(NonITVVideoNewsItemFragment.class, " RetrieveAdsTask didn't work");

					// something went pear-shaped
					out = new ArrayList<VAST3VideoItem>();

					// so make sure we fail the next ad if necessary
					VAST3VideoItem item = new VAST3VideoItem();

					item.hasFailed = true;
					item.currentError = 900;

					out.add(item);

					return out;
				}

				/**
				 * Runs on the main thread, so changing mVideoItems here does not race with
				 * playback code.
				 */
				protected void onPostExecute(List<VAST3VideoItem> results)
				{
					if(results != null)
					{
						// Every item from a preroll or single-call request ends up marked
						// PREROLL_AD, whatever type the parser gave it.
						if (TYPE == TYPE_PREROLL || TYPE == TYPE_SINGLE_CALL) {
							Log.debug(NonITVVideoNewsItemFragment.class, " postExecute on type preroll or single call ");
							for (VAST3VideoItem item : results) {
								if (item.videoType == null || item.videoType != VAST3VideoItem.VideoType.PREROLL_AD)
									item.videoType = VAST3VideoItem.VideoType.PREROLL_AD;
							}
						}
						else if (TYPE == TYPE_POSTROLL){
							Log.debug(NonITVVideoNewsItemFragment.class, " postExecute on type postroll ");
							// Postroll results are all marked POSTROLL_AD, which
							// finishPopulateViewDetailsForStandard uses to place the content video
							// in front of them.
							for (VAST3VideoItem item : results)
								item.videoType = VAST3VideoItem.VideoType.POSTROLL_AD;
						}

						// Results are appended, so list order follows the order in which requests
						// complete the chain.
						mVideoItems.addAll(results);
					}

					// The chain continues whether or not results arrived.
					getNextVideoItem(TYPE);
				}
			}

			RetrieveAdsTask task = new RetrieveAdsTask();
			task.execute(vastURL);
		}
	}

	private void getNextVideoItem(int type) {

		// Example with preRolls() 2 and postRolls() 1: after the first preroll the count is 1, and
		// 1 < 2 requests another preroll. Then 2 < 2 fails, and 0 < 1 requests a postroll. Then
		// TYPE_POSTROLL with 1 < 1 finishes. TYPE_SINGLE_CALL matches no branch and finishes at
		// once.
		if (type == TYPE_PREROLL && mPrerollsLoaded < preRolls() )
			requestAds(TYPE_PREROLL);
		else if ( type == TYPE_PREROLL && mPostrollsLoaded < postRolls() )
			requestAds(TYPE_POSTROLL);
		else if( type == TYPE_POSTROLL && mPostrollsLoaded < postRolls() )
			requestAds(TYPE_POSTROLL);
		else {
			finishPopulateViewDetailsForStandard();
		}
	}

	// just called when you're done getting ads, laying everything out
	// & dealing with feedback from ad-network
	private void finishPopulateViewDetailsForStandard() {

		Log.debug(NonITVVideoNewsItemFragment.class, "finishpopulateViewDetailsForStandard");

		boolean insertedMainVideo = false;

		// Places one content item before the first POSTROLL_AD item, or after the last item if
		// there is no postroll. For example, [pre, pre, post] becomes [pre, pre, content, post]
		// and [pre] becomes [pre, content].
		for(int i = 0; i < mVideoItems.size(); i++) {
			Log.debug(NonITVVideoNewsItemFragment.class, "#$# ");

			// A fresh content item is built on each pass, but it is added only when a branch
			// inserts it and breaks.
			VAST3VideoItem item = new VAST3VideoItem();

			if (mVideoItems.get(i).videoType == VAST3VideoItem.VideoType.POSTROLL_AD) {
				item.url = getMainVideoURL(mCMSItem, false);
				mVideoItems.add(i, item);
				insertedMainVideo = true;
				break;
			}

			if (i == mVideoItems.size() - 1) {
				item.url = getMainVideoURL(mCMSItem, false);
				mVideoItems.add(item);
				insertedMainVideo = true;
				break;
			}
		}

		Log.debug(NonITVVideoNewsItemFragment.class, " final video items: ");
		for (int i = 0; i < mVideoItems.size(); i++) {
			VAST3VideoItem item = mVideoItems.get(i);
			Log.debug(NonITVVideoNewsItemFragment.class, " item " + i + " type == " + item.videoType.name());
		}

		// A non-empty list always gets the content item inside the loop, so in practice this adds
		// it when mVideoItems is empty.
		if(mVideoItems.size() == 0 || insertedMainVideo == false) {
			Log.debug(NonITVVideoNewsItemFragment.class, "finishPopulate... - no ads or no postroll ads. size == " + mVideoItems.size());
			VAST3VideoItem item = new VAST3VideoItem();
			item.url = getMainVideoURL(mCMSItem, false);
			mVideoItems.add(item);
		}

		try {
			// The controller anchors to the VideoView's parent, which must be a FrameLayout. Any
			// exception during setup is passed to onError, and playback is still attempted below.
			mVideoController = new VideoControllerView(getActivity());
			mVideoController.setMediaPlayer(this);
			mVideoController.setAnchorView((FrameLayout)mStandardVideoView.getParent());

			AppAnalytics.getInstance().goodItemForMainVideo();

			// A touch down on the video shows the controls if they are hidden, and consumes the
			// event.
			mStandardVideoView.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{

					boolean ret = false;

					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{

						// show controls if they aren't shown
						if(!mVideoController.isShowing())
						{

							mVideoController.show();

						}

						ret = true;

					}

					return(ret);

				}
			});

			// A touch up on the controller hides it.
			mVideoController.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{

					boolean ret = false;

					if(event.getAction() == MotionEvent.ACTION_UP)
					{

						if(mVideoController.isShowing())
						{

							mVideoController.hide();

						}

						ret = true;

					}

					return(ret);

				}

			});

		} catch (Exception e)
		{
			e.printStackTrace();

			onError(ServerRequest.ServerRequestListener.ErrorType.GENERAL, e);
		}

		// Playback starts only once the item list is complete.
		playStandardVideoIfNeeded();

	}

	
	/*
	Helper functions
	*/
	
	private int totalVideos()
	{
		
		int ret;
		
		ret = mVideoItems.size();
		
		return(ret);
		
	}
	

	private int preRolls()
	{
		int ret;

		// block_adverts removes prerolls only; postRolls() does not read it.
		if (mCMSItem.block_adverts)
			ret = 0;
		else {
			ConfigJson c = Config.getInstance().getConfigJson();
			ret = c.videoPrerollAds;
		}

		return(ret);

	}

	private int postRolls()
	{
		int ret;

		ConfigJson c = Config.getInstance().getConfigJson();
		ret = c.videoPostrollAds;

		return(ret);

	}

	/*
	Play video if needed
	*/
	
	private void playStandardVideoIfNeeded()
	{

		Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded()");
		
		// Any item still playing is stopped before the next one is loaded.
		if(mStandardVideoView.isPlaying())
		{
			Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): mStandardVideoView.stopPlayback()");
			mStandardVideoView.stopPlayback();

		}

		Log.debug(NonITVVideoNewsItemFragment.class, " iterating total videos. total == " + totalVideos());

		for (int i = 0; i < mVideoItems.size(); i++) {
			VAST3VideoItem item = mVideoItems.get(i);
			Log.debug(NonITVVideoNewsItemFragment.class, " item(" + i + ") url (before follow redirect task) == " + item.url);
		}

		// Skips failed items, sending their failed tracking with error 900, until it finds a
		// playable one. For example, with [failedAd, content] and mNextVideo 0: item 0 is reported
		// and mNextVideo becomes 1; item 1 sets mCurrentVideo 1 and mNextVideo 2, then the task
		// starts and the method returns.
		while(mNextVideo < totalVideos())
		{
			Log.debug(NonITVVideoNewsItemFragment.class, " mNextVideo == " + mNextVideo + ", total == " + totalVideos() + ", mCurrentVideo == " + mCurrentVideo);

			VAST3VideoItem item = mVideoItems.get(mNextVideo);

			if(item == null) // probably waiting on an async load
			{

				Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): Hasn't been retrieved yet");
				break;

			}

			if(item.hasFailed) // skip over videos that failed
			{

				item.currentError = 900;
				item.sendFailedTracking();

				Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): item.hasFailed");

				mNextVideo++;

			}
			else
			{

				Log.debug(NonITVVideoNewsItemFragment.class, "playStandardVideoIfNeeded(): " + item.url);

				// mNextVideo moves ahead before the asynchronous load, so a later completion or
				// error resumes from the following item.
				mCurrentVideo = mNextVideo;
				mNextVideo++;

				class FollowRedirectTask extends AsyncTask<String, Void, String> {

					@Override
					protected String doInBackground(String... urlString)
					{
						Log.debug(NonITVVideoNewsItemFragment.class, " starting FollowRedirectTask with: " + urlString[0]);

						URL url = null;
						try {
							url = new URL(urlString[0]);
						} catch (MalformedURLException e) {
							e.printStackTrace();
							Log.debug(NonITVVideoNewsItemFragment.class, " bogus URL: " + urlString[0]);
							return urlString[0];
						}

						int status = 0;
						DefaultHttpClient httpClient = new DefaultHttpClient();
						// stop automatic redirect
						httpClient.setRedirectHandler(new RedirectHandler() {
							@Override
							public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
								return false;
							}

							@Override
							public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
								return null;
							}
						});
						try {
							// A HEAD request fetches only the headers needed to find the redirect.
							HttpHead get = new HttpHead(url.toURI());
							HttpResponse response = httpClient.execute(get);
							status = response.getStatusLine().getStatusCode();
							Log.debug(NonITVVideoNewsItemFragment.class, " status code == " + status);
							// Only 301 and 302 are followed, and only one hop. Any other status
							// falls through and returns the original URL.
							if (status == 301 || status == 302) {
								Header loc = response.getHeaders("Location")[0];

								String location = null;
								if (loc != null)
									location = loc.toString();

								if (location == null  || location.isEmpty()) {
									return urlString[0];
								}

								/*  The Header's string form includes the header name,
									so strip it to get the plain URL */
								location = location.trim();
								location = location.replaceAll("^Location:\\s*", "");

								Log.debug(NonITVVideoNewsItemFragment.class, " HTTP HEAD redirect successful, location == " + location);
								return location;
							}
						} catch (IOException e) {
							Log.debug(NonITVVideoNewsItemFragment.class, " IOException. message: " + e.getMessage());
						} catch (URISyntaxException e) {
							Log.debug(NonITVVideoNewsItemFragment.class, " URISyntaxException. message: " + e.getMessage());
						} finally {
							httpClient.getConnectionManager().shutdown();
						}

						Log.debug(NonITVVideoNewsItemFragment.class, " returning orig url, either a) no redirect, or b) error: " + urlString[0]);
						return urlString[0];

					}

					@Override
					protected void onPostExecute(String finalUrl) {
						Log.debug(NonITVVideoNewsItemFragment.class, " onPostExecute of FollowRedirectTask");
						if (mStandardVideoView != null) {
							// Setting the URI starts preparation; onPrepared fires later, when the
							// media is ready.
							mStandardVideoView.setVideoURI(Uri.parse(finalUrl));
                            mStandardVideoView.start();
						}

						// A viewed event is logged for each item that is started.
						if(mCMSItem != null)
							AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
					}
				}
				// Only a non-empty url is resolved and started. Otherwise the item is marked failed
				// and the loop moves on.
				if (item.url != null && !item.url.isEmpty()) {
					FollowRedirectTask followTask = new FollowRedirectTask();
					followTask.execute(item.url);
					// Returning here leaves the end-of-list check to a later call from completion
					// or error.
					return;
				}
				// mNextVideo already points past this item, so the loop moves to the next entry
				// without sending failed tracking for it.
				item.hasFailed = true;
			}
		}
		
		// Reached when every remaining item failed or the list was used up, so the listener is
		// told playback is over.
		if(mNextVideo >= totalVideos())
		{
			Log.debug(NonITVVideoNewsItemFragment.class, "playVideoIfNeeded() fell through (not good)");
			mListener.onVideoFinished();
		}
	}

	private long retrieveVideoDuration(VideoItem item)
	{
		long length = 0;
		
		if(item.duration != null && item.duration.length() > 0)
		{
			// The parse uses UTC so the epoch milliseconds equal the duration: "00:01:30" gives
			// 90000 ms, which is 90 seconds. An empty or unparsable string gives 0.
			DateFormat dateParser = new SimpleDateFormat("HH:mm:ss");
			dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
			
			Date date = null;
			
			try
			{
				date = dateParser.parse(item.duration);
			}
			catch(ParseException e)
			{
				e.printStackTrace();
			}
			
			if(date != null)
			{
				length = date.getTime() / 1000;
			}
		}
		
		return(length);
	}

	private String getVastURL(int TYPE)
	{
		ConfigJson c = Config.getInstance().getConfigJson();

		String url = "";

		// Tablets use their own adserver path. A single call uses the preroll postfix.
		if (Utils.isTablet())
			url = c.videoAdserverPathAndroidTablet;
		else
			url = c.videoAdserverPathAndroid;

		if(TYPE == TYPE_PREROLL || TYPE == TYPE_SINGLE_CALL) // preroll or single call
			url += c.videoAdPrerollPostfix;
		else
			url += c.videoAdPostrollPostfix;

		if(url.contains("[timestamp]"))
		{
			// Each request gets the current milliseconds in place of the [timestamp] token, so no
			// two URLs are identical.
			url = url.replace("[timestamp]", String.valueOf(System.currentTimeMillis()));
		}

		return(url);
	}
	
	public int getCurrentVideoPosition()
	{
		
		int ret = 0;
		
		if(mStandardVideoView != null)
		{
			
			ret = mStandardVideoView.getCurrentPosition();
			
		}
		
		return(ret);
		
	}
	
	
	/*
	VideoPlayerControl
	*/
	
	protected boolean allowSeeking() {
		// Before any item has started, mCurrentVideo is -1 and seeking is refused.
		if (mCurrentVideo >= 0) {
			VAST3VideoItem item = getCurrentVideo();
			if (item != null)
				return item.allowSeek;
		}

		return false;
	}
	

	protected String getMainVideoURL(NewsItemDetails newsItemDetails, final boolean forceiPhone)
	{

		String ret = "";
		
		// get network status
		if(Utils.hasWifi())
		{
			
			NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.HIGH);
			
			if(rend != null)
			{
				
				ret = rend.url;
				
			}
			else
			{
				
				rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.MP4);
				
				if(rend != null)
				{
					
					ret = rend.url;
					
				}
				
			}

		}
		else
		{
			
			NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.LOW);
			
			if(rend != null)
			{
				
				ret = rend.url;
				
			}
			else
			{
				
				rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.MP4);
				
				if(rend != null)
				{

					ret = rend.url;
					
				}
				
			}
			
		}
		
		return(ret);
		
	}
	
	private VAST3VideoItem getCurrentVideo()
	{
		
		VAST3VideoItem ret = null;
		
		// Returns null until the first item starts.
		if(mCurrentVideo >= 0)
		{
			
			ret = mVideoItems.get(mCurrentVideo);
			
		}
		
		return(ret);
		
	}
	
	
	public boolean canPause()
	{
		
		boolean ret = false;
		
		if(mStandardVideoView != null)
		{
			
			ret = mStandardVideoView.canPause();
			
		}
		
		return(ret);
	}
	
	
	public int getBufferPercentage()
	{
		
		int ret = 0;
		
		if(mStandardVideoView != null)
		{
			
			ret = mStandardVideoView.getBufferPercentage();
			
		}
		
		return(ret);
	}
	
	
	public int getCurrentPosition()
	{
		
		int ret = 0;
		
		if(mStandardVideoView != null)
		{
			
			ret = mStandardVideoView.getCurrentPosition();
			
		}
		
		return(ret);
		
	}
	
	public int getDuration()
	{
		
		int ret = 0;
		
		if(mStandardVideoView != null)
		{
			// VideoView reports -1 when it is not in a playback state, so the value is clamped to
			// 0.
			ret = Math.max(mStandardVideoView.getDuration(), 0);
		}
		
		return ret;
	}
	
	
	public boolean isPlaying()
	{
		
		boolean ret = false;
		
		if(mStandardVideoView != null)
		{
			
			ret = mStandardVideoView.isPlaying();
			
		}
		
		return(ret);
		
	}
	
	
	public void pause()
	{
		
		if(mStandardVideoView != null)
		{
			VAST3VideoItem item = getCurrentVideo();

			// Read before pausing, because pause changes isPlaying. Checking it keeps repeated
			// pauses from sending pause tracking twice.
			boolean wasPlaying = mStandardVideoView.isPlaying();

			if ((item != null) && (wasPlaying)) // make sure we can pause before dispatching anything
				item.sendPauseTracking();

			mStandardVideoView.pause();
			mPausePosition = mStandardVideoView.getCurrentPosition();
			// Makes the next onPrepared, which follows the resume, skip start tracking a second
			// time for the same item.
			if (wasPlaying)
				mDontSendTrackingOnNextResume = true;

		}

	}
	
	
	public void seekTo(int pos)
	{
		
		if(mStandardVideoView != null)
		{
			
			mStandardVideoView.seekTo(pos);
			
		}
		
	}
	
	
	public void start()
	{
		
		if(mStandardVideoView != null)
		{
			
			mStandardVideoView.start();
			
		}
		
	}
	

	/*
	MediaPlayer.OnPreparedListener
	*/
	
	@Override public void onPrepared(MediaPlayer mp)
	{

		Log.debug(NonITVVideoNewsItemFragment.class, "onPrepared(): " + mp.getVideoWidth() + "x" + mp.getVideoHeight());

		// Playback is ready, so the controller is enabled and shown, and the spinner is hidden.
		mVideoController.setEnabled(true);
		mLoadingSpinner.setVisibility(View.GONE);
		mVideoController.show(10);
		VAST3VideoItem item = getCurrentVideo();
		// Start tracking is sent once per item. After a pause it is skipped once, and the flag is
		// cleared.
		if (!mDontSendTrackingOnNextResume && (item != null)) {
			String whichTracking;
			if (getCurrentVideo().isAd)
			    whichTracking = " | preroll";
			else
				whichTracking = " | content";

			String appVersion = getResources().getString(R.string.app_name);
			String articleHL = mCMSItem.title;
			String videoSpam = "app - vod - " + appVersion + " - " + articleHL + whichTracking;
			item.sendStartTracking();
		}
		else {
			mDontSendTrackingOnNextResume = false;
		}



		// Each tracking poll is first scheduled at its fraction of the duration. For 60000 ms that
		// is 15000, 30000 and 45000. Integer division rounds down, so 10 ms gives 2, 5 and 6.
		int duration = mp.getDuration();

		// set message to send to handler
		Message msg = mHandler.obtainMessage(MIDPOINT);
		Message msg2 = mHandler2.obtainMessage(FIRST_QUARTILE);
		Message msg3 = mHandler3.obtainMessage(THIRD_QUARTILE);

		if(duration > 0)
		{

			Log.debug(NonITVVideoNewsItemFragment.class, "onPrepared(): sendMessageDelayed after " + duration / 2 + "ms");

			mHandler.sendMessageDelayed(msg, duration / 2);
			mHandler2.sendMessageDelayed(msg2, (duration/4));
			mHandler3.sendMessageDelayed(msg3, (duration/4)*3);

		}
		else
		{

			Log.debug(NonITVVideoNewsItemFragment.class, "onPrepared(): sendMessageDelayed after 5000ms");

			// no known duration, so use fixed delays
			mHandler.sendMessageDelayed(msg, 5000);
			mHandler2.sendMessageDelayed(msg2, 2500);
			mHandler3.sendMessageDelayed(msg3, 7500);
		}
	}
	
	
	/*
	MediaPlayer.onCompletionListener
	*/
	
	public void onCompletion(MediaPlayer mp)
	{
		
		Log.debug(NonITVVideoNewsItemFragment.class, "onCompletion()");
		
		handleVideoCompleted();
		
	}
	
	private void handleVideoCompleted() {
		
		// Complete tracking goes to the finished item before its pending polls are cancelled, so
		// no poll checks the next item against the old item's marks.
		getCurrentVideo().sendCompleteTracking();
		
		int duration = 0;
		
		if(mStandardVideoView != null)
		{
			
			duration = Math.max(mStandardVideoView.getDuration(), 0);
			
		}

		mHandler.removeMessages(MIDPOINT);
		mHandler2.removeMessages(FIRST_QUARTILE);
		mHandler3.removeMessages(THIRD_QUARTILE);
		
		
		// If items remain, the controller is disabled and the spinner shown until the next
		// onPrepared; otherwise the listener is told playback has finished.
		if(mNextVideo < totalVideos())
		{
			
			mVideoController.setEnabled(false);
			mLoadingSpinner.setVisibility(View.VISIBLE);
			
			playStandardVideoIfNeeded();
			
		}
		else
		{
			
			mListener.onVideoFinished();
			
		}
	}
	
	
	/*
	MediaPlayer.onErrorListener
	*/
	
	public boolean onError(MediaPlayer mp, int what, int extra)
	{

		Log.debug(NonITVVideoNewsItemFragment.class, "onError(), what == " + what + ", extra == " + extra + ", uri == " + getCurrentVideo().url);
		
		AppAnalytics.getInstance().videoPlaybackError(what, extra);
		
		// Marks the item failed and reports it, cancels its polls, then moves on to the next item.
		getCurrentVideo().hasFailed = true;
		getCurrentVideo().sendFailedTracking();

		mHandler.removeMessages(MIDPOINT);
		mHandler2.removeMessages(FIRST_QUARTILE);
		mHandler3.removeMessages(THIRD_QUARTILE);
		
		playStandardVideoIfNeeded();
		
		// we handled it
		return(true);
	}
	

	public boolean hasClickthrough() {

		boolean ret = false;

		VAST3VideoItem i = getCurrentVideo();

		if (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty())
			ret = true;

		return ret;
	}


	public boolean canSeek() {

		boolean ret = false;

		VAST3VideoItem i = getCurrentVideo();

		// Only non-ad items can be seeked.
		ret = (i != null && !i.isAd);

		return ret;
	}


	public void clickThrough() {

		VAST3VideoItem i = getCurrentVideo();

		if (i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty()) {
			// Click tracking is sent before the click-through URL is opened with an ACTION_VIEW
			// intent.
			i.sendClickTracking();
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(i.clickThruURL));
			startActivity(intent);
		}
	}

	
	/*
	Checking for video completion for ads
	*/
	
	public boolean checkForMidpoint()
	{
		boolean ret = false;
		
		if(mStandardVideoView != null)
		{
			
			int pos = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();
			
			if(duration > 0)
			{
				
				// Returns true once the midpoint is passed, even for content items, which stops
				// polling. Tracking is sent only for ads, and only once per item because of
				// midpointSent.
				if(pos > (duration / 2))
				{
					
					ret = true;
					
					VAST3VideoItem i = getCurrentVideo();
					
					if(i != null && i.isAd == true)
					{

                        if (!i.midpointSent) {
                            i.sendMidpointTracking();
                        }
					}
					
				}
				
			}
		}
		
		return(ret);
	}



	public boolean checkForFirstQuartile()
	{
		boolean ret = false;

		if(mStandardVideoView != null)
		{

			int pos = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();

			if(duration > 0)
			{

				// Same pattern as checkForMidpoint at a quarter of the duration, guarded by
				// firstQuartileSent.
				if(pos > (duration / 4))
				{

					ret = true;

					VAST3VideoItem i = getCurrentVideo();

					if(i != null && i.isAd == true)
					{

                        if (!i.firstQuartileSent) {
							i.sendFirstQuartileTracking();
                        }
					}

				}

			}
		}

		return(ret);
	}


	public boolean checkForThirdQuartile()
	{
		boolean ret = false;

		if(mStandardVideoView != null)
		{

			int pos = mStandardVideoView.getCurrentPosition();
			int duration = mStandardVideoView.getDuration();

			if(duration > 0)
			{

				// The mark is (duration / 4) * 3; for example, 10 ms gives 6, which matches the
				// schedule set in onPrepared.
				if(pos > ((duration / 4) * 3))
				{

					ret = true;

					VAST3VideoItem i = getCurrentVideo();

					if(i != null && i.isAd == true)
					{
                        if (!i.thirdQuartileSent) {
							i.sendThirdQuartileTracking();
                        }
					}

				}

			}
		}

		return(ret);
	}


	@Override
	public void onDestroyView()
	{

	if(mYouTubeVideoView != null)
	{

		// The WebView is paused, detached from its parent and destroyed before the view hierarchy
		// goes away.
		mYouTubeVideoView.onPause();

		ViewGroup parent = (ViewGroup)mYouTubeVideoView.getParent();

		if(parent != null)
		{

			parent.removeView(mYouTubeVideoView);

		}

		mYouTubeVideoView.destroy();
		mYouTubeVideoView = null;

	}

		// If an ad that has not failed is on screen when the view is destroyed, close tracking is
		// sent for it.
		VAST3VideoItem item = getCurrentVideo();
		// if item hasn't failed and we are seeing an ad - send close tracking
		if (item != null && item.isAd && !item.hasFailed) {
			item.sendCloseTracking();
		}

	super.onDestroyView();

	}

	
	public class MyWebViewClient extends WebViewClient
	{
		
		@Override public boolean shouldOverrideUrlLoading(WebView view, String url)
		{

			// Every navigation loads inside the same WebView instead of being handed to another
			// app.
			view.loadUrl(url);

			return(true);

		}

	}

	private static class MessageHandler extends Handler {

		/**
		 * The weak reference keeps pending delayed messages from holding the fragment; once it is
		 * collected, messages are dropped.
		 */
		private final WeakReference<NonITVVideoNewsItemFragment> mFragment;

		MessageHandler(NonITVVideoNewsItemFragment frag) {
			mFragment = new WeakReference<NonITVVideoNewsItemFragment>(frag);
		}

		@Override
		public void handleMessage(Message msg) {

			NonITVVideoNewsItemFragment frag = mFragment.get();

			if (frag != null) {
				switch (msg.what) {

					case FIRST_QUARTILE:

						// If the mark has not been reached yet, the check is retried one second
						// later.
						if (frag.checkForFirstQuartile() == false)
							sendMessageDelayed(obtainMessage(FIRST_QUARTILE), 1000);

						break;

					case MIDPOINT:

						if (frag.checkForMidpoint() == false)
							sendMessageDelayed(obtainMessage(MIDPOINT), 1000);

						break;
					case THIRD_QUARTILE:

						if (frag.checkForThirdQuartile() == false)
							sendMessageDelayed(obtainMessage(THIRD_QUARTILE), 1000);

						break;

					case POSITION:

						sendMessageDelayed(obtainMessage(POSITION), 60000);

						break;
				}
			}
		}
	}


	
	/*
	YouTube Video  
	*/
	
	private void playYouTubeVideoIfNeeded(String id)
	{
		
		Log.debug(NonITVVideoNewsItemFragment.class, "playYouTubeVideoIfNeeded()");
		
		ConfigJson c = Config.getInstance().getConfigJson();
		// The screen's x dimension, converted to dp, becomes the embed height.
		int height = GameUtils.PxToDp(GameUtils.getScreenDimensions().x);
		String html = c.youTubeEmbedHtml;

		// the first %d is the width, the second the height
		html = html.replaceFirst("%d", "100%");
		html = html.replaceFirst("%d", "" + height);
		// Every %@ in the template is replaced with the video id.
		html = html.replace("%@", id);

		String mime = "text/html";
		String encoding = "UTF-8";

		mYouTubeVideoView.setWebChromeClient(new WebChromeClient()
		{
			
		});

		mYouTubeVideoView.setWebViewClient(new MyWebViewClient());

		mYouTubeVideoView.getSettings().setJavaScriptEnabled(true);

		// Plugin state is set only on API levels below JELLY_BEAN_MR2.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
		{

			mYouTubeVideoView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

		}

		mYouTubeVideoView.getSettings().setUseWideViewPort(true);
		mYouTubeVideoView.getSettings().setLoadWithOverviewMode(true);
		mYouTubeVideoView.setBackgroundColor(Color.TRANSPARENT);

		// A null base URL loads the built HTML with no origin of its own.
		mYouTubeVideoView.loadDataWithBaseURL(null, html, mime, encoding, null);

	}
	
	
	public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
	{
		
		// Only a fresh, non-restored player with a non-empty mURL is set up. cueVideo loads the
		// video without playing it; onLoaded then calls play.
		if(!wasRestored)
		{
			
			if(mURL != null && !mURL.isEmpty())
			{
				
				mPlayer = player;
				
				player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
				player.setFullscreenControlFlags(9);
				player.setFullscreen(true);
				player.setPlayerStateChangeListener(this);
				player.cueVideo(mURL);
				
			}
			
		}
		
	}
	
	private YouTubePlayer mPlayer;
	
	public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error)
	{

		Log.debug(NonITVVideoNewsItemFragment.class, "YouTube initialisation failed");
		
		mPlayer = null;

		// A recoverable error shows the library's error dialog. Any other error is reported to
		// analytics and closes the host activity.
		if(error.isUserRecoverableError() && getActivity() != null)
		{
			
			error.getErrorDialog(getActivity(), 1).show();

		}

		else
		{

			AppAnalytics.getInstance().youTubeInitializationFailure(error.ordinal());
			
			if(getActivity() != null)
			{
			
				getActivity().finish();
			}
		}
	}
	
	
	public void onAdStarted()
	{

	}
	
	
	public void onError(YouTubePlayer.ErrorReason error)
	{

		// A playback error is reported to analytics and closes the host activity.
		AppAnalytics.getInstance().youTubePlaybackError(error.ordinal());
		
		if(getActivity() != null)
		{
			getActivity().finish();
		}
	}
	
	
	public void onLoaded(String videoId)
	{

		// Reached after cueVideo, so mPlayer has already been set in onInitializationSuccess.
		mPlayer.play();
		
		if(mCMSItem != null)
			AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, mCmsItemCategory);
	}
	
	
	public void onLoading()
	{

	}
	
	
	public void onVideoEnded()
	{

		// When the YouTube video ends, the host activity is closed directly instead of notifying
		// the listener.
		if(getActivity() != null)
		{
			getActivity().finish();
		}
	}
	
	
	public void onVideoStarted()
	{

	}
	

}
