/*
 * Keeps one shared object that links a Facebook login to a DrariVex server account and reports the
 * result to a single TellyToFacebookListener. setListener(activity, listener) must run first: it
 * attaches or reuses a headless FacebookHelper fragment and fetches DrarivexOAuth and its stored
 * consumer, and later calls do nothing or depend on those fields. Sign-in runs as a chain of
 * callbacks: authenticateFacebookUserToDrariVexServer asks the helper for a token,
 * facebookAuthSuccess asks DrarivexOAuth for a consumer, accessTokenRetrieved sends the signed
 * request, and TellyToFBOAuthListener finishes it. Logout is a separate signed request, and
 * clearAllTokens wipes both the stored DrariVex consumer and the Facebook session. mRequests,
 * mDrariVexOAuthConsumer, mListener and the progress dialogs are shared by all of these paths.
 */
package com.drarivex.shared.engine.oAuth;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.fragments.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;

/**
 * Singleton that signs a Facebook user in to the DrariVex server. It gets the Facebook token
 * first, then a DrariVex OAuth consumer, then makes a signed call that saves the user. mRequests
 * tracks the flow: 0 when idle, raised by facebookAuthSuccess, and 2 while the final server call
 * runs.
 */
public class TellyToFacebookOAuth implements DrarivexOAuth.DrariVexOAuthListener, FacebookHelper.AuthTaskListener {


