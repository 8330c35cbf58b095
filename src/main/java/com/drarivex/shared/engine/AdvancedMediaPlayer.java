/*
 * Wraps an Android MediaPlayer that streams audio from a URL and reports its life cycle to one
 * listener, tagged with a per-instance id. prepareSong clears progress flags and builds a fresh
 * player that prepares asynchronously. startPlayback starts that player if it is ready; otherwise
 * it sets a flag that the prepared callback acts on. While playing, a Timer fires every 250 ms and
 * posts to a Handler, whose runnable reads position and duration to emit tick events and a halfway
 * event. Start, halfway and end events each fire at most once per prepared song.
 */
package com.drarivex.shared.engine;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.util.Timer;
import java.util.TimerTask;

class AdvancedMediaPlayer {

    private MediaPlayer mediaPlayer;
    /**
     * Bound to the Looper of the thread that constructs this object; timer ticks are posted
     * through it so updateInUI runs on that thread rather than on the Timer thread.
     */
    private final Handler mHandler = new Handler();
    private final Runnable mUpdateInUI = new Runnable() {
        public void run() {
            updateInUI();
        }
    };
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Requested play state that drives listener events; isPlaying asks the MediaPlayer instead.
     */
    private boolean mPlaying = false;
    private boolean mReadyToPlay = false;
    /**
     * Set when playback is requested before preparation completes, and read in onPrepared to start
     * playback automatically.
     */
    private boolean mPlayWhenReady = false;
    /**
     * These three flags make each progress event fire once per song; resetSong clears them.
     */
    private boolean passedFromStart = false;
    private boolean passedHalfWay = false;
    private boolean passedToEnd = false;
    /**
     * Shared by all instances, so the first player gets id 1, the second id 2, and so on.
     */
    private static int mLastId = 0;
    private int mId = 0;
    private AdvancedMediaPlayerListener mListener;

    public interface AdvancedMediaPlayerListener {
        public void mediaStartedPlaying(int id);
        public void mediaStoppedPlaying(int id);
        public void mediaError(String info);
        public void mediaPlayingFromStart(int id);
        public void mediaPlayedToMiddle(int id);
        public void mediaPlayedToEnd(int id);
        public void mediaLoaded(int id, float duration);
        public void mediaPlaybackTick(int id, float position, float duration);
    }


    public AdvancedMediaPlayer() {

        mLastId++;
        mId = mLastId;

    }

