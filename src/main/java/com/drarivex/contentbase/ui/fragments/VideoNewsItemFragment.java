/*
 * Plays a news item's video in one of three ways: a YouTube player fragment, an HTML embed in a
 * WebView, or a VideoView sequence of pre-roll ads, the main video and post-roll ads. For the
 * VideoView path, mVideoItems holds one entry per slot; ad slots are filled one at a time by an
 * AsyncTask that fetches and parses a VAST response, and playStandardVideoIfNeeded walks
 * mNextVideo forward, skipping failed entries and waiting on null ones. MediaPlayer callbacks send
 * tracking and advance the sequence, while a Handler polls for the halfway point to send ad
 * midpoint tracking. The hosting activity must implement VideoNewsItemFragmentListener, which is
 * told when the sequence runs out.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.Activity;
import android.content.Intent;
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
import com.drarivex.contentbase.ui.utils.VASTFeedParser;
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

import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoNewsItemFragment extends NewsItemFragment
        implements VideoControllerView.VideoPlayerControl, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlayerStateChangeListener {

    /**
     * Message code for the Handler's repeated halfway-point check.
     */
    private static final int MIDPOINT = 1;

    /**
     * Item being shown; preRolls() and postRolls() read its block_adverts flag, so it must be set
     * before any slot arithmetic runs.
     */
    private NewsItemDetails mCMSItem;

    /**
     * Video id handed to the YouTube player; stays empty when the item has no renditions.
     */
    private String mURL;

    private VideoNewsItemFragmentListener mListener;

    private WebView mYouTubeVideoView;

    private VideoView mStandardVideoView;
    private VideoControllerView mVideoController;
    private View mLoadingSpinner;
    private PersistentCookieStore mCookieStore;
    private List<VideoItem> mVideoItems;
    /**
     * Index of the slot now playing; -1 until the first slot is chosen, which makes
     * getCurrentVideo return null.
     */
    private int mCurrentVideo = -1;
    /**
     * Index of the next slot to try; reaching totalVideos() means the sequence is over.
     */
    private int mNextVideo = 0;
    /**
     * Playback position in milliseconds saved by pause() and restored in onResume.
     */
    private int mPausePosition = 0;

    private static class MessageHandler extends Handler {

        /**
         * Weak reference so pending delayed messages do not keep a destroyed fragment alive;
         * messages arriving after it is collected are dropped.
         */
        private final WeakReference<VideoNewsItemFragment> mFragment;

        MessageHandler(VideoNewsItemFragment frag) {
            mFragment = new WeakReference<VideoNewsItemFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {

            VideoNewsItemFragment frag = mFragment.get();
            if (frag == null) {
                return;
            }

            switch (msg.what) {
                case MIDPOINT:
                    // Re-posts itself every second until the position passes half the duration, so
                    // the check stops once checkForMidpoint returns true.
                    if (!frag.checkForMidpoint()) {
                        sendMessageDelayed(frag.mHandler.obtainMessage(MIDPOINT), 1000);
                    }
                    break;
            }
        }
    }

    private final Handler mHandler = new MessageHandler(this);

    private YouTubePlayer mPlayer;
    /**
     * Set by pause() so the onPrepared that follows a resume does not send start tracking a second
     * time.
     */
    private boolean mDontSendTrackingOnNextResume = false;

    @Override
    public void onResume() {
        AppAnalytics.getInstance().startVideoViewOnScreen();

        // Check for a standard video
        if (mStandardVideoView != null) {
            // Restores the position saved in pause(); on a first resume mPausePosition is 0, so
            // playback starts from the beginning.
            mStandardVideoView.seekTo(mPausePosition);
            mStandardVideoView.resume();
            mStandardVideoView.start();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        AppAnalytics.getInstance().endVideoViewOnScreen();
        // Saves the position and marks the next onPrepared as a resume.
        pause();
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement the listener, because finished playback is reported to
            // it; any other activity fails here with a clearer message.
            mListener = (VideoNewsItemFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement VideoNewsItemFragmentListener");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.frag_video_news_item;
    }

    @Override
    protected void populateViewDetails(View view, NewsItemDetails newsItemDetails) {
        // A YOUTUBE rendition selects a YouTube path; without one the item plays in the VideoView
        // with ads around it. mCMSItem is stored before either path so the ad counts can read it.
        NewsItemDetails.NewsVideo rend = getNewsItemDetails().renditionForQuality(NewsItemDetails.VideoQuality.YOUTUBE);
        mCMSItem = newsItemDetails;

        if (rend == null) {
            populateViewDetailsForStandard(view, newsItemDetails);
        } else {
            // A resource flag picks the WebView embed over the native player fragment.
            boolean use_iframe = getResources().getBoolean(R.bool.YOUTUBE_IFRAME);

            if (use_iframe) {
                populateViewDetailsForYouTubeIFrame(view, newsItemDetails);
            } else {
                populateViewDetailsForYouTube(view, newsItemDetails);
            }
        }
    }

    void populateViewDetailsForYouTube(View view, NewsItemDetails newsItemDetails) {
        YouTubePlayerSupportFragment player_frag = YouTubePlayerSupportFragment.newInstance();

        if (getActivity() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.videoNewsItemFragment, player_frag);
            // commitAllowingStateLoss lets the player fragment be added even if the activity has
            // already saved its state.
            fragmentTransaction.commitAllowingStateLoss();

            ConfigJson config = Config.getInstance().getConfigJson();
            player_frag.initialize(config.youtubeApiKey, this);
        }
        mURL = "";

        // onInitializationSuccess cues mURL only when it is non-empty, so an item without
        // renditions leaves the player idle.
        if ((newsItemDetails != null) && (newsItemDetails.renditions != null) && (newsItemDetails.renditions.length > 0)) {
            mURL = newsItemDetails.renditions[0].url;
        }
    }

    void populateViewDetailsForYouTubeIFrame(View view, NewsItemDetails newsItemDetails) {
        mYouTubeVideoView = (WebView) view.findViewById(R.id.videoNewsItemIFrame);
        mYouTubeVideoView.setVisibility(View.VISIBLE);

        // The first rendition's url is passed to the embed template as the video id.
        if (newsItemDetails.renditions.length > 0) {
            String url = newsItemDetails.renditions[0].url;
            playYouTubeVideoIfNeeded(url);
        }
    }

    void populateViewDetailsForStandard(View view, NewsItemDetails newsItemDetails) {
        setDismissable(false);
        mStandardVideoView = (VideoView) view.findViewById(R.id.videoNewsItemStandard);
        mStandardVideoView.setOnPreparedListener(this);
        mStandardVideoView.setOnCompletionListener(this);
        mStandardVideoView.setOnErrorListener(this);
        mStandardVideoView.setVisibility(View.VISIBLE);

        mCookieStore = new PersistentCookieStore(getActivity());
        mLoadingSpinner = view.findViewById(R.id.videoLoadingSpinner);
        mLoadingSpinner.setVisibility(View.VISIBLE);

        // ArrayList capacity alone creates no elements, so every slot is filled with null first;
        // without that the set calls below would throw IndexOutOfBoundsException.
        mVideoItems = new ArrayList<VideoItem>(totalVideos());
        for (int i = 0; i < totalVideos(); i++) {
            this.mVideoItems.add(null);
        }

        VideoItem item = new VideoItem();
        item.url = getMainVideoURL(newsItemDetails);
        // The main video sits right after the pre-rolls; with 2 pre-rolls and 1 post-roll the
        // slots are 0 and 1 for ads, 2 for the main video and 3 for the post-roll.
        this.mVideoItems.set(preRolls(), item);

        try {

            this.mVideoController = new VideoControllerView(getActivity());
            this.mVideoController.setMediaPlayer(this);
            FrameLayout anchor = (FrameLayout) this.mStandardVideoView.getParent();
            this.mVideoController.setAnchorView(anchor);

            AppAnalytics.getInstance().goodItemForMainVideo();

            this.mStandardVideoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap on the video shows the controller; consuming ACTION_DOWN keeps the
                    // rest of the gesture on this view.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (!mVideoController.isShowing()) {
                            mVideoController.show();
                        }
                        return true;
                    }
                    return false;
                }
            });

            this.mVideoController.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Lifting a finger on the controller hides it again.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (mVideoController.isShowing()) {
                            mVideoController.hide();
                        }
                        return true;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Controller setup failures go to the inherited onError with a GENERAL type, and the
            // sequence still starts below.
            onError(ServerRequest.ServerRequestListener.ErrorType.GENERAL, e);
        }

        // Only slot 0 is requested now; each later ad slot is requested as playback reaches it.
        // When there are no pre-rolls slot 0 is the main video and nothing is fetched.
        requestNextVideo(0);
        playStandardVideoIfNeeded();
    }

    private void requestNextVideo(int slot) {
        Log.debug(getClass(), "requestNextVideo(): slot - " + slot);

        // The main-video slot is filled at setup, so only ad slots need fetching.
        if(isPreroll(slot) || isPostroll(slot)) {
            requestAdSlot(slot);
        }
    }

    private boolean isPostroll(int slot) {
        // Post-roll slots are the indexes strictly after the main video and below the total; with
        // 2 pre-rolls and total 4 only slot 3 qualifies.
        return (slot > preRolls() && slot < totalVideos());
    }

    private void requestAdSlot(int slot) {
        Log.debug(getClass(), "requestAdSlot(): slot - " + slot);

        URL url = null;
        try {
            if(isPreroll(slot)) {
                url = new URL(preAdURL(slot));
            } else {
                // Converts the slot to a post-roll position counted from 0: slot 3 with 2
                // pre-rolls gives 3 - 2 - 1 = 0, the first post-roll.
                url = new URL(postAdURL(slot - preRolls() - 1));
            }
        } catch (MalformedURLException e) {
            Log.error(getClass(), e.getLocalizedMessage());
            AppAnalytics.getInstance().onHandledException(e);
        }

        // A bad URL marks the slot failed at once, so playStandardVideoIfNeeded skips it without
        // waiting for a fetch.
        if (url == null) {
            VideoItem item = new VideoItem();
            item.hasFailed = true;
            mVideoItems.set(slot, item);
        } else {

            class RetrieveAdTask extends AsyncTask<URL, Void, VideoItem> {
                @Override
                protected VideoItem doInBackground(URL... url) {
                    SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();

                    DefaultHttpClient httpclient = new DefaultHttpClient();
                    // Sharing the persistent cookie store keeps ad-server cookies across requests
                    // and sessions.
                    httpclient.setCookieStore(mCookieStore);

                    try {
                        HttpGet get = new HttpGet(url[0].toURI());
                        get.setHeader("User-Agent", config.trackingUserAgentAndroid);
                        HttpResponse response = httpclient.execute(get);

                        // Integer division maps any 2xx status to 2; a 302 gives 3 and a 404 gives
                        // 4, both reported and treated as a failed slot.
                        if (response.getStatusLine().getStatusCode() / 100 != 2) {
                            String failedUrl = url[0].toString();
                            int statusCode = response.getStatusLine().getStatusCode();

                            AppAnalytics.getInstance().advertRequestAdSlotHttpException(statusCode, failedUrl);
                            HttpResponseException adFail = new HttpResponseException(statusCode, failedUrl);
                            AppAnalytics.getInstance().onHandledException(adFail);
                        } else {
                            VASTFeedParser vast = new VASTFeedParser();

                            return vast.parse(response.getEntity().getContent());
                        }
                    } catch (Exception e) {
                        Log.error(getClass(), e.getLocalizedMessage());
                        AppAnalytics.getInstance().onHandledException(e);
                        AppAnalytics.getInstance().advertRequestAdSlotException(e.getLocalizedMessage(), url[0].toString());
                    } finally {
                        // Runs on every path, including a successful parse, so each request
                        // releases its own client's connections.
                        httpclient.getConnectionManager().shutdown();
                    }

                    // Reached after a non-2xx status or an exception; the failed item lets
                    // playback skip this slot instead of waiting forever.
                    VideoItem item = new VideoItem();
                    item.hasFailed = true;
                    return item;
                }

                @Override
                protected void onPostExecute(VideoItem result) {
                    // Runs on the main thread; stores the fetched item and retries playback, which
                    // may now be waiting on exactly this slot.
                    mVideoItems.set(slot, result);
                    playStandardVideoIfNeeded();
                }
            }

            new RetrieveAdTask().execute(url);
        }
    }

    private int totalVideos() {
        // Number of slots: pre-rolls, the main video and post-rolls; blocked adverts give 1.
        return preRolls() + 1 + postRolls();
    }

    private int preRolls() {
        // Items with block_adverts get no ads, regardless of the configured counts.
        if(this.mCMSItem.block_adverts) {
            return 0;
        } else {
            ConfigJson configJson = Config.getInstance().getConfigJson();
            return configJson.videoPrerollAds;
        }
    }

    private int postRolls() {
        if(this.mCMSItem.block_adverts) {
            return 0;
        } else {
            ConfigJson configJson = Config.getInstance().getConfigJson();
            return configJson.videoPostrollAds;
        }
    }

    private void playStandardVideoIfNeeded() {
        Log.debug(getClass(), "playVideoIfNeeded()");
        
        // Stops any current video before choosing the next slot, so two sources never overlap.
        if(mStandardVideoView.isPlaying()) {
            Log.debug(getClass(), "playVideoIfNeeded(): mStandardVideoView.stopPlayback()");
            mStandardVideoView.stopPlayback();
        }

        while(mNextVideo < totalVideos()) {
            VideoItem item = this.mVideoItems.get(mNextVideo);
            // A null entry is a fetch still running; its onPostExecute calls back into this
            // method.
            if(item == null) {
                // Not retrieved yet
                Log.debug(getClass(), "playVideoIfNeeded(): Hasn't been retrieved yet");
                return;
            } else {
                if(item.hasFailed) {
                    Log.debug(getClass(), "playVideoIfNeeded(): item.hasFailed");
                    // A failed slot is skipped and the next one requested; if that request is
                    // asynchronous the loop finds null and returns to wait.
                    mNextVideo++; // skip it
                    requestNextVideo(mNextVideo);
                } else {
                    // mNextVideo moves past the chosen slot before playback, so completion, skip
                    // and error handlers all continue from the following one.
                    mCurrentVideo = mNextVideo;
                    mNextVideo++;

                    if (item.isSkipAd) {
                        Log.debug(getClass(), "playVideoIfNeeded(): skipping due to <ad id=\"SKIPAD\">");
                        item.sendSkipAdTracking();
                        // A SKIPAD entry is never played; tracking is sent and the sequence moves
                        // on at once.
                        handleVideoSkipped();
                    } else {
                        // An empty url makes this slot current without starting playback.
                        if (item.url != null && !item.url.isEmpty()) {
                            Log.debug(getClass(), "playVideoIfNeeded(): " + item.url);
                            mDontSendTrackingOnNextResume = false;
                            mStandardVideoView.setVideoURI(Uri.parse(item.url));
                            mStandardVideoView.start();

                            // Viewing analytics are sent only for the main video, not for ads.
                            if(mCMSItem != null && !item.isAd) {
                                AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, this.mCmsItemCategory);
                            }
                        }
                    }

                    return;
                }
            }
        }

        // Reached when every remaining slot has failed or the index is past the end.
        Log.debug(getClass(), "playVideoIfNeeded(): fell through (not good)");
        mListener.onVideoFinished();
    }

    private long retrieveVideoDuration(VideoItem item) {
        long total_seconds = 0;

        if(item.duration != null && !item.duration.isEmpty()) {
            // Parses an "HH:mm:ss" string as a UTC time of day, so "00:01:30" gives 90000 ms and
            // 90 seconds; null, empty or unparsable input gives 0.
            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date durationDate = null;
            try {
                durationDate = formatter.parse(item.duration);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (durationDate != null) {
                total_seconds = durationDate.getTime() / 1000;
            }
        }
        return total_seconds;
    }

    private boolean isPreroll(int slot) {
        return slot < preRolls();
    }

    private String preAdURL(int pre_slot) {
        ConfigJson configJson = Config.getInstance().getConfigJson();
        String url;
        if( Utils.isTablet() ) {
            url = configJson.videoAdserverPathAndroidTablet;
        } else {
            url = configJson.videoAdserverPathAndroid;
        }

        // The last pre-roll slot uses the sponsor postfix and earlier ones the ad postfix; with 2
        // pre-rolls slot 0 gets the ad postfix and slot 1 the sponsor postfix.
        if(pre_slot < preRolls() - 1) {
            url += configJson.videoAdPrerollPostfix;
        } else {
            url += configJson.videoSponsorPrerollPostfix;
        }

        Random rand = new java.util.Random();
        // A %d in the configured path gets a random long, so each request URL differs.
        return url.replace("%d", String.valueOf(rand.nextLong()));
    }

    private String postAdURL(int post_slot) {
        ConfigJson configJson = Config.getInstance().getConfigJson();
        String url;
        if( Utils.isTablet() ) {
            url = configJson.videoAdserverPathAndroidTablet;
        } else {
            url = configJson.videoAdserverPathAndroid;
        }

        // The first post-roll uses the sponsor postfix and later ones the ad postfix.
        if(post_slot == 0) {
            url += configJson.videoSponsorPostrollPostfix;
        } else {
            url += configJson.videoAdPostrollPostfix;
        }

        Random rand = new java.util.Random();
        return url.replace("%d", String.valueOf(rand.nextLong()));
    }

    protected boolean allowSeeking() {
        // Seeking is refused when no slot is current or the current entry is still null.
        if(mCurrentVideo >= 0) {
            VideoItem item = getCurrentVideo();
            if(item != null) {
                return item.allowSeek;
            }
        }
        return false;
    }

    String getMainVideoURL(NewsItemDetails newsItemDetails) {
        String url = "";
        // Wi-Fi picks the HIGH rendition and other connections the LOW one; a missing rendition
        // leaves an empty url.
        if (Utils.hasWifi()) {
            NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.HIGH);
            if (rend != null) {
                url = rend.url;
            }
        } else {
            NewsItemDetails.NewsVideo rend = newsItemDetails.renditionForQuality(NewsItemDetails.VideoQuality.LOW);
            if (rend != null) {
                url = rend.url;
            }
        }
        return url;
    }

    private VideoItem getCurrentVideo() {
        return mCurrentVideo >= 0 ? mVideoItems.get(mCurrentVideo) : null;
    }

    @Override
    public boolean canPause() {
        // The controller methods fall back to paused, zero values when the item uses a YouTube
        // path and no VideoView exists.
        return (mStandardVideoView != null) ? mStandardVideoView.canPause() : false;
    }

    @Override
    public int getBufferPercentage() {
        return (mStandardVideoView != null) ? mStandardVideoView.getBufferPercentage() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return (mStandardVideoView != null) ? mStandardVideoView.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return (mStandardVideoView != null) ? mStandardVideoView.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return (mStandardVideoView != null) ? mStandardVideoView.isPlaying() : false;
    }

    @Override
    public void pause() {
        if (mStandardVideoView != null) {
            mStandardVideoView.pause();
            // Saves the position so onResume can seek back to it.
            mPausePosition = mStandardVideoView.getCurrentPosition();
            mDontSendTrackingOnNextResume = true;
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mStandardVideoView != null) {
            mStandardVideoView.seekTo(pos);
        }
    }

    @Override
    public void start() {
        if (mStandardVideoView != null) {
            mStandardVideoView.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.debug(getClass(), "onPrepared(): " + mp.getVideoWidth() + "x" + mp.getVideoHeight());

        mVideoController.setEnabled(true);
        // The spinner shown while the next slot loads is hidden once the media is ready.
        mLoadingSpinner.setVisibility(View.GONE);
        mVideoController.show(10);

        VideoItem item = getCurrentVideo();
        if (!mDontSendTrackingOnNextResume) {
            // The current item is not null-checked here; prepare only happens after
            // playStandardVideoIfNeeded has set mCurrentVideo.
            item.sendStartTracking();
        } else {

            // Next time this prepared is called will be after a resume
            mDontSendTrackingOnNextResume = false;
        }

        int duration_in_ms = mp.getDuration();

        Message msg = mHandler.obtainMessage(MIDPOINT);
        // A 30000 ms video schedules the first check at 15000 ms; an unknown duration starts
        // checking after 5 seconds, then MessageHandler repeats each second.
        if (duration_in_ms > 0) {
            Log.debug(getClass(), "onPrepared(): sendMessageDelayed after " + (duration_in_ms / 2) + "ms");
            mHandler.sendMessageDelayed(msg, duration_in_ms / 2);
        } else {
            // We don't know how long to wait for the halfway mark, just check periodically instead.

            Log.debug(getClass(), "onPrepared(): sendMessageDelayed after 5000ms");
            mHandler.sendMessageDelayed(msg, 5 * 1000);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.debug(getClass(), "onCompletion()");
        handleVideoCompleted();
    }

    private void handleVideoCompleted() {
        getCurrentVideo().sendCompleteTracking();
        // Drops pending halfway checks so they cannot fire against the next slot.
        mHandler.removeMessages(MIDPOINT);

        if(mNextVideo < totalVideos()) {
            // The controller stays disabled and the spinner visible until the next slot's
            // onPrepared.
            mVideoController.setEnabled(false);
            mLoadingSpinner.setVisibility(View.VISIBLE);
            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
    }

    private void handleVideoSkipped() {
        if(mNextVideo < totalVideos()) {
            mVideoController.setEnabled(false);
            mLoadingSpinner.setVisibility(View.VISIBLE);
            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.debug(getClass(), "onError()");
        AppAnalytics.getInstance().videoPlaybackError(what, extra);
        // The failed flag and tracking go to the current item before moving on.
        getCurrentVideo().sendFailedTracking();
        getCurrentVideo().hasFailed = true;
        mHandler.removeMessages(MIDPOINT);

        if (mNextVideo < totalVideos()) {
            requestNextVideo(mNextVideo);
            playStandardVideoIfNeeded();
        } else {
            mListener.onVideoFinished();
        }
        // Returning true marks the error as handled, so the MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    @Override
    public boolean hasClickthrough() {
        VideoItem i = getCurrentVideo();
        return i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty();
    }

    @Override
    public boolean canSeek() {
        VideoItem i = getCurrentVideo();
        // Seeking through the controller is allowed for any current item that is not an ad.
        return i != null && !i.isAd;
    }

    @Override
    public void clickThrough() {
        VideoItem i = getCurrentVideo();
        if(i != null && i.clickThruURL != null && !i.clickThruURL.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(i.clickThruURL));
            // Opens the ad's click-through link with whatever app handles ACTION_VIEW for it.
            startActivity(intent);
        }
    }

    boolean checkForMidpoint() {
        if (mStandardVideoView != null) {
            int position = mStandardVideoView.getCurrentPosition();
            int duration = mStandardVideoView.getDuration();

            // Returns true once past half the duration for any item, ending the polling, but
            // tracking is sent only for an ad that has not sent it yet.
            if (duration > 0 && position > duration / 2) {
                VideoItem i = getCurrentVideo();
                if (i != null && i.isAd && !i.midpointSent) {
                    i.sendMidpointTracking();
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDestroyView() {

        if (mYouTubeVideoView != null) {
            // The WebView is paused, detached from its parent and destroyed before the fragment's
            // views go.
            mYouTubeVideoView.onPause();

            ViewGroup parentViewGroup = (ViewGroup)mYouTubeVideoView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(mYouTubeVideoView);
            }

            mYouTubeVideoView.destroy();
            mYouTubeVideoView = null;
        }
        super.onDestroyView();
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Keeps navigations inside this WebView instead of handing them to another app.
            view.loadUrl(url);
            return true;
        }
    }

    private void playYouTubeVideoIfNeeded(String id) {
        Log.debug(getClass(), "playYouTubeVideoIfNeeded()");

        ConfigJson config = Config.getInstance().getConfigJson();

        int height = GameUtils.PxToDp(GameUtils.getScreenDimensions().x);

        // The first %d in the embed template becomes "100%", every later %d the screen's x
        // dimension converted to dp, and %@ the video id.
        String html = config.youTubeEmbedHtml.replaceFirst("%d", "100%");
        html = html.replace("%d", "" + height);
        html = html.replace("%@", id);

        String mimeType = "text/html";
        String encoding = "UTF-8";

        mYouTubeVideoView.setWebChromeClient(new WebChromeClient() {  });
        mYouTubeVideoView.setWebViewClient(new MyWebViewClient());
        mYouTubeVideoView.getSettings().setJavaScriptEnabled(true);

        // Plugin state is only set for versions older than API 18
        if( Build.VERSION.SDK_INT < 18 ) {
            mYouTubeVideoView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        }

        mYouTubeVideoView.getSettings().setUseWideViewPort(true);
        mYouTubeVideoView.getSettings().setLoadWithOverviewMode(true);
        // A transparent background lets the layout behind the WebView show until the embed draws.
        mYouTubeVideoView.setBackgroundColor(0x00000000);
        mYouTubeVideoView.loadDataWithBaseURL(null, html, mimeType, encoding, null);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player keeps its own state, so cueing again is skipped; an empty mURL leaves
        // the player idle.
        if (!wasRestored && mURL != null && !mURL.isEmpty()) {
            mPlayer = player;
            mPlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
            mPlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION | YouTubePlayer.FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE);
            mPlayer.setFullscreen(true);
            mPlayer.setPlayerStateChangeListener(this);
            // cueVideo only loads the video; playback starts in onLoaded.
            mPlayer.cueVideo(mURL);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error) {
        Log.debug(getClass(), "YouTube initialisation failed");
        mPlayer = null;
        // A recoverable error shows the YouTube dialog with request code 1; any other error is
        // reported and the activity closes.
        if (error.isUserRecoverableError() && (getActivity() != null)) {
            error.getErrorDialog(getActivity(), 1).show();
        } else {
            AppAnalytics.getInstance().youTubeInitializationFailure(error.ordinal());
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    @Override
    public void onAdStarted() {
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason error) {
        AppAnalytics.getInstance().youTubePlaybackError(error.ordinal());
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onLoaded(String videoId) {
        // Starts playback as soon as the cued video loads, then records the view.
        mPlayer.play();

        if (mCMSItem != null) {
            AppAnalytics.getInstance().videoViewedByFilter(mCMSItem.id, this.mCmsItemCategory);
        }
    }

    @Override
    public void onLoading() {
    }

    @Override
    public void onVideoEnded() {
        // The end of a YouTube video closes the whole activity.
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onVideoStarted() {
    }
}
