package com.drarivex.game;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The anonymous DrariVex sign-in that the start runs and the game's requests are signed with. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void startSignsInAnonymouslyAndPollsWithTheToken() {
        MainActivity main = Play.start("off_air");
        assertFalse(GameUtils.getDrarivexUserId().isEmpty());
        Play.waitFor(main, "Sorry, we are not live");
        List<String> asked = AppDriver.server().requests();
        int step1 = asked.indexOf("GET /api/1.0/oauth/request_token/");
        int step3 = asked.indexOf("POST /api/1.0/oauth/access_token/");
        assertTrue(step1 >= 0 && step3 > step1);
        assertTrue(asked.get(step1 + 1).startsWith("GET /api/2/oauth/talentcroatia/anon/"));
        assertTrue(asked.indexOf("GET /api/2/talentcroatia/poll/") > step3);
    }
}
