/*
 * Drives the Play tab through four server events in one session, waiting after each switch for the
 * text that screen shows, so each new state must replace the screen on a later poll.
 */
package com.drarivex.game;

import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/** The Play tab polls the server and shows the screen its state names, or its outage. */
@RunWith(RobolectricTestRunner.class)
public class PollLoopTest {

    @Test
    public void playTabFollowsTheServersState() {
        MainActivity main = Play.start("off_air");
        Play.waitFor(main, "Sorry, we are not live");
        Play.switchEvent("buzzer_live");
        Play.waitFor(main, "Press the buzzer if you have heard enough!");
        Play.switchEvent("server_down");
        Play.waitFor(main, "Cannot connect");
        // Over capacity falls back to the not-live screen but also raises the busy toast, which
        // sets it apart from plain off air.
        Play.switchEvent("over_capacity");
        Play.waitFor(main, "Sorry, we are not live");
        assertEquals("The game is very busy right now. Please try again soon.", ShadowToast.getTextOfLatestToast());
    }
}