    /**
     * setPlaying(false) here also sends mediaStoppedPlaying; setReadyToPlay(false) sends nothing
     * more.
     */
    private void resetSong() {
        setPlaying(false);
        setReadyToPlay(false);
        passedFromStart = false;
        passedHalfWay = false;
        passedToEnd = false;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one.
     */
    public void addListener(AdvancedMediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Becoming ready forces the playing state off, which also notifies mediaStoppedPlaying.
     */
    private void setReadyToPlay(boolean ready) {
        mReadyToPlay = ready;
        if (mReadyToPlay) {
            setPlaying(false);
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void setPlaying(boolean playing) {
        mPlaying = playing;
        if (mPlaying) {
            if (mListener != null) {
                mListener.mediaStartedPlaying(mId);
            }
        } else {
            if (mListener != null) {
                mListener.mediaStoppedPlaying(mId);
            }
        }
    }

    /**
     * Leaves mReadyToPlay false, so a later startPlayback only records the request until
     * prepareSong runs again.
     */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mReadyToPlay = false;
        }
    }

    public boolean isPrepared() {
        return mReadyToPlay;
    }

    public void prepareSong(String songurl, boolean playwhenready) {
        resetSong();
        prepareSongUrl(songurl, playwhenready);
    }

    private void prepareSongUrl(String songUrl , boolean playwhenready) {

        // The old player and timer are dropped first, so at most one MediaPlayer is held at a
        // time.
        releaseMediaPlayer();
        stopTimer();

        // Stored in a field so that start or stop calls made while preparation is pending can
        // change it before onPrepared reads it.
        mPlayWhenReady = playwhenready;

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer p) {
                // Order matters: setReadyToPlay(true) first sends a stopped event, then, if
                // autoplay was requested, a started event follows and playback begins.
                setReadyToPlay(true);
                if (mPlayWhenReady) {
                    setPlaying(true);
                    playPreparedSong(true);
                }
                if (mListener != null) {
                    float duration = mediaPlayer.getDuration();
                    mListener.mediaLoaded(mId, duration);
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                setPlaying(false);
                stopTimer();
                if (!passedToEnd) {
                    passedToEnd = true;
                    if (mListener != null) {
                        mListener.mediaPlayedToEnd(mId);
                    }
                }
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                String message = "MediaPlayer onError: what:" + what + " extra:" + extra;
                Exception e = new Exception(message);
                AppAnalytics.getInstance().onHandledException(e);
                if (mListener != null) {
                    mListener.mediaError(message);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });

        // If setDataSource fails (bad URL, I/O), the error goes to analytics and the listener, and
        // the player stays unprepared.
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(songUrl);
                mediaPlayer.prepareAsync();
            }
        }  catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            if (mListener != null) {
                mListener.mediaError(String.valueOf(e));
            }
        }
    }

    /**
     * true starts the timer without restarting it, starts playback and fires the from-start event
     * once; false stops the timer and either pauses or, if not yet prepared, cancels the pending
     * autoplay.
     */
    private void playPreparedSong(boolean play) {
        if (mediaPlayer != null) {
            if (play) {
                startTimer(false);
                mediaPlayer.start();
                if (!passedFromStart) {
                    passedFromStart = true;
                    if (mListener != null) {
                        mListener.mediaPlayingFromStart(mId);
                    }
                }
            } else {
                stopTimer();
                if (!mReadyToPlay) {
                    mPlayWhenReady = false;
                } else {
                    mediaPlayer.pause();
                }
            }
        }
    }

    public void resetPlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
    }

    /**
     * While preparation is pending, this only records the request; onPrepared then starts
     * playback.
     */
    public void startPlayback() {
        if (!mReadyToPlay) {
            mPlayWhenReady = true;
            return;
        }
        setPlaying(true);
        playPreparedSong(mPlaying);
    }

    /**
     * Also valid before preparation, where it just cancels a pending autoplay request.
     */
    public void stopPlayback() {
        setPlaying(false);
        playPreparedSong(mPlaying);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void destroyPlayer() {
        releaseMediaPlayer();
        // Stopping the timer too means no further ticks are posted after the player is gone.
        stopTimer();
    }

    /* timer management for updating UI */

    synchronized void stopTimer() {

        if(mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if(mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }

    /**
     * With restart false an existing timer is kept, so repeated starts do not stack schedules;
     * restart true replaces it.
     */
    synchronized void startTimer(boolean restart) {

        if (restart)
            stopTimer();

        if (mTimer == null || restart) {
            mTimer = new Timer();

            mTimerTask = new TimerTask() {
                public void run() {
                    mHandler.post(mUpdateInUI);
                }
            };

            // First tick at once, then every 250 ms, which is four position updates per second.
            mTimer.schedule(mTimerTask, 0, 250);
        }
    }



    private void updateInUI() {
        if (mediaPlayer != null) {
            float curPos = mediaPlayer.getCurrentPosition();
            float duration = mediaPlayer.getDuration();
            // Example: with a duration of 180000 ms, the halfway event fires on the first tick
            // whose position exceeds 90000 ms.
            if ((curPos > duration / 2.0f) && !passedHalfWay) {
                passedHalfWay = true;
                if (mListener != null) {
                    mListener.mediaPlayedToMiddle(mId);
                }
            }
            if (mListener != null) {
                mListener.mediaPlaybackTick(mId, curPos, duration);
            }
        }
    }
}
