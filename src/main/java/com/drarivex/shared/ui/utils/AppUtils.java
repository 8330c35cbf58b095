/*
 * Static helpers that open web pages, fetch the current activity and update a show banner.
 * Config-driven pages (terms, license, FAQ, privacy, live polling) and arbitrary URLs open in
 * WebviewActivity through a "URL" extra. Sponsor links first send a tracking event, then open
 * either in an external viewer (tooltip) or in the HTML5 activity class named in the shared
 * config. The banner helpers take a root view and look up their child views by id.
 */
package com.drarivex.shared.ui.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.activities.WebviewActivity;

import java.util.Random;

public class AppUtils
{
	public final static int LATEST_VIDEO_ENDED_REQUEST_CODE = 42;

	/**
	 * Loads the class named by htmlActivityClassName in the shared config; any failure, including
	 * a missing class, is printed and yields null, so callers must check the result before
	 * building an intent.
	 */
	public static Class<?> getHtml5ActivityClass()
	{
		String package_name = SharedConfig.getInstance().getSharedConfigJson().htmlActivityClassName;
		Class<?> clazz = null;
		try {
			clazz = Class.forName(package_name);
		}catch(ClassNotFoundException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return clazz ;
	}
	
	public static void showSponsorLink(Activity parent, boolean istooltip)
	{
		// The tracking event is sent before any URL check, so it fires even when the configured
		// link is empty and nothing opens.
		if (!istooltip) 
			SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.CLICK_THRU);
		else
			SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.TOOLTIP_CLICK);

		Random rand = new Random();
		SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();
		if (istooltip)
		{
			String url = config.sponsorTooltipConfig.url;
			if (url != null && !url.isEmpty())
			{
				// String.replace swaps every literal %d for the same random long, so a URL ending
				// in "r=%d" ends in "r=" plus that number; a URL without %d is unchanged.
				url = url.replace("%d", String.valueOf(rand.nextLong()));

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try
                {
				    parent.startActivity(browserIntent);
                } catch (ActivityNotFoundException anfe) {
                    //No application can handle this request.
                    Log.debug(AppUtils.class, anfe.getMessage());
                }
			}
		}
		else
		{
			String clickthru_link = null;

			// Tablets and phones read separate clickthrough links from the same config, and
			// whichever one is picked must be non-empty for anything to open.
			if (Utils.isTablet())
			{
				clickthru_link = config.sponsorClickthruLinkTablet;
			}
			else
			{
				clickthru_link = config.sponsorClickthruLink;
			}

			if (clickthru_link != null && !clickthru_link.isEmpty())
			{
				clickthru_link = clickthru_link.replace("%d", String.valueOf(rand.nextLong()));

				Class clazz = getHtml5ActivityClass();
				if(clazz != null){
					// Convert to internal webkit
					Intent i = new Intent(parent, clazz);
					// This path passes the link under "HTML5_URL", whereas the WebviewActivity
					// helpers below use "URL".
					i.putExtra("HTML5_URL", clickthru_link);
                    try {
					    parent.startActivity(i);
                    } catch ( ActivityNotFoundException anfe) {
                        //No application can handle this request.
                        Log.debug(AppUtils.class, anfe.getMessage());
                    }
				}
			}
		}
	}

	public static void updateNextShowBanner(View view) {
		// Passes the coming-soon string from StringsConfig as the fallback value to getStringPref.
		String next_show = GameUtils.getStringPref("next_show", StringsConfig.getInstance().getJson().stringComingSoon);
		if(view != null) {
			TextView nextShowTime = (TextView)view.findViewById(R.id.nextShowTimeText);
			// The text is only reset when it differs, so repeated calls with an unchanged value
			// leave the TextView untouched.
			if(nextShowTime != null && next_show != null
					&& !nextShowTime.getText().toString().equals(next_show)) {
				nextShowTime.setText(next_show);
				nextShowTime.setSelected(true);
			}
		}
	}

	public static void hideNextShowBanner(View view) {
		// Unlike updateNextShowBanner, this dereferences view directly, so it needs a non-null
		// view; a layout without the banner id is skipped.
		RelativeLayout nextShowBanner = (RelativeLayout) view.findViewById(R.id.next_show_banner);
		if(nextShowBanner != null) {
			nextShowBanner.setVisibility(View.GONE);
		}
	}

	public static void showLink(Context ctx, String url) {
		Intent i = new Intent(ctx, WebviewActivity.class);
		i.putExtra("URL", url);
		ctx.startActivity(i);
	}

	public static void showTermsAndConditions(Context ctx) {
		String termsUrl = Config.getInstance().getConfigJson().termsLink;
		Intent i = new Intent(ctx, WebviewActivity.class);
		i.putExtra("URL", termsUrl);
		// Only the terms page sets no_gesture to true; the other WebviewActivity helpers send just
		// the URL.
		i.putExtra("no_gesture", true);
		ctx.startActivity(i);
	}

	public static void showLicense(Context ctx) {
		String licenseUrl = Config.getInstance().getConfigJson().licenseLink;
		Intent i = new Intent(ctx, WebviewActivity.class);
		i.putExtra("URL", licenseUrl);
		ctx.startActivity(i);
	}

    public static void showFAQ(Context ctx) {
        String faqUrl = Config.getInstance().getConfigJson().faqLink;
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", faqUrl);
        ctx.startActivity(i);
    }


	public static void showPrivacy(Context ctx) {
		String privacyUrl = Config.getInstance().getConfigJson().privacyLink;
		Intent i = new Intent(ctx, WebviewActivity.class);
		i.putExtra("URL", privacyUrl);
		ctx.startActivity(i);
	}

    public static void showLivePollingLink(Context ctx) {
        String url = Config.getInstance().getConfigJson().livePollingLink;
        Intent i = new Intent(ctx, WebviewActivity.class);
        i.putExtra("URL", url);
        ctx.startActivity(i);
    }

	public static Activity getCurrentActivity() {
		// Requires the application context to be a BaseApp, or the cast throws; returns whatever
		// was last passed to setCurrentActivity, which may be null.
		return ((BaseApp)AppContextProvider.getContext()).getCurrentActivity();
	}
}
