/*
 * Keeps the app's configurable text as StringsConfigJson objects in three roles: bundled defaults
 * parsed once from a raw resource, a live config, and a separate debug copy that getJson returns
 * while debugging is on. A server or stream result replaces the live config, saves its simple
 * fields to shared preferences, refreshes the debug copy and then marks loading done, which posts
 * a callback to the registered listener on the handler. Text lookups match a key against each
 * field's JsonParsableAttribute name and follow values containing "@string/" to another key, so
 * one entry can point at another. The single instance comes from a lazily built holder.
 */
package com.drarivex.shared.engine;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.DefaultStringsConfigParser;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.StringsConfigParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.StringsConfigJson;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

/**************************************
 * This class parses, and presents the
 * configurable Strings of the application.
 *
 **************************************/
public class StringsConfig extends ConfigBase {

    /**
     * Only setConfigLoaded sets this, and nothing here resets it, so it stays true after the first
     * load attempt, even a failed one.
     */
    private static boolean initialLoaded = false;

    /**
     * Copy of DebugSettings' debugging flag taken at each setConfigLoaded call; it does not follow
     * later changes to that flag.
     */
    public static boolean mDebugging = false;

    /**
     * Notified once the StringsConfig has been loaded
     */
    public interface StringsConfigLoadedListener {
        public void onStringsConfigLoaded();
    }

    /**
     * Held weakly so the listener can be collected. It is not cleared after firing, so each load
     * attempt notifies it again.
     */
    private WeakReference<StringsConfigLoadedListener> mConfigLoadedListener;

    private StringsConfigJson mDefaultStringsConfigJson;
    private StringsConfigJson mDebugStringsConfigJson;
    private StringsConfigJson mStringsConfigJson;

    /**
     * The constructor replaces this with the config_url resource when a context is available;
     * otherwise it stays empty.
     */
    private static String DEFAULT_CONFIG_URL = "";
    private static String mDebugConfigUrl = DEFAULT_CONFIG_URL;
    /**
     * Created during class initialization, so it is bound to the looper of the thread that first
     * initializes this class, and listener callbacks run on that thread.
     */
    private static final Handler sHandler = new Handler();

    /** String configuration - updatable from remote url. The default
     * configuration url is read from the resources.
     **/
    private StringsConfig() {
        Context context = AppContextProvider.getContext();
        if (context != null) {
            DEFAULT_CONFIG_URL = context.getResources().getString(R.string.config_url);
            mDebugConfigUrl = DEFAULT_CONFIG_URL;
        }
    }

    public static StringsConfig getInstance() {
        return StringsConfigHolder.sInstance;
    }

    public StringsConfigJson getDebugStringsConfigJson() {
        return mDebugStringsConfigJson;
    }

    /**
     * Stores what StringsConfigJson.copy returns, not the argument itself.
     */
    void setDebugStringsConfigJson(StringsConfigJson jsonConfig){
        mDebugStringsConfigJson = StringsConfigJson.copy(jsonConfig);
    }

    /**
     * Returns the debug copy when allowDebugging is set and DebugSettings reports debugging,
     * otherwise the live config.
     * Either may still be null before a config has been set.
     */
    public StringsConfigJson getJson(boolean allowDebugging) {
        return allowDebugging && DebugSettings.getInstance().getDebugging() ? mDebugStringsConfigJson : mStringsConfigJson;
    }

    public StringsConfigJson getJson() {
        return getJson(true);
    }

    void setStringsConfigJson(StringsConfigJson jsonConfig) {
        mStringsConfigJson = jsonConfig;
        saveToSharedPrefs();
    }

    public void setStringsConfigLoadedListener(StringsConfigLoadedListener configLoadedListener) {
        mConfigLoadedListener = new WeakReference<StringsConfigLoadedListener>(configLoadedListener);
    }

