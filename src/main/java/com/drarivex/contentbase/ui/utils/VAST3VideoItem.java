/*
 * Holds one parsed video, either main content or a VAST ad, as public fields that a parser fills,
 * and fires its tracking URLs when playback reaches an event. Each send method picks one or more
 * URL lists and hands every entry to sendTrackURL. That method fills the VAST macros, checks that
 * the text parses as a URL and passes it to a new SendTrackingTask. The quartile and midpoint
 * flags and currentError are shared state: the flags record that an event was sent, and
 * currentError supplies the code written into the failure URLs. The [CONTENTPLAYHEAD] macro
 * resolves to a time only after setContentPlayHead has been given a player that reports its
 * position.
 */
package com.drarivex.contentbase.ui.utils;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 
 * The VideoItem represents a regular or advertising video that could be played using MediaPlayer.
 * 
 */
public class VAST3VideoItem {
	
	/**
	 * Kind of video this item is; new items default to STANDARD.
	 */
	public enum VideoType {
		PREROLL_AD,
		POSTROLL_AD,
		INTERSTITIAL_AD,
		STANDARD,
		UNSPECIFIED_AD
	}

	/* VAST error codes 		*/
	
	/** Vast response contains no VAST elemenet */
	public static final int XML_PARSING_ERROR = 100;
	
	/** XML failed schema validation */
	public static final int VAST_SCHEMA_VALIDATION_ERROR = 101;
	
	/** Vast version of response not supported */
	public static final int VAST_VERSION_NOT_SUPPORTED = 102;	
	
	/** Trafficking Error	Empty ad response */
	public static final int UNEXPECTED_AD_TYPE = 200;
	
	/** Media does not have a Linear Creative Element */
	public static final int UNEXPECTED_LINEARITY = 201;
	
	/** Unexpected Duration, unsupported skip intervals	Corrupt media file 	*/
	public static final int UNEXPECTED_DURATION = 202;
	
	/** Unsupported dimensions */
	public static final int UNEXPECTED_SIZE = 203;
	
	/** Linear creative element no found	Media not found  */
	public static final int LINEAR_ERROR = 400;
	
	/** Creative asset not found	File not found */
	public static final int FILE_NOT_FOUND = 401;
	
	/** Timeout loading asset	Timeout on load */
	public static final int MEDIAFILE_TIMEOUT = 402;
	
	/** Media file not supported	Media not supported */
	public static final int MEDIAFILE_NO_SUPPORTED = 403;
	
	/** Problem displaying media file	Corrupt or improperly formatted file */
	public static final int MEDIAFILE_PROBLEM_DISPLAYING = 405;
	
	/** General server error	sends this error and halts playback */
	public static final int UNDEFINED_ERROR = 900;
	
	/**
	 * Supplies the playback position in milliseconds for the [CONTENTPLAYHEAD] macro; returning -1
	 * makes the macro read unknown.
	 */
	public static interface ContentPlayHead {
		public abstract int getCurrentVideoPosition();
	}
	
	public ContentPlayHead mFrag;
	
	public String duration;
	public String url;
	public boolean isAd = false;
	public boolean allowSeek = true;
	public boolean hasFailed = false;
	
	public String adTitle;
	public String skipOffset;
	public String clickThruURL;
	public String clickTrackingURL;
	
	public List<String> trackStartURLs = new ArrayList<String>();
	public List<String> trackMidpointURLs = new ArrayList<String>();
	public boolean midpointSent = false;
	
	public boolean firstQuartileSent = false;
	public boolean thirdQuartileSent = false;
	
	public List<String> trackCompleteURLs = new ArrayList<String>();
	public List<String> trackFullScreenURLs = new ArrayList<String>();
	public List<String> trackFailedURLs = new ArrayList<String>();	
	public List<String> impressions = new ArrayList<String>();	
	public List<String> trackFirstQuartileURLs = new ArrayList<String>();
	public List<String> trackThirdQuartileURLs = new ArrayList<String>();
	
