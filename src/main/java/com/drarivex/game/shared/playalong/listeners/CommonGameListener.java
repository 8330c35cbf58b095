/*
 * Declares what a game screen provides to shared play-along code: showing alert popups, overriding
 * the adsync URL and state, toggling adsync full screen, styling the user's avatar border and the
 * friends panel, and recording poll votes. It exposes the hosting activity in two forms, a plain
 * Activity and an AppCompatActivity for action-bar work.
 */
package com.drarivex.game.shared.playalong.listeners;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.interfaces.FriendsPanelInterface;
import com.drarivex.game.shared.playalong.GameController;

import java.util.Map;

public interface CommonGameListener {
	boolean attemptShowAlertPopup(EventJson.EventsDataAlert alert, long eventId, String alertId);
	void handleIntroDismissed();
	void setUrlOverride(String url, String origin);
	void setAdsyncFullscreen(boolean enabled);
	AppCompatActivity getActionBarActivity();
	boolean isStateOverridden();
	boolean isUrlOverridden();
	Activity getGameActivity();
	void setUsersAvatarBorder(int color);
	void setUserAvatarDualBorder(int color1, int color2);
	void resetUsersAvatarBorder();
	void updateFriendsPanelStyle(GameController controller);
	FriendsPanelInterface getFriendsPanel();
	void refreshFriendsPanel();
	void showPlayerProfile();
	
	/**
	 * Outside interval choices
	 */
	void voteOnPoll(EventPollJson.EventChoiceSet choiceSet, Map<String, String> optionMap);
	/**
	 * Numeric polls name the choice set by a String id, while incrementChoiceValueAndUpdate takes
	 * a long id.
	 */
	void voteOnNumericPoll(String choiceSetId, Integer value);
	void incrementChoiceValueAndUpdate(EventJson json, final long choiceSetId, int vote);
	void updateEventWithPendingValues(EventJson json);
	void addChoiceSetToPool(EventPollJson.EventChoiceSet[] parsedEvents);
}
