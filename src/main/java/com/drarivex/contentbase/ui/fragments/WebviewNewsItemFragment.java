/*
 * Loads a news item's target page into a video-capable WebView and, once the page finishes, runs
 * CSS or JavaScript from the item's injector. populateViewDetails keeps the item, starts the page
 * load through loadUrl and builds one javascript: URL in toInject; the WebViewClient built in
 * onCreateView reveals the WebView, hides the loading views and loads that URL in onPageFinished.
 * loadUrl is the shared load path: it also schedules the white background and the spinner, and it
 * skips the load while mWebView is still null, so the view must be created before details are
 * populated. The chrome client's fullscreen callback changes window flags, the action bar,
 * orientation and the tablet popup size below API 21. A back press goes first to the chrome
 * client, then to WebView history, and only then finishes the activity.
 */
package com.drarivex.contentbase.ui.fragments;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.utils.VideoEnabledWebChromeClient;
import com.drarivex.contentbase.engine.utils.VideoEnabledWebView;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;

/*
 * Shows a news item in a WebView, with fullscreen video support and optional CSS or JavaScript injection.
 */
public class WebviewNewsItemFragment extends NewsItemFragment implements WebviewNewsItemActivity.OnBackPressedListener {
	
	private VideoEnabledWebView mWebView;
	private VideoEnabledWebChromeClient mClient;
	private View mCustomView;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;

	/**
	 * Starts empty so that onPageFinished injects nothing when the item has neither CSS nor
	 * JavaScript.
	 */
	private String toInject = "";
	private String css;
	private String js; 
	
