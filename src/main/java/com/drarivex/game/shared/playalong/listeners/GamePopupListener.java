/*
 * Callbacks a popup makes to its host: parent activity, starting activities, opening alerts, and
 * save or close presses and responses.
 */
package com.drarivex.game.shared.playalong.listeners;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public interface GamePopupListener {
	FragmentActivity popupParentActivity();
	void savePopupPressed();
	void closePopupPressed();
    void openAlertsPopup();
	void popupRequestStartActivity(Intent intent);
	void receivedSavePopupResponse();
	void receivedClosePopupResponse();
}
