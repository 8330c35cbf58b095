package com.drarivex.game.playalong.decision_time;

import android.view.View;
import android.widget.FrameLayout;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;

import java.util.ArrayList;

/**
 * Hosts the play-along and reveal sub-views in one FrameLayout and shows exactly one of them,
 * chosen by the state of the latest server event.
 */
public class GameDecisionTimeController extends GameController {
	public enum ViewStage {
		DECISION_TIME_PLAYALONG, DECISION_TIME_REVEAL
	};

	private static final String STATE_DECISION_TIME = "decision_time";
	private static final String STATE_DECISION_TIME_REVEAL = "decision_time_reveal";
	private static final int ORDER_CHOICE_YES = 0;
	private static final int ORDER_CHOICE_NO = 1;

	private final ArrayList<GameSubViewBase> mGameSubViews = new ArrayList<GameSubViewBase>();
	private GameDecisionTimePlayAlong mPlayAlongView;
	private GameDecisionTimeReveal mRevealView;
	private GameSubViewBase mCurrentSubView = null;
	private ViewStage mCurrentView = ViewStage.DECISION_TIME_PLAYALONG;

	private FrameLayout mHolderView;

	private StatusPanelType mStatusStyle = StatusPanelType.FRIENDS;

	public GameDecisionTimeController(CommonGameListener gamelistener) {
		super(gamelistener);
	}

	// Called when user hits help button in action bar
	@Override
	public void userPressedHelp() {

	}

	// Called when user hits restart button in action bar
	@Override
	public void userPressedRestartGame() {

	}

	/**
	 * Tells the listener to re-read statusPanelType(), so mStatusStyle must be set first.
	 */
	void updateFriendsPanelStyle(StatusPanelType style) {
		mStatusStyle = style;
		mGameListener.updateFriendsPanelStyle(this);
	}

	@Override
	public StatusPanelType statusPanelType() {
		return mStatusStyle;
	}

	@Override
	public void safeServerUpdate(EventJson result) {
		super.safeServerUpdate(result);

		boolean is_new = false;

		// An event is new when there is no previous one, the state changed, or the first poll's id
		// changed. mLastEvent is replaced on every update, so later updates for the same state and
		// poll carry their new data.
		if (mLastEvent == null
				|| !mLastEvent.state.equals(result.state)
				|| (mLastEvent != null && result.getPollID(0) != mLastEvent
						.getPollID(0))) {
			mGameListener.resetUsersAvatarBorder();
			mLastEvent = result;
			is_new = true;

			// Add the poll's choices to the pool : only called when in a new event
			if (result.state.equalsIgnoreCase(STATE_DECISION_TIME)) {
				EventPollJson poll = result.getPoll(0);
				addChoiceSetToPool(poll.choice_set);
			}
		}

		updateEventWithPendingValues(result);
		mLastEvent = result;

		// NOTE : Currently we only switch view-stage on state changes
		// NOT on phase changes, since there is only 1 view for each state
		// ie we DONT need to swith between waiting/watching for each state
		if (is_new) {
			// Any state other than the reveal state shows the play-along page.
			if (result.state.equals(STATE_DECISION_TIME_REVEAL)) {
				switchViewStage(ViewStage.DECISION_TIME_REVEAL);
			} else { // must be decision time
				switchViewStage(ViewStage.DECISION_TIME_PLAYALONG);
			}
		}

		// Needs a sub-view already shown by switchViewStage on a new event, or mCurrentSubView is
		// null.
		mCurrentSubView.safeServerUpdate(mLastEvent);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.game_quiz;
	}

