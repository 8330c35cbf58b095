/*
 * Turns app actions such as screen views, buzzer steps, video and ad failures, social logins and
 * voting choices into named analytics events. It passes them to the inherited AnalyticsWrapper
 * methods onLogEvent, onStartTimedEvent, onEndTimedEvent and onError. Callers reach it through one
 * lazily created shared instance. Many methods build a small string map with buildParams, put
 * further entries into it, and pass it with a fixed event name. Each timed-event pair builds the
 * same name in its start and end method. Numbers and booleans go into maps as their decimal or
 * true/false text.
 */
package com.drarivex.shared.engine.analytics;

import com.drarivex.shared.engine.Utils;

import java.util.HashMap;
import java.util.Map;

public class AppAnalytics extends AnalyticsWrapper {

    private static AppAnalytics mInstance = null;
    /**
     * Creates the instance on the first call and returns that same object on every later call;
     * nothing resets it.
     */
    public static AppAnalytics getInstance() {
        if (mInstance == null) {
            mInstance = new AppAnalytics();
        }
        return mInstance;
    }

    /**
     * Adds no generic entries: a null map becomes a new empty HashMap and any other map is
     * returned unchanged, so this override never returns null.
     */
    @Override
    protected Map<String,String> addGenericParams(Map<String,String> parameters) {
        if (parameters == null) {
            parameters = new HashMap<String, String>();
        }
        return parameters;
    }

    /**
     * Wraps item_name under the key ScreenName; a null name gives an empty map, and the screen
     * event is still passed on without that entry.
     */
    private Map<String, String> buildScreenParams(String item_name) {
        return buildParams("ScreenName", item_name);
    }

    /**
     * Returns a new mutable HashMap holding the pair only when key and value are both non-null,
     * and an empty map otherwise; e.g. buildParams("ID", "42") gives {ID=42} while
     * buildParams("url", null) gives {}. Callers then put more entries into the returned map
     * without null checks, so a null title, name or url is stored as a null value.
     */
    public Map<String,String> buildParams(String key, String value) {
        Map<String,String> table = new HashMap<String, String>(1);
        if (key != null && value != null) {
            table.put(key, value);
        }
        return table;
    }

    /**
     * Both methods append :viewOnScreen to the view name, so startViewOnScreen("Home") and
     * endViewOnScreen("Home") use the same timed event name Home:viewOnScreen; a null name becomes
     * null:viewOnScreen by string concatenation.
     */
    public void startViewOnScreen(String view_name) { onStartTimedEvent(view_name + ":viewOnScreen"); }
    public void endViewOnScreen(String view_name) { onEndTimedEvent(view_name + ":viewOnScreen"); }

    /**
     * Steps of the buzzer flow that onBuzzerEvent maps to fixed event names.
     */
    public enum BuzzerEvent {
        CHANGING_BUZZER,
        BLING_LOADED,
        BUZZED,
        BLING_PRESSED,
        EXPLODED
    }

    /**
     * The uid goes in first through buildParams and is left out when null, while name is always
     * put, even when null.
     */
    public void onBuzzerEvent(BuzzerEvent event, String buzzer_name, String buzzer_uid) {
        Map<String,String> params = buildParams("uid", buzzer_uid);
        params.put("name", buzzer_name);
        // Every constant has a case, so the Unspecified default is replaced for any non-null
        // event; a null event makes the switch throw NullPointerException before anything is
        // logged.
        String evt_name = "Buzzer: Unspecified";
        switch (event) {
            case CHANGING_BUZZER: evt_name = "Buzzer: Changing buzzer"; break;
            case BLING_LOADED:    evt_name = "Buzzer: Bling loaded"; break;
            case BUZZED:          evt_name = "Buzzer: Buzzed"; break;
            case BLING_PRESSED:   evt_name = "Buzzer: Bling pressed"; break;
            case EXPLODED:        evt_name = "Buzzer: Exploded"; break;
        }
        onLogEvent(evt_name, params);
    }

    public void onScreenStart(String item_name) {
        onLogEvent("ScreenStart", buildScreenParams(item_name));
    }

