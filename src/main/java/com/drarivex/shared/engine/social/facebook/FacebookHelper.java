/*
 * Headless support fragment that wraps the Facebook SDK Session: it restores or opens the active
 * session, logs in with read permissions, stores the current user's name and picture URL through
 * GameUtils, and publishes a status update. statusCallback routes every session change to
 * onSessionStateChange, which refreshes the user and runs a queued post once the token is updated.
 * mPendingAction and mPendingParam hold that queued post across permission requests and fragment
 * recreation. onCreate must run before the other methods, because it builds the UiLifecycleHelper
 * and loads mSharedConfig.
 */
package com.drarivex.shared.engine.social.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookHelper extends Fragment {


	/**
	 * Bundle keys that carry the pending action and its parameters through onSaveInstanceState
	 * into onCreate.
	 */
	private final String PENDING_ACTION_BUNDLE_KEY = "com.drarivex.xfactor:mPendingAction";
	private final String PENDING_PARAM_BUNDLE_KEY = "com.drarivex.xfactor:mPendingParam";
	/**
	 * Preference key for a stored token that onCreate consumes once and clears.
	 */
	private static final String ACCESS_TOKEN = "facebook_access_token";
	private static final String PUBLISH_PERMISSION = "publish_actions";
	private final Context mContext;
	/**
	 * Bound to the looper of the thread that constructs the fragment; validateFacebookTokens posts
	 * its login here.
	 */
	private final Handler mRunOnUi = new Handler();
	/**
	 * Set by performPublish and cleared by handlePendingAction, or by a cancel or authorization
	 * failure in onSessionStateChange.
	 */
	private PendingAction mPendingAction = PendingAction.NONE;
	private boolean mCanPresentShareDialog;
	/**
	 * Stops performPublish from requesting publish permission again while a request is
	 * outstanding; every session state change resets it.
	 */
	private boolean mPublishPermissionPending = false;
	public static final int FACEBOOK_REQUEST_CODE = 8602;
	private UiLifecycleHelper mFacebookUiHelper;
	private Bundle mPendingParam;
	private SharedConfigJson mSharedConfig;
	private RequestTaskListener mListener;


	public interface AuthTaskListener {
		void facebookAuthFailed(String message);

		void facebookCancelled(String message);

		void facebookAuthSuccess(String accessToken);
	}

	public interface RequestTaskListener {
		void requestFailAuthorisedInvalid(String errorType);

		void requestSuccess(JSONObject data);
	}


	public enum PendingAction {
		NONE,
		POST_STATUS_UPDATE,
		GET_USER_DETAILS
	}


	/**
	 * The application context is taken at construction, so Session creation and toasts do not
	 * depend on an attached activity.
	 */
	public FacebookHelper() {
		mContext = AppContextProvider.getContext();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper receives statusCallback, so all SDK session changes reach
		// onSessionStateChange.
		mFacebookUiHelper = new UiLifecycleHelper(getActivity(), statusCallback);
		mFacebookUiHelper.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
			// onSaveInstanceState always writes the action name, so a bundle saved by this
			// fragment has it.
			mPendingAction = PendingAction.valueOf(name);
			mPendingParam = savedInstanceState.getBundle(PENDING_PARAM_BUNDLE_KEY);
		}

		// Computed once; postStatusUpdate uses it to choose between the native share dialog and
		// the web feed dialog.
		mCanPresentShareDialog = FacebookDialog.canPresentShareDialog(mContext, FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
		String access_token = GameUtils.getStringPref(ACCESS_TOKEN, null);
		Session session = Session.getActiveSession();
		// Only when no session is active: a stored token is cleared from preferences before use
		// and opened into a new active session; otherwise the cached session is opened.
		if (session == null) {
			Session tmpSession = new Session(mContext);
			if (access_token != null) {
				GameUtils.saveStringPref(ACCESS_TOKEN, null);
				AccessToken token = AccessToken.createFromExistingAccessToken(access_token, null, null, null, null);
				tmpSession.open(token, statusCallback);
				Session.setActiveSession(tmpSession);
			} else {
				Session.openActiveSessionFromCache(mContext);
			}
		}
		mSharedConfig = SharedConfig.getInstance().getSharedConfigJson();
	}


	@Override
	public void onPause() {
		super.onPause();
		mFacebookUiHelper.onPause();
	}


	@Override
	public void onResume() {
		super.onResume();

		Session session = Session.getActiveSession();
		// Replays the current state on resume, so the user details are refreshed and any pending
		// action is checked after a pause.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionStateChange(session, session.getState(), null);
		}
		mFacebookUiHelper.onResume();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFacebookUiHelper.onSaveInstanceState(outState);
		outState.putString(PENDING_ACTION_BUNDLE_KEY, mPendingAction.name());
		outState.putBundle(PENDING_PARAM_BUNDLE_KEY, mPendingParam);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		mFacebookUiHelper.onDestroy();
	}


	/**
	 * The stored name and picture URL are blanked even when there is no session.
	 */
	public void logOut() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}
		resetFacebookUser();
	}


	public String getAccessToken() {
		Session session = Session.getActiveSession();
		if (session != null) {
			return session.getAccessToken();
		}
		return null;
	}


	/**
	 * An open session answers at once. Otherwise the listener is called later from the login
	 * callback, and gets no call if no activity is attached when the posted login runs.
	 */
	public void getOrRetrieveAccessToken(AuthTaskListener authorisationListener) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			authorisationListener.facebookAuthSuccess(getAccessToken());
		} else {
			validateFacebookTokens(authorisationListener);
		}
	}


	public void getUserInfo(final RequestTaskListener listener) {
		Session session = Session.getActiveSession();
		// The field is replaced on every call. The request completion reports to the listener
		// passed to this call.
		mListener = listener;
		// With no active session, nothing is requested and the listener is not called.
		if (session != null) {
			// Until the session is open, login is started and the request is made once it opens.
			if (!session.isOpened()) {
				validateFacebookTokens(new AuthTaskListener() {
					@Override
					public void facebookAuthFailed(String message) {
						if (listener != null) {
							listener.requestFailAuthorisedInvalid(message);
						}
					}

					@Override
					public void facebookCancelled(String message) {
						facebookAuthFailed(message);
					}

					@Override
					public void facebookAuthSuccess(String accessToken) {
						// Retried once the login succeeds; the session is then open, so this call
						// goes straight to the request.
						getUserInfo(listener);
					}
				});
				return;
			}
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
				@Override
				public void onCompleted(GraphUser user, Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Log.error(getClass(), error.toString());
						handleError(error, true);

						if (listener != null) {
							listener.requestFailAuthorisedInvalid(error.getErrorType());
						}
					} else {
						setCurrentFacebookUser(user);
						if (listener != null) {
							// On success, the user's name and picture URL are stored and the
							// listener receives null rather than data.
							listener.requestSuccess(null);
						}
					}
				}
			});
			request.executeAsync();
		}
	}


	void handleError(FacebookRequestError error, boolean autoRecover) {
	}
	


	void setCurrentFacebookUser(GraphUser user) {
		GameUtils.setFacebookName(user.getName());
		// Built from the user id; for example, id 42 puts 42 in the picture path.
		String pictureUrl = String.format("https://graph.facebook.com/%s/picture", user.getId());
		GameUtils.setFacebookPictureUrl(pictureUrl);
	}


	void resetFacebookUser() {
		GameUtils.setFacebookName("");
		GameUtils.setFacebookPictureUrl("");
	}

	/**
	 * Replaces a null or closed active session with a new one, then posts a read-permission login
	 * if that session is not open. The listener is notified through a callback added to the
	 * session.
	 */
	void validateFacebookTokens(final AuthTaskListener listener) {
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed()) {
			session = new Session(mContext);
			Session.setActiveSession(session);
		}

		if (!session.isOpened()) {
			mRunOnUi.post(new Runnable() {

				@Override
				public void run() {
					/*
					Open a session for authentication
					 */
					if (getActivity() != null) {
						Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
						openRequest.setRequestCode(FACEBOOK_REQUEST_CODE);
						Session session = Session.getActiveSession();
						// Re-read because the active session may have changed between posting and
						// running.
						if (session != null && !session.isClosed()) {
							List<String> permissions = Arrays.asList("public_profile", "user_friends");
							openRequest.setPermissions(permissions);
							session.openForRead(openRequest);
							session.addCallback(new Session.StatusCallback() {
												@Override
												public void call(Session session, SessionState state, Exception exception) {
													if (listener != null) {
														// CLOSED_LOGIN_FAILED without an exception is
														// reported as "Login failed". Other exceptions are
														// reported as auth failures with their message. All
														// are logged to analytics.
														if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED) {
															if (exception != null) {
																if (exception instanceof FacebookOperationCanceledException) {
																	listener.facebookCancelled(exception.getLocalizedMessage());
																} else if (exception instanceof FacebookAuthorizationException) {
																	listener.facebookAuthFailed(exception.getLocalizedMessage());
																} else {
																	listener.facebookAuthFailed(exception.getLocalizedMessage());
																}
															} else {
																listener.facebookAuthFailed("Login failed");
															}
															AppAnalytics.getInstance().facebookRequestFailed();
															// Removing the callback at a terminal state makes
															// the listener hear at most one outcome.
															session.removeCallback(this);

														} else if (state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
															listener.facebookAuthSuccess(session.getAccessToken());
															session.removeCallback(this);
														}
													} else if (exception != null || state == SessionState.CLOSED_LOGIN_FAILED
															|| state == SessionState.OPENED_TOKEN_UPDATED || state == SessionState.OPENED) {
														session.removeCallback(this);
													}
												}
											}
							);
						}
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mFacebookUiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}


	/**
	 * Results of the native share dialog, delivered through onActivityResult, are only logged.
	 */
	private final FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			Log.debug(getClass(), String.format("Error: %s", error.toString()));
		}


		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			Log.debug(getClass(), "Success!");
		}
	};


	/**
	 * Reached from statusCallback and from onResume. An open session always triggers a user
	 * refresh. A pending action is dropped on a cancel or authorization exception, and runs only
	 * on OPENED_TOKEN_UPDATED, the state reported when new permissions are granted.
	 */
	void onSessionStateChange(Session session, SessionState state, Exception exception) {

		mPublishPermissionPending = false;

		if (session != null && session.isOpened()) {
			getUserInfo(null);
		}

		if (mPendingAction != PendingAction.NONE
				&& (exception instanceof FacebookOperationCanceledException || exception instanceof FacebookAuthorizationException)) {
			mPendingAction = PendingAction.NONE;
		} else if (state == SessionState.OPENED_TOKEN_UPDATED && mPendingAction != PendingAction.NONE) {
			handlePendingAction();
		}
	}


	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains(PUBLISH_PERMISSION);
	}


	public void performPublish(String message) {
		// Removes " " followed by defaultShareLink from the message and sends the link separately.
		// For example, "Hi L" becomes the name "Hi" with the link L.
		String s2 = mSharedConfig != null ? message.replace(" " + mSharedConfig.defaultShareLink, "") : message;
		PendingAction pendingAction = PendingAction.POST_STATUS_UPDATE;
		mPendingParam = new Bundle();
		mPendingParam.putString("name", s2);
		if (mSharedConfig != null) {
			mPendingParam.putString("link", mSharedConfig.defaultShareLink);
		}

		Session session = Session.getActiveSession();
		// With no session, the parameters are stored but no action is queued. With publish
		// permission, the post runs now. With an open session, permission is requested once and
		// the post waits for the token update. Otherwise a read login starts with no listener.
		if (session != null) {
			mPendingAction = pendingAction;
			if (hasPublishPermission()) {
				handlePendingAction();
			} else if (session.isOpened()) {
				if (!mPublishPermissionPending) {
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(getActivity(), PUBLISH_PERMISSION));
					mPublishPermissionPending = true;
				}
			} else {
				validateFacebookTokens(null);
			}
		}

	}


	private void publishFeedDialog() {
		Session session = Session.getActiveSession();
		// A session that is neither open nor closed is opened for read with statusCallback instead
		// of showing the dialog.
		if (session.isOpened() || session.isClosed()) {
			WebDialog feedDialog = (
					new WebDialog.FeedDialogBuilder(getActivity(), session, mPendingParam))
					.setOnCompleteListener(new WebDialog.OnCompleteListener() {
						@Override
						public void onComplete(Bundle values, FacebookException error) {
							if (error == null) {
								final String postId = values.getString("post_id");
								// A toast appears only when a post id comes back; a cancellation
								// shows nothing.
								if (postId != null && mContext != null) {
									Toast.makeText(mContext, StringsConfig.getInstance().getJson().facebookShared, Toast.LENGTH_SHORT).show();
								}
							} else if (!(error instanceof FacebookOperationCanceledException) && mContext.getApplicationContext() != null) {
								Toast.makeText(mContext.getApplicationContext(), StringsConfig.getInstance().getJson().facebookCouldntShare, Toast.LENGTH_SHORT).show();
							}
						}
					})
					.build();
			feedDialog.show();
		} else {
			List<String> permissions = Arrays.asList("basic_info");
			Session.OpenRequest openRequest = new Session.OpenRequest(getActivity());
			session.openForRead(openRequest.setPermissions(permissions).setCallback(statusCallback));
		}
	}


	/**
	 * Field initializers run at construction, so this exists before onCreate hands it to the
	 * UiLifecycleHelper.
	 */
	private final Session.StatusCallback statusCallback =
			new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					onSessionStateChange(session, state, exception);
				}
			};


	/**
	 * Reads the name and link that performPublish put into mPendingParam, so mPendingParam must be
	 * non-null.
	 */
	private FacebookDialog.ShareDialogBuilder createShareDialogBuilder() {
		return new FacebookDialog
				.ShareDialogBuilder(getActivity())
				.setName(mPendingParam.getString("name"))
				.setLink(mPendingParam.getString("link"));

	}


	private void postStatusUpdate() {
		if (mCanPresentShareDialog) {
			FacebookDialog shareDialog = createShareDialogBuilder().build();
			// Tracking the call lets its result return through onActivityResult to dialogCallback.
			// Without the native dialog, the feed dialog is shown only if publish permission is
			// held; otherwise nothing happens.
			mFacebookUiHelper.trackPendingDialogCall(shareDialog.present());
		} else if (hasPublishPermission()) {
			publishFeedDialog();
		}
	}


	private void handlePendingAction() {
		PendingAction previouslyPendingAction = mPendingAction;
		// Cleared before dispatch, so a state change during the post cannot run it a second time.
		mPendingAction = PendingAction.NONE;

		switch (previouslyPendingAction) {
			case POST_STATUS_UPDATE:
				postStatusUpdate();
				break;
			default:
				// Only a status update keeps mPendingParam, because the dialog builders read it.
				mPendingParam = null;
				break;
		}
	}

}
