package com.drarivex.social;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.ui.activities.TwitterLoginActivity;
import com.drarivex.shared.ui.fragments.TwitterLoginFragment;
import com.facebook.LoginActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;
import twitter4j.Status;

import static org.robolectric.Shadows.shadowOf;

/** What a user of the Social area does, and what a test reads back, shared by the social tests. */
final class Social {

    private Social() {
    }

    /** Starts the app and opens the Social tab, once the proxy's newest tweet is listed. */
    static MainActivity openSocialTab() {
        MainActivity main = AppDriver.startApp(null);
        main.findViewById(com.drarivex.core.R.id.tab_social).performClick();
        AppDriver.idleUntil(() -> tweetIds(main).contains(5011L), 20000);
        return main;
    }

    /** The tweets the Twitter list holds, top to bottom. */
    static List<Status> tweets(Activity activity) {
        List<Status> tweets = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listview);
        if (list == null || list.getAdapter() == null)
            return tweets;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Status)
                tweets.add((Status) list.getAdapter().getItem(i));
        return tweets;
    }

    static List<Long> tweetIds(Activity activity) {
        List<Long> ids = new ArrayList<>();
        for (Status status : tweets(activity))
            ids.add(status.getId());
        return ids;
    }

    /** Taps the tweet with the id in the Twitter list. */
    static void tapTweet(Activity activity, long id) {
        ListView list = activity.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Status && ((Status) item).getId() == id) {
                list.setSelection(i);
                AppDriver.idleFor(100);
                View row = list.getChildAt(i - list.getFirstVisiblePosition());
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("tweet " + id + " not listed");
    }

    /** Taps the drawer entry with the label. */
    static void drawerEntry(MainActivity main, String label) {
        ListView options = main.findViewById(com.drarivex.core.R.id.option_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View row = options.getAdapter().getView(i, null, options);
            for (String text : AppDriver.visibleTexts(row)) {
                if (text.equals(label)) {
                    options.performItemClick(row, i, options.getAdapter().getItemId(i));
                    AppDriver.idleFor(200);
                    return;
                }
            }
        }
        throw new AssertionError("no drawer entry " + label);
    }

    /** The labels of the drawer entries. */
    static List<String> drawerLabels(MainActivity main) {
        List<String> labels = new ArrayList<>();
        ListView options = main.findViewById(com.drarivex.core.R.id.option_list);
        for (int i = 0; i < options.getAdapter().getCount(); i++)
            labels.addAll(AppDriver.visibleTexts(options.getAdapter().getView(i, null, options)));
        return labels;
    }

    /** Taps OK on the shown dialog fragment with the tag. */
    static void confirm(FragmentActivity activity, String tag) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((android.support.v4.app.DialogFragment) dialog).getDialog()
                .findViewById(com.drarivex.shared.R.id.button_ok).performClick();
        AppDriver.idleFor(200);
    }

    /**
     * Answers Twitter's login page as a user does once the app shows it: reads the page the login
     * screen loaded, taps "Authorize app" (or "Cancel") on it, and lets the screen's web view follow
     * the page's redirect back to the app. Then hands the login screen's result to the main screen.
     */
    static void answerTwitterLogin(MainActivity main, boolean authorize) {
        TwitterLoginActivity login = AppDriver.follow(TwitterLoginActivity.class, 10000);
        TwitterLoginFragment fragment = null;
        for (Fragment f : login.getSupportFragmentManager().getFragments())
            if (f instanceof TwitterLoginFragment)
                fragment = (TwitterLoginFragment) f;
        WebView web = fragment.getWebView();
        String page = http(shadowOf(web).getLastLoadedUrl(), null);
        String answer = http(StubServer.BASE + find(page, "action=\"([^\"]+)\""),
                "oauth_token=" + find(page, "name=\"oauth_token\" value=\"([^\"]+)\"") + (authorize ? "&allow=1" : "&deny=1"));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, find(answer, "url=([^\"]+)\""));
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppDriver.idleFor(200);
    }

    /** Signs in to Twitter from the drawer, until the drawer offers to log out. */
    static void signInToTwitter(MainActivity main) {
        drawerEntry(main, "Log in with Twitter");
        confirm(main, "BASIC_DIALOG_FRAG");
        answerTwitterLogin(main, true);
        AppDriver.idleUntil(() -> drawerLabels(main).contains("Log out of Twitter"), 20000);
    }

    /**
     * Puts Facebook's app on the device, as the Facebook SDK finds it: an activity
     * com.facebook.katana.ProxyAuth, which the SDK's own check accepts unsigned on an emulator
     * (a "generic" build running a debuggable app).
     */
    static void installFacebookApp() {
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "generic");
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProxyAuth"));
    }

    /**
     * Facebook's app answering the SDK's login screen: it gets a token for the app's client id and
     * scope from Facebook's sign-in stand-in and hands it back. Then the login screen's result goes
     * to the main screen.
     */
    static void authorizeFacebook(MainActivity main) {
        // Started for a result, so Android tells it the calling package, which it checks.
        AppDriver.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(controller.get()).setCallingPackage(main.getPackageName());
        LoginActivity login = controller.setup().get();
        AppDriver.idleFor(200);
        Intent ask;
        do {
            ask = shadowOf(login).getNextStartedActivityForResult().intent;
        } while (!"com.facebook.katana.ProxyAuth".equals(ask.getComponent().getClassName()));
        JsonObject token = JsonParser.parseString(http(StubServer.BASE + "/facebook/oauth/access_token",
                "client_id=" + ask.getStringExtra("client_id") + "&scope=" + ask.getStringExtra("scope"))).getAsJsonObject();
        Intent answer = new Intent().putExtra("e2e", ask.getStringExtra("e2e"));
        for (String key : new String[] {"access_token", "expires_in", "granted_scopes", "denied_scopes"})
            answer.putExtra(key, token.get(key).getAsString());
        shadowOf(login).receiveResult(ask, Activity.RESULT_OK, answer);
        AppDriver.idleFor(200);
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppDriver.idleFor(200);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the app with the Facebook app installed and signs in from the drawer. */
    static MainActivity signInWithFacebook() {
        Social.installFacebookApp();
        MainActivity main = AppDriver.startApp(null);
        AppDriver.idleUntil(() -> Social.drawerLabels(main).contains("Log in with Facebook"), 20000);
        Social.drawerEntry(main, "Log in with Facebook");
        Social.confirm(main, "BASIC_DIALOG_FRAG");
        Social.authorizeFacebook(main);
        return main;
    }

    /** The requests the backend got whose method and path start with the prefix. */
    static long requests(String prefix) {
        return AppDriver.server().requests().stream().filter(r -> r.startsWith(prefix)).count();
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find())
            throw new AssertionError("no " + regex + " in " + text);
        return m.group(1);
    }

    /** A browser's GET (form null) or form POST on this machine. */
    static String http(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            if (form != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(form.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
