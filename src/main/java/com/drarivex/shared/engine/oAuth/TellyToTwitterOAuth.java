/*
 * Links a Twitter sign-in to the Drarivex server by posting the stored Twitter access token and
 * secret to a per-app endpoint, with the request signed by the Drarivex OAuth consumer. One lazily
 * created instance holds the listeners, a stack of activities whose top one hosts the progress
 * dialogs, the cached consumer and a counter that allows one authentication request at a time.
 * addListener(activity, listener) must run first, because it fetches DrarivexOAuth and registers
 * this object for its token callbacks. Server replies come back through the two inner listener
 * classes, which store the user's profile fields and pass the result on to every registered
 * TellyToTwitterListener.
 */
package com.drarivex.shared.engine.oAuth;

import android.support.v7.app.AppCompatActivity;

import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.types.DrarivexUserJson;
import com.drarivex.shared.ui.fragments.ProgressDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Used to complete the DrariVex -> Twitter oAuth process.
 *
 * This class manages the Twitter-specific oAuth requests once the Drarivex oAuth access
 * token has been retrieved.
 */
public class TellyToTwitterOAuth implements DrarivexOAuth.DrariVexOAuthListener
{
    /**
     * Fragment tag given to the authenticating progress dialog; the logout dialog uses its own
     * tag.
     */
    private static final String PROGRESS_LOADER = "PROGRESS_LOADER";

    /**
     * Consumer that signs both server requests; it is read when a request is built and again when
     * its connection is signed.
     */
    private CommonsHttpOAuthConsumer mDrarivexOAuthConsumer;

    /**
     * Assigned once in addListener(activity, listener); every other public method except
     * hasTwitterAccessToken dereferences it.
     */
    private DrarivexOAuth mDrariVexOAuth;

    /**
     * One listener object is reused for every authentication task, both as the request listener
     * and as the task listener.
     */
    private final TellyToTwitterOAuthListener mTellyToTwitterOAuthListener = new TellyToTwitterOAuthListener();
    private final TellyToTwitterLogoutListener mTellyToTwitterLogoutListener = new TellyToTwitterLogoutListener();
    private final List<TellyToTwitterListener> mListeners = new ArrayList<TellyToTwitterListener>();

    private ProgressDialogFragment mAuthenticatingDialog;
    private ProgressDialogFragment mLogoutDialog;

    /**
     * Passed to listeners on completion and put back to true after each one, so a non-quiet
     * request applies to a single completion only.
     */
    private boolean mQuietTwitterSignIn = true;

    /**
     * The top activity supplies the fragment manager for the dialogs; peek on an empty stack
     * throws EmptyStackException.
     */
    private final Stack<AppCompatActivity> mActivityStack = new Stack<AppCompatActivity>();
    private static TellyToTwitterOAuth sInstance = null;
    /**
     * Count of authentication requests in flight; authenticate only starts a request when it is
     * zero or below, and onFail and hideAuthenticatingDialog set it back to 0.
     */
    private int mRequests = 0;


    /**
     * Singleton class. Always use getInstance to access object.
     */
    public static TellyToTwitterOAuth getInstance()
    {
        // Not synchronized, so the lazy creation assumes all callers are on one thread.
        if( sInstance == null )
        {
            sInstance = new TellyToTwitterOAuth();
        }

        return sInstance;
    }

    private String getTwitterAccessToken()
    {
        return GameUtils.getStringPref( "twitter_access_token",
                null );
    }

    private String getTwitterAccessTokenSecret()
    {
        return GameUtils.getStringPref( "twitter_access_token_secret",
                null );
    }

    public boolean hasTwitterAccessToken()
    {
        String accessToken = getTwitterAccessToken();
        String accessTokenSecret = getTwitterAccessTokenSecret();

        // A token counts only when both preference values are present and non-empty; one missing
        // half gives false.
        return ( accessToken != null && !accessToken.isEmpty() && accessTokenSecret != null && !accessTokenSecret.isEmpty() );
    }

    boolean addListener( TellyToTwitterListener listener )
    {
        // Short-circuit keeps duplicates out: an already present listener returns false and add is
        // never called.
        return !mListeners.contains( listener ) && mListeners.add( listener );
    }
    public boolean removeListener( TellyToTwitterListener listener )
    {
        // Pops whichever activity is on top, whatever listener is passed in.
        if( !mActivityStack.isEmpty() )
        {
            mActivityStack.pop();
        }

        return mListeners.remove( listener );
    }

