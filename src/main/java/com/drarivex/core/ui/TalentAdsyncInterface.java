package com.drarivex.core.ui;

import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.ui.utils.JavaScriptApiInternalUri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles JavaScript API calls relating to Talent
 * gameplay or other features not specific to a chosen game engine.
 */
public class TalentAdsyncInterface implements PlayalongGameController.AdsyncInterface {
	/** the url scheme used for any call between the player API and the app */
	private static final String ADSYNC_SCHEME_INTERNAL = "talent://";
	/**
	 * The page sends this command name to ask whether a buzzer is unlocked. Matching is
	 * case-insensitive.
	 */
	private static final String CMD_IS_BUZZER_UNLOCKED = "buzzerunlocked";

	/**
	 * The value of this post data field is passed to the buzzer commands as the buzzer uid.
	 */
	private static final String PARAM_CALL_ID = "id";

	// FORMAT: apiResponse('$jsonString','$callId', '200')
	private static final String API_RESPONSE="javascript:apiResponse('%s','%s', '200')";
	private static final String BUZZER_ACTIVATE_RESPONSE = "{\"activated\":%s}";
	private static final String BUZZER_UNLOCKED_RESPONSE = "{\"unlocked\":%s}";

	private static final String JS_TRUE = "true";
	private static final String JS_FALSE = "false";

	/**
	 * Returns true if the url scheme can be handled by this implementation.
	 * @param url the url scheme that is to be handled.
	 * @return true if it can be handled, false if not.
	 */
	@Override
	public boolean canHandleAdsyncUrlScheme(String url) {
		// The scheme prefix is matched case-insensitively. The url must not be null.
		return url.toLowerCase().startsWith(ADSYNC_SCHEME_INTERNAL);
	}

	/**
	 * Handles the JavaScript API post data for the chosen engine.
	 * @param adsync (can be null) the adsync callback interface - you have to call the callback after parsing the post data and creating a response.
	 * @param url the url scheme that is being posted to.
	 * @param postData the post string.
	 */
	@Override
	public void handleAdsyncPostApiData(final PlayalongGameController.AdsyncCallbackInterface adsync,
	                                    final String url, final String postData) {

		// Urls outside the internal scheme are ignored, and no response is ever sent for them.
		if (url.toLowerCase().startsWith(ADSYNC_SCHEME_INTERNAL)) {
			try {
				final JavaScriptApiInternalUri uri = JavaScriptApiInternalUri.parse(url);
				// The post data must be a JSON object. A parse failure lands in the outer catch,
				// which logs it but never calls adsync, so the page gets no answer.
				final JSONObject pd = new JSONObject(postData);

				final TalentConfig config = TalentConfig.getInstance();

				// load the bling list first if it hasn't been requested yet
				if (config.mustRequestBling()) {
					// The command is held back until the bling list arrives. The listener then
					// runs it with the uri and post data captured from this request.
					config.requestBlingList(config.getBlingListUrl(GameUtils.getDrarivexUserId()), false, new TalentConfig.BlingListListener() {
						@Override
						public void onBlingListChange() {
							try {
								// A failure here is reported back to the page through
								// doErrorResponse, unlike a failure in the outer catch.
								handleJsApiBuzzerCommand(adsync, uri.getCmd(), uri.getUuid(), pd.getString(PARAM_CALL_ID));
							} catch ( Exception e ) {
								Log.error(getClass(), "postApiData(): " + e.getLocalizedMessage());
								AppAnalytics.getInstance().onHandledException(e);
								if (adsync != null)
									adsync.doErrorResponse("Failed to load the buzzer list.", uri.getUuid());
							}
						}
					});
				} else {
					handleJsApiBuzzerCommand(adsync, uri.getCmd(), uri.getUuid(), pd.getString(PARAM_CALL_ID));
				}
			} catch ( Exception e ) {
				Log.error(getClass(), "postApiData(): " + e.getLocalizedMessage());
				AppAnalytics.getInstance().onHandledException(e);
			}
		}
	}

	/**
	 * Only the uuid is escaped here, so the caller must pass an already escaped response. For
	 * example, "x" and "42" give javascript:apiResponse('x','42', '200').
	 */
	private String makeApiResponse(final String response, final String uuid) {
		return String.format(API_RESPONSE, response, ParamStringUtils.getEscapedString(uuid));
	}

	private String makeIsBuzzerUnlockedResponse(boolean unlocked) {
		return String.format(BUZZER_UNLOCKED_RESPONSE, unlocked ? JS_TRUE : JS_FALSE);
	}

	private String makeActivateBuzzerResponse(boolean activated) {
		return String.format(BUZZER_ACTIVATE_RESPONSE, activated ? JS_TRUE : JS_FALSE);
	}

	private void handleJsApiBuzzerCommand(final PlayalongGameController.AdsyncCallbackInterface adsync,
										  final String cmd, final String call_uuid, final String buzzer_uid) {

		// Each command is tested separately. A command matching none of them gets no response.
		if (cmd.equalsIgnoreCase("unlockbuzzer")) {
			TalentConfig.getInstance().requestBlingList(TalentConfig.getInstance().getBuzzerUnlockUrl(buzzer_uid), true, new TalentConfig.BlingListListener() {
				@Override
				public void onBlingListChange() {
					// respond with the full list of blings as a JSON array
					JSONArray jsonArray = new JSONArray();
					List<BlingJson> blingJsons = TalentConfig.getInstance().getAllBlings();
					for (BlingJson bling : blingJsons) {
						JSONObject jo = JsonParser.convertObjectToJsonObject(bling);
						jsonArray.put(jo);
					}

					// The whole array is escaped because it is embedded inside single quotes in
					// the javascript: url.
					final String jsonObjectEscaped = ParamStringUtils.getEscapedString(jsonArray.toString());

					final String resp = makeApiResponse(jsonObjectEscaped, call_uuid);
					if (adsync != null)
						adsync.setWebViewUrl(resp);
				}
			});
		}

			if (cmd.equalsIgnoreCase("setactivebuzzer")) {
				AppLinkHandler.activateBuzzer(new AppLinkHandler.AppLinkUpdateCompleted() {
					@Override
					public void onComplete(BlingJson targetApp) {
						// Activation counts as successful when the callback receives a non-null
						// bling, giving {"activated":true}.
						final String resp = makeApiResponse(ParamStringUtils.getEscapedString(makeActivateBuzzerResponse(targetApp != null)), call_uuid);
						if (adsync != null)
							adsync.setWebViewUrl(resp);

					}

					@Override
					public void openAppLinkView(String url) {
						// we don't handle showing the in-app layout in this class, we use the adsync interface.
					}
				}, buzzer_uid);
			}
			if (cmd.equalsIgnoreCase(CMD_IS_BUZZER_UNLOCKED)) {
				// This answer is synchronous: {"unlocked":true} when a buzzer with this uid is
				// found, otherwise {"unlocked":false}.
				final String resp = makeApiResponse(ParamStringUtils.getEscapedString(makeIsBuzzerUnlockedResponse(AppLinkHandler.findBuzzerByUid(buzzer_uid) != null)), call_uuid);
				if (adsync != null)
					adsync.setWebViewUrl(resp);
			}
	}
}
