/*
 * Manages game audio through one shared instance. Built-in effects are loaded into a SoundPool on
 * a background thread, and a long track runs on its own MediaPlayer. Extra sounds, given by URL or
 * listed in the game configuration, are fetched and played through one MediaPlayer each.
 * LoadSoundPool should run first because it stores the Context that the prepare and play paths
 * check. setup creates the URL sound list, and preloadNewCustomSounds builds the map from each SFX
 * to its configured choices, which playSoundFX and playMediaSound read. unLoadSoundPool releases
 * the pool, the track player and every custom player together.
 */
package com.drarivex.game.shared.engine.utils;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Patterns;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.GameConfig;
import com.drarivex.game.shared.engine.types.GameConfigJson;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Suppresses deprecation warnings for calls used below, such as setAudioStreamType, the SoundPool
 * constructor and AsyncTask.
 */
@SuppressWarnings("deprecation")
public class DJ {

    /**
     * A sound addressed by URL and played by its own MediaPlayer. mPrepared turns true in the
     * prepared callback, and mPlayWhenPrepared decides whether that callback starts playback, so a
     * play request made while preparation is still running is not lost.
     */
    public class CustomSFX{
        String mUrl = "";
        MediaPlayer mPlayer = null;
        /**
         * Final and false, so URL sounds never loop.
         */
        final Boolean mLooping = false;
        Boolean mPrepared = false;
        Boolean mPlayWhenPrepared = false;
    }
    /**
     * URL sounds already requested, searched by exact string match. It is null until setup creates
     * it, and it is a CopyOnWriteArrayList so the download task can add entries off the main
     * thread while other code iterates it.
     */
    private List<CustomSFX> mCustomSfx;

    /**
     * Called from onPostExecute on the main thread when a preload finishes, or directly when there
     * is nothing to fetch.
     */
    public interface DownloadSFXCallback {
        void onDownloadComplete();
    }

    /**
     * Keys for playback. The names are also matched, ignoring case, against the sound and relation
     * strings of the game configuration, so renaming a constant changes which config entries it
     * matches.
     */
    public enum SFX {
        TRIVIA_CORRECT,
        TRIVIA_DURING,
        TRIVIA_INCORRECT,
        TRIVIA_QUIZ_STARTING,
        TRIVIA_SINGLE_STARTING,
        PREDICTOR_STARTING,
        PREDICTOR_CORRECT,
        PREDICTOR_INCORRECT,
        DECISION_NO,
        DECISION_YES,
        BUZZER,
        EXPLOSION,
        CHAIRBLINDAUDITION,
        RATEOMETERNOISE,
        RIGHTANSWER,
        VELVETALERTDESCENDING,
    }

    /**
     * Shared by every random pick, both between two built-in variants and between configured
     * choices.
     */
    private static final Random mRandom = new Random();
    /**
     * Created lazily by getDJ on first use.
     */
    private static DJ mSingleton;
    /**
     * The single MediaPlayer for long tracks. Both the built-in TRIVIA_DURING music and external
     * files from playMediaSound use it, so starting one releases whatever was playing before.
     */
    private MediaPlayer mTriviaDuringPlayer;

    /**
     * Prepares URL sounds off the main thread. The returned CustomSFX is always null; the task
     * only signals completion to the callback.
     */
    private class DownloadSFXTask extends AsyncTask<String, Void, CustomSFX> {

        private DownloadSFXCallback mCallback;

