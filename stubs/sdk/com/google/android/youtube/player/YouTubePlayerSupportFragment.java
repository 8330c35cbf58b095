// Stand-in of the YouTube Android player API (not served by any registry). Here it is the support
// fragment that the video screens add to their layout and ask for a player. There is no video
// service: the fragment shows a black area, and its player reports the cue/play steps to the
// app's listeners on the main looper in the order a real player would (onLoading, onLoaded, then
// onVideoStarted once play() is called). It never reports an end by itself, as it knows no length.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A fragment holding one player.
 */
public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Player mPlayer;
    private boolean mReleased;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    /**
     * Sets up the player and tells the listener on the main looper: success with a fresh player
     * when a key is given, DEVELOPER_KEY_INVALID otherwise.
     */
    @Override
    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased || listener == null) {
                    return;
                }
                if (developerKey == null || developerKey.trim().isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerSupportFragment.this,
                            YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
                    return;
                }
                mPlayer = new Player();
                listener.onInitializationSuccess(YouTubePlayerSupportFragment.this, mPlayer, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(inflater.getContext());
        surface.setBackgroundColor(0xFF000000);
        return surface;
    }

    /** The player stops reporting once the fragment is gone. */
    @Override
    public void onDestroy() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The player of this fragment; all callbacks go through the main looper. */
    private final class Player implements YouTubePlayer {

        private YouTubePlayer.PlayerStyle mStyle = YouTubePlayer.PlayerStyle.DEFAULT;
        private int mFullscreenFlags;
        private boolean mFullscreen;
        private YouTubePlayer.PlayerStateChangeListener mListener;
        private String mVideoId;
        private boolean mLoaded;
        private boolean mPlayWhenLoaded;
        private boolean mPlaying;

        @Override
        public void setPlayerStyle(YouTubePlayer.PlayerStyle style) {
            mStyle = style;
        }

        @Override
        public void setFullscreenControlFlags(int flags) {
            mFullscreenFlags = flags;
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            mFullscreen = fullscreen;
        }

        @Override
        public void setPlayerStateChangeListener(YouTubePlayer.PlayerStateChangeListener listener) {
            mListener = listener;
        }

        @Override
        public void cueVideo(final String videoId) {
            mVideoId = videoId;
            mLoaded = false;
            mPlaying = false;
            mPlayWhenLoaded = false;
            post(new Runnable() {
                @Override
                public void run() {
                    if (!isCurrent(videoId)) {
                        return;
                    }
                    if (videoId == null || videoId.trim().isEmpty()) {
                        if (mListener != null) mListener.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE);
                        return;
                    }
                    if (mListener != null) mListener.onLoading();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (!isCurrent(videoId)) {
                                return;
                            }
                            mLoaded = true;
                            if (mListener != null) mListener.onLoaded(videoId);
                            if (mPlayWhenLoaded) {
                                start();
                            }
                        }
                    });
                }
            });
        }

        @Override
        public void play() {
            if (mVideoId == null || mPlaying) {
                return;
            }
            if (mLoaded) {
                start();
            } else {
                mPlayWhenLoaded = true;
            }
        }

        private void start() {
            mPlayWhenLoaded = false;
            mPlaying = true;
            final String videoId = mVideoId;
            post(new Runnable() {
                @Override
                public void run() {
                    if (isCurrent(videoId) && mListener != null) {
                        mListener.onVideoStarted();
                    }
                }
            });
        }

        private boolean isCurrent(String videoId) {
            return !mReleased && mPlayer == this
                    && (videoId == null ? mVideoId == null : videoId.equals(mVideoId));
        }

        private void post(Runnable r) {
            if (!mReleased) {
                mHandler.post(r);
            }
        }
    }
}
