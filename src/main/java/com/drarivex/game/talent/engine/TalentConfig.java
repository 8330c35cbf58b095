/*
 * Holds the talent game configuration as a lazily created singleton, along with the list of
 * selectable buzzer skins. The config starts from a bundled raw resource parsed by
 * getDefaultConfig and can be replaced by a server result through doHandleResult. Scalar fields of
 * the current config are mirrored to and from the "CONFIG" preferences by reflecting over
 * TalentConfigJson's public fields. The bling list is requested through BlingRequest, prefixed
 * with a built-in classic red buzzer, filtered, handed to BlingItemStateStore and announced to
 * listeners through a static Handler. The chosen bling is stored field by field, under one key set
 * or under a second set prefixed with "forced_".
 */
package com.drarivex.game.talent.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.talent.R;
import com.drarivex.game.talent.engine.parsers.DefaultTalentConfigParser;
import com.drarivex.game.talent.engine.parsers.TalentConfigParser;
import com.drarivex.game.talent.engine.requests.BlingRequest;
import com.drarivex.game.talent.engine.types.TalentConfigJson;
import com.drarivex.game.talent.playalong.bling.BlingItemStateStore;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ConfigBase;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.Parser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;
import com.drarivex.shared.engine.requests.ServerRequest;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TalentConfig extends ConfigBase {

	private static final boolean mDebugging = false;

    /**
	 * Interact with the game config singleton
	 * 
	 * @return TalentConfig
	 */
	public static TalentConfig getInstance() {
		// The holder class is initialised on first call, so the instance is created lazily and
		// class initialisation guarantees a single creation.
		return ConfigHolder.sInstance;
	}

	public static interface BlingListListener {
		public void onBlingListChange();
	}


	public static interface ConfigXFLoadedListener {
		public void onConfigXFLoaded();
	}
	
	/** Preference keys for the selected bling */
	private static String FORCED = "forced_";
	/**
	 * Each key is used bare for the normal selection and with FORCED in front for the forced one,
	 * e.g. "forced_bling_id".
	 */
	private static String BLING_ID = "bling_id";
	private static String BLING_NAME = "bling_name";
	private static String BLING_UID = "bling_uid";
	private static String BLING_BUZZER = "bling_buzzer";
	private static String BLING_CROSS = "bling_cross";
	private static String BLING_SFX = "bling_sfx";
	private static String BUZZER_SELECTED_TRACKER_URL = "buzzer_selected_tracker_url";
	private static String	BUZZER_CLICKED_TRACKER_URL = "buzzer_clicked_tracker_url";
	private static String MORE_INFO_URL = "more_info_url";

	/**
	 * Null until the first successful response; once set, its first entry is the classic red
	 * buzzer.
	 */
	private List<BlingJson> mBlingResult;
	
	/**
	 * the singleton instance
	 */
	private static TalentConfig sInstance = null;
	/**
	 * Created when this class is initialised, so it posts to the Looper of the thread that first
	 * loads the class.
	 */
	private static final Handler sHandler = new Handler();

	/**
	 * get instance holder
	 */
	private static class ConfigHolder {
		static final TalentConfig sInstance = new TalentConfig();
	}

	/**
	 * The default config is loaded from a bundled raw resource.
	 */
	private TalentConfigJson mDefaultGameConfigJson;
	private TalentConfigJson mGameConfigJson;
	/**
	 * Refreshed from whichever config is current when the default loads, when setDefaultConfig
	 * runs and when a server config arrives.
	 */
	private TalentConfigJson mDebugGameConfigJson;

	public TalentConfigJson getDebugGameConfigJson() {
		return mDebugGameConfigJson;
	}

	void setDebugGameConfigJson(TalentConfigJson mGameConfigJson) {
		this.mDebugGameConfigJson = TalentConfigJson.copy(mGameConfigJson);
	}

	TalentConfigJson getGameConfigJson(boolean canReturnDebug) {
		return mGameConfigJson;
	}

	public TalentConfigJson getGameConfigJson() {
		return getGameConfigJson(true);
	}

	/**
	 * The new object is persisted straight away, so saveToSharedPrefs reads its fields.
	 */
	void setGameConfigJson(TalentConfigJson mGameConfigJson) {
		this.mGameConfigJson = mGameConfigJson;
		saveToSharedPrefs();
	}

	/**
	 * Held weakly so the singleton does not keep the listener reachable; a collected listener is
	 * simply not notified.
	 */
	private WeakReference<ConfigXFLoadedListener> mConfigLoadedListener;

	public void setConfigLoadedListener(ConfigXFLoadedListener listener) {
		mConfigLoadedListener = new WeakReference<ConfigXFLoadedListener>(
				listener);
	}

	/**
	 * whether a config load has completed
	 */
	private static boolean initialLoaded = false;

	/**
	 * Runs whether the server result was good, null or unparsable. The listener is called later on
	 * sHandler, and if none is set or it was collected, only the flag changes.
	 */
	void setConfigLoaded() {
		initialLoaded = true;

		if (mConfigLoadedListener != null) {
			final ConfigXFLoadedListener listener = mConfigLoadedListener.get();
			if (listener != null) {

				sHandler.post(new Runnable() {
					public void run() {
						listener.onConfigXFLoaded();
					}
				});
			}
		}
	}

	public boolean initialLoaded() {
		return initialLoaded;
	}

	private BlingRequest mBlingRequest;
	private BlingRequest.BlingRequestHandler mBlingRequestHandler;

	public List<BlingJson> getAllBlings() {
		return mBlingResult;
	}

	public static interface GetAllBlingsCallback {
		public void onBlingsLoaded(List<BlingJson> blings);
	}

	/**
	 * Parses the resource on the first call only and caches the result. Because all attributes are
	 * required, a missing key fails here with IllegalArgumentException instead of leaving a field
	 * unset.
	 */
	public TalentConfigJson getDefaultConfig() {
		if (mDefaultGameConfigJson != null) {
			return mDefaultGameConfigJson;
		}

		InputStream is = AppContextProvider.getContext()
				.getResources().openRawResource(R.raw.gametalentconfig);
		DefaultTalentConfigParser parser = new DefaultTalentConfigParser(
				TalentConfigJson.class);
		TalentConfigJson defaultConfig;
		try {
			parser.setRequireAllAttributes(true);
			defaultConfig = parser.parse(is, "UTF-8", false /*json_array*/);
		} catch (Parser.ParseException e) {
			throw new IllegalArgumentException(
					"Bundled config.json is missing some attributes: "
							+ e.getMessage());
		} finally {
			Utils.safeClose(is);
		}
		parser.setRequireAllAttributes(false);

		setDebugGameConfigJson(mGameConfigJson);

		mDefaultGameConfigJson = defaultConfig;

		return mDefaultGameConfigJson;
	}

	/**
	 * Overwrite the default config from restored sharePred.
	 */
	@Override
	protected void restoreFromSharedPrefs() {
		// For each field, the current value goes with the field's name to get, and whatever get
		// returns is written back. A null field makes field.get(...).getClass() throw inside the
		// try, so that field is logged and left as it is.
		Field[] fields = TalentConfigJson.class.getFields();
		final int size = fields.length;
		for (int i = 0; i < size; i++) {
			Field field = fields[i];
			try {
				// arrays and maps are not restored
				if (!field.get(mGameConfigJson).getClass().isArray()
						&& !(field.get(mGameConfigJson) instanceof HashMap)) {
					Object value = get(field.getName(),
							field.get(mGameConfigJson));
					field.set(mGameConfigJson, value);
				}
			} catch (Exception e) {
				Log.error(getClass(),
						"unable to restore value: " + field.getName(), e);
			}
		}
	}

	@Override
	protected void saveToSharedPrefs() {
		SharedPreferences.Editor editor = getPreferences().edit();
		Field[] fields = TalentConfigJson.class.getFields();
		for (Field field : fields) {
			try {
				// arrays and maps are not saved
				if (!field.get(mGameConfigJson).getClass().isArray()
						&& !(field.get(mGameConfigJson) instanceof HashMap<?, ?>)) {
					set(field.getName(), field.get(mGameConfigJson), editor);
				}
			} catch (Exception e) {
				Log.error(getClass(),
						"unable to save value: " + field.getName(), e);
			}
		}
		// commit writes synchronously, so the values are stored by the time setGameConfigJson
		// returns.
		editor.commit();
	}

	@Override
	protected SharedPreferences getPreferences() {
		// Null when getContext returns null.
		return getContext() != null ? getContext().getSharedPreferences(
				"CONFIG", Context.MODE_PRIVATE) : null;
	}

	public String getBuzzerUnlockUrl(String buzzer_uid) {
		// Fills the configured template in order with the access point, the app uid and the buzzer
		// uid. With a template "%s/%s/%s" and values a, b and c, the result is "a/b/c".
		return String.format(mGameConfigJson.buzzerUnlockUserBlingUrl,
				SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint,
				SharedConfig.getInstance().getSharedConfigJson().appUid,
				buzzer_uid);
	}


	/**
	 * Same pattern as getBuzzerUnlockUrl, with the user id as the third argument.
	 */
	public String getBlingListUrl(String user_id) {
		return String.format(mGameConfigJson.buzzerGetUserBlingUrl,
				SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint,
				SharedConfig.getInstance().getSharedConfigJson().appUid,
				user_id);
	}

	/**
	 * True until a request starts, and again after one fails. A request that is still running counts
	 * as requested, so later callers get mBlingResult as it stands, possibly null.
	 */
	public boolean mustRequestBling() {
		return (mBlingRequest == null);
	}

	/**
	 * On the request path the callback runs later through sHandler, and exceptions from it are
	 * logged and reported. On the other path it runs at once on the caller's thread, with no
	 * catch.
	 */
	public void safeGetAllBlings(final GetAllBlingsCallback callback) {
		if (mustRequestBling()) {
			// request list first
			requestBlingList(
					getBlingListUrl(GameUtils.getDrarivexUserId()),
					false,
					new BlingListListener() {

						@Override
						public void onBlingListChange() {
							try {
								callback.onBlingsLoaded(mBlingResult);
							} catch (Exception e) {

								Log.error(getClass(),
										"safeGetAllBlings(): "
												+ e.getLocalizedMessage());
								AppAnalytics.getInstance().onHandledException(e);
							}
						}

					});
		} else {
			// already requested
			callback.onBlingsLoaded(mBlingResult);
		}
	}

	public void requestBlingList(String url, boolean isPost,
			final BlingListListener listener) {

		// Assigning this makes mustRequestBling false right away; only onError clears it again.
		mBlingRequest = new BlingRequest();
		mBlingRequestHandler = new BlingRequest.BlingRequestHandler() {
			@Override
			public void onRequestStarted(OAuthServerRequest<BlingJson[]> serverRequest) {
				// connection opened
			}

			/**
			 * Received bling list
			 * 
			 * @param serverRequest
			 * @param result
			 */
			@Override
			public void onResult(OAuthServerRequest<BlingJson[]> serverRequest,
					BlingJson[] result) {
				// A fresh list is built for every response, so the classic entry appears exactly
				// once.
				mBlingResult = new ArrayList<BlingJson>();
				
				// Adding classic red buzzer to the bling list.
				BlingJson red_buzzer = new BlingJson();
				// The name is read from the current config, so mGameConfigJson must already be set
				// when a result arrives.
				red_buzzer.id = AppContextProvider.getContext().getResources().getInteger(R.integer.bling_classic_id);
				red_buzzer.name = StringsConfig.getFinalString(TalentConfig.getInstance().getGameConfigJson().blingClassicRed);
				red_buzzer.enabled = true;
				mBlingResult.add(red_buzzer);
				
				// keep only entries with all buzzer assets present
				for (BlingJson entry : result) {
					// An entry with any of the four assets null or empty is dropped, e.g.
					// thumbnail "" with the other three set.
					if (entry.scalable_buzzer != null
							&& !entry.scalable_buzzer.isEmpty()
							&& entry.scalable_pressed != null
							&& !entry.scalable_pressed.isEmpty()
							&& entry.thumbnail != null
							&& !entry.thumbnail.isEmpty()
							&& entry.buzzer_sound != null
							&& !entry.buzzer_sound.isEmpty()) {
						mBlingResult.add(entry);
					}
				}

				// propagate result to item state store
				BlingItemStateStore.getInstance().blingsUpdated(mBlingResult);
				
				// classic bling is always marked as read
				BlingItemStateStore.getInstance().setRead(red_buzzer);

				// The listener is notified here, and also from onError while an earlier list is
				// held.
				if (listener != null)
					sHandler.post(new Runnable() {
						public void run() {
							listener.onBlingListChange();
						}
					});

			}

			@Override
			public void onRequestFinished(
					OAuthServerRequest<BlingJson[]> serverRequest,
					BlingJson[] result, boolean success) {

			}

			@Override
			public void onError(OAuthServerRequest<BlingJson[]> serverRequest,
					OAuthServerRequest.OAuthServerRequestListener.ErrorType type, final Exception exception) {
				Log.error(getClass(),
						"BlingRequestHandler.onError(): "
								+ exception.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(exception);
				// Clearing the request lets the next safeGetAllBlings call retry. The listener
				// fires only if an earlier list exists, so when the very first request fails, the
				// safeGetAllBlings callback is never called.
				mBlingRequest = null;
				if (listener != null && mBlingResult != null)
					sHandler.post(new Runnable() {
						public void run() {
							listener.onBlingListChange();
						}
					});
			}

			@Override
			public void onCancelled(
					OAuthServerRequest<BlingJson[]> serverRequest) {

			}
		};

		// Stays null unless isPost is true; in that case it holds one fixed pair.
		ArrayList<NameValuePair> postData = null;
		if (isPost) {
			postData = new ArrayList<NameValuePair>();
			// add request data here
			postData.add(new BasicNameValuePair("foo", "bar"));
		}
		mBlingRequest.requestBling(url, mBlingRequestHandler, postData);

	}

	/**
	 * Writes nine preferences. The forced flag picks the key set, so a forced choice and a normal
	 * one are kept side by side.
	 */
	public void saveSelectedBling(BlingJson bling, boolean forced) {
		
		String prefix = "";
		if (forced == true)
			prefix = FORCED;
		
		GameUtils.saveIntPref(prefix + BLING_ID, bling.id);
		GameUtils.saveStringPref(prefix + BLING_NAME, bling.name);
		GameUtils.saveStringPref(prefix + BLING_UID, bling.uid);
		GameUtils.saveStringPref(prefix + BLING_BUZZER, bling.scalable_buzzer);
		GameUtils.saveStringPref(prefix + BLING_CROSS, bling.scalable_pressed);
		GameUtils.saveStringPref(prefix + BLING_SFX, bling.buzzer_sound);
		GameUtils.saveStringPref(prefix + BUZZER_SELECTED_TRACKER_URL,
				bling.buzzer_selected_tracker_url);
		GameUtils.saveStringPref(prefix + BUZZER_CLICKED_TRACKER_URL,
				bling.buzzer_clicked_tracker_url);
		GameUtils.saveStringPref(prefix + MORE_INFO_URL,
				bling.more_info_url);
	}

	/**
	 * Keys that were never saved read back as id -1 and empty strings, so the result is never
	 * null; callers must check the id.
	 */
	public BlingJson loadSelectedBling(boolean forced) {
		BlingJson bling = new BlingJson();
		
		String prefix = "";
		if (forced == true)
			prefix = FORCED;
		
		bling.id = GameUtils.getIntPref(prefix + BLING_ID, -1 /*defValue*/);
		bling.name = GameUtils.getStringPref(prefix + BLING_NAME, "" /*defValue*/);
		bling.uid = GameUtils.getStringPref(prefix + BLING_UID, "" /*defValue*/);
		bling.scalable_buzzer = GameUtils.getStringPref(prefix + BLING_BUZZER, "" /*defValue*/);
		bling.scalable_pressed = GameUtils.getStringPref(prefix + BLING_CROSS, "" /*defValue*/);
		bling.buzzer_sound = GameUtils.getStringPref(prefix + BLING_SFX, "" /*defValue*/);
		bling.buzzer_selected_tracker_url = GameUtils.getStringPref(prefix + BUZZER_SELECTED_TRACKER_URL, "" /*defValue*/);
		bling.buzzer_clicked_tracker_url = GameUtils.getStringPref(prefix + BUZZER_CLICKED_TRACKER_URL, "" /*defValue*/);
		bling.more_info_url = GameUtils.getStringPref(prefix + MORE_INFO_URL, "" /*defValue*/);
		
		return bling;
	}

	@Override
	public void setDefaultConfig() {
		// After this, mGameConfigJson and the cached default are the same object, so field writes
		// from restoreFromSharedPrefs also change the cached default. Nothing is persisted here.
		mGameConfigJson = getDefaultConfig();
		setDebugGameConfigJson(mGameConfigJson);
	}

	private TalentConfig() {
		AppContextProvider.getContext();
	}

	/**
	 * handle the config received from server
	 */
	void doHandleResult(ServerRequest<TalentConfigJson> serverRequest,
			TalentConfigJson result) {

		// A null result leaves the current config untouched and is reported as a failed load, but
		// loading is still marked complete.
		if (result == null) {
			AppAnalytics.getInstance().configFileLoadFromServerFailed(
					new Exception("ConfigRequest returned null result"));
		} else {
			setGameConfigJson(result);
			setDebugGameConfigJson(result);
			AppAnalytics.getInstance().configFileLoadFromServerSucceeded();
		}
		setConfigLoaded();
	}
	
	/**
	 * On a parse failure the trace is printed and the load is still marked as done.
	 */
	public void doHandleResult(InputStream inputStream, final String encoding, boolean json_array) {
		try {
			final TalentConfigParser mJsonParser = new TalentConfigParser(TalentConfigJson.class);
			// A successful parse goes through the same path as a server result, so the config is
			// persisted and the debug copy refreshed.
			TalentConfigJson result = mJsonParser.parse(inputStream, encoding, false /*json_array*/);
			doHandleResult(null, result);
		} catch (Parser.ParseException e) {
			e.printStackTrace();
			setConfigLoaded();
		}
	}
}