    /**
     * Callbacks from both flows; onTBFacebookComplete gets the DrariVex consumer plus the value of
     * mQuietFacebookSignIn as needToLoadFriends.
     */
    public interface TellyToFacebookListener {
        public void onTBFacebookComplete(CommonsHttpOAuthConsumer accessToken, boolean needToLoadFriends);
        public void onTBFacebookFail();
        public void onTBFacebookCancelled();
        public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer token);
        public void onTBFacebookLogoutFail();
    }

    /**
     * Tag used to find an existing FacebookHelper fragment, so repeated setListener calls on the
     * same fragment manager reuse one helper instead of adding another.
     */
    public final static String FACEBOOK_FRAG = "FACEBOOK_FRAG";
    private static final String PROGRESS_LOADER = "PROGRESS_LOADER";
    private FacebookHelper mFaceBookHelper;
    private FragmentActivity mActivity;
    private DrarivexOAuth mDrariVexOAuth;
    /**
     * Created once with this object and reused for every sign-in and logout request.
     */
    private final TellyToFBOAuthListener mTellyToFBOAuthListener = new TellyToFBOAuthListener();
    private final TellyToFBLogoutListener mTellyToFBLogoutListener = new TellyToFBLogoutListener();
    private CommonsHttpOAuthConsumer mDrariVexOAuthConsumer;
    private ProgressDialogFragment edf;
    private ProgressDialogFragment logoutDialog;
    private String mFBAccessToken;
    private TellyToFacebookListener mListener;
    /**
     * Passed to listeners as needToLoadFriends. It is set by
     * authenticateFacebookUserToDrariVexServer and put back to true after every completion report.
     */
    private boolean mQuietFacebookSignIn = true;
    private int mRequests = 0;

    private static TellyToFacebookOAuth sInstance = null;

    /**
     * Creates the instance on the first call without locking; every later caller gets the same
     * object and its state.
     */
    public static TellyToFacebookOAuth getInstance(){
        if (sInstance == null){
            sInstance = new TellyToFacebookOAuth();
        }
        return sInstance;
    }

    private String getFacebookAccessToken() {
        return mFBAccessToken;
    }

    /**
     * Asks the helper for the live token rather than using mFBAccessToken, so it needs
     * setListener(activity, ...) to have set mFaceBookHelper.
     */
    public boolean hasFacebookAccessToken(){
        String fbToken = mFaceBookHelper.getAccessToken();
        return fbToken != null && !fbToken.isEmpty();
    }

    public void setListener(FragmentActivity activity, TellyToFacebookListener listener) {
        mActivity = activity;
        setListener(listener);
        if (mActivity != null) {
            // After an activity is recreated the helper fragment is found again here, so it is not
            // added twice.
            mFaceBookHelper = (FacebookHelper) mActivity.getSupportFragmentManager().findFragmentByTag(FACEBOOK_FRAG);
            if (mFaceBookHelper == null) {
                mFaceBookHelper = new FacebookHelper();
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                ft.add(mFaceBookHelper, FACEBOOK_FRAG);
                // The commit is skipped for a finishing activity, but the new helper is still kept
                // in mFaceBookHelper without being attached; commitAllowingStateLoss lets the add
                // go through even after state is saved.
                if(activity != null && !activity.isFinishing())
                {
                    ft.commitAllowingStateLoss();
                }
            }
        }
        // Registration with DrarivexOAuth happens once. It can answer through
        // accessTokenRetrieved, which only stores the consumer while mRequests is 0.
        if (mDrariVexOAuth == null) {
            mDrariVexOAuth = DrarivexOAuth.getInstance();
            mDrariVexOAuth.setupWithDrariVex(this);
        }
        if (mDrariVexOAuthConsumer == null) {
            // Taken only while no consumer is held; after that, accessTokenRetrieved is what
            // replaces it.
            mDrariVexOAuthConsumer = mDrariVexOAuth.getAccessToken();
        }
    }

    public void getUserInfo(FacebookHelper.RequestTaskListener listener) {
        if (mFaceBookHelper != null)
            mFaceBookHelper.getUserInfo(listener);
    }

    public void shareResult(String scoreString) {
        if (mFaceBookHelper != null)
            mFaceBookHelper.performPublish(scoreString);
    }

    /**
     * Ends any flow in progress and, when both a Facebook token and a DrariVex consumer already
     * exist, reports completion at once without a server call; in every other case it reports
     * nothing.
     */
    public void restoreFacebookUserToDrariVexServer() {
        mRequests = 0;
        // check for active facebook session
        if (mFaceBookHelper == null)
            return;
        else {
            String fbAccessToken = mFaceBookHelper.getAccessToken();
            CommonsHttpOAuthConsumer drariVexOAuthAccessToken = mDrariVexOAuth.getAccessToken();

            // we already have DrariVex  OAuth token
            if (fbAccessToken != null && drariVexOAuthAccessToken != null && mListener != null) {
                mListener.onTBFacebookComplete(drariVexOAuthAccessToken,mQuietFacebookSignIn);
                mQuietFacebookSignIn = true;
            }

        }

    }

    public void authenticateFacebookUserToDrariVexServer(boolean quiet) {
        // Stored even when the call is ignored below, so a flow already running reports this
        // newest value.
        mQuietFacebookSignIn = quiet;

        // Any value above 0 means a flow is running, so a second request returns here instead of
        // starting another.
        if (mRequests > 0)
            return;
        else {
            setListener(mListener);
            if (mFaceBookHelper != null)
                // get FaceBook accessToken, save it to DrariVexServer and save
                // the user
                mFaceBookHelper.getOrRetrieveAccessToken(this);
        }
    }

    private void executeDrariVexFinalPhase() {
        // Value 2 marks the server call, for example after facebookAuthSuccess raised 0 to 1.
        mRequests = 2;
        // save our TB user
        String appUid = SharedConfig.getInstance().getSharedConfigJson().appUid;
        // The URL is the current host, then /api/2/oauth/, the app uid, /facebook/ and the
        // Facebook token; the token travels in the path, not in post data.
        String urlFB = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname()
                + "/api/2/oauth/" + appUid + "/facebook/" + getFacebookAccessToken();
        TellyToFBOAuthRequest facebookOAuthRequest =
                new TellyToFBOAuthRequest(urlFB, Http.CacheMode.FORCE_DONT_USE, new JsonParser<DrarivexUserJson>(DrarivexUserJson.class),
                        mTellyToFBOAuthListener);
       // The same listener object serves as both the request listener and the task listener.
       new OAuthServerRequestTask<DrarivexUserJson>(mTellyToFBOAuthListener).execute(facebookOAuthRequest);
    }

    /**
     * Ends the flow with success: mRequests goes back to 0, the quiet flag is reported and reset
     * to true, and the dialog is hidden.
     */
    private void onCompleteDrariVexFinalPhase() {
        mRequests = 0;
        if (mListener != null) {
            mListener.onTBFacebookComplete(mDrariVexOAuthConsumer, mQuietFacebookSignIn);
            mQuietFacebookSignIn = true;
        }
        hideLoadingDialog();
    }

    /**
     * Ends the flow with failure; it is also reached from facebookAuthFailed and from errors in
     * the final request.
     */
    void onFail() {
        mRequests = 0;
        if (mListener != null) {
            mListener.onTBFacebookFail();
        }
        hideLoadingDialog();
    }

    // this gets called in SetupWithDrariVex callback!
    @Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer accessToken) {
        Log.debug(getClass(),"accessTokenRetrieved");
        // The consumer is stored even when it is null or when no flow is running; it is used only
        // when mRequests is not 0.
        mDrariVexOAuthConsumer = accessToken;

        // we have the declared intent of sending DrariVex user
        if (mRequests != 0) {
            if (mDrariVexOAuthConsumer != null)
                executeDrariVexFinalPhase();
            else{
                onFail();
            }
        }
    }

    @Override
    public void accessTokenRetrievalFailed(int statusCode) {
        Log.debug(getClass(), "accessTokenRetrievalFailed");
        // Only a running flow reports failure; the dialog is hidden in every case, which also sets
        // mRequests to 0.
        if (mRequests != 0){
            onFail();
        }
        hideLoadingDialog();
    }

    /**
     * Handles the sign-in request; onResult saves the profile fields when present and reports
     * completion even when result or user is null.
     */
    public class TellyToFBOAuthListener implements
            OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {
        @Override
        public void onResult(
                OAuthServerRequest<DrarivexUserJson> serverRequest,
                DrarivexUserJson result) {
            if (result != null && result.user!=null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
                GameUtils.setDrarivexUserId(result.user.id);
            }
            onCompleteDrariVexFinalPhase();
        }

        @Override
        public void onCancelled(
                OAuthServerRequest<DrarivexUserJson> serverRequest) {
        }

        @Override
        public void onError(OAuthServerRequest<DrarivexUserJson> serverRequest,
                            OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception errorDescription) {
            // Every error type ends the flow the same way.
            onFail();
        }

        @Override
        public void onRequestFinished(
                OAuthServerRequest<DrarivexUserJson> serverRequest,
                DrarivexUserJson result, boolean success) {
        }

        @Override
        public void onRequestStarted(
                OAuthServerRequest<DrarivexUserJson> serverRequest) {
        }

    }

    /**
     * Signed sign-in request: the base class receives the consumer as it was at construction,
     * while createConnection signs with the field's value at connection time.
     */
    public class TellyToFBOAuthRequest extends
            OAuthServerRequest<DrarivexUserJson> {

        public TellyToFBOAuthRequest(String url,
                                     Http.CacheMode cacheMode,
                                     Parser<DrarivexUserJson> parser,
                                     OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> listener) {
            super(url, cacheMode, mDrariVexOAuthConsumer, parser, listener);
        }

        @Override
        protected List<? extends NameValuePair> getPostData() {
            // A fresh empty list, so no parameters are added to the request.
            return new ArrayList<NameValuePair>();
        }

        @Override
        protected Http.Connection createConnection(String url,
                                              List<? extends NameValuePair> postData) throws Exception {
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super
                    .createConnection(url, postData);
            // Signing after the connection is created works because ConnectionImpl sends nothing
            // until its response is first needed, so the OAuth header goes out with the request.
            mDrariVexOAuthConsumer.sign(connection.getHttpRequest());
            return connection;
        }

    }

    /**
     * Handles the logout request: it saves the profile fields the same way and reports logout
     * success or failure, without touching mRequests or any dialog.
     */
    public class TellyToFBLogoutListener implements
            OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson> {
        @Override
        public void onResult(
                OAuthServerRequest<DrarivexUserJson> serverRequest,
                DrarivexUserJson result) {
            if (result != null && result.user!=null) {
                GameUtils.setDrarivexUserAvatarUrl(result.user.profile_image_url);
                GameUtils.setDrarivexUserName(result.user.name);
                GameUtils.setDrarivexUserId(result.user.id);
            }
            if (mListener != null)
                mListener.onTBFacebookLogoutSuccess(mDrariVexOAuthConsumer);
        }

        @Override
        public void onCancelled(
                OAuthServerRequest<DrarivexUserJson> serverRequest) {
        }

        @Override
        public void onError(OAuthServerRequest<DrarivexUserJson> serverRequest,
                            OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception errorDescription) {
            if (mListener != null)
                mListener.onTBFacebookLogoutFail();

        }

        @Override
        public void onRequestFinished(
                OAuthServerRequest<DrarivexUserJson> serverRequest,
                DrarivexUserJson result, boolean success) {
        }

        @Override
        public void onRequestStarted(
                OAuthServerRequest<DrarivexUserJson> serverRequest) {
        }

    }

    /**
     * Built and signed exactly like TellyToFBOAuthRequest, differing only in the URL logOut gives
     * it.
     */
    public class TellyToFBLogoutRequest extends
            OAuthServerRequest<DrarivexUserJson> {

        public TellyToFBLogoutRequest(String url,
                                      Http.CacheMode cacheMode,
                                      Parser<DrarivexUserJson> parser,
                                      OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson> listener) {
            // mDrariVexOAuthConsumer is read when the request is built, and read again in
            // createConnection when signing.
            super(url, cacheMode,  mDrariVexOAuthConsumer, parser, listener);
        }

        @Override
        protected List<? extends NameValuePair> getPostData() {
            return new ArrayList<NameValuePair>();
        }

        @Override
        protected Http.Connection createConnection(String url,
                                              List<? extends NameValuePair> postData) throws Exception {
            HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super
                    .createConnection(url, postData);
            mDrariVexOAuthConsumer.sign(connection.getHttpRequest());
            return connection;
        }

    }

    public void logOut() {
        setListener(mListener);
        // The URL places facebook before the app uid, the reverse of the sign-in path: host,
        // /api/2/oauth/facebook/, app uid, /logout.
        String appUid = SharedConfig.getInstance().getSharedConfigJson().appUid;
        String url = SharedConfig.getInstance().getSharedConfigJson()
                .getCurrentHostname()
                + "/api/2/oauth/facebook/"
                + appUid
                + "/logout";
        TellyToFBLogoutRequest facebookOAuthRequest = new TellyToFBLogoutRequest(
                url, Http.CacheMode.FORCE_DONT_USE,
                new JsonParser<DrarivexUserJson>(DrarivexUserJson.class),
                mTellyToFBLogoutListener);
        // Only the server is told here; clearing local tokens is left to clearAllTokens.
        new OAuthServerRequestTask<DrarivexUserJson>(mTellyToFBLogoutListener).execute(facebookOAuthRequest);
    }

    @Override
    public void facebookAuthFailed(String error) {
        // The failure is recorded in analytics before the flow is ended with onFail.
        AppAnalytics.getInstance().facebookAuthenticationFailed();
        Log.debug(getClass(),"facebookAuthFailed: " + error);
        onFail();
    }

    @Override
    public void facebookAuthSuccess(String accessToken) {
        AppAnalytics.getInstance().facebookAuthenticationSuccess();
        // Raised before setupWithDrariVex so that its accessTokenRetrieved callback sees a flow in
        // progress and continues.
        mRequests = mRequests + 1;
        Log.debug(getClass(),"authSuccess");

        mFBAccessToken = accessToken;
        // A null token ends the flow at once; otherwise setupWithDrariVex answers through
        // accessTokenRetrieved or accessTokenRetrievalFailed.
        if (getFacebookAccessToken() != null) {
            // start TB task
            showloadingDialog();
            mDrariVexOAuth.setupWithDrariVex(TellyToFacebookOAuth.this);
        } else {
            onFail();
        }
    }

    @Override
    public void facebookCancelled(String error) {
        // hideLoadingDialog also sets mRequests to 0, so a cancel ends the flow without being
        // reported as a failure.
        hideLoadingDialog();
        if (mListener != null){
            mListener.onTBFacebookCancelled();
        }

    }


    /**
     * Replaces only the listener; the activity and the helper fragment are left as they are.
     */
    void setListener(TellyToFacebookListener listener) {
        mListener = listener;
    }

    @TargetApi(17)
	void showloadingDialog() {
        // isDestroyed exists only from API 17, so on older devices only the null checks apply; edf
        // is kept so hideLoadingDialog can dismiss it.
        if (mActivity != null && mActivity.getSupportFragmentManager() != null && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && mActivity.isDestroyed()))
            edf = ProgressDialogFragment.show(mActivity.getSupportFragmentManager(),
                    StringsConfig.getInstance().getJson().stringAuthenticating,
                    StringsConfig.getInstance().getJson().stringPleaseWait,
                    PROGRESS_LOADER);
    }

    void hideLoadingDialog() {
        // Resetting here means every path that hides the dialog also ends the sign-in flow.
        mRequests = 0;
        if (edf != null) {
            edf.dismissAllowingStateLoss();
        }
    }

    void showLoggingOutDialog() {
        // Uses its own tag and field, so it is tracked apart from the sign-in dialog.
        logoutDialog = ProgressDialogFragment.show(mActivity.getSupportFragmentManager(),
                StringsConfig.getInstance().getJson().stringLoggingOut,
                StringsConfig.getInstance().getJson().stringPleaseWait,
                "PROGRESS_LOGGING_OUT");
    }

    void hideLoggingOutDialog() {
        if (logoutDialog != null) {
            logoutDialog.dismissAllowingStateLoss();
        }
    }

    public void clearAllTokens() {
        // All three steps run synchronously within this one call.
        showLoggingOutDialog();
        clearAllTokensQuietly();
        hideLoggingOutDialog();
    }

    public void clearAllTokensQuietly() {
        // The reset consumer is saved straight away so the cleared state persists; the Facebook
        // session is then closed if a helper exists.
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();
        // reset facebook
        if (mFaceBookHelper != null)
            mFaceBookHelper.logOut();
    }

}
