/*
 * Builds display text and clickable links for Twitter statuses shown in Android text views.
 * Linking runs from the public addLinks through the private addLinks, makeUrl and applyLink, then
 * enables link movement on the view. The tweet helpers prefer the retweeted status over the
 * wrapping one for author and text, and swap entity URLs for their display form or for HTML
 * anchors. The span subclasses change how links are drawn or opened, and the follow and ownership
 * checks read the shared TweetStore account.
 */
package com.drarivex.contentbase.ui.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.social.twitter.TweetStore;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import twitter4j.HashtagEntity;
import twitter4j.MediaEntity;
import twitter4j.Status;
import twitter4j.URLEntity;
import twitter4j.User;
import twitter4j.UserMentionEntity;

public class SocialViewUtils {

    public static final Pattern mentionPattern = Pattern.compile("");
    public static final Pattern hashtagPattern = Pattern.compile("");
    public static final Pattern urlPattern = Patterns.WEB_URL;

    public static String mentionScheme = "https://twitter.com/intent/user?screen_name=";
    public static String hashtagScheme = "https://mobile.twitter.com/search/";

    /**
     * Keeps the full matched text as the URL body before makeUrl adds the scheme.
     */
    public static final Linkify.TransformFilter sLinkificationFilter =
            new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(Matcher match, String url) {
                    return match.group();
                }
            };

    /**
     * Keeps only the first capture group, which drops any leading symbol the pattern matched
     * outside the group. The pattern used with it must define at least one group, or
     * Matcher.group(1) throws IndexOutOfBoundsException.
     */
    public static final Linkify.TransformFilter sHashtagLinkificationFilter =
            new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(Matcher match, String url) {
                    return match.group(1);
                }
            };

    //----------------------------------------------------------------------------------------------
    // Text methods
    //----------------------------------------------------------------------------------------------

    public static void addLinks(final TextView tv, Pattern pattern, String scheme, Linkify.MatchFilter matchFilter, Linkify.TransformFilter transformFilter, boolean forceUrl) {
        // The text is copied into a SpannableString so spans can be attached. The view is only
        // updated, and only gets a movement method, when at least one match was linked.
        final SpannableString spannableText = SpannableString.valueOf(tv.getText());
        if (addLinks(spannableText, pattern, scheme, matchFilter, transformFilter, forceUrl)) {
            tv.setText(spannableText);
            addLinkMovementMethod(tv);
        }
    }

    private static void addLinkMovementMethod(final TextView tv) {
        final MovementMethod m = tv.getMovementMethod();
        // A view that already has a LinkMovementMethod is left alone. Without a
        // LinkMovementMethod, spans render but taps on them do nothing.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            // Views with linksClickable turned off keep their current movement method.
            if (tv.getLinksClickable()) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private static boolean addLinks(final Spannable text, Pattern pattern, String scheme, final Linkify.MatchFilter matchFilter, final Linkify.TransformFilter transformFilter, boolean forceURI) {
        boolean hasMatches = false;
        // A null scheme becomes the empty prefix. In makeUrl that prefix matches every URL at
        // length zero, so the transformed match is used unchanged.
        if (scheme == null) scheme = "";
        final String schemeLc = scheme.toLowerCase();
        final Matcher m = pattern.matcher(text);
        while (m.find()) {
            final int start = m.start();
            final int end = m.end();
            // A null matchFilter accepts every match.
            final boolean isAcceptedByFilter = (matchFilter == null) || matchFilter.acceptMatch(text, start, end);
            if (isAcceptedByFilter) {
                final String url = makeUrl(m.group(0), new String[]{schemeLc}, m, transformFilter);
                applyLink(url, start, end, text, forceURI);
                hasMatches = true;
            }
        }
        return hasMatches;
    }

    private static String makeUrl(String url, final String[] prefixes, final Matcher matcher, final Linkify.TransformFilter filter) {
        if (filter != null) {
            url = filter.transformUrl(matcher, url);
        }
        boolean hasPrefix = false;
        for (final String prefix : prefixes) {
            if (url.regionMatches(true, 0, prefix, 0, prefix.length())) {
                hasPrefix = true;
                // Fix capitalization if necessary.
                if (!url.regionMatches(false, 0, prefix, 0, prefix.length())) {
                    url = prefix + url.substring(prefix.length());
                }
                break;
            }
        }
        if (!hasPrefix) {
            url = prefixes[0] + url;
        }
        return url;
    }

    private static void applyLink(final String url, final int start, final int end, final Spannable text, final boolean forceUrl) {
        final URLSpan span;
        if (forceUrl) {
            // ForcedURLSpan opens the link through a chosen app instead of the system chooser.
            // AnalyticURLSpan only logs the tap before the default open.
            span = new ForcedURLSpan(url);
        } else {
            span = new AnalyticURLSpan(url);
        }
        // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at either edge.
        text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    //----------------------------------------------------------------------------------------------
    // Tweet methods
    //----------------------------------------------------------------------------------------------

    public static String getTweetUser(final Status s, final Context c) {

        // Returns "" when the status or its screen name is missing, so callers can concatenate the
        // result without null checks.
        String user = "";
        if (s != null) {
            if ((s.getUser() != null) && (s.getUser().getScreenName() != null)) {

                user = "@" + s.getUser().getScreenName();

                if (s.isRetweet() &&
                        (s.getRetweetedStatus() != null) &&
                        (s.getRetweetedStatus().getUser() != null) &&
                        (s.getRetweetedStatus().getUser().getScreenName() != null)) {

                    // For a retweet the format receives the original author's screen name first
                    // and the retweeter's second.
                    user = String.format(StringsConfig.getInstance().getJson().socialRetweetUserFmt,
                            s.getRetweetedStatus().getUser().getScreenName(), s.getUser().getScreenName());

                }

                // The trailing space separates the handle from whatever text the caller appends.
                user = user + " ";
            }
        }

        return user;
    }

    public static String getTweetAuthor(final Status s) {

        // Unlike getTweetUser, this returns null rather than "" when no name is available. A
        // retweet reports the original author's display name.
        String author = null;
        if ((s != null) &&
                (s.getUser() != null) &&
                (s.getUser().getName() != null)) {

            author = s.getUser().getName();

            if (s.isRetweet() &&
                    (s.getRetweetedStatus() != null) &&
                    (s.getRetweetedStatus().getUser() != null) &&
                    (s.getRetweetedStatus().getUser().getName() != null)) {

                author = s.getRetweetedStatus().getUser().getName();
            }
        }
        return author;
    }

    /**
     * Requires a non-null status, and a non-null retweeted status when isRetweet is true, or it
     * throws NullPointerException.
     */
    private static String getTweetStatus(final Status s) {

        final String status;
        if (s.isRetweet()) {

            status = s.getRetweetedStatus().getText();
        } else {

            status = s.getText();
        }
        return handle_spl_char(status);
    }

    public static String getStatusWithDisplayURLs(final Status s) {

        String status = getTweetStatus(s);
        // String.replace swaps every occurrence of the entity URL. The contains check only skips
        // entities whose URL is not in the text.
        for (final URLEntity e : s.getURLEntities()) {
            if (status.contains(e.getURL())) {

                status = status.replace(e.getURL(), e.getDisplayURL());
            }
        }
        for (final MediaEntity e : s.getMediaEntities()) {
            if (status.contains(e.getURL())) {

                status = status.replace(e.getURL(), e.getDisplayURL());
            }
        }
        return status;
    }

    public static void removeUnderlines(Spannable p_Text) {

        // getSpans returns a snapshot array, so removing spans inside the loop does not disturb
        // the iteration.
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            // Start and end are read before removeSpan because the span has no position once it is
            // removed.
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            // Flags 0 attach the plain span to the same range the removed span covered.
            p_Text.setSpan(span, start, end, 0);
        }
    }

    public static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String p_Url) {

            super(p_Url);
        }

        @Override
        public void updateDrawState(@NonNull TextPaint p_DrawState) {

            // The parent call sets the link colour and turns the underline on, so it has to run
            // before the underline is switched off again.
            super.updateDrawState(p_DrawState);
            p_DrawState.setUnderlineText(false);
        }
    }

    public static class ForcedURLSpan extends URLSpan {

        public ForcedURLSpan(String url) {

            super(Character.isLetter(url.charAt(url.length() - 1)) || Character.isDigit(url.charAt(url.length() - 1)) ? url : url.substring(0, url.length() - 1));
        }

        @Override
        public void onClick(@NonNull View widget) {
            // The tap is logged before any launch attempt, so it is counted even when opening the
            // link fails.
            AppAnalytics.getInstance().socialViewTweetLinkPressed();
            try {
                final PackageManager packageManager = widget.getContext().getPackageManager();
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())).addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // resolveActivity returns null when nothing can handle the URL. In that case
                // appResolve is false and the default URLSpan behaviour runs.
                final ComponentName componentName = intent.resolveActivity(packageManager);
                final boolean appResolve = componentName != null && componentName.getClassName().contains(".ResolverActivity");
                if (appResolve) {
                    // open a concrete handler directly instead of the chooser
                    final List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    final boolean resolverActivityFound = !activities.isEmpty();
                    if (resolverActivityFound) {
                        // The last MATCH_DEFAULT_ONLY handler in the list is launched explicitly
                        // by package and class name, which bypasses the chooser.
                        final ResolveInfo defaultResolveInfo = activities.get(activities.size() - 1);
                        widget.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getURL())).setClassName(defaultResolveInfo.activityInfo.packageName, defaultResolveInfo.activityInfo.name));
                    } else {
                        super.onClick(widget);
                    }
                } else {
                    super.onClick(widget);
                }
            } catch (ActivityNotFoundException e) {
                // If the explicit launch fails, it falls back to the standard URLSpan open.
                super.onClick(widget);
            }
        }
    }

    public static class AnalyticURLSpan extends URLSpan {

        public AnalyticURLSpan(String url) {

            super(url);
        }

        @Override
        public void onClick(@NonNull View widget) {

            // Logs the same analytics event as ForcedURLSpan, then opens the link normally.
            AppAnalytics.getInstance().socialViewTweetLinkPressed();
            super.onClick(widget);
        }
    }

    public static String getStatusWithDisplayURLsAndLinks(final Status s) {

        // Newlines are removed because the result is treated as HTML markup, where they carry no
        // line breaks.
        String status = getTweetStatus(s).replaceAll("\n", "");

        for (final URLEntity e : s.getURLEntities()) {
            if (status.contains(e.getURL())) {
                // Every occurrence of the entity URL is wrapped in an anchor that points at the
                // URL and shows its display form.
                status = status.replace(e.getURL(), "<a href='" + e.getURL() + "'>" + e.getDisplayURL() + "</a>");

            }
        }
        for (final MediaEntity e : s.getMediaEntities()) {
            if (status.contains(e.getURL())) {

                status = status.replace(e.getURL(), "<a href='" + e.getURL() + "'>" + e.getDisplayURL() + "</a>");
            }
        }
        for (final UserMentionEntity e : s.getUserMentionEntities()) {
            if (status.contains(e.getScreenName())) {
                status = status.replaceFirst("@" + e.getScreenName(), "<a href='https://twitter.com/" + e.getScreenName() + "'>@" + e.getScreenName() + "</a>");

            }
        }
        for (final HashtagEntity e : s.getHashtagEntities()) {
            if (status.contains(e.getText())) {
                // %23 is the URL-encoded '#', so the tag "foo" links to the search for "#foo".
                // Only the first occurrence is wrapped.
                status = status.replaceFirst("#" + e.getText(), "<a href='https://twitter.com/search?q=%23" + e.getText() + "'>#" + e.getText() + "</a>");

            }
        }
        return status;
    }

    private static String handle_spl_char(String p_strValue) {

        String[] spl_char = new String[]{"@", "#"};
        for (String aSpl_char : spl_char) {

            boolean isSplCharAvl = true;
            String tempStatus = "";
            // Each pass moves the text through the character after the symbol into tempStatus. The
            // loop ends when no symbol remains or the symbol is the last character, and the
            // consumed and remaining parts are joined at the end of each symbol's pass.
            while (isSplCharAvl) {

                int IndexOfChar = p_strValue.indexOf(aSpl_char);
                if (IndexOfChar != -1 && ((IndexOfChar + 1) < p_strValue.length())) {

                    boolean engChar = (String.valueOf(p_strValue.charAt(IndexOfChar + 1))).matches("");
                    if (engChar) {

                        p_strValue = p_strValue.replace(aSpl_char, "" + aSpl_char);
                        tempStatus = tempStatus + p_strValue.substring(0, IndexOfChar + 2);
                        p_strValue = p_strValue.substring(IndexOfChar + 2, p_strValue.length());
                    } else {

                        p_strValue = p_strValue.replace(aSpl_char, "" + aSpl_char);
                        tempStatus = tempStatus + p_strValue.substring(0, IndexOfChar + 2);
                        p_strValue = p_strValue.substring(IndexOfChar + 2, p_strValue.length());
                    }
                } else {
                    break;
                }
            }
            p_strValue = tempStatus + p_strValue;
        }
        return p_strValue;
    }

    /**
     * Callbacks for actions taken on a status in a social list. socialListItemAttemptingFollow
     * takes a User and returns a boolean, while the other methods take the Status or no argument.
     */
    public interface SocialListItemListener {

        boolean socialListItemAttemptingFollow(final User u);

        void socialListItemFollowRequested(final Status s);

        void socialListItemUnfollowRequested(final Status s);

        void socialListItemRequestLogin();

        void socialListItemFavouriteRequested(final Status s);

        void socialListItemUnfavouriteRequested(final Status s);

        void socialListItemReplyRequested(final Status s);

        void socialListItemRetweetPressed(final Status s);
    }

    public static Boolean isFollowingAuthor(final Status s) {

        // A retweet checks the original author, not the retweeter, against the account's friends.
        // The result is boxed as a Boolean.
        return s.isRetweet() ?
                TweetStore.getInstance().getAccount().isFriend(s.getRetweetedStatus().getUser()) :
                TweetStore.getInstance().getAccount().isFriend(s.getUser());
    }

    public static Boolean isUsersTweet(final Status s) {

        // Compares user ids, not screen names, with the signed-in account. A retweet counts as the
        // user's own only if they wrote the original.
        return s.isRetweet() ?
                s.getRetweetedStatus().getUser().getId() == TweetStore.getInstance().getAccount().getUserId() :
                s.getUser().getId() == TweetStore.getInstance().getAccount().getUserId();
    }

    /**
     * Follow, unfollow and login actions, none of which take arguments.
     */
    public interface TwitterClickListener {
        void followContestantClicked();
        void unfollowContestantClicked();
        void twitterLoginClicked();
    }
}
