/*
 * Single callback telling the host that the user clicked to expand.
 */
package com.drarivex.game.shared.playalong.listeners;

public interface MidweekListener {
	void userClickedExpand();
}
