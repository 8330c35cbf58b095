/*
 * Plays the "buzzer_live" poll: five taps send a vote without exploding, and the sixth sends a
 * second vote and opens BuzzerExplodedAlert. The alert's share button starts a chooser around the
 * share text and closes the alert. press waits for the buzzer to come back up between taps, and
 * BuzzerThresholdTest uses it as well.
 */
package com.drarivex.game;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.talent.playalong.buzzer.BuzzerExplodedAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buzzer taps are votes counted on the wheel; at the poll's threshold it explodes and the explosion can be shared. */
@RunWith(RobolectricTestRunner.class)
public class BuzzerTest {

    /** Taps the buzzer and waits until it is up again (a press holds it down). */
    static void press(View buzzer) {
        buzzer.performClick();
        // Waits until the buzzer is visible again, with 10000 as the limit.
        AppDriver.idleUntil(() -> buzzer.getVisibility() == View.VISIBLE, 10000);
    }

    @Test
    public void tapsVoteAndTheSixthExplodes() {
        MainActivity main = Play.start("buzzer_live");
        Play.waitFor(main, "Press the buzzer if you have heard enough!");
        View buzzer = main.findViewById(R.id.image_buzzer);
        // The counter container's first child is visible for this poll.
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.layout_counter_container)).getChildAt(0).getVisibility());
        for (int tap = 1; tap <= 5; tap++)
            press(buzzer);
        // After five taps, vote 10101 has been posted and no exploded alert has appeared.
        Play.waitForRequest("POST /api/2/talentcroatia/vote/10101/");
        assertFalse(ShadowDialog.getLatestDialog() instanceof BuzzerExplodedAlert);

        // The poll's buzzer_explode is 6.
        buzzer.performClick();
        // The sixth tap isn't followed by press's wait; vote 10102 is waited for instead, and the
        // alert is expected by then.
        Play.waitForRequest("POST /api/2/talentcroatia/vote/10102/");
        Dialog exploded = ShadowDialog.getLatestDialog();
        assertTrue(exploded instanceof BuzzerExplodedAlert);
        assertTrue(AppDriver.visibleTexts(exploded.getWindow().getDecorView()).contains("You blew up the buzzer!"));
        exploded.findViewById(R.id.button_share).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT, and its text is read from there.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("I blew up the buzzer!", share.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(exploded.isShowing());
    }
}
