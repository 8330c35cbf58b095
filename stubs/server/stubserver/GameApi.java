/*
 * Event files are re-read on every request, so all the state the app changes lives in static maps
 * for the life of the process: sVotes holds vote totals per choice id across all users and is
 * added to each file's base counts, and sPlayers holds one Player per user id. Each signed route
 * runs while holding the GameApi.class monitor, the same lock the static synchronized
 * currentEventName and switchEvent take, so the maps are never touched by two requests at once. A
 * vote looks its choice id up in every event file, not only the current one, so answers given in a
 * past event still count when a later predictor or quiz reveal is read. Rankings merge the players
 * file with the signed-in users, and tied scores share a place, counted as one plus the number of
 * strictly higher scores.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in backend routes: the play-along game server. The poll state is the event named by
 * game/current_event.txt (or by the last POST to /stub/game/event?name=..., which switches it),
 * read from game/events/<name>.json (an outage event is answered with its http_status instead)
 * and completed from the state the app's requests change: the votes counted into each choice,
 * each player's answers and score, the friends bar, alerts saved and deleted, blings unlocked.
 * It also answers the score, leaderboard, quiz reveal, alerts wallet, bling list and the adsync
 * JS API. Every request must be signed with a DrariVex access token (see OAuthApi); the other
 * players come from game/players.json.
 */
final class GameApi {
    private static final String SLUG = "/api/2/talentcroatia/";
    private static final String VOTE_PATH = SLUG + "vote/";

    /** What the stand-in keeps per signed-in user. */
    private static final class Player {
        int score;
        /** The choice each poll was first answered with, by poll id. */
        final Map<Long, Long> answers = new LinkedHashMap<>();
        /** Votes sent per choice id. */
        final Map<Long, Integer> votes = new HashMap<>();
        /** The predictors already scored. */
        final Set<Long> predictorsScored = new HashSet<>();
        final Set<String> unlockedBlings = new HashSet<>();
        String lastBuzzerId;
        /** Alert ids in the wallet, newest last; null until first read (then filled from data). */
        List<String> wallet;
    }

    private static StubServer sServer;
    private static String sCurrentEvent;
    private static final Map<Long, Integer> sVotes = new HashMap<>();
    private static final Map<String, Player> sPlayers = new HashMap<>();
    private static final Map<String, JsonObject> sAdsyncAnswers = new LinkedHashMap<>();

    private GameApi() {
    }

    static void register(StubServer server) {
        sServer = server;
        server.route("/stub/game/event", GameApi::switchEvent);
        server.route(SLUG + "poll/", request -> signed(request, (r, user) -> poll(r, user, currentEventName())));
        server.route(SLUG + "event/", request -> signed(request, (r, user) -> poll(r, user,
                r.path.substring((SLUG + "event/").length()).replace("/", ""))));
        server.route(VOTE_PATH, request -> signed(request, GameApi::vote));
        server.route(SLUG + "quiz_reveal/", request -> signed(request, GameApi::quizReveal));
        server.route(SLUG + "score/", request -> signed(request, GameApi::score));
        server.route(SLUG + "leaderboard", request -> signed(request, GameApi::leaderboard));
        server.route("/api/2/alerts/", request -> signed(request, GameApi::alerts));
        server.route("/api/2/bling/", request -> signed(request, GameApi::bling));
        server.route("/api/2/adsync/", request -> signed(request, GameApi::adsync));
    }

    private interface UserRoute {
        StubServer.Reply handle(StubServer.Request request, OAuthApi.User user) throws IOException;
    }

    private static StubServer.Reply signed(StubServer.Request request, UserRoute route) throws IOException {
        OAuthApi.User user = OAuthApi.userOf(request);
        if (user == null)
            return StubServer.Reply.text(401, "not signed with a DrariVex access token");
        synchronized (GameApi.class) {
            return route.handle(request, user);
        }
    }

    // ---------------------------------------------------------------------------------- state

    private static Player player(OAuthApi.User user) {
        return sPlayers.computeIfAbsent(user.id, id -> new Player());
    }

