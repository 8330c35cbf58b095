/*
 * Votes a prediction, leaves the predictor for off air and comes back, then moves to the result
 * event. Along the way it checks that the choice is still selected on return and that the right
 * prediction earns 20 points.
 */
package com.drarivex.game;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A prediction is voted, remembered for its event, and scored when the predictor closes. */
@RunWith(RobolectricTestRunner.class)
public class PredictorTest {

    @Test
    public void predictionIsRememberedAndScored() {
        MainActivity main = Play.start("predictor");
        Play.waitFor(main, "Will the judges buzz Luka?");
        main.findViewById(R.id.predictor_will_buzz_off).performClick();
        Play.waitForRequest("POST /api/2/talentcroatia/vote/40101/");

        // Passing through off_air replaces the predictor screen, so the selection seen on return
        // is restored rather than kept in the old view.
        Play.switchEvent("off_air");
        Play.waitFor(main, "Sorry, we are not live");
        Play.switchEvent("predictor");
        Play.waitFor(main, "Will the judges buzz Luka?");
        assertTrue(main.findViewById(R.id.predictor_will_buzz_off).isSelected());
        assertFalse(main.findViewById(R.id.predictor_wont_buzz_off).isSelected());

        // The result event scores the earlier prediction, which shows as +20.
        Play.switchEvent("predictor_result");
        Play.waitFor(main, "You predicted right!");
        assertTrue(AppDriver.showsText(main, "+20"));
    }
}