    public void onScreenEnd(String item_name) {
        onLogEvent("ScreenEnd", buildScreenParams(item_name));
    }

    public void onSponsorSplashScreenShown() { onLogEvent("Sponsor splash screen shown"); }

    public void beginApplicationDidBecomeActive() {
        onStartTimedEvent("App:applicationDidBecomeActive");
    }

    public void endApplicationDidBecomeActive() {
        onEndTimedEvent("App:applicationDidBecomeActive");
    }

    /**
     * galleryViewed, newsArticleViewed, galleryImageViewed and videoDetailViewed share one shape:
     * the id becomes decimal text under ID and the title goes under title, e.g. (7, "Cats") gives
     * {ID=7, title=Cats}. Long.toString never returns null, so ID is always present.
     */
    public void galleryViewed(long gallery_id, String gallery_title) {
        Map<String,String> params = buildParams("ID", Long.toString(gallery_id));
        params.put("title", gallery_title);
        onLogEvent("Gallery Viewed", params);
    }

    public void logCMSFilterChange(String cat_name) {
        onLogEvent("CMS Filter Changed", buildParams("Category", cat_name));
    }

    public void newsArticleViewed(long article_id, String article_title) {
        Map<String,String> params = buildParams("ID", Long.toString(article_id));
        params.put("title", article_title);
        onLogEvent("News Article Viewed", params);
    }

    public void galleryImageViewed(long gallery_id, String gallery_title) {
        Map<String,String> params = buildParams("ID", Long.toString(gallery_id));
        params.put("title", gallery_title);
        onLogEvent("Gallery Image Viewed", params);
    }

    public void videoDetailViewed(long video_id, String video_title) {
        Map<String,String> params = buildParams("ID", Long.toString(video_id));
        params.put("title", video_title);
        onLogEvent("Video Detail Viewed", params);
    }

    /**
     * Same shape as the viewed events, but the second value goes under filter and the event name
     * is Video Viewed.
     */
    public void videoViewedByFilter(long video_id, String video_filter) {
        Map<String,String> params = buildParams("ID", Long.toString(video_id));
        params.put("filter", video_filter);
        onLogEvent("Video Viewed", params);
    }

    public void goodItemForMainVideo() { onLogEvent("Good item for main video"); }

    public void mainVideoImpression(String url) {
        onLogEvent("Video:Impression - user started watching main video", buildParams("url", url));
    }

    public void sendTrackingTaskFailed(String error, String domain) {
        Map<String,String> params = buildParams("error", error);
        params.put("domain", domain);
        onLogEvent("sendTrackingTaskFailed", params);
    }

    public void advertVideoImpression() { onLogEvent("Video:Impression - user started watching new ad"); }

    /**
     * The status code is stored as decimal text under statusCode, alongside the request url.
     */
    public void advertRequestAdSlotHttpException(int status_code, String url) {
        Map<String,String> params = buildParams("statusCode", Integer.toString(status_code));
        params.put("url", url);
        onLogEvent("Video:advertRequestAdSlotHttpException", params);
    }

    public void advertRequestAdSlotException(String exception, String url) {
        Map<String,String> params = buildParams("error", exception);
        params.put("url", url);
        onLogEvent("Video:advertRequestAdSlotException", params);
    }

    public void advertVastParseFailed(String error) {
        Map<String,String> params = buildParams("error", error);
        onLogEvent("Video:advertVastParseFailed", params);
    }

    public void advertMalformedTrackingUrl(String error, String url) {
        Map<String,String> params = buildParams("error", error);
        params.put("url", url);
        onLogEvent("Video:advertMalformedTrackingUrl", params);
    }

    public void mainVideoCmsLoadFailed(String cms_url) {
        onLogEvent("Main video CMS load failed", buildParams("CMSURL", cms_url));
    }

    public void startVideoViewOnScreen() { onStartTimedEvent("Video:viewOnScreen"); }
    public void endVideoViewOnScreen() { onEndTimedEvent("Video:viewOnScreen"); }

