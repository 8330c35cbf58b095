/*
 * Holds the app config, loaded from the server or a bundled resource, plus a separately copied
 * debug variant. Reads pick the debug copy only when debugging is enabled. A successful load
 * stores the result, persists its plain fields to a private preferences file through reflection
 * and refreshes the debug copy. setConfigLoaded then overlays debug settings on the copy and
 * notifies the weakly held listener through a Handler. getDefaultConfig parses and caches the
 * bundled file and fails hard if it lacks attributes.
 */
package com.drarivex.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.DefaultSharedConfigParser;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.parsers.SharedConfigParser;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.types.SharedConfigJson;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Holds the shared config, loaded from the server or from the bundled sharedconfig resource.
 *
 */
public class SharedConfig extends ConfigBase {
	public static boolean mDebugging = false;

	public interface SharedConfigLoadedListener {
		public void onSharedConfigLoaded();

		public void onSharedConfigLoadFailed();
	}

	// debugging
	private static String DEFAULT_CONFIG_URL = "";
	private static String mDebugConfigUrl = DEFAULT_CONFIG_URL;
	private WeakReference<SharedConfigLoadedListener> mConfigLoadedListener;
	/**
	 * Created at class initialization, so posted callbacks run on the Looper of the thread that
	 * first loads this class.
	 */
	private static final Handler sHandler = new Handler();

	private static class SharedConfigHolder {
		static final SharedConfig sInstance = new SharedConfig();
	}

	public static SharedConfig getInstance() {
		return SharedConfigHolder.sInstance;
	}

	private SharedConfigJson mSharedConfigJson;
	private SharedConfigJson mDebugSharedConfigJson;
	private SharedConfigJson mDefaultSharedConfigJson;
	private static boolean initialLoaded = false;
	
	public SharedConfigJson getDebugSharedConfigJson() {
		return mDebugSharedConfigJson;
	}

	/**
	 * 
	 * @param sharedConfigJson is copied so the debug config isn't the same instance as the shared config
	 */
	void setDebugSharedConfigJson(SharedConfigJson sharedConfigJson) {
		this.mDebugSharedConfigJson = SharedConfigJson.copy(sharedConfigJson);
	}

	public SharedConfigJson getSharedConfigJson(boolean canReturnDebug) {
		// The debug copy is returned only when the caller allows it and debugging is on; otherwise
		// the live config.
		return canReturnDebug && DebugSettings.getInstance().getDebugging() ? mDebugSharedConfigJson : mSharedConfigJson;
	}

	public SharedConfigJson getSharedConfigJson() {
		return getSharedConfigJson(true);
	}
	
	void setSharedConfigJson(SharedConfigJson sharedConfigJson) {
		this.mSharedConfigJson = sharedConfigJson;
		saveToSharedPrefs();
	}

	/**
	 * Replaces the empty default config URL with the resource value when a context exists at first
	 * use.
	 */
	private SharedConfig() {
		final Context ctx = AppContextProvider.getContext();
		if (ctx != null) {
			DEFAULT_CONFIG_URL = ctx.getResources().getString(R.string.config_url);
			mDebugConfigUrl = DEFAULT_CONFIG_URL;
		}
	}

	public void setSharedConfigLoadedListener(SharedConfigLoadedListener listener) {
		mConfigLoadedListener = new WeakReference<SharedConfigLoadedListener>(listener);
	}

	void setConfigLoaded() {
		initialLoaded = true;
		mDebugging = DebugSettings.getInstance().getDebugging();
		// Overlays the debug settings on the debug copy; needs that copy to be non-null, so a
		// config must be set before this runs.
		SharedConfig.getInstance().getDebugSharedConfigJson()
				.setSlug(DebugSettings.getInstance().getSlug());
		SharedConfig.getInstance().getDebugSharedConfigJson()
				.setTECServiceID(DebugSettings.getInstance().getTECId());
		SharedConfig.getInstance().getDebugSharedConfigJson()
				.setTBServiceID(DebugSettings.getInstance().getTBId());
		SharedConfig.getInstance().getDebugSharedConfigJson()
				.setOverrideVoteVisible(DebugSettings.getInstance().getOverrideVoteVisible());
		SharedConfig.getInstance().getDebugSharedConfigJson()
				.setHostname(DebugSettings.getInstance().getHostname());


		if (mConfigLoadedListener != null) {
			final SharedConfigLoadedListener listener = mConfigLoadedListener.get();
			if (listener != null) {
				// The listener is read now but called later through the handler, so it receives
				// the callback even if its weak reference is cleared in between.
				sHandler.post(new Runnable() {
					public void run() {
						listener.onSharedConfigLoaded();
					}
				});
			}
		}
	}

