/*
 * Base for play-along screen controllers: it inflates a subclass layout, keeps the last server
 * event, and turns events in each server update into one-time popups. Each server update caches
 * the user's name, avatar and score, then walks the update's event list. A closed predictor shows
 * a correct or incorrect popup with a sound. A play-along alert is offered to the listener when
 * the current state allows it. Preferences record which predictor results were already revealed,
 * so a reveal plays once per event and predictor. Most other methods forward to the
 * CommonGameListener, and do nothing when it is null.
 */
package com.drarivex.game.shared.playalong;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.shared.playalong.listeners.MidweekListener;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.StringsConfig;

import java.util.IllegalFormatException;
import java.util.Map;

public abstract class GameController {

    /**
     * Event type that marks an entry in the update's event list as a play-along alert.
     */
    public static final String TYPE_PLAYALONG_ALERT = "playalong_alert";
    /**
     * Preference key with one placeholder for the alert's event_uuid; a true value under it
     * suppresses that alert's popup.
     */
    public static final String PREF_PLAYALONG_ALERT = "playalong_alert_alertid_%s";

    /**
     * Holds the event id then the predictor id; event 12 and predictor 3 give
     * "predictor_revealed_eventid_12_predictorid_3", set true once that result is shown.
     */
    private static final String 	PREF_PREDICTOR_REVEAL = "predictor_revealed_eventid_%s_predictorid_%s";
	/**
	 * Same two placeholders as the reveal key, event id first and predictor id second.
	 */
	protected static final String 	PREF_PREDICTOR_VOTE = "predictor_vote_eventid_%s_predictorid_%s";
	/**
	 * Event type for a predictor whose result is final; matched with equals, so case must agree.
	 */
	private static final String		TYPE_PREDICTOR_CLOSE = "predictor_close";
	
    protected final CommonGameListener mGameListener;

	/**
	 * Last event handed to serverUpdate, kept even while no layout is attached. It is cleared by
	 * onDestroyView and read by voteOnPoll and by subviews through getLastEvent.
	 */
	protected EventJson mLastEvent;
	/**
	 * Root of the inflated layout; non-null means attached.
	 */
	protected ViewGroup mView;

    protected boolean mMidweekLayout = false;
    protected MidweekListener mMidweekListener = null;
    /**
     * Only stored and returned here; an empty string means no override has been set.
     */
    protected String mMidweekOverrideState = "";

    protected GameController( CommonGameListener gameListener) {
        mGameListener = gameListener;
	}

	public CommonGameListener getGameListener() {
		return mGameListener;
	}
	
	public void setActivityTitle(String newTitle){
		if(mGameListener != null){
			this.mGameListener.getActionBarActivity().setTitle(newTitle);
		}
	}

    public AppCompatActivity getActivity(){
        return mGameListener != null ? mGameListener.getActionBarActivity() : null;
    }
	
	public abstract void onResume();

	public abstract void onPause();

	/**
	 * The layout is inflated with no parent, so the caller must place mView in its container.
	 * mView is assigned before attachView, so attached() already reports true inside it.
	 */
	public void start(LayoutInflater inflater ) {
		Log.debug(getClass(), "onStart");
		// attach to game section container
		mView = (ViewGroup) inflater.inflate(getLayoutResID(), null);
		attachView(mView);
	}
	/**
	 * Load layout with default resource id
	 * @return
	 */
	protected abstract int getLayoutResID();

    // TODO: can we remove this?
    public void onDestroy(){
        Log.debug(getClass(), "onDestroy");
    }


    // TODO: can we remove this?
    public void onStop() {
		Log.debug(getClass(), "onStop");
	}

	/**
	 * After this, serverUpdate only stores events until start runs again. The last event is
	 * dropped too, so voteOnPoll skips its local count update.
	 */
	public void onDestroyView() {
		if(mView != null){
			mView.removeAllViews();
		}
		mView = null;
		mLastEvent = null;
	}

	boolean attached( ) {
		return mView != null;
	}

	/**
	 * safeServerUpdate runs before mLastEvent is replaced, so during it mLastEvent still holds the
	 * previous event. When detached, the event is only saved and its popups are not processed.
	 */
	public void serverUpdate(EventJson result) {
		// have event data, update
		
		if (attached()) {
			safeServerUpdate( result);	
		}
		mLastEvent = result;		// save event data for when/if layout is ready
		
		
		
	}

