/*
 * Drives the detail screens of the Social tab against the stub server. The tweet test signs in to
 * Twitter, opens one tweet, checks its text, link and counts, then toggles follow, retweet and
 * favourite. The tap helper waits for each action's request and the resulting screen state. A
 * reply is then sent from the composer and checked at the top of the tweet list. Another test
 * opens a tweet with a photo. The Instagram test opens a grid photo and checks its fields and the
 * link its button opens.
 */
package com.drarivex.social;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.drarivex.AppDriver;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.activities.InstagramDetailActivity;
import com.drarivex.contentbase.ui.activities.SocialItemDetailActivity;
import com.drarivex.core.ui.activities.MainActivity;
import com.drarivex.shared.engine.social.twitter.TweetStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import twitter4j.Status;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The tweet detail with its actions, and the Instagram detail. */
@RunWith(RobolectricTestRunner.class)
public class SocialDetailTest {

    /** Taps the view, then waits until the backend got the request and the screen shows the state. */
    private static void tap(View view, String request, BooleanSupplier shown) {
        // Counting before the tap lets the same request path be tapped again later; the wait then
        // needs exactly one more request, not a fixed total.
        long before = Social.requests(request);
        view.performClick();
        // Request and screen state are awaited together because the button may update before or
        // after the request ends.
        AppDriver.idleUntil(() -> Social.requests(request) == before + 1 && shown.getAsBoolean(), 10000);
    }

    @Test
    public void tweetDetailShowsTheTweetAndItsActionsReachTwitter() {
        MainActivity main = Social.openSocialTab();
        // Sign-in is needed here, as the follow, retweet, favourite and reply actions act for the
        // user.
        Social.signInToTwitter(main);
        Social.tapTweet(main, 5007);
        SocialItemDetailActivity detail = AppDriver.follow(SocialItemDetailActivity.class, 10000);
        View root = detail.getWindow().getDecorView();
        assertEquals("Talent Croatia", Social.text(root, R.id.author_name));
        TextView status = root.findViewById(R.id.status);
        Spanned shown = (Spanned) status.getText();
        // The displayed text shows the link without its scheme, while the span below carries the
        // full URL.
        assertEquals("Voting opens at 8pm localhost:18080/pages/show.html so who gets your vote?", shown.toString());
        // Only the first URL span is checked; the tweet text holds one link.
        URLSpan link = shown.getSpans(0, shown.length(), URLSpan.class)[0];
        assertEquals("http://localhost:18080/pages/show.html", link.getURL());
        assertEquals("localhost:18080/pages/show.html", shown.subSequence(shown.getSpanStart(link), shown.getSpanEnd(link)).toString());
        assertEquals("88 retweets", Social.text(root, R.id.retweets));
        // More than one avatar request is awaited, meaning the avatar was asked for by both the
        // list and the detail.
        AppDriver.idleUntil(() -> Social.requests("GET /social/images/avatar_talentcroatia_") > 1, 10000);

        // The user follows TalentCroatia already.
        // While a request runs the button shows its progress, neither "Follow" nor "Following".
        View following = root.findViewById(R.id.twitter_followed);
        View follow = root.findViewById(R.id.twitter_follow);
        // The tweet's author starts out followed, so the first tap unfollows and the second
        // follows again.
        assertTrue(following.getVisibility() == View.VISIBLE);
        tap(root.findViewById(R.id.follow_button), "POST /twitter/1.1/friendships/destroy.json",
                () -> follow.getVisibility() == View.VISIBLE);
        tap(root.findViewById(R.id.follow_button), "POST /twitter/1.1/friendships/create.json",
                () -> following.getVisibility() == View.VISIBLE);

        ToggleButton retweet = root.findViewById(R.id.retweet);
        // The toggle checks itself on the click; the store records the answer when the task ends.
        TweetStore store = TweetStore.getInstance();
        // The retweet request path carries the tweet id 5007, and the store must agree with the
        // checked toggle.
        tap(retweet, "POST /twitter/1.1/statuses/retweet/5007.json", () -> retweet.isChecked() && store.hasUserRetweeted(5007));
        // Undoing is matched by prefix only, so any id after statuses/destroy/ counts.
        tap(retweet, "POST /twitter/1.1/statuses/destroy/", () -> !retweet.isChecked() && !store.hasUserRetweeted(5007));
        ToggleButton favourite = root.findViewById(R.id.favourite);
        tap(favourite, "POST /twitter/1.1/favorites/create.json", () -> favourite.isChecked() && store.isUserFavourite(5007));
        tap(favourite, "POST /twitter/1.1/favorites/destroy.json", () -> !favourite.isChecked() && !store.isUserFavourite(5007));

        root.findViewById(R.id.reply).performClick();
        AppDriver.idleFor(300);
        // The reply composer is a dialog fragment found by its tag reply.
        DialogFragment composer = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("reply");
        EditText text = composer.getDialog().findViewById(com.drarivex.shared.R.id.tweet);
        // The composer starts with the author's handle and a trailing space, so the typed text
        // follows it directly.
        assertEquals("@TalentCroatia ", text.getText().toString());
        text.append("See you at 8!");
        composer.getDialog().findViewById(com.drarivex.shared.R.id.send_tweet).performClick();
        // Exactly one status update must be posted for the reply.
        AppDriver.idleUntil(() -> Social.requests("POST /twitter/1.1/statuses/update.json") == 1, 10000);
        // Closing the detail returns to the main screen, whose list should now hold the reply.
        detail.finish();
        // The feed's tweet ids here are in the 5000s, so a top id above 100000 marks the newly
        // posted reply.
        AppDriver.idleUntil(() -> Social.tweetIds(main).get(0) > 100000, 10000);
        Status reply = Social.tweets(main).get(0);
        assertEquals("@TalentCroatia See you at 8!", reply.getText());
        // The reply must point back at tweet 5007.
        assertEquals(5007, reply.getInReplyToStatusId());
    }

