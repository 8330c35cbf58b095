/*
 * Taps the Latest card with a given headline and checks the article screen it opens. The screen
 * must load the body HTML into its web view, fill the title and date, fetch the item's image from
 * the stub server, and share through a chooser. Latest.tapCard starts the app and taps the card,
 * and AppDriver.follow returns the activity that tap started.
 */
package com.drarivex.latest;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An article card opens the article screen with the item's details, and it can be shared. */
@RunWith(RobolectricTestRunner.class)
public class ArticleTest {

    @Test
    public void articleCardOpensTheDetailsWithBodyAndShares() {
        Latest.tapCard("Live shows start this Sunday");
        ArticleNewsItemActivity article = AppDriver.follow(ArticleNewsItemActivity.class, 10000);
        ShadowWebView body = shadowOf((WebView) article.findViewById(R.id.articleNewsMainText));
        // The body arrives through loadDataWithBaseURL after the screen opens; the shadow keeps
        // only the last call, so the test waits until it is non-null before reading its data.
        AppDriver.idleUntil(() -> body.getLastLoadDataWithBaseURL() != null, 10000);
        assertTrue(body.getLastLoadDataWithBaseURL().data.contains("The first <b>live show</b> opens on Sunday"));
        assertEquals("Live shows start this Sunday", ((TextView) article.findViewById(R.id.newsItemTitleText)).getText().toString());
        assertTrue(((TextView) article.findViewById(R.id.card_date)).getText().length() > 0);
        // The image request is matched by prefix, so any width value in its query passes.
        AppDriver.idleUntil(() -> AppDriver.server().requests().stream().anyMatch(r -> r.startsWith("GET /images/news_101.png?width=")), 10000);

        MenuItem share = ((Toolbar) article.findViewById(R.id.toolbar_actionbar)).getMenu().findItem(R.id.menu_share);
        assertTrue(share.isVisible());
        ((Toolbar) article.findViewById(R.id.toolbar_actionbar)).getMenu().performIdentifierAction(R.id.menu_share, 0);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The share action starts a chooser that wraps the real ACTION_SEND intent in
        // EXTRA_INTENT, so that intent is unwrapped before its action and text are checked.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://localhost:18080/share/news/101"));
    }
}
