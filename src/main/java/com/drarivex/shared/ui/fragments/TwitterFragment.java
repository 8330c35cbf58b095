/*
 * Drives Twitter sign-in and the compose dialog for the host activity, keeping account and polling
 * state in the TweetStore singleton. A login starts in launchLogin, which checks connectivity,
 * resets the Twitter instance, shows a progress dialog and runs a request-token task, then opens
 * TwitterLoginActivity with the token's authentication URL. The activity's result arrives in
 * onActivityResult under request code 0 and carries the OAuth verifier. An access-token task
 * exchanges that verifier for an access token, and signIn stores it, restarts the TweetStore and
 * notifies the listener. The fragment is retained across configuration changes and stops
 * TweetStore polling when destroyed.
 */
package com.drarivex.shared.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterAccessTokenTask;
import com.drarivex.shared.engine.social.twitter.tasks.TwitterRequestTokenTask;
import com.drarivex.shared.ui.activities.TwitterLoginActivity;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * TwitterFragment - The main fragment for Twitter
 * <p>
 *     A class doing all the work.
 * </p>
 */
@SuppressWarnings("UnusedDeclaration")
public class TwitterFragment extends Fragment {

    public static final String TAG_TWITTER_ERROR = "TWITTER_ERROR";
    public static final String FRAG_TAG = "TwitterFragment";
    /**
     * isLoggingIn looks up the login fragment by this tag; while that fragment is visible, no new
     * login starts.
     */
    public static final String FRAG_LOGIN_TAG = "twitter_login";

    private static final String PROGRESS_LOGIN_TAG = "PROGRESS_LOGIN";
    /**
     * Same value as the error-dialog tag in StatusUpdateDialogFragment, so a no-connection dialog
     * from either class replaces one shown by the other.
     */
    private static final String NO_CONNECTION_DIALOG_TAG = "dialog";

    private static final String TWITTER_COMPOSE = "comment";

    /**
     * Listener
     */
    public interface TwitterFragmentListener {
        void twitterFragmentSignedIn();
    }

    /**
     * Optional; when null, a completed sign-in still updates the TweetStore but no one is
     * notified.
     */
    private TwitterFragmentListener mListener = null;

    public void setListener(TwitterFragmentListener l) {
        mListener = l;
    }

    public void enablePolling() {
        // Polling is controlled on the shared TweetStore, not on this fragment, and onDestroy
        // stops it as well.
        TweetStore.getInstance().start();
    }

    public void disablePolling() {
        TweetStore.getInstance().stop();
    }

    /**
     * Create the workhorse twitter fragment
     *
     * @param savedInstanceState No relevance, the instance is retained
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps its listener and callbacks across activity recreation, and its
        // onDestroy is skipped during configuration changes, so polling stops only when the
        // fragment is really removed.
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TweetStore.getInstance().stop();
    }

    private void launchLogin() {
        // A visible login fragment means a login is already under way, so a second one is not
        // started.
        if(isLoggingIn())
            return;

        // When offline, any earlier dialog under the shared tag is removed in its own committed
        // transaction and a new error dialog is shown; no token is requested.
        if (!Utils.hasInternet() && getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            // No connection, inform user
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(NO_CONNECTION_DIALOG_TAG);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commitAllowingStateLoss();
            // Create and show the dialog.
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                ErrorDialogFragment.show(
                        getActivity().getSupportFragmentManager(),
                        StringsConfig.getInstance().getJson().noNetworkConnectionTitle,
                        StringsConfig.getInstance().getJson().noNetworkConnectionMessage,
                        NO_CONNECTION_DIALOG_TAG);
            }
        } else {
            // Continue by asking Twitter for an authentication token.
            /* Reset credentials */
            TweetStore.getInstance().getAccount().createTwitterInstance(true);

            /* Show progress fragment */
            final ProgressDialogFragment pdf = ProgressDialogFragment.show(getActivity().getSupportFragmentManager(), null, StringsConfig.getInstance().getJson().stringLoggingIn, PROGRESS_LOGIN_TAG);

