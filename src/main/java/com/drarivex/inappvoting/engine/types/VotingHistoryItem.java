/*
 * Records one voting event, meaning its type, its time and the counts, contestant, user, text or
 * error that go with it, and renders the event in three ways. logItemToFlurry sends chosen types
 * to AppAnalytics. getJSON fills a per-type format string, picked by the enum ordinal, with a UTC
 * timestamp in the shared-config pattern. getReadableText builds a multi-line message with a fixed
 * UTC pattern. Callers create an item, which stamps the current time, and call the setters that
 * match its type before rendering, because each renderer reads only the fields its type uses.
 */
package com.drarivex.inappvoting.engine.types;

import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.analytics.AppAnalytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;

public class VotingHistoryItem {

    /**
     * Public and not final, so any code can change it; every event name logged below starts with
     * its current value, e.g. "Voting: Votes sent".
     */
    public static String VOTING_LOGGING_EVENT_NAME = "Voting: ";

    public Integer mID;
    public VotingItemType mType;
    /**
     * Milliseconds since the epoch; both renderers wrap it in a java.util.Date and format it in
     * UTC. No setter exists, so only a direct write to this public field changes it.
     */
    public Long mDatetime;
    public Integer mVotes;
    public Integer mVotesLeft;
    public Integer mLockedVotes;
    /**
     * Stays -1 unless setVoteId is called; VoteOpened and VoteClosed log it and show it in their
     * readable text.
     */
    public Integer mVoteId;
    public String mContestant;
    public String mUser;
    /**
     * Serves as the purchase id for the IAP events and as extra detail in report and purchase
     * text.
     */
    public String mText;
    public String mError;

    /**
     * Starts every field at a non-null value (zero, -1 or empty string) so the renderers can unbox
     * counts and call isEmpty or toString directly; passing null to a setter removes that
     * guarantee.
     */
    public VotingHistoryItem() {
        mID = 0;
        mType = VotingItemType.VotingItemTypeUnknown;
        mDatetime = 0L;
        mVotes = 0;
        mVotesLeft = 0;
        mLockedVotes = 0;
        mVoteId = -1;
        mContestant = "";
        mUser = "";
        mText = "";
        mError = "";

        // Default to the current time
        mDatetime = DateTime.now().getMillis();
    }

    /**
     * Each constant's ordinal is the index of its format in getJSON's formatArray, and Unknown
     * sits last at ordinal 17, the minimum array length getJSON accepts; inserting or reordering
     * constants shifts which format every type gets.
     */
    public enum VotingItemType {
        VotingItemTypeVotesSent,
        VotingItemTypeVotesConfirmed,
        VotingItemTypeVotesFailed,
        VotingItemTypeInitialisationOk,
        VotingItemTypeInitialisationFailed,
        VotingItemTypeReportSent,
        VotingItemTypeReportSentFailed,
        VotingItemTypeLoginFailed,
        VotingItemTypeLoginOK,
        VotingItemTypeVotesUpdated,
        VotingItemTypeLockedVotesUpdated,
        VotingItemTypeVotesTimeout,
        VotingItemTypeVoteOpened,
        VotingItemTypeVoteClosed,
        VotingItemTypeIAPStarted,
        VotingItemTypeIAPCompleted,
        VotingItemTypeIAPFailed,
        VotingItemTypeUnknown
    }

    public void setID(Integer id) {
        mID = id;
    }

    public void setType(VotingItemType type) {
        mType = type;
    }

    public void setVotes(int votes) {
        mVotes = votes;
    }

    public void setVotesLeft(int votes_left) {
        mVotesLeft = votes_left;
    }

    public void setLockedVotes(int num_locked) {
        mLockedVotes = num_locked;
    }

    public void setContestant(String contestant) {
        mContestant = contestant;
    }

