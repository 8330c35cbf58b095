/*
 * Runs an anonymous OAuth 1.0a sign-in in three calls that must come in order. A request token is
 * signed with the consumer secret alone. The anon route, signed with that token, creates or reuses
 * the user for the app uid and install and sets a verifier on the token. The access-token call
 * checks that verifier, drops the request token and issues an access token bound to the same user.
 * Routes signed with the access token then link or unlink Facebook and Twitter profiles taken from
 * game/accounts.json. Tokens and users live in static maps for the life of the process and are
 * guarded by the class lock.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in backend routes: the DrariVex account server. It runs the anonymous three-step OAuth 1.0a
 * sign-in (request token, anonymous verifier for an install, access token) for the consumers in
 * game/accounts.json, checks the HMAC-SHA1 signature of every request, and keeps one user per
 * install with the Facebook and Twitter accounts linked to it (profiles from game/accounts.json).
 * Other routes find the signed-in user of a request with {@link #userOf}.
 */
final class OAuthApi {
    private static final Pattern HEADER_PARAM = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    /** A DrariVex user: an install's anonymous account and the social accounts linked to it. */
    static final class User {
        final String id;
        final String appUid;
        boolean facebook;
        String facebookId;
        String facebookToken;
        String facebookName;
        String facebookPicture;
        boolean twitter;
        long twitterId;
        String twitterToken;
        String twitterSecret;
        String twitterName;
        String twitterPicture;

        User(String id, String appUid) {
            this.id = id;
            this.appUid = appUid;
        }

        /** The name of the linked account (Facebook first), or null while anonymous. */
        synchronized String name() {
            return facebook ? facebookName : twitter ? twitterName : null;
        }

        synchronized String picture() {
            return facebook ? facebookPicture : twitter ? twitterPicture : null;
        }

        synchronized JsonObject toJson() {
            JsonObject fb = new JsonObject();
            fb.addProperty("has_authed", facebook);
            fb.addProperty("id", facebook ? facebookId : null);
            fb.addProperty("token", facebook ? facebookToken : null);
            JsonObject tw = new JsonObject();
            tw.addProperty("has_authed", twitter);
            tw.addProperty("token", twitter ? twitterToken : null);
            tw.addProperty("secret", twitter ? twitterSecret : null);
            tw.addProperty("id", twitter ? twitterId : 0);
            JsonObject user = new JsonObject();
            user.add("facebook", fb);
            user.add("twitter", tw);
            user.addProperty("app_uid", appUid);
            user.addProperty("id", id);
            user.addProperty("key", id);
            user.addProperty("name", name());
            user.addProperty("profile_image_url", picture());
            user.addProperty("anonymous", !facebook && !twitter);
            JsonObject root = new JsonObject();
            root.add("user", user);
            return root;
        }
    }

    /** An issued token: its secret, its consumer and, once known, its user. */
    private static final class Token {
        final String secret;
        final String consumer;
        String verifier;
        User user;

        Token(String secret, String consumer) {
            this.secret = secret;
            this.consumer = consumer;
        }
    }

    private static final Map<String, Token> sRequestTokens = new HashMap<>();
    private static final Map<String, Token> sAccessTokens = new HashMap<>();
    private static final Map<String, User> sUsersByInstall = new HashMap<>();
    private static final Map<String, User> sUsers = new LinkedHashMap<>();
    private static StubServer sServer;

    private OAuthApi() {
    }

    static void register(StubServer server) {
        sServer = server;
        server.route("/api/1.0/oauth/request_token/", OAuthApi::requestToken);
        server.route("/api/1.0/oauth/access_token/", OAuthApi::accessToken);
        server.route("/api/2/oauth/", OAuthApi::account);
    }

    /** The user whose access token signed the request (with a valid signature), or null. */
    static User userOf(StubServer.Request request) {
        Map<String, String> oauth = oauthParams(request);
        synchronized (OAuthApi.class) {
            Token token = sAccessTokens.get(oauth.get("oauth_token"));
            return token != null && signatureValid(request, oauth, token.secret) ? token.user : null;
        }
    }

    /** The user with the given id, or null. */
    static synchronized User user(String id) {
        return sUsers.get(id);
    }

    /** Every user so far, oldest first. */
    static synchronized List<User> users() {
        return new ArrayList<>(sUsers.values());
    }

    private static synchronized StubServer.Reply requestToken(StubServer.Request request) {
        Map<String, String> oauth = oauthParams(request);
        String token = oauth.get("oauth_token");
        if (token != null && !token.isEmpty() || !signatureValid(request, oauth, ""))
            return StubServer.Reply.text(401, "request token needs a request signed by a known consumer alone");
        Token issued = new Token(random(), oauth.get("oauth_consumer_key"));
        String value = random();
        sRequestTokens.put(value, issued);
        // The app reads the first pair as the secret and the second as the token.
        return StubServer.Reply.text(200, "oauth_token_secret=" + issued.secret + "&oauth_token=" + value);
    }

    private static synchronized StubServer.Reply accessToken(StubServer.Request request) {
        Map<String, String> oauth = oauthParams(request);
        Token requestToken = sRequestTokens.get(oauth.get("oauth_token"));
        if (requestToken == null || !signatureValid(request, oauth, requestToken.secret))
            return StubServer.Reply.text(401, "unknown or badly signed request token");
        if (requestToken.verifier == null || !requestToken.verifier.equals(request.param("oauth_verifier")))
            return StubServer.Reply.text(401, "wrong verifier");
        sRequestTokens.remove(oauth.get("oauth_token"));
        Token issued = new Token(random(), requestToken.consumer);
        issued.user = requestToken.user;
        String value = random();
        sAccessTokens.put(value, issued);
        return StubServer.Reply.text(200, "oauth_token_secret=" + issued.secret + "&oauth_token=" + value);
    }

