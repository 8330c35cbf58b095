/*
 * Callbacks an adsync view makes to its host: supplying the parent activity, starting activities,
 * and reporting close, vote-unlock and page-error events.
 */
package com.drarivex.game.shared.playalong.listeners;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

public interface GameAdsyncListener {
	FragmentActivity parentActivity();
	void closeAdsyncPressed();
	void requestStartActivity(Intent intent);
	void receivedCloseAdsyncResponse();
	void receivedVoteUnlockResponse(String url);
	void receivedPageErrorResponse(int errorCode, String description, String failingUrl);
}
