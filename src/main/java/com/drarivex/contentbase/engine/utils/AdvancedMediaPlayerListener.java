/*
 * Callbacks a player uses to report playback state, milestones and progress, each tagged with the
 * player's id so one listener can serve several players.
 */
package com.drarivex.contentbase.engine.utils;

public interface AdvancedMediaPlayerListener {
    public void mediaPlayingFromStart(int playerID);
    public void mediaPlayedToMiddle(int playerID);
    public void mediaPlayedToEnd(int playerID);
    public void mediaStartedPlaying(int playerID);
    public void mediaStoppedPlaying(int playerID);
    public void mediaLoaded(int playerID, float duration);

    public void mediaPlaybackTick(int playerID, float position, float duration);
}