    public void setUser(String user) {
        mUser = user;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setError(String error) {
        mError = error;
    }

    public void setVoteId(int vote_id) {
        mVoteId = vote_id;
    }

    /**
     * Sends one analytics event for the item's type with parameters taken from the fields that
     * type carries; VotesUpdated, LockedVotesUpdated and Unknown have no case and send nothing.
     */
    public void logItemToFlurry() {
        Map<String, String> params;

        switch (mType) {
            case VotingItemTypeVotesSent:
                // Counts go in as strings via Integer.toString, so 3 votes for contestant A give
                // Votes "3" and Contestant "A".
                params = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                params.put("Contestant", mContestant);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes sent", params);
                break;

            case VotingItemTypeVotesConfirmed:
                params = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                params.put("Contestant", mContestant);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes confirmed", params);
                break;

            case VotingItemTypeVotesFailed:
                params = AppAnalytics.getInstance().buildParams("Error", mError);
                params.put("Contestant", mContestant);
                params.put("Votes", mVotes.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes failed", params);
                break;

            case VotingItemTypeInitialisationOk:
                // No parameters: this onLogEvent call takes the event name alone.
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Initialised Voting");
                break;

            case VotingItemTypeInitialisationFailed:
                params = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Initialised Voting failed", params);
                break;

            case VotingItemTypeReportSent:
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Report sent");
                break;

            case VotingItemTypeReportSentFailed:
                params = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Report failed", params);
                break;

            case VotingItemTypeLoginFailed:
                params = AppAnalytics.getInstance().buildParams("Error", mError);
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Registration failed", params);
                break;

            case VotingItemTypeLoginOK:
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Registered with Voting");
                break;

            case VotingItemTypeVotesTimeout:
                params = AppAnalytics.getInstance().buildParams("Votes", mVotes.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Votes timed out", params);
                break;

            case VotingItemTypeVoteOpened:
                // Reports -1 here if setVoteId was never called for this item.
                params = AppAnalytics.getInstance().buildParams("vote id", mVoteId.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Vote open", params);
                break;

            case VotingItemTypeVoteClosed:
                params = AppAnalytics.getInstance().buildParams("vote id", mVoteId.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Vote closed", params);
                break;

            case VotingItemTypeIAPStarted:
                // toString is called on mText, so a null given to setText throws
                // NullPointerException here and in the two cases below.
                params = AppAnalytics.getInstance().buildParams("id", mText.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Purchase started", params);
                break;

            case VotingItemTypeIAPCompleted:
                params = AppAnalytics.getInstance().buildParams("id", mText.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Purchase confirmed", params);
                break;

            case VotingItemTypeIAPFailed:
                params = AppAnalytics.getInstance().buildParams("id", mText.toString());
                AppAnalytics.getInstance().onLogEvent(VOTING_LOGGING_EVENT_NAME + "Purchase failed", params);
                break;
        }
    }

    /**
     * Returns one log line built by String.format from formatArray[type ordinal]. It returns an
     * empty string when the array is null or has fewer than 17 entries, when the type's entry is
     * missing or null, or when the type has no case below (VotesTimeout, VoteOpened, VoteClosed,
     * the IAP types, Unknown).
     */
    public String getJSON(String[] formatArray) {
        String jsonString = "";

        // A 10-entry array, for example, returns "" for every type, even VotesSent whose entry
        // exists.
        if (formatArray == null || formatArray.length < VotingItemType.VotingItemTypeUnknown.ordinal()) {
            return jsonString;
        }

        // The pattern is read from the shared config on each call; an invalid pattern makes
        // SimpleDateFormat throw IllegalArgumentException.
        DateFormat df = new SimpleDateFormat(SharedConfig.getInstance().getSharedConfigJson().inappVotingLogDatefmt);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted_datetime = df.format(new Date(mDatetime));

        String jsonFormat = "";

        // The array may not have an entry for every item type
        if (mType.ordinal() < formatArray.length && formatArray[mType.ordinal()] != null) {
            jsonFormat = formatArray[mType.ordinal()];
        }

        // Arguments are positional: a format may use fewer specifiers than are passed, since
        // extras are ignored, but more makes String.format throw MissingFormatArgumentException.
        // VotesSent passes time, votes and contestant, so a format like {"t":"%s","v":%d,"c":"%s"}
        // yields one object.
        switch (mType) {
            case VotingItemTypeVotesSent:
            case VotingItemTypeVotesConfirmed:
                jsonString = String.format(jsonFormat, formatted_datetime, mVotes, mContestant);
                break;

            case VotingItemTypeVotesFailed:
                jsonString = String.format(jsonFormat, formatted_datetime, mVotes, mContestant, mError);
                break;

            case VotingItemTypeInitialisationOk:
                // InitialisationOk passes the user id, not the error.
                jsonString = String.format(jsonFormat, formatted_datetime, mUser);
                break;

            case VotingItemTypeInitialisationFailed:
                // An empty error is written as "unknown" so the field is never blank;
                // ReportSentFailed and LoginFailed below follow the same rule.
                if (!mError.isEmpty()) {
                    jsonString = String.format(jsonFormat, formatted_datetime, mError);
                } else {
                    jsonString = String.format(jsonFormat, formatted_datetime, "unknown");
                }
                break;

            case VotingItemTypeReportSent:
                jsonString = String.format(jsonFormat, formatted_datetime);
                break;

            case VotingItemTypeReportSentFailed:
                if (!mError.isEmpty()) {
                    jsonString = String.format(jsonFormat, formatted_datetime, mError);
                } else {
                    jsonString = String.format(jsonFormat, formatted_datetime, "unknown");
                }
                break;

            case VotingItemTypeLoginFailed:
                if (!mError.isEmpty()) {
                    jsonString = String.format(jsonFormat, formatted_datetime, mError);
                } else {
                    jsonString = String.format(jsonFormat, formatted_datetime, "unknown");
                }
                break;

            case VotingItemTypeLoginOK:
                jsonString = String.format(jsonFormat, formatted_datetime);
                break;

            case VotingItemTypeVotesUpdated:
                // VotesUpdated writes mVotesLeft and LockedVotesUpdated writes mLockedVotes, not
                // mVotes.
                jsonString = String.format(jsonFormat, formatted_datetime, mVotesLeft);
                break;

            case VotingItemTypeLockedVotesUpdated:
                jsonString = String.format(jsonFormat, formatted_datetime, mLockedVotes);
                break;
        }

        return jsonString;

    }

    /**
     * Builds a multi-line description for display; Unknown has no case and yields an empty string.
     */
    public String getReadableText() {

        String text = "";

        String date_format_backup = "dd MM yyyy HH:mm:ss";
        String inappVotingLogDatefmt = SharedConfig.getInstance().getSharedConfigJson().inappVotingLogDatefmt;

        // Fixed pattern: zero-padded day, month and year, then 24-hour time, always in UTC.
        DateFormat df = new SimpleDateFormat(date_format_backup);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formatted_datetime = df.format(new Date(mDatetime));


        switch (mType) {
            case VotingItemTypeVotesSent:
            case VotingItemTypeVotesConfirmed:
            case VotingItemTypeVotesFailed:
            // The four vote outcomes share one builder: prefix names the outcome, and for Failed
            // and Timeout the time moves into prefix and formatted_datetime is cleared so it is
            // not printed twice.
            case VotingItemTypeVotesTimeout: {

                String prefix = "";

                if (mType == VotingItemType.VotingItemTypeVotesSent) {
                    prefix = "sent";
                } else if (mType == VotingItemType.VotingItemTypeVotesConfirmed) {
                    prefix = "confirmed";
                } else if (mType == VotingItemType.VotingItemTypeVotesTimeout) {
                    prefix = String.format("Vote timed out at \n%s", formatted_datetime);
                    formatted_datetime = "";
                } else {
                    prefix = String.format("attempted at \n%s with error\n'%s'", formatted_datetime, mError);
                    formatted_datetime = "";
                }

                // For a timeout the time already sits inside prefix, so the text is "Vote timed
                // out at \n<time>".
                if (mType == VotingItemType.VotingItemTypeVotesTimeout) {
                    if (!formatted_datetime.isEmpty()) {
                        text = String.format("%s at\n%s", prefix, formatted_datetime);
                    } else {
                        text = String.format("%s", prefix);
                    }
                } else {
                    // mVotes unboxes for the comparison, so exactly one vote reads "One vote" and
                    // any other count, 0 included, reads "<n> votes".
                    if (mVotes == 1) {
                        text = "One vote";
                    } else {
                        text = String.format("%s votes", mVotes);
                    }

                    // Sent or Confirmed: 3 votes for contestant A confirmed give "3 votes for A
                    // confirmed at\n<time>".
                    if (!formatted_datetime.isEmpty()) {
                        text += String.format(" for %s %s at\n%s", mContestant, prefix, formatted_datetime);
                    } else {
                        // Reached only for VotesFailed. %s renders the contestant and prefix as
                        // given.
                        text += String.format(" for %s %s", mContestant, prefix);
                    }
                }
            }
            break;

            case VotingItemTypeInitialisationOk: {
                text = String.format("Voting initialisation complete at\n%s\nUser ID: %s", formatted_datetime, mUser);
            }
            break;

            case VotingItemTypeInitialisationFailed: {
                // Includes mUser, which stays empty unless setUser was called for this item.
                text = String.format("Voting initialisation at\n%s returned\n%s\nUser ID: %s", formatted_datetime, mError, mUser);
            }
            break;

            case VotingItemTypeReportSent: {
                // mText carries the report detail on its own line.
                text = String.format("Voting report problem sent at\n%s\n%s", formatted_datetime, mText);
            }
            break;

            case VotingItemTypeReportSentFailed: {
                text = String.format("Voting report problem failed at\n%s with error\n%s", formatted_datetime, mError);
            }
            break;

            case VotingItemTypeLoginFailed: {
                text = String.format("Vote registration failed at\n%s with error\n%s", formatted_datetime, mError);
            }
            break;

            case VotingItemTypeLoginOK: {
                text = String.format("Vote registration OK at\n%s", formatted_datetime);
            }
            break;

            case VotingItemTypeVotesUpdated: {
                // Shows mVotesLeft here and mLockedVotes in the next case, not mVotes.
                text = String.format("Votes left updated to %s at\n%s", mVotesLeft, formatted_datetime);
            }
            break;

            case VotingItemTypeLockedVotesUpdated: {
                text = String.format("Locked votes updated to %s at\n%s", mLockedVotes, formatted_datetime);
            }
            break;

            case VotingItemTypeVoteOpened: {
                // mVoteId prints as -1 if it was never set.
                text = String.format("Vote Open (%s) at\n%s", mVoteId, formatted_datetime);
            }
            break;

            case VotingItemTypeVoteClosed: {
                text = String.format("Vote Closed (%s) at\n%s", mVoteId, formatted_datetime);
            }
            break;

            case VotingItemTypeIAPStarted: {
                text = String.format("Vote purchase started at\n%s\n%s", formatted_datetime, mText);
            }
            break;

            case VotingItemTypeIAPCompleted: {
                text = String.format("Vote purchase completed at\n%s\n%s", formatted_datetime, mText);
            }
            break;

            case VotingItemTypeIAPFailed: {
                text = String.format("Vote purchase failed at\n%s\n%s", formatted_datetime, mText);
            }
            break;
        }

        return text;
    }


}