        public DownloadSFXTask(DownloadSFXCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected CustomSFX doInBackground(String... inputUrls) {
            for (String url : inputUrls) {

                // Each URL gets a fresh entry that is prepared without autoplay.
                CustomSFX playSfx = new CustomSFX();
                playSfx.mUrl = url;
                playSfx.mPlayWhenPrepared = false;
                prepareCustomSound(playSfx);
                // If unloadCustomSounds ran during the fetch, the cancel flag is set, and the
                // prepared player is released instead of being listed.
                if (mCancelCustomSfxFetch == false) {
                    mCustomSfx.add(playSfx);
                } else if (playSfx.mPlayer != null) {
                    playSfx.mPlayer.release();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(CustomSFX result) {
            if (mCallback != null) {
                mCallback.onDownloadComplete();
            }
        }
    }

    /**
     * Set by the loader thread only after every pool load has been requested, and checked by
     * playSound, so built-in effects stay silent until then.
     */
    private boolean mSoundPoolLoaded = false;
    /**
     * Set by unloadCustomSounds so pending URL fetches drop their results; preLoadCustomSound
     * clears it again.
     */
    private boolean mCancelCustomSfxFetch = false;
    private SoundPool pool;
    /**
     * Stored by LoadSoundPool. The prepare and play paths check it before creating players or
     * reading the audio service.
     */
    private Context mContext = null;

    /**
     * Sample IDs returned by SoundPool.load, or -1 when the load threw. Pairs ending in 1 and 2
     * are two variants of one effect, picked at random.
     */
    private int mTriviaCorrect1ID;
    private int mTriviaCorrect2ID;
    private int mTriviaIncorrect1ID;
    private int mTriviaIncorrect2ID;
    private int mTriviaQuizStarting1ID;
    private int mTriviaQuizStarting2ID;
    private int mTriviaSingleStarting1ID;
    private int mTriviaSingleStarting2ID;
    private int mPredictorStarting1ID;
    private int mPredictorStarting2ID;
    private int mPredictorCorrect1ID;
    private int mPredictorCorrect2ID;
    private int mPredictorIncorrect1ID;
    private int mPredictorIncorrect2ID;
    private int mChairBlindAuditionID;
    private int mRateometerNoiseID;
    private int mRightAnswerID;
    private int mVelvetAlertDescendingID;
    private int mDecisionNo1ID;
    private int mDecisionNo2ID;
    private int mDecisionYes1ID;
    private int mDecisionYes2ID;
    private int mBuzzerID;
    private int mExplosionID;

    /**
     * One configured choice for an SFX: either localSfx names a built-in sound, or origin holds a
     * URL and uri receives the path of its downloaded file. mPlayWhenPrepared starts true, so the
     * first play request plays as soon as preparation ends.
     */
    class SfxData {
        SFX localSfx;
        String origin;
        Uri uri;
        MediaPlayer mPlayer = null;
        boolean mLooping = false;
        Boolean mPrepared = false;
        Boolean mPlayWhenPrepared = true;
    }

    /**
     * The choices configured for the SFX in mRelation. Play calls pick one entry of mSfxList at
     * random, so a choice listed twice is twice as likely.
     */
    class NewCustomSfx {
        SFX mRelation;
        List<SfxData> mSfxList = new ArrayList<SfxData>();
    }

    /**
     * Built by preloadNewCustomSounds and null before that, so playSoundFX and playMediaSound need
     * that call to have run first.
     */
    private Map<SFX, NewCustomSfx> mNewCustomSfx;

    /**
     * Private, so instances come only from getDJ.
     */
    private DJ () {
    }

    public static DJ getDJ () {
        if (mSingleton == null) {
            mSingleton = new DJ();
        }
        return mSingleton;
    }

    /**
     * Must run before preLoadCustomSound, which iterates mCustomSfx without a null check.
     */
    public void setup() {
        mCustomSfx = new CopyOnWriteArrayList<>();
    }

    /**
     * The cancel flag is set before releasing, so running download tasks release what they prepare
     * instead of storing it. The list itself is kept, only emptied.
     */
    void unloadCustomSounds() {
        if (mCustomSfx != null) {
            mCancelCustomSfxFetch = true;
            for (CustomSFX sfx : mCustomSfx) {
                if (sfx.mPlayer != null) {
                    sfx.mPlayer.release();
                }
            }
            mCustomSfx.clear();
        }
    }

    /**
     * Releases every player of the configured sounds and empties the map, leaving it non-null.
     * Downloaded files stay on disk.
     */
    void unloadNewCustomSounds() {
        if (mNewCustomSfx != null) {
            for (Map.Entry<SFX, NewCustomSfx> entry : mNewCustomSfx.entrySet()) {
                NewCustomSfx customSfx = entry.getValue();
                for (SfxData sfxData : customSfx.mSfxList) {
                    if (sfxData != null && sfxData.mPlayer != null) {
                        sfxData.mPlayer.release();
                        sfxData.mPlayer = null;
                    }
                }
            }
            mNewCustomSfx.clear();
        }
    }


    /**
     * Builds a MediaPlayer for the URL and prepares it asynchronously. Returns without a player
     * when mContext is null or setDataSource throws; mPlayer is then null, so a later play call
     * tries again.
     */
    private void prepareCustomSound(final CustomSFX customSfx) {
        if (mContext != null) {
            String url = customSfx.mUrl;
            Uri myUri = Uri.parse(url);
            customSfx.mPlayer =  new MediaPlayer();
            customSfx.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                customSfx.mPlayer.setDataSource(mContext, myUri);
            } catch (IOException e) {
                AppAnalytics.getInstance().onHandledException(e);
                customSfx.mPlayer.release();
                customSfx.mPlayer = null;
                return;
            }
            // mLooping is always false for CustomSFX.
            customSfx.mPlayer.setLooping(customSfx.mLooping);

            customSfx.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    customSfx.mPrepared = true;
                    // mPlayWhenPrepared is read when preparation finishes, not when it starts, so
                    // playCustomSound can change it in between.
                    if (customSfx.mPlayWhenPrepared) {
                        customSfx.mPlayer.start();
                    }
                }
            });

            customSfx.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    String errorStr = "MediaPlayer onError: what:" + what + " extra:" + extra;
                    Exception exception = new Exception(errorStr);
                    AppAnalytics.getInstance().onHandledException(exception);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // an OnCompletionListener.
                    return true;
                }
            });

            // prepareAsync returns at once, and mPrepared stays false until the listener fires.
            customSfx.mPlayer.prepareAsync();
        }
    }

    /*
    **  Public method the pre loads a custom sound
     */
    public void preLoadCustomSound(final String preLoadUrl, final DownloadSFXCallback callback) {

        // A null or empty URL counts as done: the callback runs at once and nothing is fetched.
        if (preLoadUrl == null || preLoadUrl.isEmpty()) {
            if (callback != null) {
                callback.onDownloadComplete();
            }
            return;
        }

        // Clears a cancel left by an earlier unload so this fetch keeps its result.
        mCancelCustomSfxFetch = false;

        // A URL already listed is not fetched again, even if its player is null; the callback then
        // runs synchronously.
        boolean found = false;
        for (CustomSFX sfx : mCustomSfx) {
            if (sfx.mUrl.equals(preLoadUrl)) {
                found = true;
                break;
            }
        }

        if (found == true) {
            if (callback != null) {
                callback.onDownloadComplete();
            }
            return;
        }

        // Pre load the request sfx file
        DownloadSFXTask task = new DownloadSFXTask(callback);
        // Runs off the main thread. The callback fires once the entry is added, but the player may
        // still be preparing at that point.
        task.execute(new String[]{preLoadUrl});
    }

    /**
     * Pauses and rewinds rather than stopping, so the same player can start again from 0 without
     * preparing again. Clearing mPlayWhenPrepared also cancels a start that is still waiting on
     * preparation. An unknown URL does nothing.
     */
    public void stopCustomSound(final String url) {
        CustomSFX playSfx = null;
        if (mCustomSfx != null && !mCustomSfx.isEmpty()) {
            for (CustomSFX sfx : mCustomSfx) {
                if (sfx.mUrl.equals(url)) {
                    playSfx = sfx;
                    break;
                }
            }
        }
        if (playSfx != null && playSfx.mPlayer != null) {
            playSfx.mPlayer.pause();
            playSfx.mPlayer.seekTo(0);
            playSfx.mPlayWhenPrepared = false;

        }
    }

    public void playCustomSound(final String url) {
        playCustomSound(url, true);
    }

    /**
     * Finds the entry by exact URL, creating one if it is absent. A player is built only when none
     * exists; with play false it is prepared but not started.
     */
    private void playCustomSound(final String playUrl, boolean play) {
        int foundIndex = -1;
        int index = -1;
        if (mCustomSfx != null && !mCustomSfx.isEmpty()) {
            for (CustomSFX sfx : mCustomSfx) {
                index++;
                if (sfx.mUrl.equals(playUrl)) {
                    foundIndex = index;
                    break;
                }
            }
        }
        CustomSFX playSfx;
        if (foundIndex == -1) {
            playSfx = new CustomSFX();
            playSfx.mUrl = playUrl;
            // Between unloadCustomSounds and the next preLoadCustomSound, a new entry is still
            // played but is not added to the list.
            if (mCancelCustomSfxFetch == false) {
                mCustomSfx.add(playSfx);
            }
        }
        else {
            playSfx = mCustomSfx.get(foundIndex);
        }

        // No player yet, either on a first request or after a failed prepare: build one, and start
        // it when ready if play is true.
        if (playSfx.mPlayer == null) {
            playSfx.mPlayWhenPrepared = play;
            prepareCustomSound(playSfx);
        }
        else {
            // If already prepared, rewind and start again. If still preparing, ask the prepared
            // listener to start it.
            if (playSfx.mPrepared) {
                playSfx.mPlayer.seekTo(0);
                playSfx.mPlayer.start();
            } else {
                playSfx.mPlayWhenPrepared = true;
            }
        }
    }

    /**
     * Rebuilds mNewCustomSfx from the game configuration. Each config entry becomes one
     * NewCustomSfx keyed by its relation, and its sounds are either built-in names or URLs. URLs
     * are downloaded in the background and their uri is filled in later. The old map is replaced
     * without releasing its players.
     */
    public void preloadNewCustomSounds(final Context context) {
        final GameConfigJson gameConfigJson = GameConfig.getInstance().getGameConfigJson();
        final GameConfigJson.ConfigSfx[] configSfxArray = gameConfigJson.configSfxArray;

        // Data structure that holds custom's game SFX configuration
        mNewCustomSfx = new HashMap<>();
        List<SfxData> sfxToProcess = new ArrayList<>();

        // Parsing game's custom SFX configuration
        // in order to get a list of URLs which are yet to be downloaded
        for (GameConfigJson.ConfigSfx cs : configSfxArray) {
            NewCustomSfx customSfx = new NewCustomSfx();

            for (String sound : cs.sounds) {
                SfxData sfxData = new SfxData();

                // Names match SFX constants ignoring case. For example, "buzzer" maps to BUZZER,
                // and that choice then plays the pool sound.
                for (SFX localSfx : SFX.values()) {
                    if (localSfx.toString().equalsIgnoreCase(sound)) {
                        sfxData.localSfx = localSfx;
                        customSfx.mSfxList.add(sfxData);
                        break;
                    }
                }

                // Only entries that don't name a local sound are treated as URLs
                if (sfxData.localSfx == null && Patterns.WEB_URL.matcher(sound).matches()) {
                    if (context != null) {
                        sfxData.origin = sound;
                        customSfx.mSfxList.add(sfxData);

                        // The same object sits in both the map and the download queue, so a uri
                        // set by the download is visible through the map.
                        sfxToProcess.add(sfxData);
                    }
                }
            }
            // An unmatched relation leaves mRelation null, and the entry is stored under the null
            // key, which HashMap allows. A later config entry with the same relation replaces an
            // earlier one.
            for (SFX relation : SFX.values()) {
                if (cs.relation.equalsIgnoreCase(relation.toString())) {
                    customSfx.mRelation = relation;
                    break;
                }
            }
            mNewCustomSfx.put(customSfx.mRelation, customSfx);
        }
        // Let's process that list of URLs
        for (SfxData sfxData : sfxToProcess) {
            // One task per URL. AsyncTask.execute has to be called on the main thread.
            new DownloadTask(context).execute(sfxData);
        }
    }

    /**
     * Fetches one configured URL into the app's files directory, naming the file by the last path
     * segment. Returns the SfxData with uri set, or null on an I/O error.
     */
    private class DownloadTask extends AsyncTask<SfxData, String, SfxData> {

        private Context mContext;

        DownloadTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected SfxData doInBackground(SfxData... inputSfxData) {
            Context context = mContext;
            SfxData sfxData = inputSfxData[0];

            // For example, a URL ending in /sounds/b.mp3 gives "b.mp3". Two URLs ending in the
            // same name share one file, so once the file exists the second URL finds it and is not
            // downloaded.
            String filename = sfxData.origin.substring(sfxData.origin.lastIndexOf('/') + 1);
            File file = new File(context.getFilesDir(), filename);

            // Check if this file already exists
            if (file.exists()) {
                // A cached file is reused as it is, with no check of its contents.
                sfxData.uri = Uri.fromFile(file);
            }
            else {
                int count;
                InputStream input = null;
                OutputStream output = null;

                try {

                    URL url = new URL(sfxData.origin);

                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // download the file
                    input = new BufferedInputStream(url.openStream(), 8192);

                    // Create directories if they don't exist already
                    File directory = context.getFilesDir();
                    if (!directory.exists()) {
                        directory.mkdirs();
                    }
                    output = new FileOutputStream(file);

                    byte data[] = new byte[1024];

                    long total = 0;

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }

                    output.flush();
                    output.close();
                    input.close();

                    // uri is set only after the whole copy succeeded.
                    sfxData.uri = Uri.fromFile(file);

                } catch (IOException e) {
                    e.printStackTrace();
                    // The partial file is deleted so the existence check does not reuse it next
                    // time, and null is returned.
                    file.delete();
                    sfxData = null;
                } finally {
                    Utils.safeClose(output);
                    Utils.safeClose(input);
                }
            }

            return sfxData;
        }

        @Override
        protected void onPostExecute(SfxData sfxData) {
            // Updating mNewCustomSfx's value
            updateExternalSfxData(sfxData);
        }
    }

    /**
     * Copies the file uri to every configured entry whose origin equals the downloaded URL
     * ignoring case, so a URL listed under several SFX keys gets it everywhere. Does nothing for a
     * null result, a null or empty uri, or a map not yet built.
     */
    private void updateExternalSfxData(SfxData inputSfxData) {
        if (inputSfxData != null) {
            if (inputSfxData.uri != null) {
                if (!inputSfxData.uri.toString().isEmpty()) {
                    if (mNewCustomSfx != null) {
                        for (Map.Entry<SFX, NewCustomSfx> entry : mNewCustomSfx.entrySet()) {
                            NewCustomSfx customSfx = entry.getValue();
                            for (SfxData sfxData : customSfx.mSfxList) {
                                if (sfxData.origin != null && sfxData.origin.equalsIgnoreCase(inputSfxData.origin)) {
                                    sfxData.uri = inputSfxData.uri;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Prepares a player for a downloaded local file, passing it through a file descriptor. The
     * stream can be closed once setDataSource returns. Does nothing when mContext is null.
     */
    private void prepareExternalSoundFX(final SfxData sfxData) {
        if (mContext != null) {
            sfxData.mPlayer =  new MediaPlayer();
            sfxData.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                // A null uri, from a download not yet finished or one that failed, throws here.
                // The catch reports it and releases the player.
                File file = new File(sfxData.uri.getPath());
                if (!file.exists()) {
                    return;
                }
                FileInputStream inputStream = new FileInputStream(file);
                try {
                    sfxData.mPlayer.setDataSource(inputStream.getFD());
                } finally {
                    inputStream.close();
                }
            } catch (Exception e) {
                AppAnalytics.getInstance().onHandledException(e);
                sfxData.mPlayer.release();
                sfxData.mPlayer = null;
                return;
            }
            // A looping flag that playSoundFX sets for TRIVIA_DURING takes effect only when the
            // player is built here.
            sfxData.mPlayer.setLooping(sfxData.mLooping);

            sfxData.mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    sfxData.mPrepared = true;
                    if (sfxData.mPlayWhenPrepared) {
                        sfxData.mPlayer.start();
                    }
                }
            });
            sfxData.mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    String errorStr = "MediaPlayer onError: what:" + what + " extra:" + extra;
                    Exception exception = new Exception(errorStr);
                    AppAnalytics.getInstance().onHandledException(exception);
                    return true;
                }
            });

            sfxData.mPlayer.prepareAsync();
        }
    }

    /**
     * The first call builds and prepares a player that starts when ready, because
     * mPlayWhenPrepared starts true. Later calls rewind and restart it, or wait for preparation to
     * finish.
     */
    private void playExternalSoundFX(final SfxData sfxData) {
        if (sfxData.mPlayer == null) {
            prepareExternalSoundFX(sfxData);
        }
        else {
            if (sfxData.mPrepared) {
                sfxData.mPlayer.seekTo(0);
                sfxData.mPlayer.start();
            } else {
                sfxData.mPlayWhenPrepared = true;
            }
        }
    }

    /**
     * Only TRIVIA_DURING has a dedicated player, and other values do nothing. Nulling the field
     * lets later checks treat the player as gone.
     */
    public void releasePlayer(SFX inSFX) {
        switch (inSFX) {
            case TRIVIA_DURING:
                if (mTriviaDuringPlayer != null) {
                    mTriviaDuringPlayer.release();
                    mTriviaDuringPlayer = null;
                }
                break;
        }
    }

    /**
     * Stores the context and builds a SoundPool, using AudioAttributes on Lollipop and later and a
     * stream type before that. All built-in samples then load on a new thread, and this method
     * returns before they finish. Must run before playback, since mContext gates it.
     */
    public void LoadSoundPool(final Context in_con) {

        mContext = in_con;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            // At most four pool effects play at the same time.
            pool = new SoundPool.Builder().setMaxStreams(4)
                    .setAudioAttributes(attr)
                    .build();
        }
        else {
            // The last argument, 0, is the sample-rate converter quality.
            pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        }

        // Sounds are loaded on a background thread
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // SoundPool.load only queues decoding and returns an ID at once, so
                // mSoundPoolLoaded means every load was requested, not that every load finished.
                mTriviaCorrect1ID = loadSoundPoolItem(R.raw.you_got_it_right_1);
                mTriviaCorrect2ID = loadSoundPoolItem(R.raw.you_got_it_right_2);
                mTriviaIncorrect1ID = loadSoundPoolItem(R.raw.you_got_it_wrong_1);
                mTriviaIncorrect2ID = loadSoundPoolItem(R.raw.you_got_it_wrong_2);
                mTriviaQuizStarting1ID = loadSoundPoolItem(R.raw.test_your_knowledge_quiz_1);
                mTriviaQuizStarting2ID = loadSoundPoolItem(R.raw.test_your_knowledge_quiz_2);
                mTriviaSingleStarting1ID = loadSoundPoolItem(R.raw.test_your_knowledge_single_1);
                mTriviaSingleStarting2ID = loadSoundPoolItem(R.raw.test_your_knowledge_single_2);

                mPredictorStarting1ID = loadSoundPoolItem(R.raw.predictor_starting_1);
                mPredictorStarting2ID = loadSoundPoolItem(R.raw.predictor_starting_2);
                mPredictorCorrect1ID = loadSoundPoolItem(R.raw.good_prediction_1);
                mPredictorCorrect2ID = loadSoundPoolItem(R.raw.good_prediction_2);
                mPredictorIncorrect1ID = loadSoundPoolItem(R.raw.bad_prediction_1);
                mPredictorIncorrect2ID = loadSoundPoolItem(R.raw.bad_prediction_2);

                mChairBlindAuditionID = loadSoundPoolItem(R.raw.chairblindaudition);
                mRateometerNoiseID = loadSoundPoolItem(R.raw.rateometernoise);
                mRightAnswerID = loadSoundPoolItem(R.raw.right_answer);
                mVelvetAlertDescendingID = loadSoundPoolItem(R.raw.velvet_alert_descending);
                mDecisionNo1ID = loadSoundPoolItem(R.raw.its_a_no_1);
                mDecisionNo2ID = loadSoundPoolItem(R.raw.its_a_no_2);
                mDecisionYes1ID = loadSoundPoolItem(R.raw.its_a_yes_1);
                mDecisionYes2ID = loadSoundPoolItem(R.raw.its_a_yes_2);

                mBuzzerID = loadSoundPoolItem(R.raw.buzzer);
                mExplosionID = loadSoundPoolItem(R.raw.explosion);

                mSoundPoolLoaded = true;

                Log.debug(DJ.class,"loadSoundPool() sounds loaded");
            }
        };
        Thread mythread = new Thread(runnable);
        mythread.start();

        Log.debug(DJ.class,"loadSoundPool() end");
    }

    /**
     * Returns the pool's sample ID, or -1 if load throws. unloadSoundPoolItem and playSound both
     * skip -1.
     */
    private int loadSoundPoolItem(int resource_id) {
        int id = -1;
        try {
            id = pool.load(mContext, resource_id, 1);
        } catch ( Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Tears everything down in one call: the track player, every pool sample and the pool, then
     * both sets of custom sounds. LoadSoundPool must run again before built-in effects play.
     */
    public void unLoadSoundPool() {

        releasePlayer(SFX.TRIVIA_DURING);

        if (pool != null) {
            unloadSoundPoolItem(mTriviaCorrect1ID);
            unloadSoundPoolItem(mTriviaCorrect2ID);
            unloadSoundPoolItem(mTriviaIncorrect1ID);
            unloadSoundPoolItem(mTriviaIncorrect2ID);
            unloadSoundPoolItem(mTriviaSingleStarting1ID);
            unloadSoundPoolItem(mTriviaSingleStarting2ID);
            unloadSoundPoolItem(mTriviaQuizStarting1ID);
            unloadSoundPoolItem(mTriviaQuizStarting2ID);
            unloadSoundPoolItem(mPredictorStarting1ID);
            unloadSoundPoolItem(mPredictorStarting2ID);
            unloadSoundPoolItem(mChairBlindAuditionID);
            unloadSoundPoolItem(mRateometerNoiseID);
            unloadSoundPoolItem(mRightAnswerID);
            unloadSoundPoolItem(mVelvetAlertDescendingID);
            unloadSoundPoolItem(mDecisionNo1ID);
            unloadSoundPoolItem(mDecisionNo2ID);
            unloadSoundPoolItem(mDecisionYes1ID);
            unloadSoundPoolItem(mDecisionYes2ID);
            unloadSoundPoolItem(mPredictorCorrect1ID);
            unloadSoundPoolItem(mPredictorCorrect2ID);
            unloadSoundPoolItem(mPredictorIncorrect1ID);
            unloadSoundPoolItem(mPredictorIncorrect2ID);
            unloadSoundPoolItem(mBuzzerID);
            unloadSoundPoolItem(mExplosionID);
            pool.release();
        }
        // With pool null and mSoundPoolLoaded false, playSound and stopSound do nothing.
        pool = null;

        unloadCustomSounds();
        unloadNewCustomSounds();

        mSoundPoolLoaded = false;
    }

    private void unloadSoundPoolItem(int item_id) {
        // -1 marks a failed load.
        if (item_id >= 0) {
            pool.unload(item_id);
        }
    }

    /**
     * Plays a pool sample at the current music volume fraction. For example, volume 5 of a maximum
     * of 15 gives 0.33 on both channels. Returns the stream ID, or -1 when the pool is not loaded,
     * there is no context, the ID is invalid or there is no pool.
     */
    private int playSound(int id, int repeat) {
        int stream_id = -1;
        if (mSoundPoolLoaded && mContext != null) {
            if (id < 0) {
                stream_id = -1;
            }
            else {
                AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
                // The cast applies to the first operand, so the division is done in float and not
                // truncated to 0 or 1.
                float vol = (float) am.getStreamVolume(AudioManager.STREAM_MUSIC)
                        / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (pool != null) {
                    // Priority 1 and rate 1f, which is normal speed. repeat 0 plays the sample
                    // once.
                    stream_id = pool.play(id, vol, vol, 1, repeat, 1f);
                    pool.setVolume(stream_id, vol,vol);
                }
            }
        }
        return stream_id;
    }

    /**
     * Plays one configured choice for id, picked at random. Built-in names go to
     * playLocalMediaSound, where only TRIVIA_DURING plays; URLs go to the shared track player.
     * Needs preloadNewCustomSounds first; an id with nothing configured stays silent.
     */
    public void playMediaSound(SFX id, boolean looping) {

        if (mContext != null) {
            NewCustomSfx sfx = mNewCustomSfx.get(id);
            if (sfx != null && sfx.mSfxList != null && !sfx.mSfxList.isEmpty()) {
                int r = mRandom.nextInt(sfx.mSfxList.size());
                SfxData sfxData = sfx.mSfxList.get(r);

                if (sfxData.localSfx != null) {
                    playLocalMediaSound(sfxData.localSfx, looping);
                } else {
                    if (looping) {
                        // Looping is only ever set here, never cleared, so a later call with false
                        // leaves that choice looping.
                        sfxData.mLooping = true;
                    }
                    playExternalMediaSound(sfxData);
                }
            }
        }
    }

    /**
     * Replaces any running track with a new player on the downloaded file, and the player starts
     * itself once prepared.
     */
    private void playExternalMediaSound(final SfxData sfxData) {
        if (mTriviaDuringPlayer != null) {
            releasePlayer(SFX.TRIVIA_DURING);
        }
        mTriviaDuringPlayer = new MediaPlayer();
        try {
            // A null uri, from a download not yet finished or one that failed, throws here. The
            // catch releases the player.
            File file = new File(sfxData.uri.getPath());
            if (!file.exists()) {
                return;
            }
            FileInputStream inputStream = new FileInputStream(file);
            try {
                mTriviaDuringPlayer.setDataSource(inputStream.getFD());
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            releasePlayer(SFX.TRIVIA_DURING);
            return;
        }
        mTriviaDuringPlayer.setLooping(sfxData.mLooping);

        mTriviaDuringPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mTriviaDuringPlayer.start();
            }
        });
        mTriviaDuringPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                String errorStr = "MediaPlayer onError: what:" + what + " extra:" + extra;
                Exception exception = new Exception(errorStr);
                AppAnalytics.getInstance().onHandledException(exception);
                return true;
            }
        });

        mTriviaDuringPlayer.prepareAsync();
    }

    private void playLocalMediaSound(SFX id, boolean looping) {
        // Picks one of two built-in track variants at random. Ids other than TRIVIA_DURING are
        // ignored.
        boolean b = mRandom.nextBoolean();
        switch (id) {
            case TRIVIA_DURING:
                if (mTriviaDuringPlayer != null) {
                    releasePlayer(SFX.TRIVIA_DURING);
                }
                // MediaPlayer.create returns an already prepared player, so start can be called
                // directly.
                mTriviaDuringPlayer = MediaPlayer.create(mContext, b ? R.raw.trivia_during_1 : R.raw.trivia_during_2);
                if (mTriviaDuringPlayer != null) { // MediaPlayer.create returns null on failure
                    mTriviaDuringPlayer.setLooping(looping);
                    mTriviaDuringPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                        }
                    });
                    mTriviaDuringPlayer.start();
                }
                break;
        }
    }

    private void stopSound(int id) {
        // id here is a stream ID returned by playSound, not a sample ID.
        if (mSoundPoolLoaded && pool != null && id >= 0) {
            pool.stop(id);
        }
    }

    public void stopMediaSound(SFX id) {
        switch (id) {
            case TRIVIA_DURING:
                // Only a track that is playing gets stopped and released. A paused or
                // still-preparing player is left as it is.
                if (mTriviaDuringPlayer != null && mTriviaDuringPlayer.isPlaying()) {
                    mTriviaDuringPlayer.stop();
                    releasePlayer(SFX.TRIVIA_DURING);
                }
                break;
        }

    }

    /**
     * Plays a random configured choice for id. A built-in name goes to the pool through
     * playLocalSoundFX, and its stream ID is returned. A URL choice plays on its own reused
     * player, and a fixed number is returned instead of a stream ID. Returns -1 when id has
     * nothing configured. Needs preloadNewCustomSounds first.
     */
    public int playSoundFX(SFX id) {
        int stream_id;

        NewCustomSfx sfx = mNewCustomSfx.get(id);
        if (sfx != null && sfx.mSfxList != null && !sfx.mSfxList.isEmpty()) {
            int r = mRandom.nextInt(sfx.mSfxList.size());
            SfxData sfxData = sfx.mSfxList.get(r);

            if (sfxData.localSfx != null) {
                stream_id = playLocalSoundFX(sfxData.localSfx);
            }
            else {
                if (id == SFX.TRIVIA_DURING) {
                    // A downloaded TRIVIA_DURING choice is set to loop before its player is built
                    // or restarted.
                    sfxData.mLooping = true;
                }
                playExternalSoundFX(sfxData);
                stream_id = 1337; // TODO: Make this return the real stream ID
            }
        }
        else {
            stream_id = -1;
        }
        return stream_id;
    }

    /**
     * Plays a built-in effect through the pool, using a coin flip between two variants where two
     * exist. TRIVIA_DURING and any unlisted value return -1, since that track uses a MediaPlayer
     * instead.
     */
    public int playLocalSoundFX(SFX id) {
        int stream_id;

        boolean b = mRandom.nextBoolean();

        switch (id) {
            case TRIVIA_CORRECT:
                stream_id = playSound(b ? mTriviaCorrect1ID : mTriviaCorrect2ID,0);
                break;
            case TRIVIA_INCORRECT:
                stream_id = playSound(b ? mTriviaIncorrect1ID : mTriviaIncorrect2ID,0);
                break;
            case TRIVIA_QUIZ_STARTING:
                stream_id = playSound(b ? mTriviaQuizStarting1ID : mTriviaQuizStarting2ID,0);
                break;
            case TRIVIA_SINGLE_STARTING:
                stream_id = playSound(b ? mTriviaSingleStarting1ID : mTriviaSingleStarting2ID,0);
                break;
            case DECISION_NO:
                stream_id = playSound(b ? mDecisionNo1ID : mDecisionNo2ID,0);
                break;
            case DECISION_YES:
                stream_id = playSound(b ? mDecisionYes1ID : mDecisionYes2ID,0);
                break;
            case CHAIRBLINDAUDITION:
                stream_id = playSound(mChairBlindAuditionID,0);
                break;
            case RATEOMETERNOISE:
                stream_id = playSound(mRateometerNoiseID,0);
                break;
            case RIGHTANSWER:
                stream_id = playSound(mRightAnswerID,0);
                break;
            case VELVETALERTDESCENDING:
                stream_id = playSound(mVelvetAlertDescendingID,0);
                break;
            case PREDICTOR_STARTING:
                stream_id = playSound(b ? mPredictorStarting1ID : mPredictorStarting2ID,0);
                break;
            case PREDICTOR_CORRECT:
                stream_id = playSound(b ? mPredictorCorrect1ID : mPredictorCorrect2ID,0);
                break;
            case PREDICTOR_INCORRECT:
                stream_id = playSound(b ? mPredictorIncorrect1ID : mPredictorIncorrect2ID,0);
                break;
            case BUZZER:
                stream_id = playSound(mBuzzerID,0);
                break;
            case EXPLOSION:
                stream_id = playSound(mExplosionID,0);
                break;
            default:
                stream_id = -1;
                break;
        }

        return stream_id;
    }

    /**
     * Takes the stream ID returned by playSoundFX or playLocalSoundFX. Negative values are
     * ignored.
     */
    public void stopSoundFX(int stream_id) {
        stopSound(stream_id);
    }
}
