package com.drarivex.game;

import android.net.Uri;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The setactivebuzzer deep link unlocks a bling the user lacks on the server and makes it the buzzer. */
@RunWith(RobolectricTestRunner.class)
public class BlingUnlockTest {

    @Test
    public void deepLinkUnlocksAndSelectsTheBling() {
        Play.switchEvent("buzzer_live");
        MainActivity main = AppDriver.startApp(Uri.parse("talentcroatia://setactivebuzzer?id=bling-disco"));
        Play.waitForRequest("POST /api/2/bling/talentcroatia/unlock/bling-disco/");
        main.findViewById(R.id.tab_play).performClick();
        Play.waitFor(main, "Press the buzzer if you have heard enough!");
        Play.waitForRequest("GET /game/blings/disco_up.png");
    }
}
