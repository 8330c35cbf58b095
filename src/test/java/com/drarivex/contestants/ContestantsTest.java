/*
 * Exercises the Contestants tab of the real MainActivity, which AppDriver starts against the stub
 * server. Each test opens the tab with openTab, then drives the screen with performClick and waits
 * with AppDriver.idleUntil, because the screen changes only after requests and looper work. The
 * helpers ids, avatar, shownName and findByText only read the view tree; the tests also check the
 * requests the server recorded. The last test runs the activity through pause, stop, a memory
 * trim, restart and resume, and expects new fetches of the contestants and the config.
 */
package com.drarivex.contestants;

import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.adapters.ContestantPagerAdapter;
import com.drarivex.contentbase.ui.fragments.BioFragment;
import com.drarivex.contentbase.ui.fragments.ContestantsFragment;
import com.drarivex.contentbase.ui.views.ContestantAvatar;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contestants tab, and the refresh when the app comes back to the foreground. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so that the songs list lays out every song.
@Config(qualifiers = "w360dp-h1400dp")
public class ContestantsTest {

    /**
     * The preview URL below is built on this base, so that it equals the data source registered
     * with ShadowMediaPlayer.
     */
    private static final String B = "http://localhost:18080";

    private static MainActivity openTab() {
        MainActivity main = AppDriver.startApp(null);
        main.findViewById(R.id.tab_contestants).performClick();
        // Six contestants (ids 1 to 6) come from the feed; waiting for all of them means the
        // carousel is filled before any test clicks.
        AppDriver.idleUntil(() -> ids(main).size() == 6, 20000);
        return main;
    }

    /**
     * Returns contestant ids in carousel order. It returns an empty list while the carousel or its
     * adapter is absent, so idleUntil can poll it before the tab has loaded.
     */
    private static List<Integer> ids(MainActivity main) {
        List<Integer> ids = new ArrayList<>();
        ViewPager carousel = main.findViewById(R.id.contestant_carousel);
        if (carousel != null && carousel.getAdapter() != null)
            for (int i = 0; i < carousel.getAdapter().getCount(); i++)
                ids.add(((ContestantPagerAdapter) carousel.getAdapter()).getItem(i).id);
        return ids;
    }

    private static ContestantAvatar avatar(MainActivity main, int id) {
        // Avatars are found by a tag equal to the contestant id, not by page index, so the lookup
        // still works after the carousel reorders.
        return ((ViewPager) main.findViewById(R.id.contestant_carousel)).findViewWithTag(id);
    }

    private static String shownName(MainActivity main) {
        return ((TextView) main.findViewById(R.id.contestant_name)).getText().toString();
    }

    @Test
    public void carouselPutsWinnersThenFavouritesThenTheRestAndAFavouriteMovesUp() {
        MainActivity main = openTab();
        // Feed order is 1..6; Petra (3) is a winner.
        assertEquals(Arrays.asList(3, 1, 2, 4, 5, 6), ids(main));
        assertEquals("Petra Novak", shownName(main));
        assertTrue(AppDriver.showsText(main, "Team Marko"));

        // A tap on Maja selects her; a tap on her heart makes her a favourite.
        avatar(main, 5).getClickableArea().performClick();
        AppDriver.idleUntil(() -> "Maja Jurić".equals(shownName(main)), 5000);
        avatar(main, 5).getFavouriteButton().performClick();
        // With 5 as a favourite the order becomes winner 3, favourite 5, then 1, 2, 4, 6.
        AppDriver.idleUntil(() -> ids(main).equals(Arrays.asList(3, 5, 1, 2, 4, 6)), 5000);
        // Index 1 is Maja's new place, so the selection follows her as she moves and her name
        // stays shown.
        AppDriver.idleUntil(() -> ((ViewPager) main.findViewById(R.id.contestant_carousel)).getCurrentItem() == 1, 5000);
        assertEquals("Maja Jurić", shownName(main));
    }

    @Test
    public void subTabsShowTheContestantsSongsVideosBioInstagramTwitterAndVote() {
        MainActivity main = openTab();
        ContestantsFragment fragment = (ContestantsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Songs is the first tab; a tap on a song plays its preview through MediaPlayer.
        avatar(main, 1).getClickableArea().performClick();
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "Rolling in the Deep"), 5000);
        String preview = B + "/voting/media/preview_1_1.mp3";
        // Registers a 30-second duration with no preparation delay for this exact URL, so
        // ShadowMediaPlayer can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Uri.parse(preview)), new ShadowMediaPlayer.MediaInfo(30000, 0));
        View card = findByText(main.findViewById(R.id.contestant_content_frame), "Hallelujah");
        // Climbs from the title text to the card ancestor that holds the thumbnail.
        while (card.findViewById(R.id.card_thumbnail) == null)
            card = (View) card.getParent();
        card.findViewById(R.id.card_thumbnail).performClick();
        // Playback starts asynchronously, so the test polls the fragment's player.
        AppDriver.idleUntil(() -> fragment.getPlayer() != null && fragment.getPlayer().isPlaying(), 5000);
        assertEquals(preview, fragment.getPlayingUrl());

