/*
 * Holds the shared app configuration read from JSON, keyed by the hyphenated names in the
 * annotations, and derives service URLs from it. Server URLs are built by plain concatenation of
 * access point, API path, slug and suffix fields, while voting URLs pass the service id and a
 * device id into format templates prefixed by the voting host. The setters for host, slug and
 * service ids ignore null or empty input, so a stored value can be replaced but not cleared. copy
 * gives an independent deep copy through Java serialization, which is why every nested type is
 * Serializable.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharedConfigJson implements Serializable
{
	/**
	 * Scheme prefixes checked by setHostname; the match is case-sensitive.
	 */
	private static final String HTTP_SCHEME = "http://";
	private static final String HTTPS_SCHEME = "https://";
	
	private static final long serialVersionUID = 1L;
	
	public static class ConfigSponsorTooltip implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute(required=false) public int delay;
		@JsonParsableAttribute(required=false) public String url;
		@JsonParsableAttribute(required=false) public String title;
		@JsonParsableAttribute(required=false) public String subtitle;
		
		public ConfigSponsorTooltip() {}
		public ConfigSponsorTooltip(int d, String u, String t, String s)
		{
			delay = d;
			url = u;
			title = t;
			subtitle = s;
		}
	}
	
	public static class ConfigVotingFormErrors implements Serializable
	{
		private static final long serialVersionUID = 1L;
		/**
		 * email, postcode, phone and the catch-all are marked required, while category may be
		 * absent.
		 */
		@JsonParsableAttribute(required=true) public ConfigVotingFormError email;
		@JsonParsableAttribute(required=true) public ConfigVotingFormError postcode;
		@JsonParsableAttribute(required=true) public ConfigVotingFormError phone;
		@JsonParsableAttribute(required=false) public ConfigVotingFormError category;
		// catch-all error, keyed as "?"
		@JsonParsableAttribute(name="?", required=true) public ConfigVotingFormError all;
		
		public ConfigVotingFormErrors() {};
	}
	
	public static class ConfigVotingFormError implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute public String title;
		@JsonParsableAttribute public String message;
		
		public ConfigVotingFormError() {};
	}
	
	
	/**
	 * Error text selected by error_code; findIAVErrorForMessage picks entries by that code.
	 */
	public static class IAVErrorMessage implements Serializable
	{
		private static final long serialVersionUID = 1L;
		@JsonParsableAttribute public String type;
		@JsonParsableAttribute public int error_code;
		@JsonParsableAttribute public String title;
		@JsonParsableAttribute public String message;
		@JsonParsableAttribute public String tryagain;
		
		public IAVErrorMessage() {}
		public IAVErrorMessage(String ptype, int perror_code, String ptitle, String pmessage, String ptryagain)
		{
			type = ptype;	error_code = perror_code;	title = ptitle;
			message = pmessage;	tryagain = ptryagain;
		}
	}
	
	/**
	 * Boxed Integer and Boolean fields stay null when never assigned, so callers must check before
	 * unboxing; primitive fields such as socialTwitterPollInterval and cmsGooglyEyes instead
	 * default to 0 or false.
	 */
	@JsonParsableAttribute(name="server-access-point") public String serverAccesspoint;
	@JsonParsableAttribute(name="server-access-point-secure") public String serverAccesspointSecure;
	@JsonParsableAttribute(name="server-api-path") public String serverApiPath;
	@JsonParsableAttribute(name="server-app-slug") public String serverAppSlug;	
	@JsonParsableAttribute(name="server-api-alerts") public String serverApiAlerts;
	@JsonParsableAttribute(name="server-poll-state") public String serverPollState;
	/**
	 * Private, unlike its neighbours; within this class it is read only by getServerHistoryUrl as
	 * the final path segment.
	 */
	@JsonParsableAttribute(name="server-poll-history") private String serverPollHistory;
	@JsonParsableAttribute(name="server-user-agent-android") public String trackingUserAgentAndroid;
	@JsonParsableAttribute(name="voting-host") public String votingHost;
	@JsonParsableAttribute(name="voting-service") public String votingService;
	/**
	 * The vote API fields are format templates: the getTB URL methods fill the first placeholder
	 * with votingService and the second with a device id.
	 */
	@JsonParsableAttribute(name="voting-vote-state-api") public String votingVoteStateApi;
	@JsonParsableAttribute(name="voting-vote-state-poll-interval") public Integer votingVoteStatePollInterval;
	@JsonParsableAttribute(name="voting-register-to-vote-api") public String votingRegisterToVoteApi;
	@JsonParsableAttribute(name="voting-register-to-vote-retry-interval") public Integer votingRegisterToVoteRetryInterval;
	@JsonParsableAttribute(name="voting-send-report-api") public String votingSendReportVoteApi;
	@JsonParsableAttribute(name="voting-send-report-retry-interval") public Integer votingSendReportRetryInterval;

	@JsonParsableAttribute(name="voting-place-vote-api") public String votingPlaceVoteApi;
	@JsonParsableAttribute(name="voting-place-vote-retry-interval") public Integer votingPlaceVoteRetryInterval;
	@JsonParsableAttribute(name="voting-retry-attempts") public Integer votingRetryAttempts;
	
	@JsonParsableAttribute(name="share-default-link") public String defaultShareLink;
	@JsonParsableAttribute(name="twitter-hash-tag") public String twitterHashTag;
	@JsonParsableAttribute(name="programme-url") public String programmeUrl;
	
	@JsonParsableAttribute(name="sponsor-link") public String sponsorLink;
	@JsonParsableAttribute(name="sponsor-tracking-enabled") public Boolean sponsorTrackingEnabled;
	@JsonParsableAttribute(name="sponsor-logo-tracking") public String sponsorLogoTracking;
	@JsonParsableAttribute(name="sponsor-logo-tracking-tablet") public String sponsorLogoTrackingTablet;
	@JsonParsableAttribute(name="sponsor-clickthru-link") public String sponsorClickthruLink;
	@JsonParsableAttribute(name="sponsor-clickthru-link-tablet") public String sponsorClickthruLinkTablet;
	@JsonParsableAttribute(name="sponsor-clickthru-tracking")  public String sponsorClickthruTracking;
	@JsonParsableAttribute(name="sponsor-clickthru-tracking-tablet") public String sponsorClickthruTrackingTablet;
	@JsonParsableAttribute(name="sponsor-splash-tracking") public String sponsorSplashTracking;
	@JsonParsableAttribute(name="sponsor-splash-tracking-tablet") public String sponsorSplashTrackingTablet;
	@JsonParsableAttribute(name="sponsor-tooltip-config") public ConfigSponsorTooltip sponsorTooltipConfig;
	
	@JsonParsableAttribute(name="voting-unlock-adsync-timeout") public Integer votingUnlockAdsyncTimeout;
	@JsonParsableAttribute(name="voting-odd-even-locked-votes") public Boolean votingOddEvenLockedVotes;
	@JsonParsableAttribute(name="voting-locked-votes") public Integer votingLockedVotes;
	@JsonParsableAttribute(name="voting-show-vote-confirmed-popup") public Boolean votingShowVoteConfirmedPopup;
	@JsonParsableAttribute(name="voting-email-regexp") public String inappVotingEmailRegexp;
	@JsonParsableAttribute(name="voting-postcode-regexp") public String inappVotingPostcodeRegexp;
	@JsonParsableAttribute(name="voting-form-errors") public ConfigVotingFormErrors inappVotingFormErrors;
	@JsonParsableAttribute(name="voting-report-max-size") public Integer votingReportMaxSize;
	@JsonParsableAttribute(name="voting-report-fields") public String[] inappVotingReportFields;
	@JsonParsableAttribute(name="voting-report-field-hints") public String[] inappVotingReportFieldHints;
	@JsonParsableAttribute(name="voting-button-disabled-after-voting-duration") public Integer votingButtonDisabledAfterVotingDuration;
	
	@JsonParsableAttribute(name="voting-devices-limit") public Integer votingDevicesLimit;
	@JsonParsableAttribute(name="voting-sponsor-ads-json-update") public Integer votingSponsorConfigReloadAfterSeconds;
	
	@JsonParsableAttribute(name="inapp-sample-license") public Boolean inappSampleLicense;
	@JsonParsableAttribute(name="inapp-sample-license-base64_license") public String inappSampleLicenseBase64License;
	@JsonParsableAttribute(name="inapp-sample-license-signature") public String inappSampleLicenseSignature;
	@JsonParsableAttribute(name="inapp-voting-tecsid") public String inappVotingTecsid;
	@JsonParsableAttribute(name="inapp-voting-vote-visible-override") public boolean inappVotingVoteVisibleOverride;
	@JsonParsableAttribute(name="inapp-voting-conditions") public String inappVotingConditions;
	@JsonParsableAttribute(name="inapp-voting-register") public String inappVotingRegister;
	@JsonParsableAttribute(name="inapp-voting-questions") public String inappVotingQuestions;
	@JsonParsableAttribute(name="inapp-voting-json-logging") public String[] inappVotingJsonLogging;
	@JsonParsableAttribute(name="inapp-voting-ok-timeout") public Integer inappVotingOkTimeout;
	@JsonParsableAttribute(name="inapp-voting-log-datefmt") public String inappVotingLogDatefmt;
	@JsonParsableAttribute(name="inapp-voting-debug") public Boolean inappSampleDebug;
	@JsonParsableAttribute(name="inapp-voting-tec-vote-timeout") public Integer inappVotingTecVoteTimeout;
	@JsonParsableAttribute(name="inapp-voting-tec-vote-timeout-enabled") public Boolean inappVotingTecVoteTimeoutEnabled;
	@JsonParsableAttribute(name="inapp-voting-tec-min-ping-time") public Integer inappVotingTecMinPingTime;
	@JsonParsableAttribute(name="inapp-voting-tec-error-messages-v2") public IAVErrorMessage[] IAVErrorMessages;
	
	@JsonParsableAttribute(name="voucher-ends-in") public String voucherEndsIn;
	@JsonParsableAttribute(name="voucher-issued") public String voucherIssued;
	@JsonParsableAttribute(name="voucher-no-expiry") public String voucherNoExpiry;
	
	@JsonParsableAttribute(name="hardware-device-id") public Boolean hardwareDeviceId;
	@JsonParsableAttribute(name="contestant-feed-url") public String contestantFeedUrl;
	
	@JsonParsableAttribute(name="social-twitproxy-url") public String socialTwitproxyUrl;
	@JsonParsableAttribute(name="social-twitter-poll-interval") public long socialTwitterPollInterval;
	@JsonParsableAttribute(name="social-twitproxy-lists-url") public String socialTwitproxyListsUrl;
	
	@JsonParsableAttribute(name="contestants-sourced-from-vote-engine") public Boolean contestantsSourcedFromVoteEngine;
	
	@JsonParsableAttribute(name="minutes-between-latest-refresh") public Integer minutesBetweenLatestRefresh;
	
	@JsonParsableAttribute(name="showapp-app-uid") public String appUid;
	
	@JsonParsableAttribute(name="html-activity-class-name") public String htmlActivityClassName;
	@JsonParsableAttribute(name="html5-js-uuid") public String htmlJsUuidSeparator;
	
	@JsonParsableAttribute(name="cms-googly-eyes") public boolean cmsGooglyEyes;
	
	public SharedConfigJson()
	{
	}
	
	/**
	 * Serialises orig into a byte buffer and reads it back, giving a deep copy whose nested
	 * objects and arrays are not shared with orig. Any IOException or ClassNotFoundException is
	 * printed and the method returns null, and a null orig also comes back as null, so callers
	 * must handle a null result.
	 */
	public static SharedConfigJson copy(SharedConfigJson orig) 
	{
	    Object obj = null;
	    try 
	    {
	        // Write the object out to a byte array
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        ObjectOutputStream out = new ObjectOutputStream(bos);
	        out.writeObject(orig);
	        out.flush();
	        // The stream is flushed and closed before toByteArray so the buffer holds the complete
	        // serialised object.
	        out.close();

	        // Make an input stream from the byte array and read
	        // a copy of the object back in.
	        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
	        obj = in.readObject();
	    }
	    catch(IOException e) 
	    {
	         e.printStackTrace();
	    }
	    catch(ClassNotFoundException cnfe) 
	    {
	         cnfe.printStackTrace();
	    }
	    // obj stays null if either exception was caught, and casting null succeeds.
	    return (SharedConfigJson)obj;
	}
	
	/**
	 * Pieces are joined with no separator, so each field must carry its own slashes; a null field
	 * appears as the text null.
	 */
	public String getServerApiPathUrl()
	 {
	 	return serverAccesspoint + serverApiPath;
	 }
	 
	 
	 /**
	  * Example: access point "H/", API path "api/", slug "show/" and user "42" give
	  * "H/api/show/score/42/". The slug comes from getCurrentSlug, so setSlug changes this URL.
	  */
	 public String getServerScoreUrl(String user_id)
	 {
	 	return serverAccesspoint + serverApiPath + getCurrentSlug() + "score/" + user_id + "/";
	 }
	 
	 /**
	  * Returns the feed field as is, not built from the access point, so setHostname does not
	  * affect it.
	  */
	 public String getServerContestantsUrl()
	 {
	 	return contestantFeedUrl;
	 }
	 
	 /**
	  * Uses serverAppSlug directly, so it follows setSlug; leaderboard gets no trailing slash,
	  * unlike the score URL.
	  */
	 public String getServerLeaderboardUrl()
	 {
	 	return serverAccesspoint + serverApiPath + serverAppSlug + "leaderboard";
	 }
	 
	 public String getServerPollUrl()
	 {
	 	return serverAccesspoint + serverApiPath + serverAppSlug + serverPollState;
	 }
	 
	 /**
	  * Puts eventid after the API path with no slug, e.g. eventid 7 and user "u" give access point
	  * + API path + "7/user/u/" + serverPollHistory.
	  */
	 public String getServerHistoryUrl(String user, long eventid)
	 {
	 	return serverAccesspoint + serverApiPath + eventid + "/user/"+user+"/"+serverPollHistory;
	 }
	 
	 public String getServerAlertsUrl(String user)
	 {
	 	// Skips serverApiPath: serverApiAlerts is appended straight to the access point, then the
	 	// user and a trailing slash.
	 	return serverAccesspoint + serverApiAlerts + user + "/";
	 }
	 
	 public String getCurrentHostname()
	 {
	 	return serverAccesspoint;
	 }
	 
	 public void setHostname(String newHostname)
	 {
	 	if(newHostname != null && !newHostname.isEmpty())
	 	{
	 		if(!newHostname.startsWith(HTTP_SCHEME) && !newHostname.startsWith(HTTPS_SCHEME))
	 		{
	 			// assume plain http for any cases it's missed
	 			newHostname = HTTP_SCHEME + newHostname;
	 		}
	 		serverAccesspoint = newHostname;
	 	}
	 }

	 public String getCurrentSlug()
	 {
	 	return serverAppSlug;
	 }
	 
	 /**
	  * Ignores null or empty slugs, keeping the previous one; the score, leaderboard and poll URLs
	  * read serverAppSlug.
	  */
	 public void setSlug(String slug)
	 {
	 	if(slug != null && !slug.isEmpty())
	 	{
	 		serverAppSlug = slug;
	 	}
	 }

	 public boolean getOverrideVoteVisible()
	 {
	 	return inappVotingVoteVisibleOverride;
	 }
	 
	 /**
	  * Unlike the other setters it accepts any value, so the override can be turned off again.
	  */
	 public void setOverrideVoteVisible(boolean override)
	 {
	 	inappVotingVoteVisibleOverride = override;
	 }
	 
	 public String getTECServiceId()
	 {
	 	return inappVotingTecsid;
	 }
	 
	 /**
	  * Like setTBServiceID, null or empty ids are ignored, leaving the parsed value.
	  */
	 public void setTECServiceID(String id)
	 {
	 	if(id != null && !id.isEmpty())
	 	{
	 		inappVotingTecsid = id;
	 	}
	 }
	 
	 public String getTBServiceId()
	 {
	 	return this.votingService;
	 }
	 
	 /**
	  * Replacing votingService changes every getTB URL result, since it fills their first
	  * placeholder.
	  */
	 public void setTBServiceID(String id)
	 {
	 	if(id != null && !id.isEmpty())
	 	{
	 		this.votingService = id;
	 	}
	 }
	 

	/**
	 * Matches only on error_code and returns the first entry with that code in array order;
	 * returns null when the array is null, empty or has no match. Each array element must be
	 * non-null.
	 */
	public IAVErrorMessage findIAVErrorForMessage(String message, int error_code)
	{
		if(IAVErrorMessages == null || IAVErrorMessages.length == 0)
			return null;
		for(IAVErrorMessage msg : IAVErrorMessages)
		{
			if(msg.error_code == error_code)
			{
				return msg;
			}
		}
		return null;
	}
	
	public String getTBVoteStateUrl(String deviceid)
	{
		// Example: template "/%s/state/%s" with votingService "svc" and deviceid "d1" gives
		// votingHost + "/svc/state/d1". A null template makes String.format throw
		// NullPointerException; extra arguments the template does not use are ignored.
		return this.votingHost + String.format(this.votingVoteStateApi, this.votingService, deviceid);
	}
	
	public String getTBVoteRegisterUrl(String deviceid)
	{
		// Same pattern as getTBVoteStateUrl, using the register template.
		return this.votingHost + String.format(this.votingRegisterToVoteApi, this.votingService, deviceid);
	}
	public String getTBVoteSendUrl(String deviceid)
	{
		return this.votingHost + String.format(this.votingPlaceVoteApi, this.votingService, deviceid);
	}
	public String getTBVoteSendReportUrl(String deviceid)
	{
		return this.votingHost + String.format(this.votingSendReportVoteApi, this.votingService, deviceid);
	}
	/**
	 * Reads the same field as getOverrideVoteVisible.
	 */
	public boolean getInappVotingVoteVisibleOverride() {	return inappVotingVoteVisibleOverride;	}

	
}
