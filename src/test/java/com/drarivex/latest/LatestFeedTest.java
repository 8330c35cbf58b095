/*
 * Starts the app as a returning user so that remote categories are requested, then checks the
 * Latest feed. The checks cover the category tabs, loading the next page from the bottom of the
 * list, the change of a tapped card's type label from new to read, and pull-to-refresh. Cards are
 * found through the Latest helpers, which read only the page now shown.
 */
package com.drarivex.latest;

import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Latest feed, its category tabs, paging by the server's next link and the read mark. */
@RunWith(RobolectricTestRunner.class)
public class LatestFeedTest {

    @Test
    public void tabsShowLocalAndRemoteCategoriesAndTheEndOfTheListLoadsTheNextPage() {
        MainActivity main = Latest.startReturning();
        // Remote categories arrive after the local ones, so a remote title such as Backstage is
        // the sign that both sets are in.
        AppDriver.idleUntil(() -> AppDriver.visibleTexts(main.findViewById(R.id.sliding_categories)).contains("Backstage"), 20000);
        List<String> tabs = AppDriver.visibleTexts(main.findViewById(R.id.sliding_categories));
        assertEquals("ALL", tabs.get(0));
        assertTrue(tabs.containsAll(Arrays.asList("VIDEOS", "PHOTOS", "ARTICLES", "Judges", "Contestants", "Backstage")));

        assertNotNull(Latest.scrollTo(main, "Semi-final preview"));
        // The first page holds 10 items, so reaching a later card must have requested the next
        // page at offset 10.
        assertTrue(AppDriver.server().requests().contains("GET /cms/items?limit=10&offset=10"));
    }

    @Test
    public void aTappedCardLosesItsNewMarkAndPullingDownReloadsThePage() {
        MainActivity main = Latest.startReturning();
        AppDriver.idleUntil(() -> Latest.card(main, "Live shows start this Sunday") != null, 20000);
        TextView type = Latest.card(main, "Live shows start this Sunday").findViewById(R.id.card_news_item_type);
        int unread = main.getResources().getColor(R.color.card_news_type_new);
        assertEquals(unread, type.getCurrentTextColor());
        Latest.card(main, "Live shows start this Sunday").performClick();
        // The same TextView is read right after the click, so the read colour must be applied in
        // place, without a reload.
        assertEquals(main.getResources().getColor(R.color.card_news_type_read), type.getCurrentTextColor());

        // Counted before the pull, so a rise afterwards proves the pull made a new first-page
        // request.
        int loads = AppDriver.requestCount("GET /cms/items?limit=10");
        Latest.pullDown(main);
        AppDriver.idleUntil(() -> AppDriver.requestCount("GET /cms/items?limit=10") > loads, 10000);
        AppDriver.idleUntil(() -> Latest.card(main, "Live shows start this Sunday") != null, 10000);
    }

    @Test
    public void scrollingAsAPullStartsTheReloadKeepsTheListWhole() {
        MainActivity main = Latest.startReturning();
        AppDriver.idleUntil(() -> Latest.card(main, "Live shows start this Sunday") != null, 20000);
        Latest.pullDown(main);
        // Scrolling far down while the reload is under way; the card showing again proves the
        // reload left a whole list behind.
        Latest.grid(main).scrollBy(0, 3000);
        AppDriver.idleUntil(() -> Latest.card(main, "Live shows start this Sunday") != null, 10000);
    }
}
