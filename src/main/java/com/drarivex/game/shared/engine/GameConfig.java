/*
 * Holds the game configuration as one shared instance. It keeps a GameConfigJson received from the
 * server or parsed from a stream, a default parsed from a bundled raw resource, and a debug copy.
 * Setting a new config writes its simple public fields to the CONFIG shared preferences by
 * reflection, and restoreFromSharedPrefs reads them back into the current object. Once a load
 * ends, whether or not it succeeded, initialLoaded becomes true and the registered listener, held
 * weakly, is called through a Handler.
 */
package com.drarivex.game.shared.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.game.shared.R;
import com.drarivex.game.shared.engine.parsers.DefaultGameConfigParser;
import com.drarivex.game.shared.engine.parsers.GameConfigParser;
import com.drarivex.game.shared.engine.types.GameConfigJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ConfigBase;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.HashMap;

public class GameConfig extends ConfigBase {
	/**
	 * Constant false, so getGameConfigJson never returns the debug copy.
	 */
	private static final boolean mDebugging = false;

	private static GameConfig sInstance = null;
	/**
	 * Built when the class is initialised, so listener callbacks run on the Looper of that thread.
	 */
	private static final Handler sHandler = new Handler();
	private GameConfigJson mGameConfigJson, mDefaultGameConfigJson, mDebugGameConfigJson;
	private static boolean initialLoaded = false;

	public interface GameConfigLoadedListener {
		void onGameConfigLoaded();
	}

	/**
	 * Held weakly so registering does not keep the listener alive; a collected listener is simply
	 * not called.
	 */
	private WeakReference<GameConfigLoadedListener> mGameConfigLoadedListener;

	private GameConfig() {
		super();
		AppContextProvider.getContext();
	}

	public static GameConfig getInstance() {
		return ConfigHolder.sInstance;
	}

	public GameConfigJson getDebugGameConfigJson() {
		return mDebugGameConfigJson;
	}

	void setDebugGameConfigJson(GameConfigJson mGameConfigJson) {
		this.mDebugGameConfigJson = GameConfigJson.copy(mGameConfigJson);
	}

	/**
	 *
	 * @param canReturnDebug - true to allow the debug version of GameConfigJson to be returned while debugging. False otherwise.
	 */
	GameConfigJson getGameConfigJson(boolean canReturnDebug) {
		// With mDebugging false, this always returns mGameConfigJson.
		return (mDebugging && canReturnDebug) ? mDebugGameConfigJson : mGameConfigJson;
	}

	public GameConfigJson getGameConfigJson() {
		return getGameConfigJson(true);
	}

	void setGameConfigJson(GameConfigJson mGameConfigJson) {
		this.mGameConfigJson = mGameConfigJson;
		saveToSharedPrefs();
	}

	public void setGameConfigLoadedListener(GameConfigLoadedListener listener) {
		mGameConfigLoadedListener = new WeakReference<GameConfigLoadedListener>(listener);
	}

	void setConfigLoaded() {
		initialLoaded = true;
		// Loading is marked done even when no listener is set; the callback is posted rather than
		// run inline.
		if (mGameConfigLoadedListener != null) {
			final GameConfigLoadedListener listener = mGameConfigLoadedListener.get();
			if (listener != null) {
				sHandler.post(new Runnable() {
					public void run() {
						listener.onGameConfigLoaded();
					}
				});
			}
		}
	}
	
	public boolean initialLoaded() {
		return initialLoaded;
	}

