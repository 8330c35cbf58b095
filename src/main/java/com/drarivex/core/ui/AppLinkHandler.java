/*
 * Turns an incoming link into an action. A latest-command link with an id and a known content type
 * starts an asynchronous news item request. Any other link with a command makes the callback open
 * a view. After that, an external-scheme link whose host names a buzzer command unlocks or
 * activates that buzzer. Buzzer activation waits for the bling list and tries to select a matching
 * bling locally. If none matches, it falls back to an unlock request and a second selection
 * attempt, and reports the outcome through onComplete.
 */
package com.drarivex.core.ui;

import android.net.Uri;
import android.text.TextUtils;

import com.drarivex.contentbase.engine.parsers.NewsItemParser;
import com.drarivex.contentbase.engine.requests.NewsItemRequest;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.game.talent.engine.types.TalentConfigJson;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.requests.ServerRequest;
import com.drarivex.shared.engine.requests.ServerRequestTask;

import java.util.List;

public class AppLinkHandler {

    /**
     * Read during class initialisation, so TalentConfig must already hold its game config when
     * this class is first used; the config-derived constants below keep the values from that
     * moment.
     */
    private static TalentConfigJson config = TalentConfig.getInstance().getGameConfigJson();


    public static final String SCHEME_EXTERNAL = config.applinkSchemeExternal;
    public static final String SCHEME_HTTP = config.applinkSchemeHttp;

    public static final String CMD_LATEST = config.applinkCommandLatest;
    public static final String CMD_PLAYALONG = config.applinkCommandPlayalong;
    public static final String CMD_CONTESTANT = config.applinkCommandContestant;
    public static final String CMD_UNLOCK_BUZZER = "unlockbuzzer";
    public static final String CMD_SET_ACTIVE_BUZZER = "setactivebuzzer";

    public static final String TYPE_ARTICLE = config.applinkTypeArticle;
    public static final String TYPE_GALLERY = config.applinkTypeGallery;
    public static final String TYPE_VIDEO = config.applinkTypeVideo;

    public static final String ID_SEPARATOR = config.applinkIdSeparator;
    public static final String LATEST_URL = config.applinkContent;

    private static final String UID_PARAM_EXT = "id";


    /**
     * openAppLinkView receives the parsed command; onComplete receives the matched bling, or null
     * when no bling matched the uid.
     */
    public interface AppLinkUpdateCompleted {
        void openAppLinkView(String applinkCommand);
        void onComplete(BlingJson bling);
    }



    public static void handleAppLink(Uri data,
                                     AppLinkUpdateCompleted callback,
                                     ServerRequest.ServerRequestListener<NewsItem> additionalRequestListener,
                                     final ServerRequestTask.ServerRequestTaskListener<NewsItem> listener) {
        Log.debug(AppLinkHandler.class, "#$# handleAppLink()");

        AppLink appLink = new AppLink(data);

        // A null command means AppLink recognised neither scheme, so nothing at all is done.
        if (appLink.getCommand() == null) {
            Log.debug(AppLinkHandler.class, "#$# handleAppLink() command is null!");
        } else {

            // When no detail URL can be built (unknown or missing type), the flow falls through
            // and opens the view instead.
            if (appLink.getCommand().equalsIgnoreCase( CMD_LATEST) &&
                    appLink.getId() != null) {

                String url = getAppropriateDetailUrl(appLink);
                Log.debug(AppLinkHandler.class, "#$# appropriate url == " + url);
                if (url != null) {
                    getNewsItemJson(url, listener, additionalRequestListener);
                    // Returning here skips openAppLinkView and the buzzer commands, so news item
                    // detail links never reach them.
                    return;
                }
            }

            // The callback must be non-null here, and the view is opened before any buzzer request
            // starts.
            callback.openAppLinkView(appLink.getCommand());

            //custom commands
            if (data.toString().startsWith(SCHEME_EXTERNAL)) {
                String cmd = data.getHost();
                if (cmd.equalsIgnoreCase(CMD_UNLOCK_BUZZER)) {
                    final String buzzer_uid = data.getQueryParameter(UID_PARAM_EXT);

                    unlockBuzzer(callback, buzzer_uid);
                }
                if (cmd.equalsIgnoreCase(CMD_SET_ACTIVE_BUZZER)) {
                    final String buzzer_uid = data.getQueryParameter(UID_PARAM_EXT);

                    activateBuzzer(callback, buzzer_uid);
                }
            }
        }
    }

