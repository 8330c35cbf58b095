/*
 * Plays the "buzzer_crosses" poll, whose percent container shows, and counts taps up to the
 * threshold: 24 pressed taps leave no exploded alert and the 25th opens one.
 */
package com.drarivex.game;

import android.view.View;
import android.view.ViewGroup;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.talent.playalong.buzzer.BuzzerExplodedAlert;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A "crosses" poll shows the crosses, and without its own thresholds explodes at the talent config's trigger (25). */
@RunWith(RobolectricTestRunner.class)
public class BuzzerThresholdTest {

    @Test
    public void configTriggerAppliesWhenThePollHasNone() {
        MainActivity main = Play.start("buzzer_crosses");
        Play.waitFor(main, "How many of you want to stop this act?");
        View buzzer = main.findViewById(R.id.image_buzzer);
        assertEquals(View.VISIBLE, ((ViewGroup) main.findViewById(R.id.layout_percent_container)).getChildAt(0).getVisibility());
        // The 24 taps stop one short of 25; a threshold set one lower would make the next
        // assertion fail.
        for (int tap = 1; tap <= 24; tap++)
            BuzzerTest.press(buzzer);
        assertFalse(ShadowDialog.getLatestDialog() instanceof BuzzerExplodedAlert);
        buzzer.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BuzzerExplodedAlert);
    }
}