    /** /api/2/oauth/<app>/anon/<install>, <app>/facebook/<token>, <app>/twitter, facebook|twitter/<app>/logout. */
    private static StubServer.Reply account(StubServer.Request request) throws IOException {
        String[] parts = request.path.substring("/api/2/oauth/".length()).split("/");
        if (parts.length == 3 && "anon".equals(parts[1]))
            return anonymous(request, parts[0], parts[2]);
        User user = userOf(request);
        if (user == null)
            return StubServer.Reply.text(401, "not signed with an access token");
        if (!"POST".equals(request.method))
            return StubServer.Reply.text(405, "POST only");
        JsonObject profiles = JsonParser.parseString(sServer.read("game/accounts.json")).getAsJsonObject();
        synchronized (user) {
            if (parts.length == 3 && "facebook".equals(parts[1])) {
                JsonObject profile = profile(profiles, "facebook", parts[2]);
                user.facebook = true;
                user.facebookToken = parts[2];
                user.facebookId = profile.get("id").getAsString();
                user.facebookName = profile.get("name").getAsString();
                user.facebookPicture = profile.get("picture").getAsString();
            } else if (parts.length == 2 && "twitter".equals(parts[1])) {
                String token = request.param("twitter-token");
                if (token == null || token.isEmpty() || request.param("twitter-token-secret") == null)
                    return StubServer.Reply.text(400, "twitter-token and twitter-token-secret needed");
                JsonObject profile = profile(profiles, "twitter", token);
                user.twitter = true;
                user.twitterToken = token;
                user.twitterSecret = request.param("twitter-token-secret");
                user.twitterId = profile.get("id").getAsLong();
                user.twitterName = profile.get("name").getAsString();
                user.twitterPicture = profile.get("picture").getAsString();
            } else if (parts.length == 3 && "logout".equals(parts[2]) && "facebook".equals(parts[0])) {
                user.facebook = false;
            } else if (parts.length == 3 && "logout".equals(parts[2]) && "twitter".equals(parts[0])) {
                user.twitter = false;
            } else {
                return StubServer.Reply.text(404, "no such account route");
            }
        }
        return StubServer.Reply.json(user.toJson().toString());
    }

    private static synchronized StubServer.Reply anonymous(StubServer.Request request, String appUid, String install) {
        Map<String, String> oauth = oauthParams(request);
        Token requestToken = sRequestTokens.get(oauth.get("oauth_token"));
        if (requestToken == null || !signatureValid(request, oauth, requestToken.secret))
            return StubServer.Reply.text(401, "not signed with a request token");
        User user = sUsersByInstall.get(appUid + "/" + install);
        if (user == null) {
            user = new User("u" + (1001 + sUsers.size()), appUid);
            sUsersByInstall.put(appUid + "/" + install, user);
            sUsers.put(user.id, user);
        }
        requestToken.user = user;
        requestToken.verifier = random();
        JsonObject json = new JsonObject();
        json.addProperty("oauth_verifier", requestToken.verifier);
        JsonObject userJson = new JsonObject();
        userJson.addProperty("app_uid", appUid);
        userJson.addProperty("key", user.id);
        json.add("user", userJson);
        return StubServer.Reply.json(json.toString());
    }

    private static JsonObject profile(JsonObject profiles, String network, String token) {
        JsonObject byToken = profiles.getAsJsonObject(network);
        JsonElement profile = byToken.get(token);
        return (profile != null ? profile : byToken.get("*")).getAsJsonObject();
    }

    /** The oauth_* parameters of the Authorization header, decoded. */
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

    /** Checks the HMAC-SHA1 signature over the method, URL, query, form and OAuth parameters. */
    private static boolean signatureValid(StubServer.Request request, Map<String, String> oauth, String tokenSecret) {
        String consumerSecret;
        try {
            JsonObject consumers = JsonParser.parseString(sServer.read("game/accounts.json"))
                    .getAsJsonObject().getAsJsonObject("consumers");
            JsonElement secret = consumers.get(String.valueOf(oauth.get("oauth_consumer_key")));
            if (secret == null || oauth.get("oauth_signature") == null)
                return false;
            consumerSecret = secret.getAsString();
        } catch (IOException e) {
            return false;
        }
        // A key=value pair counts once, as the signer's parameter sets hold it once (a form
        // oauth_verifier is also repeated in the header).
        TreeMap<String, TreeSet<String>> params = new TreeMap<>();
        List<Map<String, String>> sources = new ArrayList<>();
        sources.add(request.query);
        sources.add(request.form);
        sources.add(oauth);
        for (Map<String, String> source : sources)
            for (Map.Entry<String, String> e : source.entrySet())
                if (!"oauth_signature".equals(e.getKey()) && !"realm".equals(e.getKey()))
                    params.computeIfAbsent(encode(e.getKey()), k -> new TreeSet<>()).add(encode(e.getValue()));
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, TreeSet<String>> e : params.entrySet()) {
            for (String value : e.getValue())
                normalized.append(normalized.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(value);
        }
        String url = "http://" + String.valueOf(request.header("Host")).toLowerCase() + request.path;
        String base = request.method + "&" + encode(url) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            String key = encode(consumerSecret) + "&" + encode(tokenSecret == null ? "" : tokenSecret);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            return expected.equals(oauth.get("oauth_signature"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
