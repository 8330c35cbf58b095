/*
 * Plays game sound effects through a lazily created singleton. Each remote sound is a CustomSFX
 * entry with one MediaPlayer per URL, kept in a copy-on-write list. preLoadCustomSound prepares an
 * entry in the background, playCustomSound finds or creates an entry and plays it now or once it
 * is prepared, and stopCustomSound rewinds it. A SoundPool created by LoadSoundPool serves the
 * rater effects through playSoundFX, and unLoadSoundPool frees the pool and every custom player.
 * While mCancelCustomSfxFetch is set, new entries are kept out of the list; unloading sets it and
 * the next non-empty preload clears it.
 */
package com.drarivex.game.talent.engine.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("deprecation")
public class DJTalent {
	final private static Random mRandom = new Random();
	static private DJTalent mSingleton = null;
	private SoundPool pool;
	/**
	 * Set true by the thread started in LoadSoundPool and set false by unLoadSoundPool; playSound
	 * and stopSound do nothing while it is false.
	 */
	private boolean mSoundPoolLoaded = false;
	/**
	 * While true, CustomSFX entries made by DownloadSFXTask or playCustomSound are not added to
	 * mCustomRaterSfx.
	 */
	private boolean mCancelCustomSfxFetch = false;
	/**
	 * Stays null until LoadSoundPool runs; prepareCustomSound and playSound do nothing while it is
	 * null.
	 */
	private Context mContext = null;
	/**
	 * Null until setup runs. Copy-on-write lets DownloadSFXTask add entries from its worker thread
	 * while other code iterates the list without a ConcurrentModificationException.
	 */
	private List<CustomSFX> mCustomRaterSfx;

	private MediaPlayer mTriviaDuringPlayer;

	/**
	 * These are SoundPool sound ids for the rater effects; playSound and unloadSoundPoolItem skip
	 * any id below zero.
	 */
	private int mRaterUpID;
	private int mRater0ID;
	private int mRater1ID;
	private int mRater2ID;
	private int mRater3ID;
	private int mRater4ID;

	public interface DownloadSFXCallback {
		public void onDownloadComplete();
	}

	public enum SFX {
		RATER_UP, RATER_0, RATER_1, RATER_2, RATER_3, RATER_4
	}

	/**
	 * Private constructor for singleton class
	 */
	private DJTalent() {
	}