	private NewsItemDetails mNewsItemDetails;
	private View mWebViewSpinner;
	private View mWhiteBackground;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.frag_gesture_webview_ab;
	}

	@Override
	protected void populateViewDetails(View v, NewsItemDetails details) {
	    super.populateViewDetails(v, details);
		mNewsItemDetails = details;
		// details.injector must be non-null here; both values may be null.
		css = mNewsItemDetails.injector.css;
		js = mNewsItemDetails.injector.javascript;
	    // The load starts before toInject is built, but the injection only runs from
	    // onPageFinished, so the order is harmless.
	    loadUrl(mNewsItemDetails.target_url);
		
		// CSS wins: when both css and js are set, js is ignored.
		if (css != null) {
			// A CSS value that is a whole web URL becomes a link element; any other value is
			// treated as inline stylesheet text.
			if (android.util.Patterns.WEB_URL.matcher(css).matches()) {
				toInject = "javascript:var headID = document.getElementsByTagName('head')[0];"+ "var linkNode = document.createElement('link');" + "linkNode.href = '" + css + "';" + "linkNode.rel = 'stylesheet';" + "linkNode.type = 'text/css';" + "headID.appendChild(linkNode);";
			} else {
				// Backslashes are escaped first so that the backslashes added for quotes and line
				// breaks are not doubled; for example, a'b becomes a\'b and stays inside the
				// single-quoted JS string.
				toInject = "javascript:"+ "var headID = document.getElementsByTagName('head')[0];" + "var styleNode = document.createElement('style');" + "styleNode.type = 'text/css';" + "var cssNode = document.createTextNode('" + css.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "');" + "styleNode.appendChild(cssNode);" + "headID.appendChild(styleNode);";
			}
		} else if (js != null) {
			if (android.util.Patterns.WEB_URL.matcher(js).matches()) {
				toInject = "javascript:"+ "var headID = document.getElementsByTagName('head')[0];" + "var jsNode = document.createElement('script');" + "jsNode.language = 'javascript';" + "jsNode.src = '" + js + "';" + "jsNode.type = 'text/javascript';" + "headID.appendChild(jsNode);";
			} else {
				// Non-URL JavaScript is run as it stands, prefixed with javascript:.
				toInject = "javascript:" + js;
			}
		}
		Log.debug(WebviewNewsItemFragment.class, "toInject == " + toInject);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the same layout that getLayoutResId returns.
		View v = inflater.inflate(R.layout.frag_gesture_webview_ab, container, false);
		mWebView = (VideoEnabledWebView)v.findViewById(R.id.webview);
		// Alpha 1 of 255 gives an almost fully transparent black background.
		mWebView.setBackgroundColor(Color.argb(1, 0, 0, 0));

		View nonVideoLayout = v.findViewById(R.id.nonVideoLayout);
		ViewGroup videoLayout = (ViewGroup)v.findViewById(R.id.videoLayout);
		View loadingView = inflater.inflate(R.layout.video_loading_spinner, null);

		// Configure the webView
		WebSettings ws = mWebView.getSettings();
		ws.setDefaultTextEncodingName("utf-8");
		ws.setJavaScriptEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setUseWideViewPort(true);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		ws.setDisplayZoomControls(false);
		ws.setAppCacheEnabled(true);
		ws.setAppCachePath(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/cache");
		ws.setDatabaseEnabled(true);
		ws.setDatabasePath(getActivity().getApplicationContext().getFilesDir().getAbsolutePath() + "/databases");
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);

		// From API 17, media may start without a user tap.
		if(Build.VERSION.SDK_INT >= 17) {
			ws.setMediaPlaybackRequiresUserGesture(false);
		}
		// onProgressChanged is overridden with an empty body, so progress updates do nothing here.
		mClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, mWebView)
				{
					@Override
					public void onProgressChanged(WebView view, int progress) {
					}
				};
		
		// The second call replaces the first, so ON_DEMAND is the plugin state that takes effect
		// below API 18.
		if (Build.VERSION.SDK_INT < 18) {
			ws.setPluginState(WebSettings.PluginState.ON);
			ws.setPluginState(WebSettings.PluginState.ON_DEMAND);
		}
		
		// Stays invisible until onPageFinished; loadUrl's delayed spinner checks this visibility.
		mWebView.setVisibility(View.INVISIBLE); // Hide the webview on load.
	
		// Set listeners
		mClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
			@Override
			public void toggledFullscreen(boolean fullscreen)
			{
				// On API 21 and above the callback changes nothing.
				if (Build.VERSION.SDK_INT < 21) {
					if (fullscreen) {
						if (Utils.isTablet()) {
							// On tablets, fullscreen stretches the popup content to full width
							// with no vertical margins; the exit branch restores the size from
							// dimension resources.
							FrameLayout ll = (FrameLayout) mWebView.getRootView().findViewById(R.id.popup_webview_content);
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ll.getLayoutParams();
							lp.topMargin 		= 0;
							lp.bottomMargin 	= 0;
							lp.width = FrameLayout.LayoutParams.MATCH_PARENT;
							ll.setLayoutParams(lp);
						}
					    // Fullscreen
						WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
						attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
				      
						// Screen Always on
				      	attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				      
						// Hide toolbar
						ActionBar ab = getActivity().getActionBar();
						if (ab != null) ab.hide();

				      	// Landscape on phones
				      	if (!Utils.isTablet()) {
				      		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				      	}

				      	// Flags set on attrs take effect only when they are written back to the
				      	// window.
				      	getActivity().getWindow().setAttributes(attrs);
				      	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						    try {
                                // A NullPointerException here is caught and logged, so entering
                                // fullscreen still finishes.
                                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                            }
                            catch (NullPointerException e) {
                                e.printStackTrace();
                                Log.error(this.getClass(), e.getMessage());
                            }
						}
					} else {
						if (Utils.isTablet()) {
							FrameLayout ll = (FrameLayout) mWebView.getRootView().findViewById(R.id.popup_webview_content);
							FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ll.getLayoutParams();
							lp.topMargin 		= (int) getResources().getDimension(R.dimen.tablet_popup_margin);
							lp.bottomMargin 	= (int) getResources().getDimension(R.dimen.tablet_popup_margin);
							lp.width = (int) getResources().getDimension(R.dimen.tablet_popup_webview_width);
							ll.setLayoutParams(lp);
						}
						WindowManager.LayoutParams attrs = getActivity().getWindow().getAttributes();
				      	// Clearing with &= ~ removes only these two flags and keeps all others.
				      	attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
				      	attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
				      
						// Show toolbar
						ActionBar ab = getActivity().getActionBar();
						if (ab != null) ab.show();
				      
						// Portrait on phones
				      	if (!Utils.isTablet()) {
				      		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				      	}
				      	getActivity().getWindow().setAttributes(attrs);
						if (android.os.Build.VERSION.SDK_INT >= 14) {
							getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
			        }
				}
			}
		});
		mWebView.setWebChromeClient(mClient);
		
		mWebView.setWebViewClient(new WebViewClient()
		{			
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load every navigated URL itself.
				return false;
			}
			
			// When the WebView has loaded, if we've stored JS, or CSS, we should inject it into the DOM at this point.
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Log.debug(WebviewNewsItemFragment.class, "WebView onPageFinished, url == " + url);
			    if (mWebView != null) {
			    	mWebView.setVisibility(View.VISIBLE);
			    }
			    if (mWebViewSpinner != null) mWebViewSpinner.setVisibility(View.GONE);
				if (mWhiteBackground != null) mWhiteBackground.setVisibility(View.GONE);
				
				// toInject starts with javascript:, so loadUrl schedules no white background for
				// it; the spinner check fails because the WebView was just made visible.
				if (toInject != null && toInject.length() > 0) {
				    loadUrl(toInject);
				}
				
				// Adjust article video playback where enabled
				if (getActivity() != null && getResources().getBoolean(R.bool.fixXFDRVideo)) {
					// Below API 19 the early-version script runs on every device; from API 19 the
					// later one runs only on phones.
					if (Build.VERSION.SDK_INT < 19) {
						fixVideoPreKitKat();
					} else if(!Utils.isTablet()){
						fixVideoPostKitKat();
					}
				}
			}
		});

		// Set the spinner visibility
		mWebViewSpinner = v.findViewById(R.id.webviewLoading);
		mWhiteBackground = v.findViewById(R.id.white_background);
		return v;
	}
	
    private void fixVideoPreKitKat()
    {
        // Acts on the first video element only: the first 'playing' event pauses it and removes
        // its own listener, a click enters native fullscreen, and the page controls are hidden.
        loadUrl("javascript:(function() { \n" + "var video = document.getElementsByTagName('video')[0];\n"
        		+ "video.addEventListener('playing', function playing_func(ev2) {\n"
        		+ "video.removeEventListener('playing', playing_func);\n"
        		+ "video.pause();\n});\n"
        		+ "video.addEventListener('click', function clicked(ev1) {\n"
        		+ "video.webkitEnterFullscreen();\n}, true);\n"
        		+ "video.controls=false;})()");
    }
    
    private void fixVideoPostKitKat()
    {
        // Runs the script 150 ms after onPageFinished rather than at once.
        final int delayMillis = 150;
        mWebView.postDelayed(new Runnable() {            
            @Override
            public void run()
            {
            	// Combined with the caller's check, the script runs only on API 19 and 20. A click
            	// enters fullscreen after 150 ms when the video is paused or its readyState is
            	// below 4; otherwise the click pauses it.
            	if (Build.VERSION.SDK_INT < 21) {
					loadUrl("javascript:(function() { \n" + "var video = document.getElementsByTagName('video')[0];\n"
							   + "video.disabled=false;\n" + "video.addEventListener('click', function clicked(ev1) {\n"
							   + "if (video.readyState < 4 || video.paused) {\nsetTimeout(function() {\n"
							   + "video.webkitEnterFullscreen();\n}, 150);\n} else {\nvideo.pause();\n}"
							   + "\n}, true);\n})()");
				}
            }
        }, delayMillis);
    } 
	
	public void loadUrl(String url) {
		if (url == null) {
			// A null URL falls back to the terms link from the app config.
			url = Config.getInstance().getConfigJson().termsLink; // Default link if url is null.
		}
		if (mWebView != null) mWebView.loadUrl(url);
		
		// Only real pages, not javascript: URLs, show the white background, and only 300 ms after
		// the load starts; onPageFinished hides it again.
		if (mWhiteBackground != null && !url.startsWith("javascript:")) mWhiteBackground.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mWhiteBackground != null) mWhiteBackground.setVisibility(View.VISIBLE);
			}
		}, 300);
		
		// The spinner appears after 1000 ms only if the WebView is still invisible; for example, a
		// page that finishes at 600 ms has already made the WebView visible, so no spinner is
		// shown.
		if (mWebViewSpinner != null) mWebViewSpinner.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mWebView != null && mWebViewSpinner != null && mWebView.getVisibility() != View.VISIBLE) {
					mWebViewSpinner.setVisibility(View.VISIBLE);
				}
			}
		}, 1000);
	}

	@Override
	public void onBackPressedInFrag() {
		Log.debug(this.getClass(), "WebViewNewsItemFrag onBackPressedInFrag");
		// WebView history and finishing the activity are reached only when the chrome client's
		// onBackPressed returns false.
		if (!mClient.onBackPressed()) {
			Log.debug(this.getClass(), "WebViewNewsItemFrag onBackPressedInFrag");
			if (mWebView.canGoBack()) {
				Log.debug(this.getClass(), "going back in webView");
                mWebView.goBack();
			} else {                // Let the host Activity handle it
                Log.debug(this.getClass(), "requesting activity to handle onBackPressed");
                // The activity is finished only when the WebView still exists, and the WebView is
                // paused first.
                if (mWebView != null) {
                	mWebView.onPause();
	            	getActivity().finish();
                }
			}
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mWebView != null) mWebView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Below API 19, any custom fullscreen view is hidden before pausing.
		if (Build.VERSION.SDK_INT < 19) {
			if (mWebView != null && mClient != null) mClient.onHideCustomView();
		}
		if (mWebView != null) mWebView.onPause();
	}
	
	// Opens the server settings screen
	private void showDebugSettings() {
		Intent settingsIntent = new Intent(getActivity(), ServerSettingsActivity.class);
		startActivity(settingsIntent);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_share:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onDestroy() {
		if (mWebView != null) {
			// Loading about:blank replaces the current page, so its content and media stop before
			// the reference is dropped.
			mWebView.loadUrl("about:blank");
			mWebView = null;
		}
		super.onDestroy();
	}
}
