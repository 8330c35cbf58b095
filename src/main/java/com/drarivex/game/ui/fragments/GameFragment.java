/*
 * Runs the play-along game tab: a retained fragment that polls the server on a java.util.Timer,
 * takes each event that EventHandler stores, maps its state to a GameController and shows that
 * controller's view in a holder frame. doServerUpdate is the hub: it reads the last event back
 * through getEventJson, applies any state override, picks a controller with controllerForState,
 * and then pushes the event to the controller and the friends panel. Base controllers for loading,
 * not here, connection problem and app not available stand in when there is no internet, no event,
 * an advert state or an unmapped state. A URL or state override redirects polling and pins the
 * state until the event id changes or back is pressed; either one finishes the activity. Lifecycle
 * callbacks stop and rebuild the timer and the vote handler, and onDestroy writes the last state
 * and event id to preferences.
 */
package com.drarivex.game.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drarivex.game.R;
import com.drarivex.game.engine.requests.EventHandler;
import com.drarivex.game.engine.requests.EventListener;
import com.drarivex.game.playalong.GameVoteHandler;
import com.drarivex.game.playalong.friends.FriendsPanel;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.requests.RequestUserScoreListener;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.types.GameConfigJson;
import com.drarivex.game.shared.engine.types.UserScoreJson;
import com.drarivex.game.shared.engine.types.VoteResponseJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.interfaces.FriendsPanelInterface;
import com.drarivex.game.shared.interfaces.GameFragmentInterface;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.GameAdsyncListener;
import com.drarivex.game.shared.playalong.listeners.GamePopupListener;
import com.drarivex.game.shared.playalong.popup.FragmentGamePopup;
import com.drarivex.game.ui.activities.ScoreboardActivity;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.OAuthServerRequestTask;
import com.drarivex.shared.engine.social.facebook.FacebookHelper;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.activities.MainActivityBase;
import com.drarivex.shared.ui.activities.MainActivityListener;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class GameFragment extends TabFragment implements GameFragmentInterface, EventListener, GameAdsyncListener,
		FacebookHelper.RequestTaskListener, RequestUserScoreListener, CommonGameListener, GamePopupListener
{
	/**
	 * Used twice: as the failure allowance given to EventHandler, and as the number of consecutive
	 * signed-out poll ticks before the not-here screen is shown.
	 */
	private static final int REQUEST_FAILS_ALLOWED = 3;
	/**
	 * Given to EventHandler as its default request delay and reported back through
	 * getRequestDelaySuccess.
	 */
	private static final int REQUEST_DELAY_SUCCESS = 3;

	/**
	 * Preference keys that onDestroy writes the last state and last event id under.
	 */
	public static final String LAST_EVENT_ID = "lastEventId";
	public static final String LAST_STATE = "lastState";

	/**
	 * Optional; every use is null-checked, so the fragment also works without a main activity
	 * listener.
	 */
	private MainActivityListener mMainActivityListener = null;

	/**
	 * Frame that holds the active controller's view. It is null after onDestroyView, and
	 * activateNewController does nothing while it is null.
	 */
	private FrameLayout mHolderView;
	private FrameLayout mPaddingTop;
	private FrameLayout mPaddingTopAdsync;
	private FrameLayout mPaddingTopPopup;
	/**
	 * Supplied through setAdsyncContainer. onCreateView only builds the adsync view if this was
	 * set before it runs.
	 */
	private FrameLayout mAdsyncContainer = null;
	/**
	 * State of the last event applied in doServerUpdate, after any override. Because the instance
	 * is retained, it survives view recreation and drives restoreControllerForState.
	 */
	private String mLastState;
	private Menu mMenu;
	private LayoutInflater mLayoutInflater = null;
	private FriendsPanel mFriendsPanel;
	/**
	 * Controller whose view is in mHolderView. Identity against controllerForState's result
	 * decides whether a swap happens.
	 */
	private GameController mActiveController;
	private FragmentGameAdsync mAdsyncView;

	private FragmentGamePopup mPopupView;

	private ViewGroup mViewGroupContainer = null;

	private EventHandler mEventHandler;
	private GameVoteHandler mGameVoteHandler = null;
	/**
	 * Stays -1 until the first event is applied, and is saved as-is in onDestroy.
	 */
	private long mCurrentEventId = -1;
	
	/**
	 * Null means never set, and "" means cleared by an event id change. isUrlOverridden treats
	 * both as no override.
	 */
	private String mUrlOverride;
	private String mStateOverride;
	/**
	 * Event held when the override was applied. Its eventid is compared with every later event to
	 * detect a new event.
	 */
	private EventJson mEventJsonAtPointOfOverride;

	/**
	 * While true, doServerUpdate drops whole updates.
	 */
	private boolean mPaused;
	/**
	 * A cancelled java.util.Timer cannot be scheduled again, so startPollTimer builds a new timer
	 * and task on every restart.
	 */
	private Timer mPollTimer;
	private TimerTask mPollTimerTask;
	/**
	 * Counts consecutive ticks that had no OAuth consumer. It is reset on the first signed-in
	 * tick.
	 */
	private int mPollAttemptsWhileNotAuthed = 0;

	@Override
	protected int getLayoutId()
	{
		return R.layout.tab_playalong;
	}

	public void setMainActivityListener(MainActivityListener listener)
	{
		mMainActivityListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Keeps the event handler, last state and active controller across view recreation, so
		// onCreateView can restore the screen.
		setRetainInstance(true);

		DJ.getDJ().setup();

		// EventHandler is the target of every poll request and keeps the last event that
		// getEventJson reads. This fragment is its listener, so results come back through
		// doServerUpdate.
		mEventHandler = new EventHandler();
		mEventHandler.setDefaultRequestDelay(REQUEST_DELAY_SUCCESS);
		mEventHandler.setListener(this);
		mEventHandler.setRequestFailsAllowed(REQUEST_FAILS_ALLOWED);

		// The vote handler is started here and again in onResume, and stopped in onStop and
		// onDestroyView.
		mGameVoteHandler = new GameVoteHandler(this);
		mGameVoteHandler.startHandler();

		// Without this, onCreateOptionsMenu is never called, mMenu stays null and
		// setShareMenuVisible becomes a no-op.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.tab_game, menu);
		mMenu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	/*
	 * Helper functions for menu visibility and interaction
	 */
	// Update friends panel login states and player.
	public void updateFriendsPanel()
	{
		boolean facebook_connected = OAuthController.getInstance().isFBConnected();
		boolean twitter_connected = OAuthController.getInstance().isTwitterConnected();

		// The panel is null before onCreateView and after onDestroyView, so both calls are
		// guarded.
		if (mFriendsPanel != null)
		{
			mFriendsPanel.updateLoginStates(facebook_connected, twitter_connected);
		}

		if (mFriendsPanel != null)
			mFriendsPanel.updatePlayer();
	}

	public String getLastState()
	{
		return mLastState;
	}

	public void setShareMenuVisible(boolean visible)
	{
		// Before the menu is created, and after onDestroy clears mMenu, visibility changes are
		// silently ignored.
		if (mMenu != null)
		{
			MenuItem share = mMenu.findItem(R.id.menu_share);
			if (share != null)
			{
				share.setVisible(visible);
			}
		}
	}

	public GameController getActiveController()
	{
		return mActiveController;
	}

	/**
	 * The fields are cancelled but not nulled. A later startPollTimer(false) therefore sees a
	 * non-null timer and schedules nothing; only restart true rebuilds it.
	 */
	synchronized void stopPollTimer()
	{
		if (mPollTimer != null)
			mPollTimer.cancel();

		if (mPollTimerTask != null)
			mPollTimerTask.cancel();
	}

	synchronized void startPollTimer(boolean restart)
	{
		// serverPollInterval is in seconds; the overload below multiplies it by 1000 when
		// scheduling.
		startPollTimer(restart, GameConfig.getInstance().getGameConfigJson().serverPollInterval);
	}

	synchronized void startPollTimer(boolean restart, int delay)
	{
		if (restart)
			stopPollTimer();

		// With restart false and a timer already present, nothing is scheduled, so repeated calls
		// never stack two timers.
		if (mPollTimer == null || restart)
		{
			mPollTimer = new Timer();
			mPollTimerTask = new TimerTask()
			{
				public void run()
				{
					// A missing consumer means no signed-in user, so this tick sends no request.
					if (OAuthController.getInstance().Consumer() == null)
					{
						mPollAttemptsWhileNotAuthed++;
						// If we are not signed in then we don't poll; after too many attempts show "not here".
						if (mPollAttemptsWhileNotAuthed >= REQUEST_FAILS_ALLOWED)
							activateSorryWeAreNotHere();

						return;
					} else
						mPollAttemptsWhileNotAuthed = 0;

					OAuthServerRequestTask<EventJson> get = new OAuthServerRequestTask<EventJson>(mEventHandler);
					// The configured poll URL is used unless a non-empty override was set through
					// setUrlOverride.
					String url = SharedConfig.getInstance().getSharedConfigJson(true).getServerPollUrl();
					if (mUrlOverride != null && !mUrlOverride.isEmpty())
					{
						url = mUrlOverride;
					}
					get.execute(new OAuthServerRequest(url, Http.CacheMode.FORCE_DONT_USE,
							OAuthController.getInstance().Consumer(),
							new JsonParser<EventJson>(EventJson.class), mEventHandler));
					try
					{
						/* Queue the request and wait for it to finish. */
						Log.debug(getClass(), "mPollTimerTask PRE-get.get();");
						// A Timer runs its tasks one after another on a single thread, so blocking
						// here makes a slow request delay the next tick instead of overlapping it.
						// Failures of the wait are only logged.
						get.get();
						Log.debug(getClass(), "mPollTimerTask POST-get.get();");
					} catch (Exception e)
					{
						Log.debug(getClass(), e.toString());
					}
				}
			};
			// The first poll fires at once, then repeats every delay seconds; for example, an
			// interval of 5 gives a 5000 ms period.
			mPollTimer.schedule(mPollTimerTask, 0, delay * 1000);
		}
	}

	/**
	 * Must be called before onCreateView for the adsync view to be built.
	 */
	public void setAdsyncContainer(FrameLayout adsync_container, FrameLayout padding_top_adsync)
	{
		mAdsyncContainer = adsync_container;
		mPaddingTopAdsync = padding_top_adsync;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// When TabFragment provides no view, none of the fields below are set, and later code that
		// reads mHolderView must tolerate null.
		if (view == null)
			return null;

		//stash these for later
		mViewGroupContainer = container;
		// Kept so the adsync view can be inflated later in this method with the same inflater and
		// parent.
		mLayoutInflater = inflater;

		mHolderView = (FrameLayout) view.findViewById(R.id.layout_container);

		mPaddingTop = (FrameLayout) view.findViewById(R.id.layout_top_padding);
		// Made visible on each view creation, since setUrlOverride hides it.
		mPaddingTop.setVisibility(View.VISIBLE);

		final RelativeLayout friendsPanel = (RelativeLayout) view.findViewById(R.id.game_friends_panel);
		// The resource flag only controls the container's visibility. The FriendsPanel is inflated
		// and added either way, so panel updates still run when it is hidden.
		boolean socialbar = AppContextProvider.getContext().getResources()
				.getBoolean(R.bool.hasPlayalongSocialBar);
		if (socialbar)
			friendsPanel.setVisibility(View.VISIBLE);
		else
			friendsPanel.setVisibility(View.GONE);

		mFriendsPanel = (FriendsPanel) inflater.inflate(R.layout.game_friendspanel, container, false);
		if (mFriendsPanel != null)
		{
			mFriendsPanel.setParent(this);
			friendsPanel.addView(mFriendsPanel);
			// Starts in the signed-out state; onResume then applies the real login states through
			// updateFriendsPanel.
			mFriendsPanel.updateLoginStates(false, false);
		}

		mPaddingTopPopup = (FrameLayout) view.findViewById(R.id.layout_top_padding_popup);
		mPaddingTopPopup.setVisibility(View.VISIBLE);

		final FrameLayout popupContainer = (FrameLayout) view.findViewById(R.id.popup_container);
		mPopupView = (FragmentGamePopup) inflater.inflate(R.layout.game_frag_popup, container, false);
		// This fragment is the popup's listener, so alert popups are routed through
		// attemptShowAlertPopup.
		mPopupView.setListener(this);
		popupContainer.addView(mPopupView);

		// A retained instance that already holds an event replays it here, after mHolderView is
		// set, so a recreated view catches up without waiting for the next poll.
		if (mEventHandler != null && getEventJson() != null)
		{
			doServerUpdate(getEventJson());
		}

		GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
		// When the app is flagged unavailable, that screen is shown, and neither a controller is
		// restored nor an adsync view built.
		if (config.appNotAvailable)
		{
			activateAppNotAvailable();
		} else
		{
			// The order matters. The saved state comes first, then a re-derived state when a
			// controller is already held, and otherwise loading or the connection problem screen.
			if (mLastState != null && !mLastState.isEmpty())
			{
				// restoreControllerForState returns the held controller when the class matches.
				// destroyAllBut then leaves it alone, and activateNewController restarts it into
				// the new holder.
				changeController(restoreControllerForState(mLastState), mLastState);
			} else if (mActiveController != null)
			{
				if (getEventJson() != null)
					changeController(controllerForState(getEventJson()), getEventJson().state);
			} else
			{
				if (Utils.hasInternet())
					activateLoading();
				else
					activateConnectionProblem();
			}

			if (mAdsyncContainer != null)
			{
				mAdsyncView = (FragmentGameAdsync) mLayoutInflater.inflate(R.layout.game_frag_adsync,
						mViewGroupContainer, false);
				mAdsyncView.setListener(this);
				mAdsyncView.setCommonGameListener(this);
				mAdsyncContainer.addView(mAdsyncView);
				if (mPaddingTopAdsync != null)
				{
					mPaddingTopAdsync.setVisibility(View.VISIBLE);
				}
			}
		}

		return view;
	}

	@Override
	public void onPause()
	{
		// Set before the timer stops, so events that arrive during pause are dropped by
		// doServerUpdate.
		mPaused = true;
		stopPollTimer();
		if (mActiveController != null)
			mActiveController.onPause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mPaused = false;

		// onPause cancelled the timer, so restart true is needed to rebuild it; the first poll
		// then fires immediately.
		startPollTimer(true);

		if (mGameVoteHandler != null)
			mGameVoteHandler.startHandler();

		updateFriendsPanel();

		if (mActiveController != null)
			mActiveController.onResume();

		SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
	}

	@Override
	public void onStop()
	{
		// The controller is stopped but kept, so it can resume after the fragment becomes visible
		// again.
		stopAllBut(null);

		if (mGameVoteHandler != null)
			mGameVoteHandler.stopHandler();

		super.onStop();
	}

	@Override
	public void onDestroyView()
	{
		if (mGameVoteHandler != null)
		{
			mGameVoteHandler.stopHandler();
		}
		mFriendsPanel = null;
		// After this, activateNewController has no holder and ignores every swap until the next
		// onCreateView.
		mHolderView.removeAllViews();
		mHolderView = null;
		if (mActiveController != null)
		{
			// The reference is dropped here, so a rebuilt view gets its controller from mLastState
			// or the loading path.
			mActiveController.onDestroy();
			mActiveController.onDestroyView();
			mActiveController = null;
		}
		if (mAdsyncView != null)
		{
			mAdsyncView.onAdsyncDestroy();
			mAdsyncView = null;
		}
		if (mPopupView != null)
		{
			mPopupView.onPopupDestroy();
			mPopupView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		stopPollTimer();
		// Stops and destroys any controller still held, unless onDestroyView has already cleared
		// it.
		destroyAllBut(null);
		mMenu = null;

		/* Store my state and id. */
		if (mLastState != null)
			GameUtils.saveStringPref(LAST_STATE, mLastState);
		// Saved even while still -1, meaning no event was ever applied.
		GameUtils.saveLongPref(LAST_EVENT_ID, mCurrentEventId);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go only to the active controller, and are dropped when none is active.
		if (mActiveController != null)
			mActiveController.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This changes the active controller and attaches its view to the holder
	 * view.
	 */
	void changeController(GameController newController, String state)
	{
		// An empty state skips the state-change analytics event but still records the interaction.
		if (!state.isEmpty())
		{
			Map<String, String> params = AppAnalytics.getInstance().buildParams("state", state);
			AppAnalytics.getInstance().onLogEvent("Playalong: State changed", params);
		}
		AppAnalytics.getInstance().interactionSeenEventStateChange();

		// The old controller is torn down before the new one starts. When both are the same
		// instance, it is kept and simply restarted.
		destroyAllBut(newController); // For all, destroy.
		activateNewController(newController);
	}

	void destroyAllBut(GameController newController)
	{
		// The comparison is by reference, so a reused instance survives and only a different one
		// is destroyed.
		if (mActiveController != null && mActiveController != newController)
		{
			mActiveController.onStop();
			mActiveController.onDestroy();
			if (mActiveController.getView() != null)
				mActiveController.onDestroyView();
		}
	}

	void stopAllBut(GameController newController)
	{
		// For all, stop.
		if (mActiveController != null && mActiveController != newController)
		{
			mActiveController.onStop();
		}
	}

	private void activateNewController(GameController newController)
	{
		// With a null controller or a destroyed view, mActiveController stays unchanged and
		// nothing is shown.
		if (newController != null && mHolderView != null)
		{
			mActiveController = newController;
			// The old view is cleared first so that only one controller view is ever in the
			// holder.
			mHolderView.removeAllViews();
			mActiveController.start(getActivity().getLayoutInflater());
			mHolderView.addView(mActiveController.getView(), new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// mFriendsPanel is dereferenced without a check here, so this relies on onCreateView
			// having created the panel.
			mFriendsPanel.setPanelType(mActiveController.statusPanelType());

			// Catch up with current polling (if available).
			if (getEventJson() != null)
			{
				mActiveController.serverUpdate(getEventJson());
				// Also populate friends panel.
				refreshFriendsPanel(getEventJson());
			}
		}
	}

	GameController loadingController()
	{
		return PlayalongGameController.getInstance().findBaseController(PlayalongGameController.BaseState.LOADING);
	}

	GameController notHereController()
	{
		return PlayalongGameController.getInstance().findBaseController(PlayalongGameController.BaseState.NOT_HERE);
	}

	GameController connectionProblemController()
	{
		return PlayalongGameController.getInstance()
				.findBaseController(PlayalongGameController.BaseState.CONNECTION_PROBLEM);
	}

	GameController appNotAvailableController()
	{
		return PlayalongGameController.getInstance()
				.findBaseController(PlayalongGameController.BaseState.APP_NOT_AVAILABLE);
	}

	void activateAppNotAvailable()
	{
		changeController(appNotAvailableController(), "appnotavailable");
	}

	void activateLoading()
	{
		changeController(loadingController(), "loading");
	}

	/**
	 * Retrieve a controller for a restored state.
	 * 
	 * @param state
	 * @return
	 */
	GameController restoreControllerForState(String state)
	{
		GameController result;

		// No internet takes priority over the saved state name.
		if (!Utils.hasInternet())
		{
			result = connectionProblemController();
		} else
		{
			// Try and find a controller class for the state name.
			result = PlayalongGameController.getInstance().findPlayalongForState(state, this);
			// Null means the state name has no play-along controller, and the not-here screen is
			// shown instead.
			if (result != null)
			{
				// Prevent constructing a new controller if restoring same anyway.
				if (mActiveController != null)
				{
					// Classes are compared by name, so the held instance keeps its state instead
					// of being replaced by a fresh one.
					if (mActiveController.getClass().getName().equals(result.getClass().getName()))
					{
						result = mActiveController;
					}
				}
			} else
			{
				result = notHereController();
			}
		}

		return result;
	}

	/**
	 * This maps the server JSON state to our custom controller. We prevent
	 * re-constructing the controller if the controller class does not change.
	 */
	GameController controllerForState(EventJson event)
	{
		GameController result;

		// Checks run in order: no internet, then no event, then the advert state, then the
		// state-to-controller mapping.
		if (!Utils.hasInternet())
		{
			result = connectionProblemController();
		} else if (event == null)
		{
			result = loadingController();
		} else
		{
			// Save the next show info unless overridden.
			if (event.data != null && event.data.next_show != null && !isUrlOverridden() && !isStateOverridden())
			{
				GameUtils.saveStringPref("next_show", event.data.next_show);
				// Update main ticker banner display.
				if (mMainActivityListener != null)
				{
					mMainActivityListener.updateNextShowBanner();
				}
			}

			// Try and find a controller class for the state name.
			String state = event.state;

			// A 'state' advert will override all display.
			if (state.equals("advert"))
			{
				// Possibly new url for adsync? Show it until server says
				// close.
				if (event.data != null && mAdsyncView != null && mAdsyncView.isNewUrl(event.getAdvertURL()))
				{
					mAdsyncView.showAdsync(event.getAdvertURL(), event.data.user_close, event.data.position,
							event.data.close_text);
				}

				result = notHereController();
			} else
			{
				// When in other state with adsync view non-null, show 'close' if
				// allowed.
				if (mAdsyncView != null)
				{
					// Any state other than advert lets the adsync show its close control when
					// allowed.
					mAdsyncView.showCloseIfNeeded();
				}

				result = PlayalongGameController.getInstance().findPlayalongForState(state, this);
				if (result != null)
				{
					// Prevent constructing a new controller if restoring same
					// anyway.
					if (mActiveController != null)
					{
						if (mActiveController.getClass().getName().equals(result.getClass().getName()))
						{
							result = mActiveController;
						}
					}
				} else
				{
					result = notHereController();
				}
			}
		}

		return result;
	}

	@Override
	public void activateOfflineRater(boolean over_capacity)
	{
		// When in other state with adsync view non-null, show 'close' if allowed.
		if (mAdsyncView != null)
		{
			mAdsyncView.showCloseIfNeeded();
		}

		// Don't reset the not here controller if it is already active.
		if (mActiveController != notHereController())
			changeController(notHereController(), "not_here");

		// Refresh the not here controller without an event.
		notHereController().serverUpdate(null);

		// The toast only appears when the server reported being over capacity.
		if (over_capacity)
		{
			Toast.makeText(AppContextProvider.getContext(),
					StringsConfig.getInstance().getJson().serverOverCapacity, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void activateSorryWeAreNotHere()
	{
		// The activity can be null here when the app goes to background while
		// the update is in progress.
		if (getActivity() != null)
		{
			// Posted to the UI thread because the poll task calls this from the timer thread.
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					changeController(notHereController(), "not_here");

					// Refresh the not here controller without an event.
					if (notHereController() != null)
					{
						notHereController().serverUpdate(null);
					}
				}
			});
		}
	}

	@Override
	public void activateConnectionProblem()
	{
		// The activity can be null here when the app goes to background while
		// the update is in progress.
		if (getActivity() != null)
		{
			// Same UI-thread hop as activateSorryWeAreNotHere, since callers may be on a
			// background thread.
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					changeController(connectionProblemController(), "no_connection");
				}
			});
		}
	}

	/**
	 * {@link EventListener} interface.
	 */

	@Override
	public void doServerUpdate(EventJson jsonObject)
	{
		// While paused, everything below is skipped, including the override checks and the change
		// of controller.
		if (!mPaused)
		{
			// Ignore, and re-apply, events on override status.
			if (getEventJson() != null && isStateOverridden())
			{
				// The stored event's state is rewritten in place, so every poll maps to the
				// override state, whatever the server sends.
				getEventJson().state = mStateOverride;
			}

			// If event id changes while we are displaying an override, close us.
			if (getEventJson() != null && mEventJsonAtPointOfOverride != null)
			{
				// A new event id while an override is active clears both overrides and finishes
				// the host activity.
				if (getEventJson().eventid != mEventJsonAtPointOfOverride.eventid)
				{
					mUrlOverride = "";
					mStateOverride = "";
					mEventJsonAtPointOfOverride = null;

					getActivity().finish();
				}
			}

			// Save the last event id and state for next time if applicable.
			if (getEventJson() != null)
			{
				// Recorded after the override is applied, so mLastState holds the overridden
				// state.
				mCurrentEventId = getEventJson().eventid;
				mLastState = getEventJson().state;
			}

			if (mMainActivityListener != null)
			{
				// Enable or disable live button based on poll response only.
				if (Config.getInstance().getConfigJson().livePageEnabled && jsonObject != null
						&& jsonObject.data != null && jsonObject.data.show_type != null
						&& jsonObject.data.show_type.equalsIgnoreCase("live"))
				{
					mMainActivityListener.updateLiveButton(View.VISIBLE);
				} else
				{
					mMainActivityListener.updateLiveButton(View.GONE);
				}
			}

			// controllerForState returns the held instance when the class is unchanged, so a swap
			// only happens on a class change. A null event never triggers one.
			GameController newController = controllerForState(getEventJson());
			if (newController != mActiveController && getEventJson() != null)
				changeController(newController, getEventJson().state);

			// Controller uses the new Eventjson it self.
			if (mActiveController != null)
				mActiveController.serverUpdate(getEventJson());

			// Friends panel needs to be updated regardless of controller.
			refreshFriendsPanel(getEventJson());
		}
	}

	/**
	 * Fetch overall last event json.
	 */
	private EventJson getEventJson()
	{
		// Null until EventHandler has stored an event.
		EventJson result = mEventHandler.getLastEvent();
		return result;
	}

	@Override
	public void updateFromPostCall(final VoteResponseJson jsonObject)
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The score is saved only when both poll and user are present and the score is
					// above zero; for example, a score of 0 is ignored.
					if (jsonObject != null)
					{
						if (jsonObject.poll != null)
						{
							if (jsonObject.user != null)
							{
								/* Only save positive scores. */
								if (jsonObject.user.score > 0)
								{
									GameUtils.setUserScore(jsonObject.user.score);
								}
							}
						}
					}
				}
			});
		}
	}

	void refreshFriendsPanel(EventJson result)
	{
		// mActiveController is dereferenced without a check, for the index of the poll currently
		// shown.
		if (mFriendsPanel != null)
			mFriendsPanel.serverUpdate(result, mActiveController.getCurrentShowingPollIndex());
	}

	@Override
	public void refreshFriendsPanel()
	{
		refreshFriendsPanel(getEventJson());
	}

	@Override
	public long getCurrentEventId()
	{
		return mCurrentEventId;
	}

	@Override
	public int getRequestFailsAllowed()
	{
		return REQUEST_FAILS_ALLOWED;
	}

	@Override
	public int getRequestDelaySuccess()
	{
		return REQUEST_DELAY_SUCCESS;
	}

	@Override
	public void requestFailAuthorisedInvalid(String reason)
	{
		// Not currently doing anything when we fail the auth check.
	}

	public void onTBFacebookComplete(boolean quiet)
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Refreshes the panel, lets the controller react to the Facebook sign-in, and
					// shows the toast unless quiet is set.
					updatePlayer();

					if (mActiveController != null)
						mActiveController.onFacebookAuthenticated();

					if (!quiet)
					{
						Toast.makeText(AppContextProvider.getContext(),
								StringsConfig.getInstance().getJson().toastSignedInToFacebook, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	}

	public void onTBFacebookLogoutSuccess()
	{
		updatePlayer();
	}

	public void onTBTwitterComplete(boolean quiet)
	{
		// The toast is shown only on phones and only when not quiet. updatePlayer runs on the
		// calling thread, not the UI thread.
		if (!Utils.isTablet() && !quiet)
		{
			if (getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					public void run()
					{
						Toast.makeText(getActivity(),
								StringsConfig.getInstance().getJson().toastSignedInToTwitter, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}

		updatePlayer();
	}

	public void onTBTwitterLogoutSuccess()
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(new Runnable()
			{
				public void run()
				{
					if (!Utils.isTablet())
					{
						Toast.makeText(AppContextProvider.getContext(),
								StringsConfig.getInstance().getJson().stringLoggedOut, Toast.LENGTH_SHORT).show();
					}
					updatePlayer();
				}
			});
		}
	}

	public void accessTokenRetrieved()
	{
		// A new token restarts polling, and the first tick runs immediately.
		startPollTimer(true);
	}

	public void accessTokenRetrieveFailed()
	{
		activateSorryWeAreNotHere();
	}

	// --------------------------------------------------------------------------------------------
	// METHODS
	private void updatePlayer()
	{
		// updateFriendsPanel below also calls updatePlayer, so the panel's player is updated
		// twice, followed by its login states.
		if (mFriendsPanel != null)
			mFriendsPanel.updatePlayer();

		updateFriendsPanel(); // update whether user is logged in
	}

	/**
	 * Returns the friend circle color for a choice name.
	 */
	int getFriendCircleColorForChoice(String name)
	{
		// The default border is kept when no controller is active or the name is null or empty.
		int result = R.color.social_item_border_default;
		if (mActiveController != null)
		{
			if (name != null && !name.isEmpty())
			{
				result = mActiveController.getFriendCircleColorForChoice(name);
			}
		}

		return result;
	}

	int getFriendCircleColorForValue(int value)
	{
		int result = R.color.social_item_border_default;

		if (mActiveController != null)
		{
			result = mActiveController.getFriendCircleColorForValue(value);
		}

		return result;
	}

	/**
	 * Retrieve relevant border color resource for the poll and friend's choice
	 * values.
	 */
	@Override
	public int getBorderResourceForFriend(EventJson.EventFriends friend, int pollIndex)
	{
		int result = R.color.social_item_border_default;

		if (friend == null)
		{
			// An empty name resolves to the default border through getFriendCircleColorForChoice.
			result = getFriendCircleColorForChoice("");
		} else
		{
			// This assumes a stored event exists whenever a non-null friend is given.
			EventPollJson poll = getEventJson().getPoll(pollIndex);

			if (poll != null)
			{
				if (friend.choice_set != null)
				{
					if (poll.isNumericPoll())
					{

						// Numeric polls key the friend's choices by poll id as a string; for
						// example, poll id 42 looks up "42" and colours by its value.
						EventJson.FriendEventChoiceSet choiceSet = friend.choice_set.get(Long.toString(poll.id));
						if (choiceSet != null)
						{
							result = getFriendCircleColorForValue(choiceSet.value);
						}
					} else
					{
						// Each friend choice is matched by id against the poll's choices. The
						// break only exits the inner loop, so when several choices match, the last
						// match sets the colour.
						for (EventJson.FriendEventChoiceSet friendchoice : friend.choice_set.values())
						{
							if (friendchoice != null && friendchoice.choice_id != null)
							{
								long friendchoiceid = friendchoice.choice_id;

								if (poll.choice_set != null)
								{
									for (EventPollJson.EventChoiceSet pollchoice : poll.choice_set)
									{
										if (pollchoice != null && pollchoice.id == friendchoiceid)
										{
											result = getFriendCircleColorForChoice(pollchoice.choice);
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	public boolean backPressed()
	{
		boolean result = false;

		// Close the external url.
		if ((mUrlOverride != null && !mUrlOverride.isEmpty())
				|| (mStateOverride != null && !mStateOverride.isEmpty()))
		{
			getActivity().finish();
			result = true;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	// --------------------------------------------------------------------------------------------
	// INTERFACE METHODS
	// GameFragmentInterface
	@Override
	public void setUrlOverride(String url, String state_override)
	{
		// We get given a url and an override state.
		if (url != null || state_override != null)
		{
			// Immediately hide padding top.
			if (mPaddingTop != null)
			{
				mPaddingTop.setVisibility(View.GONE);
			}

			if (mPaddingTopAdsync != null)
			{
				mPaddingTopAdsync.setVisibility(View.GONE);
			}

			// This event is held so that doServerUpdate can spot an event id change and end the
			// override.
			mEventJsonAtPointOfOverride = getEventJson();

			// Save the override state and url.
			mStateOverride = state_override;
			// The URL is reset first, so a null or empty url leaves polling on the configured URL
			// while the state override still applies.
			mUrlOverride = null;

			if (url != null && !url.isEmpty())
			{
				String access_point = SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint;
				// Any prefix "http", including "https", counts as absolute. Otherwise, a path such
				// as "event/5" is appended directly to serverAccesspoint.
				if (!url.startsWith("http"))
				{
					mUrlOverride = access_point + url;
				} else
				{
					mUrlOverride = url;
				}
			}

			// Restart polling with the override applied.
			startPollTimer(true);
		}
	}

	@Override
	public boolean isUrlOverridden()
	{
		boolean result = mUrlOverride != null && !mUrlOverride.isEmpty();
		return result;
	}

	@Override
	public boolean isStateOverridden()
	{
		boolean result = mStateOverride != null && !mStateOverride.isEmpty();
		return result;
	}

	@Override
	public void setAdsyncFullscreen(boolean fullscreen)
	{
		// Fullscreen adsync hides the top padding; leaving fullscreen shows it again.
		if (mPaddingTopAdsync != null)
		{
			if (fullscreen)
			{
				mPaddingTopAdsync.setVisibility(View.GONE);
			} else
			{
				mPaddingTopAdsync.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void updateFriendsPanelStyle(GameController controller)
	{
		// No null checks here, so this relies on the panel and the controller both existing.
		mFriendsPanel.setPanelType(controller.statusPanelType());
	}

	@Override
	public void requestSuccess(JSONObject result)
	{
		if (mFriendsPanel != null)
			mFriendsPanel.updatePlayer();
	}

	@Override
	public void resetUsersAvatarBorder()
	{
		setUsersAvatarBorder(R.color.social_item_border_default);
	}

	@Override
	public void setUsersAvatarBorder(int color)
	{
		if (mFriendsPanel != null)
			mFriendsPanel.setUsersAvatarBorder(color);
	}

	@Override
	public void setUserAvatarDualBorder(int colorLeft, int colorRight)
	{
		if (mFriendsPanel != null)
			mFriendsPanel.setUsersAvatarDualBorder(colorLeft, colorRight);
	}

	private void showPlayalongDebugSettings()
	{
		// Pull config.
		GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
		// At least two entries are needed. The first entry's title becomes the dialog title, the
		// titles of entries whose debug flag is false fill the options in order, and "Cancel" is
		// placed after them.
		if (config.playalongDebugMenu != null && config.playalongDebugMenu.length >= 2)
		{
			int count = config.playalongDebugMenu.length;
			String title = config.playalongDebugMenu[0].title;
			String[] options = new String[count];
			int index = 0;
			for (GameConfigJson.ConfigDebugEntry entry : config.playalongDebugMenu)
			{
				if (!entry.debug)
				{
					options[index] = entry.title;
					index++;
				}
			}
			options[index] = "Cancel";

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			// Set the dialog title
			builder.setTitle(title)
					// Specify the list array and the listener through which
					// to receive callbacks when items are selected
					.setItems(options, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int item)
						{
							// The clicked row index is passed on unchanged.
							handleUserClickedDebugOption(item);
						}
					});
			// Create the AlertDialog
			AlertDialog alert = builder.create();
			// Show it.
			alert.show();
		}
	}

	private void handleUserClickedDebugOption(int index)
	{
		// Pull config.
		GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
		// Row index maps to entry index plus one, skipping the first entry; for example, row 0
		// applies playalongDebugMenu[1]. A row with no such entry does nothing.
		if (config.playalongDebugMenu != null && config.playalongDebugMenu.length > (index + 1))
		{
			GameConfigJson.ConfigDebugEntry entry = config.playalongDebugMenu[index + 1];

			SharedConfigJson sharedconfig = SharedConfig.getInstance().getSharedConfigJson();
			// These assignments change the shared config JSON fields in place rather than on a
			// copy.
			sharedconfig.serverAccesspoint = entry.host;
			sharedconfig.serverApiPath = entry.apipath;
			sharedconfig.serverAppSlug = entry.slug;
			sharedconfig.serverPollState = entry.pollpath;
		}
	}

	// RequestUserScoreListener
	@Override
	public void doUserScoreUpdate(UserScoreJson jsonObject)
	{
		// jsonObject is dereferenced without a null check.
		saveScore(jsonObject.score);
		saveRank(jsonObject.rank);
	}

	void saveScore(int score)
	{
		GameUtils.setUserScore(score);
	}

	void saveRank(int rank)
	{
		// Zero is passed through unchanged; only values below zero are replaced.
		if (rank < 0)
			rank = 1;
		// Negative ranks are saved as 1.
		GameUtils.setUserRank(rank);
	}

	@Override
	public void doUserScoreError()
	{
	}

	@Override
	public AppCompatActivity getActionBarActivity()
	{
		// The cast assumes the host activity is an AppCompatActivity.
		return (AppCompatActivity) getActivity();
	}

	@Override
	public FriendsPanelInterface getFriendsPanel()
	{
		return mFriendsPanel;
	}

	/**
	 * Vote within the pool on a <code>EventPollJson.EventChoiceSet</code> instance.
	 */
	@Override
	public void voteOnPoll(EventPollJson.EventChoiceSet choice, Map<String, String> postData)
	{
		// Votes are dropped when no vote handler exists.
		if (mGameVoteHandler != null)
			mGameVoteHandler.voteOnPoll(choice, postData);
	}

	/**
	 * Vote with a numeric value.
	 */
	@Override
	public void voteOnNumericPoll(String voteUrl, Integer value)
	{
		// Same forwarding rule as voteOnPoll, for numeric values.
		if (mGameVoteHandler != null)
			mGameVoteHandler.voteOnNumericPoll(voteUrl, value);
	}

	/**
	 * Add the poll choices to the vote handler.
	 */
	@Override
	public void addChoiceSetToPool(EventPollJson.EventChoiceSet[] choices)
	{
		// Choices are dropped when no vote handler exists.
		if (mGameVoteHandler != null)
			mGameVoteHandler.addChoices(choices);
	}

	@Override
	public void incrementChoiceValueAndUpdate(EventJson result, long choiceid, int increment)
	{
		if (mGameVoteHandler != null)
			mGameVoteHandler.incrementChoiceValueAndUpdate(result, choiceid, increment);
	}

	@Override
	public void updateEventWithPendingValues(EventJson result)
	{
	}

	// --------------------------------------------------------------------------------------------
	// EVENTS
	@Override
	public void closeAdsyncPressed()
	{
		// mAdsyncView exists only when an adsync container was supplied before onCreateView; it is
		// not null-checked here.
		mAdsyncView.hideAdsync();
	}

	@Override
	public FragmentActivity parentActivity()
	{
		return getActivity();
	}

	@Override
	public void requestStartActivity(Intent i)
	{
		startActivity(i);
	}

	@Override
	public void receivedCloseAdsyncResponse()
	{
		// Same unchecked use of mAdsyncView as closeAdsyncPressed.
		mAdsyncView.hideAdsync();
	}

	@Override
	public void receivedVoteUnlockResponse(String uuid)
	{
	}

	@Override
	public void receivedPageErrorResponse(int code, String description, String url)
	{
		// A page error hides the adsync, through the same unchecked reference.
		mAdsyncView.hideAdsync();
	}

	@Override
	public void handleIntroDismissed()
	{
	}

	/**
	 * CommonGameListener
	 */
	@Override
	public void showPlayerProfile()
	{
		Intent settingsIntent = new Intent(getActivity(), ScoreboardActivity.class);
		startActivity(settingsIntent);
	}

	@Override
	public Activity getGameActivity()
	{
		return getActivity();
	}

	/**
	 * GamePopupListener interface
	 */
	@Override
	public boolean attemptShowAlertPopup(EventJson.EventsDataAlert alert, long eventId, String alertId)
	{
		Log.debug(getClass(), "#$# attemptShowAlertPopup");

		boolean result = false;

		// Checks run in order: null alert, popup already showing, activity never touched, touch
		// too old. Only the last path that passes shows the popup and returns true.
		if (alert == null)
			Log.debug(getClass(), "#$# alert null, returning false");
		else if (mPopupView.isShowing())
			Log.debug(getClass(), "#$# popup isShowing, returning false");
		else
		{
			// A host activity that is not a MainActivityBase has no touch time, so the popup is
			// refused.
			if (getActivity() != null && getActivity() instanceof MainActivityBase)
			{
				// A null touch time means the user has not touched the screen yet.
				if (((MainActivityBase) getActivity()).mLastTouchedTime == null)
				{
					Log.debug(getClass(), "#$# Activity not yet touched, returning false");
					return false;
				}

				long lastTouchTime = ((MainActivityBase) getActivity()).mLastTouchedTime.getTime();
				GameConfigJson config = GameConfig.getInstance().getGameConfigJson();
				// The configured gap is in seconds. For example, a gap of 30 gives 30000 ms, so a
				// touch 20 s ago allows the popup and one 40 s ago does not.
				long gap = config.alertPopupLastTouchTimeGap * 1000;

				// Only show the alert if the user touched the screen recently.
				if (System.currentTimeMillis() - lastTouchTime <= gap)
				{
					Log.debug(getClass(), "#$# setting and showing popup alert");
					mPopupView.setAlert(alert, eventId, alertId);
					mPopupView.show();

					return true;
				}
			}

			Log.debug(getClass(), "#$# end returning false");
		}

		return result;
	}

	@Override
	public FragmentActivity popupParentActivity()
	{
		return getActivity();
	}

	@Override
	public void closePopupPressed()
	{
	}

	@Override
	public void savePopupPressed()
	{
	}

	@Override
	public void openAlertsPopup()
	{
		// Only a MainActivityBase host can show the alerts popup; other hosts ignore the request.
		if (getActivity() != null && getActivity() instanceof MainActivityBase)
		{
			((MainActivityBase) getActivity()).showOrHideAlertsPopup();
		}
	}

	/**
	 * GamePopupListener
	 */
	@Override
	public void popupRequestStartActivity(Intent i)
	{
	}

	@Override
	public void receivedClosePopupResponse()
	{
	}

	@Override
	public void receivedSavePopupResponse()
	{
	}

}
