/*
 * Shows the Twitter authentication page in a web view and catches the redirect to the app's
 * callback URL. The URL comes from the hosting activity's "extra_url" intent extra; when the
 * intent has no extras, the activity is finished. When a URL containing the twitter_callback
 * string is about to load, its oauth_verifier query parameter is returned as a RESULT_OK result
 * and the activity finishes.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;

/**
 * TwitterLoginFragment - The fragment for Twitter login
 * <p>A WebViewFragment detecting a call back to your app
 * and passing the OAuth verifier to the Twitter login
 * process</p>
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class TwitterLoginFragment extends WebViewFragment {

    public static final String OAUTH_VERIFIER = "oauth_verifier";

    private String mURL;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent data = this.getActivity().getIntent();
        if(data != null && data.getExtras() != null) {
            mURL = data.getExtras().getString("extra_url");
        } else {
            // No URL given
            getActivity().finish();
        }
        getWebView().setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Context ctx = AppContextProvider.getContext();
                String twitter_callback = ctx.getResources().getString(R.string.twitter_callback);
                // Matching uses contains, so any URL holding the callback string ends the login; a
                // callback without a verifier finishes with the default result, which
                // TwitterFragment records as not logged in.
                if(url.contains(twitter_callback)) {
                    // Back to activity
                    Uri uri = Uri.parse(url);
                    String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER);
                    if(oauthVerifier != null) {
                        Intent result = new Intent();
                        result.putExtra(OAUTH_VERIFIER, oauthVerifier);
                        getActivity().setResult(Activity.RESULT_OK, result);
                    }
                    getActivity().finish();
                    return true;
                }
                // Returning false lets the web view load every other URL itself.
                return false;
            }
        });

        getWebView().loadUrl(mURL);
    }
}