    private static synchronized String currentEventName() throws IOException {
        if (sCurrentEvent == null)
            sCurrentEvent = sServer.read("game/current_event.txt").trim();
        return sCurrentEvent;
    }

    private static synchronized StubServer.Reply switchEvent(StubServer.Request request) throws IOException {
        String name = request.param("name");
        if ("POST".equals(request.method)) {
            if (name == null || !Files.isRegularFile(sServer.data().resolve("game/events/" + name + ".json")))
                return StubServer.Reply.text(404, "no event " + name);
            sCurrentEvent = name;
        }
        return StubServer.Reply.text(200, currentEventName());
    }

    private static JsonObject readJson(String relative) throws IOException {
        return JsonParser.parseString(sServer.read(relative)).getAsJsonObject();
    }

    /** Every event file, by name. */
    private static Map<String, JsonObject> allEvents() throws IOException {
        Map<String, JsonObject> events = new LinkedHashMap<>();
        try (DirectoryStream<Path> dir = Files.newDirectoryStream(sServer.data().resolve("game/events"), "*.json")) {
            for (Path file : dir) {
                String name = file.getFileName().toString();
                events.put(name.substring(0, name.length() - 5), readJson("game/events/" + name));
            }
        }
        return events;
    }

    /** The polls of an event (data.polls, data.poll and the predictor, which carries choices too). */
    private static List<JsonObject> polls(JsonObject event) {
        List<JsonObject> polls = new ArrayList<>();
        JsonObject data = event.getAsJsonObject("data");
        if (data == null)
            return polls;
        if (data.has("polls"))
            for (JsonElement poll : data.getAsJsonArray("polls"))
                polls.add(poll.getAsJsonObject());
        if (data.has("poll"))
            polls.add(data.getAsJsonObject("poll"));
        if (data.has("predictor"))
            polls.add(data.getAsJsonObject("predictor"));
        return polls;
    }

    private static int intOf(JsonObject object, String key, int fallback) {
        return object != null && object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsInt() : fallback;
    }

    private static String baseUrl(StubServer.Request request) {
        return "http://" + request.header("Host");
    }

    private static String absolute(StubServer.Request request, String url) {
        return url.startsWith("/") ? baseUrl(request) + url : url;
    }

    // ----------------------------------------------------------------------------------- poll

    /** GET poll/ (the current event) and event/<name>/ (an event by name, as midweek items link them). */
    private static StubServer.Reply poll(StubServer.Request request, OAuthApi.User user, String name) throws IOException {
        if (!Files.isRegularFile(sServer.data().resolve("game/events/" + name + ".json")))
            return StubServer.Reply.text(404, "no event " + name);
        JsonObject event = readJson("game/events/" + name + ".json");
        // An outage event: the game server answers with its status instead of a poll state.
        if (event.has("http_status"))
            return StubServer.Reply.text(event.get("http_status").getAsInt(), event.get("message").getAsString());
        Player me = player(user);
        JsonObject data = event.has("data") ? event.getAsJsonObject("data") : new JsonObject();
        event.add("data", data);
        long eventId = event.has("event") ? event.get("event").getAsLong() : 0;

        for (JsonObject poll : polls(event)) {
            countChoices(poll, "votes", true);
            JsonObject pollData = poll.getAsJsonObject("data");
            if (pollData != null && pollData.has("force_buzzer"))
                pollData.add("force_buzzer", blingJson(request, pollData.get("force_buzzer").getAsString()));
        }
        if (data.has("results"))
            for (JsonElement result : data.getAsJsonArray("results"))
                countChoices(result.getAsJsonObject(), "result", false);
        if (data.has("items"))
            for (JsonElement item : data.getAsJsonArray("items"))
                for (String key : new String[] {"image", "phone_image", "tablet_image"})
                    if (item.getAsJsonObject().has(key))
                        item.getAsJsonObject().addProperty(key, absolute(request, item.getAsJsonObject().get(key).getAsString()));
        if (data.has("quiz_reveal"))
            data.addProperty("quiz_reveal", absolute(request, data.get("quiz_reveal").getAsString()));
        if (isCrossesBuzzer(event))
            data.addProperty("buzzed_percentage", buzzedPercentage(event));
        if (data.has("events"))
            for (JsonElement past : data.getAsJsonArray("events"))
                completePastEvent(request, past.getAsJsonObject(), user, me);

        data.add("user", playerJson(user, me, true, event));
        if (data.has("polls") || data.has("poll")) {
            JsonObject friends = new JsonObject();
            JsonObject users = new JsonObject();
            friends.add(user.id, playerJson(user, me, true, event));
            boolean linked = user.facebook || user.twitter;
            for (JsonElement other : readPlayers()) {
                JsonObject o = other.getAsJsonObject().deepCopy();
                boolean friend = linked && o.has("friend") && o.remove("friend").getAsBoolean();
                o.remove("friend");
                (friend ? friends : users).add(o.get("id").getAsString(), o);
            }
            data.add("friends", friends);
            data.add("users", users);
        }
        event.addProperty("user", user.id);
        event.addProperty("event", eventId);
        return StubServer.Reply.json(event.toString());
    }

