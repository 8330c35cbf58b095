// Stand-in of the YouTube Android player API (not served by any registry). Here it describes the
// player that YouTubePlayerSupportFragment hands to the app: the app styles it, cues a video id and
// starts playback, and hears back through PlayerStateChangeListener. No video is decoded or shown.
package com.google.android.youtube.player;

/**
 * A player of one cued video, obtained from a {@link Provider}.
 */
public interface YouTubePlayer {

    /** The player may rotate the screen itself when it enters or leaves full screen. */
    int FULLSCREEN_FLAG_CONTROL_ORIENTATION = 1;

    /** The player goes full screen whenever the device is in landscape. */
    int FULLSCREEN_FLAG_ALWAYS_FULLSCREEN_IN_LANDSCAPE = 8;

    void setPlayerStyle(PlayerStyle style);

    void setFullscreenControlFlags(int flags);

    void setFullscreen(boolean fullscreen);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    /** Loads the video without playing it; the listener hears onLoading, then onLoaded. */
    void cueVideo(String videoId);

    /** Plays the cued video; the listener hears onVideoStarted. */
    void play();

    /** Something that can set up a player, such as the player fragment. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    /** Told whether a player could be set up. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    /** Told of the cued video's progress. */
    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    /** How much of the player's own controls is shown. */
    enum PlayerStyle {
        DEFAULT
    }

    /** Why a cued video could not be played. */
    enum ErrorReason {
        /** The video id was empty. */
        NOT_PLAYABLE
    }
}
