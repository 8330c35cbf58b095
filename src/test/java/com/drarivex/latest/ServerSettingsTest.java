/*
 * Opens the debug server settings by drawing an "x" on an article's gesture overlay, then saves a
 * config URL. A URL that loads is fetched and replaces the in-memory config. A URL that fails
 * shows the error toast and leaves the stored debug config URL unchanged. Each test reaches
 * settings through openSettingsByGesture, types through setConfigUrl, then presses save.
 */
package com.drarivex.latest;

import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.ArticleNewsItemActivity;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.DebugSettings;
import com.drarivex.shared.ui.activities.ServerSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An "x" drawn on an article opens the debug server settings, whose save loads the config. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {

    /**
     * The hello message the served config carries; the first test expects it to replace the marker
     * set just before saving.
     */
    private static final String SERVED_HELLO = "Welcome to the live shows! Vote for your favourite every Sunday.";

    @Test
    public void anXOnTheArticleOpensSettingsAndSavingANewConfigUrlLoadsAndAppliesIt() {
        ServerSettingsActivity settings = openSettingsByGesture();
        setConfigUrl(settings, "http://localhost:18080/config/android.json?from=settings");
        // Overwriting the field first proves that the value read after saving came from the fresh
        // fetch, not from the config loaded at startup.
        Config.getInstance().getConfigJson().serverHelloMessage = "before the save";
        settings.findViewById(com.drarivex.shared.R.id.settings_save).performClick();
        // The test waits for settings to finish, which on this path follows the config load.
        AppDriver.idleUntil(settings::isFinishing, 10000);
        assertTrue(AppDriver.server().requests().contains("GET /config/android.json?from=settings"));
        assertEquals(SERVED_HELLO, Config.getInstance().getConfigJson().serverHelloMessage);
    }

    @Test
    public void aConfigUrlThatDoesNotLoadShowsTheErrorToast() {
        ServerSettingsActivity settings = openSettingsByGesture();
        setConfigUrl(settings, "http://localhost:18080/config/missing.json");
        settings.findViewById(com.drarivex.shared.R.id.settings_save).performClick();
        AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals("Error in Config URL. Please fix and re-save.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConfigUrlThatDoesNotLoadIsNotKeptForTheNextStart() {
        ServerSettingsActivity settings = openSettingsByGesture();
        // Captured before typing, so the check compares against the URL in effect when settings
        // opened.
        String before = Config.mDebugConfigUrl;
        setConfigUrl(settings, "http://localhost:18080/config/missing.json");
        settings.findViewById(com.drarivex.shared.R.id.settings_save).performClick();
        AppDriver.idleUntil(() -> ShadowToast.getLatestToast() != null, 10000);
        assertEquals(before, DebugSettings.getInstance().getConfigUrl(null));
    }

    /** Switches the debug config on (it may be on from an earlier save) and types the URL. */
    private static void setConfigUrl(ServerSettingsActivity settings, String url) {
        ToggleButton useDebug = settings.findViewById(com.drarivex.shared.R.id.settings_use_debug);
        // performClick toggles the button, so it is clicked only when off; clicking it while on
        // would switch the debug config off.
        if (!useDebug.isChecked())
            useDebug.performClick();
        ((EditText) settings.findViewById(com.drarivex.shared.R.id.settings_config_url)).setText(url);
    }

    /** Opens an article and draws an "x" (two strokes, left to right) on its gesture overlay. */
    private static ServerSettingsActivity openSettingsByGesture() {
        Latest.tapCard("Live shows start this Sunday");
        ArticleNewsItemActivity article = AppDriver.follow(ArticleNewsItemActivity.class, 10000);
        GestureOverlayView overlay = article.findViewById(R.id.gestureOverlayView);
        // Waits until the article body has been loaded into the web view before drawing.
        AppDriver.idleUntil(() -> shadowOf((WebView) article.findViewById(R.id.articleNewsMainText)).getLastLoadDataWithBaseURL() != null, 10000);
        // The first stroke runs from top left to bottom right and the second from top right to
        // bottom left, each 240 px wide and 160 px tall, so together they cross as an x.
        stroke(overlay, 20, 100, 260, 260);
        stroke(overlay, 260, 100, 20, 260);
        return AppDriver.follow(ServerSettingsActivity.class, 5000);
    }

    /**
     * Sends a down, 16 evenly spaced moves and an up, 1 ms apart; move i lands at x0 + (x1 - x0) *
     * i / 16, so move 8 of the first stroke is at (140, 180).
     */
    private static void stroke(GestureOverlayView overlay, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 16; i++)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 16, y0 + (y1 - y0) * i / 16, 0));
        // The up event lands on the end point, the same spot as move 16.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 17, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