    /** Adds the counted votes to each choice's base count (under key) and works out percentages. */
    private static void countChoices(JsonObject poll, String key, boolean voteUrls) {
        if (!poll.has("choice_set"))
            return;
        JsonArray choices = poll.getAsJsonArray("choice_set");
        int total = 0;
        for (JsonElement element : choices) {
            JsonObject choice = element.getAsJsonObject();
            long id = choice.get("id").getAsLong();
            int count = intOf(choice, key, 0) + sVotes.getOrDefault(id, 0);
            choice.addProperty(key, count);
            total += count;
            if (voteUrls && !choice.has("vote_url"))
                choice.addProperty("vote_url", VOTE_PATH + id + "/");
        }
        for (JsonElement element : choices) {
            JsonObject choice = element.getAsJsonObject();
            choice.addProperty("percentage", total == 0 ? 0 : Math.round(100f * choice.get(key).getAsInt() / total));
        }
        if (!voteUrls)
            poll.addProperty("total_votes", total);
    }

    private static boolean isCrossesBuzzer(JsonObject event) {
        for (JsonObject poll : polls(event))
            if (poll.has("data") && poll.getAsJsonObject("data").has("buzzer_style")
                    && "crosses".equals(poll.getAsJsonObject("data").get("buzzer_style").getAsString()))
                return true;
        return false;
    }

    /** The share (0-100) of all players, signed-in users and the others, who pressed the buzzer. */
    private static int buzzedPercentage(JsonObject event) throws IOException {
        Set<Long> buzzerChoices = new HashSet<>();
        for (JsonObject poll : polls(event))
            for (JsonElement choice : poll.getAsJsonArray("choice_set"))
                if ("buzzer".equals(choice.getAsJsonObject().get("choice").getAsString()))
                    buzzerChoices.add(choice.getAsJsonObject().get("id").getAsLong());
        int buzzed = 0;
        for (Player player : sPlayers.values())
            for (Long choice : buzzerChoices)
                if (player.votes.containsKey(choice)) {
                    buzzed++;
                    break;
                }
        int everyone = readPlayers().size() + OAuthApi.users().size();
        return 100 * buzzed / Math.max(1, everyone);
    }

    /** Scores a closed predictor for this player, and gives a playalong alert its save URL. */
    private static void completePastEvent(StubServer.Request request, JsonObject past, OAuthApi.User user, Player me) {
        JsonObject pastData = past.getAsJsonObject("data");
        if ("predictor_close".equals(past.get("type").getAsString())) {
            JsonObject predictor = pastData.getAsJsonObject("predictor");
            long correct = pastData.getAsJsonArray("correct").get(0).getAsJsonObject().get("id").getAsLong();
            Long predicted = me.answers.get(predictor.get("id").getAsLong());
            int points = predicted != null && predicted == correct ? intOf(predictor.getAsJsonObject("data"), "score", 0) : 0;
            if (predicted != null && me.predictorsScored.add(predictor.get("id").getAsLong()))
                me.score += points;
            pastData.addProperty("points", points);
        } else if (pastData.has("alert")) {
            JsonObject alert = pastData.getAsJsonObject("alert");
            alert.addProperty("url", baseUrl(request) + "/api/2/alerts/userid/save/" + alert.get("id").getAsInt() + "/");
            alert.addProperty("image", absolute(request, alert.get("image").getAsString()));
        }
    }

