/*
 * Obtains and keeps an OAuth access token for the app through a three-step exchange with the
 * configured host, with one signpost consumer shared by every step. setupWithDrariVex starts the
 * chain. The request-token call's listener starts the anonymous-user call, and that call's
 * listener posts the returned verifier to the access-token call. Each step signs its request with
 * the current shared consumer, and the token parser writes the returned tokens into that consumer
 * in place. The last step saves the token and secret to preferences, which the constructor reads
 * back on the next start, and registered listeners are told of success or of which step failed.
 */
package com.drarivex.shared.engine.oAuth;

import android.content.Context;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.http.HttpImpl;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DrarivexOAuth {
	/**
	 * The constructor fills these static fields from string resources, and resetOAuthConsumer
	 * reads them to build each fresh consumer.
	 */
	private static String DRARIVEX_CONSUMER_KEY = "";
	private static String DRARIVEX_CONSUMER_SECRET = "";
	/**
	 * Steps one and three write their reply tokens into this consumer in place, and
	 * resetOAuthConsumer replaces it whole, so callers holding an older reference keep the old
	 * tokens.
	 */
	private CommonsHttpOAuthConsumer mOAuthConsumer;
	/**
	 * One listener per step, reused by every flow, so the step-two verifier field carries over
	 * between flows.
	 */
	private final OAuthStepOneListener mStepOneListener = new OAuthStepOneListener();
	private final OAuthStepTwoListener mStepTwoListener = new OAuthStepTwoListener();
	private final OAuthStepThreeListener mStepThreeListener = new OAuthStepThreeListener();
	/**
	 * Ending a flow does not clear this list, so a listener stays registered, and is called again
	 * by later flows, until removeListener drops it.
	 */
	private final List<DrariVexOAuthListener> mAccessTokenRetrieveListeners = new ArrayList<DrariVexOAuthListener>();
	/**
	 * Set when a flow starts and cleared on every success, error or cancel path, so only one
	 * request chain runs at a time.
	 */
	private Boolean mRequestInProgress = false;
	private static final String DRARIVEX_ACCESS_TOKEN = "DRARIVEX_ACCESS_TOKEN";
	private static final String DRARIVEX_ACCESS_TOKEN_SECRET = "DRARIVEX_ACCESS_TOKEN_SECRET";
	
	/**
	 * accessTokenRetrievalFailed receives 1, 2 or 3, the number of the step whose request failed
	 * or was cancelled.
	 */
	public static interface DrariVexOAuthListener {
		public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer);

		public void accessTokenRetrievalFailed(int failedFunction);
	}

	private static DrarivexOAuth sInstance = null;

	/**
	 * Needs AppContextProvider to hold a context already, since it reads resources and preferences
	 * here.
	 */
	private DrarivexOAuth() {
		Context ctx = AppContextProvider.getContext();
		DRARIVEX_CONSUMER_KEY = ctx.getResources().getString(
				R.string.drarivex_consumer_key);
		DRARIVEX_CONSUMER_SECRET = ctx.getResources().getString(
				R.string.drarivex_consumer_secret);
		mOAuthConsumer = new CommonsHttpOAuthConsumer(DRARIVEX_CONSUMER_KEY,
				DRARIVEX_CONSUMER_SECRET);
		mOAuthConsumer.setSendEmptyTokens(false);

		String access_token = GameUtils.getStringPref(DRARIVEX_ACCESS_TOKEN,
				null);
		String access_token_secret = GameUtils.getStringPref(
				DRARIVEX_ACCESS_TOKEN_SECRET, null);
		// Only the token is checked, so a saved token with no saved secret sets a null secret, and
		// getAccessToken and setupWithDrariVex then treat the consumer as having no token.
		if (access_token != null) {
			mOAuthConsumer.setTokenWithSecret(access_token,
					access_token_secret);
		}
	}

	/**
	 * Builds the instance lazily on the first call, and every later call returns that same
	 * instance.
	 */
	public static DrarivexOAuth getInstance() {
		if (sInstance == null) {
			sInstance = new DrarivexOAuth();
		}
		return sInstance;
	}
	
	/**
	 * Stores whatever token and secret the consumer holds at the time of the call; step three
	 * calls it once the access token has been parsed in.
	 */
	public void saveAccessTokenAndSecret() {
		GameUtils.saveStringPref(DRARIVEX_ACCESS_TOKEN,mOAuthConsumer.getToken());
		GameUtils.saveStringPref(DRARIVEX_ACCESS_TOKEN_SECRET,mOAuthConsumer.getTokenSecret() );
	}
	
	/**
	 * Drops the in-memory token and secret, but leaves the saved preference values as they are.
	 */
	public void resetOAuthConsumer() {
		mOAuthConsumer = new CommonsHttpOAuthConsumer(DRARIVEX_CONSUMER_KEY,DRARIVEX_CONSUMER_SECRET);
	}

	/**
	 * Reads by position, not by name: the first pair's value is the secret and the second's is the
	 * token, so "a=S&b=T" yields {"T", "S"}. A reply with fewer than two pairs, or a pair with
	 * nothing after "=", such as "a=", raises the index exception and yields null.
	 */
	private String[] getTokenAndSecret(String response) {
		String[] ss = null;
		if (response == null)
			return null;
		try {
			String[] splitResponse = response.split("&");
			String tokenSecret = splitResponse[0].split("=")[1];
			String token = splitResponse[1].split("=")[1];
			ss = new String[] { token, tokenSecret };
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return ss;
	}

	private CommonsHttpOAuthConsumer getOAuthConsumer() {
		return mOAuthConsumer;
	}
	
	/**
	 * Returns the consumer only when it holds both a token and a secret; while a flow runs, that
	 * can be the step-one request token.
	 */
	public CommonsHttpOAuthConsumer getAccessToken() {
		return (getOAuthConsumer().getToken() != null && getOAuthConsumer().getTokenSecret() != null) ? 
				getOAuthConsumer() : null;
	}

	/**
	 * ArrayList semantics: adding the same listener twice gets it called twice, and a remove takes
	 * out only one copy.
	 */
	public boolean addListener(DrariVexOAuthListener listener) {
		return mAccessTokenRetrieveListeners.add(listener);
	}

	public boolean removeListener(DrariVexOAuthListener listener) {
		return mAccessTokenRetrieveListeners.remove(listener);
	}

	/**
	 * The mRequestInProgress check keeps a caller who arrives mid-flow from receiving the step-one
	 * request token, and queues that caller for the end of the flow instead.
	 */
	public void setupWithDrariVex(DrariVexOAuthListener listener) {
		// A consumer that already holds both a token and a secret, outside a running flow, is
		// handed back at once, without queueing the listener or sending a request.
		if (!mRequestInProgress && getOAuthConsumer().getToken() != null && getOAuthConsumer().getTokenSecret() != null) {
			listener.accessTokenRetrieved(getOAuthConsumer());
		} else {
			mAccessTokenRetrieveListeners.add(listener);
			// A caller arriving while a flow runs is only queued, and gets its result from the
			// flow already in progress.
			if (!mRequestInProgress) {
				mRequestInProgress = true;
				// Clears any old token, so the request-token call is signed with the consumer key
				// and secret alone.
				resetOAuthConsumer();
				String url = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() + "/api/1.0/oauth/request_token/";
				OAuthStepOneRequest stepOneRequest = new OAuthStepOneRequest(
						mStepOneListener, new OAuthStepOneResponseParser(), url, Http.CacheMode.FORCE_DONT_USE);
				
				new OAuthServerRequestTask<CommonsHttpOAuthConsumer>(mStepOneListener)
						.execute(stepOneRequest);
			}
		}
	}
	/**
	 * ****************** START OF STEP ONE ******************
	 */
	public class OAuthStepOneRequest extends
			OAuthServerRequest<CommonsHttpOAuthConsumer> {
		/**
		 * The super call gets the consumer the field holds at construction, but createConnection
		 * signs with the one the field holds when the connection is made.
		 */
		public OAuthStepOneRequest(
				OAuthServerRequest.OAuthServerRequestListener<CommonsHttpOAuthConsumer> listener,
				com.drarivex.shared.engine.parsers.Parser<CommonsHttpOAuthConsumer> parser,
				String url, Http.CacheMode cachemode) {
			super(url, cachemode, mOAuthConsumer, parser, listener);
		}

		@Override
		protected Http.Connection createConnection(String url,
				List<? extends NameValuePair> postData) throws Exception {
			HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(
					url, postData);

			getOAuthConsumer().sign(connection.getHttpRequest());

			return connection;
		}
	}

	/**
	 * Its onResult ignores the parsed consumer and goes straight to step two, because the parser
	 * has already put the request token into the shared consumer.
	 */
	public class OAuthStepOneListener
			implements
			OAuthServerRequest.OAuthServerRequestListener<CommonsHttpOAuthConsumer>,
			com.drarivex.shared.engine.requests.OAuthServerRequestTask.OAuthServerRequestTaskListener<CommonsHttpOAuthConsumer> {
		@Override
		public void onResult(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest,
				CommonsHttpOAuthConsumer result) {
			Log.debug(getClass(), "onResult");
			// The URL becomes host + "/api/2/oauth/" + appUid + "/anon/" + a newly generated id,
			// and the request is signed with the request token from step one.
			String UNIQUEID = Utils.generateUniqueAppID();
			String appUid = SharedConfig.getInstance().getSharedConfigJson().appUid;
			String url = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() + "/api/2/oauth/" + appUid + "/anon/" + UNIQUEID;
			OAuthStepTwoRequest request = new OAuthStepTwoRequest(
					url,
					Http.CacheMode.FORCE_DONT_USE, new OAuthStepTwoResponseParser(),mStepTwoListener);
			new OAuthServerRequestTask<StepTwoResponse>(mStepTwoListener).execute(request);
		}

		@Override
		public void onRequestStarted(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {
		}

		@Override
		public void onError(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest,
				OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
			// Each failure path clears the flag and the consumer before notifying, so a listener
			// may call setupWithDrariVex again from inside its callback.
			mRequestInProgress = false;
			resetOAuthConsumer();
			// Iterates over a copy so that listeners can add or remove themselves during the
			// callback without disturbing the loop.
			for (DrariVexOAuthListener listener : new ArrayList<DrariVexOAuthListener>(mAccessTokenRetrieveListeners)) {
				if (listener != null)
					listener.accessTokenRetrievalFailed(1);
			}
		}

		@Override
		public void onCancelled(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {
			// A cancelled step fails the flow, as an error does.
			onError(serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType.GENERAL, null);
		}

		@Override
		public void onRequestFinished(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest,
				CommonsHttpOAuthConsumer result, boolean success) {
		}
	}

	/**
	 * Used by step one and by step three, so both replies must have the secret-first
	 * "x=secret&y=token" layout.
	 */
	public class OAuthStepOneResponseParser implements
			com.drarivex.shared.engine.parsers.Parser<CommonsHttpOAuthConsumer> {
		@Override
		public CommonsHttpOAuthConsumer parse(InputStream inputStream,
				String encoding, boolean json_array) throws Parser.ParseException {
			// This returns the shared consumer after changing it in place. A body that cannot be
			// read or split is a parse error, and the step fails.
			CommonsHttpOAuthConsumer consumer = getOAuthConsumer();
			String response = null;
			try {
				response = Utils.drainInputStream(inputStream, encoding);
			} catch (UnsupportedEncodingException e) {
				Log.debug(getClass(), e.toString());
				throw new Parser.ParseException(e);
			} catch (IOException e) {
				Log.debug(getClass(), e.toString());
				throw new Parser.ParseException(e);
			}
			// A null body or a badly split body returns null here, and that becomes a parse error
			// below.
			String[] tokenAndSecret = getTokenAndSecret(response);
			if (tokenAndSecret != null) {
				consumer.setTokenWithSecret(tokenAndSecret[0],tokenAndSecret[1]);
			} else {
				throw new Parser.ParseException(new IOException("No token and secret in the reply"));
			}
			return consumer;
		}
	}

	/**
	 * ****************** END OF STEP ONE ******************
	 */

	/**
	 * ****************** START OF STEP TWO ******************
	 */

	public class OAuthStepTwoRequest extends OAuthServerRequest<StepTwoResponse> {
		public OAuthStepTwoRequest(
				String url, Http.CacheMode cachemode,
				Parser<StepTwoResponse> parser,
				OAuthServerRequest.OAuthServerRequestListener<StepTwoResponse> stepTwoResponseListener) {
			super(url, cachemode, mOAuthConsumer, parser,stepTwoResponseListener);
		}

		@Override
		protected Http.Connection createConnection(String url,
				List<? extends NameValuePair> postData) throws Exception {
			HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(
					url, postData);

			getOAuthConsumer().sign(connection.getHttpRequest());

			return connection;
		}
	}

	public class OAuthStepTwoListener implements
			OAuthServerRequest.OAuthServerRequestListener<StepTwoResponse>,
			OAuthServerRequestTask.OAuthServerRequestTaskListener<StepTwoResponse> {
		/**
		 * Empty until the first step-two result, then keeps the last verifier received.
		 */
		private String oAuthVerifier = "";

		@Override
		public void onResult(
				OAuthServerRequest<StepTwoResponse> serverRequest,
				StepTwoResponse result) {
			Log.debug(getClass(), "onResult");
			final List<NameValuePair> pair = new ArrayList<NameValuePair>();
			// getValue reads the field each time it is called, so the post carries the verifier
			// assigned just below even though the pair is built first.
			pair.add(new NameValuePair() {

				@Override
				public String getValue() {
					return oAuthVerifier;
				}

				@Override
				public String getName() {
					return "oauth_verifier";
				}
			});
			// The step-two parser does not throw on bad JSON, so the verifier and key can be null
			// here.
			oAuthVerifier = result.oauth_verifier;
			GameUtils.setDrarivexUserId(result.key);
			// The analytics user id is set only when the enable_crashlytics_userid resource flag
			// is true.
			if (AppContextProvider.getContext().getResources().getBoolean(R.bool.enable_crashlytics_userid)) {
				AppAnalytics.getInstance().setUserId(result.key);
			}
			String url = SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() + "/api/1.0/oauth/access_token/";
			// Reuses the step-one parser, so the access token and secret replace the request token
			// in the shared consumer.
			OAuthStepThreeRequest request = new OAuthStepThreeRequest(
					url,
					Http.CacheMode.FORCE_DONT_USE, new OAuthStepOneResponseParser(),mStepThreeListener);
			// The verifier goes as post data, and the request is signed with the request token and
			// secret from step one.
			request.setPostData(pair);
			new OAuthServerRequestTask<CommonsHttpOAuthConsumer>(mStepThreeListener).execute(request);
		}

		@Override
		public void onRequestStarted(
				OAuthServerRequest<StepTwoResponse> serverRequest) {
		}

		@Override
		public void onError(OAuthServerRequest<StepTwoResponse> serverRequest,
				OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
			mRequestInProgress = false;
			resetOAuthConsumer();
			for (DrariVexOAuthListener listener : new ArrayList<DrariVexOAuthListener>(mAccessTokenRetrieveListeners)) {
				if (listener != null)
					listener.accessTokenRetrievalFailed(2);
			}
		}

		@Override
		public void onCancelled(
				OAuthServerRequest<StepTwoResponse> serverRequest) {
			onError(serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType.GENERAL, null);
		}

		@Override
		public void onRequestFinished(
				OAuthServerRequest<StepTwoResponse> serverRequest,
				StepTwoResponse result, boolean success) {
		}
	}

	/**
	 * Returns a response object even when reading or JSON parsing fails, so this step never fails
	 * with a parse error.
	 */
	public class OAuthStepTwoResponseParser implements Parser<StepTwoResponse> {

		@Override
		public StepTwoResponse parse(InputStream inputStream, String encoding,
				boolean json_array) throws Parser.ParseException {
			StepTwoResponse stepTwoResponse = new StepTwoResponse();
			String response;
			try {
				response = Utils.drainInputStream(inputStream, encoding);
				try {
					JSONObject responseJSON = new JSONObject(response); 
					stepTwoResponse.oauth_verifier = responseJSON
							.getString("oauth_verifier");
					JSONObject userObject = responseJSON.getJSONObject("user");
					stepTwoResponse.app_uid = userObject.getString("app_uid");
					stepTwoResponse.key = userObject.getString("key");
				} catch (JSONException e) {
					// Fields are filled in order, so a reply with a verifier but no "user" object
					// keeps the verifier and leaves app_uid and key null.
					Log.error(getClass(), e.toString());
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return stepTwoResponse;
		}

	}

	/**
	 * Plain holder for the step-two JSON fields, which step two's listener reads.
	 */
	public class StepTwoResponse {
		public String app_uid;
		public String key;
		public String oauth_verifier;
	}

	/**
	 * ****************** END OF STEP TWO ******************
	 */

	public class OAuthStepThreeRequest extends
			OAuthServerRequest<CommonsHttpOAuthConsumer> {
		/**
		 * As in step one, signing uses the consumer the field holds when the connection is made,
		 * still carrying the request token.
		 */
		public OAuthStepThreeRequest(
				String url, Http.CacheMode cachemode,
				Parser<CommonsHttpOAuthConsumer> parser,
				OAuthServerRequest.OAuthServerRequestListener<CommonsHttpOAuthConsumer> listener) {
			super(url, cachemode, mOAuthConsumer, parser,listener);
		}

		@Override
		protected Http.Connection createConnection(String url,
				List<? extends NameValuePair> postData) throws Exception {
			HttpImpl.ConnectionImpl connection = (HttpImpl.ConnectionImpl) super.createConnection(
					url, postData);

			getOAuthConsumer().sign(connection.getHttpRequest());

			return connection;
		}
	}

	public class OAuthStepThreeListener
			implements
			OAuthServerRequest.OAuthServerRequestListener<CommonsHttpOAuthConsumer>,
			com.drarivex.shared.engine.requests.OAuthServerRequestTask.OAuthServerRequestTaskListener<CommonsHttpOAuthConsumer> {

		@Override
		public void onResult(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest,
				CommonsHttpOAuthConsumer result) {
			Log.debug(getClass(), "onResult");
			// The flag is cleared before notifying, so a listener that calls setupWithDrariVex
			// from inside its callback receives the new token at once.
			mRequestInProgress = false;
			// The consumer now holds the access token from the step-three parser, and saving it
			// lets the next constructor restore it without running the flow again.
			saveAccessTokenAndSecret();
			for (DrariVexOAuthListener listener : new ArrayList<DrariVexOAuthListener>(mAccessTokenRetrieveListeners)) {
				if (listener != null)
					listener.accessTokenRetrieved(getOAuthConsumer());
			}
		}

		@Override
		public void onRequestStarted(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {
		}

		@Override
		public void onError(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest,
				OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e) {
			mRequestInProgress = false;
			resetOAuthConsumer();
			for (DrariVexOAuthListener listener : new ArrayList<DrariVexOAuthListener>(mAccessTokenRetrieveListeners)) {
				if (listener != null)
					listener.accessTokenRetrievalFailed(3);
			}
		}

		@Override
		public void onCancelled(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest) {
			// A cancelled step three fails the flow with code 3, through the same path as an
			// error.
			onError(serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType.GENERAL, null);
		}

		@Override
		public void onRequestFinished(
				OAuthServerRequest<CommonsHttpOAuthConsumer> serverRequest,
				CommonsHttpOAuthConsumer result, boolean success) {
		}
	}
}
