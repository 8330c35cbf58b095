/*
 * Central hub for social and Drarivex sign-in, relaying callbacks from three OAuth singletons and
 * a headless TwitterFragment. setActiveActivity binds the controller to the current activity,
 * registers it as their listener and, the first time only, restores saved sessions. Each incoming
 * callback may first update state, show an error or clear tokens, and is then relayed to every
 * registered listener whose weak reference is still alive. The consumer from Facebook completion
 * or Drarivex token retrieval is kept for Consumer() and isFBConnected(). Several methods read
 * mActivity without a null check, so setActiveActivity must run before them.
 */
package com.drarivex.shared.engine;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.oAuth.TellyToTwitterOAuth;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.fragments.ErrorDialogFragment;
import com.drarivex.shared.ui.fragments.TwitterFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Listens to the Drarivex, Facebook and Twitter OAuth callbacks,
 * keeps the current consumer and forwards the callbacks to registered listeners.
 */
public class OAuthController implements DrarivexOAuth.DrariVexOAuthListener, TellyToFacebookOAuth.TellyToFacebookListener, TellyToTwitterOAuth.TellyToTwitterListener, TwitterFragment.TwitterFragmentListener {

    /**
     * The JVM initializes this holder class on the first getInstance() call, so the single
     * controller is created at that moment and only once.
     */
    private static class OAuthControllerHolder {

        static final OAuthController sInstance = new OAuthController();
    }

    /**
     * Callbacks relayed by the controller; each method mirrors the same-named callback the
     * controller itself receives.
     */
    public interface OAuthControllerListener 
    {
    	public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer, boolean alreadyLoggedIn);
    	public void onTBFacebookFail();
    	public void onTBFacebookLogoutSuccess(CommonsHttpOAuthConsumer consumer);
    	public void onTBFacebookLogoutFail();
    	public void onTBFacebookCancelled();
    	