    /**
     * Must be called before restore, authenticate, logOut or either clear method, because
     * mDrariVexOAuth is only assigned here. On the first call this instance registers itself for
     * the Drarivex token callbacks.
     */
    public void addListener( AppCompatActivity activity, TellyToTwitterListener listener )
    {
        // A null activity or listener is skipped, so this call can be used just to set up the
        // Drarivex link.
        if( activity != null ) mActivityStack.add( activity );

        if( listener != null ) addListener( listener );

        if( mDrariVexOAuth == null )
        {
            // Runs on the first call only, so this instance registers for the token callbacks
            // once.
            mDrariVexOAuth = DrarivexOAuth.getInstance();
            mDrariVexOAuth.setupWithDrariVex( this );
        }

        if( mDrarivexOAuthConsumer == null )
        {
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();
        }
    }

    public void restoreTwitterUserToDrariVexServer()
    {
        // Clears the in-flight count because no server request is made; the stored tokens are
        // reported straight back.
        mRequests = 0;

        // Get stored Twitter Access Token and Secret, and Telly Bug OAuth consumer
        String accessToken = getTwitterAccessToken();
        String accessTokenSecret = getTwitterAccessTokenSecret();
        // Reads the consumer from DrarivexOAuth again rather than the cached field, so a consumer
        // obtained since setup is used.
        CommonsHttpOAuthConsumer oAuthConsumer = mDrariVexOAuth.getAccessToken();

        // Only null is checked here, unlike hasTwitterAccessToken, so empty stored strings still
        // count as a token.
        if( accessToken != null && accessTokenSecret != null && oAuthConsumer != null )
        {
            // Notify listeners that we have retrieved a token
            for( TellyToTwitterListener listener : mListeners )
            {
                listener.onTBTwitterComplete( oAuthConsumer, mQuietTwitterSignIn );
            }

            mQuietTwitterSignIn = true;
        }
    }

    public void authenticateTwitterUserToDrariVexServer( boolean quiet )
    {
        // Stored before the guard, so even a call that sends nothing changes the flag that the
        // next completion reports.
        mQuietTwitterSignIn = quiet;

        // Without a Drarivex consumer the method returns before any dialog is shown or any request
        // is built.
        if( mRequests <= 0 )
        {
            // Make sure the oAuth consumer exists before proceeding
            if( mDrarivexOAuthConsumer == null )
            {
                mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();

                // Did we get a DrariVex oAuth consumer?
                if( mDrarivexOAuthConsumer == null )
                {
                    Log.debug( getClass(),
                            "authenticateTwitterUserToDrariVexServer aborted due to null OAuthConsumer" );
                    return;
                }
            }

            // Show the dialog, indicating we're attempting to authenticate with Twitter
            showAuthenticatingDialog();

            // Build the request to the server
            String appUid = SharedConfig.getInstance().getSharedConfigJson().appUid;
            // With an appUid of "abc" the path becomes hostname + "/api/2/oauth/abc/twitter".
            String url = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() +
                    "/api/2/oauth/" + appUid + "/twitter";
            Parser<DrarivexUserJson> parser = new JsonParser<DrarivexUserJson>( DrarivexUserJson.class );

            TellyToTwitterOAuthRequest serverRequest = new TellyToTwitterOAuthRequest( url,
                    Http.CacheMode.FORCE_DONT_USE, parser, mTellyToTwitterOAuthListener );

            OAuthServerRequestTask<DrarivexUserJson> task =
                    new OAuthServerRequestTask<DrarivexUserJson>( mTellyToTwitterOAuthListener );
            // Counted before execute so that a second call made while this task runs is ignored by
            // the guard above.
            mRequests++;
            task.execute( serverRequest );
        }
    }

