/*
 * Checks that the Twitter feed, after its fragment is detached and attached again so that its view
 * is rebuilt, still removes its login row when the user signs in. The test finds the
 * SocialFragment among the child fragments of the activity's top-level fragments and rebuilds it.
 * It then waits for the proxy tweets, checks that the login row is there, signs in and checks that
 * the row is gone.
 */
package com.drarivex.social;

import android.support.v4.app.Fragment;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.adapters.StatusAdapter;
import com.drarivex.contentbase.ui.fragments.SocialFragment;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Twitter feed after its view is built again still follows the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialFeedRebuildTest {

    @Test
    public void aRebuiltFeedDropsItsLoginRowOnSignIn() {
        MainActivity main = Social.openSocialTab();
        Fragment feed = null;
        // Only fragments one level below each top-level fragment are searched, and if several
        // match, the last one seen is kept.
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            for (Fragment f : tab.getChildFragmentManager().getFragments())
                if (f instanceof SocialFragment)
                    feed = f;
        // The feed's view is destroyed and built again, as a host does when it detaches the page.
        feed.getFragmentManager().beginTransaction().detach(feed).commitNow();
        // Each commitNow runs its transaction at once, so the old view is torn down before attach
        // builds a new one.
        feed.getFragmentManager().beginTransaction().attach(feed).commitNow();
        // Waiting for tweet 5011 makes sure the rebuilt list holds proxy data before the login row
        // is checked.
        AppDriver.idleUntil(() -> Social.tweetIds(main).contains(5011L), 20000);
        assertTrue(showsLoginRow(main));

        Social.signInToTwitter(main);
        // A fixed 500 ms gives the feed time to redraw after sign-in, because there is no single
        // event to wait for.
        AppDriver.idleFor(500);
        assertFalse(showsLoginRow(main));
    }

    private static boolean showsLoginRow(MainActivity main) {
        ListAdapter rows = ((ListView) main.findViewById(R.id.listview)).getAdapter();
        // Rows are matched by comparing the adapter's view type with the ordinal of TYPE_LOGIN.
        for (int i = 0; i < rows.getCount(); i++)
            if (rows.getItemViewType(i) == StatusAdapter.StatusViewType.TYPE_LOGIN.ordinal())
                return true;
        return false;
    }
}
