/*
 * Holds sponsor settings for the voting screen. These are image references for the button,
 * no-votes and closed backgrounds, tap-to-continue and banner images split into tablet and phone
 * variants, and link, purchase and adsync settings. Each public field is tagged for JsonParser
 * with a hyphenated name. The class is Serializable so instances can be written out and read back.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.Serializable;

public class SponsorVoteConfigJson implements Serializable {

    /**
     * Fixed stream version: serialized copies read back only while this value and the field layout
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    @JsonParser.JsonParsableAttribute(name = "voting-button-bg-image")
    public String votingButtonBgImage;

    @JsonParser.JsonParsableAttribute(name = "voting-no-votes-bg-image")
    public String votingNoVotesBgImage;

    @JsonParser.JsonParsableAttribute(name = "voting-closed-bg-image")
    public String votingClosedBgImage;

    @JsonParser.JsonParsableAttribute(name = "voting-tap-continue-tablet")
    public String votingTapContinueTablet;

    @JsonParser.JsonParsableAttribute(name = "voting-tap-continue-phone")
    public String votingTapContinuePhone;

    @JsonParser.JsonParsableAttribute(name = "voting-banner-ad-url")
    public String votingBannerAdUrl;

    @JsonParser.JsonParsableAttribute(name = "voting-banner-ad-image-tablet")
    public String votingBannerAdImageTablet;

    @JsonParser.JsonParsableAttribute(name = "voting-banner-ad-image-phone")
    public String votingBannerAdImagePhone;

    /**
     * Boxed, so a value that was never set is null rather than false.
     */
    @JsonParser.JsonParsableAttribute(name = "voting-open-links-externally")
    public Boolean votingOpenLinksExternally;

    @JsonParser.JsonParsableAttribute(name = "voting-purchase-url")
    public String votingPurchaseUrl;

    @JsonParser.JsonParsableAttribute(name = "voting-adsync-url")
    public String votingAdsyncUrl;

    /**
     * Boxed Integer for the same reason: unset stays null, not 0.
     */
    @JsonParser.JsonParsableAttribute(name = "voting-unlock-adsync-timeout")
    public Integer votingUnlockAdsyncTimeout;

}