        // Maja has one song where Ana had two: the list drops the second row.
        avatar(main, 5).getClickableArea().performClick();
        // Both conditions are needed: Halo appearing shows the list was updated, and the missing
        // Ana song shows the second row was dropped.
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "Halo") && !AppDriver.showsText(main, "Rolling in the Deep"), 5000);

        main.findViewById(R.id.videos_tab_container).performClick();
        // The Latest feed with Maja's tag (her videos, or all items when no video category matches).
        AppDriver.idleUntil(() -> AppDriver.showsText(main, "Audition rewind") || AppDriver.showsText(main, "Meet the twelve finalists"), 10000);
        // The Latest feed request must end with the tags=contestants filter.
        assertTrue(AppDriver.server().requests().stream().anyMatch(r -> r.startsWith("GET /cms/items") && r.endsWith("&tags=contestants")));
        // A Latest item outside the filtered feed must not show.
        assertFalse(AppDriver.showsText(main, "Judges pick their favourites"));

        main.findViewById(R.id.profile_tab_container).performClick();
        // The bio arrives as HTML given to loadDataWithBaseURL, so the shadow's last loaded data
        // is searched for a phrase from it.
        AppDriver.idleUntil(() -> {
            WebView bio = main.findViewById(R.id.webview_bio);
            return bio != null && shadowOf(bio).getLastLoadDataWithBaseURL() != null
                    && shadowOf(bio).getLastLoadDataWithBaseURL().data.contains("bakery in Zadar");
        }, 10000);

        main.findViewById(R.id.instagram_tab_container).performClick();
        // The Instagram and Twitter tabs are confirmed by the requests they send for the selected
        // contestant's handle.
        AppDriver.idleUntil(() -> AppDriver.server().requests().contains("GET /social/instagram/user/majajuric"), 10000);
        main.findViewById(R.id.ic_tab_twitter).performClick();
        AppDriver.idleUntil(() -> AppDriver.server().requests().contains("GET /social/twitter/list/majajuric"), 10000);

        // The vote panel of the chosen contestant, without a carousel of its own.
        main.findViewById(R.id.ic_tab_vote).performClick();
        AppDriver.idleUntil(() -> main.findViewById(R.id.layout_carousel_area) != null, 5000);
        // The vote panel's own carousel area exists but is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.layout_carousel_area).getVisibility());
    }

    @Test
    public void backToTheSongsTabRemovesTheSubTabFragmentItLeaves() {
        MainActivity main = openTab();
        ContestantsFragment fragment = (ContestantsFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        main.findViewById(R.id.profile_tab_container).performClick();
        // Waits until BioFragment is the child fragment in the contestant content frame.
        AppDriver.idleUntil(() -> fragment.getChildFragmentManager().findFragmentById(R.id.contestant_content_frame) instanceof BioFragment, 5000);

        // Songs is a plain view in the frame, so the bio fragment must not stay added behind it.
        main.findViewById(R.id.songs_tab_container).performClick();
        AppDriver.idleUntil(() -> main.findViewById(R.id.category_recycler_view) != null, 5000);
        // After the switch to Songs, no child fragment is left in that frame.
        assertNull(fragment.getChildFragmentManager().findFragmentById(R.id.contestant_content_frame));
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals text, or null.
     */
    private static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void comingBackToTheForegroundRefreshesContestantsAndTheConfig() {
        MainActivity main = openTab();
        // Counts taken before going to the background, so the wait below needs strictly more of
        // each request.
        int contestants = AppDriver.requestCount("GET /api/contestants");
        int configs = AppDriver.requestCount("GET /config/android.json");
        // The app goes to the background (stopped, then a low-memory trim) and comes back.
        Instrumentation instrumentation = ShadowInstrumentation.getInstrumentation();
        // The calls follow the order of a real trip to the background and back, with the memory
        // trim between stop and restart.
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        instrumentation.callActivityOnResume(main);
        // Both the contestants list and the config document must be fetched again.
        AppDriver.idleUntil(() -> AppDriver.requestCount("GET /api/contestants") > contestants && AppDriver.requestCount("GET /config/android.json") > configs, 10000);
    }
}
