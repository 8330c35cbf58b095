/*
 * Unit-level checks of game rules that build the engine objects directly instead of driving
 * screens; only the poll-error test also needs the app's local server, for the sign-in request.
 * The tests share no fields. alertsShown parses a JSON event, feeds it to an anonymous
 * GameController whose listener is a counting proxy, and returns how many alert popups were
 * attempted. Preferences saved in the alert test change the results of its later calls within the
 * same test, so those assertions depend on their order.
 */
package com.drarivex.game;

import android.view.View;

import com.drarivex.AppDriver;
import com.drarivex.game.engine.requests.EventHandler;
import com.drarivex.game.engine.requests.EventListener;
import com.drarivex.game.engine.requests.EventPostHandler;
import com.drarivex.game.engine.requests.EventPostPendingObject;
import com.drarivex.game.engine.requests.EventPostRequest;
import com.drarivex.game.playalong.decision_time.GameDecisionTimeController;
import com.drarivex.game.playalong.midweek.GameMidweekController;
import com.drarivex.game.playalong.quiz.GameQuizController;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.PlayalongGameController;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.talent.playalong.buzzer.GameBuzzerController;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.http.Http;
import com.drarivex.shared.engine.parsers.JsonParser;
import com.drarivex.shared.engine.requests.OAuthServerRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpResponseException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the game jobs rest on: state to screen, vote queue and retry, poll errors, alert popups. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * Shorthand for the error type passed to each onError call below; the HttpResponseException's
     * status code is what changes between cases.
     */
    private static final OAuthServerRequest.OAuthServerRequestListener.ErrorType HTTP =
            OAuthServerRequest.OAuthServerRequestListener.ErrorType.HTTP;

    @Test
    public void stateNamesPickTheirScreenAndUnknownOnesNone() {
        // findPlayalongForState maps a server state name to a controller; the mixed-case
        // "Buzzer_Live" is asserted to resolve to the buzzer controller, so a change to case
        // handling breaks this test.
        PlayalongGameController states = PlayalongGameController.getInstance();
        assertTrue(states.findPlayalongForState("trivia_quiz_reveal", null) instanceof GameQuizController);
        assertTrue(states.findPlayalongForState("decision_time_reveal", null) instanceof GameDecisionTimeController);
        assertTrue(states.findPlayalongForState("Buzzer_Live", null) instanceof GameBuzzerController);
        assertTrue(states.findPlayalongForState("midweek", null) instanceof GameMidweekController);
        // A state no rule names gives null rather than a default controller, so callers must cope
        // with null.
        assertNull(states.findPlayalongForState("off_air", null));
        // Midweek embeds its playalong by the poll type, which names no state.
        assertNull(states.findPlayalongForState("buzzer", null));
        // The three-argument overload with true resolves by poll type, so the bare "buzzer" that
        // fails as a state name matches here.
        assertTrue(states.findPlayalongForState("buzzer", null, true) instanceof GameBuzzerController);
    }

    @Test
    public void votesQueueUpPerChoiceAndPostWithTheIdToken() throws Exception {
        // A relative vote path is expanded against the local server base to give the full URL
        // checked next; the numeric argument matches the id in the path.
        EventPostPendingObject pending = new EventPostPendingObject("/api/2/talentcroatia/vote/7/", 7L);
        assertEquals("http://localhost:18080/api/2/talentcroatia/vote/7/", pending.getVoteURL());
        pending.incrementPendingVotes();
        pending.incrementPendingVotes();
        pending.addUpdateExtraPostData(Collections.singletonMap("buzzerID", "bling-gold"));
        // Copy then reset: the copy keeps the count of 2 and the extra data, while the original
        // drops to zero pending votes, as the last assertion shows.
        EventPostPendingObject sent = new EventPostPendingObject(pending);
        pending.reset();

        EventPostRequest request = new EventPostRequest(sent.getVoteURL(), Http.CacheMode.FORCE_DONT_USE, sent, null, null, null);
        // getPostData is not public on OAuthServerRequest, so reflection reads the form pairs the
        // request would send; their order is asserted: idtoken first, then count, then the extra
        // post data.
        Method form = OAuthServerRequest.class.getDeclaredMethod("getPostData");
        form.setAccessible(true);
        List<String> pairs = new ArrayList<>();
        for (Object pair : (List<?>) form.invoke(request))
            pairs.add(((NameValuePair) pair).getName() + "=" + ((NameValuePair) pair).getValue());
        // Only the fixed prefix of the id token is compared; the rest is not checked.
        assertTrue(pairs.get(0).startsWith("idtoken=android:"));
        assertEquals("count=2", pairs.get(1));
        assertEquals("buzzerID=bling-gold", pairs.get(2));
        assertEquals(0, pending.getPendingVotes());
    }

    @Test
    public void failedVotesAreRetriedFirstUpToThreeTimes() {
        EventPostHandler handler = new EventPostHandler();
        EventPostPendingObject vote = new EventPostPendingObject("/api/2/talentcroatia/vote/7/", 7L);
        EventPostRequest request = new EventPostRequest(vote.getVoteURL(), Http.CacheMode.FORCE_DONT_USE, vote, null, null, null);
        // Each of the first three failures keeps the same pending vote at the head of the retry
        // queue; the fourth failure drops it, so a vote is retried at most three times.
        for (int failure = 1; failure <= 3; failure++) {
            handler.onError(request, HTTP, new HttpResponseException(500, "down"));
            assertSame(vote, handler.firstFailedPost());
        }
        handler.onError(request, HTTP, new HttpResponseException(500, "down"));
        assertNull(handler.firstFailedPost());

        EventPostPendingObject other = new EventPostPendingObject("/api/2/talentcroatia/vote/8/", 8L);
        EventPostRequest retried = new EventPostRequest(other.getVoteURL(), Http.CacheMode.FORCE_DONT_USE, other, null, null, null);
        handler.onError(retried, HTTP, new HttpResponseException(500, "down"));
        // A second vote that fails once and then succeeds through onResult leaves the queue, which
        // is then empty.
        handler.onResult(retried, null);
        assertNull(handler.firstFailedPost());
    }

    @Test
    public void pollErrorsShowTheRightScreen() {
        List<String> shown = new ArrayList<>();
        // EventHandler reports poll errors to its listener; each case below records one word per
        // listener call, so the list shows exactly which screens were asked for.
        EventHandler handler = new EventHandler();
        handler.setListener(new EventListener() {
            public void doServerUpdate(EventJson update) { shown.add("update"); }
            public void activateConnectionProblem() { shown.add("no_connection"); }
            public void activateSorryWeAreNotHere() { shown.add("not_here"); }
            public void activateOfflineRater(boolean overCapacity) { shown.add("offline " + overCapacity); }
        });
        // The request argument is null; these error paths use only the exception. A 429 asks for
        // the offline screen with overCapacity true.
        handler.onError(null, HTTP, new HttpResponseException(429, "busy"));
        assertEquals(Collections.singletonList("offline true"), shown);
        // The two 500 errors together add a single "no_connection" entry, bringing the list from 1
        // to 2 entries.
        handler.onError(null, HTTP, new HttpResponseException(500, "down"));
        handler.onError(null, HTTP, new HttpResponseException(500, "down"));
        assertEquals(2, shown.size());
        assertEquals("no_connection", shown.get(1));

        // The third 401 in a row signs in afresh.
        AppDriver.server();
        for (int i = 0; i < 3; i++)
            handler.onError(null, HTTP, new HttpResponseException(401, "who"));
        Play.waitForRequest("GET /api/1.0/oauth/request_token/");
    }

    /** A screen that only runs the shared server-update rules, reporting alert popup attempts. */
    private static int alertsShown(String eventJson) throws Exception {
        // A one-element array lets the lambda count calls, since a captured local must be
        // effectively final.
        int[] attempts = new int[1];
        CommonGameListener listener = (CommonGameListener) Proxy.newProxyInstance(GameRulesTest.class.getClassLoader(),
                new Class<?>[] {CommonGameListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("attemptShowAlertPopup"))
                        attempts[0]++;
                    // Boolean listener methods answer false and the rest null; only
                    // attemptShowAlertPopup is counted.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        EventJson event = new JsonParser<EventJson>(EventJson.class).parse(
                new ByteArrayInputStream(eventJson.getBytes(StandardCharsets.UTF_8)), "UTF-8", false);
        // An anonymous GameController with empty lifecycle and view hooks runs safeServerUpdate
        // from its instance initializer, so constructing it applies the event's shared rules to
        // the counting listener.
        new GameController(listener) {
            { safeServerUpdate(event); }
            public void onResume() { }
            public void onPause() { }
            protected int getLayoutResID() { return 0; }
            public StatusPanelType statusPanelType() { return StatusPanelType.NONE; }
            protected void attachView(View view) { }
            public void userPressedHelp() { }
            public void userPressedRestartGame() { }
        };
        return attempts[0];
    }

    /**
     * Builds an event numbered 9 with poll id 77 and one playalong_alert whose event key is a1;
     * these values make up the preference keys the alert test saves.
     */
    private static String eventIn(String state) {
        return "{\"state\":\"" + state + "\",\"event\":9,\"data\":{\"polls\":[{\"id\":77}],"
                + "\"events\":[{\"type\":\"playalong_alert\",\"event\":\"a1\",\"data\":{\"alert\":{\"id\":1}}}]}}";
    }

    @Test
    public void alertPopsUpInValidStatesOrAfterTheUserAnswered() throws Exception {
        // buzzer_live shows the alert at once; poll and decision_time show it only after the
        // user's answer to event 9, poll 77 is saved under the keys built from those numbers;
        // trivia_quiz shows it in none of these calls.
        assertEquals(1, alertsShown(eventIn("buzzer_live")));
        assertEquals(0, alertsShown(eventIn("trivia_quiz")));
        assertEquals(0, alertsShown(eventIn("poll")));
        GameUtils.saveLongPref("game_quiz_9_poll_77_answered", 5);
        assertEquals(1, alertsShown(eventIn("poll")));
        assertEquals(0, alertsShown(eventIn("decision_time")));
        GameUtils.saveLongPref("decisiontime_pollid_77_choiceid", 3);
        assertEquals(1, alertsShown(eventIn("decision_time")));
        // Once handled (closed or saved), an alert never pops up again.
        GameUtils.saveBooleanPref("playalong_alert_alertid_a1", true);
        assertEquals(0, alertsShown(eventIn("buzzer_live")));
    }
}