    /**
     * Called after both successful and failed loads. The callback is posted to the handler rather
     * than run inside this call.
     */
    void setConfigLoaded() {
        initialLoaded = true;
        mDebugging = DebugSettings.getInstance().getDebugging();

        if (mConfigLoadedListener != null) {
            final StringsConfigLoadedListener listener = mConfigLoadedListener.get();

            if (listener != null) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStringsConfigLoaded();
                    }
                });
            }
        }
    }

    public boolean initialLoaded() {
        return initialLoaded;
    }

    /**
     * Parses the bundled defaults once and caches them. On that first call it also refreshes the
     * debug copy from the current live config, not from the defaults just read.
     */
    public StringsConfigJson getDefaultConfig() {
        if (mDefaultStringsConfigJson != null) return mDefaultStringsConfigJson;

        InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.stringsconfig);
        DefaultStringsConfigParser parser = new DefaultStringsConfigParser(StringsConfigJson.class);
        StringsConfigJson more_defaults;

        try {
            // This will require that the default strings config contain all required items.
            parser.setRequireAllAttributes(true);
            more_defaults = parser.parse(is, "UTF-8", false);
        }
        catch (Parser.ParseException ex) {
            throw new IllegalArgumentException("Bundled strings.json is missing some attributes: " + ex.getMessage());
        }
        finally {
            Utils.safeClose(is);
        }
        // restore to default.
        parser.setRequireAllAttributes(false);
        setDebugStringsConfigJson(mStringsConfigJson);
        mDefaultStringsConfigJson = more_defaults;
        return mDefaultStringsConfigJson;
    }

    /**
     * For each public field of the live config whose value is neither an array nor a HashMap,
     * passes the field name and current value to ConfigBase's get and writes the result back. A
     * null field value, or a null live config, throws inside the try and is only logged, so that
     * field keeps its value.
     */
    @Override
    protected void restoreFromSharedPrefs(){
        Field field_array[] = StringsConfigJson.class.getFields();
        for (Field field : field_array){
            try {
                if (!field.get(mStringsConfigJson).getClass().isArray() && !(field.get(mStringsConfigJson) instanceof HashMap)){
                    @SuppressWarnings("unchecked")
                    Object value = get(field.getName(), field.get(mStringsConfigJson));
                    field.set(mStringsConfigJson, value);
                }
            }
            catch (Exception e){
                Log.error(getClass(), "unable to restore value: " + field.getName(), e);
            }
        }
    }

    /**
     * Mirrors restoreFromSharedPrefs: the same fields, keyed by field name, go through one editor.
     * The editor is committed once with apply, which writes asynchronously.
     */
    @Override
    protected void saveToSharedPrefs(){
        SharedPreferences.Editor editor = getPreferences().edit();
        Field field_array[] = StringsConfigJson.class.getFields();
        for (Field field : field_array){
            try {
                if (!field.get(mStringsConfigJson).getClass().isArray() && !(field.get(mStringsConfigJson) instanceof HashMap)){
                    @SuppressWarnings("unchecked")
                    Object value = field.get(mStringsConfigJson);
                    set(field.getName(), value, editor);
                }
            }
            catch (Exception ex){
                Log.error(getClass(), "unable to save value: " + field.getName(), ex);
            }
        }
        editor.apply();
    }

    @Override
    protected SharedPreferences getPreferences() {
        // Returns null when ConfigBase has no context, and saveToSharedPrefs calls edit() on the
        // result, so a context must exist before saving.
        return getContext() != null ? getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE) : null;
    }

    @Override
    public void setDefaultConfig() {
        mStringsConfigJson = getDefaultConfig();
        setDebugStringsConfigJson(mStringsConfigJson);
    }

    /**************************
     * doHandleResult takes what is returned from the ServerRequest attempt to get
     * the strings.json, and handles it.
     **************************/
    void doHandleResult(ServerRequest<StringsConfigJson> serverRequest, StringsConfigJson result) {
        // A null result means the request failed; the current config is kept and only the failure
        // is reported.
        if (result == null) {
            AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result:" + serverRequest.getUrl()));
        } else {
            // setStringsConfigJson also saves to shared preferences, so a good result is persisted
            // before the debug copy is refreshed.
            setStringsConfigJson(result);
            setDebugStringsConfigJson(result);
            AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
        }
        setConfigLoaded();
    }

    /**
     * Parse errors are reported and the current config stays, but the listener is still notified.
     */
    public void doHandleResult(InputStream inputStream, String encoding, boolean json_array) {
        try {
            StringsConfigParser parser = new StringsConfigParser(StringsConfigJson.class);
            StringsConfigJson json = parser.parse(inputStream, encoding, false);
            // A stream has no ServerRequest, so null is passed, and the parsed result then follows
            // the same path as a server response.
            doHandleResult(null, json);
        } catch (Parser.ParseException e) {
            AppAnalytics.getInstance().onHandledException(e);
            setConfigLoaded();
        }
    }

    /**
     * Access the annotation off the field
     */
    private static <A extends Annotation> A getAnnotation(Class<A> annotationClass, Field field) {
        for (Annotation a : field.getAnnotations()) {
            if (annotationClass.isInstance(a)) {
                return annotationClass.cast(a);
            }
        }
        return null;
    }

    /** get String using key_name **/
    public String getStringForKeyName(String key_name) {
        // Scans the live config's public fields for the one whose JsonParsableAttribute name
        // equals key_name, ignoring case, so "App_Title" matches an annotation named "app_title".
        // Returns "" when nothing matches or the matching field does not hold a String.
        Field[] field_array = mStringsConfigJson.getClass().getFields();
        String ret_s = "";
        // look through fields for the annotation
        for (Field f : field_array) {
            f.setAccessible(true);
            JsonParser.JsonParsableAttribute ann = getAnnotation(JsonParser.JsonParsableAttribute.class, f);
            // The loop stops at the first match, so when two annotation names differ only in case,
            // the field that getFields lists first wins.
            if (ann.name().equalsIgnoreCase(key_name)) {
                // this is the one we want
                try {
                    if (f.get(mStringsConfigJson) instanceof String) {
                        ret_s = (String) f.get(mStringsConfigJson);
                        // get the underlying item if this refers to another string
                        if (isStringIndirection(ret_s)) {
                            // getFinalString calls back into this method, so a chain such as a ->
                            // "@string/b" -> "@string/c" resolves to the value of c.
                            ret_s = getFinalString(ret_s);
                        }
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                break;
            }
        }

        return ret_s; // return the string.
    }



    public static boolean isStringIndirection(String s) {
        return s != null && s.contains("@string/");
    }



    /** get the String with indirection **/
    public static String getFinalString(String str) {
        // The key is everything after the first '/', so "@string/app_name" looks up "app_name".
        // Text without "@string/", including null, comes back unchanged.
        if (!isStringIndirection(str)) {
            // this isn't what we need, so return what we were given
            return str;
        }
        // get the string that is the keyname
        String str_key = str.substring(str.indexOf("/") + 1);
        StringsConfig sc = StringsConfig.getInstance();
        String final_string = sc.getStringForKeyName(str_key);
        return final_string;
    }


    /** get the actual string by key. Resolving any indirection. */
    public static String getStringByKey(String key_name) {
        // A looked-up value that still contains "@string/" is resolved once more here.
        StringsConfig sc = StringsConfig.getInstance();
        String initial_string = sc.getStringForKeyName(key_name);
        return getFinalString(initial_string);
    }

    /** set TextView TEXT, resolving any string indirection **/
    public static void setTextViewText(TextView tv, String key_name) {
        // key_name is used as the text itself: plain text is shown unchanged, and only values
        // containing "@string/" are looked up. A null view or null key leaves the view untouched.
        if (tv != null && key_name != null) {
            String final_string = getFinalString(key_name);
            tv.setText(final_string);
        }
    }

    /** set TextView TEXT, resolving any string indirection, get TextView from view **/
    public static void setTextViewText(View view, int textview_resid, String key_name) {
        if (view != null) {
            // An id not found in the view gives a null TextView, which the overload above ignores.
            TextView tv = (TextView) view.findViewById(textview_resid);
            setTextViewText(tv, key_name);
        }
    }

    /** set TextView TEXT, resolving any string indirection, get TextView from dialog **/
    public static void setTextViewText(Dialog dia, int textview_resid, String key_name) {
        if (dia != null) {
            TextView tv = (TextView) dia.findViewById(textview_resid);
            setTextViewText(tv, key_name);
        }
    }

    private static class StringsConfigHolder {
        /**
         * Built on the first getInstance call, when the JVM initializes this holder class.
         */
        static final StringsConfig sInstance = new StringsConfig();

    }
}