	public List<String> trackResumeURLs = new ArrayList<String>();
	public List<String> trackMuteURLs = new ArrayList<String>();
	public List<String> trackUnmuteURLs = new ArrayList<String>();	
	public List<String> trackPauseURLs = new ArrayList<String>();
	public List<String> trackCloseURLs = new ArrayList<String>();
	public List<String> trackSkipURLs = new ArrayList<String>();
	public List<String> trackCreativeViewURLs = new ArrayList<String>();
	public List<String> trackRewindURLs = new ArrayList<String>();
	public List<String> trackExitFullscreenURLs = new ArrayList<String>();
	public List<String> trackExpandURLs = new ArrayList<String>();
	public List<String> trackCollapseURLs = new ArrayList<String>();
	public List<String> trackCloseLinearURLs = new ArrayList<String>();
	public List<String> trackProgressURLs = new ArrayList<String>();
	public List<String> trackAcceptInvitationLinearURLs = new ArrayList<String>();
	
	public VideoType videoType = VideoType.STANDARD;
	/**
	 * Last VAST error code for this item, with -1 meaning none. sendFailedTracking writes in any
	 * value of 100 or more and uses UNDEFINED_ERROR (900) for anything below that.
	 */
	public int currentError = -1;
	
	public void setContentPlayHead (ContentPlayHead frag) {
		mFrag = frag;
	}
	
	/**
	 * Reports the impression to app analytics first, as a main video keyed by url or as an ad. It
	 * then fires the start, impression and fullscreen lists, in that order.
	 */
	public void sendStartTracking() {
		if( !isAd ) {
			AppAnalytics.getInstance().mainVideoImpression( url );
		}
		else {
			AppAnalytics.getInstance().advertVideoImpression();
		}
		
		Log.debug(VAST3VideoItem.class, " sending 'start' tracking URLs");
		sendTrackingURLs(trackStartURLs);
		sendTrackingURLs( impressions );
		sendTrackingURLs(trackFullScreenURLs);		
	}
	
	public void sendMidpointTracking() {
		// The flag only records the event; no send method checks it, so a second call sends the
		// midpoint URLs again.
		midpointSent = true;
		Log.debug(VAST3VideoItem.class, " sending 'midpoint' tracking URLs");
		sendTrackingURLs(trackMidpointURLs);
	}
	
	public void sendFirstQuartileTracking() {
		firstQuartileSent = true;
		Log.debug(VAST3VideoItem.class, " sending 'firstQuartile' tracking URLs");
		sendTrackingURLs(trackFirstQuartileURLs);
	}
	
	public void sendThirdQuartileTracking() {
		thirdQuartileSent = true;
		Log.debug(VAST3VideoItem.class, " sending 'thirdQuartile' tracking URLs");
		sendTrackingURLs(trackThirdQuartileURLs);
	}
	
	public void sendCompleteTracking() {
		Log.debug(VAST3VideoItem.class, " sending 'complete' tracking URLs");
		sendTrackingURLs(trackCompleteURLs);
	}
	
	public void sendClickTracking() {
		Log.debug(VAST3VideoItem.class, " sending 'clickThrough' tracking URLs");
		// This sends a single URL rather than a list, so clickTrackingURL must be non-null here,
		// because sendTrackURL calls contains on it straight away.
		sendTrackURL(clickTrackingURL);
	}
	
