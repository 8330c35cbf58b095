/*
 * Hosts an ad page in a WebView inside a FrameLayout and connects that page to the app. The page
 * talks to native code in two ways: through special link schemes, caught in
 * shouldOverrideUrlLoading, and through the "AndroidNative" JavaScript object. Native code answers
 * by loading javascript: URLs that call apiResponse or apiError with the request's UUID. Server
 * calls go out as OAuth requests, and their results come back through mHandler into
 * doResponseReceived or doError. onFinishInflate must run before showAdsync, because it finds
 * mWebView and the buttons. After onAdsyncDestroy the WebView is null.
 */
package com.drarivex.game.shared.playalong.adsync;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.alerts.AlertsPopup;
import com.drarivex.game.shared.engine.requests.JSONObjectHandler;
import com.drarivex.game.shared.engine.requests.ResponseListener;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.MyRawJSONObjectParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.activities.SponsoredAnalyticsActivity;
import com.drarivex.shared.ui.utils.JavaScriptApiInternalUri;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGameAdsync extends FrameLayout implements ResponseListener, EventListener, PlayalongGameController.AdsyncCallbackInterface {
	/**
	 * Host callbacks for closing, starting activities and reaching the parent activity; may be
	 * null, and each call here checks it first.
	 */
	private GameAdsyncListener mListener;
	private WebView mWebView;
	private FrameLayout mCloseTipMessage;
	private OrientationEventListener mOrientationListener;
	/**
	 * Last orientation bucket reported to the page. It starts as ORIENTATION_UNKNOWN, so the first
	 * valid sensor reading always sends a notification, and later readings notify only when the
	 * bucket changes.
	 */
	private Orientation mPreviousOrientation = Orientation.ORIENTATION_UNKNOWN;
	private Button mCloseButton;
	private Button mCloseButtonCatchArea;
	private TextView mTextRotateTip;
	private TextView mTextDebug;
	/**
	 * URL of the ad on show, or "" while hidden or destroyed. It is reloaded on close in
	 * fullscreen mode, and its host decides whether clicked links stay in the WebView.
	 */
	private String mUrl;
	/**
	 * When false, setCloseVisibility keeps the close button GONE whatever is asked;
	 * fullscreenWebView forces it to true.
	 */
	private boolean mCloseable;
	/**
	 * Set by a fullscreen request when the ad is not in its own activity. The close button then
	 * leaves fullscreen and reloads the ad instead of closing it. showCloseIfNeeded clears it.
	 */
	private boolean mReloadOnClose;
	private boolean mOwnActivity;
	/**
	 * UUID of the pending fullscreen request, answered from the global layout listener once the
	 * action bar is hidden.
	 */
	private String mFullScreenRequestUuid;
	/**
	 * Makes the global layout listener answer a fullscreen request just once, after the relayout
	 * that hides the action bar.
	 */
	private boolean mWaitingForFullscreenRelayout = false;
	/**
	 * Response handler for every OAuth request started here; this view is its listener, so results
	 * land in doResponseReceived, doError or doErrorResponse.
	 */
	private JSONObjectHandler mHandler;
	/**
	 * Base for relative API paths; mHost is used instead when the path starts with "/".
	 */
	private String mServerApiPath;
	private String mShareRequestUuid;
	private CommonGameListener mGameListener = null;
	private String mHost;

	private static final String JS_TRUE = "true";
	private static final String JS_FALSE = "false";

	/**
	 * The first %s is the payload and the second the UUID. The payload sits inside single quotes,
	 * so callers escape anything beyond a fixed literal.
	 */
	private static final String API_RESPONSE = "javascript:apiResponse('%s','%s', '200')";
	private static final String API_ERROR = "javascript:apiError('%s','%s', '500')";

	private static final String SCHEME_VOTING = "voting://";
	private static final String CMD_UNLOCK_VOTES = "unlock";
	/**
	 * For example, true gives {"unlocked":true}.
	 */
	private static final String VOTE_UNLOCKED_RESPONSE = "{\"unlocked\":%s}";
	private static final String SCHEME_ADSYNC = "adsync://";
	private static final String CMD_CLOSE = "//close";
	private static final String USER_PRESSED_CLOSE_NOTIFICATION = "javascript:userPressedClose()";
	private static final String VIEW_ROTATED_PORTRAIT_NOTIFICATION = "javascript:deviceOrientationPortrait()";
	private static final String VIEW_ROTATED_LEFT_NOTIFICATION = "javascript:deviceOrientationLandscapeLeft()";
	private static final String VIEW_ROTATED_RIGHT_NOTIFICATION = "javascript:deviceOrientationLandscapeRight()";
	private static final String CMD_ROTATE = "rotate";
	private static final String PARAM_ROTATE_ANGLE = "angle";
	private static final String CMD_FULLSCREEN = "requestfullscreen";

	private static final String CMD_SHARE = "share";
	private static final String PARAM_SHARE_TEXT = "text";
	private static final String PARAM_SHARE_IMAGE = "image";

	private static final String CMD_INFOMSG = "infomsg";
	private static final String PARAM_INFO_MSG = "msg";

	/**
	 * Buckets of the device angle, reported to the page as one of three JavaScript notifications.
	 */
	public enum Orientation {
        LANDSCAPE_LEFT,
        LANDSCAPE_RIGHT,
        PORTRAIT,
		ORIENTATION_UNKNOWN
    }

	/**
	 * Called on the main thread once rotateWebView has applied the rotation and requested layout.
	 */
	public interface RotateViewCallback {
		public void onRotateCompleted();
	}

	/**
	 * Cast to Activity and SponsoredAnalyticsActivity in several methods, so this view must be
	 * created with such an activity as its context.
	 */
	private final Context mContext;
	
	public FragmentGameAdsync(Context context) {
		this(context, null, 0);
	}

	public FragmentGameAdsync(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The URL and UUID fields start as "" so that comparisons and string formatting never meet
	 * null before showAdsync.
	 */
	public FragmentGameAdsync(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mUrl = "";
		mFullScreenRequestUuid = "";
		mShareRequestUuid = "";
	}

	public void setCommonGameListener(CommonGameListener l) { mGameListener = l; }

	/**
	 * Finds the child views and sets up the orientation listener, the WebView, its URL routing and
	 * the JavaScript bridge, then hides the view until showAdsync is called.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The layout editor has no config singletons or activity to cast, so setup stops there.
		if (isInEditMode()) {
			return;
		}

		mServerApiPath = SharedConfig.getInstance().getSharedConfigJson().getServerApiPathUrl();
		mHost = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname();

		mHandler = new JSONObjectHandler();
		mHandler.setListener(this);

		mCloseButton = (Button) findViewById(R.id.btn_adsync_action_close);
		mCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// In fullscreen mode the close button shows the bars again and tells the page the
				// user pressed close. It then reloads the same ad instead of asking the host to
				// close it.
				if (mReloadOnClose) {
					setCloseVisibility(View.GONE);
					restoreFurniture();
					setWebViewUrlFromUiThread(USER_PRESSED_CLOSE_NOTIFICATION);
					mWebView.loadUrl(mUrl);
				} else if (mCloseable && mListener != null) {
					mListener.closeAdsyncPressed();
				}
			}
		});

		// Tapping this area, made visible only by a fullscreen request, toggles the close button
		// and dismisses the tip.
		mCloseButtonCatchArea = (Button) findViewById(R.id.layout_close_area_catcher);
		mCloseButtonCatchArea.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hide tip msg
				setCloseTipVisibility(View.GONE);
				// Close btn
				if (mCloseButton.getVisibility() == View.GONE) {
					setCloseVisibility(View.VISIBLE);
				} else {
					setCloseVisibility(View.GONE);
				}
			}
		});
		mCloseButtonCatchArea.setVisibility(View.GONE);

		mCloseTipMessage = (FrameLayout) findViewById(R.id.layout_rotate_msg);
		mCloseTipMessage.setVisibility(View.GONE);
		mTextRotateTip = (TextView) findViewById(R.id.text_rotate_msg);
		// Tablets get the landscape hint text and phones the portrait one.
		if (Utils.isTablet()) {
			mTextRotateTip.setText(StringsConfig.getInstance().getJson().adsyncMessageLandscape);
		} else {
			mTextRotateTip.setText(StringsConfig.getInstance().getJson().adsyncMessagePortrait);
		}

		mTextDebug = (TextView) findViewById(R.id.text_debug);

		// Sorts sensor angles into buckets: 225–314 is landscape left, 315–359 and 0–44 are
		// portrait, and 45–134 is landscape right. The remaining 135–224 also counts as portrait.
		// For example, 270 gives LANDSCAPE_LEFT and 180 gives PORTRAIT.
		mOrientationListener = new OrientationEventListener (mContext, SensorManager.SENSOR_DELAY_NORMAL) {
			@Override
			public void onOrientationChanged(int orientation) {
				// The platform reports ORIENTATION_UNKNOWN when the device lies close to flat, and
				// such readings are ignored.
				if (orientation == ORIENTATION_UNKNOWN) return;
				boolean notify = false;
				if (orientation >= 225 && orientation < 315) {
					// Landscape Left
					if (mPreviousOrientation != Orientation.LANDSCAPE_LEFT) {
						mPreviousOrientation = Orientation.LANDSCAPE_LEFT;
						notify = true;
					}
				} else if (orientation >= 315 || orientation < 45) {
					// Portrait
					if (mPreviousOrientation != Orientation.PORTRAIT) {
						mPreviousOrientation = Orientation.PORTRAIT;
						notify = true;
					}
				} else if (orientation >= 45 && orientation < 135) {
					// Landscape Right
					if (mPreviousOrientation != Orientation.LANDSCAPE_RIGHT) {
						mPreviousOrientation = Orientation.LANDSCAPE_RIGHT;
						notify = true;
					}
				} else {
					// Otherwise portrait
					if (mPreviousOrientation != Orientation.PORTRAIT) {
						mPreviousOrientation = Orientation.PORTRAIT;
						notify = true;
					}
				}
				if (notify) {
					// mPreviousOrientation is never UNKNOWN here, so the empty default of
					// makeScreenRotatedNotification is not reached from this path.
					String resp = makeScreenRotatedNotification(mPreviousOrientation);
					setWebViewUrlFromUiThread(resp);
				}
			}
		};
		// Devices without a usable sensor never enable the listener, so the page gets no rotation
		// notifications.
		if (mOrientationListener.canDetectOrientation()) {
			mOrientationListener.enable();
		} else {
			mOrientationListener.disable();
		}

		mWebView = (WebView) findViewById(R.id.adsync_webview);
		// A transparent background lets the layout behind show through until the ad paints.
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Remote WebView debugging is turned on only when the app is built debuggable.
			WebView.setWebContentsDebuggingEnabled((mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}

		mWebView.setWebChromeClient(new WebChromeClient() {

		});


		WebSettings websettings = mWebView.getSettings();
		// Ad pages rely on JavaScript for the AndroidNative bridge, and on DOM storage and
		// database support.
		websettings.setJavaScriptEnabled(true);
		websettings.setDomStorageEnabled(true);
		websettings.setDatabaseEnabled(true);
		websettings.setGeolocationEnabled(true);
		websettings.setPluginState(WebSettings.PluginState.ON);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// let media play without a user gesture
			websettings.setMediaPlaybackRequiresUserGesture(false);
		}

		// Routes every navigation by prefix. It always returns true, so the WebView only loads a
		// page itself in the same-host branch at the end.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("inthttp")) {
					final String urlToLoadInWebview = url.replace("inthttp", "http");
					Intent i = new Intent(mContext, Html5Activity.class);
					i.putExtra("HTML5_URL", urlToLoadInWebview);
					if (mListener != null) {
						mListener.requestStartActivity(i);
					}
				} else if (url.startsWith("exthttp")) {
					// An "exthttp" prefix opens the rewritten http or https link in an external
					// viewer.
					final String urlToLoadInBrowser = url.replace("exthttp", "http");
					if (mListener != null) {
						mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToLoadInBrowser)));
					}
				} else if (url.startsWith("mailto:")) {
					Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					if (mListener != null) {
						// Mail links open a chooser so the user picks the mail app.
						mListener.requestStartActivity(Intent.createChooser(emailIntent, StringsConfig.getInstance().getJson().stringSendEmail));
					}
				} else if (url.startsWith("apiget://")) {
					String urlToGet = url.replace("apiget://", "");
					urlToGet = urlToGet.replace("userid", GameUtils.getDrarivexUserId());
					getOAuthedUrl(urlToGet);
				} else if (url.startsWith("https://play.google.com/store/apps/details?")) {
					final String appPackage = url.replace("https://play.google.com/store/apps/","");
					if (mListener != null) {
						mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + appPackage)));
					}
				} else if (url.startsWith("http://play.google.com/store/apps/details?")) {
					final String appPackage = url.replace("http://play.google.com/store/apps/","");
					if (mListener != null) {
						mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + appPackage)));
					}
				} else if (url.startsWith("market://")) {
					if (mListener != null) {
						mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				} else if (url.toLowerCase().startsWith(SCHEME_ADSYNC)) {
					if (url.toLowerCase().contains(CMD_CLOSE) && mListener != null) {
						mListener.receivedCloseAdsyncResponse();
					}
				} else {

					// Any other link is logged with the ad URL before it is routed.
					Map<String, String> params = AppAnalytics.getInstance().buildParams("advertURL", mUrl);
					params.put("linkClicked", url);
					AppAnalytics.getInstance().onLogEvent("AdSync: Ad Link Clicked", params);

					// Only the ad's own site stays in this view, where its pages reach AndroidNative;
					// a link to another site opens in the browser.
					if (TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) {
						view.loadUrl(url);
					} else if (mListener != null) {
						mListener.requestStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Start, finish and error of each page load are logged with the URL.
				Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
				AppAnalytics.getInstance().onLogEvent("AdSync: Ad requested", params);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", url);
				AppAnalytics.getInstance().onLogEvent("AdSync: Ad finished load", params);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Map<String, String> params = AppAnalytics.getInstance().buildParams("URL", failingUrl);
				params.put("error", description);
				AppAnalytics.getInstance().onLogEvent("AdSync: Ad failed load", params);
				if (mListener != null) {
					// The host learns of the failed load after the error is logged.
					mListener.receivedPageErrorResponse(errorCode, description, failingUrl);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

		});

		// Pages call AndroidNative.postApiData(url, data) to reach JavaScriptHandler.
		mWebView.addJavascriptInterface(new JavaScriptHandler(this), "AndroidNative");

		ViewTreeObserver vto = mWebView.getViewTreeObserver();
		// Global layout fires many times. It acts only while a fullscreen request is pending and
		// the action bar has already been hidden, then clears the flag and answers the stored UUID
		// 500 ms later.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ActionBar actionbar = ((SponsoredAnalyticsActivity)mContext).getSupportActionBar();
				if (mWaitingForFullscreenRelayout && actionbar != null && !actionbar.isShowing()) {
					mWaitingForFullscreenRelayout = false;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							String resp = makeApiResponse("{}", mFullScreenRequestUuid);
							setWebViewUrlFromUiThread(resp);
						}
					}, 500);
				}
			}
		});

		// The view starts hidden and with an empty URL.
		hideAdsync();
	}

	public void setListener(GameAdsyncListener l) {
		mListener = l;
	}
	
	/**
	 * The position codes "tl", "tr", "bl" and "br" pin the close button to a corner; any other
	 * code keeps its current gravity. The button starts hidden until showCloseIfNeeded or the
	 * catch area shows it. An empty or null closeText uses the configured default label.
	 */
	void setPopupDetails(String url, boolean closeable, String position, String closeText) {
		mCloseable = closeable;
		mUrl = url;
		mCloseButton.setVisibility(View.GONE);
		if (closeText == null || closeText.isEmpty()) {
			mCloseButton.setText(StringsConfig.getInstance().getJson().adsyncCloseButton);
		} else {
			mCloseButton.setText(closeText);
		}
		LayoutParams p = (LayoutParams) mCloseButton.getLayoutParams();
		switch (position) {
			case "tl":
				p.gravity = Gravity.TOP | Gravity.START;
				break;
			case "tr":
				p.gravity = Gravity.TOP | Gravity.END;
				break;
			case "bl":
				p.gravity = Gravity.BOTTOM | Gravity.START;
				break;
			case "br":
				p.gravity = Gravity.BOTTOM | Gravity.END;
				break;
			default:
				// Do nothing here
		}
		mCloseButton.setLayoutParams(p);

		mWebView.loadUrl(url);
	}

	/**
	 * True when nothing is loaded or a different URL is asked for; after hideAdsync every
	 * non-empty URL counts as new.
	 */
	public boolean isNewUrl(String url) {
		return ((mUrl == null) || !mUrl.equals(url));
	}

	/**
	 * Only acts while visible. A closeable ad leaves fullscreen reload mode and shows its button,
	 * while a non-closeable one is hidden. In both cases the bars are shown again.
	 */
	public void showCloseIfNeeded() {
		if (isPoppedUp()) {
			if (mCloseable) {
				mReloadOnClose = false;
				setCloseVisibility(VISIBLE);
			} else {
				// not closed, hide whole thing
				hideAdsync();
			}
			// make sure furniture is not hidden in case it was not before
			restoreFurniture();
		}
	}

	public void showAdsync(String url, boolean closeable, String position, String closeText, boolean ownActivity) {
		mOwnActivity = ownActivity;
		// Blanking first clears the previous ad's page before the new URL loads.
		mWebView.loadUrl("about:blank");
		setPopupDetails(url, closeable, position, closeText);
		setVisibility(View.VISIBLE);
	}

	public void showAdsync(String url, boolean closeable, String position, String closeText) {
		showAdsync(url, closeable, position, closeText, false);
	}

	/**
	 * Clearing mUrl makes isNewUrl true for the next request.
	 */
	public void hideAdsync() {
		setVisibility(View.GONE);
		mUrl = "";
	}

	public String getUrl() {
		return mUrl;
	}

	boolean isPoppedUp() {
		return getVisibility() == View.VISIBLE;
	}

	/**
	 * Keeps the rule that a non-closeable ad never shows its close button.
	 */
	private void setCloseVisibility(int visibility) {
		if (mCloseable) {
			mCloseButton.setVisibility(visibility);
		} else {
			mCloseButton.setVisibility(View.GONE);
		}
	}

	private void setCloseTipVisibility(int visibility) {
		if (visibility == View.VISIBLE) {
			mCloseTipMessage.setVisibility(visibility);
		} else {
			mCloseTipMessage.setVisibility(visibility);
		}
	}

	/**
	 * Starts an OAuth GET for the page. If the path holds the configured separator, the text
	 * before it is the path and the text after it is the UUID used to answer the page. For
	 * example, "a/b" + separator + "u1" requests "a/b" answered to "u1". A leading "/" resolves
	 * against mHost and anything else against mServerApiPath.
	 */
	private void getOAuthedUrl(String url) {
		// callback passed to server request
		OAuthServerRequestTask<JSONObject> get = new OAuthServerRequestTask<>(mHandler);

		// see if there's a UUID
		String uuid = "";
		String separator = SharedConfig.getInstance().getSharedConfigJson().htmlJsUuidSeparator;
		if (url.contains(separator)) {
			// get UUID and strip separator and UUID
			String[] splitUrl = url.split(separator);
			url = splitUrl[0];
			uuid = splitUrl[1];
		}

		String baseUrl;
		if (url.startsWith("/")) {
			baseUrl = mHost;
		} else {
			baseUrl = mServerApiPath;
		}
		OAuthServerRequest<JSONObject> getRequest = new OAuthServerRequest<>(baseUrl + url,
				Http.CacheMode.FORCE_DONT_USE,
				OAuthController.getInstance().Consumer(),
				new MyRawJSONObjectParser(),
				mHandler);
		getRequest.setUUID(uuid);
		get.execute(getRequest);
		// On the main thread the method returns right after starting the task. On other threads,
		// such as the JavaScript bridge thread, it waits for the task to finish.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// the response arrives through mHandler, so do not block the main thread
			return;
		}
		try {
			get.get();
		} catch (Exception e) {
			Log.debug(getClass(), e.getLocalizedMessage());
			AppAnalytics.getInstance().onHandledException(e);
		}
	}

	/**
	 * Works like getOAuthedUrl but as a POST, with "userid" replaced first. A flat JSON object
	 * becomes form pairs, and getString turns numbers and booleans into text. Invalid JSON, an
	 * empty object or null data sends the request without a body. It always waits for the task, so
	 * it blocks the calling thread until the request ends.
	 */
	private void postOAuthedUrl(String url, String jsonPostData) {
		
		// replace userid with users id
		url = url.replace("userid", GameUtils.getDrarivexUserId());

		// callback passed to server request
		OAuthServerRequestTask<JSONObject> get = new OAuthServerRequestTask<>(mHandler);

		// see if there's a UUID
		String uuid = "";
		String separator = SharedConfig.getInstance().getSharedConfigJson().htmlJsUuidSeparator;
		if (url.contains(separator)) {
			// get UUID and strip separator and UUID
			String[] splitUrl = url.split(separator);
			url = splitUrl[0];
			uuid = splitUrl[1];
		}

		String baseUrl;
		if (url.startsWith("/")) {
			baseUrl = mHost;
		} else {
			baseUrl = mServerApiPath;
		}
		OAuthServerRequest<JSONObject> postRequest = new OAuthServerRequest<>(baseUrl + url,
				Http.CacheMode.FORCE_DONT_USE,
				OAuthController.getInstance().Consumer(),
				new MyRawJSONObjectParser(),
				mHandler);
		
		postRequest.setUUID(uuid);
		// data
		if (jsonPostData != null) {
			ArrayList<NameValuePair> postData = new ArrayList<>();
			JSONObject json = null;
			try {
				json = new JSONObject(jsonPostData);
			} catch (JSONException e) {
				// if not valid JSON data, its just empty/null data
			}

			if (json != null) {
				Iterator<?> iter = json.keys();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					try {
						String value = json.getString(key);
						postData.add(new BasicNameValuePair(key, value));
					} catch (JSONException e) {
						// invalid json so just ignore
					}
				}
			}

			if (!postData.isEmpty()) {
				postRequest.setPostData(postData);
			}
		}

		get.execute(postRequest);
		try {
			get.get();
		} catch (Exception e) {
			Log.debug(getClass(), e.getLocalizedMessage());
			AppAnalytics.getInstance().onHandledException(e);
		}
	}

	/**
	 * For example, ("{}", "u1") gives "javascript:apiResponse('{}','u1', '200')".
	 */
	private String makeApiResponse(String response, String uuid) {
		String resp = String.format(API_RESPONSE, response, uuid);
		return resp;
	}

	private String makeVoteUnlockedResponse(boolean unlocked) {
		return String.format(VOTE_UNLOCKED_RESPONSE, unlocked ? JS_TRUE : JS_FALSE);
	}

	/**
	 * Builds the notification for the page. Both landscape cases also hide the close button and
	 * tip, so they are cleared even before the page reacts.
	 */
	private String makeScreenRotatedNotification(Orientation orientation) {
		String s;
		switch (orientation) {
			case PORTRAIT:
				s = String.format(VIEW_ROTATED_PORTRAIT_NOTIFICATION);
				break;

			case LANDSCAPE_LEFT:
				// Hide close button and tip
				setCloseVisibility(View.GONE);
				setCloseTipVisibility(View.GONE);
				s = String.format(VIEW_ROTATED_LEFT_NOTIFICATION);
				break;

			case LANDSCAPE_RIGHT:
				// Hide close button and tip
				setCloseVisibility(View.GONE);
				setCloseTipVisibility(View.GONE);
				s = String.format(VIEW_ROTATED_RIGHT_NOTIFICATION);
				break;

			default:
				// Do nothing here
				s = "";
		}
		return s;
	}

	private String makeRotateViewResponse(String uuid) {
		String resp = makeApiResponse("{}", uuid);
		return resp;
	}

	private String makeInfoMsgResponse(String uuid) {
		String resp = makeApiResponse("{}", uuid);
		return resp;
	}

	/**
	 * The message is escaped because it is placed inside a single-quoted JavaScript string.
	 */
	@Override
	public void doErrorResponse(String response, String uuid) {
		if (mWebView != null) {
			mWebView.loadUrl(String.format(API_ERROR, ParamStringUtils.getEscapedString(response), uuid));
		}
	}

	@Override
	public void doError(String uuid, int statusCode) {
		doErrorResponse("Error", uuid);
	}

	/**
	 * Called through mHandler when an OAuth request succeeds. The full response is always passed
	 * on to the page with its UUID, and a voucher alert may be shown first.
	 */
	@Override
	public void doResponseReceived(JSONObject jsonObject, String uuid) {
		Log.debug(getClass(), "#$# doResponseReceived in GameAdsync!!!");
		// a response with "expires" is shown as a voucher alert
		if (!jsonObject.isNull("expires")) {
			AlertsJson.Alert.AlertData alertData = null;
			try {
				JsonParser<AlertsJson.Alert.AlertData> parser = new JsonParser<>(AlertsJson.Alert.AlertData.class);
				InputStream in = new ByteArrayInputStream(jsonObject.toString().getBytes("UTF-8"));
				alertData = parser.parse(in, "UTF-8", false);
			} catch (Parser.ParseException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if (alertData != null) {
				AlertsJson.Alert alert = new AlertsJson.Alert();
				alert.data = alertData;
				alert.hero = false;
				alert.type = "voucher";
				showAlertPopup(alert);
			}
		}

		if (mWebView != null) {
			String jsonObjectEscaped = ParamStringUtils.getEscapedString(jsonObject.toString());
			mWebView.loadUrl("javascript:apiResponse('" + jsonObjectEscaped + "', '" + uuid + "', '200')");
		}
	}

	/**
	 * Passes a server poll event to the page's handleServerPoll, escaped for the single-quoted
	 * argument.
	 */
	public void doServerUpdate(EventJson jsonObject) {
		if (mWebView != null) {
			String jsonObjectEscaped = ParamStringUtils.getEscapedString(jsonObject.toString());
			mWebView.loadUrl("javascript:handleServerPoll('" + jsonObjectEscaped + "')");
		}
	}

    /**
     * Toggles the alerts popup: a new one is added to the back stack, and an existing one is
     * removed and the back stack popped. Commits are skipped while the activity is finishing and
     * allowed after state saving.
     */
    public void showOrHideAlertsPopup() {
        if (mListener != null) {
            AlertsPopup popup = (AlertsPopup) mListener.parentActivity().getSupportFragmentManager().findFragmentByTag("fragment_alerts");
            FragmentTransaction ft = mListener.parentActivity().getSupportFragmentManager().beginTransaction();

            if (popup == null) {
                popup = new AlertsPopup();
                ft.replace(R.id.alerts_popup_container, popup, "fragment_alerts");
                ft.addToBackStack(null);
                AppAnalytics.getInstance().onLogEvent("Wallet: Alert window open");
            } else {
                ft.remove(popup);

                if (mListener.parentActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    mListener.parentActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }

            if (mListener.parentActivity() != null && !mListener.parentActivity().isFinishing()) {
                ft.commitAllowingStateLoss();
            }
        }
    }

	/**
	 * Always replaces whatever fills the alerts container with a new popup carrying this alert,
	 * using the same tag as showOrHideAlertsPopup so a later toggle can remove it.
	 */
	public void showAlertPopup(AlertsJson.Alert alert) {

		Log.debug(getClass(), "#$# showAlertPopup in GameAdsync!!!");

		if (mListener != null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable("extra_alert", alert);

			mListener.parentActivity().getSupportFragmentManager();
			FragmentTransaction ft = mListener.parentActivity().getSupportFragmentManager().beginTransaction();
			AlertsPopup popup = new AlertsPopup();
			popup.setArguments(bundle);
			ft.replace(R.id.alerts_popup_container, popup, "fragment_alerts");
			ft.addToBackStack(null);

			if (mListener.parentActivity() != null && !mListener.parentActivity().isFinishing()) {
				ft.commitAllowingStateLoss();
			}

			AppAnalytics.getInstance().onLogEvent("Wallet: Window open new voucher");
		}
	}

	public boolean onAdsyncOptionsItemSelected(MenuItem item) {
		return false;
	}

	public void onAdsyncBackPressed() {
		if (webViewCanGoBack()) {
			mWebView.goBack();
		}
	}

	public boolean webViewCanGoBack() {
		return false;
	}

	/**
	 * Shows the bars again, then detaches and destroys the WebView. The null-guarded methods here
	 * then do nothing, and the sensor stops reporting.
	 */
	public void onAdsyncDestroy() {
		restoreFurniture();
		mUrl = "";
		if (mWebView != null) {
			// Remove the WebView from its parent.
			ViewGroup viewGroup = (ViewGroup) mWebView.getParent();
			if (viewGroup != null) {
				viewGroup.removeView(mWebView);
			}

			// Destroy the Webview.
			mWebView.destroy();
			mWebView = null;
		}

		if (mOrientationListener != null) {
			mOrientationListener.disable();
		}
	}

	public void onAdsyncResume() {
		if (mWebView != null){
			mWebView.onResume();
		}
	}

	public void onAdsyncPause() {
		if (mWebView != null){
			mWebView.onPause();
		}
	}

	/**
	 * Only an angle of 90 is handled, and only then is the callback run. Rotation is about the
	 * view's center, so it is shifted by half the size difference and its width and height are
	 * swapped. For example, w=1080 and h=1920 give translationX -420 and translationY 420, with a
	 * layout of 1920 by 1080.
	 */
	private void rotateWebView(int angle, final RotateViewCallback callback) {
		if (angle == 90) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					int h = getHeight();
					int w = getWidth();
					FragmentGameAdsync.this.setRotation(90);
					FragmentGameAdsync.this.setTranslationX((w - h)/2);
					FragmentGameAdsync.this.setTranslationY((h - w)/2);

					ViewGroup.LayoutParams lp = FragmentGameAdsync.this.getLayoutParams();
					lp.height = w;
					lp.width = h;
					FragmentGameAdsync.this.requestLayout();
					if (callback != null) callback.onRotateCompleted();
				}
			});
		}
	}

	/**
	 * Shares the text and image joined by a newline. The share sheet gives no result, so the page
	 * is always told the share completed.
	 */
	private void performShareCommand(String uuid, String text, String image) {
		// Keep the request UUID for the response
		mShareRequestUuid = uuid;

		ShareHelper.share("", text + "\n" + image, (Activity)mContext);

		// Note: Cannot get share feedback from Android share window
		// Always return complete in JS
		String resp = makeApiResponse("{\"completed\":true}", mShareRequestUuid);
		setWebViewUrlFromUiThread(resp);
	}

	/**
	 * Only records the request and changes the UI here; the reply to the page comes from the
	 * global layout listener once the action bar is hidden. The UI work is posted because the
	 * bridge calls this off the main thread.
	 */
	private void fullscreenWebView(boolean fullscreen, String uuid) {
		// need to wait for layout to complete
		// and need to provide a uuid for triggering the correct fullscreen response
		mWaitingForFullscreenRelayout = true;
		mFullScreenRequestUuid = uuid;

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Show closeTip
				setCloseTipVisibility(View.VISIBLE);
				// Close reloads the ad unless it runs in its own activity
				if (!mOwnActivity) {
					mReloadOnClose = true;
				}
				mCloseable = true;
				mCloseButtonCatchArea.setVisibility(View.VISIBLE);
				hideFurniture();
			}
		});
	}

	/**
	 * WebView calls must run on the main thread. Off it, the load is posted and runs later, so it
	 * is not ordered before code that follows the call on the current thread. Load failures are
	 * logged, not thrown.
	 */
	private void setWebViewUrlFromUiThread(final String url) {
		// the webview may only be used from the main thread,
		// so if we are not on it, post the load to the main looper

		if (Looper.myLooper() == Looper.getMainLooper()) {
			try {
				mWebView.loadUrl(url);
			} catch (Exception e) {
				Log.error(getClass(), "mWebView.loadUrl(): " + e.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(e);
			}
		} else {
			// run at next opportunity on the main thread
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					try {
						mWebView.loadUrl(url);
					} catch (Exception e) {
						Log.error(getClass(), "mWebView.loadUrl(): " + e.getLocalizedMessage());
						AppAnalytics.getInstance().onHandledException(e);
					}
				}
			});
		}
	}

	/**
	 * Hides the action bar and makes the window fullscreen, clearing the opposite flag so the two
	 * never conflict, and tells the game listener.
	 */
	private void hideFurniture() {
		ActionBar actionbar = ((SponsoredAnalyticsActivity)mContext).getSupportActionBar();
		if (actionbar != null) { actionbar.hide(); }
		((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		((Activity)mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (mGameListener != null) mGameListener.setAdsyncFullscreen(true);
	}

	/**
	 * Undoes hideFurniture in the reverse way and tells the game listener that fullscreen has
	 * ended.
	 */
	private void restoreFurniture() {
		ActionBar actionbar = ((SponsoredAnalyticsActivity)mContext).getSupportActionBar();
		if (actionbar != null) { actionbar.show(); }
		((Activity)mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		((Activity)mContext).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		if (mGameListener != null) mGameListener.setAdsyncFullscreen(false);
	}

	// Implementing PlayalongGameController.AdsyncCallbackInterface

	@Override
	public void setWebViewUrl(String url) { setWebViewUrlFromUiThread(url); }

	public class JavaScriptHandler {
		final FragmentGameAdsync mParent;

		public JavaScriptHandler(FragmentGameAdsync parent) {
			mParent = parent;
		}

		@JavascriptInterface
		public void postApiData(String url, String postData) {
			if (PlayalongGameController.getInstance().canHandleAdsyncUrlScheme(url)) {
				String handled_url = PlayalongGameController.getInstance().handleAdsyncPostApiData(mParent, url, postData);
				// A null or empty result means the controller has nothing to load into the page.
				if ((handled_url != null) && (!handled_url.isEmpty())) {
					setWebViewUrlFromUiThread(handled_url);
				}
			} else if (url.toLowerCase().startsWith(SCHEME_VOTING)) {
				try {
					final JavaScriptApiInternalUri uri = JavaScriptApiInternalUri.parse(url);
					if (uri.getCmd().equalsIgnoreCase(CMD_UNLOCK_VOTES)) {
						// The unlock JSON is escaped because it contains quotes. For example, uuid
						// "u1" loads apiResponse with {"unlocked":true} and "u1", and then tells
						// the host.
						String resp = makeApiResponse(ParamStringUtils.getEscapedString(makeVoteUnlockedResponse(true)), uri.getUuid());
						setWebViewUrlFromUiThread(resp);
						if (mListener != null) {
							mListener.receivedVoteUnlockResponse(uri.getUuid());
						}
					}
				} catch (URISyntaxException e) { }
			} else if (url.toLowerCase().startsWith(SCHEME_ADSYNC)) {

				// A JSON error in a command's data is caught below and only logged, so the page
				// gets no answer for that UUID.
				try {
					final JavaScriptApiInternalUri uri = JavaScriptApiInternalUri.parse(url);
					// The reply waits for the rotation callback, so angles other than 90 get no
					// answer.
					if (uri.getCmd().toLowerCase().equals(CMD_ROTATE)) {
						JSONObject pd = new JSONObject(postData);
						int angle = pd.getInt(PARAM_ROTATE_ANGLE);
						rotateWebView(angle, new RotateViewCallback() {
							@Override
							public void onRotateCompleted() {
								String resp = makeRotateViewResponse(uri.getUuid());
								setWebViewUrlFromUiThread(resp);
							}
						});
					} else if (uri.getCmd().toLowerCase().equals(CMD_FULLSCREEN)) {
						fullscreenWebView(true, uri.getUuid());
					} else if (uri.getCmd().toLowerCase().equals(CMD_SHARE)) {
						JSONObject pd = new JSONObject(postData);
						String share_text = pd.getString(PARAM_SHARE_TEXT);
						String share_image = pd.getString(PARAM_SHARE_IMAGE);
						performShareCommand(uri.getUuid(), share_text, share_image);
					} else if (uri.getCmd().toLowerCase().equalsIgnoreCase(CMD_INFOMSG)) {
						JSONObject pd = new JSONObject(postData);
						final String msg = pd.getString(PARAM_INFO_MSG);
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								mTextDebug.setText(msg);
							}
						});
						String resp = makeInfoMsgResponse(uri.getUuid());
						setWebViewUrlFromUiThread(resp);
					}
				} catch (Exception e) {
					Log.error(getClass(), "postApiData(): " + e.getLocalizedMessage());
					AppAnalytics.getInstance().onHandledException(e);
				}

			} else {
				// Blocks this bridge thread until the POST finishes; the page's answer then comes
				// through mHandler.
				mParent.postOAuthedUrl(url, postData);
			}
		}
	}
}