    /**
     * Attempt to parse out the user's name, avatar and score and cache them so that
     * game layouts can customize text.
     * @param result
     */
    protected void safeServerUpdate(EventJson result) {

        // Each user field is cached on its own; a null field leaves the earlier cached value in
        // place.
        if (result != null && result.data != null && result.data.user != null) {

            if (result.data.user.name != null) {
                GameUtils.setDrarivexUserName(result.data.user.name);

            }

            if (result.data.user.avatar_url != null) {
                GameUtils.setDrarivexUserAvatarUrl(result.data.user.avatar_url);
            }

            if (result.data.user.score != null) {
                GameUtils.setUserScore(result.data.user.score);
            }

        }

        if( result != null && result.data != null && result.data.events != null){

            // Entries with neither a predictor nor an alert are skipped; type is compared with
            // equals, so it must be non-null.
            for (EventJson.PreviousEventJson event : result.data.events) {

                if( event.data != null && (event.data.predictor != null || event.data.alert != null) ){

                    if( event.type.equals(TYPE_PREDICTOR_CLOSE) ) {

                        // PREDICTOR CORRECT/INCORRECT logic
                        long eventId = event.data.predictor.event;
                        long predictorId = event.data.predictor.id;

                        if( GameUtils.getBooleanPref(
                                String.format(PREF_PREDICTOR_REVEAL, eventId, predictorId), false) == false){

                            // Stays null unless the first correct entry carries data; its response
                            // becomes the popup's sub-text.
                            String predictorSubContent = null;
                            if(event.data.correct != null && event.data.correct.length > 0 && event.data.correct[0] != null && event.data.correct[0].data != null){
                                predictorSubContent = event.data.correct[0].data.response;
                            }
                            int points = event.data.points;
                            DJ.SFX sfx;
                            String darkString;
                            String occasionalMessage;

                            // Any non-zero points, even negative, count as correct; with 0 points
                            // the incorrect message and PREDICTOR_INCORRECT sound are used.
                            if( points != 0 ){
                                darkString = StringsConfig.getFinalString( GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.predictor.correct );
                                occasionalMessage = darkString;
                                sfx = DJ.SFX.PREDICTOR_CORRECT;
                            } else {
                                darkString = StringsConfig.getFinalString( GameConfig.getInstance().getGameConfigJson().playalongScoringMessages.predictor.incorrect );
                                occasionalMessage = darkString;
                                sfx = DJ.SFX.PREDICTOR_INCORRECT;
                            }

                            if( mGameListener != null )
                            {
                                mGameListener.getFriendsPanel().showPlayerScoredPopup(predictorSubContent, occasionalMessage, points);
                            }
                            // The sound plays and the flag below is saved even when there is no
                            // listener, so without a listener the popup for this predictor is not
                            // shown later either.
                            DJ.getDJ().playSoundFX( sfx );

                            // save flag so we don't animate revealing this predictor result again
                            GameUtils.saveBooleanPref(
                                    String.format(PREF_PREDICTOR_REVEAL, eventId, predictorId), true);
                        }

                    } else if( event.type.equals(GameController.TYPE_PLAYALONG_ALERT) ){

                        // Uses the id of the whole update, not of this event entry, when asking
                        // for the popup.
                        long eventId = result.eventid;
                        String alertId = event.event_uuid;
                        // Only read here; a missing key counts as false, so an unseen alert goes
                        // on to the state checks.
                        if( GameUtils.getBooleanPref(
                                String.format(PREF_PLAYALONG_ALERT, alertId), false) == true ){

                            Log.debug(getClass(), "#$# Alert already been shown for this event... ");
                            Log.debug(getClass(), "#$# " + String.format(PREF_PLAYALONG_ALERT, alertId));

                        } else {
                        /*
                         * need to show a popup due to the message types passed back in result.data.events
                         * will be a "playalong_alert" message type with data object inside (like predictor)
                         */

                            // do we have a valid listener?
                            if( mGameListener != null ){

                                Log.debug(getClass(), "#$# Found playalong_alert, attempting to show if conditions are right");

                                // testing for valid popup state AND if not, invalid after user interaction state
                                Log.debug(getClass(), "#$# current state is: " + result.state);
                                boolean found = false;
                                // The first state from the config list equal to the current state
                                // shows the popup and ends the search; the comparison is
                                // case-sensitive.
                                for( String s : GameConfig.getInstance().getGameConfigJson().alertPopupValidStates){

                                    Log.debug(getClass(), "#$# testing valid popup state: " + s);
                                    if( result.state.equals(s) == true ){

                                        found = true;
                                        mGameListener.attemptShowAlertPopup(event.data.alert, eventId, alertId);
                                        break;
                                    }
                                }
                                // Otherwise the alert may still show in states that need the user
                                // to have answered the current poll first.
                                if( found == false ){

                                    // each entry pairs a state with a pref key format holding the user's choice
                                    for( int i = 0; i < GameConfig.getInstance().getGameConfigJson().alertPopupStatesValidAfterInteraction.length; i++ ){

                                        String state = GameConfig.getInstance().getGameConfigJson().alertPopupStatesValidAfterInteraction[i].state;
                                        String prefString = GameConfig.getInstance().getGameConfigJson().alertPopupStatesValidAfterInteraction[i].prefsSearchString;

                                        // An entry with no state or no key pattern shows the popup
                                        // at once, whatever the state; each such entry makes its
                                        // own attemptShowAlertPopup call.
                                        if(state == null || state.isEmpty() == true || prefString == null || prefString.isEmpty() == true){

                                            Log.debug(getClass(), "#$# state or prefString is null. Showing popup regardless of state and user interaction status");
                                            mGameListener.attemptShowAlertPopup(event.data.alert, eventId, alertId);
                                            continue;
                                        }

                                        Log.debug(getClass(), "#$# testing valid popup state AFTER interaction: " + state);
                                        if( result.state.equals(state) == true ){

                                        /*
                                         * Extra logic for decision_time state for dual rater states where we are in between
                                         * pseudo-states and poll answered
                                         */
                                            Log.debug(getClass(), "#$# valid AFTER interaction state found! Will show popup if we are in pseudo-reveal state where user has interacted");
                                            // In decision_time the key pattern gets only the first
                                            // poll's id; a pattern of "x_%s" with poll 55 gives
                                            // "x_55".
                                            if( result.state.equals("decision_time") == true &&
                                                    result.data != null &&
                                                    result.data.polls != null &&
                                                    result.data.polls[0] != null){

                                                Log.debug(getClass(), "#$# is decision_time");
                                                String formatString = prefString;
                                                try{

                                                    // A pattern needing more arguments than given throws
                                                    // an IllegalFormatException, and the whole entry is
                                                    // then skipped.
                                                    formatString = String.format(formatString, result.data.polls[0].id);
                                                }catch(IllegalFormatException e){

                                                    e.printStackTrace();
                                                    Log.debug(getClass(), "#$# popup alerts validity. Could not format String : " + prefString);
                                                    continue;
                                                }

                                                Log.debug(getClass(), "#$# formatString == ... ");
                                                Log.debug(getClass(), "#$# " + formatString);

                                                // The default -2 marks a missing key, so any stored
                                                // choice of 0 or above counts as answered. The popup
                                                // is then shown, and continue skips the second check
                                                // below.
                                                if( GameUtils.getLongPref(formatString, -2) > -1 ){

                                                    Log.debug(getClass(), "#$# state == decision_time, event == " + eventId + ", alert id == " + alertId + ", choiceId == " + GameUtils.getLongPref(formatString, -2));
                                                    mGameListener.attemptShowAlertPopup(event.data.alert, eventId, alertId);
                                                    continue;
                                                } else {

                                                    Log.debug(getClass(), "#$# state == decision_time, event == " + eventId + ", alert id == " + alertId + ", choiceId == " + GameUtils.getLongPref(formatString, -2));
                                                }
                                            } else {

                                                Log.debug(getClass(), "#$# is NOT decision_time");
                                            }
                                            // Reached for other matching states, and for
                                            // decision_time when no choice was found under the
                                            // one-id key. String.format ignores surplus arguments,
                                            // so a one-placeholder pattern receives the event id
                                            // here, not the poll id.
                                            if(result.data != null && result.data.polls != null && result.data.polls[0] != null){

                                                String formatString = prefString;
                                                try{

                                                    formatString = String.format(formatString, result.eventid, result.data.polls[0].id);
                                                }catch(IllegalFormatException e){

                                                    e.printStackTrace();
                                                    Log.debug(getClass(), "#$# popup alerts validity. Could not format String : " + prefString);
                                                    continue;
                                                }
                                                Log.debug(getClass(), "#$# formatString == ... ");
                                                Log.debug(getClass(), "#$# " + formatString);

                                                // Same rule as above: a stored choice of 0 or more
                                                // shows the popup, and -2 means nothing was stored.
                                                if( GameUtils.getLongPref(formatString, -2) > -1 ){

                                                    Log.debug(getClass(), "#$# state == " + state + ", event == " + eventId + ", alert id == " + alertId + ", choiceId == " + GameUtils.getLongPref(formatString, -2));
                                                    mGameListener.attemptShowAlertPopup(event.data.alert, eventId, alertId);
                                                } else {

                                                    Log.debug(getClass(), "#$# Hmm. Bad. state == " + state + ", event == " + eventId + ", alert id == " + alertId + ", choiceId == " + GameUtils.getLongPref(formatString, -2));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


	public View getView() {
		return mView;
	}
	

	/**
	 * The base controller returns 0 for every choice; only controllers that override it supply a
	 * colour.
	 */
	public int getFriendCircleColorForChoice(String choice) {

		return 0;
	}

	/**
	 * Also 0 for every value in the base controller.
	 */
	public int getFriendCircleColorForValue(int value) {

		return 0;
	}
	

	/**
	 * Tells the host which status panel, if any, to show alongside this controller.
	 */
	public abstract StatusPanelType statusPanelType();

	public enum StatusPanelType {
		NONE,
		FRIENDS,
		DUAL_RATER_FRIENDS
	}
	
	public void refreshFriendsPanel(){
		if(mGameListener != null) mGameListener.refreshFriendsPanel();
	}

	/**
	 * Index of the poll currently shown; subclasses with
	 * several polls override this.
	 * @return
	 */
	public int getCurrentShowingPollIndex(){
		
		return 0;
	}
	
	public void onFacebookAuthenticated() {
	}

	/**
	 * The vote is sent first, then the saved event's count for the choice is raised by 1. The
	 * displayed tally then includes the vote before the server returns it. With no listener,
	 * neither step happens.
	 */
	public void voteOnPoll(EventPollJson.EventChoiceSet choice, Map<String, String> apiArgs ) {
		if(mGameListener != null){
			
			mGameListener.voteOnPoll(choice, apiArgs);
			
			if(mLastEvent != null){
				
				incrementChoiceValueAndUpdate(mLastEvent, choice.id, 1);
			}
		}
	}

	/**
	 * With no listener, the score is dropped silently.
	 */
	public void voteOnNumericPoll( String url, Integer score) {
		
		if(mGameListener != null) mGameListener.voteOnNumericPoll(url, score);
	}
	
	protected void addChoiceSetToPool(EventPollJson.EventChoiceSet[] choices) {
		if(mGameListener != null) mGameListener.addChoiceSetToPool(choices);
	}
	
	/**
	 * Event passed via server update is not yet updated for tracking
	 * most recent vote. Callers should set event choice values 
	 * accordingly when voting immediately preceeds this call.
	 * @param event
	 * @param choiceId
	 * @param increment
	 */
	void incrementChoiceValueAndUpdate(EventJson event, long choiceId, int increment){
		
		if(mGameListener != null) mGameListener.incrementChoiceValueAndUpdate(event, choiceId, increment);
	}
	
	protected void updateEventWithPendingValues(EventJson clone){
		
		if(mGameListener != null) mGameListener.updateEventWithPendingValues(clone);
	}

	public void handleIntroDismissed() {

		if(mGameListener != null) mGameListener.handleIntroDismissed();
	}

    public void setUsersAvatarBorder(int resource){
        if(mGameListener != null) mGameListener.setUsersAvatarBorder(resource);
    }


    /**
     * Stub for overriding classes to handle intent responses
     * launched via onActivityResult
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }


    /**
     * Only stored here; the base controller does not read it.
     */
    public void setUseMidweekLayout(boolean useMidweekLayout) {
        this.mMidweekLayout = useMidweekLayout;
    }


    public void setMidweekListener(MidweekListener listener) {
        this.mMidweekListener = listener;
    }


    public void setMidweekOverrideState(String overrideState) {

        this.mMidweekOverrideState = overrideState;
    }
    public String getMidweekOverrideState() {

        return this.mMidweekOverrideState;
    }

    /**
     * After layout is loaded into view, dispatch
     * this method so controllers can link in views
     * they care about.
     * @param view
     */
    protected abstract void attachView(View view);

    public abstract void userPressedHelp();
    public abstract void userPressedRestartGame();
}
