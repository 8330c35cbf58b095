/*
 * Callbacks tagged with the request UUID, giving either a raw JSON reply or an HTTP-style error
 * code.
 */
package com.drarivex.game.shared.engine.requests;

import org.json.JSONObject;

public interface ResponseListener
{
	public void doError(String callUUID, int httperror);
	public void doResponseReceived(JSONObject result, String callUUID);
}
