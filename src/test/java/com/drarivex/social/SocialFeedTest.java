/*
 * Drives the Social tab against served data: the Twitter list's order, refresh by pull and by
 * timed poll, recovery after a failed fetch, a refetch when the social config reloads, and the
 * Instagram grid with its filter chips. Every fetch check reads Social.requests before an action
 * and compares afterwards, so the request counts from opening the tab don't matter. pullToRefresh
 * imitates the gesture without touch events.
 */
package com.drarivex.social;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Social tab's Twitter feed from the show's proxy and its Instagram grid. */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedTest {

    @Test
    public void proxyTweetsOfTheConfiguredAccountsShowNewestFirstAndRefreshByPullAndPoll() {
        MainActivity main = Social.openSocialTab();
        // The served social config: 1001 and 1002 pass as they are, 2001, 9004 and 9005 only with a
        // filter term, other accounts never.
        assertEquals(Arrays.asList(5011L, 5010L, 5007L, 5005L, 5003L, 5001L), Social.tweetIds(main));
        // Tweet text from the proxy must be on screen, not only its id in the list.
        assertTrue(AppDriver.showsText(main, "Who impressed you most tonight? #TalentCroatia"));

        // The baseline is taken after the tab's first load, so later counts are relative to it.
        long fetched = Social.requests("GET /social/twitter/timeline");
        pullToRefresh(main);
        assertEquals(fetched + 1, Social.requests("GET /social/twitter/timeline"));

        // Advancing the main looper's clock by 60 seconds runs whatever the feed has posted for
        // that span, and the test expects a poll among it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // fetched + 2 counts the pull above plus the poll, so a poll that never fires times out
        // here.
        AppDriver.idleUntil(() -> Social.requests("GET /social/twitter/timeline") == fetched + 2, 10000);
    }

    /** Pulls the list down until it refreshes, then waits until the spinner stops. */
    private static void pullToRefresh(MainActivity main) {
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_social_list_view);
        // setRefreshing(true) only shows the spinner and does not call the listener, which is why
        // the listener is invoked by hand on the next line.
        swipe.setRefreshing(true);
        // mListener is a private field of SwipeRefreshLayout, read through Robolectric's
        // ReflectionHelpers, so this depends on that field keeping its name.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The wait ends only when the feed clears the spinner itself, which it must do after a
        // failed fetch too.
        AppDriver.idleUntil(() -> !swipe.isRefreshing(), 10000);
    }

    @Test
    public void aFailedFetchEndsTheRefreshAndTheNextOneGoesOut() {
        MainActivity main = Social.openSocialTab();
        SharedConfigJson shared = SharedConfig.getInstance().getSharedConfigJson();
        String proxy = shared.socialTwitproxyUrl;
        // The proxy URL is pointed at a local address where the fetch is expected to fail, so the
        // pull below runs the failure path.
        shared.socialTwitproxyUrl = "http://localhost:9/social/twitter/timeline";
        // The pull succeeds only if the spinner stops after the failure.
        pullToRefresh(main);
        // The URL is restored before the new baseline, so the next pull reaches the served proxy.
        shared.socialTwitproxyUrl = proxy;
        long fetched = Social.requests("GET /social/twitter/timeline");
        pullToRefresh(main);
        assertEquals(fetched + 1, Social.requests("GET /social/twitter/timeline"));
        // The list is back to the six tweets the first test lists.
        assertEquals(6, Social.tweetIds(main).size());
    }

    @Test
    public void aReloadedSocialConfigFetchesTheFeedAgainAndPollingGoesOn() {
        MainActivity main = Social.openSocialTab();
        long fetched = Social.requests("GET /social/twitter/timeline");
        // The social config is reloaded directly, and one more timeline fetch is expected to
        // follow.
        Config.getInstance().loadSocialConfig();
        AppDriver.idleUntil(() -> Social.requests("GET /social/twitter/timeline") == fetched + 1, 10000);
        AppDriver.idleUntil(() -> Social.tweetIds(main).size() == 6, 10000);

        // A poll still comes 60 seconds later, so reloading does not stop the polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        AppDriver.idleUntil(() -> Social.requests("GET /social/twitter/timeline") == fetched + 2, 10000);
    }

    @Test
    public void instagramTabShowsTheFirstFilterAndAChipLoadsItsFeed() {
        MainActivity main = Social.openSocialTab();
        main.findViewById(R.id.tab_instagram).performClick();
        AppDriver.idleFor(200);
        GridView grid = main.findViewById(R.id.instagram_grid);
        // The "all" feed has seven posts; the video among them has no standard image.
        AppDriver.idleUntil(() -> grid.getAdapter().getCount() == 6, 10000);
        // Grid items are image URL strings, and the first is the newest post's image in the "all"
        // feed.
        assertEquals("http://localhost:18080/social/images/insta_maja_studio.png", grid.getAdapter().getItem(0));

        LinearLayout chips = main.findViewById(R.id.filters_container);
        // The chip at index 1 is the second filter, and index 0 is the first filter, which the tab
        // shows on opening.
        View backstage = chips.getChildAt(1);
        assertEquals("Backstage", Social.text(backstage, R.id.customCategoryTabLabel));
        backstage.performClick();
        // The Backstage feed yields three images.
        AppDriver.idleUntil(() -> grid.getAdapter().getCount() == 3, 10000);
        assertEquals("http://localhost:18080/social/images/insta_rehearsal_ana.png", grid.getAdapter().getItem(0));
        // Selection moves from the first chip to the clicked one.
        assertTrue(backstage.isSelected());
        assertTrue(!chips.getChildAt(0).isSelected());
    }
}
