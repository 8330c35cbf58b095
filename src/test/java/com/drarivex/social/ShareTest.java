/*
 * Checks the share intents two screens build. A gallery photo opened through a deep link and the
 * scoreboard reached from the play tab each tap share. The shared helper then takes the chooser
 * the application started last, checks its title and plain-text send action, and returns the inner
 * intent. Each test then reads the subject or text from it.
 */
package com.drarivex.social;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemFullActivity;
import com.drarivex.contentbase.ui.activities.GalleryNewsItemGridActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.ui.activities.ScoreboardActivity;
import com.drarivex.shared.engine.OAuthController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a gallery photo and the scoreboard builds the chooser with the strings config's text. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** The message of the share chooser the app started last. */
    private static Intent shared() {
        // Takes the next started activity off the application's queue, so each call consumes one
        // started activity.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser wraps the real send intent, which is unpacked here.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send;
    }

    @Test
    public void galleryPhotoSharesItsOwnLink() {
        // Starts the app on the deep link for gallery 102, which opens the photo grid.
        AppDriver.startApp(Uri.parse("talentcroatia://latest/gallery/id/102"));
        GalleryNewsItemGridActivity grid = AppDriver.follow(GalleryNewsItemGridActivity.class, 20000);
        GridView cells = grid.findViewById(com.drarivex.contentbase.R.id.galleryNewsItemPhotoGrid);
        // Waits for all four photo cells to be laid out before tapping one.
        AppDriver.idleUntil(() -> cells.getChildCount() == 4, 10000);
        // Index 1 is the second photo, which is why the subject reads 2 of 4 and the link ends in
        // /photo/2.
        cells.getChildAt(1).performClick();
        GalleryNewsItemFullActivity full = AppDriver.follow(GalleryNewsItemFullActivity.class, 10000);
        android.support.v7.widget.Toolbar toolbar = full.findViewById(com.drarivex.shared.R.id.toolbar_actionbar);
        // Share is triggered through the toolbar menu item directly, with no flags.
        toolbar.getMenu().performIdentifierAction(com.drarivex.contentbase.R.id.menu_share, 0);
        Intent send = shared();
        assertEquals("Backstage photo 2 of 4", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See these photos: http://localhost:18080/share/photo/2", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void scoreboardSharesTheScoreAndRank() {
        MainActivity main = AppDriver.startApp(null);
        // The play tab is only used once the OAuth consumer is set, polled for up to 20000 ms.
        AppDriver.idleUntil(() -> OAuthController.getInstance().Consumer() != null, 20000);
        main.findViewById(com.drarivex.core.R.id.tab_play).performClick();
        // The player entry must exist and be shown before it can be tapped.
        AppDriver.idleUntil(() -> main.findViewById(com.drarivex.game.R.id.layout_player) != null
                && main.findViewById(com.drarivex.game.R.id.layout_player).isShown(), 20000);
        main.findViewById(com.drarivex.game.R.id.layout_player).performClick();
        ScoreboardActivity scoreboard = AppDriver.follow(ScoreboardActivity.class, 10000);
        // Share is tapped only after the leaderboard has been fetched once and given 500 ms to be
        // shown.
        AppDriver.idleUntil(() -> Social.requests("GET /api/2/talentcroatia/leaderboard") == 1, 10000);
        AppDriver.idleFor(500);
        scoreboard.findViewById(com.drarivex.game.R.id.image_share).performClick();
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        // The score must be 0, while the rank is any number with an ordinal suffix; the actual
        // text is the failure message.
        assertTrue(text, text.matches("I scored 0 points and I am \\d+(st|nd|rd|th) on the scoreboard!"));
    }
}
