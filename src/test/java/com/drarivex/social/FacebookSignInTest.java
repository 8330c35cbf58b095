/*
 * Signs in with Facebook from the drawer, then checks that the account server got exactly one link
 * request and that the stored user name and avatar match the server's profile. It then logs out
 * from the drawer and waits until the drawer offers sign-in again.
 */
package com.drarivex.social;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import static org.junit.Assert.assertEquals;

/** Facebook sign-in and sign-out from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest {

    @Test
    public void signInLinksTheTokenToTheUserAndStoresNameAndPictureAndLogOutUndoesIt() throws IOException {
        MainActivity main = Social.signInWithFacebook();
        // Sign-in is finished once the drawer label flips to log out; this is polled for up to
        // 20000 ms.
        AppDriver.idleUntil(() -> Social.drawerLabels(main).contains("Log out of Facebook"), 20000);
        // Exactly one link request must reach the account server, so a retried or doubled sign-in
        // fails here.
        assertEquals(1, Social.requests("POST /api/2/oauth/talentcroatia/facebook/FB"));
        // The account server's profile of the linked Facebook user.
        JsonObject profile = JsonParser.parseString(AppDriver.server().read("game/accounts.json")).getAsJsonObject()
                .getAsJsonObject("facebook").getAsJsonObject("*");
        // The name the app stores must be the profile's name; the empty argument is passed as is.
        assertEquals(profile.get("name").getAsString(), GameUtils.getDrarivexUserName(""));
        assertEquals(profile.get("picture").getAsString(), GameUtils.getDrarivexUserAvatarUrl());

        Social.drawerEntry(main, "Log out of Facebook");
        // Logging out must post the logout request exactly once before the drawer is checked.
        AppDriver.idleUntil(() -> Social.requests("POST /api/2/oauth/facebook/talentcroatia/logout") == 1, 10000);
        // The drawer returns to offering sign-in only after the logout completes.
        AppDriver.idleUntil(() -> Social.drawerLabels(main).contains("Log in with Facebook"), 10000);
    }
}
