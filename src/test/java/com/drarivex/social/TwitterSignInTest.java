/*
 * Runs one end-to-end flow: sign in to Twitter from the Social tab, check the account-link request
 * and the home timeline merged into the proxy tweets, and exercise the composer's character
 * counter and its empty and too-long checks. It then sends a 140-character tweet, logs out, and
 * waits for the home-timeline tweet to leave the list. Social.requests counts show which server
 * calls were made.
 */
package com.drarivex.social;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.core.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Twitter sign-in and sign-out from the drawer, and the tweet composer in between. */
@RunWith(RobolectricTestRunner.class)
public class TwitterSignInTest {

    @Test
    public void signInLinksTheAccountAddsTheHomeTimelineAndTheComposerAndLogOutUndoesIt() {
        MainActivity main = Social.openSocialTab();
        Social.signInToTwitter(main);
        // Signing in must link the account with exactly one POST.
        assertEquals(1, Social.requests("POST /api/2/oauth/talentcroatia/twitter"));
        // The home timeline (the accounts the user follows) merges into the proxy's tweets.
        AppDriver.idleUntil(() -> Social.tweetIds(main).contains(5006L), 10000);
        // Tweet 5006 comes only from the home timeline, and it lands between 5007 and 5005, so the
        // merged list stays in descending id order.
        assertEquals(Arrays.asList(5011L, 5010L, 5007L, 5006L, 5005L, 5003L, 5001L), Social.tweetIds(main));

        main.findViewById(R.id.layout_compose).performClick();
        AppDriver.idleFor(300);
        DialogFragment composer = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("comment");
        EditText text = composer.getDialog().findViewById(com.drarivex.shared.R.id.tweet);
        TextView count = composer.getDialog().findViewById(com.drarivex.shared.R.id.characters);
        View send = composer.getDialog().findViewById(com.drarivex.shared.R.id.send_tweet);
        assertEquals("#TalentCroatia", text.getText().toString());
        // The counter shows the characters left: 140 − 14 for "#TalentCroatia" is 126.
        assertEquals("126", count.getText().toString());
        text.setText("");
        assertEquals("140", count.getText().toString());
        send.performClick();
        assertEquals("Write something first", ShadowToast.getTextOfLatestToast());
        // new char[140] is filled with '\0', and replacing that gives 140 'b's.
        String longest = new String(new char[140]).replace('\0', 'b');
        text.setText(longest + "!");
        // With 141 characters, the counter shows 140 − 141 = −1.
        assertEquals("-1", count.getText().toString());
        send.performClick();
        assertEquals("Your tweet is too long", ShadowToast.getTextOfLatestToast());
        // Neither rejected send reached the status-update endpoint.
        assertEquals(0, Social.requests("POST /twitter/1.1/statuses/update.json"));
        text.setText(longest);
        // Exactly 140 characters is allowed, and the counter shows 0.
        assertEquals("0", count.getText().toString());
        send.performClick();
        // The new tweet's id is above 100000, higher than every served id, so it leads the list
        // once it arrives.
        AppDriver.idleUntil(() -> Social.tweetIds(main).get(0) > 100000, 10000);
        assertEquals(longest, Social.tweets(main).get(0).getText());
        // A successful send closes the composer.
        assertTrue(!composer.isAdded());

        Social.drawerEntry(main, "Log out of Twitter");
        AppDriver.idleUntil(() -> Social.requests("POST /api/2/oauth/twitter/talentcroatia/logout") == 1, 10000);
        AppDriver.idleUntil(() -> Social.drawerLabels(main).contains("Log in with Twitter"), 10000);
        // After logout, the home timeline's tweet leaves the list again.
        AppDriver.idleUntil(() -> !Social.tweetIds(main).contains(5006L), 10000);
    }
}
