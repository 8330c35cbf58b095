/*
 * Holds the sponsor vote configuration, built from three sources: a default parsed from a bundled
 * raw resource, a copy serialized to the app's files directory, and a copy fetched from a URL.
 * Construction starts from the default and replaces it with the saved copy when that can be read.
 * loadSponsorVoteConfig throttles fetches. A successful result goes through
 * setSponsorVoteConfigJson, which writes it to disk, sets the static initialLoaded flag and posts
 * a notification to the weakly held listener on the handler's thread.
 */
package com.drarivex.inappvoting.engine;

import android.content.Context;
import android.os.Handler;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.parsers.DefaultSponsorVoteConfigParser;
import com.drarivex.inappvoting.engine.parsers.SponsorVoteConfigParser;
import com.drarivex.inappvoting.engine.types.SponsorVoteConfigJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public class SponsorVoteConfig implements ServerRequest.ServerRequestListener<SponsorVoteConfigJson> {
    /**
     * A Handler built with no arguments binds to the Looper of the thread that loads this class,
     * and listener callbacks are posted to that thread.
     */
    private static final Handler sHandler = new Handler();

    public static final String SPONSOR_VOTE_CONFIG_FILENAME = "sponsorvoteConfig.dat";
    /**
     * Because it starts at zero, the first call measures the full epoch time as elapsed, so it
     * passes the throttle.
     */
    private Long mTimeLastLoadedMS = (long) 0;
    /**
     * Held weakly so registering does not keep the listener alive; passing null to the setter
     * clears it.
     */
    private WeakReference<RemoteSponsorVoteListener> mRemoteSponsorVoteListener;

    public interface RemoteSponsorVoteListener {
        void onSponsorVoteConfigLoaded();
    }

    public void setRemoteSponsorVoteListener(RemoteSponsorVoteListener remoteSponsorVoteListener) {
        if (remoteSponsorVoteListener == null) {
            mRemoteSponsorVoteListener = null;
        } else {
            mRemoteSponsorVoteListener = new WeakReference<>(remoteSponsorVoteListener);
        }
    }

    /**
     * Starts from the saved copy if one exists, else from the cached default object, so until a
     * remote config arrives the current and default configs are the same instance.
     */
    private SponsorVoteConfig() {
        // getDefaultConfig throws IllegalArgumentException if the bundled file lacks attributes,
        // so construction fails with it. A readable saved file then replaces the current config.
        SponsorVoteConfigJson sponsorVoteConfigJson = getDefaultConfig();
        load(sponsorVoteConfigJson);
        if (mSponsorVoteConfigJson == null) mSponsorVoteConfigJson = sponsorVoteConfigJson;
    }

    private SponsorVoteConfigJson mSponsorVoteConfigJson;
    private SponsorVoteConfigJson mDefaultSponsorVoteConfigJson;

    public static SponsorVoteConfig getInstance() {
        return SponsorVoteConfigHolder.sInstance;
    }

    public SponsorVoteConfigJson getSponsorVoteConfigJson() {
        return mSponsorVoteConfigJson;
    }

    /**
     * Static and only set by setSponsorVoteConfigJson, so loading the saved file at startup leaves
     * it false until a config is set in this process.
     */
    private static boolean initialLoaded = false;

    public void setSponsorVoteConfigJson(SponsorVoteConfigJson sponsorVoteConfigJson) {
        mSponsorVoteConfigJson = sponsorVoteConfigJson;
        // The save runs synchronously on the calling thread before the flag is set and the
        // listener is notified.
        save();
        initialLoaded = true;
        if (mRemoteSponsorVoteListener != null && mRemoteSponsorVoteListener.get() != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The field is read again when the runnable runs, because the listener may
                    // have been cleared, replaced or collected since the post.
                    WeakReference<RemoteSponsorVoteListener> listenerRef = mRemoteSponsorVoteListener;
                    RemoteSponsorVoteListener listener = listenerRef != null ? listenerRef.get() : null;
                    if (listener != null) {
                        listener.onSponsorVoteConfigLoaded();
                    }
                }
            });
        }
    }

    public boolean initialLoaded() {
        return initialLoaded;
    }

    /**
     * Parses the bundled resource only once and caches the result. Every attribute is required
     * during that parse, and a missing one becomes IllegalArgumentException. The stream is closed
     * whether or not parsing succeeds.
     */
    public SponsorVoteConfigJson getDefaultConfig() {
        if (mDefaultSponsorVoteConfigJson != null) {
            return mDefaultSponsorVoteConfigJson;
        }

        InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.sponsorvoteconfig);
        SponsorVoteConfigJson defaultSponsorVoteConfigJson = null;
        DefaultSponsorVoteConfigParser configParser = new DefaultSponsorVoteConfigParser(SponsorVoteConfigJson.class);
        try {
            configParser.setRequireAllAttributes(true);
            defaultSponsorVoteConfigJson = configParser.parse(is, "UTF-8", false);
        } catch (Parser.ParseException e) {
            throw new IllegalArgumentException("Bundled sponsor_vote_config.json is missing some attributes: " + e.getMessage());
        } finally {
            Utils.safeClose(is);
        }
        configParser.setRequireAllAttributes(false);

        mDefaultSponsorVoteConfigJson = defaultSponsorVoteConfigJson;

        return mDefaultSponsorVoteConfigJson;
    }

    /**
     * Writes the current config with Java serialization, overwriting the file in private mode.
     * Failures are reported to analytics and logged but not thrown, so the in-memory config stays
     * in use.
     */
    private void save()
    {
        final long startTimeMS = System.currentTimeMillis();
        ObjectOutputStream oos = null;
        try {
            Log.debug(getClass(), "Saving: " + SPONSOR_VOTE_CONFIG_FILENAME);
            FileOutputStream   fos = AppContextProvider.getContext().openFileOutput(SPONSOR_VOTE_CONFIG_FILENAME, 0);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(mSponsorVoteConfigJson);
        } catch (Exception failure) {
            AppAnalytics.getInstance().onHandledException(failure);
            Log.error(getClass(), "Error saving " + SPONSOR_VOTE_CONFIG_FILENAME + ": " + failure.getLocalizedMessage());
        } finally {
            Utils.safeClose(oos);
        }
        long endTimeMS = System.currentTimeMillis();
        Log.debug(getClass(), "Save took: " + (endTimeMS - startTimeMS) + "ms");
    }

    /**
     * Does nothing when the file is absent. A read or cast failure is logged and reported and
     * leaves the current config as it was.
     */
    private void load(SponsorVoteConfigJson toPopulate)
    {
        Context context = AppContextProvider.getContext();
        File f = new File(context.getFilesDir(), SPONSOR_VOTE_CONFIG_FILENAME);
        if (f.exists()) {
            ObjectInputStream ois = null;
            FileInputStream fis = null;
            final long startTimeMS = System.currentTimeMillis();
            try {
                Log.debug(getClass(), "Loading: " + SPONSOR_VOTE_CONFIG_FILENAME);
                fis = context.openFileInput(SPONSOR_VOTE_CONFIG_FILENAME);
                ois = new ObjectInputStream(fis);
                SponsorVoteConfigJson savedItem = (SponsorVoteConfigJson)ois.readObject();
                mSponsorVoteConfigJson = savedItem;
            } catch (Exception failure) {
                AppAnalytics.getInstance().onHandledException(failure);
                Log.error(getClass(), "Error loading " + SPONSOR_VOTE_CONFIG_FILENAME + ": " + failure.getLocalizedMessage());
            } finally {
                Utils.safeClose(ois);
                Utils.safeClose(fis);
            }
            long endTimeMS = System.currentTimeMillis();
            Log.debug(getClass(), "Load took: " + (endTimeMS - startTimeMS) + "ms");
        }
    }

    /**
     * Throttle example: with 60 seconds and a last load at 1,000,000 ms, a call at 1,050,000 gives
     * 50,000, which is not above 60,000, so it is skipped; a call at 1,061,000 gives 61,000 and
     * fetches.
     */
    public void loadSponsorVoteConfig(String url, int only_load_after_seconds){
        Long current_time_ms = System.currentTimeMillis();
        Long diff = current_time_ms - mTimeLastLoadedMS;
        if (diff  > (only_load_after_seconds * 1000)){
            // The timestamp is set before the request runs, so a failed fetch still blocks retries
            // for the whole window.
            mTimeLastLoadedMS = current_time_ms;
            // The HTTP cache is bypassed; the result comes back through this object's
            // onRequestFinished or onError.
            new ServerRequestTask<SponsorVoteConfigJson>(null).executeInParallel(new ServerRequest<SponsorVoteConfigJson>(url, Http.CacheMode.FORCE_DONT_USE, new SponsorVoteConfigParser(SponsorVoteConfigJson.class), this)); }

    }

    @Override
    public void onRequestStarted(ServerRequest<SponsorVoteConfigJson> serverRequest) {

    }

    @Override
    public void onError(ServerRequest<SponsorVoteConfigJson> serverRequest, ErrorType type, Exception error) {
        // Wraps the URL, error type and cause into one exception for the log and analytics; the
        // current config is left unchanged.
        Exception ex = new Exception("Sponsor Vote Config Load failed: " + serverRequest.getUrl() + " ErrorType: " + type.toString() + " Exception: " + error.getLocalizedMessage());
        Log.error(getClass(), ex.getLocalizedMessage());
        AppAnalytics.getInstance().onHandledException(ex);
    }

    @Override
    public void onCancelled(ServerRequest<SponsorVoteConfigJson> serverRequest) {

    }

    @Override
    public void onRequestFinished(ServerRequest<SponsorVoteConfigJson> serverRequest, SponsorVoteConfigJson result, boolean success) {
        // Only a successful, non-null result replaces the config, so a failed fetch keeps the
        // previous one.
        if (success && result != null) {
            setSponsorVoteConfigJson(result);
        }
    }

    /**
     * The instance is created on the first getInstance call, which reads the raw resource and the
     * saved file on the calling thread.
     */
    private static class SponsorVoteConfigHolder {
        static final SponsorVoteConfig sInstance = new SponsorVoteConfig();
    }
}
