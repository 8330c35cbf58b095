/*
 * Drives MainActivity's option list under Robolectric: it reads every row's title, clicks rows and
 * checks the page each one opens, then shows the live button and follows it into a
 * WebviewActivity. Drive supplies the started intents and activities and a GET against StubServer.
 * Each started intent is taken off the application's queue as it is read, so every click is
 * checked before the next one is made.
 */
package com.drarivex.core.drawer;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.drarivex.AppDriver;
import com.drarivex.core.R;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.shared.ui.activities.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's entries from the config, the pages they open, and the live button. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /**
     * Base of the expected page URLs, each built as PAGES + name + ".html"; "faq" gives
     * StubServer.BASE + "/pages/faq.html".
     */
    private static final String PAGES = StubServer.BASE + "/pages/";

    @Test
    public void drawerEntriesAndLiveButtonOpenTheConfigsPages() {
        MainActivity main = Drive.startApp().get();
        ListView list = main.findViewById(R.id.option_list);
        List<String> titles = new ArrayList<>();
        // Each row view is built fresh with no convertView, and all its visible texts are appended
        // in order, so a row showing two texts would add two entries and shift the expected list.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.addAll(AppDriver.visibleTexts(list.getAdapter().getView(i, null, list)));
        assertEquals(Arrays.asList("Log in with Facebook", "Log in with Twitter", "Voting help", "FAQ",
                "Terms and conditions", "Licences", "Privacy policy", "Live polling", "Sponsored game",
                "Show website"), titles);

        String[] pages = {"faq", "terms", "licence", "privacy", "live_polling"};
        // rows[i] pairs with pages[i] and is a zero-based index into the titles above: row 3 is
        // "FAQ" and must open faq.html, and row 7, "Live polling", opens live_polling.html.
        int[] rows = {3, 4, 5, 6, 7};
        for (int i = 0; i < rows.length; i++) {
            shadowOf(list).performItemClick(rows[i]);
            // Drive.next waits for the next WebviewActivity intent and takes it off the queue, so
            // each click is checked against its own intent.
            assertEquals(PAGES + pages[i] + ".html", Drive.next(WebviewActivity.class).getStringExtra("URL"));
        }

        // Row 8, "Sponsored game", opens Html5Activity, and its address comes under HTML5_URL
        // instead of URL.
        shadowOf(list).performItemClick(8);
        assertEquals(StubServer.BASE + "/games/sponsored.html", Drive.next(Html5Activity.class).getStringExtra("HTML5_URL"));

        shadowOf(list).performItemClick(9);
        // Row 9 starts no app activity but an ACTION_VIEW intent whose data is the show page, read
        // straight from the queue.
        Intent outside = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(PAGES + "show.html", outside.getDataString());

        // The live button is made visible first; follow then creates the WebviewActivity from its
        // intent so the URL its WebView loaded can be read.
        main.updateLiveButton(View.VISIBLE);
        main.findViewById(R.id.image_live_button).performClick();
        WebviewActivity live = Drive.follow(WebviewActivity.class).get();
        WebView web = live.findViewById(R.id.terms_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(PAGES + "live_phone.html", url);
        // Fetches the loaded URL from the server to check that the page behind it has the heading.
        assertTrue(Drive.get(url).contains("<h1>Live now</h1>"));

        Toolbar toolbar = live.findViewById(R.id.toolbar_actionbar);
        // The up button is found as the toolbar's ImageButton child, and clicking it must finish
        // the page.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        assertTrue("up closes the page", live.isFinishing());
    }
}
