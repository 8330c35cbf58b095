package com.drarivex.game;

import android.content.Intent;
import android.webkit.WebView;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The advert state shows the overlay page; its JS bridge reaches the server and answers the page. */
@RunWith(RobolectricTestRunner.class)
public class AdsyncTest {

    @Test
    public void advertPageAnswerIsPostedAndTheReplyHandedBack() {
        MainActivity main = Play.start("advert");
        AppDriver.idleUntil(() -> main.findViewById(R.id.adsync_webview) != null
                && main.findViewById(R.id.adsync_webview).isShown(), 20000);
        WebView page = main.findViewById(R.id.adsync_webview);
        assertEquals("http://localhost:18080/game/adsync/sponsor_poll.html", shadowOf(page).getLastLoadedUrl());

        // What the page's "Funghi" button calls.
        FragmentGameAdsync.JavaScriptHandler bridge =
                (FragmentGameAdsync.JavaScriptHandler) shadowOf(page).getJavascriptInterface("AndroidNative");
        bridge.postApiData("adsync/answer/sponsor_poll#uuid=41", "{\"topping\":\"funghi\"}");
        Play.waitForRequest("POST /api/2/adsync/answer/sponsor_poll");
        AppDriver.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:apiResponse("), 20000);
        String reply = shadowOf(page).getLastLoadedUrl();
        assertTrue(reply.contains("topping=funghi") && reply.contains("'41'"));

        // A link on the ad's own site opens in place; one to another site, which must not reach
        // the bridge, opens in the browser.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://localhost:18080/pages/advertiser.html");
        assertEquals("http://localhost:18080/pages/advertiser.html", shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/offer.html");
        assertEquals("http://localhost:18080/pages/advertiser.html", shadowOf(page).getLastLoadedUrl());
        Intent browser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://elsewhere.example/offer.html", browser.getDataString());
    }
}
