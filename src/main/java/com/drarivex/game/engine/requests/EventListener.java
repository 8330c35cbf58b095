package com.drarivex.game.engine.requests;

import com.drarivex.game.shared.engine.types.EventJson;

/**
 * Class to index-listen for events from server requests.
 */
public interface EventListener
{
	public void doServerUpdate(EventJson update);	
	public void activateConnectionProblem();
	public void activateSorryWeAreNotHere();
	/**
	 * EventHandler calls this with true when a request gets status 429.
	 */
	public void activateOfflineRater(boolean state);
}
