/*
 * Checks the three-step anonymous sign-in against the local server's request log, then how
 * DrarivexOAuth treats listeners added during a sign-in and a malformed access-token reply. The
 * second test reads existing handlers from StubServer's private mRoutes map through route, wraps
 * or replaces them, and restores the access-token handler in finally.
 */
package com.drarivex.game;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.OAuthController;
import com.drarivex.shared.engine.oAuth.DrarivexOAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
        // The request-token and access-token fetches bracket the anonymous account call, which
        // must come right after the request token, and polling must start only after the access
        // token.
        int step1 = asked.indexOf("GET /api/1.0/oauth/request_token/");
        int step3 = asked.indexOf("POST /api/1.0/oauth/access_token/");
        assertTrue(step1 >= 0 && step3 > step1);
        // step1 + 1 requires that no other request is logged between the request token and the
        // anon call.
        assertTrue(asked.get(step1 + 1).startsWith("GET /api/2/oauth/talentcroatia/anon/"));
        assertTrue(asked.indexOf("GET /api/2/talentcroatia/poll/") > step3);
    }

    @Test
    public void callersDuringSignInWaitForTheAccessTokenAndAMalformedReplyFailsForEach() throws Exception {
        Play.start("off_air");
        AppDriver.idleUntil(() -> OAuthController.getInstance().Consumer() != null, 20000);
        List<String> told = new ArrayList<>();
        StubServer server = AppDriver.server();

        // Signing in afresh: callers arriving once the request token is held wait for the end.
        CountDownLatch stepTwo = new CountDownLatch(1);
        // The anon route is wrapped, not replaced: the latch holds the sign-in at step two, then
        // the original handler answers as before.
        StubServer.Route account = route("/api/2/oauth/");
        server.route("/api/2/oauth/talentcroatia/anon/", request -> {
            try {
                stepTwo.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return account.handle(request);
        });
        // Counting anon requests beforehand lets the wait below detect this sign-in reaching step
        // two, although earlier sign-ins already logged that path.
        long anon = server.requests().stream().filter(r -> r.contains("/anon/")).count();
        OAuthController.getInstance().reauthenticateToDrarivex();
        AppDriver.idleUntil(() -> server.requests().stream().filter(r -> r.contains("/anon/")).count() > anon, 20000);
        // This listener removes itself on failure; the malformed-reply section checks that a
        // removal during notification still lets the later recorder be told.
        DrarivexOAuth.getInstance().setupWithDrariVex(new DrarivexOAuth.DrariVexOAuthListener() {
            public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
            }

            // Stops listening once told of a failure, as a listener may.
            public void accessTokenRetrievalFailed(int failedFunction) {
                DrarivexOAuth.getInstance().removeListener(this);
            }
        });
        // Registered while step two is blocked, so nothing is told until the latch opens; after
        // that the recorder gets exactly one token, equal to the stored preference.
        DrarivexOAuth.getInstance().setupWithDrariVex(new RecordingListener(told));
        assertEquals(0, told.size());
        stepTwo.countDown();
        AppDriver.idleUntil(() -> told.size() == 1, 20000);
        assertEquals("token " + GameUtils.getStringPref("DRARIVEX_ACCESS_TOKEN", null), told.get(0));

        // An access-token reply without a token and secret fails the sign-in, and each listener is
        // told, also after one before it stopped listening.
        String path = "/api/1.0/oauth/access_token/";
        StubServer.Route accessToken = route(path);
        // A reply with oauth_token but no secret; the recorder expects the failure to be reported
        // with code 3.
        server.route(path, request -> StubServer.Reply.text(200, "oauth_token=half"));
        try {
            OAuthController.getInstance().reauthenticateToDrarivex();
            AppDriver.idleUntil(() -> told.size() == 2, 20000);
            assertEquals("failed 3", told.get(1));
            // The failed sign-in leaves no access token behind.
            assertNull(DrarivexOAuth.getInstance().getAccessToken());
        } finally {
            server.route(path, accessToken);
        }
    }

    @SuppressWarnings("unchecked")
    private static StubServer.Route route(String prefix) throws Exception {
        Field routes = StubServer.class.getDeclaredField("mRoutes");
        routes.setAccessible(true);
        return ((Map<String, StubServer.Route>) routes.get(AppDriver.server())).get(prefix);
    }

    /**
     * Turns each callback into a string the test compares: "token " plus the consumer's token, or
     * "failed " plus the failure code.
     */
    private static final class RecordingListener implements DrarivexOAuth.DrariVexOAuthListener {
        private final List<String> mTold;

        RecordingListener(List<String> told) {
            mTold = told;
        }

        public void accessTokenRetrieved(CommonsHttpOAuthConsumer consumer) {
            mTold.add("token " + consumer.getToken());
        }

        public void accessTokenRetrievalFailed(int failedFunction) {
            mTold.add("failed " + failedFunction);
        }
    }
}
