package com.drarivex.game;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.OAuthController;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: switches the stand-in's game event and opens the Play tab as a user does. */
final class Play {

    private Play() {
    }

    /** Makes the named event of stubs/data/game/events the server's current poll state. */
    static void switchEvent(String name) {
        AppDriver.server();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/stub/game/event?name=" + name).openConnection();
            c.setRequestMethod("POST");
            if (c.getResponseCode() != 200)
                throw new IllegalStateException("no event " + name);
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app on the given event, signs in and taps the Play tab. */
    static MainActivity start(String event) {
        return startControlled(event).get();
    }

    /** As start, keeping MainActivity's controller (to pause and resume it around another activity). */
    static ActivityController<MainActivity> startControlled(String event) {
        switchEvent(event);
        AppDriver.launch(null);
        ActivityController<MainActivity> main = follow(MainActivity.class);
        AppDriver.idleUntil(() -> OAuthController.getInstance().Consumer() != null, 20000);
        main.get().findViewById(R.id.tab_play).performClick();
        return main;
    }

    static void waitFor(Activity activity, String text) {
        AppDriver.idleUntil(() -> AppDriver.showsText(activity, text), 20000);
    }

    /** Taps the shown text as a user does: the click goes to the nearest view that takes clicks. */
    static void tap(Activity activity, String text) {
        waitFor(activity, text);
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners())
            view = (View) view.getParent();
        view.performClick();
    }

    private static View find(View view, String text) {
        if (!view.isShown())
            return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Waits for the next activity the app starts and creates it, keeping its controller. */
    static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.idleUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && type.getName().equals(next.getComponent().getClassName());
        }, 20000);
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Waits until the server has been asked the given "METHOD /path" (query included, if given). */
    static void waitForRequest(String request) {
        AppDriver.idleUntil(() -> requested(request) != null, 20000);
    }

    /** The first request asked that starts with the given "METHOD /path", or null. */
    static String requested(String start) {
        for (String asked : AppDriver.server().requests())
            if (asked.equals(start) || asked.startsWith(start + "?"))
                return asked;
        return null;
    }
}
