/*
 * Callbacks for a score fetch: the parsed UserScoreJson on success, or an error signal with no
 * details.
 */
package com.drarivex.game.shared.engine.requests;

import com.drarivex.game.shared.engine.types.UserScoreJson;

public interface RequestUserScoreListener
{
	public void doUserScoreError();
	public void doUserScoreUpdate(UserScoreJson userState);
}
