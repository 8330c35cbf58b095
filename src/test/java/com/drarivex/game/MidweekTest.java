package com.drarivex.game;

import android.widget.ListView;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.ui.activities.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertTrue;

/**
 * The midweek hub with its embedded buzzer; an item opens GameActivity on the item's event,
 * whose answers are still sent after the screen is rebuilt (rotation) and show above the friends bar.
 */
@RunWith(RobolectricTestRunner.class)
public class MidweekTest {

    @Test
    public void itemOpensItsGameWhichStillVotesAfterARotation() {
        MainActivity main = Play.start("midweek");
        Play.waitFor(main, "Buzz for your favourite act of the week");
        ListView items = main.findViewById(R.id.list_items);
        AppDriver.idleUntil(() -> items.getChildCount() > 0, 20000);
        items.performItemClick(items.getChildAt(0), 0, 0);

        ActivityController<GameActivity> game = Play.follow(GameActivity.class);
        Play.waitFor(game.get(), "The big midweek quiz");
        game.recreate();
        Play.tap(game.get(), "Start the quiz");
        Play.waitFor(game.get(), "Zagreb");
        int barHeight = game.get().getResources().getDimensionPixelSize(R.dimen.social_bar_height);
        assertTrue(game.get().findViewById(R.id.layout_container).getHeight() > 0);
        assertTrue(game.get().findViewById(R.id.game_friends_panel).getHeight() <= barHeight);
        Play.tap(game.get(), "Zagreb");
        Play.waitForRequest("POST /api/2/talentcroatia/vote/30101/");
    }
}