	/**
	 * Creates the single instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static DJTalent getDJ() {
		if (mSingleton == null) {
			mSingleton = new DJTalent();
		}

		return mSingleton;
	}

	public void setup() {
		// Replaces the list with a new empty one, so any old entries are dropped without their
		// players being released.
		mCustomRaterSfx = new CopyOnWriteArrayList<CustomSFX>();
	}

	void unloadCustomSounds() {
		if (mCustomRaterSfx != null) {
			// The flag is set before clearing, so a running DownloadSFXTask does not add its entry
			// back into the emptied list.
			mCancelCustomSfxFetch = true;

			for (CustomSFX sfx : mCustomRaterSfx) {
				if (sfx.mPlayer != null) {
					sfx.mPlayer.release();
				}
			}
			mCustomRaterSfx.clear();
		}
	}

	public class CustomSFX {
		String mUrl = "";
		MediaPlayer mPlayer = null;
		final Boolean mLooping = false;
		Boolean mPrepared = false;
		Boolean mPlayWhenPrepared = false;
	}

	/**
	 * Prepares a media player for the URL of the specified sound. Errors are reported to analytics.
	 * 
	 * @param sfx
	 *            the sound to prepare
	 */
	private void prepareCustomSound(final CustomSFX sfx) {
		// Without a context the entry keeps a null player, and the next playCustomSound call tries
		// to prepare it again.
		if (mContext != null) {
			Uri myUri = Uri.parse(sfx.mUrl);
			sfx.mPlayer = new MediaPlayer();
			sfx.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			try {
				sfx.mPlayer.setDataSource(mContext, myUri);
			} catch (IOException e) {
				AppAnalytics.getInstance().onHandledException(e);
				// If the data source fails, the player is released and cleared, so the entry has
				// no player and a later play retries preparation.
				sfx.mPlayer.release();
				sfx.mPlayer = null;
				return;
			}

			sfx.mPlayer.setLooping(sfx.mLooping);
			sfx.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					sfx.mPrepared = true;

					// The player starts here only if a play was requested while it was preparing;
					// otherwise it waits ready for playCustomSound to start it directly.
					if (sfx.mPlayWhenPrepared)
						sfx.mPlayer.start();
				}
			});

			sfx.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					// report error to analytics only
					String message = "MediaPlayer onError: what:" + what + " extra:" + extra;
					Exception e = new Exception(message);
					AppAnalytics.getInstance().onHandledException(e);
					// Returning true marks the error as handled, so MediaPlayer does not also call
					// a completion listener.
					return true;
				}
			});

			try {
				// prepareAsync returns at once and onPrepared sets mPrepared later, so an entry
				// can be in the list before it can play.
				sfx.mPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				Log.error(getClass(), "#$# " + e.getMessage());
			}
		}
	}

	/**
	 * Prepares and loads the audio for the specified URL without playing it. The callback is notified once this is done, or straight away if
	 * there is nothing to load.
	 * 
	 * @param preLoadUrl
	 *            the URL of the sound
	 * @param callback
	 *            notified when loading is complete, may be null
	 */
	public void preLoadCustomSound(String preLoadUrl, DownloadSFXCallback callback) {
		// Kick off the asset load if we need to
		if (preLoadUrl == null || preLoadUrl.isEmpty()) {
			if (callback != null) {
				callback.onDownloadComplete();
			}
			return;
		}

		// A non-empty preload allows new entries to be added again after an earlier unload.
		mCancelCustomSfxFetch = false;

		// first, check if we need to load it
		boolean found = false;
		if (mCustomRaterSfx == null) {
			setup();
		}

		// URLs match only by exact string equality, so a URL that differs only in letter case is
		// loaded as a new sound.
		for (CustomSFX sfx : mCustomRaterSfx) {
			if (sfx.mUrl.equals(preLoadUrl)) {
				found = true;
				break;
			}
		}

		if (found) {
			if (callback != null) {
				callback.onDownloadComplete();
			}
			return;
		} else {
			DownloadSFXTask sfxTask = new DownloadSFXTask(callback);
			// The callback runs in onPostExecute after the entry is created and async preparation
			// has started, not when the player reports that it is prepared.
			sfxTask.execute(preLoadUrl);
		}
	}

	/**
	 * Prepares a custom sound for each of the given URLs in the background and notifies the callback when done.
	 */
	private class DownloadSFXTask extends AsyncTask<String, Void, CustomSFX> {

		private DownloadSFXCallback mCallback;

		public DownloadSFXTask(DownloadSFXCallback callback) {
			super();

			mCallback = callback;
		}

		@Override
		protected CustomSFX doInBackground(String... urls) {
			// For each URL, we download the data and put it in its own item.
			for (String prefetchUrl : urls) {
				CustomSFX sfx = new CustomSFX();
				sfx.mUrl = prefetchUrl;
				sfx.mPlayWhenPrepared = false;

				DJTalent.this.prepareCustomSound(sfx);
				// If an unload ran while this entry was being set up, the entry is dropped and not
				// added to the list.
				if (!mCancelCustomSfxFetch) {
					mCustomRaterSfx.add(sfx);
				}
			}
			// The return value is not used; onPostExecute only notifies the callback.
			return null;
		}

		@Override
		protected void onPostExecute(CustomSFX result) {
			if (mCallback != null) {
				mCallback.onDownloadComplete();
			}
		}
	}

	public void stopCustomSound(String stopUrl) {
		CustomSFX mSfx = null;

		if (mCustomRaterSfx != null && !mCustomRaterSfx.isEmpty()) {
			for (CustomSFX sfx : mCustomRaterSfx) {
				if (sfx.mUrl.equals(stopUrl)) {
					mSfx = sfx;
					break;
				}
			}
		}

		// An unknown URL, or an entry that has no player yet, is ignored.
		if (mSfx != null && mSfx.mPlayer != null) {
			mSfx.mPlayer.pause();
			mSfx.mPlayer.seekTo(0);
			// Clearing this flag stops onPrepared from starting a player that is still preparing.
			mSfx.mPlayWhenPrepared = false;
		}
	}

	public void playCustomSound(String playUrl) {
		// This always requests playback; a false play value only matters for an entry that has no
		// player yet.
		playCustomSound(playUrl, true);
	}

	private void playCustomSound(String playUrl, boolean play) {
		CustomSFX mSfx = null;
		int index = 0;
		// Stays -1 when no entry matches the URL, which sends the code to the branch that creates
		// a new entry.
		int collectionIndex = -1;

		if (mCustomRaterSfx == null)
			setup();

		if (!mCustomRaterSfx.isEmpty()) {
			for (CustomSFX sfx : mCustomRaterSfx) {
				if (sfx.mUrl.equals(playUrl)) {
					mSfx = sfx;
					collectionIndex = index;
					break;
				}
				index++;
			}
		}

		if (collectionIndex == -1) {
			mSfx = new CustomSFX();
			mSfx.mUrl = playUrl;

			// While unloading is flagged, the new entry is still prepared and played but is not
			// kept, so the next call creates another one.
			if (!mCancelCustomSfxFetch) {
				mCustomRaterSfx.add(mSfx);
			}
		} else {
			mSfx = mCustomRaterSfx.get(collectionIndex);
		}

		// There are three cases: with no player, the play request is recorded and preparation
		// starts; when prepared, the player rewinds and starts; while still preparing, the entry
		// is marked to start in onPrepared. For example, with two quick calls on a new URL, the
		// first call prepares and the second only sets the flag, so the sound plays once.
		if (mSfx.mPlayer == null) {
			mSfx.mPlayWhenPrepared = play;
			prepareCustomSound(mSfx);
		} else {
			if (mSfx.mPrepared) {
				mSfx.mPlayer.seekTo(0);
				mSfx.mPlayer.start();
			} else {
				mSfx.mPlayWhenPrepared = true;
			}
		}
	}

	public void releasePlayer(SFX id) {
		switch (id) {
		case RATER_0:
		case RATER_1:
		case RATER_2:
		case RATER_3:
		case RATER_4:
		case RATER_UP:
			break;

		default:
			break;
		}
	}

	/**
	 * Stores the context that all later playback uses, and builds a pool that allows at most 4
	 * streams at a time.
	 */
	public void LoadSoundPool(Context context) {
		String prefix = "loadSoundPool()";

		Log.debug(DJTalent.class, prefix + " start, creating pool");
		// create the pool
		mContext = context;
		// API 21 and above uses the builder with game usage attributes; older versions use the
		// deprecated constructor on the music stream.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// use a newer API
			AudioAttributes attr = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_GAME).build();
			pool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attr).build();
		} else {
			// use a deprecated API for backwards compatibility
			//noinspection deprecation
			pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		}
		Runnable loadSounds = new Runnable() {
			@Override
			public void run() {
				String prefix = "loadSoundPool() loading sounds off UI Thread";
				Log.debug(DJTalent.class, prefix);

				mSoundPoolLoaded = true;
				Log.debug(DJTalent.class, "loadSoundPool() sounds loaded");
			}
		};

		// Marking the pool loaded happens on this new thread, so playSound can still return -1 for
		// a short time after this method returns.
		Thread sounds = new Thread(loadSounds);
		sounds.start();
		Log.debug(DJTalent.class, prefix + " end");
	}

	/**
	 * Returns the pool id for a raw resource, or -1 if loading throws; playSound and
	 * unloadSoundPoolItem both skip -1.
	 */
	private int loadSoundPoolItem(int resource_id) {
		int id = -1;
		try {
			id = pool.load(mContext, resource_id, 1);
		} catch (Exception e) {
			AppAnalytics.getInstance().onHandledException(e);
			e.printStackTrace();
		}
		return id;
	}

	/**
	 * Frees every rater id and the pool, then all custom players; after this, playback needs
	 * LoadSoundPool again.
	 */
	public void unLoadSoundPool() {
		if (pool != null) {
			unloadSoundPoolItem(mRaterUpID);
			unloadSoundPoolItem(mRater0ID);
			unloadSoundPoolItem(mRater1ID);
			unloadSoundPoolItem(mRater2ID);
			unloadSoundPoolItem(mRater3ID);
			unloadSoundPoolItem(mRater4ID);

			pool.release();
		}
		pool = null;
		unloadCustomSounds();
		mSoundPoolLoaded = false;
	}

	/**
	 * Uses pool without a null check; unLoadSoundPool calls this only inside its own check that
	 * pool is not null.
	 */
	private void unloadSoundPoolItem(int item_id) {
		if (item_id >= 0)
			pool.unload(item_id);
	}

	/**
	 * Returns the SoundPool stream id, or -1 when the pool is not loaded, there is no context, the
	 * id is negative or the pool is gone.
	 */
	private int playSound(int id, int repeat) {
		int stream_id = -1;
		if (mSoundPoolLoaded && mContext != null) {
			if (id >= 0) {
				AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				// The volume is the music stream's current level as a fraction of its maximum; for
				// example, level 6 of 15 gives 0.4.
				float vol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				if (pool != null) {
					pool.setVolume(id, vol, vol);
					// Plays at normal rate with priority 1; repeat 0 plays once, and SoundPool
					// treats -1 as looping forever.
					stream_id = pool.play(id, 1.0F, 1.0F, 1, repeat, 1.0F);
				}
			}
		}
		return stream_id;
	}

	public void playMediaSound(SFX id, boolean looping) {
		if (mContext != null) {
			switch (id) {
			case RATER_UP:
			case RATER_0:
			case RATER_1:
			case RATER_2:
			case RATER_3:
			case RATER_4:
			default:
			}
		}
	}

	/**
	 * Expects a stream id returned by playSoundFX, not a sound id.
	 */
	private void stopSound(int id) {
		if (mSoundPoolLoaded) {
			if (id >= 0) {
				pool.stop(id);
			}
		}
	}

	public void stopMediaSound(SFX id) {
		switch (id) {
		case RATER_UP:
		case RATER_0:
		case RATER_1:
		case RATER_2:
		case RATER_3:
		case RATER_4:
		default:
			break;
		}
	}

	/**
	 * Plays the sound effect for the given id.
	 * 
	 * @param id
	 *            the sound effect to play
	 * @return the stream id of the played sound, or -1 if it was not played
	 */
	public int playSoundFX(SFX id) {
		mRandom.nextBoolean();
		int stream_id = -1;
		// Each effect maps to its stored pool id; the default branch leaves the result at -1.
		switch (id) {
		case RATER_UP: {
			stream_id = playSound(mRaterUpID, 0);
			break;
		}
		case RATER_0: {
			stream_id = playSound(mRater0ID, 0);
			break;
		}
		case RATER_1: {
			stream_id = playSound(mRater1ID, 0);
			break;
		}
		case RATER_2: {
			stream_id = playSound(mRater2ID, 0);
			break;
		}
		case RATER_3: {
			stream_id = playSound(mRater3ID, 0);
			break;
		}
		case RATER_4: {
			stream_id = playSound(mRater4ID, 0);
			break;
		}
		default:
			break;
		}

		return stream_id;
	}

	/**
	 * Pass the stream id returned by playSoundFX; calls made before the pool is marked loaded do
	 * nothing.
	 */
	public void stopSoundFX(int stream_id) {
		stopSound(stream_id);
	}

}
