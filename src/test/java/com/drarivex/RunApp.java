/*
 * Runs the app the way the run script does and saves what its last screen shows. AppDriver.launch
 * starts SplashScreenActivity from a launcher intent. The loop then idles, takes the next activity
 * the app started from the shadow application and builds it, so each screen leads to the next for
 * up to four hops. The last activity built has its visible texts written to a text file and its
 * decor view drawn into a PNG.
 */
package com.drarivex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start a user runs (./run): the app from its launcher, with an optional deep link (system
 * property run.link), followed into each screen it opens; the last screen's texts go to
 * target/run-screen.txt and its picture to target/run-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws IOException {
        // When run.link is unset the default is empty, and launch then gets null, so the launcher
        // intent carries no deep link.
        String link = System.getProperty("run.link", "");
        AppDriver.launch(link.isEmpty() ? null : Uri.parse(link));
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = null;
        // The loop ends early once an idle produces no started activity with a component. The
        // first wait is 2500 ms and later ones 8000 ms, and idleFor turns each into real and
        // looper time.
        for (int hops = 0; hops < 4; hops++) {
            AppDriver.idleFor(hops == 0 ? 2500 : 8000);
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null || next.getComponent() == null)
                break;
            Class<? extends Activity> type = forName(next.getComponent().getClassName());
            // Each hop replaces screen, so after the loop it holds the deepest activity reached.
            screen = Robolectric.buildActivity(type, next).setup().get();
        }
        // Reached when the splash started nothing within the first wait.
        if (screen == null)
            throw new AssertionError("the app opened no screen");
        View root = screen.getWindow().getDecorView();
        List<String> texts = AppDriver.visibleTexts(root);
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        for (String text : texts)
            out.append(text).append('\n');
        Files.write(Paths.get("target/run-screen.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
        // The picture takes the decor view's current width and height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/run-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> forName(String name) {
        try {
            // The loaded class is used as an Activity type for Robolectric.buildActivity.
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked so that run() declares only IOException.
            throw new IllegalStateException(e);
        }
    }
}
