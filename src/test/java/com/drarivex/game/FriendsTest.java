package com.drarivex.game;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.ui.activities.ScoreboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The friends bar holds the other players of the poll; a tap on one shows their score and
 * rank, a tap on the player opens the scoreboard, whose friends tab asks to log in first.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    @Test
    public void friendScoreAndScoreboard() {
        MainActivity main = Play.start("buzzer_live");
        TwoWayView bar = friendsBar(main);
        int ivana = friend(bar, "Ivana Kos");
        bar.performItemClick(bar.getChildAt(ivana), ivana, ivana);
        Play.waitFor(main, "1st");
        assertTrue(AppDriver.showsText(main, "Ivana Kos"));
        assertTrue(AppDriver.showsText(main, "340"));

        bar.performItemClick(bar.getChildAt(ivana), ivana, ivana);
        main.findViewById(R.id.layout_player).performClick();
        ScoreboardActivity scores = Play.follow(ScoreboardActivity.class).get();
        Play.waitFor(scores, "Luka Novak");
        assertTrue(AppDriver.showsText(scores, "Ivana Kos"));
        scores.findViewById(R.id.tab_friends_scores).performClick();
        Play.waitFor(scores, "Log in to see your friends on the scoreboard");
    }

    @Test
    public void anotherFriendOpenedBeforeTheFirstScoreArrivesShowsTheirOwnScore() {
        MainActivity main = Play.start("buzzer_live");
        TwoWayView bar = friendsBar(main);
        int ivana = friend(bar, "Ivana Kos");
        int luka = friend(bar, "Luka Novak");

        // Open Ivana, close her and open Luka while Ivana's score is still on its way.
        bar.performItemClick(bar.getChildAt(ivana), ivana, ivana);
        bar.performItemClick(bar.getChildAt(ivana), ivana, ivana);
        bar.performItemClick(bar.getChildAt(luka), luka, luka);
        Play.waitFor(main, "275");
        assertTrue(AppDriver.showsText(main, "Luka Novak"));
    }

    /** Waits for the live buzzer screen and its friends bar with the poll's five players. */
    private static TwoWayView friendsBar(MainActivity main) {
        Play.waitFor(main, "Press the buzzer if you have heard enough!");
        TwoWayView bar = main.findViewById(R.id.friends_container);
        AppDriver.idleUntil(() -> bar.getAdapter() != null && bar.getAdapter().getCount() == 5, 20000);
        return bar;
    }

    private static int friend(TwoWayView bar, String name) {
        int position = 0;
        while (!name.equals(((EventJson.EventFriends) bar.getAdapter().getItem(position)).name))
            position++;
        return position;
    }
}