    @Test
    public void tweetWithAPhotoShowsItsFirstImage() {
        MainActivity main = Social.openSocialTab();
        // No sign-in is needed just to view a tweet's photo.
        Social.tapTweet(main, 5003);
        SocialItemDetailActivity detail = AppDriver.follow(SocialItemDetailActivity.class, 10000);
        View image = detail.findViewById(R.id.image_media_entity);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The media image must be requested exactly once.
        AppDriver.idleUntil(() -> Social.requests("GET /social/images/tweet_judges_panel.png") == 1, 10000);
    }

    @Test
    public void instagramGridTapOpensTheTappedPhotoAndItsLink() {
        MainActivity main = Social.openSocialTab();
        main.findViewById(R.id.tab_instagram).performClick();
        AppDriver.idleFor(200);
        GridView grid = main.findViewById(R.id.instagram_grid);
        // Waits until the grid adapter holds six photos before tapping.
        AppDriver.idleUntil(() -> grid.getAdapter().getCount() == 6, 10000);
        // The fifth photo shown comes after the feed's video, which the grid leaves out.
        grid.performItemClick(grid.getChildAt(4), 4, grid.getAdapter().getItemId(4));
        InstagramDetailActivity detail = AppDriver.follow(InstagramDetailActivity.class, 10000);
        View root = detail.getWindow().getDecorView();
        assertEquals("talentcroatia", Social.text(root, R.id.username));
        assertEquals("The judges' desk before the doors open", Social.text(root, R.id.text_caption));
        assertEquals("980 likes", Social.text(root, R.id.text_likes));
        assertEquals("5h", Social.text(root, R.id.text_date));
        // The photo is requested more than once, by the grid and the detail screen.
        AppDriver.idleUntil(() -> Social.requests("GET /social/images/insta_judges_desk.png") > 1, 10000);

        root.findViewById(R.id.instagram_button).performClick();
        // The Instagram button must start a view intent on the photo's own link.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://localhost:18080/social/instagram/p/judges02", open.getDataString());
    }
}
