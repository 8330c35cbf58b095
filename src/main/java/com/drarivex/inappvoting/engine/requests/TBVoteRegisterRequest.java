/*
 * Registers a device for voting by posting a license receipt and its signature, over an OAuth
 * request, to a URL built from the device id. The outcome goes to the one TBVoteRegisterListener
 * given at construction. postRegisterVote checks its inputs, packs them into a
 * VoteRegisterPendingObject and runs a VoteRegisterServerRequest through an
 * OAuthServerRequestTask, with mActionhandler listening to both. On success the handler resets
 * mNumRequestFails. On error it counts the failure, then either re-posts the same pending object
 * after a delay or reports failure once the count reaches votingRetryAttempts.
 */
package com.drarivex.inappvoting.engine.requests;

import android.os.Handler;

import com.drarivex.inappvoting.engine.types.TBVoteStateJson;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class TBVoteRegisterRequest {

	/**
	 * One handler serves every request this instance starts, so all results reach the same
	 * listener.
	 */
	private final VoteRegisterRequestHandler mActionhandler = new VoteRegisterRequestHandler();
	/**
	 * Counts consecutive failures; it is reset by the public postRegisterVote and by a success,
	 * and kept across delayed retries.
	 */
	private int mNumRequestFails = 0;

	public TBVoteRegisterRequest(TBVoteRegisterListener l) {
		mActionhandler.setListener(l);
	}

	public interface TBVoteRegisterListener {
		public void handleVoteRegisterPostSuccess(TBVoteStateJson vote_state);

		public void handleVoteRegisterPostFailed(int http_error_code, String msg);
	}

	public class VoteRegisterPendingObject {
		public String mSignature;
		public String mBase64;
		public String mDeviceId;

		/**
		 * Builds a single form field named json that holds platform, receipt and signature, or
		 * returns null when either string is null. The device id is not in the body; it travels in
		 * the URL.
		 */
		public BasicNameValuePair createParam() {
			BasicNameValuePair param = null;

			if (mBase64 != null && mSignature != null) {
				// post data
				JSONObject json = new JSONObject();
				try {
					json.put("platform", "android");
					json.put("receipt", mBase64);
					json.put("signature", mSignature);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				String jsonPost = json.toString();
				param = new BasicNameValuePair("json", jsonPost);
			}
			return param;
		}
	}

	public class VoteRegisterServerRequest extends OAuthServerRequest<TBVoteStateJson> {

		private VoteRegisterPendingObject mPostObject = null;

		public VoteRegisterServerRequest(String url, Http.CacheMode cachemode, VoteRegisterPendingObject postObject,
				CommonsHttpOAuthConsumer consumer, Parser<TBVoteStateJson> parser, VoteRegisterRequestHandler listener) {
			super(url, cachemode, consumer, parser, listener);
			mPostObject = postObject;
			// Runs after mPostObject is assigned, so the post data reflects the pending object.
			generatePostData();
		}

		protected void generatePostData() {

			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();

			if (mPostObject != null) {
				BasicNameValuePair param = mPostObject.createParam();
				if (param != null) {
					postData.add(param);
					super.setPostData(postData);
					return;
				}

			}
			// With no pending object, or one lacking receipt or signature, the request gets null
			// post data.
			super.setPostData(null);
		}

		public VoteRegisterPendingObject getPendingObject() {
			return mPostObject;
		}
	}

	public void postRegisterVote(String base64, String signature, String device_id) {
		postRegisterVote(base64, signature, device_id, true);
	}

	/**
	 * Retries pass false, so the count keeps growing toward votingRetryAttempts.
	 */
	public void postRegisterVote(String base64, String signature, String device_id, boolean clear_fails) {
		// attempt to register
		if (clear_fails == true) {
			mNumRequestFails = 0;
		}

		// In sample-license mode the empty checks are skipped, because the receipt and signature
		// are replaced below by configured sample values.
		if (!SharedConfig.getInstance().getSharedConfigJson().inappSampleLicense) {
			// go no further without signature and base64 strings
			if (base64 == null || base64.length() == 0 || signature == null || signature.length() == 0) {
				// Each early exit reports -1 with a short message and starts no request; during a
				// retry it also ends the retry chain.
				if (mActionhandler != null && mActionhandler.mListener != null)
					mActionhandler.mListener.handleVoteRegisterPostFailed(-1, "no license");
				return;
			}
		}

		if (device_id == null || device_id.length() == 0) {
			// go no further without device_id
			if (mActionhandler != null && mActionhandler.mListener != null)
				mActionhandler.mListener.handleVoteRegisterPostFailed(-1, "no device id");
			return;
		}

		String url = SharedConfig.getInstance().getSharedConfigJson().getTBVoteRegisterUrl(device_id);

		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();
		if (consumer == null) {
			if (mActionhandler != null && mActionhandler.mListener != null)
				mActionhandler.mListener.handleVoteRegisterPostFailed(-1, "no oauth");
			return;
		}

		VoteRegisterPendingObject pending_action = new VoteRegisterPendingObject();
		pending_action.mDeviceId = device_id;
		pending_action.mBase64 = base64;
		pending_action.mSignature = signature;

		// override for test license
		if (SharedConfig.getInstance().getSharedConfigJson().inappSampleLicense) {
			pending_action.mBase64 = SharedConfig.getInstance().getSharedConfigJson().inappSampleLicenseBase64License;
			pending_action.mSignature = SharedConfig.getInstance().getSharedConfigJson().inappSampleLicenseSignature;
		}

		OAuthServerRequestTask<TBVoteStateJson> get = new OAuthServerRequestTask<TBVoteStateJson>(mActionhandler);
		VoteRegisterServerRequest eventRequest = new VoteRegisterServerRequest(url, Http.CacheMode.FORCE_DONT_USE,
				pending_action, consumer, new JsonParser<TBVoteStateJson>(TBVoteStateJson.class), mActionhandler);
		get.execute(eventRequest);
	}

	public class VoteRegisterRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteStateJson>,
			OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteStateJson> {
		TBVoteRegisterListener mListener = null;

		public void setListener(TBVoteRegisterListener l) {
			mListener = l;
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<TBVoteStateJson> serverRequest) {

		}

		@Override
		public void onRequestFinished(OAuthServerRequest<TBVoteStateJson> serverRequest, TBVoteStateJson result,
				boolean success) {

		}

		@Override
		public void onResult(OAuthServerRequest<TBVoteStateJson> serverRequest, TBVoteStateJson result) {
			if (mListener != null) {
				if (mListener != null)
					mListener.handleVoteRegisterPostSuccess(result);
			}

			// Success ends a run of failures, so a later error counts from zero.
			mNumRequestFails = 0;
		}

		@Override
		public void onError(final OAuthServerRequest<TBVoteStateJson> serverRequest, ErrorType type, Exception e) {

			// Example: with votingRetryAttempts 3, errors one and two reach counts 1 and 2 and
			// schedule retries. Error three reaches 3, which is not below 3, so the failure is
			// reported after three attempts in all. The interval is in seconds, converted to
			// milliseconds.
			mNumRequestFails++;
			// should we try in a second if allowable
			if (mNumRequestFails < SharedConfig.getInstance().getSharedConfigJson().votingRetryAttempts) {
				int delay = SharedConfig.getInstance().getSharedConfigJson().votingRegisterToVoteRetryInterval * 1000;
				// try again
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The cast holds because this class hands the handler only
						// VoteRegisterServerRequest objects, built in postRegisterVote.
						VoteRegisterPendingObject pending_action = ((VoteRegisterServerRequest) serverRequest)
								.getPendingObject();
						// use false to not clear fails, otherwise results in infinite loop
						postRegisterVote(pending_action.mBase64, pending_action.mSignature, pending_action.mDeviceId,
								false);
					}
				}, delay);
			} else {
				// On the final failure, an HttpResponseException yields its status code and
				// message; any other error yields -1 and unknown.
				if (e instanceof HttpResponseException) {
					mListener.handleVoteRegisterPostFailed(((HttpResponseException) e).getStatusCode(),
							((HttpResponseException) e).getMessage());
				} else {
					mListener.handleVoteRegisterPostFailed(-1, "unknown");
				}
			}
		}

		@Override
		public void onCancelled(OAuthServerRequest<TBVoteStateJson> serverRequest) {
			if (mListener != null) {
				// Cancellation reports -1 without retrying or changing mNumRequestFails.
				mListener.handleVoteRegisterPostFailed(-1, "cancelled");
			}
		}
	}

}
