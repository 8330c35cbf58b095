/*
 * Turns a news item or gallery image into share text and hands it to Android's plain-text
 * ACTION_SEND chooser, or sends a message to one chosen service. The two item overloads pick a
 * subject and a body from the configured strings, log an analytics start event, and call the
 * (subject, message) overload only when a body was built. The SharePackage overload either targets
 * an installed Twitter app, falls back to the Twitter web intent, or passes the message to the
 * TellyToFacebookOAuth singleton.
 */
package com.drarivex.shared.engine.social;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.oAuth.TellyToFacebookOAuth;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.engine.types.NewsItemDetails;
import com.drarivex.shared.engine.types.StringsConfigJson;

import java.util.List;

/**
 * Helper methods for sharing to different platforms
 */
public class ShareHelper {

	/**
	 * Selects the branch taken by the SharePackage overload of share.
	 */
	public enum SharePackage {
		TWITTER,
		FACEBOOK
	}

	
	/**
	 * With no link_url, both subject and body are the offline text and the no-URL event is logged.
	 * Otherwise the subject is the title and the body is the type's template formatted with the
	 * link. For example, the template "Watch %s" with link L gives "Watch " followed by L.
	 */
	public static void share(@NonNull NewsItemBase item, @NonNull Activity context) {
		StringsConfigJson strings = StringsConfig.getInstance().getJson();
		String subject = null;
		String body = null;
		if (TextUtils.isEmpty(item.link_url)) {
			subject = strings.sharetextOffline;
			body = strings.sharetextOffline;
			AppAnalytics.getInstance().shareCmsItemNoUrlStarted(item.type);
		} else {
			String bodyPostFieldsString = null;
			subject = item.title;
			switch (item.type) {
				case NewsItemBase.TYPE_VIDEO:
					bodyPostFieldsString = strings.shareTextVideo;
					break;
				case NewsItemBase.TYPE_GALLERY:
					bodyPostFieldsString = strings.shareTextGallery;
					break;
				case NewsItemBase.TYPE_ARTICLE:
				case NewsItemBase.TYPE_WEBVIEW:
					bodyPostFieldsString = strings.shareTextNews;
					break;
			}
			// An item type outside the switch, or a missing template, leaves body null, so no
			// event is logged and nothing is shared.
			if (bodyPostFieldsString != null) {
				body = String.format(bodyPostFieldsString, item.link_url);
				AppAnalytics.getInstance().shareCmsItemUrlStarted(item.id, item.type, item.title, item.link_url);
			}
		}
		if (body != null) {
			share(subject, body, context);
		}
	}


	public static void share(@NonNull NewsItemBase item, @NonNull NewsItemDetails.GalleryImage galleryImage, @NonNull Activity context) {
		StringsConfigJson strings = StringsConfig.getInstance().getJson();
		String subject = null;
		String body = null;
		if (galleryImage.share_url != null && !galleryImage.share_url.isEmpty()) {

			// desc must be non-null; when it is empty, the parent item's title is used as the
			// subject instead.
			subject = galleryImage.desc.isEmpty() ? item.title : galleryImage.desc;
			String bodyPostFieldsString = strings.shareTextGallery;
			if (bodyPostFieldsString != null) {
				body = String.format(bodyPostFieldsString, galleryImage.share_url);
				AppAnalytics.getInstance().shareCmsItemUrlStarted(item.id, item.type, subject, galleryImage.share_url);
			}

		} else {
			// Without a share_url, the offline text serves as both subject and body, so this
			// branch always reaches the chooser.
			body = subject = strings.sharetextOffline;
			AppAnalytics.getInstance().shareCmsItemNoUrlStarted(item.type);
		}

		if (body != null) {
			share(subject, body, context);
		}
	}


	/**
	 * Use the native Android share chooser box.
	 *
	 * @param subject
	 * @param message
	 * @param context
	 */
	public static void share(String subject, String message, Activity context) {
		// Only a non-empty subject is added as both title and subject extras; the chooser title
		// comes from the configured stringShare.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		if (!TextUtils.isEmpty(subject)) {
			intent.putExtra(Intent.EXTRA_TITLE, subject);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		intent.setType("text/plain");
		context.startActivity(Intent.createChooser(intent, StringsConfig.getInstance().getJson().stringShare));
	}


	/**
	 * Share directly to a specific package or fall back to the standard Android share chooser box. Facebook uses the OAuth sharing solution
	 *
	 * @param sharePackage
	 * @param message
	 * @param context
	 */
	public static void share(SharePackage sharePackage, String message, Activity context) {

		/*
		Initialise the intent and get all the default Activities that can resolve it.
		 */
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.putExtra(android.content.Intent.EXTRA_TEXT, message);
		share.setType("text/plain");
		// Only the TWITTER branch reads these resolved activities.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
		switch (sharePackage) {

			/*
			Twitter uses the native app or falls back to the browser share page
			 */
			case TWITTER:
				boolean twitterAppFound = false;
				String twitterHandlePrefix = "com.twitter.android";
				for (ResolveInfo info : resInfo) {
					// This is a prefix match, and the first match wins. setClassName makes the
					// intent explicit, so the app opens directly without a chooser.
					if (info.activityInfo.packageName.startsWith(twitterHandlePrefix)) {
						share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
						twitterAppFound = true;
						break;
					}
				}
				if (twitterAppFound) {
					context.startActivity(share);
				} else {
					// '#' is percent-encoded so that a hashtag is not read as a URL fragment. For
					// example, "Go #team" becomes "Go %23team".
					String tweet = message.replace("#", "%23");
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + tweet));
					context.startActivity(Intent.createChooser(intent, StringsConfig.getInstance().getJson().stringShare));
				}
				// Logged whether the app or the web intent was used.
				AppAnalytics.getInstance().onLogEvent("Share:ViaTwitter");
				break;
			case FACEBOOK:
				shareFacebookViaSDK(message);
				break;
		}
	}


	/**
	 * Facebook sharing using the OAuth sdk
	 *
	 * @param message
	 */
	public static void shareFacebookViaSDK(String message) {
		// The event is logged before the message is passed on, so it is recorded even if the OAuth
		// share does not complete.
		AppAnalytics.getInstance().onLogEvent("Share:ViaFacebook");
		TellyToFacebookOAuth.getInstance().shareResult(message);
	}
}
