package com.drarivex.game;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** A yes / no vote, then the reveal shows the share the votes give. */
@RunWith(RobolectricTestRunner.class)
public class DecisionTimeTest {

    @Test
    public void yesVoteTipsTheReveal() {
        MainActivity main = Play.start("decision_time");
        Play.waitFor(main, "Should Maja Horvat go through to the final?");
        main.findViewById(R.id.button_option_1).findViewById(R.id.poll_img_bg).performClick();
        Play.waitForRequest("POST /api/2/talentcroatia/vote/50101/");

        // 2 yes and 2 no before this vote: 3 of 5 said yes.
        Play.switchEvent("decision_time_reveal");
        Play.waitFor(main, "Said YES");
        assertTrue(AppDriver.showsText(main, "60%"));
    }
}
