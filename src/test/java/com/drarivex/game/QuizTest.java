package com.drarivex.game;

import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A poll answer is sent as a vote, counted by the server and shown back as percentages. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {

    @Test
    public void pollAnswerIsCountedAndShownInThePercentages() {
        MainActivity main = Play.start("poll");
        Play.waitFor(main, "Who gave the performance of the night?");
        Play.tap(main, "The Dalmatians");
        Play.waitForRequest("POST /api/2/talentcroatia/vote/20103/");
        // 2, 1 and 0 votes before; with this vote the second and third choices hold 25% each.
        Play.waitFor(main, "25%");
    }
}
