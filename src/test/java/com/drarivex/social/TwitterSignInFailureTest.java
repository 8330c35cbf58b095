package com.drarivex.social;

import android.support.v4.app.Fragment;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.SharedConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The error paths of Twitter sign-in: a login cancelled on Twitter's page, and an account link that fails. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignInFailureTest {

    @Test
    public void cancelledLoginLinksNothingAndAFailedLinkIsReportedOnce() {
        MainActivity main = AppDriver.startApp(null);
        AppDriver.idleUntil(() -> OAuthController.getInstance().Consumer() != null, 20000);
        // Cancel on Twitter's page: the callback carries no verifier, so no access token is asked.
        Social.drawerEntry(main, "Log in with Twitter");
        Social.confirm(main, "BASIC_DIALOG_FRAG");
        Social.answerTwitterLogin(main, false);
        AppDriver.idleFor(500);
        assertEquals(0, Social.requests("POST /twitter/oauth/access_token"));
        assertTrue(Social.drawerLabels(main).contains("Log in with Twitter"));

        // The account server goes away: linking the Twitter account fails, and is reported once.
        SharedConfig.getInstance().getSharedConfigJson().serverAccesspoint = "http://localhost:9";
        Social.drawerEntry(main, "Log in with Twitter");
        Social.confirm(main, "BASIC_DIALOG_FRAG");
        Social.answerTwitterLogin(main, true);
        AppDriver.idleUntil(() -> errors(main) > 0, 20000);
        AppDriver.idleFor(500);
        assertEquals(1, errors(main));
        assertTrue(Social.drawerLabels(main).contains("Log in with Twitter"));
    }

    private static int errors(MainActivity main) {
        int shown = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if ("TWITTER_ERROR".equals(f.getTag()))
                shown++;
        return shown;
    }
}
