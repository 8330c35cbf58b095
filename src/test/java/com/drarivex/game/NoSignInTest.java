package com.drarivex.game;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.engine.OAuthController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** With no DrariVex token the game never polls and the Play tab says it is not here. */
@RunWith(RobolectricTestRunner.class)
public class NoSignInTest {

    @Test
    public void withoutATokenThePlayTabShowsNotHere() {
        // Nothing listens on port 1 of this machine, so the sign-in fails.
        DebugSettings.getInstance().setDebugging(true);
        DebugSettings.getInstance().setHostname("localhost:1");
        MainActivity main = AppDriver.startApp(null);
        main.findViewById(R.id.tab_play).performClick();
        Play.waitFor(main, "Sorry, we are not live");
        assertNull(OAuthController.getInstance().Consumer());
        assertEquals(-1, AppDriver.server().requests().indexOf("GET /api/2/talentcroatia/poll/"));
    }
}
