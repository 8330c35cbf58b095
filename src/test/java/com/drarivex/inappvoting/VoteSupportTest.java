/*
 * Robolectric tests of the voting support screen and the problem report form it links to.
 * openSupport walks the UI from the main activity's Vote tab to the support screen. log writes
 * rows straight into the voting controller's history store, so the history test must wait until
 * that store exists before calling it. submit presses the report form's submit button and returns
 * the title of any new error alert. The report test then walks the form's checks one field at a
 * time, and each step keeps the fields filled before it.
 */
package com.drarivex.inappvoting;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.drarivex.AppDriver;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.inappvoting.engine.VotingController;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.inappvoting.ui.activities.VoteReportActivity;
import com.drarivex.inappvoting.ui.activities.VoteSupportActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Vote support (history, FAQ, terms) and the vote report form. */
@RunWith(RobolectricTestRunner.class)
public class VoteSupportTest {

    /** The support screen, opened from the Vote tab's help button. */
    private static VoteSupportActivity openSupport(MainActivity main) {
        main.findViewById(R.id.tab_vote).performClick();
        // The help button exists only once the Vote tab's content is built, so the test waits up
        // to five seconds for it instead of clicking a view that may still be null.
        AppDriver.idleUntil(() -> main.findViewById(R.id.button_support) != null, 5000);
        main.findViewById(R.id.button_support).performClick();
        return AppDriver.follow(VoteSupportActivity.class, 5000);
    }

    /**
     * Adds one history row straight to the controller's history store, bypassing the UI;
     * getVotingHistoryDB must already return a store here or this throws.
     */
    private static void log(VotingHistoryItem.VotingItemType type, String contestant) {
        VotingHistoryItem item = new VotingHistoryItem();
        item.setType(type);
        // A single vote per row is what makes the readable text begin "One vote for", which the
        // history test matches on.
        item.setVotes(1);
        item.setContestant(contestant);
        VotingController.getInstance().getVotingHistoryDB().addHistoryItem(item);
    }

    @Test
    public void historyShowsNewestFirstWithFaqTermsAndReportLinks() {
        MainActivity main = AppDriver.startApp(null);
        // log dereferences the history store at once, so wait up to 20 s for the engine to create
        // it.
        AppDriver.idleUntil(() -> VotingController.getInstance().getVotingHistoryDB() != null, 20000);
        // The sent row is logged before the confirmed row, so the confirmed row is the newer one
        // and must be listed above it.
        log(VotingHistoryItem.VotingItemType.VotingItemTypeVotesSent, "Ana Horvat");
        log(VotingHistoryItem.VotingItemType.VotingItemTypeVotesConfirmed, "Ivan Kovač");
        VoteSupportActivity support = openSupport(main);

        // Newest first (the engine may log rows of its own meanwhile, above or between these).
        ListView list = support.findViewById(R.id.list_history);
        // -1 means not found; each pass overwrites an index when its row matches, so a later
        // duplicate match wins.
        int ana = -1, ivan = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String row = ((VotingHistoryItem) list.getItemAtPosition(i)).getReadableText();
            ana = row.startsWith("One vote for Ana Horvat sent") ? i : ana;
            ivan = row.startsWith("One vote for Ivan Kovač confirmed") ? i : ivan;
        }
        // Newest first means the later-logged row has the smaller position; ana > ivan >= 0 also
        // proves the older row was found.
        assertTrue(ivan >= 0 && ana > ivan);
        // Scrolling to the older row and waiting for its name checks that the row is actually
        // drawn, not just present in the adapter.
        list.setSelection(ana);
        AppDriver.idleUntil(() -> AppDriver.showsText(support, "Ana Horvat"), 5000);

        support.findViewById(R.id.button_faq).performClick();
        // Robolectric records each started activity and getNextStartedActivity takes the oldest
        // one off, so each check reads the intent started by its own click.
        Intent faq = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://localhost:18080/pages/voting_faq.html", faq.getDataString());
        support.findViewById(R.id.button_terms).performClick();
        Intent terms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://localhost:18080/pages/voting_terms.html", terms.getDataString());
        support.findViewById(R.id.button_report).performClick();
        VoteReportActivity report = AppDriver.follow(VoteReportActivity.class, 5000);
        assertTrue(AppDriver.showsText(report, "Report a problem"));
    }

    /** Submits the form and returns the title of the error alert it shows, or null. */
    private static String submit(VoteReportActivity report) {
        // The alert already showing before the click is kept, so an earlier submit's dialog is not
        // mistaken for a new error: if the latest alert is the same object, the form showed none.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        report.findViewById(R.id.button_submit).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert == null || alert == before)
            return null;
        alert.dismiss();
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(shadowOf(alert).getTitle());
    }

    private static void type(VoteReportActivity report, int id, String text) {
        ((EditText) report.findViewById(id)).setText(text);
    }

    @Test
    public void reportFormChecksTopicRequiredFieldsEmailAndPhone() {
        VoteSupportActivity support = openSupport(AppDriver.startApp(null));
        support.findViewById(R.id.button_report).performClick();
        VoteReportActivity report = AppDriver.follow(VoteReportActivity.class, 5000);
        assertEquals("Your email address", ((EditText) report.findViewById(R.id.edittxt_email)).getHint().toString());

        // Traced order: no topic gives "Choose a topic"; with topic index 1 but no name, "Missing
        // details"; an email without a domain, "Email address"; a non-numeric phone, "Phone
        // number".
        assertEquals("Choose a topic", submit(report));
        ((Spinner) report.findViewById(R.id.spinner_select_issue)).setSelection(1);
        assertEquals("Missing details", submit(report));
        type(report, R.id.edittxt_name, "Ana Kralj");
        type(report, R.id.edittxt_email, "ana.kralj@");
        assertEquals("Email address", submit(report));
        type(report, R.id.edittxt_email, "ana.kralj@example.com");
        type(report, R.id.edittxt_phone, "call me");
        assertEquals("Phone number", submit(report));
        type(report, R.id.edittxt_phone, "+385915550101");
        // Every contact field is valid now, but the question is still empty, so the same
        // missing-details title comes back.
        assertEquals("Missing details", submit(report));
        type(report, R.id.edittxt_question, "My vote did not count");
        // Null means no new alert appeared, and the form closes itself.
        assertEquals(null, submit(report));
        assertTrue(report.isFinishing());
        // The device is not registered (the licence check refuses), so the engine sends no report.
        AppDriver.idleFor(1000);
        assertFalse(AppDriver.server().requests().stream().anyMatch(r -> r.contains("/report/")));
    }
}
