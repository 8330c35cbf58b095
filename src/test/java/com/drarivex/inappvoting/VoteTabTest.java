package com.drarivex.inappvoting;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.ui.adapters.ContestantPagerAdapter;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.engine.CommonVotingInterface.VotingStatus;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Vote tab follows the server's voting state, and registration runs behind the licence
 * check (the licensing stand-in refuses and the voting server registers no device on its answer),
 * so the device stays unregistered and its votes are not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class VoteTabTest {

    /** Opens the Vote tab and waits until the server's state says the device is unregistered. */
    private static MainActivity openVoteTab() {
        MainActivity main = AppDriver.startApp(null);
        main.findViewById(R.id.tab_vote).performClick();
        AppDriver.idleUntil(() -> VotingController.getInstance().getVotingStatus() == VotingStatus.StatusNotRegistered
                && AppDriver.showsText(main, "Not registered"), 40000);
        return main;
    }

    private static List<Integer> carousel(MainActivity main) {
        ContestantPagerAdapter adapter = (ContestantPagerAdapter) ((ViewPager) main.findViewById(R.id.contestant_carousel)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(adapter.getItem(i).id);
        return ids;
    }

    private static boolean requested(String part) {
        return AppDriver.server().requests().stream().anyMatch(r -> r.contains(part));
    }

    @Test
    public void voteTabShowsTheServersStateAndAnUnlicensedDeviceStaysUnregistered() {
        MainActivity main = openVoteTab();
        // Voteable contestants from the server's state, voteable first then by display order.
        AppDriver.idleUntil(() -> carousel(main).equals(Arrays.asList(1, 2, 3, 5, 6)), 5000);
        View badge = main.findViewById(R.id.image_vote_open);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(AppDriver.showsText(main, "Register to vote"));

        // Register asks the licence check, which refuses: the app posts the signed refusal to the
        // register endpoint, which registers no device without a licence, and the engine logs a
        // failed registration.
        int failed = history(VotingHistoryItem.VotingItemType.VotingItemTypeLoginFailed);
        main.findViewById(R.id.button_register).performClick();
        AppDriver.idleUntil(() -> history(VotingHistoryItem.VotingItemType.VotingItemTypeLoginFailed) == failed + 1, 10000);
        assertTrue(AppDriver.server().requests().stream().anyMatch(r -> r.startsWith("POST ") && r.contains("/register/")));
        assertEquals(VotingStatus.StatusNotRegistered, VotingController.getInstance().getVotingStatus());
        assertTrue(AppDriver.showsText(main, "Not registered"));

        // Its vote view is hidden; pressed anyway, the vote button asks for confirmation and the
        // engine drops the confirmed vote.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.layout_vote_view).getVisibility());
        main.findViewById(R.id.button_vote).performClick();
        AppDriver.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Ana Horvat", ((TextView) confirm.findViewById(R.id.text_subtitle)).getText().toString());
        confirm.findViewById(R.id.button_confirm).performClick();
        AppDriver.idleFor(1000);
        assertFalse(requested("/vote/"));
        assertEquals(0, history(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent));

        // The show closes voting; the next state poll takes the badge away.
        closeVotingOnTheServer();
        AppDriver.idleUntil(() -> badge.getVisibility() == View.GONE, 25000);
        assertFalse(VotingController.getInstance().isVoteOpen());
    }

    private static void closeVotingOnTheServer() {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE + "/stub/voting/show?server_accepts_votes=false").openConnection();
            c.setRequestMethod("POST");
            assertEquals(200, c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int history(VotingHistoryItem.VotingItemType type) {
        int n = 0;
        for (VotingHistoryItem item : VotingController.getInstance().getVotingHistoryDB().getAllHistory(999))
            if (item.mType == type)
                n++;
        return n;
    }
}