	@Override
	public void attachView(View view) {
		mHolderView = (FrameLayout) mView.findViewById(R.id.view_container);

		mPlayAlongView = new GameDecisionTimePlayAlong();
		mPlayAlongView.setParent(this);

		mRevealView = new GameDecisionTimeReveal();
		mRevealView.setParent(this);

		// destroyAllViewsBut walks this list, so both pages must be registered here.
		mGameSubViews.add(mPlayAlongView);
		mGameSubViews.add(mRevealView);

		setActivityTitle("");

		mGameListener.resetUsersAvatarBorder();
	}

	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onDestroyView() {
		// A null exception destroys both pages. This must run before the list is cleared, because
		// it iterates that list.
		destroyAllViewsBut(null);
		mGameSubViews.clear();
		mHolderView.removeAllViews();
		mHolderView = null;
		mPlayAlongView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Play along user vote
	 * 
	 * @param choiceid
	 *            The poll choice the user voted for
	 */
	public void voteOnPoll(EventPollJson.EventChoiceSet choiceid) {
		// After voting, the showing page is refreshed from mLastEvent.
		super.voteOnPoll(choiceid, null);
		updateViewEventData(mCurrentView, mLastEvent);
	}

	/**
	 * Sets the user avatar border color
	 * 
	 * @param choice
	 *            The name of the choice the user picked
	 */
	public void setUsersAvatarBorder(String choice) {
		mGameListener.setUsersAvatarBorder(getFriendCircleColorForChoice(choice));
	}

	private void displayPage(final ViewStage page) {
		GameSubViewBase view = null;

		if (page == ViewStage.DECISION_TIME_PLAYALONG)
			view = mPlayAlongView;
		else if (page == ViewStage.DECISION_TIME_REVEAL)
			view = mRevealView;

		// The page is already attached, so only its data is refreshed. Adding it again would put
		// the same child in the holder twice.
		if (mCurrentSubView == view) {
			// make sure the poll data is there even if the screen was
			// automatically switched (ie on event server poll)
			mCurrentSubView.safeServerUpdate(mLastEvent);
		} else {
			// The page is started, attached, given data and then animated, in that order, so it
			// has its views before data arrives.
			mCurrentSubView = view;
			mCurrentSubView.start(mGameListener.getActionBarActivity()
					.getLayoutInflater());
			mHolderView.addView(mCurrentSubView.getView());

			mCurrentSubView.safeServerUpdate(mLastEvent);
			mCurrentSubView.doAnimateViewIn();
		}
	}

	/**
	 * Does nothing while no page is showing.
	 */
	private void updateViewEventData(ViewStage page, EventJson data) {
		if (mCurrentSubView != null)
			mCurrentSubView.safeServerUpdate(mLastEvent);
	}

	/**
	 * Clearing mCurrentSubView lets displayPage start and attach this page again later.
	 */
	private void destroyPage(GameSubViewBase view) {
		if (view == mPlayAlongView) {
			mPlayAlongView.onDestroyView();
			mHolderView.removeView(mPlayAlongView.getView());
		} else if (view == mRevealView) {
			mRevealView.onDestroyView();
			mHolderView.removeView(mRevealView.getView());
		}

		if (mCurrentSubView == view)
			mCurrentSubView = null;
	}

	private void destroyAllViewsBut(GameSubViewBase but) {
		for (GameSubViewBase view : mGameSubViews) {
			if (view != but)
				destroyPage(view);
		}
	}

	/**
	 * Other pages are destroyed before the target is shown, so the holder keeps a single child.
	 */
	private void switchViewStage(ViewStage view) {
		mCurrentView = view;

		switch (mCurrentView) {
		case DECISION_TIME_PLAYALONG:
			destroyAllViewsBut(mPlayAlongView);
			updateFriendsPanelStyle(StatusPanelType.FRIENDS);
			displayPage(ViewStage.DECISION_TIME_PLAYALONG);
			break;
		case DECISION_TIME_REVEAL:
			destroyAllViewsBut(mRevealView);

			updateFriendsPanelStyle(StatusPanelType.FRIENDS);
			displayPage(ViewStage.DECISION_TIME_REVEAL);
			break;
		}
	}

	// Colours follow the choice order: first choice green, second red
	@Override
	public int getFriendCircleColorForChoice(String name) {
		// order starts at 0, so a name not found among the choices gets the first colour. Orders
		// other than 0 and 1 use the superclass colour.
		if (mLastEvent != null) {
			int order = 0;

			EventPollJson.EventChoiceSet[] choices;
			if (mLastEvent.state.equalsIgnoreCase(STATE_DECISION_TIME)
					|| mLastEvent.state
							.equalsIgnoreCase(STATE_DECISION_TIME_REVEAL))
				choices = mLastEvent.getChoices(0);
			else
				choices = mLastEvent.getResultChoices(0);

			for (EventPollJson.EventChoiceSet choice : choices) {
				if (choice.choice.equals(name)) {
					order = choice.order;
					break;
				}
			}

			switch (order) {
			case ORDER_CHOICE_YES:
				return R.color.decisiontime_choice_green;
			case ORDER_CHOICE_NO:
				return R.color.decisiontime_choice_red;
			}
		}

		return super.getFriendCircleColorForChoice(name);
	}

	@Override
	public int getCurrentShowingPollIndex() {
		// Needs a page to be showing.
		return mCurrentSubView.getCurrentShowingPollIndex();
	}
}
