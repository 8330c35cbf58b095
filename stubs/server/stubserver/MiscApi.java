package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend routes: push registration, tracking pixels and the other small endpoints.
 * <ul>
 * <li>POST /api/2/gcm/&lt;appUid&gt;/&lt;regId&gt; (config gcm-registration-url): stores the push
 * registration id for the DrariVex user who signed the request (see {@link OAuthApi#userOf}), if
 * that user belongs to the app uid; answers {"stored":bool}. GET on the same path answers whether
 * that id is stored.</li>
 * <li>GET /track/&lt;pixel&gt; (config sponsor-*-tracking): records the pixel's path, query and
 * User-Agent and answers a 1x1 GIF. GET /track/hits lists what the pixels got, oldest first.</li>
 * </ul>
 */
final class MiscApi {
    private static final byte[] PIXEL = Base64.getDecoder().decode("R0lGODlhAQABAIAAAP///wAAACH5BAEAAAAALAAAAAABAAEAAAICRAEAOw==");

    /** Stored registration ids per app uid, each with the id of the user who sent it. */
    private static final Map<String, Map<String, String>> sRegistrations = new LinkedHashMap<>();
    private static final List<JsonObject> sHits = new ArrayList<>();

    private MiscApi() {
    }

    static void register(StubServer server) {
        server.route("/api/2/gcm/", MiscApi::gcm);
        server.route("/track/", MiscApi::pixel);
        server.route("/track/hits", request -> hits());
    }

    private static StubServer.Reply gcm(StubServer.Request request) {
        String[] parts = request.path.substring("/api/2/gcm/".length()).split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty())
            return StubServer.Reply.text(404, "expected /api/2/gcm/<appUid>/<regId>");
        String appUid = parts[0];
        String regId = parts[1];
        boolean stored;
        if ("POST".equals(request.method)) {
            OAuthApi.User user = OAuthApi.userOf(request);
            if (user == null || !appUid.equals(user.appUid))
                stored = false;
            else {
                synchronized (MiscApi.class) {
                    sRegistrations.computeIfAbsent(appUid, k -> new LinkedHashMap<>()).put(regId, user.id);
                }
                stored = true;
            }
        } else {
            synchronized (MiscApi.class) {
                Map<String, String> ids = sRegistrations.get(appUid);
                stored = ids != null && ids.containsKey(regId);
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("stored", stored);
        return StubServer.Reply.json(reply.toString());
    }

    private static StubServer.Reply pixel(StubServer.Request request) {
        JsonObject hit = new JsonObject();
        hit.addProperty("path", request.path);
        JsonObject query = new JsonObject();
        request.query.forEach(query::addProperty);
        hit.add("query", query);
        hit.addProperty("userAgent", request.header("User-Agent"));
        synchronized (MiscApi.class) {
            sHits.add(hit);
        }
        return new StubServer.Reply(200, "image/gif", PIXEL);
    }

    private static synchronized StubServer.Reply hits() {
        JsonArray list = new JsonArray();
        sHits.forEach(list::add);
        return StubServer.Reply.json(list.toString());
    }
}