    public void videoMainVideoFailed() { onLogEvent("Video:mainVideoFailed"); }

    /**
     * hasNetwork holds the result of Utils.hasInternet at the time of the error as true or false
     * text; what and extra are stored as decimal text exactly as received.
     */
    public void videoPlaybackError(int what, int extra) {
        Map<String,String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
        params.put("what", Integer.toString(what));
        params.put("extra", Integer.toString(extra));
        onLogEvent("VideoPlaybackError", params);
    }

    /**
     * Same hasNetwork entry as videoPlaybackError, with the single error code stored under what.
     */
    public void youTubeInitializationFailure(int error_code) {
        Map<String,String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
        params.put("what", Integer.toString(error_code));
        onLogEvent("YouTubeInitializationFailure", params);
    }

    public void youTubePlaybackError(int error_code) {
        Map<String,String> params = buildParams("hasNetwork", Boolean.toString(Utils.hasInternet()));
        params.put("what", Integer.toString(error_code));
        onLogEvent("YouTubePlaybackError", params);
    }

    // type: 0 = article, 1 = video, 2 = gallery
    public void shareCmsItemNoUrlStarted(int type) {
        String evt_name = null;
        // Any type other than 0, 1 or 2 leaves evt_name null, so nothing is logged; type 5, for
        // example, is dropped.
        switch (type) {
            case 0: evt_name = "News Article:shareArticleNoURLStarted"; break;
            case 1: evt_name = "Video:shareVideoNoURLStarted"; break;
            case 2: evt_name = "Gallery:shareGalleryNoURLStarted"; break;
        }
        if (evt_name != null) {
            onLogEvent(evt_name);
        }
    }

    /**
     * Uses the same type codes as shareCmsItemNoUrlStarted; for a valid type it sends the id, url
     * and title, and for an unknown type it builds no map and logs nothing.
     */
    public void shareCmsItemUrlStarted(long item_id, int type, String item_title, String item_url) {
        String evt_name = null;
        switch (type) {
            case 0: evt_name = "News Article:shareArticleURLStarted"; break;
            case 1: evt_name = "Video:shareVideoURLStarted"; break;
            case 2: evt_name = "Gallery:shareGalleryURLStarted"; break;
        }
        if (evt_name != null) {
            Map<String,String> params = buildParams("ID", Long.toString(item_id));
            params.put("URL", item_url);
            params.put("title", item_title);
            onLogEvent(evt_name, params);
        }
    }

    public void configFileLoadFromServerSucceeded() { onLogEvent("Config: file load from server succeeded"); }

    /**
     * e must not be null, because its toString supplies the error text: the exception class name,
     * followed by its message when there is one.
     */
    public void configFileLoadFromServerFailed(Exception e) {
        onLogEvent("Config: file load from server failed", buildParams("error", e.toString()));
    }

    public void interactionSeenEventStateChange() { onLogEvent("Interaction seen event state change"); }

    /**
     * Unlike the other methods, this one goes through onError rather than onLogEvent; the three
     * codes are stored as decimal text, and a null type or message is stored as a null value.
     */
    public void facebookAuthenticationError(int http_error, int fb_error, int fb_sub_error, String fb_error_type, String fb_error_msg) {
        Map<String,String> params = buildParams("httpResponseErrorCode", Integer.toString(http_error));
        params.put("facebookErrorCode", Integer.toString(fb_error));
        params.put("facebookSubErrorCode", Integer.toString(fb_sub_error));
        params.put("errorType", fb_error_type);
        params.put("errorMessage", fb_error_msg);
        onError("facebookAuthenticationError", params);
    }

    public void facebookAuthenticationFailed() { onLogEvent("FB Authentication Failed"); }
    public void facebookConnectPressed() { onLogEvent("FB Connect Pressed"); }
    public void facebookCancelPressed() { onLogEvent("FB Cancel Pressed"); }
    public void facebookAuthenticationSuccess() { onLogEvent("FB Authentication Success"); }
    public void facebookRequestFailed() { onLogEvent("FB request failed"); }
    public void facebookLogoutMenuPressed() { onLogEvent("FB Logout Menu Pressed"); }