	public boolean initialLoaded() {
		return initialLoaded;
	}
	
	/**
	 * Returns the bundled default config, parsed once and then cached.
	 *
	 * @return the bundled default config
	 */
	public SharedConfigJson getDefaultConfig() {
		if (mDefaultSharedConfigJson != null) {
			return mDefaultSharedConfigJson;
		}
		final InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.sharedconfig);
		final DefaultSharedConfigParser parser = new DefaultSharedConfigParser(SharedConfigJson.class);
		try {
			parser.setRequireAllAttributes(true);
			// Parsed with every attribute required, so an incomplete bundled file throws instead
			// of yielding partial defaults.
			mDefaultSharedConfigJson = parser.parse(is, "UTF-8", false);
		} catch (Parser.ParseException e) {
			throw new IllegalArgumentException("Bundled config.json is missing some attributes: " + e.getMessage());
		} finally {
			Utils.safeClose(is);
		}
		parser.setRequireAllAttributes(false);
		// Copies whatever mSharedConfigJson holds at this point; setDefaultConfig copies again
		// after assigning, so the debug copy ends up matching the defaults.
		setDebugSharedConfigJson(mSharedConfigJson);
		return mDefaultSharedConfigJson;
	}

	@Override
	protected void restoreFromSharedPrefs() {
		// Only public fields are visited; a null field value throws NullPointerException on
		// getClass(), which the catch logs before moving on.
		Field[] fields = SharedConfigJson.class.getFields();

		for (Field field : fields) {
			try {
				if(!field.get(mSharedConfigJson).getClass().isArray()
						&& !(field.get(mSharedConfigJson) instanceof HashMap)
						&& !(field.get(mSharedConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip)) {
					// Passes the field's current value with its name, and the returned value
					// overwrites the field.
					Object value = get(field.getName(), field.get(mSharedConfigJson));
					field.set(mSharedConfigJson, value);
				}
			} catch (Exception e) {
				Log.error(getClass(), "unable to restore value: " + field.getName(), e);
			}
		}
	}

	@Override
	protected void saveToSharedPrefs() {
		// All fields go into one editor, written once by apply() at the end, asynchronously.
		SharedPreferences.Editor editor = getPreferences().edit();
		Field[] fields = SharedConfigJson.class.getFields();

		for (Field field : fields) {
			try {
				if(!field.get(mSharedConfigJson).getClass().isArray()
						&& !(field.get(mSharedConfigJson) instanceof HashMap)
						&& !(field.get(mSharedConfigJson) instanceof SharedConfigJson.ConfigSponsorTooltip)) {
					set(field.getName(), field.get(mSharedConfigJson), editor);
				}
			} catch (Exception e) {
				Log.error(getClass(), "unable to save value: " + field.getName(), e);
			}
		}
		editor.apply();
	}

	@Override
	protected SharedPreferences getPreferences() {
		return getContext() != null ? getContext().getSharedPreferences("CONFIG" , Context.MODE_PRIVATE ): null;
	}

	@Override
	public void setDefaultConfig() {
		mSharedConfigJson = getDefaultConfig();
		setDebugSharedConfigJson(mSharedConfigJson);
	}

	void doHandleResult(ServerRequest<SharedConfigJson> serverRequest,SharedConfigJson result)
	        {
		// setConfigLoaded runs in both branches, so the listener gets onSharedConfigLoaded even
		// when the server returned nothing and the previous config stays.
		if (result == null) {
			AppAnalytics.getInstance().configFileLoadFromServerFailed( new Exception("ConfigRequest returned null result:" + serverRequest.getUrl() )) ;
		} else {
			setSharedConfigJson(result);
			// The debug config gets its own copy, so debug overrides never change the live config.
			setDebugSharedConfigJson(result);
			AppAnalytics.getInstance().configFileLoadFromServerSucceeded(); 
		}         
		setConfigLoaded();
	}

	public void doHandleResult(InputStream inputStream, String encoding,boolean json_array) {
		try {
			// A parse failure reports the exception and notifies onSharedConfigLoadFailed instead
			// of marking the config loaded.
			SharedConfigJson result = new SharedConfigParser(SharedConfigJson.class).parse(inputStream, encoding,false);
			doHandleResult(null, result);
		} catch (Parser.ParseException e) {
			AppAnalytics.getInstance().onHandledException(e);
			doHandleLoadFailed();
		}
	}

	public void doHandleLoadFailed() {
		if (mConfigLoadedListener != null) {
			final SharedConfigLoadedListener listener = mConfigLoadedListener.get();
			if (listener != null) {
				sHandler.post(new Runnable() {
					public void run() {
						listener.onSharedConfigLoadFailed();
					}
				});
			}
		}
	}
}
