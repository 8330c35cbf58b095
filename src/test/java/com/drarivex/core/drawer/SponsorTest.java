/*
 * Checks the sponsor images on the splash screen and the toolbar: their pixel sizes come from dp
 * dimensions, and their image files are requested from StubServer. It also checks the tracking
 * pixels the server logged and the click-through page opened in Html5Activity. pixels reads the
 * server's hit log again on every call, so the waits poll it until a hit appears. The second test
 * sets its own click-through template in SharedConfig and checks how it is filled.
 */
package com.drarivex.core.drawer;

import android.view.View;
import android.widget.ImageView;

import com.drarivex.AppDriver;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.core.ui.activities.SplashScreenActivity;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.shared.engine.SharedConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sponsor images from the config sized by its dimensions, the tracking pixels, the click-through. */
@RunWith(RobolectricTestRunner.class)
public class SponsorTest {

    /**
     * The user agent every tracking pixel request must carry.
     */
    private static final String AGENT = "TalentCroatia/1.0 (Android)";

    /** The pixels the server got, as "path userAgent". */
    private static List<String> pixels() {
        List<String> hits = new ArrayList<>();
        // Each logged hit must carry an r query value made of digits with an optional leading
        // minus, and becomes "path userAgent". A contains check therefore matches the path and the
        // agent together.
        for (JsonElement hit : JsonParser.parseString(Drive.get(StubServer.BASE + "/track/hits")).getAsJsonArray()) {
            JsonObject pixel = hit.getAsJsonObject();
            assertTrue(pixel.getAsJsonObject("query").get("r").getAsString().matches("-?\\d+"));
            hits.add(pixel.get("path").getAsString() + " " + pixel.get("userAgent").getAsString());
        }
        return hits;
    }

    private static void assertSizedAndLoaded(ImageView image, int widthDp, int heightDp) {
        // Width and height are dp times density, truncated to int; at density 1.5, 200 by 80 dp
        // gives 300 by 120 px.
        float density = image.getResources().getDisplayMetrics().density;
        assertEquals((int) (widthDp * density), image.getLayoutParams().width);
        assertEquals((int) (heightDp * density), image.getLayoutParams().height);
        // The sizes are checked before the image arrives; the wait then requires that a drawable
        // was really set.
        AppDriver.idleUntil(() -> image.getDrawable() != null, 10000);
    }

    @Test
    public void sponsorImagesPixelsAndClickThrough() {
        SplashScreenActivity splash = AppDriver.launch(null).get();
        assertSizedAndLoaded(splash.findViewById(R.id.remote_sponsor_image), 200, 80);
        MainActivity main = AppDriver.follow(MainActivity.class, 20000);
        ImageView logo = main.findViewById(R.id.toolbar_small_sponsor);
        assertSizedAndLoaded(logo, 96, 40);
        // Requests are recorded as "METHOD path", which the two contains checks match exactly.
        List<String> requests = AppDriver.server().requests();
        assertTrue(requests.contains("GET /images/sponsor_splash_phone.png"));
        assertTrue(requests.contains("GET /images/sponsor_toolbar_phone.png"));

        // The logo pixel is waited for, and the splash pixel is expected to have arrived by then.
        AppDriver.idleUntil(() -> pixels().contains("/track/sponsor_logo.gif " + AGENT), 10000);
        assertTrue(pixels().contains("/track/sponsor_splash.gif " + AGENT));

        logo.performClick();
        String page = Drive.next(Html5Activity.class).getStringExtra("HTML5_URL");
        // The click-through URL must end in r= followed by a signed integer.
        assertTrue(page, page.matches(StubServer.BASE + "/pages/sponsor\\.html\\?r=-?\\d+"));
        AppDriver.idleUntil(() -> pixels().contains("/track/sponsor_click.gif " + AGENT), 10000);
    }

    @Test
    public void clickThroughLinkWithPercentEncodingOpensAsConfigured() {
        AppDriver.launch(null);
        // Destroyed at the end, so a later case starts from the splash again.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Drive.next(MainActivity.class)).setup();
        // Replaced after setup, so the click reads this template. The assertion below needs "%20"
        // kept as it is and "%d" replaced by an integer.
        SharedConfig.getInstance().getSharedConfigJson().sponsorClickthruLink = StubServer.BASE + "/pages/sponsor.html?from=top%20bar&r=%d";
        main.get().findViewById(R.id.toolbar_small_sponsor).performClick();
        String page = Drive.next(Html5Activity.class).getStringExtra("HTML5_URL");
        // Destroying before the assertion means a failed match still leaves the activity
        // destroyed.
        main.pause().stop().destroy();
        assertTrue(page, page.matches(StubServer.BASE + "/pages/sponsor\\.html\\?from=top%20bar&r=-?\\d+"));
    }
}
