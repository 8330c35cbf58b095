/*
 * Submits a vote for a contestant as a signed OAuth POST, optionally carrying an in-app purchase
 * receipt, and reports the outcome together with the contestant and order it belongs to.
 * postSendVote stores the arguments in a VoteSendPendingObject, which VoteSendServerRequest turns
 * into a single JSON form field, and executes it with an OAuthServerRequestTask. The shared
 * VoteSendRequestHandler reads the pending object back from the finished request. Every success,
 * error or cancel callback therefore echoes the contestant id, contestant name and order id.
 * Failures are passed straight to the listener and are never retried.
 */
package com.drarivex.inappvoting.engine.requests;

import com.drarivex.inappvoting.engine.types.TBVoteSendJson;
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

public class TBVoteSendRequest
{
	/**
	 * Holds the pending object so the handler callbacks can recover which contestant and order a
	 * response belongs to. The post body is built once, in the constructor.
	 */
	public class VoteSendServerRequest extends OAuthServerRequest<TBVoteSendJson>
	{
		private VoteSendPendingObject mPostObject = null;

		public VoteSendServerRequest(String url, Http.CacheMode cachemode, VoteSendPendingObject postObject, CommonsHttpOAuthConsumer consumer, Parser<TBVoteSendJson> p, VoteSendRequestHandler listener)
		{
			super(url, cachemode, consumer, p, listener);
			mPostObject = postObject;
			generatePostData();
		}

		/**
		 * Produces a single "json" form pair, or null post data when there is no pending object or
		 * createParam returns null.
		 */
		protected void generatePostData()
		{
			ArrayList<NameValuePair> postData = new ArrayList<NameValuePair>();
			if (mPostObject != null)
			{
				BasicNameValuePair param = mPostObject.createParam();
				if (param != null)
				{
					postData.add(param);
					super.setPostData(postData);
					return;
				}
			}
			super.setPostData(null);
		}

		public VoteSendPendingObject getPendingObject()
		{
			return mPostObject;
		}

	}

	public interface TBVoteSendListener
	{
		public void handleVoteSendPostFailed(int responseCode, String error, int contestant_id, String contestant_name, String iab_order_id);

		public void handleVoteSendPostSuccess(TBVoteStateJson data, int contestant_id, String contestant_name, String iab_order_id);
	}

	private final VoteSendRequestHandler mActionhandler = new VoteSendRequestHandler();

	public TBVoteSendRequest(TBVoteSendListener l)
	{
		mActionhandler.setListener(l);
	}

	/**
	 * Nothing stops two votes from being in flight at once. Each vote has its own pending object,
	 * so callbacks stay matched to their vote.
	 */
	public void postSendVote(int contestant_id, String contestant_name, String device_id, String iab_order_id, String iab_order_data, String iab_order_signature, String iab_currency_code)
	{
		// A missing or empty device id returns without any listener callback.
		if ((device_id == null) || (device_id.length() == 0))
		{
			return;
		}

		String url = SharedConfig.getInstance().getSharedConfigJson().getTBVoteSendUrl(device_id);

		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();

		// A missing consumer fails at once with -1 "no oauth", still echoing the vote's
		// identifiers.
		if (consumer == null)
		{
			if ((mActionhandler != null) && (mActionhandler.mListener != null))
			{
				mActionhandler.mListener.handleVoteSendPostFailed(-1, "no oauth", contestant_id, contestant_name, iab_order_id);
			}
			return;
		}

		VoteSendPendingObject pending_action = new VoteSendPendingObject();

		pending_action.mContestantId = contestant_id;
		pending_action.mContestantName = contestant_name;
		pending_action.mDeviceId = device_id;
		pending_action.mIABOrderId = iab_order_id;
		pending_action.mIABOrderData = iab_order_data;
		pending_action.mIABOrderSignature = iab_order_signature;
		pending_action.mIABCurrencyCode = iab_currency_code;

		OAuthServerRequestTask<TBVoteSendJson> get = new OAuthServerRequestTask<TBVoteSendJson>(mActionhandler);

		VoteSendServerRequest eventRequest = new VoteSendServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, new JsonParser<TBVoteSendJson>(TBVoteSendJson.class), mActionhandler);

		get.execute(eventRequest);
	}

	public class VoteSendPendingObject
	{
		public int mContestantId;
		public String mContestantName;
		public String mDeviceId;
		public String mIABOrderId;
		public String mIABOrderData;
		public String mIABOrderSignature;
		public String mIABCurrencyCode;

		/**
		 * Returns null only when mDeviceId is null; the device id itself travels in the URL. The
		 * purchase fields are added only for a non-empty order id. For example, contestant 7 with
		 * a null order id posts {"contestant_id":7}. With an order id, the body also carries
		 * locale (taken from the currency code), platform "android", receipt and signature.
		 */
		public BasicNameValuePair createParam()
		{
			BasicNameValuePair param = null;
			if (mDeviceId != null)
			{
				JSONObject postData = new JSONObject();
				try
				{
					postData.put("contestant_id", mContestantId);
					if (mIABOrderId != null  && !mIABOrderId.isEmpty())
					{
						postData.put("locale", mIABCurrencyCode);
						postData.put("platform", "android");
						postData.put("receipt", mIABOrderData);
						postData.put("signature", mIABOrderSignature);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
				String json = postData.toString();
				param = new BasicNameValuePair("json", json);
			}

			return param;
		}
	}

	public class VoteSendRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteSendJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteSendJson>
	{
		TBVoteSendListener mListener = null;

		public void setListener(TBVoteSendListener l)
		{
			mListener = l;
		}

		@Override
		public void onResult(OAuthServerRequest<TBVoteSendJson> serverRequest, TBVoteSendJson result)
		{
			// handle result of server request, i.e. updates in UI, etc
			if ((mListener != null) && (mListener != null))
			{
				// The cast holds because every request this handler receives is built by
				// postSendVote as a VoteSendServerRequest.
				VoteSendPendingObject pending_action = ((TBVoteSendRequest.VoteSendServerRequest) serverRequest).getPendingObject();
				// A missing result or missing state is still reported as a success, with null
				// data, so the caller must handle a null state.
				if (result != null && result.state != null)
				{
					mListener.handleVoteSendPostSuccess(result.state, pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
				} else
				{
					mListener.handleVoteSendPostSuccess(null, pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
				}
			}
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<TBVoteSendJson> serverRequest)
		{
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<TBVoteSendJson> serverRequest, TBVoteSendJson result, boolean aborted)
		{
		}

		@Override
		public void onError(OAuthServerRequest<TBVoteSendJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e)
		{
			VoteSendPendingObject pending_action = ((TBVoteSendRequest.VoteSendServerRequest) serverRequest).getPendingObject();

			// HTTP errors pass their status code and message. Any other failure becomes -1
			// "unknown".
			if (e instanceof HttpResponseException)
			{
				mListener.handleVoteSendPostFailed(((HttpResponseException) e).getStatusCode(), ((HttpResponseException) e).getMessage(), pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
			} else
			{
				mListener.handleVoteSendPostFailed(-1, "unknown", pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
			}
		}

		@Override
		public void onCancelled(OAuthServerRequest<TBVoteSendJson> serverRequest)
		{
			VoteSendPendingObject pending_action = ((TBVoteSendRequest.VoteSendServerRequest) serverRequest).getPendingObject();

			if (mListener != null)
			{
				mListener.handleVoteSendPostFailed(-1, "cancelled", pending_action.mContestantId, pending_action.mContestantName, pending_action.mIABOrderId);
			}
		}
	}

}
