/*
 * Holds one process-wide social configuration, built on the first getInstance call. The
 * constructor parses the bundled raw resource as defaults, then tries to read a copy that an
 * earlier run cached in the app's private files; if that copy is absent or unreadable, the default
 * object becomes the current config. setSocialConfigJson replaces the current config, writes it
 * back to the same file, asks TweetStore to refresh, and then fires the registered listener once.
 * All file and resource access goes through AppContextProvider's context, so that context has to
 * be set before first use.
 */
package com.drarivex.shared.engine;

import android.content.Context;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.DefaultSocialConfigParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.engine.types.SocialConfigJson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;

public class SocialConfig {

    /**
     * Both save and load use this name, so renaming it leaves any existing cached copy unread.
     */
    public static final String SOCIAL_CONFIG_FILENAME = "socialConfig.dat";
    private SocialConfigJson mDefaultSocialConfigJson;
    private SocialConfigJson mSocialConfigJson;
    /**
     * Held weakly so the listener can still be garbage collected; it is dropped after one
     * notification.
     */
    private WeakReference<RemoteSocialCategoriesListener> mRemoteSocialCategoriesListener;

    public interface RemoteSocialCategoriesListener {
        void onRemoteSocialCategoryChange();
    }

    private SocialConfig(){
        // start from the bundled default, then read the cached copy if one exists.
        SocialConfigJson jsonConfig = getDefaultConfig();
        // load assigns mSocialConfigJson only when the cached file exists and deserializes, so the
        // field is still null here on a missing or unreadable file.
        load(jsonConfig);
        // Without a cached copy, the current config starts as the same object cached in
        // mDefaultSocialConfigJson, so a change to its fields shows in both.
        if (mSocialConfigJson == null) mSocialConfigJson=jsonConfig;
    }

    public static SocialConfig getInstance() {
        return SocialConfigHolder.sInstance;
    }

    /**
     * Lazy holder: the JVM builds the single instance when this class is first initialized, which
     * happens on the first getInstance call, and class initialization is thread-safe.
     */
    private static class SocialConfigHolder {
        static final SocialConfig sInstance = new SocialConfig();
    }

    /**
     * Null unregisters; any other value replaces the previous listener.
     */
    public void setRemoteSocialCategoriesListener(RemoteSocialCategoriesListener remoteSocialCategoriesListener) {
        if (remoteSocialCategoriesListener == null) {
            mRemoteSocialCategoriesListener = null;
        } else {
            mRemoteSocialCategoriesListener = new WeakReference<>(remoteSocialCategoriesListener);
        }
    }

    public SocialConfigJson getSocialConfigJson() {
        return mSocialConfigJson;
    }

    /**
     * The field is replaced before save, so both the written file and TweetStore's refresh see the
     * new config, and the listener runs last.
     */
    public void setSocialConfigJson(SocialConfigJson jsonConfig) {
        mSocialConfigJson = jsonConfig;
        save();
        if (mRemoteSocialCategoriesListener != null && mRemoteSocialCategoriesListener.get() != null) {
            RemoteSocialCategoriesListener listener = mRemoteSocialCategoriesListener.get();
            listener.onRemoteSocialCategoryChange();
            // The listener is one-shot: after firing, its reference is cleared and dropped, so a
            // caller that wants later changes must register again.
            mRemoteSocialCategoriesListener.clear();
            mRemoteSocialCategoriesListener = null;
        }
    }

    /**
     * Parses the bundled defaults once and caches them; later calls return the same object, which
     * the constructor may also use as the current config.
     */
    public SocialConfigJson getDefaultConfig() {
        if (mDefaultSocialConfigJson != null) return mDefaultSocialConfigJson;

        InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.socialconfig);
        DefaultSocialConfigParser parser = new DefaultSocialConfigParser(SocialConfigJson.class);
        SocialConfigJson more_defaults;

        try {
            // This will require that the default social config contain all required items.
            parser.setRequireAllAttributes(true);
            more_defaults = parser.parse(is, "UTF-8", false);
        }
        catch (Parser.ParseException ex) {
            // A bundled file that lacks required attributes is treated as fatal; thrown here, the
            // exception aborts construction of the singleton.
            throw new IllegalArgumentException("Bundled social_config.json is missing some attributes: " + ex.getMessage());
        }
        finally {
            Utils.safeClose(is);
        }
        // restore to default.
        parser.setRequireAllAttributes(false);
        mDefaultSocialConfigJson = more_defaults;
        return mDefaultSocialConfigJson;
    }

    /**
     * Serializes the current config to the private file. Failures are reported to analytics and
     * logged but never thrown, so callers cannot tell whether the write succeeded.
     */
    private void save() {
        long start = System.currentTimeMillis();
        ObjectOutputStream out = null;
        try {
            Log.debug(getClass(), "Saving: " + SOCIAL_CONFIG_FILENAME);
            FileOutputStream fos = AppContextProvider.getContext().openFileOutput(SOCIAL_CONFIG_FILENAME, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(mSocialConfigJson);
        } catch (Exception e) {
            AppAnalytics.getInstance().onHandledException(e);
            Log.error(getClass(), "Error saving " + SOCIAL_CONFIG_FILENAME + ": " + e.getLocalizedMessage());
        } finally {
            Utils.safeClose(out);
        }
        long loadTime = System.currentTimeMillis() - start;
        Log.debug(getClass(), "Save took: " + loadTime + "ms");

        // This call sits outside the try block, so TweetStore is refreshed even when the write
        // failed.
        TweetStore.getInstance().updateFromSocialConfig();
    }

    /**
     * Restores the config that save cached on an earlier run. On any read or class error the
     * exception is reported, and mSocialConfigJson keeps its prior value.
     */
    private void load(SocialConfigJson jsonConfig) {
        Context context = AppContextProvider.getContext();
        File file = new File(context.getFilesDir(), SOCIAL_CONFIG_FILENAME);
        if(file.exists()) {
            long start = System.currentTimeMillis();
            ObjectInputStream in = null;
            FileInputStream fis = null;
            try {
                Log.debug(getClass(), "Loading: " + SOCIAL_CONFIG_FILENAME);
                fis = context.openFileInput(SOCIAL_CONFIG_FILENAME);
                in = new ObjectInputStream(fis);
                SocialConfigJson cachedJsonConfig = (SocialConfigJson) in.readObject();
                mSocialConfigJson = cachedJsonConfig;
            } catch (Exception e) {
                AppAnalytics.getInstance().onHandledException(e);
                Log.error(getClass(), "Error loading " + SOCIAL_CONFIG_FILENAME + ": " + e.getLocalizedMessage());
            } finally {
                Utils.safeClose(in);
                Utils.safeClose(fis);
            }
            long loadTime = System.currentTimeMillis() - start;
            Log.debug(getClass(), "Load took: " + loadTime + "ms");
        }
    }
}
