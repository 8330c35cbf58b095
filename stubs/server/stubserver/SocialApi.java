/*
 * Serves the Social routes from JSON files that the server reads. load() reads the Twitter users
 * and statuses once into static maps, and later routes read and change those maps under the class
 * lock; the Instagram and Facebook replies are rebuilt from their files on each request. The
 * Twitter sign-in runs in order: request_token, then the login page's allow answer, which stores a
 * verifier and the account on the request token, then access_token. That last step trades the
 * request token for an access token, and the REST routes look that token up from the Authorization
 * header. Follower, retweet and like counts are worked out from the shared maps on each call, so
 * they follow earlier calls until the process ends.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in backend routes of the Social area, on this machine only:
 * <ul>
 * <li>the show's Twitter proxy: /social/twitter/timeline (every tweet of social/twitter/statuses.json)
 * and /social/twitter/list/&lt;name&gt; (the tweets of the list's members, social/twitter/lists.json),
 * as Twitter v1.1 status JSON, newest first, with retweet and like counts that follow the state;</li>
 * <li>Instagram feeds: /social/instagram/tag/&lt;tag&gt; and /social/instagram/user/&lt;name&gt; built from
 * social/instagram/posts.json, and /social/instagram/p/&lt;code&gt;, the page a post links to;</li>
 * <li>a plain stand-in of Twitter's sign-in service and of the part of its REST API 1.1 the app
 * uses, under /twitter/ (twitter4j is pointed here by twitter4j.properties): OAuth 1.0a request
 * token, a login page that authorizes the app for the account marked "signs_in" in
 * social/twitter/users.json, access token, then timelines, favourites, retweets, status updates
 * and friendships of that account, kept in memory;</li>
 * <li>a plain stand-in of Facebook's sign-in service: /facebook/oauth/access_token gives the
 * Facebook app (which tests play) a token for the user marked "signs_in" in social/facebook.json.</li>
 * </ul>
 * Twitter and Facebook themselves are not rebuilt: Twitter's tokens are checked for being issued,
 * not for their signatures. The config document /social/config.json and the images under
 * social/images are served as files.
 */
final class SocialApi {
    private static final Pattern HEADER_PARAM = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");
    /**
     * Java's \w matches only ASCII letters, digits and underscore, so a tag like "#café" yields
     * "caf", while Twitter's own hashtag entities take non-Latin letters too.
     */
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static final Pattern MENTION = Pattern.compile("@(\\w+)");
    private static final Pattern LINK = Pattern.compile("https?://\\S+");
    private static final int MAX_TWEET = 140;

    /** A Twitter account. */
    private static final class Account {
        long id;
        String screenName;
        String name;
        String description;
        int followers;
        boolean isProtected;
        final Set<Long> following = new LinkedHashSet<>();
        final Set<Long> favourites = new LinkedHashSet<>();
        final Set<Long> followRequests = new LinkedHashSet<>();
    }

    /** A tweet, from the data or made through the API. */
    private static final class Tweet {
        long id;
        long userId;
        String text;
        long createdAt;
        String media;
        long inReplyTo = -1;
        long retweetOf = -1;
        int baseRetweets;
        int baseLikes;
        /** From the data, so the show's proxy carries it. */
        boolean proxied;
    }

    /** An OAuth token of the Twitter stand-in. */
    private static final class Token {
        final String secret;
        final String callback;
        String verifier;
        long userId = -1;

        Token(String secret, String callback) {
            this.secret = secret;
            this.callback = callback;
        }
    }

    private static StubServer sServer;
    private static long sStart;
    private static final Map<Long, Account> sAccounts = new LinkedHashMap<>();
    private static final Map<Long, Tweet> sTweets = new LinkedHashMap<>();
    private static final Map<String, Token> sRequestTokens = new HashMap<>();
    private static final Map<String, Token> sAccessTokens = new HashMap<>();
    private static boolean sLoaded;

    private SocialApi() {
    }