	public GameConfigJson getDefaultConfig() {
		// Parsed once and cached, so later calls return the same object.
		if (mDefaultGameConfigJson != null) {
			return mDefaultGameConfigJson;
		}
		// read bundled config.json file
		InputStream is = AppContextProvider.getContext().getResources().openRawResource(R.raw.gameconfig);
		DefaultGameConfigParser parser = new DefaultGameConfigParser(GameConfigJson.class);
		GameConfigJson result ;
		try {
			// The bundled file must contain every attribute; a missing one becomes an
			// IllegalArgumentException, and the flag is reset only after a successful parse.
			parser.setRequireAllAttributes(true);
			result = parser.parse(is, "UTF-8", false);
		} catch (Parser.ParseException e) {
			throw new IllegalArgumentException("Bundled config.json is missing some attributes: " + e.getMessage());
		} finally {
			Utils.safeClose(is);
		}
		parser.setRequireAllAttributes(false);
		setDebugGameConfigJson(mGameConfigJson);
		mDefaultGameConfigJson = result;
		return mDefaultGameConfigJson;
	}

	@Override
	protected void restoreFromSharedPrefs() {
		Field[] fields = GameConfigJson.class.getFields();
		for (Field field : fields) {
			try {
				// Arrays, HashMaps and the scoring-messages type have no preference form, so they
				// keep their current values.
				if (field.get(mGameConfigJson).getClass().isArray()
						|| field.get(mGameConfigJson) instanceof HashMap
						|| field.get(mGameConfigJson) instanceof GameConfigJson.ConfigPlayAlongScoringMessages) {
					// can't save/restore arrays from shared prefs- ignore
					continue;
				}
				// The current value is the fallback passed to get, so a key never saved leaves the
				// field unchanged; a null field value throws here and is logged.
				field.set(mGameConfigJson, get(field.getName(), field.get(mGameConfigJson)));
			} catch (Exception e) {
				Log.error(this.getClass(), "unable to restore value: " + field.getName(), e);
			}
		}
	}

	@Override
	protected void saveToSharedPrefs() {
		SharedPreferences.Editor edit = getPreferences().edit();
		Field[] fields = GameConfigJson.class.getFields();
		for (Field field : fields) {
			try {
				// Unlike restore, this does not skip the scoring-messages type.
				if (field.get(mGameConfigJson).getClass().isArray() || field.get(mGameConfigJson) instanceof HashMap) {
					// can't save/restore arrays from shared prefs- ignore
					continue;
				}
				set(field.getName(), field.get(mGameConfigJson), edit);
			} catch (Exception e) {
				Log.error(this.getClass(), "unable to save value: " + field.getName(), e);
			}
		}
		// commit writes synchronously on the calling thread.
		edit.commit();
	}

	@Override
	protected SharedPreferences getPreferences() {
		// Null when no context is available yet.
		return getContext() != null ? getContext().getSharedPreferences("CONFIG", Context.MODE_PRIVATE) : null;
	}

	@Override
	public void setDefaultConfig() {
		mGameConfigJson = getDefaultConfig();
		setDebugGameConfigJson(mGameConfigJson);
	}

	void doHandleResult(ServerRequest<GameConfigJson> req, GameConfigJson result) {
		// A null result keeps the current config; in both branches listeners are told that loading
		// finished.
		if ( result == null ) {
			AppAnalytics.getInstance().configFileLoadFromServerFailed(new Exception("ConfigRequest returned null result"));
		}
		else {
			setGameConfigJson(result);
			setDebugGameConfigJson(result);
			AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
		}

		setConfigLoaded();
	}

	public void doHandleResult(InputStream stream, String encoding, boolean json_array)
	{
		try {
			// Parses the stream as a server config and reuses the result path, with no request
			// object.
			GameConfigJson result = new GameConfigParser(GameConfigJson.class).parse(stream, encoding, false);
			doHandleResult(null, result);
		} catch (Parser.ParseException e) {
			// On a parse error the current config stays in place, but listeners are still told loading finished.
			e.printStackTrace();
			AppAnalytics.getInstance().configFileLoadFromServerFailed(e);
			setConfigLoaded();
		}
	}

	// Thread-safe singleton pattern
	private static class ConfigHolder {
		static final GameConfig sInstance = new GameConfig();
	}

}
