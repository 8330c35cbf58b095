/*
 * Wraps an Android MediaPlayer to stream audio from a URL and report playback events and progress
 * to one listener. prepareSong clears the per-song flags and builds a fresh MediaPlayer that
 * prepares asynchronously. When preparation finishes, the prepared callback marks the player ready
 * and starts playback if a start was requested meanwhile. While playing, a Timer posts updateInUI
 * through a Handler every 250 ms, which reports ticks and the halfway point. The start, middle and
 * end events fire at most once per prepared song, guarded by flags that resetSong clears.
 */
package com.drarivex.contentbase.engine.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

class AdvancedMediaPlayer {

    /**
     * Replaced on each prepare and set to null on release, so methods check it for null before
     * use.
     */
    private MediaPlayer mediaPlayer;

    //for updating progressbar
    private final Handler mHandler = new Handler();
    /**
     * The Timer runs its task on a background thread, so each tick posts mUpdateInUI through
     * mHandler, which runs it on the looper thread that built this player.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;
    private final Runnable mUpdateInUI = new Runnable() {
        public void run() {
            updateInUI();
        }
    };
    /**
     * Counter shared by all instances that each constructor increments, so the first player gets
     * id 1 and the second gets id 2; every listener callback carries this id.
     */
    private static int mLastId = 0;

    private AdvancedMediaPlayerListener mListener;

    private boolean playing = false;
    private boolean readytoplay = false;
    /**
     * Records a start requested before preparation finishes; onPrepared reads it, and stopPlayback
     * before preparation clears it.
     */
    private boolean playWhenReady = false;

    /**
     * Keeps each milestone event to one firing per prepared song; only resetSong clears these.
     */
    private boolean passedFromStart = false;
    private boolean passedHalfWay = false;
    private boolean passedToEnd = false;

    private int mId = 0;

    public AdvancedMediaPlayer() {
        mLastId++;
        mId = mLastId;
    }

    public int getPlayerId() {
        return mId;
    }

    private void resetSong() {
        setPlaying(false);
        setReadyToPlay(false);

        passedFromStart = false;
        passedHalfWay = false;
        passedToEnd = false;

    }

    /**
     * Holds a single listener, so a second call replaces the first rather than adding to it.
     */
    public void addListener(AdvancedMediaPlayerListener listener) {
        mListener = listener;
    }

    /**
     * Becoming ready also marks the player as not playing, so the listener receives
     * mediaStoppedPlaying when preparation completes, before any start event.
     */
    private void setReadyToPlay(boolean r) {
        readytoplay = r;
        if (readytoplay)
        {
            setPlaying(false);
        }
    }

    /**
     * Asks the MediaPlayer rather than the playing field, so it returns false before preparation
     * and after release.
     */
    public boolean isPlaying() {
        return (mediaPlayer != null && mediaPlayer.isPlaying());
    }

    /**
     * Notifies the listener on every call, even when the value does not change.
     */
    private void setPlaying(boolean p) {
        playing  = p;
        if (playing) {
            if (mListener != null) {
                mListener.mediaStartedPlaying(mId);
            }
        }
        else
        {
            if (mListener != null) {
                mListener.mediaStoppedPlaying(mId);
            }

        }
    }

    public void prepareSong(String songurl, boolean playwhenready)
    {
        resetSong();
        prepareSongUrl(songurl, playwhenready);
    }

    /**
     * Releases any previous player and its timer first, so each wrapper holds only one
     * MediaPlayer.
     */
    private void prepareSongUrl(String songUrl, boolean playwhenready)
    {
        releaseMediaPlayer();
        stopTimer();
        playWhenReady = playwhenready;

        mediaPlayer = new MediaPlayer();

        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // setReadyToPlay fires a stop event first, then setPlaying fires a start event
                // before playback actually begins.
                setReadyToPlay(true);
                if (playWhenReady) {
                    setPlaying(true);
                    playPreparedSong(true);
                }

                if (mListener != null) {
                    // getDuration returns milliseconds, which are passed on as a float.
                    float duration = mediaPlayer.getDuration();
                    mListener.mediaLoaded(mId, duration);
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp) {
                setPlaying(false);
                stopTimer();

                // Later completions of the same song, for example after resetPlayback, do not fire
                // the end event again.
                if (!passedToEnd) {
                    passedToEnd = true;

                    if (mListener != null) {
                        mListener.mediaPlayedToEnd(mId);
                    }
                }


            }
        });

        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDataSource(songUrl);
                mediaPlayer.prepareAsync(); // prepare async to not block main thread
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


    }

    private void playPreparedSong(boolean play)
    {
        if (mediaPlayer != null) {

            if (play) {
                // Passing false keeps an already running timer instead of starting a second one.
                startTimer(false);

                mediaPlayer.start();
                if (!passedFromStart)
                {
                    passedFromStart = true;
                    if (mListener != null) {
                        mListener.mediaPlayingFromStart(mId);
                    }
                }
            } else {
                stopTimer();
                // Before preparation there is nothing to pause, so clearing playWhenReady cancels
                // the pending start instead.
                if (!readytoplay) {
                    playWhenReady = false;
                } else {
                    mediaPlayer.pause();
                }
            }
        }
    }

    public void resetPlayback()
    {
        if (mediaPlayer != null) {
            // Rewinds without changing the play state, and the milestone flags stay set.
            mediaPlayer.seekTo(0);
        }
    }

    public void startPlayback()
    {
        // Before preparation a start is only remembered, and onPrepared carries it out.
        if (!readytoplay) {
            playWhenReady = true;
            return;
        }
        setPlaying(true);
        playPreparedSong(playing);
    }

    public void stopPlayback()
    {
        // The stop event fires before pausing, or before a pending start is cancelled.
        setPlaying(false);
        playPreparedSong(playing);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.release();
            // Setting the field to null turns later calls such as resetPlayback and updateInUI
            // into no-ops.
            mediaPlayer = null;
        }
    }

    public void destroyPlayer() {
        releaseMediaPlayer();
        stopTimer();
    }

    synchronized void stopTimer() {
        if (mTimer != null)
        {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }

    }

    //control the Timer for updating seekbar; restart stops any running timer and starts a new one
    synchronized void startTimer(boolean restart) {

        if (restart)
        {
            stopTimer();
        }

        // For example, startTimer(false) with a timer already running does nothing, while
        // startTimer(true) cancels that timer and replaces it.
        if (mTimer == null || restart) {
            mTimer = new Timer();
            mTimerTask = new TimerTask() {

                @Override
                public void run() {
                    mHandler.post(mUpdateInUI);
                }
            };
            // The first tick fires immediately, then one every 250 ms.
            mTimer.schedule(mTimerTask, 0, 250);
        }
    }

    //progress bar
    private void updateInUI() {

        if (mediaPlayer != null) {
            float curPos = mediaPlayer.getCurrentPosition();
            float duration = mediaPlayer.getDuration();

            // With a duration of 200000 ms, the first tick past position 100000 fires
            // mediaPlayedToMiddle, and later ticks skip it.
            if ((curPos > duration / 2)&&(!passedHalfWay)) {
                passedHalfWay = true;
                if (mListener != null) {
                    mListener.mediaPlayedToMiddle(mId);
                }

            }

            if (mListener != null) {
                // Sent on every tick, about four times a second, with position and duration in
                // milliseconds.
                mListener.mediaPlaybackTick(mId, curPos, duration);
            }


        }

    }

}