            /* Start the requesttoken task */
            TwitterRequestTokenTask rt = new TwitterRequestTokenTask(TweetStore.getInstance().getAccount().getTwitter(), new TwitterRequestTokenTask.OnReceivedRequestToken() {
                    @Override
                    public void onReceivedRequestToken(final RequestToken requestToken) {
                        // Check Activity
                        if (getActivity() == null)
                            return;
                        // UI work is posted to the main thread, and the activity and fragment
                        // manager are checked again there because they may be gone by the time the
                        // runnable runs.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
                                    return;
                                // Main Thread is ready for UI
                                // Dismiss Progress
                                pdf.dismissAllowingStateLoss();
                                // Show Twitter Login Activity
                                showTwitterLoginActivity(requestToken.getAuthenticationURL());
                            }
                        });
                    }

                    @Override
                    public void onFailed(final String error, int errorCode) {
                        // The error code is recorded even when the activity is gone and no dialog
                        // can be shown.
                        AppAnalytics.getInstance().socialViewTwitterFailedToGetRequestToken(errorCode);
                        // Check Activity
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() == null || getActivity().getSupportFragmentManager() == null)
                                        return;
                                    // Main Thread is ready for UI
                                    // Dismiss Progress
                                    pdf.dismissAllowingStateLoss();
                                    // Error Dialog
                                    Log.error(TwitterFragment.class, "Get Twitter Request Token failed: " + error);
                                    // A null error text falls back to the generic login-failed
                                    // string.
                                    if (error != null) {
                                        ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), StringsConfig.getInstance().getJson().twitterErrorTitle, error, TAG_TWITTER_ERROR);
                                    } else {
                                        ErrorDialogFragment.show(getActivity().getSupportFragmentManager(), StringsConfig.getInstance().getJson().twitterErrorTitle, StringsConfig.getInstance().getJson().socialNetworkLoginFailed, TAG_TWITTER_ERROR);
                                    }
                                }
                            });
                        }
                        // Refresh the Twitter account on a background thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The account refresh runs on its own thread whether or not a
                                // dialog could be shown.
                                TweetStore.getInstance().getAccount().refresh();
                            }
                        }).start();
                    }
                });
            rt.executeInParallel();
        }
    }

    private void showTwitterLoginActivity(String url) {
        Intent intent = new Intent(getActivity(), TwitterLoginActivity.class);
        // This key must match the one TwitterLoginFragment reads from its activity's intent.
        intent.putExtra("extra_url", url);
        // Request code 0 is what onActivityResult tests to recognise the login result.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0) {
            // Assert this is from TwitterLoginActivity
            switch(resultCode) {
                case Activity.RESULT_OK:
                    AppAnalytics.getInstance().socialViewTwitterDidLogin();
                    // TwitterLoginFragment sets RESULT_OK only after finding a verifier, so the
                    // extras hold it under this key.
                    String oauth_verifier = (String) data.getExtras().get(TwitterLoginFragment.OAUTH_VERIFIER);
                    this.onReceivedOAuthVerifier(oauth_verifier);
                    break;
                default:
                    // Any other result, including the user backing out of the login screen with
                    // the default cancelled result, is only recorded as a login that did not
                    // happen.
                    AppAnalytics.getInstance().socialViewTwitterDidNotLogin();
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    boolean isLoggingIn() {
        // Check Activity
        if(getActivity() == null || getActivity().getSupportFragmentManager() == null)
            return false;

        // Get Fragment
        Fragment loginFrag = getActivity().getSupportFragmentManager().findFragmentByTag(FRAG_LOGIN_TAG);
        // A login fragment that is missing or not visible counts as not logging in, and so does
        // having no activity.
        return loginFrag != null && loginFrag.isVisible();
    }

    private void onReceivedOAuthVerifier(String oauthVerifier) {
        // Create TwitterAccessTokenTask and get back the AccessToken
        TwitterAccessTokenTask accessTokenTask = new TwitterAccessTokenTask(getTwitter(), oauthVerifier, new TwitterAccessTokenTask.OnReceivedAccessToken() {
            @Override
            public void onReceivedAccessToken(AccessToken accessToken) {
                TwitterFragment.this.onReceivedAccessToken(accessToken);
            }

            @Override
            public void onFailed(int errorCode) {
                Log.debug(TwitterFragment.class, "GetTwitterAccessTokenTask Failed");
                // A failed exchange only logs and records analytics; no dialog is shown and signIn
                // is never reached.
                AppAnalytics.getInstance().socialViewTwitterDidNotLogin(errorCode);
            }
        });
        accessTokenTask.execute(null, null, null);
    }

    private void onReceivedAccessToken(final AccessToken accessToken) {
        // Perform sign in
        signIn(getActivity(), accessToken);
        if(mListener != null) {
            mListener.twitterFragmentSignedIn();
        }
    }

    public boolean isSignedIn() {
        return TweetStore.getInstance().getAccount().isSignedIn();
    }

    public void signOut() {
        // Credentials are cleared first, then the store is reset and the account refreshed.
        TweetStore.getInstance().getAccount().signOut();
        TweetStore.getInstance().reset();
        TweetStore.getInstance().getAccount().refresh();
    }

    public Twitter getTwitter() {
        return TweetStore.getInstance().getAccount().getTwitter();
    }

    public void signIn() {
        launchLogin();
    }

    private void signIn(Context context, AccessToken accessToken) {
        TweetStore.getInstance().getAccount().signIn(accessToken);
        TweetStore.getInstance().restart();
    }

    public void comment() {
        // A signed-out user goes through the login flow instead of the compose dialog, and comment
        // must be called again after sign-in to compose.
        if(TweetStore.getInstance().getAccount().isSignedIn()) {
            // Try fragment
            AppAnalytics.getInstance().socialViewTweetFromSocialView();
            // Pre-fills the configured hashtag and passes -1, so the status is not a reply.
            StatusUpdateDialogFragment frag = StatusUpdateDialogFragment.newInstance(SharedConfig.getInstance().getSharedConfigJson().twitterHashTag, -1);
            if(getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                frag.show(getActivity().getSupportFragmentManager(), TWITTER_COMPOSE);
            }
        } else {
            launchLogin();
        }
    }
}