    	public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean alreadyLoggedIn);
    	public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception result);
    	public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer);
    	public void onTBTwitterLogoutFail();
    	public void onTBTwitterCancelled();
    	
        public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer);
        public void accessTokenRetrievalFailed(int failStep);
    }
    
	/**
	 * Held weakly so registering an activity or fragment does not keep it alive; entries whose
	 * referent was collected stay in the list and are skipped during dispatch.
	 */
	private final ArrayList<WeakReference<OAuthControllerListener>> mOAuthControllerListeners = new ArrayList<WeakReference<OAuthControllerListener>>();
    
    public static OAuthController getInstance() {
        return OAuthControllerHolder.sInstance;
    }
    
    private OAuthController() {
    }
    
    /**
     * Compares by reference identity, so registering the same object twice stores it once.
     */
    public void addOAuthListener(OAuthControllerListener l) {
    	for(WeakReference<OAuthControllerListener> listener : mOAuthControllerListeners) {
    		if (listener.get() == l) {
    			return;
    		}
    	}
    	
    	mOAuthControllerListeners.add(new WeakReference(l));
    }
    
    /**
     * Removes only the first entry whose referent is l, by index, and returns at once, so the loop
     * never continues over shifted indices.
     */
    public void removeOAuthListener(OAuthControllerListener l) {
    	if (mOAuthControllerListeners.isEmpty()) {
    		return;
    	} else {
    		for(int i=0;i < mOAuthControllerListeners.size(); i++) 
    		{
    			WeakReference<OAuthControllerListener> lc = mOAuthControllerListeners.get(i);
    			
    			if (lc.get() == l) {
    				mOAuthControllerListeners.remove(i);
    				return;
    			}	
    		}
    	}
    }

    /**
     * Written by onTBFacebookComplete and accessTokenRetrieved, whichever arrives last; Twitter
     * callbacks never touch it, and it stays null until one of those two runs.
     */
    private CommonsHttpOAuthConsumer mConsumer = null;
    private AppCompatActivity mActivity = null;
    private TwitterFragment mTwitterFragment;

    public CommonsHttpOAuthConsumer Consumer() {
        return mConsumer;
    }

    /**
     * Drops the current Drarivex consumer and starts setup again with this controller as listener,
     * so the outcome comes back through accessTokenRetrieved or accessTokenRetrievalFailed.
     */
    public void reauthenticateToDrarivex() {
        DrarivexOAuth.getInstance().resetOAuthConsumer();
        DrarivexOAuth.getInstance().setupWithDrariVex(this);
    }



	/**
	 * Since the controller is a process-wide singleton, this flag keeps session restoration to the
	 * first setActiveActivity call even as activities come and go.
	 */
	private boolean mPostSetupPerformed = false;
   
    /**
     * Rebinds the Facebook and Twitter singletons to the new activity, then reuses the headless
     * TwitterFragment found by its "TwitterFragment" tag or adds a new one, so a recreated
     * activity gets no second copy.
     */
    public void setActiveActivity(AppCompatActivity activity) {
    	mActivity = activity;
    	TellyToFacebookOAuth.getInstance().setListener(activity, this);
    	TellyToTwitterOAuth.getInstance().addListener(activity, this);
    	mTwitterFragment = (TwitterFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TwitterFragment");
    	if (mTwitterFragment == null) {
    		mTwitterFragment = new TwitterFragment();
    		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
    		ft.add(mTwitterFragment, "TwitterFragment");
    		// commitAllowingStateLoss lets the add go through even after the activity saved its
    		// state; a finishing activity gets no commit.
    		if (activity != null && !activity.isFinishing()) {
        		ft.commitAllowingStateLoss();
    		}
    	}
    	// Set on both the reused and the new fragment so twitterFragmentSignedIn always reaches
    	// this controller.
    	mTwitterFragment.setListener(this);
    	if (!mPostSetupPerformed) {
    		mPostSetupPerformed = true;
    		performPostSetup();
    	}
    }

    /**
     * Restores any previously authenticated Drarivex, Facebook and Twitter sessions, in that
     * order.
     */
    private void performPostSetup() {
    	// Restore already authenticated accounts
    	DrarivexOAuth.getInstance().setupWithDrariVex(this);
    	TellyToFacebookOAuth.getInstance().restoreFacebookUserToDrariVexServer();
    	TellyToTwitterOAuth.getInstance().restoreTwitterUserToDrariVexServer();
    }
    
	
    @Override
	public void onTBFacebookComplete(CommonsHttpOAuthConsumer consumer,boolean alreadyLoggedIn) {
		// Stored before relaying so listeners that call Consumer() or isFBConnected() during the
		// callback already see the new consumer.
		mConsumer = consumer;
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBFacebookComplete(consumer, alreadyLoggedIn);
			}
		}
	}

	@Override
	public void onTBFacebookFail() {
        // Shows the error dialog and quietly clears Facebook tokens before listeners are told.
        showFacebookError(StringsConfig.getInstance().getJson().socialNetworkLoginFailed);
        TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBFacebookFail();
			}
		}
	}
	
	@Override
	public void onTBFacebookLogoutSuccess(final CommonsHttpOAuthConsumer consumer) {
        if (mActivity != null) {
            // runOnUiThread makes the toast appear on the UI thread whichever thread delivers this
            // callback.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mActivity, StringsConfig.getInstance().getJson().stringLoggedOut, Toast.LENGTH_SHORT).show();
                }
            });
        }

		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBFacebookLogoutSuccess(consumer);
			}
		}
		
	}

	@Override
	public void onTBFacebookLogoutFail() {
		showFacebookError(StringsConfig.getInstance().getJson().facebookLogoutError);
        TellyToFacebookOAuth.getInstance().clearAllTokensQuietly();
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBFacebookLogoutFail();
			}
		}
		
	}

	
	@Override
	public void onTBFacebookCancelled() {
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBFacebookCancelled();
			}
		}
	}

	@Override
	public void onTBTwitterComplete(CommonsHttpOAuthConsumer consumer, boolean alreadyLoggedIn) {
		// Unlike Facebook completion, this leaves mConsumer unchanged.
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBTwitterComplete(consumer, alreadyLoggedIn);
			}
		}
	}

	@Override
	public void onTBTwitterFail(OAuthServerRequest.OAuthServerRequestListener.ErrorType errorType, Exception result) {
		Log.debug(getClass(), "onTBTwitterFail ErrorType:" + errorType + " Exception:" + result.getLocalizedMessage());
		// Needs a non-null result and a set mActivity, since both are dereferenced here.
		ErrorDialogFragment.show(mActivity.getSupportFragmentManager(), StringsConfig.getInstance().getJson().twitterErrorTitle, result.getLocalizedMessage(), "TWITTER_ERROR");
        // Signs out the stored account, resets the tweet store and clears tokens before relaying,
        // so listeners see the signed-out state.
        TweetStore.getInstance().getAccount().signOut();
        TweetStore.getInstance().reset();
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBTwitterFail(errorType, result);
			}
		}
	}

	@Override
	public void onTBTwitterLogoutSuccess(CommonsHttpOAuthConsumer consumer) {	
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBTwitterLogoutSuccess(consumer);
			}
		}
	}

	@Override
	public void onTBTwitterLogoutFail() {
        // Clears tokens without any dialog, unlike the Facebook logout failure.
        TellyToTwitterOAuth.getInstance().clearAllTokensQuietly();
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBTwitterLogoutFail();
			}
		}
	}

	@Override
	public void onTBTwitterCancelled() {
		for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
		{
			if (l.get() != null) {
				l.get().onTBTwitterCancelled();
			}
		}
	}
	

	
	@Override
    public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
        Log.debug(getClass(), "DrarivexOAuth accessTokenRetrieved");

        // Shares the field with Facebook completion, so a Drarivex token arriving later replaces a
        // Facebook consumer.
        mConsumer = consumer;

	    for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
	    {
	    	if (l.get() != null) {
	    		l.get().accessTokenRetrieved(consumer);
	    	}
	    }
    }

	@Override
	public void accessTokenRetrievalFailed(int failStep) {
        Log.debug(getClass(), "DrarivexOAuth accessTokenRetrievalFailed");

        // The save follows the reset, so the token and secret stored are those left after the
        // reset.
        DrarivexOAuth.getInstance().resetOAuthConsumer();
        DrarivexOAuth.getInstance().saveAccessTokenAndSecret();


	    for(WeakReference<OAuthControllerListener> l : mOAuthControllerListeners) 
	    {
	    	if (l.get() != null) {
	    		l.get().accessTokenRetrievalFailed( failStep);
	    	}
	    }
	}
	
    /**
     * Does nothing when no activity is bound; otherwise one transaction removes any dialog tagged
     * NO_CONNECTION_DIALOG_TAG and adds a new error dialog.
     */
    private void showFacebookError(String error)
    {
    	if (mActivity != null) {
    		FragmentTransaction ft =mActivity.getSupportFragmentManager().beginTransaction();

            Fragment prev = mActivity.getSupportFragmentManager().findFragmentByTag(SharedAttributes.NO_CONNECTION_DIALOG_TAG);

    		if (prev != null) {
    			ft.remove(prev);
    		}

    		// Adding the transaction to the back stack lets a back press undo it and close the
    		// dialog.
    		ft.addToBackStack(null);
    		
    		// Without a connection the no-network message is shown instead of the error argument.
    		if (!Utils.hasInternet()) {
    			ErrorDialogFragment edf = ErrorDialogFragment.newInstance(StringsConfig.getInstance().getJson().noNetworkConnectionTitle , StringsConfig.getInstance().getJson().noNetworkConnectionMessage);	 
    			ft.add(edf, null);
                ft.commitAllowingStateLoss();
    		} else {
    			ErrorDialogFragment edf = ErrorDialogFragment.newInstance(StringsConfig.getInstance().getJson().facebookErrorTitle, error  );
    			ft.add(edf, null);
                ft.commitAllowingStateLoss();
    		}
    	}
    }
    
    /**
     * Facebook counts as connected only with both a Drarivex consumer and a Facebook access token.
     */
    public boolean isFBConnected() {
    	return Consumer() != null && TellyToFacebookOAuth.getInstance().hasFacebookAccessToken();
    }
    
    public boolean isTwitterConnected() {
    	// Twitter counts as connected only with both a Twitter access token and a signed-in tweet
    	// store account.
    	return TellyToTwitterOAuth.getInstance().hasTwitterAccessToken() && TweetStore.getInstance().getAccount().isSignedIn();
    }
    
    public void doSignIntoFacebook() {
    	AppAnalytics.getInstance().facebookConnectPressed();
		TellyToFacebookOAuth.getInstance().authenticateFacebookUserToDrariVexServer(false);
    }
    
    public void doLogOutFacebook() {
    	AppAnalytics.getInstance().facebookLogoutMenuPressed();
    	TellyToFacebookOAuth.getInstance().clearAllTokens();
    	TellyToFacebookOAuth.getInstance().logOut();
    }

    /**
     * Prefers the fragment kept by setActiveActivity, else looks it up by tag; if neither exists
     * nothing happens.
     */
    public void doSignIntoTwitter(boolean quiet) {
    	AppAnalytics.getInstance().gameTappedTwitterLogin();
    	if (mTwitterFragment != null) {
    		mTwitterFragment.signIn();
    	} else {
    		TwitterFragment frag = (TwitterFragment) mActivity.getSupportFragmentManager().findFragmentByTag("TwitterFragment");
    		if (frag != null) {
    			frag.signIn();
    		}
    	}
    }
    
    public void doLogOutTwitter() {
    	AppAnalytics.getInstance().twitterLogoutMenuPressed();
    	// Order: sign out the account, reset the store, refresh the account, then clear tokens and
    	// log out.
    	TweetStore.getInstance().getAccount().signOut();
    	TweetStore.getInstance().reset();
    	TweetStore.getInstance().getAccount().refresh();
    	TellyToTwitterOAuth.getInstance().clearAllTokens();
    	TellyToTwitterOAuth.getInstance().logOut();
    }
    
    @Override
	public void twitterFragmentSignedIn() {
    	// After the headless fragment reports a Twitter sign-in, the Twitter user is authenticated
    	// with the Drarivex server.
    	TellyToTwitterOAuth.getInstance().authenticateTwitterUserToDrariVexServer(false);
	}

}
