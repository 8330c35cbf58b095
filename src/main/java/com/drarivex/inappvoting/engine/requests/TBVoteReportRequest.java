/*
 * Posts a user report (name, email, phone, message and log text) for a device as a signed OAuth
 * request, and retries failed posts on a timer. postSendReport builds the URL from the shared
 * config, packs the fields into a VoteReportPendingObject, wraps that in a VoteReportServerRequest
 * and runs it through an OAuthServerRequestTask. The single VoteReportRequestHandler receives
 * every outcome. While the failure count mNumRequestFails stays under the configured attempt
 * limit, it reposts the same fields after a delay. Otherwise it passes the failure to the
 * TBVoteReportListener.
 */
package com.drarivex.inappvoting.engine.requests;

import android.os.Handler;

import com.drarivex.inappvoting.engine.types.TBVoteReportJson;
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

public class TBVoteReportRequest
{
	/**
	 * Keeps the pending object so a retry can read the original fields back from the failed
	 * request. The post body is built once, in the constructor.
	 */
	public class VoteReportServerRequest extends OAuthServerRequest<TBVoteReportJson>
	{
		private VoteReportPendingObject mPostObject = null;

		public VoteReportServerRequest(String url, Http.CacheMode cachemode, VoteReportPendingObject postObject, CommonsHttpOAuthConsumer consumer, Parser<TBVoteReportJson> p, VoteReportRequestHandler listener)
		{
			super(url, cachemode, consumer, p, listener);
			mPostObject = postObject;
			generatePostData();
		}

		/**
		 * Sends exactly one "json" form pair. The post data is set to null when there is no
		 * pending object or createParam returns null.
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

		public VoteReportPendingObject getPendingObject()
		{
			return mPostObject;
		}

	}

	public interface TBVoteReportListener
	{
		public void handleVoteReportPostFailed(int responseCode, String error);

		public void handleVoteReportPostSuccess(TBVoteReportJson data);
	}

	private final VoteReportRequestHandler mActionhandler = new VoteReportRequestHandler();
	/**
	 * Counts consecutive failures of the current report. It is shared by postSendReport and the
	 * handler's onResult and onError, and only a successful result or a call with clear_fails true
	 * resets it.
	 */
	private int mNumRequestFails = 0;

	public TBVoteReportRequest(TBVoteReportListener l)
	{
		mActionhandler.setListener(l);
	}

	public void postSendReport(String name, String email, String phone, String message, String logfile, String device_id)
	{
		postSendReport(name, email, phone, message, logfile, device_id, true);
	}

	/**
	 * Callers pass clear_fails true to start a fresh report. The retry runnable passes false so
	 * the failure count keeps growing across attempts.
	 */
	public void postSendReport(String name, String email, String phone, String message, String logfile, String device_id, boolean clear_fails)
	{
		if (clear_fails)
		{
			mNumRequestFails = 0;
		}

		// A missing or empty device id ends the call silently, without any listener callback.
		if (device_id == null || device_id.length() == 0)
		{
			return;
		}

		String url = SharedConfig.getInstance().getSharedConfigJson().getTBVoteSendReportUrl(device_id);

		CommonsHttpOAuthConsumer consumer = OAuthController.getInstance().Consumer();

		// Without a consumer the failure is reported at once as -1 "no oauth". It does not count
		// toward retries.
		if (consumer == null)
		{
			if ((mActionhandler != null) && (mActionhandler.mListener != null))
			{
				mActionhandler.mListener.handleVoteReportPostFailed(-1, "no oauth");
			}
			return;
		}

		VoteReportPendingObject pending_action = new VoteReportPendingObject();
		pending_action.mName = name;
		pending_action.mEmail = email;
		pending_action.mPhone = phone;
		pending_action.mMessage = message;
		pending_action.mLogfile = logfile;
		pending_action.mDeviceId = device_id;

		// The same handler object serves as both the task listener and the request listener, so
		// every outcome lands in VoteReportRequestHandler.
		OAuthServerRequestTask<TBVoteReportJson> get = new OAuthServerRequestTask<TBVoteReportJson>(mActionhandler);

		VoteReportServerRequest eventRequest = new VoteReportServerRequest(url, Http.CacheMode.FORCE_DONT_USE, pending_action, consumer, new JsonParser<TBVoteReportJson>(TBVoteReportJson.class), mActionhandler);

		get.execute(eventRequest);
	}