    /**
     * Shows no dialog and does not touch mRequests; the outcome arrives only through
     * TellyToTwitterLogoutListener.
     */
    public void logOut()
    {
        // Make sure the oAuth consumer exists before proceeding
        if( mDrarivexOAuthConsumer == null )
        {
            mDrarivexOAuthConsumer = mDrariVexOAuth.getAccessToken();

            // Did we get a DrariVex oAuth consumer?
            if( mDrarivexOAuthConsumer == null )
            {
                Log.debug( getClass(),
                        "logout aborted due to null OAuthConsumer" );

                return;
            }
        }

        // Build the request to the server
        String appUid = SharedConfig.getInstance().getSharedConfigJson().appUid;
        // With an appUid of "abc" the path becomes hostname + "/api/2/oauth/twitter/abc/logout",
        // with the order of segments reversed from the sign-in URL.
        String url = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() +
                "/api/2/oauth/twitter/" + appUid + "/logout";
        Parser<DrarivexUserJson> parser =
                new JsonParser<DrarivexUserJson>( DrarivexUserJson.class );

        TellyToTwitterLogoutRequest serverRequest =
                new TellyToTwitterLogoutRequest( url, Http.CacheMode.FORCE_DONT_USE, parser,
                        mTellyToTwitterLogoutListener );

        OAuthServerRequestTask<DrarivexUserJson> task =
                new OAuthServerRequestTask<DrarivexUserJson>( mTellyToTwitterLogoutListener );
        task.execute( serverRequest );
    }

    /**
     * Shared failure path for the server error callback and for failed Drarivex token retrieval; e
     * must be non-null since its message is logged.
     */
    void onFail( OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType,
                 Exception e )
    {
        Log.debug( getClass(),
                "onFail exception:" + e.getLocalizedMessage() );

        // Frees the guard before listeners run, so a listener may start a new authentication from
        // its callback.
        mRequests = 0;

        for( TellyToTwitterListener listener : mListeners )
        {
            listener.onTBTwitterFail( errorType, e );
        }

        // The dialog is dismissed after listeners have been told, and dismissing also sets
        // mRequests to 0 again.
        hideAuthenticatingDialog();
    }

    void showAuthenticatingDialog()
    {
        if( mActivityStack.peek() != null &&
                mActivityStack.peek().getSupportFragmentManager() != null )
        {
			// The returned fragment is kept so hideAuthenticatingDialog can dismiss this same
			// dialog later.
			mAuthenticatingDialog = ProgressDialogFragment.show(
					mActivityStack.peek().getSupportFragmentManager(),
					StringsConfig.getInstance().getJson().stringAuthenticating,
                    StringsConfig.getInstance().getJson().stringPleaseWait,
					PROGRESS_LOADER );
        }
    }
	
	void hideAuthenticatingDialog()
	{
        // Clearing the count here means any path that closes the dialog also lets the next
        // authentication through.
        mRequests = 0;

		// dismissAllowingStateLoss avoids the exception a plain dismiss raises once the activity
		// has saved its state.
		if( mAuthenticatingDialog != null )
			mAuthenticatingDialog.dismissAllowingStateLoss();
    }

    private void showLoggingOutDialog()
    {
        if( mActivityStack.peek() != null &&
                mActivityStack.peek().getSupportFragmentManager() != null )
        {
            // Used only by clearAllTokens; logOut never shows this dialog, although the logout
            // callbacks hide it.
            mLogoutDialog = ProgressDialogFragment.show(
                    mActivityStack.peek().getSupportFragmentManager(),
                    StringsConfig.getInstance().getJson().stringLoggingOut,
                    StringsConfig.getInstance().getJson().stringPleaseWait,
                    "PROGRESS_LOGGING_OUT" );
        }
    }

    private void hideLoggingOutDialog()
    {
        if( mLogoutDialog != null )
            mLogoutDialog.dismissAllowingStateLoss();
    }

    /**
     * The reset and save run synchronously between show and hide, so the dialog is dismissed as
     * soon as the tokens are cleared.
     */
    public void clearAllTokens()
    {
        showLoggingOutDialog();

        // Resets the Drarivex consumer and then saves, so the cleared state is what gets stored.
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();

        hideLoggingOutDialog();
    }

    /**
     * Same reset as clearAllTokens without touching the activity stack, so it can run when no
     * activity has been added.
     */
    public void clearAllTokensQuietly()
    {
        mDrariVexOAuth.resetOAuthConsumer();
        mDrariVexOAuth.saveAccessTokenAndSecret();
    }