	public void sendFailedTracking() {
		// The macro is replaced inside the list itself, so after the first call the list holds
		// concrete codes, and a later call with a different currentError resends the earlier
		// codes. Example: currentError 402 turns [ERRORCODE] into 402, while the default -1 turns
		// it into 900.
		for (int i=0; i < trackFailedURLs.size(); i++) {
			if ( currentError >= 100 ) {
				trackFailedURLs.set(i, trackFailedURLs.get(i).replace("[ERRORCODE]", 
					String.valueOf(currentError) ));
			}
			else {
				trackFailedURLs.set(i, trackFailedURLs.get(i).replace("[ERRORCODE]", 
					String.valueOf(VAST3VideoItem.UNDEFINED_ERROR) ));
			}
		}
		Log.debug(VAST3VideoItem.class, " sending 'error' tracking URLs");
		sendTrackingURLs(trackFailedURLs);
	}
	
	public void sendResumeTracking() {
		Log.debug(VAST3VideoItem.class, " sending 'resume' tracking URLs");
		sendTrackingURLs( trackResumeURLs );
	}
	
	public void sendPauseTracking() {
		Log.debug(VAST3VideoItem.class, " sending 'pause' tracking URLs");
		sendTrackingURLs( trackPauseURLs );
	}
	
	public void sendCloseTracking() {
		Log.debug(VAST3VideoItem.class, " sending 'close' tracking URLs");
		sendTrackingURLs( trackCloseURLs );
		// A single close fires both the close list and the closeLinear list.
		sendTrackingURLs( trackCloseLinearURLs );
	}
	
	private void sendTrackingURLs(List<String> list_of_urls) {
		// Entries are sent in list order and must be non-null.
		for (String uri : list_of_urls) {
			sendTrackURL(uri);
		}
	}

	private void sendTrackURL(String uri) {
		// A new generator is created for each URL, so each macro draw is independent.
		Random rnd = new Random();
		
		// replace the VAST macros
		if (uri.contains("[CACHEBUSTING]")) {
			// nextFloat lies in [0,1), so the value runs from 10000000 up to roughly 100000000;
			// for example, 0.5 gives 10000000 + 45000000 = 55000000.
			uri = uri.replace("[CACHEBUSTING]", String.valueOf((int)(10000000 + rnd.nextFloat() * 90000000)));
		}
		if (uri.contains("[timestamp]")) {
			// The [timestamp] macro gets a random number from the same range, not a clock reading.
			uri = uri.replace("[timestamp]", String.valueOf((int)(10000000 + rnd.nextFloat() * 90000000)));
		}		 
		// using this macro requires an instance of ContentPlayHead interface implemented
		if (uri.contains("[CONTENTPLAYHEAD]")) {
			String replace = "unknown";
			// With no play head set, or when it reports -1, the macro becomes the literal text
			// unknown.
			if (mFrag != null && mFrag.getCurrentVideoPosition() != -1) {
				int tsMillis = mFrag.getCurrentVideoPosition();
				// Formats milliseconds as HH:MM:SS.mmm. For example, 3723456 ms gives
				// 01:02:03.456: 1 hour, 62 % 60 = 2 minutes, 3723 % 60 = 3 seconds and 3723456 %
				// 1000 = 456 ms.
				replace = String.format( "%02d:%02d:%02d.%03d", 
						TimeUnit.MILLISECONDS.toHours(tsMillis), 
						TimeUnit.MILLISECONDS.toMinutes(tsMillis) % TimeUnit.HOURS.toMinutes(1),
						TimeUnit.MILLISECONDS.toSeconds(tsMillis) % TimeUnit.MINUTES.toSeconds(1),
						TimeUnit.MILLISECONDS.toMillis(tsMillis) % TimeUnit.MILLISECONDS.toMillis(1000) );
			}
			uri = uri.replace("[CONTENTPLAYHEAD]", replace);
		}
		
		URL aUrl = null;
		try {
			aUrl = new URL(uri);
		} catch (MalformedURLException e) {
			// An unparseable URL is only logged and dropped; it never reaches SendTrackingTask.
			Log.debug(VAST3VideoItem.class, " Malformed tracking URL, could not parse: '" + uri + "'");
		}
		if (aUrl != null) {
			new SendTrackingTask().execute(  aUrl );
		}
	}
}
