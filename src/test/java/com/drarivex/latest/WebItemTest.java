package com.drarivex.latest;

import android.webkit.WebView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.WebviewNewsItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A web item opens its page, injects its css, and back walks the page history first. */
@RunWith(RobolectricTestRunner.class)
public class WebItemTest {

    @Test
    public void webItemLoadsItsPageInjectsCssAndBackGoesBackInThePageFirst() {
        Latest.tapCard("Your guide to the live shows");
        WebviewNewsItemActivity item = AppDriver.follow(WebviewNewsItemActivity.class, 10000);
        WebView web = item.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        String guide = "http://localhost:18080/pages/guide.html";
        AppDriver.idleUntil(() -> guide.equals(page.getLastLoadedUrl()), 10000);

        // The page finishes loading (the host has no web engine to report it) and the user follows
        // a link in it.
        page.getWebViewClient().onPageFinished(web, guide);
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(page.getLastLoadedUrl().contains("body{background:#fffde7}"));
        page.pushEntryToHistory(guide);
        page.pushEntryToHistory(guide + "#voting");

        item.onBackPressed();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(item.isFinishing());
        item.onBackPressed();
        assertTrue(item.isFinishing());
    }
}