    /**
     * Builds cmsDomain + cmsDetailPath + type + "/" + id, only for article, gallery or video
     * types; e.g. domain D, path P, type T and id 42 give "DPT/42". Any other or missing type
     * returns null.
     */
    private static String getAppropriateDetailUrl(AppLink appLink) {
        String url = null;
        String domainName = Config.getInstance().getConfigJson().cmsDomain;
        String detailPath = Config.getInstance().getConfigJson().cmsDetailPath;
        String appLinkType = appLink.getType();
        if (appLinkType != null) {
            if (appLinkType.equalsIgnoreCase(AppLinkHandler.TYPE_ARTICLE) ||
                    appLinkType.equalsIgnoreCase(AppLinkHandler.TYPE_GALLERY) ||
                    appLinkType.equalsIgnoreCase(AppLinkHandler.TYPE_VIDEO)) {

                Log.debug(AppLinkHandler.class, "#$# detail url == "+domainName+detailPath+appLinkType+"/"+appLink.getId());

                url = domainName+detailPath+appLinkType+"/"+appLink.getId();
            }
        }
        return url;
    }

    /**
     * The request carries additionalRequestListener and the default cache mode, while the task
     * reports to listener and runs the request in parallel.
     */
    private static void getNewsItemJson(String url,
                                        ServerRequestTask.ServerRequestTaskListener<NewsItem> listener,
            ServerRequest.ServerRequestListener<NewsItem> additionalRequestListener) {
        Log.debug(AppLinkHandler.class, "#$# getNewsItemJson()");
        NewsItemRequest req = new NewsItemRequest(url,
                Http.CacheMode.DEFAULT,
                new NewsItemParser(),
                additionalRequestListener);

        ServerRequestTask<NewsItem> task = new ServerRequestTask<>(listener);
        task.executeInParallel(req);
    }

    /**
     * Waits for the bling list via safeGetAllBlings before looking up the uid, then reports
     * exactly one onComplete to a non-null callback.
     */
    public static void activateBuzzer(final AppLinkUpdateCompleted callback, final String buzzer_uid) {
        //Prefer to grab cached blings list safely
        final TalentConfig.GetAllBlingsCallback blingsCallback = new TalentConfig.GetAllBlingsCallback() {
            @Override
            public void onBlingsLoaded(List<BlingJson> blings) {

                // The list passed in is not used; setBuzzerActive looks the uid up through
                // TalentConfig again.
                BlingJson rv = setBuzzerActive(buzzer_uid);
                // No local match: request an unlock, then try the selection once more when the
                // refreshed list arrives; the callback gets null if the uid still isn't found.
                if (rv == null) {
                    unlockBuzzer(new AppLinkUpdateCompleted() {
                        @Override
                        public void openAppLinkView(String applinkCommand) {
                            //noop
                        }

                        @Override
                        public void onComplete(BlingJson bling) {
                            BlingJson rv = setBuzzerActive(buzzer_uid);
                            if (callback != null)
                                callback.onComplete(rv);
                        }
                    }, buzzer_uid);
                } else {
                    if (callback != null)
                        callback.onComplete(rv);
                }
            }
        };

        TalentConfig.getInstance().safeGetAllBlings(blingsCallback);
    }

    /**
     * Requests the unlock URL for the uid and, when the bling list changes, passes the first bling
     * whose non-empty uid matches ignoring case, or null, to the callback. It does not select the
     * bling itself.
     */
    public static void unlockBuzzer(final AppLinkUpdateCompleted callback, final String buzzer_uid) {
        String url = TalentConfig.getInstance().getBuzzerUnlockUrl(buzzer_uid);

        TalentConfig.getInstance().requestBlingList(url,
                true,
                new TalentConfig.BlingListListener() {
                    @Override
                    public void onBlingListChange() {
                        BlingJson rv = null;

                        List<BlingJson> allBlings = TalentConfig.getInstance().getAllBlings();
                        for (BlingJson bling : allBlings) {
                            if (!TextUtils.isEmpty(bling.uid) &&
                                    bling.uid.equalsIgnoreCase( buzzer_uid)) {
                                rv = bling;
                                break;
                            }
                        }

                        if (callback != null) {
                            callback.onComplete(rv);
                        }
                    }
                });
    }

    /**
     * Saves a found bling as the selected one; when nothing is found, nothing is saved and null is
     * returned.
     */
    public static BlingJson setBuzzerActive(String buzzer_uid) {
        BlingJson rv = findBuzzerByUid(buzzer_uid);
        if (rv != null) {
            TalentConfig.getInstance().saveSelectedBling(rv,false);
        }
        return rv;
    }

    /**
     * Returns the first bling whose uid matches ignoring case, and returns null without searching
     * while TalentConfig reports that blings must still be requested.
     */
    public static BlingJson findBuzzerByUid(String buzzer_uid) {
        BlingJson found = null;

        if (!TalentConfig.getInstance().mustRequestBling()) {
            List<BlingJson> allBlings = TalentConfig.getInstance().getAllBlings();
            for (BlingJson bling : allBlings) {

                if (bling.uid != null &&
                        bling.uid.equalsIgnoreCase(buzzer_uid)) {
                    found = bling;
                    break;
                }
            }

        }

        return found;
    }
}