    public void gameTappedTwitterLogin() { onLogEvent("Playalong View:Tapped twitter login"); }
    public void twitterLogoutMenuPressed() { onLogEvent("Twitter Logout Menu Pressed"); }

    public void socialViewTwitterDidLogin() { onLogEvent("Social View:Twitter did login"); }

    public void socialViewTwitterDidNotLogin(int err_code) {
        // ""+err_code gives the same decimal text as Integer.toString, e.g. -1 gives "-1".
        Map<String,String> params = buildParams("code", ""+err_code);
        onLogEvent("Social View:Twitter did not login - error", params);
    }

    public void socialViewTwitterFailedToGetRequestToken(int err_code) {
        Map<String,String> params = buildParams("code", ""+err_code);
        onLogEvent("Social View:Twitter fetch request token failed - error", params);
    }

    /**
     * Overload without a code, logged under a different event name from the one that carries a
     * code.
     */
    public void socialViewTwitterDidNotLogin() { onLogEvent("Social View:Twitter did not login"); }

    public void twitterError(int err_code) {
        Map<String,String> params = buildParams("code", Integer.toString(err_code));
        onLogEvent("Twitter error", params);
    }

    public void startSocialView() { onStartTimedEvent("Social View:viewDidAppear"); }
    public void endSocialView() { onEndTimedEvent("Social View:viewDidAppear"); }
    public void socialViewTappedTwitterLogin() { onLogEvent("Social View:Tapped twitter login"); }
    public void socialViewTweetProfileFromListView() { onLogEvent("Social View:tweet profile from list view"); }
    public void socialViewTweetFromSocialView() { onLogEvent("Social View:Tweet from social view"); }
    public void socialViewRetweet() { onLogEvent("Social View:Retweet"); }
    public void socialViewRemoveRetweet() { onLogEvent("Social View:Remove Retweet"); }
    public void socialViewFavouriteTweet() { onLogEvent("Social View:Favourite tweet"); }
    public void socialViewUnfavouriteTweet() { onLogEvent("Social View:Unfavourite tweet"); }
    public void socialViewTweetReply() { onLogEvent("Social View:Tweet reply"); }
    public void socialViewTweetFollow() { onLogEvent("Social View:Tweet follow"); }
    public void socialViewTweetLinkPressed() { onLogEvent("Social View:Tweet link pressed"); }
    public void socialViewTweetExpand() { onLogEvent("Social View:Tweet expand pressed"); }

    public void startLatestView() { onStartTimedEvent("Latest View:viewDidAppear"); }
    public void endLatestView() { onEndTimedEvent("Latest View:viewDidAppear"); }

    /**
     * The category is part of the event name itself, e.g. "Sport" gives Latest Category
     * Sport:viewDidAppear. Each category is therefore a separate timed event, and the end call
     * builds the matching name only when it is given the same category.
     */
    public void startLatestCategory(String category) { onStartTimedEvent("Latest Category " + category + ":viewDidAppear"); }
    public void endLatestCategory(String category) { onEndTimedEvent("Latest Category " + category + ":viewDidAppear"); }

    /**
     * The int id is widened to long before formatting, which gives the same text as
     * Integer.toString. The parameters go with the start of the timed event only, because
     * endContestantsView passes just the name.
     */
    public void startContestantsView(int contestant_id, String contestant) {
        Map<String,String> params = buildParams("id", Long.toString(contestant_id));
        params.put("contestant", contestant);
        onStartTimedEvent("Contestants View:viewDidAppear", params);
    }

    public void endContestantsView() { onEndTimedEvent("Contestants View:viewDidAppear"); }

    public void startContestantDetailView(int contestant_id, String contestant) {
        Map<String,String> params = buildParams("id", Long.toString(contestant_id));
        params.put("contestant", contestant);
        onStartTimedEvent("Contestants: Tablet detail view", params);
    }

    public void endContestantDetailView() {
        onEndTimedEvent("Contestants: Tablet detail view");
    }


