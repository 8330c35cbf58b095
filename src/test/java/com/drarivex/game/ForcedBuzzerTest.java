/*
 * Plays the "midweek" poll; its bling button opens GameActivity, which requests the gold buzzer
 * image. From there the bling picker is opened and "Classic red" is picked, and the result goes to
 * GameActivity by hand. After resuming, the buzzer must show the red drawable, so the pick wins
 * over the gold one.
 */
package com.drarivex.game;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.ListView;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.talent.playalong.bling.BlingListActivity;
import com.drarivex.game.ui.activities.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The midweek buzzer's expand button opens GameActivity on the forced (golden) buzzer;
 * a bling picked there overrides the forced one.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedBuzzerTest {

    @Test
    public void pickInGameActivityOverridesTheForcedBuzzer() {
        MainActivity main = Play.start("midweek");
        Play.waitFor(main, "Buzz for your favourite act of the week");
        // Here the bling button opens GameActivity, not the picker directly.
        main.findViewById(R.id.image_bling).performClick();

        ActivityController<GameActivity> game = Play.follow(GameActivity.class);
        Play.waitFor(game.get(), "Buzz for your favourite act of the week");
        // The gold image request shows that GameActivity started on the golden buzzer.
        Play.waitForRequest("GET /game/blings/gold_up.png");
        game.get().findViewById(R.id.image_bling).performClick();
        // Paused before the picker is followed, as an activity switch would do.
        game.pause();

        ActivityController<BlingListActivity> picker = Play.follow(BlingListActivity.class);
        Play.waitFor(picker.get(), "Classic red");
        ListView list = picker.get().findViewById(R.id.bling_list);
        // Row 0 is "Classic red"; its result is delivered to GameActivity with the picker's intent
        // and null data.
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(game.get()).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        game.resume();
        ImageView buzzer = game.get().findViewById(R.id.image_buzzer);
        // The drawable must come from buzzer_red_up, so the pick has replaced the golden buzzer.
        assertEquals(R.drawable.buzzer_red_up, shadowOf(buzzer.getDrawable()).getCreatedFromResId());
    }
}
