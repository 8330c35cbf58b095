/*
 * Covers AppLink in both link forms. The first two tests start the app with a link and wait for
 * the request it should cause to appear in the stub server's log. The third test parses links
 * directly without starting the app. A link carrying command, type and id counts as a detail link,
 * while one with only a command and an id does not.
 */
package com.drarivex.latest;

import android.net.Uri;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.core.ui.AppLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A latest link opens the item the server has for it, a buzzer link reaches the server; link parsing. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {

    @Test
    public void articleLinkOpensTheItemTheServerHasForIt() {
        AppDriver.startApp(Uri.parse("talentcroatia://latest/article/id/101"));
        ArticleNewsItemActivity article = AppDriver.follow(ArticleNewsItemActivity.class, 20000);
        // The article title comes from the server's detail endpoint for the link's id, which is
        // why that exact request is required.
        assertTrue(AppDriver.server().requests().contains("GET /cms/detail/article/101"));
        assertEquals("Live shows start this Sunday", ((TextView) article.findViewById(R.id.newsItemTitleText)).getText().toString());
    }

    @Test
    public void unlockBuzzerLinkAsksTheServerToUnlockIt() {
        AppDriver.startApp(Uri.parse("talentcroatia://unlockbuzzer?id=gold"));
        // The unlock request is matched by its full text, so the link's id query value must appear
        // as a path segment.
        AppDriver.idleUntil(() -> AppDriver.server().requests().contains("POST /api/2/bling/talentcroatia/unlock/gold/"), 20000);
    }

    @Test
    public void bothLinkFormsParseIntoTheItemTheyName() {
        AppLink external = new AppLink("talentcroatia://latest/video/id/103");
        assertEquals("latest", external.getCommand());
        assertEquals("video", external.getType());
        assertEquals("103", external.getId());
        assertTrue(external.getIsDetail());

        // In the http form, the two numeric segments between the command and the type are skipped,
        // leaving type gallery and id 102.
        AppLink http = new AppLink("http://localhost:18080/latest/2026/12/gallery/102");
        assertEquals("latest", http.getCommand());
        assertEquals("gallery", http.getType());
        assertEquals("102", http.getId());
        assertTrue(http.getIsDetail());

        // With no type segment, the link names a tab rather than a detail item.
        AppLink tab = new AppLink("talentcroatia://contestant/id/7");
        assertEquals("contestant", tab.getCommand());
        assertFalse(tab.getIsDetail());
    }
}