    public void startContestantsVideoView() { onStartTimedEvent("Contestants Video View:viewDidAppear"); }
    public void endContestantsVideoView() { onEndTimedEvent("Contestants Video View:viewDidAppear"); }
    public void contestantsTappedTwitterFollow(long game_id, String screen_name) {
        Map<String,String> params = buildParams("id", Long.toString(game_id));
        params.put("name", screen_name);
        onLogEvent("Contestants: User pressed Twitter follow", params);
    }
    /**
     * Stores the Instagram user id as decimal text under instagram, next to the game id and the
     * screen name.
     */
    public void contestantsTappedInstagramFollow(long game_id, long user_id, String screen_name) {
        Map<String,String> params = buildParams("id", Long.toString(game_id));
        params.put("instagram", Long.toString(user_id));
        params.put("name", screen_name);
        onLogEvent("Contestants: User pressed Instagram follow", params);
    }

    /**
     * Starts a timed event named Content tab changed that carries the id, contestant and tab;
     * endContestantsTabView closes it by that name alone.
     */
    public void startContestantsTabView(int game_id, String screen_name, String tab_name) {
        Map<String,String> params = buildParams("id", Long.toString(game_id));
        params.put("contestant", screen_name);
        params.put("tab", tab_name);
        onStartTimedEvent("Content tab changed", params);
    }

    public void endContestantsTabView() {
        onEndTimedEvent("Content tab changed");
    }

    /**
     * Both overrides delegate to AnalyticsWrapper without adding behaviour.
     */
    @Override
    public void onHandledException(Exception e) {
        super.onHandledException(e);
    }
    @Override
    public void setUserId(String uid) {
        super.setUserId(uid);
    }
    public void startVoteView() { onStartTimedEvent("Vote View:viewDidAppear"); }
    public void endVoteView() { onEndTimedEvent("Vote View:viewDidAppear"); }
    public void socialViewTappedVotingTerms() { onLogEvent("Voting: Voting terms pressed"); }
    public void socialViewTappedVotingFAQ() { onLogEvent("Voting: FAQs pressed"); }
    public void socialViewTappedVotingHistory() { onLogEvent("Voting: History pressed"); }
    public void socialViewTappedReportProblem() { onLogEvent("Voting: Report a problem pressed "); }
    /**
     * Each voting method that takes a url stores it under url through buildParams, so a null url
     * sends the event with an empty map; only the event name tells the unlock paths apart.
     */
    public void inappVotingBannerAdClicked(String ad_url) {
        Map<String,String> params = buildParams("url", ad_url);
        onLogEvent("Voting: Voting banner ad clicked", params);
    }
    public void inappVotingOtherWaysClicked(String other_url) {
        Map<String,String> params = buildParams("url", other_url);
        onLogEvent("Voting: Other ways of voting pressed", params);
    }
    public void inappVotingAdsyncLaunchedClicked(String adsync_url) {
        Map<String,String> params = buildParams("url", adsync_url);
        onLogEvent("Voting: Adsync launched", params);
    }
    public void inappVotingVotesUnlockedViaNoAdsync() { onLogEvent("Voting: Votes unlocked no adsync"); }
    public void inappVotingVotesUnlockedViaAdsync(String adsync_url) {
        Map<String,String> params = buildParams("url", adsync_url);
        onLogEvent("Voting: Votes unlocked via adsync", params);
    }
    public void inappVotingVotesUnlockedViaFailedAdsync(String adsync_url) {
        Map<String,String> params = buildParams("url", adsync_url);
        onLogEvent("Voting: Votes unlocked via failed adsync", params);
    }
    public void inappVotingVotesUnlockedViaHungAdsync(String adsync_url) {
        Map<String,String> params = buildParams("url", adsync_url);
        onLogEvent("Voting: Votes unlocked via hung adsync", params);
    }
    public void inappVotingVotesUnlockedViaClosedAdsync(String adsync_url) {
        Map<String,String> params = buildParams("url", adsync_url);
        onLogEvent("Voting: Votes unlocked via closed adsync", params);
    }

}
