package com.drarivex.game;

import android.view.View;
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
    }
}