	public class VoteReportPendingObject
	{
		public String mName;
		public String mEmail;
		public String mPhone;
		public String mMessage;
		public String mLogfile;
		public String mDeviceId;

		/**
		 * Returns null when there is no device id. The device id goes only into the URL, not into
		 * this JSON body. On Android's JSONObject, putting a null value removes the key, so null
		 * fields are left out of the body.
		 */
		public BasicNameValuePair createParam()
		{
			BasicNameValuePair param = null;
			if (mDeviceId != null)
			{
				JSONObject postData = new JSONObject();
				try
				{
					postData.put("name", mName);
					postData.put("email", mEmail);
					postData.put("phone", mPhone);
					postData.put("message", mMessage);
					postData.put("logfile", mLogfile);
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

	public class VoteReportRequestHandler implements OAuthServerRequest.OAuthServerRequestListener<TBVoteReportJson>, OAuthServerRequestTask.OAuthServerRequestTaskListener<TBVoteReportJson>
	{
		TBVoteReportListener mListener = null;

		public void setListener(TBVoteReportListener l)
		{
			mListener = l;
		}

		@Override
		public void onResult(OAuthServerRequest<TBVoteReportJson> serverRequest, TBVoteReportJson result)
		{
			// handle result of server request, i.e. updates in UI, etc
			if ((mListener != null) && (mListener != null))
			{
				mListener.handleVoteReportPostSuccess(result);
			}
			// A success ends the retry sequence, so the next failure starts counting from one.
			mNumRequestFails = 0;
		}

		@Override
		public void onRequestStarted(OAuthServerRequest<TBVoteReportJson> serverRequest)
		{
		}

		@Override
		public void onRequestFinished(OAuthServerRequest<TBVoteReportJson> serverRequest, TBVoteReportJson result, boolean aborted)
		{
		}

		/**
		 * Repeats the post from the fields stored in the failed request.
		 */
		class MyRunnable implements Runnable
		{

			private OAuthServerRequest<TBVoteReportJson> serverRequest;

			MyRunnable(OAuthServerRequest<TBVoteReportJson> sr)
			{
				serverRequest = sr;
			}

			@Override
			public void run()
			{
				VoteReportPendingObject pending_action = ((TBVoteReportRequest.VoteReportServerRequest) serverRequest).getPendingObject();
				// The retry sends an empty logfile and keeps the failure count.
				postSendReport(pending_action.mName, pending_action.mEmail, pending_action.mPhone, pending_action.mMessage, "", pending_action.mDeviceId, false);
			}
		}

		@Override
		public void onError(OAuthServerRequest<TBVoteReportJson> serverRequest, OAuthServerRequest.OAuthServerRequestListener.ErrorType type, Exception e)
		{
			// With votingRetryAttempts of 3, the first and second failures schedule a repost and
			// the third reports the error, giving three attempts in all.
			mNumRequestFails++;

			if (mNumRequestFails < SharedConfig.getInstance().getSharedConfigJson().votingRetryAttempts.intValue())
			{
				int millisDelay = SharedConfig.getInstance().getSharedConfigJson().votingSendReportRetryInterval.intValue() * 1000;
				// new Handler() binds to the looper of the thread running onError. The interval is
				// read in seconds: an interval of 5 gives a delay of 5000 ms.
				Handler timedHandler = new Handler();

				Runnable r = new MyRunnable(serverRequest);
				timedHandler.postDelayed(r, millisDelay);
			} else if (e instanceof HttpResponseException)
			{
				mListener.handleVoteReportPostFailed(((HttpResponseException) e).getStatusCode(), ((HttpResponseException) e).getMessage());
			} else
			{

				mListener.handleVoteReportPostFailed(-1, "unknown");
			}

		}

		@Override
		public void onCancelled(OAuthServerRequest<TBVoteReportJson> serverRequest)
		{
			// Cancellation neither retries nor resets the failure count.
			if (mListener != null)
			{
				mListener.handleVoteReportPostFailed(-1, "cancelled");
			}
		}
	}
}
