/*
 * Drives a video card from the feed through the player screen, acting as the media player itself
 * through Robolectric's VideoView shadow. The play helper waits until the view is told to start a
 * given media, then fires its prepared and completion listeners in turn. Calling it for pre-roll,
 * clip and post-roll in that order steps the player through its sequence. Tests then check the
 * player screen finishes, that tracking requests reached the stub server, and that a YouTube
 * rendition gets a YouTube player fragment.
 */
package com.drarivex.latest;

import android.media.MediaPlayer;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.VideoNewsItemActivity;
import com.drarivex.contentbase.ui.views.VideoControllerView;
import com.drarivex.core.ui.activities.MainActivity;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A video card plays the VAST pre-roll, the video, the post-roll, then returns to the feed; a
 * YouTube rendition plays in the YouTube player (R.bool.YOUTUBE_IFRAME is false).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /**
     * Prefix that every media URL the player loads from the stub server is expected to start with.
     */
    private static final String MEDIA = "http://localhost:18080/media/";

    @Test
    public void videoPlaysPreRollThenTheVideoThenPostRollWithControlsAndFinishes() {
        MainActivity main = Latest.tapCard("Judges pick their favourites");
        // Waits up to 10000 ms for the tapped card to open the player screen.
        VideoNewsItemActivity player = AppDriver.follow(VideoNewsItemActivity.class, 10000);
        VideoView video = player.findViewById(R.id.videoNewsItemStandard);
        ShadowVideoView screen = shadowOf(video);

        play(screen, MEDIA + "ad_preroll.mp4");
        // The controller is looked for only among the direct children of the video view's parent.
        VideoControllerView controls = findControls((ViewGroup) video.getParent());
        assertTrue(controls.isShowing());
        // Only the prefix is matched, so any clip file name under the media path is accepted.
        play(screen, MEDIA + "clip_");
        play(screen, MEDIA + "ad_postroll.mp4");
        // After the post-roll completes, the player screen must close by itself.
        assertTrue(player.isFinishing());
        // The player screen was started from the main screen for a result, with request code 42.
        assertEquals(42, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // Tracking requests are sent asynchronously, so the completion ping is polled for up to
        // 5000 ms rather than asserted at once.
        AppDriver.idleUntil(() -> AppDriver.server().requests().contains("GET /ads/track/complete?ad=sponsor_postroll"), 5000);
        // By now the pre-roll start ping has long been sent, so no wait is needed.
        assertTrue(AppDriver.server().requests().contains("GET /ads/track/start?ad=sponsor_preroll"));
    }

    @Test
    public void aPlaybackErrorOnThePostRollStillFinishesThePlayer() {
        Latest.tapCard("Judges pick their favourites");
        VideoNewsItemActivity player = AppDriver.follow(VideoNewsItemActivity.class, 10000);
        ShadowVideoView screen = shadowOf((VideoView) player.findViewById(R.id.videoNewsItemStandard));

        play(screen, MEDIA + "ad_preroll.mp4");
        play(screen, MEDIA + "clip_");
        // The post-roll is only waited for, not played, because it gets an error instead of a
        // completion.
        AppDriver.idleUntil(() -> screen.getVideoURIString().startsWith(MEDIA + "ad_postroll.mp4")
                && screen.getCurrentVideoState() == ShadowVideoView.START, 10000);
        // The error listener gets a null player, MEDIA_ERROR_UNKNOWN and extra 0, as the view
        // would on an unknown failure.
        screen.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AppDriver.idleFor(200);
        assertTrue(player.isFinishing());
    }

    @Test
    public void youTubeRenditionPlaysInTheYouTubePlayer() {
        Latest.tapCard("Semi-final preview");
        VideoNewsItemActivity player = AppDriver.follow(VideoNewsItemActivity.class, 10000);
        // The YouTube fragment is first waited for, then given 500 ms to be added before the
        // checks.
        AppDriver.idleUntil(() -> youTube(player) != null, 10000);
        AppDriver.idleFor(500);
        assertTrue(youTube(player).isAdded());
        assertFalse(player.isFinishing());
    }

    /**
     * Returns the first YouTube player fragment the screen's fragment manager holds, or null if
     * there is none yet.
     */
    private static Fragment youTube(VideoNewsItemActivity player) {
        for (Fragment f : player.getSupportFragmentManager().getFragments())
            if (f instanceof YouTubePlayerSupportFragment)
                return f;
        return null;
    }

    /** Waits for the player to start the media, lets it prepare and play to its end. */
    private static void play(ShadowVideoView screen, String media) {
        // Both the URI prefix and the START state are required, so the listeners fired below
        // belong to this media's start and not the previous one.
        AppDriver.idleUntil(() -> screen.getVideoURIString() != null && screen.getVideoURIString().startsWith(media)
                && screen.getCurrentVideoState() == ShadowVideoView.START, 10000);
        // The shown URI is read again so the prepared player gets the exact source, not just the
        // prefix.
        screen.getOnPreparedListener().onPrepared(prepared(screen.getVideoURIString()));
        // A null player is passed, as the player screen is expected not to use it on completion.
        screen.getOnCompletionListener().onCompletion(null);
        // 200 ms lets the player screen act on the completion before the next media is waited for.
        AppDriver.idleFor(200);
    }

    /** A media player that has prepared the media, as the view's own player would. */
    private static MediaPlayer prepared(String media) {
        try {
            // Registers a 1000 ms media with no preparation delay for this source, so the shadow
            // player has media info for it and prepare() can complete.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(1000, 0));
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(media);
            player.prepare();
            return player;
        } catch (IOException e) {
            // The shadow player is not expected to throw, so an IOException is turned into an
            // unchecked failure.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Scans direct children only and fails the test with an AssertionError when no controller
     * overlays the video.
     */
    private static VideoControllerView findControls(ViewGroup anchor) {
        for (int i = 0; i < anchor.getChildCount(); i++)
            if (anchor.getChildAt(i) instanceof VideoControllerView)
                return (VideoControllerView) anchor.getChildAt(i);
        throw new AssertionError("no controls over the video");
    }
}