    public class TellyToTwitterOAuthListener
            implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>,
            OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson>
    {
        @Override
        public void onRequestStarted(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest )
        {
            // Do nothing at this point
        }

        @Override
        public void onRequestFinished(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest,
                DrarivexUserJson result, boolean b )
        {
            // Do nothing at this point
        }

        @Override
        public void onResult(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest,
                DrarivexUserJson result )
        {
            // Save user info
            if( result != null && result.user != null )
            {
                GameUtils.setDrarivexUserAvatarUrl(
                        result.user.profile_image_url );
                GameUtils.setDrarivexUserName( result.user.name );
                GameUtils.setDrarivexUserId( result.user.id );
            }

            // Notify listeners that we are done
            for( TellyToTwitterListener listener : mListeners )
            {
				// Passes the consumer cached on this instance, not anything taken from the server
				// reply.
				listener.onTBTwitterComplete(
						mDrarivexOAuthConsumer,
						mQuietTwitterSignIn );
            }

            mQuietTwitterSignIn = true;

			// Called last so mRequests stays nonzero while listeners run; a new authentication
			// started from a listener is therefore ignored.
			hideAuthenticatingDialog();
        }

        @Override
        public void onError(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest,
                ErrorType errorType, Exception e )
        {
			// Goes through onFail, which notifies listeners and closes the authenticating dialog.
			onFail( errorType, e );
        }

        @Override
        public void onCancelled(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest )
        {
            // Do nothing at this point
        }
    }

    /**
     * Inner rather than static class, so it reads the outer consumer and the stored Twitter tokens
     * at the moment the request is built and sent.
     */
    public class TellyToTwitterOAuthRequest
            extends OAuthServerRequest<DrarivexUserJson>
    {
        public TellyToTwitterOAuthRequest( String url,
                                           Http.CacheMode cachemode,
                                           Parser<DrarivexUserJson> parser,
                                           OAuthServerRequestListener<DrarivexUserJson> listener )
        {
            // The consumer is taken from the outer field when the request is constructed.
            super( url, cachemode,
                    mDrarivexOAuthConsumer,
                    parser, listener );
        }

        @Override
        protected List<? extends NameValuePair> getPostData()
        {
            // Sent as form pairs "twitter-token" and "twitter-token-secret"; either value is null
            // when its preference is unset.
            List<NameValuePair> pair = new ArrayList<NameValuePair>();

            pair.add( new BasicNameValuePair( "twitter-token",
                    getTwitterAccessToken() ) );
            pair.add( new BasicNameValuePair( "twitter-token-secret",
                    getTwitterAccessTokenSecret() ) );

            return pair;
        }

        @Override
        protected Http.Connection createConnection( String url,
                                                    List<? extends NameValuePair> getData )
                throws Exception
        {
            // The cast assumes the base request builds an HttpImpl connection, since only that
            // type exposes the underlying HTTP request to sign.
            HttpImpl.ConnectionImpl connInterface =
                    (HttpImpl.ConnectionImpl)
                            super.createConnection( url, getData );

            // The check only writes a log line; signing still follows whatever it finds.
            if( mDrarivexOAuthConsumer == null )
            {
                Log.debug( getClass(),
                        "mDrarivexOAuthConsumer is null" );
            }

            // Sign request with OAuth consumer
            mDrarivexOAuthConsumer.sign(
                    connInterface.getHttpRequest() );

            return connInterface;
        }
    }
	
	// Logout of Twitter
	public class TellyToTwitterLogoutListener
			implements OAuthServerRequest.OAuthServerRequestListener<DrarivexUserJson>,
            		   OAuthServerRequestTask.OAuthServerRequestTaskListener<DrarivexUserJson>
	{
        @Override
		public void onRequestStarted(
				OAuthServerRequest<DrarivexUserJson> oAuthServerRequest )
		{
			// Do nothing at this point
		}

        @Override
		public void onRequestFinished(
				OAuthServerRequest<DrarivexUserJson> oAuthServerRequest,
				DrarivexUserJson result, boolean b )
		{
			// Do nothing at this point
		}

        @Override
		public void onResult(
				OAuthServerRequest<DrarivexUserJson> oAuthServerRequest,
				DrarivexUserJson result )
		{
			// Save user info
			if( result != null && result.user != null )
			{
				// Unlike the sign-in reply, the logout reply updates only the avatar URL and the
				// name, leaving the stored user id as it was.
				GameUtils.setDrarivexUserAvatarUrl(
						result.user.profile_image_url );
                GameUtils.setDrarivexUserName( result.user.name );
			}

            // Notify the listeners of the logout request success
            for( TellyToTwitterListener listener : mListeners )
            {
                // Listeners receive the cached Drarivex consumer, which logOut does not clear.
                listener.onTBTwitterLogoutSuccess( mDrarivexOAuthConsumer );
            }
			
            // Dismisses the logout dialog only if clearAllTokens stored one; after a plain logOut
            // there may be none.
            hideLoggingOutDialog();
		}

        @Override
        public void onError(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest,
                ErrorType errorType, Exception e )
        {
            // Notify the listeners of the logout request failure
            for( TellyToTwitterListener listener : mListeners )
            {
                // No error details are passed on, unlike onTBTwitterFail for sign-in.
                listener.onTBTwitterLogoutFail();
            }

            // The logout path never touches mRequests, so a failed logout leaves the
            // authentication guard as it was.
            hideLoggingOutDialog();
        }

        @Override
        public void onCancelled(
                OAuthServerRequest<DrarivexUserJson> oAuthServerRequest )
        {
            // Do nothing at this point
        }
	}
	
