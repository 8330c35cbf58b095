/*
 * Lets callers ask a friends panel to show a player-scored popup.
 */
package com.drarivex.game.shared.interfaces;

public interface FriendsPanelInterface {
    
    public void showPlayerScoredPopup(String predictorSubContent, String occasionalMessage, int playerPoints);
    
}