    private static JsonArray readPlayers() throws IOException {
        return JsonParser.parseString(sServer.read("game/players.json")).getAsJsonArray();
    }

    /** The signed-in player as the friends bar shows them, with their answers to this event. */
    private static JsonObject playerJson(OAuthApi.User user, Player me, boolean isMe, JsonObject event) {
        JsonObject json = new JsonObject();
        json.addProperty("id", user.id);
        json.addProperty("name", user.name());
        json.addProperty("avatar_url", user.picture());
        json.addProperty("score", me.score);
        json.addProperty("me", isMe);
        JsonObject answered = new JsonObject();
        for (JsonObject poll : polls(event)) {
            Long choiceId = me.answers.get(poll.get("id").getAsLong());
            if (choiceId == null || !poll.has("choice_set"))
                continue;
            for (JsonElement element : poll.getAsJsonArray("choice_set")) {
                JsonObject choice = element.getAsJsonObject();
                if (choice.get("id").getAsLong() == choiceId) {
                    JsonObject set = new JsonObject();
                    set.addProperty("choice", choice.get("choice").getAsString());
                    set.addProperty("choice_id", choiceId);
                    set.addProperty("votes", me.votes.getOrDefault(choiceId, 0));
                    answered.add(poll.get("id").getAsString(), set);
                }
            }
        }
        json.add("choice_set", answered);
        return json;
    }

    // ----------------------------------------------------------------------------------- vote

    /** POST vote/<choiceId>/ with idtoken, count and (buzzer) buzzerID. */
    private static StubServer.Reply vote(StubServer.Request request, OAuthApi.User user) throws IOException {
        if (!"POST".equals(request.method))
            return StubServer.Reply.text(405, "POST only");
        String idtoken = request.param("idtoken");
        if (idtoken == null || !idtoken.startsWith("android:"))
            return StubServer.Reply.text(400, "idtoken missing");
        int count;
        try {
            count = Integer.parseInt(request.param("count"));
        } catch (RuntimeException e) {
            return StubServer.Reply.text(400, "count missing");
        }
        long choiceId = Long.parseLong(request.path.substring(VOTE_PATH.length()).replace("/", ""));
        for (JsonObject event : allEvents().values()) {
            for (JsonObject poll : polls(event)) {
                if (!poll.has("choice_set"))
                    continue;
                for (JsonElement element : poll.getAsJsonArray("choice_set")) {
                    JsonObject choice = element.getAsJsonObject();
                    if (choice.get("id").getAsLong() == choiceId)
                        return countVote(request, user, poll, choice, count);
                }
            }
        }
        return StubServer.Reply.text(404, "no choice " + choiceId);
    }

