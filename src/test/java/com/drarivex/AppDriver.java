package com.drarivex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SplashScreenActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as its host would: starts the stand-in backend, launches the launcher activity,
 * follows the activities it starts, and idles the main looper while the app's requests run.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static StubServer server() {
        try {
            return StubServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** How many times the stand-in backend got exactly this request. */
    public static int requestCount(String request) {
        return (int) server().requests().stream().filter(request::equals).count();
    }

    /**
     * Idles the main looper (advancing its clock) until done holds, or fails after timeoutMs,
     * tripled so that a slow CI machine gets the same looper time.
     */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + 3 * timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles for a stretch of real and looper time. */
    public static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end, ms + 5000);
    }

    /** Launches SplashScreenActivity as the launcher does, with an optional deep link. */
    public static ActivityController<SplashScreenActivity> launch(Uri link) {
        server();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        if (link != null)
            intent.setAction(Intent.ACTION_VIEW).setData(link);
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();
    }

    /** Waits for the next activity the app starts, then creates and resumes it. */
    public static <T extends Activity> T follow(Class<T> type, long timeoutMs) {
        Application app = RuntimeEnvironment.getApplication();
        idleUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName());
        }, timeoutMs);
        Intent next = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The start a user makes: splash, then MainActivity. */
    public static MainActivity startApp(Uri link) {
        launch(link);
        return follow(MainActivity.class, 20000);
    }

    /** The texts of the shown TextViews below root, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                texts.add(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), texts);
        }
    }

    public static boolean showsText(Activity activity, String text) {
        for (String shown : visibleTexts(activity.getWindow().getDecorView()))
            if (shown.contains(text))
                return true;
        return false;
    }
}