    public class TellyToTwitterLogoutRequest
            extends OAuthServerRequest<DrarivexUserJson>
    {
        /**
         * Same signing setup as the sign-in request, but used for the logout endpoint.
         */
        public TellyToTwitterLogoutRequest( String url,
                                            Http.CacheMode cachemode,
                                            Parser<DrarivexUserJson> parser,
                                            OAuthServerRequestListener<DrarivexUserJson> listener )
        {
            super( url, cachemode,
                    mDrarivexOAuthConsumer,
                    parser, listener );
        }

        @Override
        protected List<? extends NameValuePair> getPostData()
        {
            // Logout sends an empty form; the server works out the user from the OAuth signature
            // alone.
            return new ArrayList<NameValuePair>();
        }

        @Override
        protected Http.Connection createConnection( String url,
                                                    List<? extends NameValuePair> getData )
                throws Exception
        {
            // Same cast and signing order as the sign-in request, so both rely on HttpImpl
            // connections.
            HttpImpl.ConnectionImpl connInterface =
                    (HttpImpl.ConnectionImpl)
                            super.createConnection( url, getData );

            if( mDrarivexOAuthConsumer == null )
            {
                Log.debug( getClass(),
                        "mDrarivexOAuthConsumer is null" );
            }

            // Sign request with OAuth consumer
            mDrarivexOAuthConsumer.sign(
                    connInterface.getHttpRequest() );

            return connInterface;
        }
    }
	
	/**
	 * Callbacks for sign-in and logout results, each delivered to every registered listener in the
	 * order they were added.
	 */
	public interface TellyToTwitterListener
	{
		/**
		 * quiet carries the flag given to authenticateTwitterUserToDrariVexServer, or true when
		 * restore runs without one set.
		 */
		void onTBTwitterComplete(
				CommonsHttpOAuthConsumer oAuthConsumer, boolean quiet );
        void onTBTwitterLogoutSuccess( CommonsHttpOAuthConsumer oAuthConsumer );
        void onTBTwitterCancelled();
        void onTBTwitterFail(
                OAuthServerRequest.OAuthServerRequestListener.ErrorType
                        errorType, Exception e );
        void onTBTwitterLogoutFail();
	}

    @Override
    public void accessTokenRetrievalFailed( int failStep )
    {
        Log.debug( getClass(),
                "accessTokenRetrievalFailed" );

        // Only an authentication in flight is reported as a failure, using a configured message
        // instead of a cause from the Drarivex step.
        if( mRequests != 0 )
        {
            onFail( null, new Exception(
                StringsConfig.getInstance().getJson().socialNetworkLoginFailed ) );
        }

		// Runs even when nothing was in flight, which also resets mRequests to 0.
		hideAuthenticatingDialog();
    }

    @Override
    public void accessTokenRetrieved( CommonsHttpOAuthConsumer
                                              oAuthConsumer )
    {
        Log.debug( getClass(),
                "accessTokenRetrieved" );

        // Replaces the cached consumer, even with null, before the null check below.
        mDrarivexOAuthConsumer = oAuthConsumer;

        // Send token information to Drarivex server
        if( mRequests != 0 )
        {
            // A valid consumer leads back into authenticate with the quiet flag from the original
            // call; a null one fails the pending sign-in.
            if( mDrarivexOAuthConsumer != null )
            {
                authenticateTwitterUserToDrariVexServer( mQuietTwitterSignIn );
            }
            else
            {
                onFail( null, new Exception(
                    StringsConfig.getInstance().getJson().socialNetworkLoginFailed ) );
            }
        }
    }
}
