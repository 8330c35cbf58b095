package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stand-in backend routes: the DrariVex voting engine and the contestant feed. The show's voting
 * state (votes accepted, voting visible) and the contestants come from voting/show.json and
 * voting/contestants.json; what the devices send is kept here in memory.
 * <ul>
 * <li>GET /api/contestants (shared contestant-feed-url): the contestants.</li>
 * <li>/voting/&lt;service&gt;/&lt;action&gt;/&lt;deviceId&gt; (shared voting-*-api), every request
 * signed by a DrariVex user (see {@link OAuthApi#userOf}), else 401:
 * <ul>
 * <li>GET state: the show's voting state, the device's registration state and the contestants
 * it voted for, and the contestants.</li>
 * <li>POST register, body {platform, receipt, signature}: registers the device on a licence the
 * Play licensing server signed. That server has no stand-in that grants a licence and no key of it
 * is held here, so no receipt verifies: the device stays "unregistered" and the state says so.</li>
 * <li>POST vote, body {contestant_id, ...}: 400 while votes are not accepted, 403 for a device
 * that is not registered; else the vote is counted (one per contestant) and the answer is
 * {state, voted}.</li>
 * <li>POST report, body {name, email, phone, message, logfile}: stores the report and answers it
 * with its id and dates. GET report lists the device's stored reports, oldest first.</li>
 * </ul></li>
 * </ul>
 * Other paths under /voting/ (contestant images, bios, song previews) are data files. POST
 * /stub/voting/show with server_accepts_votes and/or visible_on_client (true or false) changes the
 * show's voting state from then on, as the show's producers would.
 */
final class VotingApi {

    /** A device as the voting server knows it. */
    private static final class Device {
        /** Set to "registered" only on a verified licence, which cannot happen here (see above). */
        final String registration = "unregistered";
        final List<Integer> votedFor = new ArrayList<>();
        final JsonArray reports = new JsonArray();
    }

    private static final Map<String, Device> sDevices = new LinkedHashMap<>();
    /** Changes made to the show's voting state since the start, laid over voting/show.json. */
    private static final JsonObject sShowChanges = new JsonObject();
    private static int sNextReportId = 1;

    private VotingApi() {
    }

    static void register(StubServer server) {
        server.route("/api/contestants", request -> StubServer.Reply.json(server.read("voting/contestants.json")));
        server.route("/voting/", request -> voting(server, request));
        server.route("/stub/voting/show", VotingApi::changeShow);
    }

    private static StubServer.Reply changeShow(StubServer.Request request) {
        if (!"POST".equals(request.method))
            return StubServer.Reply.text(405, "POST only");
        synchronized (VotingApi.class) {
            for (String key : new String[] {"server_accepts_votes", "visible_on_client"})
                if (request.param(key) != null)
                    sShowChanges.addProperty(key, Boolean.parseBoolean(request.param(key)));
            return StubServer.Reply.json(sShowChanges.toString());
        }
    }

    private static synchronized JsonObject show(StubServer server) throws IOException {
        JsonObject show = JsonParser.parseString(server.read("voting/show.json")).getAsJsonObject();
        for (String key : sShowChanges.keySet())
            show.add(key, sShowChanges.get(key));
        return show;
    }

    private static StubServer.Reply voting(StubServer server, StubServer.Request request) throws IOException {
        String[] parts = request.path.substring("/voting/".length()).split("/");
        JsonObject show = show(server);
        if (parts.length != 3 || !parts[0].equals(show.get("service").getAsString()))
            return null;
        String action = parts[1];
        if (!action.equals("state") && !action.equals("register") && !action.equals("vote") && !action.equals("report"))
            return null;
        if (OAuthApi.userOf(request) == null)
            return StubServer.Reply.text(401, "not signed with a DrariVex access token");
        JsonObject body = new JsonObject();
        if ("POST".equals(request.method)) {
            try {
                JsonElement parsed = JsonParser.parseString(request.body);
                if (!parsed.isJsonObject())
                    return StubServer.Reply.text(400, "body must be a JSON object");
                body = parsed.getAsJsonObject();
            } catch (JsonSyntaxException e) {
                return StubServer.Reply.text(400, "body is not JSON");
            }
        } else if (!action.equals("state") && !action.equals("report")) {
            return StubServer.Reply.text(405, "POST only");
        }
        synchronized (VotingApi.class) {
            Device device = sDevices.computeIfAbsent(parts[2], id -> new Device());
            switch (action) {
                case "state":
                    return StubServer.Reply.json(state(server, show, device).toString());
                case "register":
                    // Only a licence signed by the licensing server registers a device, and none can
                    // be verified here (see above), so the answer is the unchanged state.
                    return StubServer.Reply.json(state(server, show, device).toString());
                case "vote":
                    return vote(server, show, device, body);
                default:
                    return report(device, request.method, body);
            }
        }
    }

    private static StubServer.Reply vote(StubServer server, JsonObject show, Device device, JsonObject body) throws IOException {
        if (!show.get("server_accepts_votes").getAsBoolean())
            return StubServer.Reply.text(400, "votes are not accepted now");
        if (!device.registration.equals("registered"))
            return StubServer.Reply.text(403, "device not registered");
        if (!body.has("contestant_id"))
            return StubServer.Reply.text(400, "contestant_id needed");
        int id = body.get("contestant_id").getAsInt();
        JsonObject contestant = null;
        for (JsonElement element : contestants(server))
            if (element.getAsJsonObject().get("id").getAsInt() == id)
                contestant = element.getAsJsonObject();
        if (contestant == null || !contestant.get("voteable").getAsBoolean())
            return StubServer.Reply.text(400, "no voteable contestant " + id);
        boolean voted = !device.votedFor.contains(id);
        if (voted)
            device.votedFor.add(id);
        JsonObject reply = new JsonObject();
        reply.add("state", state(server, show, device));
        reply.addProperty("voted", voted);
        return StubServer.Reply.json(reply.toString());
    }

    private static StubServer.Reply report(Device device, String method, JsonObject body) {
        if (!"POST".equals(method))
            return StubServer.Reply.json(device.reports.toString());
        JsonObject stored = new JsonObject();
        for (String key : new String[] {"name", "phone", "email", "message", "logfile"})
            stored.addProperty(key, body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "");
        String now = now();
        stored.addProperty("id", sNextReportId++);
        stored.addProperty("status", true);
        stored.addProperty("date_created", now);
        stored.addProperty("date_updated", now);
        stored.addProperty("show", 0);
        device.reports.add(stored);
        return StubServer.Reply.json(stored.toString());
    }

    private static JsonObject state(StubServer server, JsonObject show, Device device) throws IOException {
        JsonObject deviceJson = new JsonObject();
        deviceJson.addProperty("registration_state", device.registration);
        JsonArray votedFor = new JsonArray();
        for (int id : device.votedFor)
            votedFor.add(id);
        deviceJson.add("voted_for", votedFor);
        JsonObject block = new JsonObject();
        block.addProperty("version", show.get("contestants_version").getAsInt());
        block.addProperty("ast_modified", show.get("contestants_modified").getAsString());
        block.add("items", contestants(server));
        JsonObject state = new JsonObject();
        state.addProperty("server_accepts_votes", show.get("server_accepts_votes").getAsBoolean());
        state.addProperty("visible_on_client", show.get("visible_on_client").getAsBoolean());
        state.add("device", deviceJson);
        state.add("contestants", block);
        return state;
    }

    private static JsonArray contestants(StubServer server) throws IOException {
        return JsonParser.parseString(server.read("voting/contestants.json")).getAsJsonArray();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
