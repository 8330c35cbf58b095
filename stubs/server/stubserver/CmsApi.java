/*
 * Every request re-reads cms/items.json, so data edits show at once, while tracking counts live
 * only in the static TRACKED map. A list request keeps the items whose content_type equals the
 * parameter and whose comma-separated tags share any one tag with it, strips the detail-only keys,
 * then slices by offset and limit, which fall back to 0 and 10 when absent or not numbers. The
 * detail route matches only the last path segment against item ids; its display_type segment is
 * ignored.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in backend routes: the news CMS of the Latest feed. Items come from cms/items.json; a
 * list request gets one page of the matching items' summaries with a link to the next page, and
 * an item's url gives its whole details. The video ads themselves are the VAST files under
 * ads/vast; the tracking pixels named in them are counted here per event and ad.
 */
final class CmsApi {
    /** The keys that only an item's details carry. */
    private static final List<String> DETAIL_KEYS =
            Arrays.asList("body", "photos", "renditions", "video_url", "target_url", "injector", "block_adverts");

    /** How often each ad tracking event arrived, keyed "event ad". */
    private static final Map<String, Integer> TRACKED = new LinkedHashMap<>();

    private CmsApi() {
    }

    static void register(StubServer server) {
        server.route("/cms/categories", request -> StubServer.Reply.json(server.read("cms/categories.json")));
        server.route("/cms/items", request -> page(server, request));
        server.route("/cms/detail/", request -> detail(server, request));
        server.route("/ads/track/", CmsApi::track);
    }

    /** A tracking pixel: counts the event for its ad and answers with the count so far. */
    private static StubServer.Reply track(StubServer.Request request) {
        String event = request.path.substring("/ads/track/".length());
        String ad = request.param("ad");
        int count;
        synchronized (TRACKED) {
            count = TRACKED.merge(event + " " + ad, 1, Integer::sum);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("event", event);
        reply.addProperty("ad", ad);
        reply.addProperty("count", count);
        return StubServer.Reply.json(reply.toString());
    }

    private static JsonArray items(StubServer server) throws IOException {
        return JsonParser.parseString(server.read("cms/items.json")).getAsJsonArray();
    }

    private static StubServer.Reply page(StubServer server, StubServer.Request request) throws IOException {
        int limit = intParam(request, "limit", 10);
        int offset = intParam(request, "offset", 0);
        String type = request.param("content_type");
        String tags = request.param("tags");
        JsonArray matching = new JsonArray();
        for (JsonElement element : items(server)) {
            JsonObject item = element.getAsJsonObject();
            if (type != null && !type.isEmpty() && !type.equals(item.get("content_type").getAsString()))
                continue;
            if (tags != null && !tags.isEmpty() && !hasTag(item, tags))
                continue;
            matching.add(summary(item));
        }
        JsonArray results = new JsonArray();
        for (int i = offset; i < Math.min(matching.size(), offset + limit); i++)
            results.add(matching.get(i));
        JsonObject page = new JsonObject();
        page.addProperty("count", matching.size());
        page.add("next", offset + limit < matching.size() ? link(request, limit, offset + limit) : JsonNull.INSTANCE);
        page.add("previous", offset > 0 ? link(request, limit, Math.max(0, offset - limit)) : JsonNull.INSTANCE);
        page.add("results", results);
        return StubServer.Reply.json(page.toString());
    }

    private static StubServer.Reply detail(StubServer server, StubServer.Request request) throws IOException {
        String[] parts = request.path.split("/");
        String id = parts[parts.length - 1];
        for (JsonElement element : items(server)) {
            JsonObject item = element.getAsJsonObject();
            if (item.get("id").getAsString().equals(id)) {
                item.addProperty("url", detailUrl(item));
                return StubServer.Reply.json(item.toString());
            }
        }
        return StubServer.Reply.text(404, "no item " + id);
    }

    private static boolean hasTag(JsonObject item, String wanted) {
        List<String> tags = Arrays.asList(item.get("tags").getAsString().split(","));
        for (String tag : wanted.split(","))
            if (tags.contains(tag.trim()))
                return true;
        return false;
    }

    private static JsonObject summary(JsonObject item) {
        JsonObject summary = new JsonObject();
        for (String key : item.keySet())
            if (!DETAIL_KEYS.contains(key))
                summary.add(key, item.get(key));
        summary.addProperty("url", detailUrl(item));
        return summary;
    }

    private static String detailUrl(JsonObject item) {
        return StubServer.BASE + "/cms/detail/" + item.get("display_type").getAsString() + "/" + item.get("id").getAsString();
    }

    private static JsonPrimitive link(StubServer.Request request, int limit, int offset) {
        StringBuilder url = new StringBuilder(StubServer.BASE + request.path + "?limit=" + limit + "&offset=" + offset);
        for (String key : Arrays.asList("content_type", "tags"))
            if (request.param(key) != null)
                url.append('&').append(key).append('=').append(request.param(key));
        return new JsonPrimitive(url.toString());
    }

    private static int intParam(StubServer.Request request, String name, int fallback) {
        try {
            return Integer.parseInt(request.param(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