    static void register(StubServer server) {
        sServer = server;
        sStart = System.currentTimeMillis();
        server.route("/social/twitter/timeline", request -> proxy(null));
        server.route("/social/twitter/list/", request -> proxy(request.path.substring("/social/twitter/list/".length())));
        server.route("/social/instagram/", SocialApi::instagram);
        server.route("/twitter/oauth/", SocialApi::twitterOAuth);
        server.route("/twitter/1.1/", SocialApi::twitterApi);
        server.route("/facebook/", SocialApi::facebook);
    }

    // ---------------------------------------------------------------------------------------
    // Twitter data and its JSON
    // ---------------------------------------------------------------------------------------

    private static synchronized void load() throws IOException {
        if (sLoaded)
            return;
        for (JsonElement e : JsonParser.parseString(sServer.read("social/twitter/users.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Account a = new Account();
            a.id = o.get("id").getAsLong();
            a.screenName = o.get("screen_name").getAsString();
            a.name = o.get("name").getAsString();
            a.description = o.get("description").getAsString();
            a.followers = o.get("followers").getAsInt();
            a.isProtected = o.has("protected") && o.get("protected").getAsBoolean();
            if (o.has("following"))
                for (JsonElement f : o.getAsJsonArray("following"))
                    a.following.add(f.getAsLong());
            sAccounts.put(a.id, a);
        }
        for (JsonElement e : JsonParser.parseString(sServer.read("social/twitter/statuses.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Tweet t = new Tweet();
            t.id = o.get("id").getAsLong();
            t.userId = accountNamed(o.get("user").getAsString()).id;
            t.text = o.get("text").getAsString();
            t.createdAt = sStart - o.get("minutes_ago").getAsLong() * 60000L;
            t.media = o.has("media") ? o.get("media").getAsString() : null;
            t.baseRetweets = o.has("retweets") ? o.get("retweets").getAsInt() : 0;
            t.baseLikes = o.has("likes") ? o.get("likes").getAsInt() : 0;
            t.proxied = true;
            sTweets.put(t.id, t);
        }
        sLoaded = true;
    }

    private static Account accountNamed(String screenName) {
        for (Account a : sAccounts.values())
            if (a.screenName.equalsIgnoreCase(screenName))
                return a;
        return null;
    }

    /** The account that signs in on the login page. */
    private static Account signingInAccount() throws IOException {
        for (JsonElement e : JsonParser.parseString(sServer.read("social/twitter/users.json")).getAsJsonArray())
            if (e.getAsJsonObject().has("signs_in"))
                return sAccounts.get(e.getAsJsonObject().get("id").getAsLong());
        throw new IllegalStateException("no account signs in");
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String image(String file) {
        return StubServer.BASE + "/social/images/" + file;
    }

    /** An account as Twitter shows it to the viewer (null: nobody signed in). */
    private static JsonObject userJson(Account a, Account viewer) {
        JsonObject u = new JsonObject();
        u.addProperty("id", a.id);
        u.addProperty("id_str", String.valueOf(a.id));
        u.addProperty("name", a.name);
        u.addProperty("screen_name", a.screenName);
        u.addProperty("description", a.description);
        u.addProperty("location", "");
        u.add("url", JsonNull.INSTANCE);
        u.addProperty("protected", a.isProtected);
        int followers = a.followers;
        for (Account other : sAccounts.values())
            if (other.following.contains(a.id))
                followers++;
        u.addProperty("followers_count", followers);
        u.addProperty("friends_count", a.following.size());
        int count = 0;
        for (Tweet t : sTweets.values())
            if (t.userId == a.id)
                count++;
        u.addProperty("statuses_count", count);
        u.addProperty("created_at", date(sStart - 400L * 24 * 3600 * 1000));
        u.addProperty("verified", a.id < 2000);
        u.addProperty("lang", "en");
        String avatar = "avatar_" + a.screenName.toLowerCase(Locale.ROOT) + "_normal.png";
        u.addProperty("profile_image_url", image(avatar));
        u.addProperty("profile_image_url_https", image(avatar));
        u.addProperty("following", viewer != null && viewer.following.contains(a.id));
        u.addProperty("follow_request_sent", viewer != null && viewer.followRequests.contains(a.id));
        return u;
    }

    private static JsonArray indices(int start, int end) {
        JsonArray a = new JsonArray();
        a.add(start);
        a.add(end);
        return a;
    }

    /** The entities Twitter finds in a text: hashtags, mentions of known accounts, links, media. */
    private static JsonObject entities(Tweet t) {
        JsonObject entities = new JsonObject();
        JsonArray hashtags = new JsonArray();
        Matcher m = HASHTAG.matcher(t.text);
        while (m.find()) {
            JsonObject h = new JsonObject();
            h.addProperty("text", m.group(1));
            h.add("indices", indices(m.start(), m.end()));
            hashtags.add(h);
        }
        JsonArray mentions = new JsonArray();
        m = MENTION.matcher(t.text);
        while (m.find()) {
            Account a = accountNamed(m.group(1));
            if (a == null)
                continue;
            JsonObject u = new JsonObject();
            u.addProperty("screen_name", a.screenName);
            u.addProperty("name", a.name);
            u.addProperty("id", a.id);
            u.addProperty("id_str", String.valueOf(a.id));
            u.add("indices", indices(m.start(), m.end()));
            mentions.add(u);
        }
        JsonArray urls = new JsonArray();
        m = LINK.matcher(t.text);
        while (m.find()) {
            JsonObject u = new JsonObject();
            // Twitter rewrites each link in a tweet to a t.co address, gives that in url, and
            // keeps the original only in expanded_url; here both fields carry the link as typed,
            // and display_url only drops the scheme.
            u.addProperty("url", m.group());
            u.addProperty("expanded_url", m.group());
            u.addProperty("display_url", m.group().replaceFirst("^https?://", ""));
            u.add("indices", indices(m.start(), m.end()));
            urls.add(u);
        }
        entities.add("hashtags", hashtags);
        entities.add("user_mentions", mentions);
        entities.add("urls", urls);
        entities.add("symbols", new JsonArray());
        if (t.media != null) {
            JsonObject media = new JsonObject();
            long mediaId = t.id * 10 + 1;
            media.addProperty("id", mediaId);
            media.addProperty("id_str", String.valueOf(mediaId));
            media.addProperty("type", "photo");
            media.addProperty("media_url", image(t.media));
            media.addProperty("media_url_https", image(t.media));
            String link = StubServer.BASE + "/social/twitter/media/" + mediaId;
            media.addProperty("url", link);
            media.addProperty("display_url", link.replaceFirst("^https?://", ""));
            media.addProperty("expanded_url", link);
            // Twitter appends a t.co link for the photo to the tweet text, and the media indices
            // cover that link; here the text has no such link, so the range is empty at the end of
            // the text.
            media.add("indices", indices(t.text.length(), t.text.length()));
            JsonObject sizes = new JsonObject();
            // Every size gets the same fixed 120 by 68 "fit" box, while Twitter gives each named
            // size its own dimensions and crops the thumb size.
            for (String size : new String[] {"thumb", "small", "medium", "large"}) {
                JsonObject s = new JsonObject();
                s.addProperty("w", 120);
                s.addProperty("h", 68);
                s.addProperty("resize", "fit");
                sizes.add(size, s);
            }
            media.add("sizes", sizes);
            JsonArray all = new JsonArray();
            all.add(media);
            entities.add("media", all);
        }
        return entities;
    }

    /** A tweet as Twitter shows it to the viewer (null: nobody signed in, as the proxy). */
    private static JsonObject statusJson(Tweet t, Account viewer) {
        Tweet shown = t.retweetOf >= 0 ? sTweets.get(t.retweetOf) : t;
        JsonObject s = new JsonObject();
        s.addProperty("created_at", date(t.createdAt));
        s.addProperty("id", t.id);
        s.addProperty("id_str", String.valueOf(t.id));
        s.addProperty("text", t.text);
        s.addProperty("source", "web");
        s.addProperty("truncated", false);
        Tweet replied = t.inReplyTo >= 0 ? sTweets.get(t.inReplyTo) : null;
        s.add("in_reply_to_status_id", replied == null ? JsonNull.INSTANCE : new JsonPrimitive(replied.id));
        s.add("in_reply_to_user_id", replied == null ? JsonNull.INSTANCE : new JsonPrimitive(replied.userId));
        s.add("in_reply_to_screen_name", replied == null ? JsonNull.INSTANCE
                : new JsonPrimitive(sAccounts.get(replied.userId).screenName));
        s.add("user", userJson(sAccounts.get(t.userId), viewer));
        int retweets = shown.baseRetweets;
        long myRetweet = -1;
        for (Tweet other : sTweets.values()) {
            if (other.retweetOf == shown.id) {
                retweets++;
                if (viewer != null && other.userId == viewer.id)
                    myRetweet = other.id;
            }
        }
        int likes = shown.baseLikes;
        for (Account a : sAccounts.values())
            if (a.favourites.contains(shown.id))
                likes++;
        s.addProperty("retweet_count", retweets);
        s.addProperty("favorite_count", likes);
        s.addProperty("favorited", viewer != null && viewer.favourites.contains(t.id));
        s.addProperty("retweeted", myRetweet >= 0);
        if (myRetweet >= 0 && t.retweetOf < 0) {
            JsonObject mine = new JsonObject();
            mine.addProperty("id", myRetweet);
            mine.addProperty("id_str", String.valueOf(myRetweet));
            s.add("current_user_retweet", mine);
        }
        s.addProperty("lang", "en");
        s.add("entities", entities(t));
        if (t.retweetOf >= 0)
            s.add("retweeted_status", statusJson(shown, viewer));
        return s;
    }

    /** Tweets newest first. */
    private static List<Tweet> newestFirst(Iterable<Tweet> tweets) {
        List<Tweet> list = new ArrayList<>();
        for (Tweet t : tweets)
            list.add(t);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return list;
    }

    private static StubServer.Reply statuses(List<Tweet> tweets, Account viewer) {
        JsonArray array = new JsonArray();
        for (Tweet t : tweets)
            array.add(statusJson(t, viewer));
        return StubServer.Reply.json(array.toString());
    }

    // ---------------------------------------------------------------------------------------
    // Twitter proxy
    // ---------------------------------------------------------------------------------------

    /** The whole timeline of the data (list null), or the tweets of a list's members. */
    private static StubServer.Reply proxy(String list) throws IOException {
        load();
        Set<Long> members = null;
        if (list != null) {
            JsonElement names = JsonParser.parseString(sServer.read("social/twitter/lists.json")).getAsJsonObject().get(list);
            if (names == null)
                return StubServer.Reply.text(404, "no such list: " + list);
            members = new LinkedHashSet<>();
            for (JsonElement name : names.getAsJsonArray())
                members.add(accountNamed(name.getAsString()).id);
        }
        synchronized (SocialApi.class) {
            List<Tweet> shown = new ArrayList<>();
            for (Tweet t : sTweets.values())
                if (t.proxied && (members == null || members.contains(t.userId)))
                    shown.add(t);
            return statuses(newestFirst(shown), null);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Twitter sign-in (OAuth 1.0a)
    // ---------------------------------------------------------------------------------------

    private static Map<String, String> oauthParams(StubServer.Request request) {
        Map<String, String> params = new HashMap<>();
        String header = request.header("Authorization");
        if (header == null || !header.startsWith("OAuth "))
            return params;
        Matcher m = HEADER_PARAM.matcher(header);
        while (m.find())
            params.put(decode(m.group(1)), decode(m.group(2)));
        return params;
    }

    private static boolean knownConsumer(Map<String, String> oauth) throws IOException {
        String key = oauth.get("oauth_consumer_key");
        return key != null && JsonParser.parseString(sServer.read("social/twitter/apps.json")).getAsJsonObject().has(key);
    }

    private static StubServer.Reply twitterOAuth(StubServer.Request request) throws IOException {
        load();
        String step = request.path.substring("/twitter/oauth/".length());
        Map<String, String> oauth = oauthParams(request);
        synchronized (SocialApi.class) {
            switch (step) {
                case "request_token": {
                    String callback = oauth.containsKey("oauth_callback") ? oauth.get("oauth_callback") : request.param("oauth_callback");
                    if (!knownConsumer(oauth) || callback == null)
                        return twitterError(401, 32, "Could not authenticate you.");
                    String token = random();
                    sRequestTokens.put(token, new Token(random(), callback));
                    return StubServer.Reply.text(200, "oauth_token=" + token + "&oauth_token_secret="
                            + sRequestTokens.get(token).secret + "&oauth_callback_confirmed=true");
                }
                case "authenticate":
                case "authorize":
                    return loginPage(request);
                case "access_token": {
                    Token token = sRequestTokens.get(oauth.get("oauth_token"));
                    String verifier = oauth.containsKey("oauth_verifier") ? oauth.get("oauth_verifier") : request.param("oauth_verifier");
                    if (!knownConsumer(oauth) || token == null || token.verifier == null || !token.verifier.equals(verifier))
                        return twitterError(401, 32, "Invalid request token or verifier.");
                    sRequestTokens.remove(oauth.get("oauth_token"));
                    Account account = sAccounts.get(token.userId);
                    String value = account.id + "-" + random();
                    Token access = new Token(random(), null);
                    access.userId = account.id;
                    sAccessTokens.put(value, access);
                    return StubServer.Reply.text(200, "oauth_token=" + value + "&oauth_token_secret=" + access.secret
                            + "&user_id=" + account.id + "&screen_name=" + account.screenName);
                }
                default:
                    return twitterError(404, 34, "Sorry, that page does not exist.");
            }
        }
    }

    /**
     * The sign-in page for a request token (GET), and its answer (POST): "allow" authorizes the
     * app for the signing-in account and sends the browser to the app's callback with a verifier,
     * "deny" sends it there with "denied".
     */
    private static StubServer.Reply loginPage(StubServer.Request request) throws IOException {
        String value = request.param("oauth_token");
        Token token = value == null ? null : sRequestTokens.get(value);
        if (token == null)
            return html(403, "<p>This page is no longer valid. Go back to the app and try again.</p>");
        Account account = signingInAccount();
        String app = JsonParser.parseString(sServer.read("social/twitter/apps.json")).getAsJsonObject()
                .entrySet().iterator().next().getValue().getAsJsonObject().get("name").getAsString();
        // No password is asked: the page always grants access as the account marked "signs_in",
        // whereas Twitter's page asks the visitor to sign in when no session exists.
        if (!"POST".equals(request.method)) {
            return html(200, "<h1>Authorize " + app + " to use your account?</h1>"
                    + "<p>Signed in as @" + account.screenName + "</p>"
                    + "<form action=\"" + request.path + "\" method=\"post\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + value + "\">"
                    + "<button type=\"submit\" name=\"allow\" value=\"1\">Authorize app</button>"
                    + "<button type=\"submit\" name=\"deny\" value=\"1\">Cancel</button></form>");
        }
        String target;
        if (request.param("allow") != null) {
            token.userId = account.id;
            token.verifier = random();
            target = token.callback + (token.callback.contains("?") ? "&" : "?") + "oauth_token=" + value
                    + "&oauth_verifier=" + token.verifier;
        } else {
            sRequestTokens.remove(value);
            target = token.callback + (token.callback.contains("?") ? "&" : "?") + "denied=" + value;
        }
        return html(200, "<meta http-equiv=\"refresh\" content=\"0;url=" + target + "\">"
                + "<p>Redirecting you back to the application. <a href=\"" + target + "\">Continue</a></p>");
    }

    // ---------------------------------------------------------------------------------------
    // Twitter REST API 1.1
    // ---------------------------------------------------------------------------------------

    private static StubServer.Reply twitterApi(StubServer.Request request) throws IOException {
        load();
        String path = request.path.substring("/twitter/1.1/".length());
        synchronized (SocialApi.class) {
            Token token = sAccessTokens.get(oauthParams(request).get("oauth_token"));
            if (token == null)
                return twitterError(401, 89, "Invalid or expired token.");
            Account me = sAccounts.get(token.userId);
            boolean post = "POST".equals(request.method);
            if (!post && path.equals("account/verify_credentials.json"))
                return StubServer.Reply.json(userJson(me, me).toString());
            // This route ignores user_id, screen_name and cursor, and always answers one page with
            // the signed-in account's follows and zero cursors, whereas Twitter returns the ids
            // for the user asked about, 5000 to a page.
            if (!post && path.equals("friends/ids.json")) {
                JsonObject ids = new JsonObject();
                JsonArray array = new JsonArray();
                for (long id : me.following)
                    array.add(id);
                ids.add("ids", array);
                ids.addProperty("next_cursor", 0);
                ids.addProperty("next_cursor_str", "0");
                ids.addProperty("previous_cursor", 0);
                ids.addProperty("previous_cursor_str", "0");
                return StubServer.Reply.json(ids.toString());
            }
            if (!post && path.equals("statuses/home_timeline.json"))
                return homeTimeline(request, me);
            // This route ignores user_id, screen_name, count, since_id and max_id, and returns
            // every status the signed-in account liked, whereas Twitter's route lists the likes of
            // any user and pages them (20 by default).
            if (!post && path.equals("favorites/list.json")) {
                List<Tweet> liked = new ArrayList<>();
                for (long id : me.favourites)
                    liked.add(sTweets.get(id));
                return statuses(newestFirst(liked), me);
            }
            if (!post && path.startsWith("statuses/show")) {
                Tweet t = sTweets.get(idOf(path, request));
                return t == null ? twitterError(404, 144, "No status found with that ID.")
                        : StubServer.Reply.json(statusJson(t, me).toString());
            }
            if (post && path.equals("statuses/update.json"))
                return update(request, me);
            if (post && path.startsWith("statuses/retweet/"))
                return retweet(idOf(path, request), me);
            if (post && path.startsWith("statuses/destroy/")) {
                Tweet t = sTweets.get(idOf(path, request));
                if (t == null)
                    return twitterError(404, 144, "No status found with that ID.");
                if (t.userId != me.id)
                    return twitterError(403, 183, "You may not delete another user's status.");
                JsonObject json = statusJson(t, me);
                sTweets.remove(t.id);
                return StubServer.Reply.json(json.toString());
            }
            if (post && (path.equals("favorites/create.json") || path.equals("favorites/destroy.json"))) {
                Tweet t = sTweets.get(idOf(path, request));
                if (t == null)
                    return twitterError(404, 144, "No status found with that ID.");
                boolean create = path.startsWith("favorites/create");
                if (create && !me.favourites.add(t.id))
                    return twitterError(403, 139, "You have already favorited this status.");
                if (!create && !me.favourites.remove(t.id))
                    return twitterError(404, 144, "No status found with that ID.");
                return StubServer.Reply.json(statusJson(t, me).toString());
            }
            if (post && (path.equals("friendships/create.json") || path.equals("friendships/destroy.json"))) {
                String userId = request.param("user_id");
                Account other = userId != null ? sAccounts.get(Long.parseLong(userId)) : accountNamed(String.valueOf(request.param("screen_name")));
                if (other == null)
                    return twitterError(404, 50, "User not found.");
                if (path.startsWith("friendships/create")) {
                    if (other.isProtected)
                        me.followRequests.add(other.id);
                    else
                        me.following.add(other.id);
                } else {
                    me.following.remove(other.id);
                    me.followRequests.remove(other.id);
                }
                return StubServer.Reply.json(userJson(other, me).toString());
            }
            return twitterError(404, 34, "Sorry, that page does not exist.");
        }
    }

    /** The tweets of the accounts the user follows and the user's own, newest first, paged. */
    private static StubServer.Reply homeTimeline(StubServer.Request request, Account me) {
        long since = longParam(request, "since_id", 0);
        long max = longParam(request, "max_id", Long.MAX_VALUE);
        int count = (int) Math.min(200, longParam(request, "count", 20));
        List<Tweet> home = new ArrayList<>();
        for (Tweet t : newestFirst(sTweets.values())) {
            if ((t.userId == me.id || me.following.contains(t.userId)) && t.id > since && t.id <= max)
                home.add(t);
            if (home.size() == count)
                break;
        }
        return statuses(home, me);
    }

    private static StubServer.Reply update(StubServer.Request request, Account me) {
        String text = request.param("status");
        if (text == null || text.trim().isEmpty())
            return twitterError(403, 170, "Missing required parameter: status.");
        if (text.codePointCount(0, text.length()) > MAX_TWEET)
            return twitterError(403, 186, "Status is over " + MAX_TWEET + " characters.");
        for (Tweet t : sTweets.values())
            if (t.userId == me.id && t.retweetOf < 0 && t.text.equals(text))
                return twitterError(403, 187, "Status is a duplicate.");
        Tweet t = newTweet(me);
        t.text = text;
        String reply = request.param("in_reply_to_status_id");
        if (reply != null && sTweets.containsKey(Long.parseLong(reply)))
            t.inReplyTo = Long.parseLong(reply);
        sTweets.put(t.id, t);
        return StubServer.Reply.json(statusJson(t, me).toString());
    }

    private static StubServer.Reply retweet(long id, Account me) {
        Tweet original = sTweets.get(id);
        if (original == null)
            return twitterError(404, 144, "No status found with that ID.");
        if (original.retweetOf >= 0)
            original = sTweets.get(original.retweetOf);
        if (sAccounts.get(original.userId).isProtected)
            return twitterError(403, 328, "Retweet is not permissible for this status.");
        for (Tweet t : sTweets.values())
            if (t.retweetOf == original.id && t.userId == me.id)
                return twitterError(403, 327, "You have already retweeted this Tweet.");
        Tweet t = newTweet(me);
        t.retweetOf = original.id;
        t.text = "RT @" + sAccounts.get(original.userId).screenName + ": " + original.text;
        sTweets.put(t.id, t);
        return StubServer.Reply.json(statusJson(t, me).toString());
    }

    /** Tweets made through the API get ids above every data tweet. */
    private static Tweet newTweet(Account me) {
        long max = 100000;
        for (long id : sTweets.keySet())
            max = Math.max(max, id);
        Tweet t = new Tweet();
        t.id = max + 1;
        t.userId = me.id;
        t.createdAt = System.currentTimeMillis();
        return t;
    }

    /** The status id of statuses/x/&lt;id&gt;.json, or of the id parameter. */
    private static long idOf(String path, StubServer.Request request) {
        Matcher m = Pattern.compile("/(\\d+)\\.json$").matcher(path);
        if (m.find())
            return Long.parseLong(m.group(1));
        String id = request.param("id");
        return id == null ? -1 : Long.parseLong(id);
    }

    private static StubServer.Reply twitterError(int status, int code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        return new StubServer.Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------
    // Instagram
    // ---------------------------------------------------------------------------------------

    /** /social/instagram/tag/&lt;tag&gt;, user/&lt;name&gt; (feeds, newest first) and p/&lt;code&gt; (a post's page). */
    private static StubServer.Reply instagram(StubServer.Request request) throws IOException {
        String[] parts = request.path.substring("/social/instagram/".length()).split("/");
        if (parts.length != 2)
            return StubServer.Reply.text(404, "no such feed");
        JsonArray posts = JsonParser.parseString(sServer.read("social/instagram/posts.json")).getAsJsonArray();
        Map<String, String> pictures = new HashMap<>();
        for (JsonElement e : JsonParser.parseString(sServer.read("social/instagram/users.json")).getAsJsonArray())
            pictures.put(e.getAsJsonObject().get("username").getAsString(), e.getAsJsonObject().get("picture").getAsString());
        List<JsonObject> matching = new ArrayList<>();
        for (JsonElement e : posts) {
            JsonObject p = e.getAsJsonObject();
            boolean match;
            switch (parts[0]) {
                case "tag":
                    match = p.getAsJsonArray("tags").contains(new JsonPrimitive(parts[1]));
                    break;
                case "user":
                    match = p.get("user").getAsString().equals(parts[1]);
                    break;
                case "p":
                    match = p.get("code").getAsString().equals(parts[1]);
                    break;
                default:
                    return StubServer.Reply.text(404, "no such feed");
            }
            if (match)
                matching.add(p);
        }
        if (parts[0].equals("user") && !pictures.containsKey(parts[1]))
            return StubServer.Reply.text(404, "no such user: " + parts[1]);
        if (parts[0].equals("p")) {
            if (matching.isEmpty())
                return StubServer.Reply.text(404, "no such post");
            JsonObject p = matching.get(0);
            String file = p.has("image") ? p.get("image").getAsString() : p.get("video").getAsString();
            return html(200, "<h1>@" + p.get("user").getAsString() + "</h1><img src=\"" + image(file) + "\">"
                    + "<p>" + p.get("caption").getAsString() + "</p><p>" + p.get("likes").getAsInt() + " likes</p>");
        }
        matching.sort((a, b) -> Integer.compare(a.get("minutes_ago").getAsInt(), b.get("minutes_ago").getAsInt()));
        JsonArray data = new JsonArray();
        for (JsonObject p : matching) {
            JsonObject item = new JsonObject();
            JsonObject likes = new JsonObject();
            likes.addProperty("count", p.get("likes").getAsInt());
            item.add("likes", likes);
            JsonObject user = new JsonObject();
            String name = p.get("user").getAsString();
            user.addProperty("username", name);
            user.addProperty("profile_picture", image(pictures.get(name)));
            item.add("user", user);
            item.addProperty("created_time", String.valueOf((sStart - p.get("minutes_ago").getAsLong() * 60000L) / 1000));
            item.addProperty("link", StubServer.BASE + "/social/instagram/p/" + p.get("code").getAsString());
            // Videos come with a thumbnail and a low resolution still, without a standard one.
            JsonObject images = new JsonObject();
            if (p.has("image")) {
                images.add("standard_resolution", imageJson(p.get("image").getAsString(), 640));
                images.add("low_resolution", imageJson(p.get("image").getAsString(), 320));
            } else {
                // The type field is set only on videos, and no videos object is given, whereas
                // Instagram's feed JSON gives each item a type of "image" or "video" and gives
                // video items their video URLs.
                item.addProperty("type", "video");
                images.add("low_resolution", imageJson(p.get("video").getAsString(), 320));
            }
            images.add("thumbnail", imageJson(p.has("image") ? p.get("image").getAsString() : p.get("video").getAsString(), 150));
            item.add("images", images);
            JsonObject caption = new JsonObject();
            caption.addProperty("text", p.get("caption").getAsString());
            item.add("caption", caption);
            data.add(item);
        }
        JsonObject feed = new JsonObject();
        feed.add("data", data);
        return StubServer.Reply.json(feed.toString());
    }

    private static JsonObject imageJson(String file, int size) {
        JsonObject image = new JsonObject();
        image.addProperty("url", image(file));
        image.addProperty("width", size);
        image.addProperty("height", size);
        return image;
    }

    // ---------------------------------------------------------------------------------------
    // Facebook sign-in
    // ---------------------------------------------------------------------------------------

    /**
     * POST /facebook/oauth/access_token with the app's client_id and the asked scope: a token for
     * the user who signs in, as Facebook hands it to its app's login.
     */
    private static StubServer.Reply facebook(StubServer.Request request) throws IOException {
        JsonObject data = JsonParser.parseString(sServer.read("social/facebook.json")).getAsJsonObject();
        if (!request.path.equals("/facebook/oauth/access_token") || !"POST".equals(request.method))
            return facebookError(404, "Unknown path components: " + request.path);
        if (!data.get("app_id").getAsString().equals(request.param("client_id")))
            return facebookError(400, "Invalid application ID");
        JsonObject user = null;
        for (JsonElement e : data.getAsJsonArray("users"))
            if (e.getAsJsonObject().has("signs_in"))
                user = e.getAsJsonObject();
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", "FB" + random());
        reply.addProperty("expires_in", 60L * 24 * 3600);
        String scope = request.param("scope");
        reply.addProperty("granted_scopes", scope == null ? "public_profile" : scope);
        reply.addProperty("denied_scopes", "");
        reply.addProperty("user_id", user.get("id").getAsString());
        return StubServer.Reply.json(reply.toString());
    }

    private static StubServer.Reply facebookError(int status, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", status == 401 ? 190 : 100);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return new StubServer.Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------------------------------

    private static StubServer.Reply html(int status, String body) {
        return new StubServer.Reply(status, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>")
                        .getBytes(StandardCharsets.UTF_8));
    }

    private static long longParam(StubServer.Request request, String name, long fallback) {
        String value = request.param(name);
        return value == null || value.isEmpty() ? fallback : Long.parseLong(value);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
