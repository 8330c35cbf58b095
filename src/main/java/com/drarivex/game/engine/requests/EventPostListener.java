package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.VoteResponseJson;

/**
 * Class to index-listen for events from server POST requests.
 */
public interface EventPostListener
{
	/**
	 * Receives the reply of each successful vote or valued POST.
	 */
	public void doServerUpdate(VoteResponseJson update);
}
