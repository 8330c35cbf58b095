/*
 * Holds the app's remote settings as public fields that a JSON parser fills by the key named in
 * each field's annotation, with nested types for banner ads, extra menu entries, voting packs and
 * filter strings. Callers read the fields directly, and two helpers derive values from them:
 * getInstagramFilters splits each pipe-delimited filter string into name, tag and url, and
 * isBannerAdsEnabled picks the phone or tablet flag. copy makes an independent deep copy through a
 * serialization round trip, which is why every nested type implements Serializable.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ConfigJson implements Serializable {

    /**
     * Fixed so the serialized form does not depend on the default UID the runtime would compute
     * from the class shape, which shifts whenever a field is added.
     */
    private static final long serialVersionUID = 1L;

    @JsonParsableAttribute(name="cms-feed-path-v2")
    public String cmsFeedPath;

    @JsonParsableAttribute(name="cms-feed-count-v2")
    public int cmsFeedCount;

    @JsonParsableAttribute(name="cms-domain")
    public String cmsDomain;

    /**
     * Read from the key without the -v2 suffix, alongside cmsDetailPath, so both forms of the
     * detail path are available.
     */
    @JsonParsableAttribute(name="cms-detail-path")
    public String cmsDetailPathOld;

    @JsonParsableAttribute(name="cms-detail-path-v2")
    public String cmsDetailPath;

    /**
     * CategoryJson.getDataFeedUrl appends this directly after cmsDomain with no separator, then
     * adds a ?limit=%d query.
     */
    @JsonParsableAttribute(name="cms-list-path-v2")
    public String cmsListPath;

    @JsonParsableAttribute(name="cms-list-all-v2")
    public String cmsListAll;

    @JsonParsableAttribute(name="cms-list-videos-v2")
    public String cmsListVideos;

    @JsonParsableAttribute(name="cms-list-photos-v2")
    public String cmsListPhotos;

    @JsonParsableAttribute(name="cms-list-articles-v2")
    public String cmsListArticles;

    /**
     * Nested object keyed by placement names, where each entry holds per-device URLs and a link;
     * see BannerAdUrls.
     */
    @JsonParsableAttribute(name="banner-ad-urls")
    public BannerAdUrls bannerAdUrls;

    @JsonParsableAttribute(name="cms-poll-interval")
    public long cmsPollInterval;

    @JsonParsableAttribute(name="banner-ad-refresh-interval")
    public long bannerAdRefreshInterval;

    /**
     * Primitive flag, so it reads false whenever the parser leaves it unset; isBannerAdsEnabled
     * chooses between this flag and the tablet flag.
     */
    @JsonParsableAttribute(name="banner-ad-android-phone-enabled")
    public boolean bannerAdAndroidPhoneEnabled;

    @JsonParsableAttribute(name="banner-ad-android-tablet-enabled")
    public boolean bannerAdAndroidTabletEnabled;

    @JsonParsableAttribute(name="banner-ad-flurry-space-name")
    public String bannerAdFlurrySpaceName;

    @JsonParsableAttribute(name="interstitial-ad-android-enabled")
    public boolean interstitialAdAndroidEnabled;

    @JsonParsableAttribute(name="interstitial-ad-flurry-space-name")
    public String interstitialAdFlurrySpaceName;

    @JsonParsableAttribute(name="server-hello-title-android")
    public String serverHelloTitle;

    @JsonParsableAttribute(name="server-hello-message-android")
    public String serverHelloMessage;

    @JsonParsableAttribute(name="server-hello-repeat-android")
    public boolean serverHelloRepeat;

    /**
     * Kept as a list of strings rather than a single value, and nothing in this class interprets
     * the entries.
     */
    @JsonParsableAttribute(name="server-hello-version-android")
    public String[] serverHelloVersion;

    @JsonParsableAttribute(name="server-upgrade-title-android")
    public String serverUpgradeTitle;

    @JsonParsableAttribute(name="server-upgrade-message-android")
    public String serverUpgradeMessage;

    @JsonParsableAttribute(name="upgrade-app-link-android")
    public String serverUpgradeLink;

    @JsonParsableAttribute(name="upgrade-app-link-amazon")
    public String serverUpgradeLinkAmazon;

    @JsonParsableAttribute(name="server-upgrade-version-android")
    public String[] serverUpgradeVersion;

    @JsonParsableAttribute(name="video-ad-preroll-postfix")
    public String videoAdPrerollPostfix;

    @JsonParsableAttribute(name="video-ad-postroll-postfix")
    public String videoAdPostrollPostfix;

    @JsonParsableAttribute(name="video-sponsor-preroll-postfix")
    public String videoSponsorPrerollPostfix;

    @JsonParsableAttribute(name="video-sponsor-postroll-postfix")
    public String videoSponsorPostrollPostfix;

    @JsonParsableAttribute(name="video-adserver-path-android")
    public String videoAdserverPathAndroid;

    @JsonParsableAttribute(name="video-adserver-path-android-tablet")
    public String videoAdserverPathAndroidTablet;

    @JsonParsableAttribute(name="video-adserver-single-ad-call")
    public boolean videoAdSingleAdCall;

    /**
     * These preroll and postroll counts are primitives, so absent keys read as 0.
     */
    @JsonParsableAttribute(name="prerollads-android")
    public int videoPrerollAds;

    @JsonParsableAttribute(name="postrollads-android")
    public int videoPostrollAds;

    @JsonParsableAttribute(name = "youtube-api-key")
    public String youtubeApiKey;


    /**
     * The latest-item, tab and page flags below are boxed Booleans, so an unset key leaves null,
     * which differs from an explicit false. Callers must check for null before unboxing, since
     * unboxing null throws NullPointerException.
     */
    @JsonParsableAttribute(name="latest-item-new-flags")
    public Boolean latestItemNewFlags;

    @JsonParsableAttribute(name="latest-item-color-coded")
    public Boolean latestItemColorCoded;

    @JsonParsableAttribute(name="latest-item-date-uppercase")
    public Boolean latestItemDateUpperCase;

    @JsonParsableAttribute(name="latest-item-date-doubleline")
    public Boolean latestItemDateDoubleline;

    @JsonParsableAttribute(name="latest-item-date-absolute")
    public Boolean latestItemDateAbsolute;

    @JsonParsableAttribute(name="save-current-latest-tab-for-next-time")
    public Boolean saveCurrentLatestTabForNextTime;

    @JsonParsableAttribute(name="next-show-in-list")
    public Boolean nextShowInList;

    @JsonParsableAttribute(name="cms-centre-filter-tabs")
    public Boolean cmsCentreFilterTabs;

    @JsonParsableAttribute(name="default-tab")
    public String defaultTab;

    @JsonParsableAttribute(name="android-faq-link")
    public String faqLink;

    @JsonParsableAttribute(name="android-privacy-link")
    public String privacyLink;

    @JsonParsableAttribute(name="android-terms-link")
    public String termsLink;

    @JsonParsableAttribute(name="android-license-link")
    public String licenseLink;

    @JsonParsableAttribute(name="nav-menu-options")
    public String[] navMenuOptions;

    @JsonParsableAttribute(name="nav-menu-additional-options")
    public AdditionalMenuOption[] additionalNavMenuOptions;

    @JsonParsableAttribute(name="nav-menu-privacy-icon")
    public String navMenuPrivacyIcon;

    @JsonParsableAttribute(name="android-sponsored-game-link")
    public String sponsoredGameLink;

    @JsonParsableAttribute(name="android-live-page-enabled")
    public Boolean livePageEnabled;

    @JsonParsableAttribute(name="android-live-page-phone")
    public String livePagePhone;

    @JsonParsableAttribute(name="android-live-page-tablet")
    public String livePageTablet;

    @JsonParsableAttribute(name="android-live-polling-link")
    public String livePollingLink;

    @JsonParsableAttribute(name = "instagram-photo-feed")
    public String instagramPhotoFeed;

    @JsonParsableAttribute(name = "you-tube-embed-html")
    public String youTubeEmbedHtml;

    /**
     * Primitive booleans again: these and the two social-tab flags below read false when their
     * keys are absent.
     */
    @JsonParsableAttribute(name = "interstitial-ad-preroll")
    public boolean interstitialAdPreroll;

    @JsonParsableAttribute(name = "interstitial-ad-postroll")
    public boolean interstitialAdPostroll;

    @JsonParsableAttribute(name = "voting-send-text")
    public String votingSendText;

    @JsonParsableAttribute(name = "voting-send-text-plural")
    public String votingSendTextPlural;

    @JsonParsableAttribute(name = "voting-menu-option-android")
    public String votingMenuOption;

    @JsonParsableAttribute(name = "voting-options")
    public String[] votingOptions;

    /**
     * Boxed Integer, so null marks an absent key; the voting Integer and Boolean fields that
     * follow behave the same way.
     */
    @JsonParsableAttribute(name = "voting-best-value")
    public Integer votingbestValue;

    @JsonParsableAttribute(name = "voting-most-popular")
    public Integer votingMostPopular;

    @JsonParsableAttribute(name = "voting-url-android")
    public String votingUrl;

    @JsonParsableAttribute(name = "inapp-voting-ok-timeout")
    public Integer inappVotingOkTimeout;

    @JsonParsableAttribute(name = "enable-inapp-voting")
    public Boolean enableInAppVoting;

    @JsonParsableAttribute(name = "enable-inapp-voting-purchases")
    public Boolean enableInAppVotingPurchases;

    @JsonParsableAttribute(name = "enable-voting-tab")
    public Boolean enableVotingTab;

    @JsonParsableAttribute(name = "enable-contestants-tab")
    public Boolean enableContestantsTab;

    /**
     * Integer arrays are kept as read, and this class checks neither their length nor what each
     * element means.
     */
    @JsonParsableAttribute(name = "remote-sponsor-splash-dimens-phone")
    public int[] remoteSponsorSplashDimensPhone;
    @JsonParsableAttribute(name = "remote-sponsor-splash-dimens-tablet")
    public int[] remoteSponsorSplashDimensTablet;
    @JsonParsableAttribute(name = "remote-sponsor-splash-url-phone")
    public String remoteSponsorSplashUrlPhone;
    @JsonParsableAttribute(name = "remote-sponsor-splash-url-tablet")
    public String remoteSponsorSplashUrlTablet;
    @JsonParsableAttribute(name = "remote-sponsor-toolbar-contracted-dimens")
    public int[] remoteSponsorToolbarContractedDimens;
    @JsonParsableAttribute(name = "remote-sponsor-toolbar-expanded-dimens")
    public int[] remoteSponsorToolbarExpandedDimens;
    @JsonParsableAttribute(name = "remote-sponsor-toolbar-url-phone")
    public String remoteSponsorToolbarUrlPhone;
    @JsonParsableAttribute(name = "remote-sponsor-toolbar-url-tablet")
    public String remoteSponsorToolbarUrlTablet;
    @JsonParsableAttribute(name="actionbar-expandable")
    public Boolean actionbarExpandable;

    @JsonParsableAttribute(name = "enable-twitter-in-social-tab")
    public boolean enableTwitterInSocialTab;

    @JsonParsableAttribute(name = "enable-instagram-in-social-tab")
    public boolean enableInstagramInSocialTab;

    @JsonParsableAttribute(name = "gcm-registration-url")
    public String gcmRegistrationUrl;

    @JsonParsableAttribute(name = "gcm-registration-interval")
    public int gcmRegistrationInterval;

    /**
     * Stored as a double, with no range check in this class.
     */
    @JsonParsableAttribute(name = "gcm-re-registration-probability")
    public double gcmReregisterProbability;

    /**
     * Raw pipe-delimited strings; getInstagramFilters turns them into InstagramFilter objects on
     * each call.
     */
    @JsonParsableAttribute(name = "instagram-filters")
    public String[] instagramFilterStrings;

    @JsonParsableAttribute(name = "social-config-file")
    public String socialConfigFile;

    @JsonParsableAttribute(name="app-not-available-android")
    public boolean appNotAvailable;

    /**
     * Returns null rather than an empty array when the source is null or has no entries, so
     * callers must null-check the result. Each call builds fresh InstagramFilter objects, one per
     * string and in the same order, so changes to the returned objects do not reach this config. A
     * null or malformed string still yields an entry, with its three fields left null.
     */
    public InstagramFilter[] getInstagramFilters() {
        InstagramFilter[] filters = null;
        if (instagramFilterStrings != null && instagramFilterStrings.length > 0) {
            filters = new InstagramFilter[instagramFilterStrings.length];
            for (int i = 0; i < instagramFilterStrings.length; i++) {
                String filter = instagramFilterStrings[i];
                filters[i] = new InstagramFilter(filter);
            }
        }
        return filters;
    }

    /**
     * One banner placement: a type label, separate phone and tablet URLs and a link, each a
     * nullable string.
     */
    public static class BannerAdUrlObject implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public String type;

        @JsonParsableAttribute
        public String phone;

        @JsonParsableAttribute
        public String tablet;

        @JsonParsableAttribute
        public String adlink;
    }

    /**
     * Maps the three upper-case placement keys to their entries; a placement the parser never
     * assigns keeps a null field.
     */
    public static class BannerAdUrls implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(name="BANNER_LATEST_VIEW")
        public BannerAdUrlObject bannerAdLatestView;

        @JsonParsableAttribute(name="BANNER_OTHER_VIEW")
        public BannerAdUrlObject bannerAdOtherView;

        @JsonParsableAttribute(name="BANNER_SOCIAL_VIEW")
        public BannerAdUrlObject bannerAdSocialView;
    }

    /**
     * Extra navigation entry read from hyphenated keys; visible is primitive, so an unset key
     * reads as false.
     */
    public static class AdditionalMenuOption implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(name="nav-option-id")
        public String id;

        @JsonParsableAttribute(name="nav-option-title")
        public String title;

        @JsonParsableAttribute(name="nav-option-url")
        public String url;

        @JsonParsableAttribute(name="nav-option-visible")
        public boolean visible;
    }

    /**
     * Not parsed from JSON directly but built from one filter string by its constructor; all three
     * fields stay null unless the string splits into at least three parts.
     */
    public static class InstagramFilter implements Serializable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String tag;
        public String url;

        public InstagramFilter(String filter) {
            if (filter != null && !filter.isEmpty()) {
                // The pipe is escaped because split takes a regex, where a bare | is an empty
                // alternation that would split between every character. Trailing empty parts are
                // dropped, so "a|b|" gives two parts and leaves all fields null, while "a|b|c|d"
                // sets name a, tag b and url c and ignores d.
                String[] details = filter.split("\\|");
                if (details.length >= 3) {
                    this.name = details[0];
                    this.tag = details[1];
                    this.url = details[2];
                }
            }
        }
    }

    /**
     * One entry of a voting pack: a name and an Integer value, both marked required.
     */
    public static class Country implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = true)
        public String name;
        @JsonParsableAttribute(required = true)
        public Integer value;
    }

    /**
     * Holds four required packs under fixed key names; the field that holds this type is declared
     * after the nested classes, near the bottom of the outer class.
     */
    public static class VotingVotesLookup implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute(name="croatiagt2015_voting_pack_1_dev", required = true)
        public Country[] votingPack1;

        @JsonParsableAttribute(name="croatiagt2015_voting_pack_2_dev", required = true)
        public Country[] votingPack2;

        @JsonParsableAttribute(name="croatiagt2015_voting_pack_3_dev", required = true)
        public Country[] votingPack3;

        @JsonParsableAttribute(name="croatiagt2015_voting_pack_4_dev", required = true)
        public Country[] votingPack4;
    }

    @JsonParsableAttribute(name = "voting-votes-lookup")
    public VotingVotesLookup votingVotesLookup;


    /**
     * Deep-copies by writing orig to an in-memory object stream and reading it back, so nested
     * objects and arrays in the result are new instances. Any IOException, such as one from a
     * field whose type is not Serializable, or a ClassNotFoundException is printed and swallowed,
     * and the method then returns null. A null orig also comes back as null, since writeObject
     * accepts null.
     */
    public static ConfigJson copy(ConfigJson orig) {
        Object obj = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(orig);
            // Flushing and closing before toByteArray makes sure the buffered stream bytes reach
            // bos before they are read back.
            out.flush();
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            obj =  in.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return (ConfigJson) obj;
    }

    /**
     * Returns the tablet flag when Utils.isTablet() reports a tablet and the phone flag otherwise;
     * both are false when not set.
     */
    public boolean isBannerAdsEnabled() {
        boolean enabled;
        if (Utils.isTablet()) {
            enabled = bannerAdAndroidTabletEnabled;
        }
        else {
            enabled = bannerAdAndroidPhoneEnabled;
        }
        return enabled;
    }
}
