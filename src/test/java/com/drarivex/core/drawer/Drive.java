package com.drarivex.core.drawer;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/** What the tests of this package share: the start with the activity's controller, and reading the server. */
final class Drive {

    private Drive() {
    }

    /** The start a user makes, keeping MainActivity's controller so a test can pause and stop it. */
    static ActivityController<MainActivity> startApp() {
        AppDriver.launch(null);
        return follow(MainActivity.class);
    }

    /** The next activity the app started, created and resumed. */
    static <T extends Activity> ActivityController<T> follow(Class<T> type) {
        return Robolectric.buildActivity(type, next(type)).setup();
    }

    /** Waits for the next started activity of the type and takes its intent. */
    static Intent next(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.idleUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName());
        }, 20000);
        return shadowOf(app).getNextStartedActivity();
    }

    /** The body of a GET on the stand-in server. */
    static String get(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(url, e);
        }
    }
}
