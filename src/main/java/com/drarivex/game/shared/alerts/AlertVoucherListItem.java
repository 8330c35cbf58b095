/*
 * List row that shows one voucher alert. The adapter calls setAlert and setParent, then updateUI
 * copies the alert's image, texts, colors, dates and links into the child views that
 * onFinishInflate looked up, and sets up a WebView when the alert has a list display page. Taps on
 * the terms text and the go button read the link fields that updateUI stored, log an analytics
 * event and open the link through the parent fragment, and the go button also fires a click
 * tracking pixel. updateUI depends on onFinishInflate having run and on the shared config captured
 * there.
 */
package com.drarivex.game.shared.alerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;
import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.types.AlertsJson;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.utils.DateUtils;
import com.drarivex.shared.ui.utils.SendTrackingTask;
import com.drarivex.shared.ui.views.TextViewCustomFont;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class AlertVoucherListItem extends FrameLayout {

    /**
     * Child views are filled by onFinishInflate and stay null in the layout editor or when the
     * inflated layout has no matching id.
     */
    public ImageView mImage;
    public TextViewCustomFont mIssued;
    public TextViewCustomFont mTitle;
    public TextViewCustomFont mDetails;
    public TextViewCustomFont mExpires;
    public ImageView mGoButton;
    public TextViewCustomFont mTerms;
    public WebView mWebView;
    public ProgressBar mLoadingView;

    /**
     * Link fields start as empty strings rather than null so the click handlers can call isEmpty
     * directly, and updateUI resets the terms and go links to empty when the alert has none.
     */
    public String mTermsUrl="";
    public String mUrl="";
    public String mListDisplayUrl="";
    /**
     * Only overwritten when the alert carries a delete url, so a recycled row keeps the previous
     * value otherwise.
     */
    public String mDeleteUrl="";

    private Context mContext;
    private FrameLayout mLayoutBG;
    private ListFragment mParentFragment;
    private AlertsJson.Alert mAlert;
    private SharedConfigJson mConfig;

    public AlertVoucherListItem (Context context, AttributeSet attrs,
            int defStyle) {
        super (context, attrs, defStyle);

        mContext=context;
    }

    public AlertVoucherListItem (final Context context) {
        this (context, null, 0);
        mContext=context;
    }

    public AlertVoucherListItem (final Context context,
            final AttributeSet attrs) {
        this (context, attrs, 0);
        mContext=context;
    }

    @Override
    protected void onFinishInflate () {
        super.onFinishInflate ();

        // In the layout editor preview, lookups and listeners are skipped and every view field
        // stays null.
        if (!this.isInEditMode ()) {
            mImage = (ImageView) this.findViewById (R.id.voucher_alert_image);
            mIssued = (TextViewCustomFont) this
                    .findViewById (R.id.alert_issued_time);
            mTitle = (TextViewCustomFont) this.findViewById (R.id.voucher_title);
            mDetails = (TextViewCustomFont) this.findViewById (R.id.voucher_details);
            mExpires = (TextViewCustomFont) this.findViewById (R.id.voucher_expires);
            mTerms = (TextViewCustomFont) this.findViewById (R.id.voucher_tandcs);
            mGoButton = (ImageView) this.findViewById (R.id.voucher_go_button);
            mWebView = (WebView) this.findViewById (R.id.voucher_webview);
            mLoadingView = (ProgressBar) this.findViewById (R.id.loading_view);

            mLayoutBG = (FrameLayout) this.findViewById (R.id.alert_bg);

            // Underline terms and conditions text
            if (mTerms != null) {
                // OR-ing in the underline flag keeps the text's existing paint flags.
                mTerms.setPaintFlags (mTerms.getPaintFlags ()
                        | Paint.UNDERLINE_TEXT_FLAG);
                mTerms.setOnClickListener (new OnClickListener () {
                    @Override
                    public void onClick (View v) {

                        // The tap does nothing until setParent has supplied a fragment and
                        // updateUI has stored a non-empty terms link.
                        if (mParentFragment != null
                                && !mTermsUrl.isEmpty ()) {

                            Map<String, String> params = AppAnalytics
                                    .getInstance ().buildParams ("link", mTermsUrl);
                            AppAnalytics.getInstance ().onLogEvent (
                                    "Wallet: Terms link tap", params);

                            // The view intent is started through the fragment, so it launches from
                            // the fragment's host activity.
                            mParentFragment
                                    .startActivity (new Intent (
                                            Intent.ACTION_VIEW, Uri
                                                    .parse (mTermsUrl)));

                        }
                    }
                });
            }
            if (mGoButton != null) {
                mGoButton.setOnClickListener (new OnClickListener () {
                    @Override
                    public void onClick (View v) {
                        // Needs both a non-empty voucher link from updateUI and a parent fragment,
                        // otherwise the tap is ignored.
                        if (!mUrl.isEmpty () && mParentFragment != null) {

                            Map<String, String> params = AppAnalytics
                                    .getInstance ().buildParams ("link", mUrl);
                            // Vendor and offer are added to the event only when the alert has data
                            // attached.
                            if(mAlert != null && mAlert.data != null) {
                                params.put ("vendor", mAlert.data.vendor);
                                params.put ("offer", mAlert.data.offer);
                            }
                            AppAnalytics.getInstance ().onLogEvent (
                                    "Wallet: Voucher tap", params);
                            mParentFragment
                                    .startActivity (new Intent (
                                            Intent.ACTION_VIEW, Uri.parse (mUrl)));

                            // Log#pixel Trackings
                            try {
                                if (mAlert != null && mAlert.data != null
                                        && mAlert.data.data != null
                                        && mAlert.data.data.tracking_click != null) {
                                    // tracking_click is used as a format template with the current
                                    // nanoTime as its only argument, so a template holding %d
                                    // yields a different URL on each tap, and a template with no
                                    // specifier ignores the argument.
                                    long rand = System.nanoTime();
                                    String uri = String.format (
                                            mAlert.data.data.tracking_click,
                                            rand);
                                    // A malformed result throws MalformedURLException, which the
                                    // catch below drops, so no pixel is sent.
                                    URL url = new URL (uri);
                                    new SendTrackingTask ().execute (url);
                                }
                            } catch (MalformedURLException e) {
                                // Do Nothing on tracking failure
                            }
                        }
                    }
                });
            }

            // Config is read once here, and updateUI later takes the expiry and issued text
            // formats from it.
            mConfig = SharedConfig.getInstance ().getSharedConfigJson ();
        }
    }

    public void setParent (ListFragment fragment) {
        mParentFragment = fragment;
    }

    /**
     * Must be called before updateUI, which does nothing while the alert or its data is null.
     */
    public void setAlert (AlertsJson.Alert alert) {
        mAlert = alert;
    }

    @SuppressLint ({ "SetJavaScriptEnabled" })
    public void updateUI () {
        if (mAlert != null && mAlert.data != null) {
            if (mAlert.data.image != null) {
                // The image is requested at the alert image dimension in pixels for both width and
                // height, and Picasso loads the resulting URL into mImage.
                int size = mContext.getResources().getDimensionPixelSize(
                        R.dimen.alert_image_size);
                String url = ParamStringUtils.createParamUrl (
                        mAlert.data.image, size, size);
                Picasso.with (getContext ()).load (url)
                        .into (mImage);
            }

            // Rows without a list display page get a dark translucent background with light text
            // as defaults, and the per-alert colors further down can override them.
            if (mAlert.data == null || mAlert.data.listDisplayUrl == null || mAlert.data.listDisplayUrl.isEmpty()) {
                mLayoutBG.setAlpha (0.82F);
                mLayoutBG.setBackgroundColor (Color.BLACK);

                mIssued.setTextColor (Color.WHITE);
                mTitle.setTextColor (Color.WHITE);
                mDetails.setTextColor (Color.WHITE);
                mTerms.setTextColor (Color.parseColor("#FF999999"));

                //Ends In
                mExpires.setTextColor (Color.parseColor("#FFe83a3a"));
            }
            // The go button starts with a white multiply tint, which text_color below replaces.
            mGoButton.setColorFilter (Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);

            // Color values arrive without the leading '#', so "1A2B3C" is parsed as "#1A2B3C".
            // Order matters: text_color tints the title first and title_color then overrides it,
            // so text_color "FFFFFF" with title_color "FF0000" leaves a white body and a red
            // title.
            if (mAlert.data.data != null) {
                if (mAlert.data.data.background_color != null
                        && !mAlert.data.data.background_color.isEmpty ()) {
                    int bg_color = Color.parseColor("#"+mAlert.data.data.background_color);
                    mLayoutBG.setBackgroundColor (bg_color);
                }

                if (mAlert.data.data.text_color != null
                        && !mAlert.data.data.text_color.isEmpty ()) {
                    int txt_color = Color.parseColor("#"+mAlert.data.data.text_color);
                    mIssued.setTextColor (txt_color);
                    mTitle.setTextColor (txt_color);
                    mDetails.setTextColor (txt_color);
                    mTerms.setTextColor (txt_color);

                    //Go button
                    mGoButton.setColorFilter (txt_color, android.graphics.PorterDuff.Mode.MULTIPLY);
                }

                if (mAlert.data.data.title_color != null
                        && !mAlert.data.data.title_color.isEmpty ()) {
                    int title_color = Color.parseColor ("#"
                            + mAlert.data.data.title_color);
                    mTitle.setTextColor (title_color);
                }

                if (mAlert.data.data.ends_in_color != null
                        && !mAlert.data.data.ends_in_color.isEmpty ()) {
                    int endsin_color = Color.parseColor ("#"
                            + mAlert.data.data.ends_in_color);
                    mExpires.setTextColor (endsin_color);
                }
            }

            // Texts are set only when present, so a recycled row keeps the previous alert's text
            // for any null field.
            if (mAlert.data.title != null) {
                mTitle.setText (mAlert.data.title);
            }

            if (mAlert.data.details != null) {
                mDetails.setText (mAlert.data.details);
            }

            if (mAlert.data.terms != null) {
                mTerms.setText (mAlert.data.terms);
            }

            // The links fall back to empty so a recycled row never carries the previous alert's
            // link into the click handlers.
            if (mAlert.data.url != null) {
                mUrl = mAlert.data.url;
            } else {
                mUrl = "";
            }

            if (mAlert.data.terms_url != null) {
                mTermsUrl = mAlert.data.terms_url;
            } else {
                mTermsUrl = "";
            }

            if (mAlert.data.expires != null) {

                // The relative offset between the expiry time and now fills the voucherEndsIn
                // template, and alerts with no expiry show voucherNoExpiry instead.
                String relativeDate = DateUtils.getRelativeTimeOffset (
                        mAlert.data.expires.getTime(), System.currentTimeMillis ());

                mExpires.setText (String.format (mConfig.voucherEndsIn, relativeDate));
            } else {
                mExpires.setText (mConfig.voucherNoExpiry);
            }

            if (mAlert.data.issued != null) {
                String relativeDate = DateUtils.getRelativeTimeOffset (
                        mAlert.data.issued.getTime(), System.currentTimeMillis ());

                mIssued.setText (String.format (mConfig.voucherIssued, relativeDate));
                mIssued.setVisibility (VISIBLE);
            } else {
                // INVISIBLE hides the issued text but keeps its space, so the row layout does not
                // shift.
                mIssued.setVisibility (INVISIBLE);
            }

            //Now check to see if a delete url was given, this is a url we should hit
            //to delete the voucher.
            if (mAlert.data.delete_url != null && !mAlert.data.delete_url.isEmpty()) {
                mDeleteUrl = mAlert.data.delete_url;
                // Relative delete paths get the server access point prepended, so with access
                // point A the path "/delete" becomes A + "/delete", and values already starting
                // with A are kept as they are.
                if (!mDeleteUrl.startsWith(SharedConfig.getInstance ().getSharedConfigJson ().serverAccesspoint)) {
                    mDeleteUrl = SharedConfig.getInstance ().getSharedConfigJson ().serverAccesspoint + mDeleteUrl;
                }
            }

            // Only the webview layout variant contains this view, so plain voucher rows skip the
            // whole web setup.
            if (mWebView != null) {
                Log.debug(getClass(), "#$# mWebView is NOT NULL for '"+mAlert.data.title+"'!!! so setting webview UI");

                if (mAlert.data.listDisplayUrl != null
                        && !mAlert.data.listDisplayUrl.isEmpty ()) {
                    Log.debug(getClass(), "#$# listDIsplayUrl is not null or empty, continuing");

                    mListDisplayUrl = mAlert.data.listDisplayUrl;

                    // Remote debugging of web content is turned on only on API 19 and above and
                    // only in debuggable builds.
                    if (Build.VERSION.SDK_INT >= 19
                            && (getContext ().getApplicationInfo ().flags
                                    & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        WebView.setWebContentsDebuggingEnabled (true);
                    }

                    mWebView.setWebChromeClient (new WebChromeClient () {
                    });

                    // The list display page gets JavaScript, DOM storage, database, geolocation
                    // and plugins, and from API 17 its media may play without a user gesture.
                    WebSettings websettings = mWebView.getSettings ();
                    websettings.setJavaScriptEnabled (true);
                    websettings.setDomStorageEnabled (true);
                    websettings.setDatabaseEnabled (true);
                    websettings.setGeolocationEnabled (true);
                    websettings.setPluginState (WebSettings.PluginState.ON);
                    if (Build.VERSION.SDK_INT >= 17) {
                        websettings.setMediaPlaybackRequiresUserGesture (false);
                    }

                    mWebView.setWebViewClient (new WebViewClient () {
                        @Override
                        public boolean shouldOverrideUrlLoading (WebView view,
                                String url) {
                            // The "inthttp" prefix opens the page in Html5Activity. Because
                            // replace rewrites every "inthttp", "inthttps" turns into "https" as
                            // well.
                            if (url.startsWith ("inthttp")) {
                                String urlToLoadInWebview = url.replace ("inthttp",
                                        "http");
                                Intent i = new Intent (mContext,
                                        Html5Activity.class);
                                i.putExtra ("HTML5_URL", urlToLoadInWebview);

                                if (mContext != null) {
                                    mContext.startActivity (i);
                                }
                            } else {
                                // Every other URL goes to an external viewer: "exthttp" is
                                // rewritten to "http", and plain http links pass through
                                // unchanged.
                                String urlToLoadInBrowser = url.replace ("exthttp",
                                        "http");

                                if (mContext != null) {
                                    Intent browserIntent = new Intent (
                                            Intent.ACTION_VIEW,
                                            Uri.parse (urlToLoadInBrowser));
                                    // Adding the browsable category and clearing the component and
                                    // selector leaves the intent resolved by its URI alone. The
                                    // selector exists only from API 15.
                                    browserIntent.addCategory (Intent.CATEGORY_BROWSABLE);
                                    browserIntent.setComponent (null);
                                    if (Build.VERSION.SDK_INT >= 15) {
                                        browserIntent.setSelector (null);
                                    }
                                    mContext.startActivity (browserIntent);
                                }
                            }

                            // Returning true for every URL means the WebView itself never
                            // navigates away from the list display page.
                            return true;
                        }

                        @Override
                        public void onPageStarted (WebView view,
                                String url, Bitmap favicon) {
                            // Page start shows the progress bar and page finish hides it, and each
                            // logs an analytics event with the page URL.
                            Map<String, String> params = AppAnalytics
                                    .getInstance ().buildParams ("URL", url);
                            AppAnalytics.getInstance ().onLogEvent (
                                    "Voucher WebView: Ad requested", params);

                            if (mLoadingView != null) {
                                mLoadingView.setVisibility (View.VISIBLE);
                            }

                            super.onPageStarted (view, url, favicon);
                        }

                        @Override
                        public void onPageFinished (WebView view,
                                String url) {
                            Map<String, String> params = AppAnalytics
                                    .getInstance ().buildParams ("URL", url);
                            AppAnalytics.getInstance ().onLogEvent (
                                    "Voucher WebView: Ad finished load", params);

                            if (mLoadingView != null) {
                                mLoadingView.setVisibility (View.GONE);
                            }

                            super.onPageFinished (view, url);
                        }

                        @Override
                        public void onReceivedError (WebView view,
                                int errorCode, String description, String failingUrl) {
                            // The failing URL and the error description are logged, and the
                            // progress bar is left as it is.
                            Map<String, String> params = AppAnalytics
                                    .getInstance ().buildParams ("URL",
                                            failingUrl);
                            params.put ("error", description);
                            AppAnalytics.getInstance ().onLogEvent (
                                    "Voucher WebView: Ad failed load", params);

                            super.onReceivedError (view, errorCode,
                                    description, failingUrl);
                        }

                    });

                    // The URL is loaded only after the clients and settings are in place, so the
                    // first page load already uses them.
                    setWebViewUrlFromUiThread(mListDisplayUrl);

                }
                else {
                    Log.debug(getClass(), "#$# listDIsplayUrl null or empty, returning");
                }
            }
            else {
                Log.debug(getClass(), "#$# mWebView is NULL for '"+mAlert.data.title+"'!!! so not setting webview UI");
            }
        }
    }

    /**
     * WebView calls must run on the main thread. Loads the URL directly when already on the main
     * looper, otherwise posts the load to a main-looper Handler. Exceptions from loadUrl are
     * logged and reported to analytics rather than rethrown.
     */
    private void setWebViewUrlFromUiThread(final String url) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                if (mWebView != null) {
                        mWebView.loadUrl (url);
                        Log.debug(getClass(), "#$# mWebView is not NULL for '"+mAlert.data.title+"' when trying to actually set url: "+url);
                }
                else {
                    Log.debug(getClass(), "#$# mWebView is NULL for '"+mAlert.data.title+"' when trying to actually set url: "+url);
                }
            } catch (Exception e) {
                Log.error(getClass(),
                        "mWebView.loadUrl(): " + e.getLocalizedMessage());
                AppAnalytics.getInstance().onHandledException(e);
            }
        }
        else {
            // The posted runnable reads mWebView when it runs, not when it is posted.
            new Handler (Looper.getMainLooper()).post (new Runnable () {
                @Override
                public void run () {
                    try {
                        if (mWebView != null) {
                                mWebView.loadUrl (url);
                                Log.debug(getClass(), "#$# mWebView is not NULL for '"+mAlert.data.title+"' when trying to actually set url: "+url);
                        }
                        else {
                            Log.debug(getClass(), "#$# mWebView is NULL for '"+mAlert.data.title+"' when trying to actually set url"+url);
                        }
                    } catch (Exception e) {
                        Log.error(getClass(),
                                "mWebView.loadUrl(): " + e.getLocalizedMessage());
                        AppAnalytics.getInstance().onHandledException(e);
                    }
                }
            });
        }
    }

}
