/*
 * Holds one parsed video or ad and fires its tracking URLs. Each public send method picks one URL
 * list, or the single click URL, and hands every non-empty entry that parses as a java.net.URL to
 * a new SendTrackingTask, skipping the rest without any log.
 */
package com.drarivex.contentbase.ui.utils;

import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.ui.utils.SendTrackingTask;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * The VideoItem represents a regular or advertising video that could be played using MediaPlayer.
 * 
 */
public class VideoItem {
	public String duration;
	public String url;
	public boolean isAd = false;
	public boolean isSkipAd = false;	
	public boolean allowSeek = true;
	public boolean hasFailed = false;
	
	public String adTitle;
	
	public String clickThruURL;
	public String clickTrackingURL;
	
	public List<String> impressionUrls = new ArrayList<String>();
	public List<String> trackStartURLs = new ArrayList<String>();
	public List<String> trackMidpointURLs = new ArrayList<String>();
	public boolean midpointSent = false;
	public List<String> trackCompleteURLs = new ArrayList<String>();
	public List<String> trackFullScreenURLs = new ArrayList<String>();
	public List<String> trackFailedURLs = new ArrayList<String>();
	
	/**
	 * The analytics impression comes first, then the impression, start and fullscreen URLs, in
	 * that order.
	 */
	public void sendStartTracking() {
		
		if( !isAd ) {
			AppAnalytics.getInstance().mainVideoImpression( url );
		}
		else {
			AppAnalytics.getInstance().advertVideoImpression();
		}
		
		sendTrackingURLs( impressionUrls );
		sendTrackingURLs(trackStartURLs);
		sendTrackingURLs(trackFullScreenURLs);		
	}
	
	/**
	 * Sends only the impression URLs, with no analytics call and no start or fullscreen events.
	 */
	public void sendSkipAdTracking() {
		sendTrackingURLs( impressionUrls );
	}
	
	public void sendMidpointTracking() {
		// The flag records the event but nothing here checks it, so a repeat call sends the URLs
		// again.
		midpointSent = true;
		sendTrackingURLs(trackMidpointURLs);
	}
	
	public void sendCompleteTracking() {
		sendTrackingURLs(trackCompleteURLs);
	}
	
	public void sendClickTracking() {
		sendTrackURL(clickTrackingURL);
	}
	
	public void sendFailedTracking() {
		sendTrackingURLs(trackFailedURLs);
	}

	private void sendTrackingURLs(List<String> list_of_urls) {

		// A null or empty list sends nothing, and empty strings inside a list are skipped too.
		if( list_of_urls == null || list_of_urls.isEmpty() ) {
			return;
		}

		for (String uri : list_of_urls) {
			if( !uri.isEmpty() ) {
				sendTrackURL(uri);
			}
		}
	}

	private void sendTrackURL(String uri) {

		URL aUrl = null;
		try {
			aUrl = new URL(uri);
		} catch (MalformedURLException e) {
			// malformed tracking URLs are skipped
		}

		if (aUrl != null) {
			new SendTrackingTask().execute(  aUrl );
		}
	}
}
