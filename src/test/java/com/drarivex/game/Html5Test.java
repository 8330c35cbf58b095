package com.drarivex.game;

import android.webkit.WebView;
import android.widget.ListView;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.playalong.adsync.FragmentGameAdsync;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A midweek adsync item opens Html5Activity full screen; the page's
 * apiget:// link and its talent://setactivebuzzer call reach the server and answer the page.
 */
@RunWith(RobolectricTestRunner.class)
public class Html5Test {

    /** Waits for the page's apiResponse to the call with this uuid. */
    private static String waitForReply(WebView page, String uuid) {
        AppDriver.idleUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith("javascript:apiResponse(")
                && shadowOf(page).getLastLoadedUrl().contains("'" + uuid + "'"), 20000);
        return shadowOf(page).getLastLoadedUrl();
    }

    @Test
    public void midweekPageTalksToTheServerThroughTheBridge() {
        MainActivity main = Play.start("midweek");
        Play.waitFor(main, "Buzz for your favourite act of the week");
        ListView items = main.findViewById(R.id.list_items);
        AppDriver.idleUntil(() -> items.getAdapter().getCount() == 2, 20000);
        items.performItemClick(null, 1, 1);

        Html5Activity html5 = Play.follow(Html5Activity.class).get();
        WebView page = html5.findViewById(R.id.adsync_webview);
        assertEquals("http://localhost:18080/game/adsync/backstage.html", shadowOf(page).getLastLoadedUrl());

        // The page's "See the pizza poll" link.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "apiget://adsync/answers/sponsor_poll#uuid=1");
        Play.waitForRequest("GET /api/2/adsync/answers/sponsor_poll");
        assertTrue(waitForReply(page, "1").contains("counts"));

        // The page's "Use the disco buzzer" button: the user lacks it, so it is unlocked first.
        FragmentGameAdsync.JavaScriptHandler bridge =
                (FragmentGameAdsync.JavaScriptHandler) shadowOf(page).getJavascriptInterface("AndroidNative");
        bridge.postApiData("talent://setactivebuzzer#uuid=3", "{\"id\":\"bling-disco\"}");
        Play.waitForRequest("POST /api/2/bling/talentcroatia/unlock/bling-disco/");
        String reply = waitForReply(page, "3");
        assertTrue(reply.contains("activated") && reply.contains("true"));

        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "adsync://close");
        assertTrue(html5.isFinishing());
    }
}