    private static StubServer.Reply countVote(StubServer.Request request, OAuthApi.User user, JsonObject poll,
                                              JsonObject choice, int count) {
        Player me = player(user);
        long pollId = poll.get("id").getAsLong();
        long choiceId = choice.get("id").getAsLong();
        sVotes.merge(choiceId, count, Integer::sum);
        me.votes.merge(choiceId, count, Integer::sum);
        if (request.param("buzzerID") != null)
            me.lastBuzzerId = request.param("buzzerID");
        // The first answer to a poll is the one that counts (and scores when it is right).
        if (!me.answers.containsKey(pollId)) {
            me.answers.put(pollId, choiceId);
            if (choice.has("is_correct") && choice.get("is_correct").getAsBoolean())
                me.score += intOf(poll.getAsJsonObject("data"), "score", 0);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("team_full", false);
        reply.addProperty("added_to_team", false);
        JsonObject votedPoll = new JsonObject();
        votedPoll.addProperty("id", pollId);
        if (poll.has("question"))
            votedPoll.add("question", poll.get("question"));
        reply.add("poll", votedPoll);
        JsonObject userJson = new JsonObject();
        userJson.addProperty("score", me.score);
        userJson.addProperty("id", user.id);
        reply.add("user", userJson);
        JsonObject voted = new JsonObject();
        voted.addProperty("id", choiceId);
        reply.add("voted", voted);
        return StubServer.Reply.json(reply.toString());
    }

    // ----------------------------------------------------------------- quiz reveal and scores

    /** GET quiz_reveal/<eventId>/: the player's right answers and points in that event's polls. */
    private static StubServer.Reply quizReveal(StubServer.Request request, OAuthApi.User user) throws IOException {
        long eventId = Long.parseLong(request.path.substring((SLUG + "quiz_reveal/").length()).replace("/", ""));
        Player me = player(user);
        for (JsonObject event : allEvents().values()) {
            if (!event.has("event") || event.get("event").getAsLong() != eventId || !event.getAsJsonObject("data").has("polls"))
                continue;
            int questions = 0, correct = 0, score = 0;
            for (JsonElement element : event.getAsJsonObject("data").getAsJsonArray("polls")) {
                JsonObject poll = element.getAsJsonObject();
                questions++;
                Long answer = me.answers.get(poll.get("id").getAsLong());
                for (JsonElement c : poll.getAsJsonArray("choice_set")) {
                    JsonObject choice = c.getAsJsonObject();
                    if (answer != null && choice.get("id").getAsLong() == answer
                            && choice.has("is_correct") && choice.get("is_correct").getAsBoolean()) {
                        correct++;
                        score += intOf(poll.getAsJsonObject("data"), "score", 0);
                    }
                }
            }
            JsonObject reveal = new JsonObject();
            reveal.addProperty("user_id", user.id);
            reveal.addProperty("quiz_id", String.valueOf(eventId));
            reveal.addProperty("event_id", eventId);
            reveal.addProperty("questions", questions);
            reveal.addProperty("correct", correct);
            reveal.addProperty("score", score);
            return StubServer.Reply.json(reveal.toString());
        }
        return StubServer.Reply.text(404, "no quiz event " + eventId);
    }

    /** Every player with a score: the other players from data and the signed-in users. */
    private static List<JsonObject> ranking(OAuthApi.User viewer) throws IOException {
        List<JsonObject> rows = new ArrayList<>();
        boolean linked = viewer.facebook || viewer.twitter;
        for (JsonElement other : readPlayers()) {
            JsonObject row = other.getAsJsonObject().deepCopy();
            row.addProperty("friend", linked && row.has("friend") && row.get("friend").getAsBoolean());
            rows.add(row);
        }
        for (OAuthApi.User user : OAuthApi.users()) {
            JsonObject row = new JsonObject();
            row.addProperty("id", user.id);
            row.addProperty("name", user.name());
            row.addProperty("avatar_url", user.picture());
            row.addProperty("score", sPlayers.containsKey(user.id) ? sPlayers.get(user.id).score : 0);
            row.addProperty("friend", false);
            row.addProperty("me", user == viewer);
            rows.add(row);
        }
        rows.sort((a, b) -> b.get("score").getAsInt() - a.get("score").getAsInt());
        for (JsonObject row : rows) {
            int better = 0;
            for (JsonObject other : rows)
                if (other.get("score").getAsInt() > row.get("score").getAsInt())
                    better++;
            row.addProperty("place", better + 1);
        }
        return rows;
    }

    /** GET score/<id>/: that player's score and rank. */
    private static StubServer.Reply score(StubServer.Request request, OAuthApi.User user) throws IOException {
        String id = request.path.substring((SLUG + "score/").length()).replace("/", "");
        for (JsonObject row : ranking(user)) {
            if (row.get("id").getAsString().equals(id)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("score", row.get("score").getAsInt());
                reply.addProperty("rank", row.get("place").getAsInt());
                return StubServer.Reply.json(reply.toString());
            }
        }
        return StubServer.Reply.text(404, "no player " + id);
    }

    /** GET leaderboard: everyone (top first), friends (with the player), top 100 and the player. */
    private static StubServer.Reply leaderboard(StubServer.Request request, OAuthApi.User user) throws IOException {
        JsonArray everyone = new JsonArray();
        JsonArray friends = new JsonArray();
        JsonObject mine = null;
        for (JsonObject row : ranking(user)) {
            JsonObject out = new JsonObject();
            out.addProperty("id", row.get("id").getAsString());
            out.add("name", row.get("name"));
            out.add("avatar_url", row.get("avatar_url"));
            out.addProperty("score", row.get("score").getAsInt());
            out.addProperty("place", row.get("place").getAsInt());
            out.addProperty("count", 1);
            boolean isMe = row.has("me") && row.get("me").getAsBoolean();
            out.addProperty("me", isMe);
            everyone.add(out);
            if (isMe)
                mine = out;
            if (isMe || row.get("friend").getAsBoolean())
                friends.add(out);
        }
        JsonArray top100 = new JsonArray();
        for (int i = 0; i < Math.min(100, everyone.size()); i++)
            top100.add(everyone.get(i));
        JsonObject reply = new JsonObject();
        reply.add("friends", friends);
        reply.add("everyone", everyone);
        reply.add("top100", top100);
        reply.add("user", mine);
        return StubServer.Reply.json(reply.toString());
    }

    // --------------------------------------------------------------------------------- alerts

    /**
     * GET alerts/<user>/ (the wallet), POST alerts/<user>/save/<alertId>/ (from the alert popup;
     * the app sends the literal "userid" until it knows its id) and DELETE alerts/<user>/<alertId>/.
     */
    private static StubServer.Reply alerts(StubServer.Request request, OAuthApi.User user) throws IOException {
        String[] parts = request.path.substring("/api/2/alerts/".length()).split("/");
        if (!parts[0].equals(user.id) && !parts[0].equals("userid"))
            return StubServer.Reply.text(403, "not this user's alerts");
        Player me = player(user);
        JsonObject catalogue = readJson("game/alerts.json");
        if (me.wallet == null) {
            me.wallet = new ArrayList<>();
            for (JsonElement id : catalogue.getAsJsonArray("wallet"))
                me.wallet.add(id.getAsString());
        }
        if ("GET".equals(request.method) && parts.length == 1) {
            JsonArray alerts = new JsonArray();
            for (int i = me.wallet.size() - 1; i >= 0; i--)
                alerts.add(alertJson(request, user, catalogue, me.wallet.get(i)));
            JsonObject reply = new JsonObject();
            reply.addProperty("user_id", user.id);
            reply.add("alerts", alerts);
            return StubServer.Reply.json(reply.toString());
        }
        if ("POST".equals(request.method) && parts.length == 3 && "save".equals(parts[1])) {
            if (!catalogue.getAsJsonObject("alerts").has(parts[2]))
                return StubServer.Reply.text(404, "no alert " + parts[2]);
            if (!me.wallet.contains(parts[2]))
                me.wallet.add(parts[2]);
            return StubServer.Reply.json(alertJson(request, user, catalogue, parts[2]).getAsJsonObject("data").toString());
        }
        if ("DELETE".equals(request.method) && parts.length == 2) {
            return me.wallet.remove(parts[1]) ? StubServer.Reply.json("{\"deleted\":\"" + parts[1] + "\"}")
                    : StubServer.Reply.text(404, "no alert " + parts[1] + " in the wallet");
        }
        return StubServer.Reply.text(405, "unsupported alerts request");
    }

    private static JsonObject alertJson(StubServer.Request request, OAuthApi.User user, JsonObject catalogue, String id) {
        JsonObject alert = catalogue.getAsJsonObject("alerts").getAsJsonObject(id).deepCopy();
        JsonObject data = alert.getAsJsonObject("data");
        data.addProperty("alert_id", id);
        data.addProperty("delete_url", "/api/2/alerts/" + user.id + "/" + id + "/");
        if (data.has("image"))
            data.addProperty("image", absolute(request, data.get("image").getAsString()));
        return alert;
    }

    // ---------------------------------------------------------------------------------- bling

    /** GET bling/<app>/user/<user>/ and POST bling/<app>/unlock/<uid>/ (unlocks it): the user's blings. */
    private static StubServer.Reply bling(StubServer.Request request, OAuthApi.User user) throws IOException {
        String[] parts = request.path.substring("/api/2/bling/".length()).split("/");
        Player me = player(user);
        JsonArray catalogue = JsonParser.parseString(sServer.read("game/blings.json")).getAsJsonArray();
        if (parts.length == 3 && "unlock".equals(parts[1]) && "POST".equals(request.method)) {
            boolean known = false;
            for (JsonElement bling : catalogue)
                known |= bling.getAsJsonObject().get("uid").getAsString().equals(parts[2]);
            if (!known)
                return StubServer.Reply.text(404, "no bling " + parts[2]);
            me.unlockedBlings.add(parts[2]);
        } else if (!(parts.length == 3 && "user".equals(parts[1]) && parts[2].equals(user.id))) {
            return StubServer.Reply.text(404, "unsupported bling request");
        }
        // The user's blings: those everyone has (enabled in the data) and those unlocked.
        JsonArray reply = new JsonArray();
        for (JsonElement element : catalogue) {
            String uid = element.getAsJsonObject().get("uid").getAsString();
            JsonObject bling = blingJson(request, uid);
            if (me.unlockedBlings.contains(uid) || bling.get("enabled").getAsBoolean()) {
                bling.addProperty("enabled", true);
                reply.add(bling);
            }
        }
        return StubServer.Reply.json(reply.toString());
    }

    /** A bling of game/blings.json, with absolute asset URLs (a poll's force_buzzer names one by uid). */
    private static JsonObject blingJson(StubServer.Request request, String uid) throws IOException {
        for (JsonElement element : JsonParser.parseString(sServer.read("game/blings.json")).getAsJsonArray()) {
            JsonObject bling = element.getAsJsonObject().deepCopy();
            if (!bling.get("uid").getAsString().equals(uid))
                continue;
            for (String key : new String[] {"thumbnail", "scalable_buzzer", "scalable_pressed", "buzzer_sound", "more_info_url"})
                if (bling.has(key))
                    bling.addProperty(key, absolute(request, bling.get(key).getAsString()));
            return bling;
        }
        throw new IOException("no bling " + uid);
    }

    // --------------------------------------------------------------------------------- adsync

    /**
     * The adsync pages' API (AndroidNative.postApiData and apiget://): POST adsync/answer/<page>/
     * records this user's answer (form values) and GET adsync/answers/<page>/ returns every user's
     * answers counted by value.
     */
    private static StubServer.Reply adsync(StubServer.Request request, OAuthApi.User user) {
        String[] parts = request.path.substring("/api/2/adsync/".length()).split("/");
        if (parts.length != 2)
            return StubServer.Reply.text(404, "unsupported adsync request");
        String key = parts[1] + "/" + user.id;
        if ("answer".equals(parts[0]) && "POST".equals(request.method)) {
            JsonObject answer = new JsonObject();
            for (Map.Entry<String, String> field : request.form.entrySet())
                answer.addProperty(field.getKey(), field.getValue());
            sAdsyncAnswers.put(key, answer);
        } else if (!"answers".equals(parts[0])) {
            return StubServer.Reply.text(404, "unsupported adsync request");
        }
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> entry : sAdsyncAnswers.entrySet())
            if (entry.getKey().startsWith(parts[1] + "/"))
                for (Map.Entry<String, JsonElement> field : entry.getValue().entrySet())
                    counts.merge(field.getKey() + "=" + field.getValue().getAsString(), 1, Integer::sum);
        JsonObject reply = new JsonObject();
        reply.addProperty("page", parts[1]);
        JsonObject countsJson = new JsonObject();
        for (Map.Entry<String, Integer> count : counts.entrySet())
            countsJson.addProperty(count.getKey(), count.getValue());
        reply.add("counts", countsJson);
        reply.add("mine", sAdsyncAnswers.getOrDefault(key, new JsonObject()));
        return StubServer.Reply.json(reply.toString());
    }
}
