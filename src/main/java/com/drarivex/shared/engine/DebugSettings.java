/*
 * Stores debug overrides, such as a host name, a slug, a debugging flag, a config url, two service
 * ids and a vote-visibility override, in one preferences file behind a single shared instance.
 * setContext must be called with a non-null context before any getter or setter, because they all
 * use the preferences it opens.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This is a data structure that contains persistent application parameters
 * for debugging.
 *
 */
public class DebugSettings {

    /**
     * Name of the preferences file opened by setContext; the other constants are keys inside that
     * file.
     */
    private static final String DEBUG_SETTINGS = "DEBUG_SETTINGS";
    private static final String DEBUG_PARAM_HOSTNAME = "DEBUG_PARAM_HOSTNAME";
    private static final String DEBUG_PARAM_SLUG = "DEBUG_PARAM_SLUG";
    private static final String DEBUG_PARAM_DEBUGGING = "DEBUG_PARAM_DEBUGGING";
    private static final String DEBUG_PARAM_CONFIG_URL = "DEBUG_PARAM_CONFIG_URL";
    private static final String DEBUG_PARAM_TEC_SERVICE_ID = "DEBUG_PARAM_TEC_SERVICE_ID";
    private static final String DEBUG_PARAM_TB_SERVICE_ID = "DEBUG_PARAM_TB_SERVICE_ID";
    private static final String DEBUG_PARAM_OVERRIDE_VOTEVISIBLE = "DEBUG_PARAM_OVERRIDE_VOTEVISIBLE";

    /**
     * Null until setContext gets a context; later calls reopen the same named file, so stored
     * values carry over.
     */
    private SharedPreferences mPrefs;

    private DebugSettings() {
    }

    /**
     * Get singleton instance of the DebugSettings class.
     * <p>
     *
     * @return The {@link DebugSettings} instance.
     */
    public static DebugSettings getInstance() {
        return DebugSettingsHolder.sInstance;
    }

    /**
     * Sets the context used to open the debug preferences. A null context is ignored.
     * <p>
     *
     * @param context The context to use.
     */
    public void setContext(Context context) {
        if (context != null) {
            mPrefs = context.getSharedPreferences(DebugSettings.DEBUG_SETTINGS, 0);
        }
    }

    public String getHostname() {
        // Stored strings default to an empty string, so an unset value reads as "" rather than
        // null.
        return mPrefs.getString(DEBUG_PARAM_HOSTNAME, "");
    }

    public void setHostname(String hostname) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEBUG_PARAM_HOSTNAME, hostname);
        // apply updates memory at once and writes to disk in the background, so an immediate get
        // already sees the new value.
        editor.apply();
    }

    public String getSlug() {
        return mPrefs.getString(DEBUG_PARAM_SLUG, "");
    }

    public void setSlug(String slug) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEBUG_PARAM_SLUG, slug);
        editor.apply();
    }

    public boolean getDebugging() {
        return mPrefs.getBoolean(DEBUG_PARAM_DEBUGGING, false);
    }

    public void setDebugging(boolean on) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(DEBUG_PARAM_DEBUGGING, on);
        editor.apply();
    }

    public void setConfigUrl(String url) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEBUG_PARAM_CONFIG_URL, url);
        editor.apply();
    }

    public String getConfigUrl(String dflt) {
        // The caller supplies the fallback, returned until setConfigUrl stores a value; storing
        // null removes the key, so the fallback applies again.
        return mPrefs.getString(DEBUG_PARAM_CONFIG_URL, dflt);
    }

    public String getTECId() {
        return mPrefs.getString(DEBUG_PARAM_TEC_SERVICE_ID, "");
    }

    public void setTECId(String id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEBUG_PARAM_TEC_SERVICE_ID, id);
        editor.apply();
    }

    public String getTBId() {
        return mPrefs.getString(DEBUG_PARAM_TB_SERVICE_ID, "");
    }

    public void setTBId(String id) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(DEBUG_PARAM_TB_SERVICE_ID, id);
        editor.apply();
    }

    public boolean getOverrideVoteVisible() {
        return mPrefs.getBoolean(DEBUG_PARAM_OVERRIDE_VOTEVISIBLE, false);
    }

    public void setOverrideVoteVisible(boolean on) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(DEBUG_PARAM_OVERRIDE_VOTEVISIBLE, on);
        editor.apply();
    }


    private static class DebugSettingsHolder {

        /**
         * The JVM runs this initializer once, on the first getInstance call, so the instance is
         * created lazily without explicit locking.
         */
        static final DebugSettings sInstance = new DebugSettings();
    }
}
