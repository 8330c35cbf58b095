/*
 * Holds one parsed event payload as plain public fields. Each field is tagged with
 * JsonParsableAttribute so a JSON parser can fill it, and nested Serializable classes model items,
 * polls, results, friends, predictor history and alerts. The outer object keeps state, ids and an
 * EventData block, and most instance methods read polls out of that block. getPoll is the shared
 * lookup: it prefers data.polls[index] and falls back to data.poll. URL helpers prefix poll and
 * choice vote paths with the current hostname from SharedConfig. Comparison helpers take a
 * previously received EventJson so a caller can tell whether a poll, vote endpoint or advert
 * changed between two payloads.
 */
package com.drarivex.game.shared.engine.types;

import com.drarivex.game.shared.engine.types.EventPollJson.EventChoiceSet;
import com.drarivex.game.shared.engine.types.EventPollJson.EventPollData;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Every class here is Serializable with a fixed serialVersionUID of 1, so stored instances stay
 * readable only while the field layouts remain compatible.
 */
public class EventJson implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Shape of next_party_item inside ItemJson; its data block reuses ItemPartyDataJson, the same
     * type ItemJson.data uses.
     */
    public static class ItemPartyJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public long id;
        @JsonParsableAttribute(required = false)
        public String image;
        @JsonParsableAttribute(required = false)
        public String type;
        @JsonParsableAttribute(required = false)
        public String url;
        @JsonParsableAttribute(required = false)
        public ItemPartyDataJson data;
    }

    public static class EventPollResult implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public String choice;
        @JsonParsableAttribute(required = false)
        public int value;
    }

    /**
     * One entry of EventData.results, read by position through getResultPoll, getResultQuestion
     * and getResultChoices; total_votes is a boxed Integer, so it holds null rather than 0 when
     * nothing sets it.
     */
    public static class EventResult implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public long id;
        @JsonParsableAttribute(required = false)
        public String question;
        @JsonParsableAttribute(required = false)
        public EventChoiceSet[] choice_set;
        @JsonParsableAttribute(required = false)
        public String obj_type;
        @JsonParsableAttribute(required = false)
        public EventPollData data;
        @JsonParsableAttribute(required = false)
        public EventPollResult result;
        @JsonParsableAttribute(required = false)
        public Integer total_votes;
    }

    /**
     * A single block that mixes fields for several event kinds (results, quiz, predictor, poll,
     * adverts), so which fields are filled depends on the payload, and the outer helpers guard
     * their reads with null checks.
     */
    public static class EventData implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public String phone_image;
        @JsonParsableAttribute(required = false)
        public String tablet_image;

        @JsonParsableAttribute(required = false)
        public String invite_url;
        @JsonParsableAttribute(required = false)
        public String invite_text;
        @JsonParsableAttribute(required = false)
        public String result_label;
        @JsonParsableAttribute(required = false)
        public String position;
        @JsonParsableAttribute(required = false)
        public boolean user_close;
        @JsonParsableAttribute(name = "items", required = false)
        public ItemJson[] items;
        @JsonParsableAttribute
        public String title_text;
        @JsonParsableAttribute
        public String subtitle_text;
        @JsonParsableAttribute(required = false)
        public String close_text;
        @JsonParsableAttribute(required = false)
        public PreviousEventJson[] events;
        @JsonParsableAttribute(required = false)
        public EventFriends user;

        @JsonParsableAttribute(required = false)
        public String show_type;
        @JsonParsableAttribute(required = false)
        public String next_show;
        @JsonParsableAttribute(required = false)
        public double buzzed_percentage;

        // results
        @JsonParsableAttribute(hashMapValueType = EventFriends.class, required = false)
        public HashMap<String, EventFriends> users;
        /**
         * hashMapValueType names the value class because Java erases generic type arguments at
         * runtime, so the declared HashMap<String, EventFriends> alone does not tell the parser
         * what to build for each value.
         */
        @JsonParsableAttribute(hashMapValueType = EventFriends.class, required = false)
        public HashMap<String, EventFriends> friends;
        @JsonParsableAttribute(hashMapValueType = String.class, required = false)
        public HashMap<String, String> results_percentage;
        @JsonParsableAttribute(required = false)
        public String results_url;


        // quiz
        @JsonParsableAttribute(name = "latest", required = false)
        public FreetextJson[] freetext_latest;

        /**
         * The name values map short JSON keys such as latest and top onto differently named
         * fields, so the field name and the JSON key differ here and in several quiz fields below.
         */
        @JsonParsableAttribute(name = "top", required = false)
        public FreetextJson[] freetext_top;

        @JsonParsableAttribute(name = "start_image", required = false)
        public String quiz_start_image;


        @JsonParsableAttribute(required = false)
        public String quiz_info;
        @JsonParsableAttribute(required = false)
        public String quiz_intro;

        @JsonParsableAttribute(required = false)
        public String quiz_header_image;

        @JsonParsableAttribute(name = "end_image", required = false)
        public String quiz_end_image;
        @JsonParsableAttribute(name = "quiz_reveal", required = false)
        public String quiz_reveal_url;
        @JsonParsableAttribute(name = "quiz_reveal_text", required = false)
        public String quiz_reveal_button_text;
        @JsonParsableAttribute(required = false)
        public String quiz_title;

        @JsonParsableAttribute(required = false)
        public String quiz_header_image_tablet;
        @JsonParsableAttribute(name = "end_atablet")
        public String quiz_end_atablet;
        @JsonParsableAttribute(name = "end_aphone")
        public String quiz_end_aphone;
        @JsonParsableAttribute(name = "title_atablet")
        public String quiz_title_atablet;
        @JsonParsableAttribute(name = "title_aphone")
        public String quiz_title_aphone;
        @JsonParsableAttribute(name = "quiz_wait_for_reveal_image", required = false)
        public String quiz_wait_for_reveal_image;

        // Predictor
        @JsonParsableAttribute(required = false)
        public PredictorJson predictor;
        /**
         * Indexed with the same pollindex the poll helpers take, but read through separate helpers
         * that never fall back the way getPoll does.
         */
        @JsonParsableAttribute(name = "results", required = false)
        public EventResult[] results;
        @JsonParsableAttribute(required = false)
        public int score;

        // Poll
        @JsonParsableAttribute(required = false)
        public EventPollJson poll;
        /**
         * When polls is present, getPoll and numPolls prefer it over the single poll field. poll
         * is used only when polls is absent, or when getPoll's requested slot is null or out of
         * range.
         */
        @JsonParsableAttribute(required = false)
        public EventPollJson[] polls;

        /**
         * These JSON keys contain hyphens, which are not legal in Java identifiers, so name maps
         * them onto underscore fields.
         */
        @JsonParsableAttribute(name = "adurl-android", required = false)
        public String adurl_android;
        @JsonParsableAttribute(name = "adurl-android-tablet", required = false)
        public String adurl_android_tablet;

    }

    public static class PredictorCorrectDataJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public String response;
    }

    public static class PredictorCorrectJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public PredictorCorrectDataJson data;
        @JsonParsableAttribute(required = false)
        public long id;
    }

    /**
     * Data of a past event carried in EventData.events, holding its score, points, predictor
     * state, correct answers and an alert.
     */
    public static class PreviousEventData implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public int score;
        @JsonParsableAttribute
        public PredictorJson predictor;
        @JsonParsableAttribute
        public int points;
        @JsonParsableAttribute(name = "correct", required = false)
        public PredictorCorrectJson[] correct;
        @JsonParsableAttribute
        public EventsDataAlert alert;
    }

    /**
     * event_uuid is read from the JSON key event, the same key the outer EventJson maps to its
     * numeric eventid.
     */
    public static class PreviousEventJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = true)
        public String type;
        @JsonParsableAttribute(required = true)
        public PreviousEventData data;
        @JsonParsableAttribute(name = "event", required = true)
        public String event_uuid;
    }

    public static class EventFriends implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public String id;
        @JsonParsableAttribute(required = false)
        public String name;
        @JsonParsableAttribute(required = false)
        public boolean me;
        @JsonParsableAttribute(required = false)
        public Integer score;
        @JsonParsableAttribute(required = false)
        public String avatar_url;
        /**
         * Map of this person's choices; the three getters below read only its first value, so they
         * assume the map holds a single entry.
         */
        @JsonParsableAttribute(hashMapValueType = FriendEventChoiceSet.class, required = false)
        public HashMap<String, FriendEventChoiceSet> choice_set;
        public boolean friend;

        /**
         * Takes the first value the HashMap iterator yields, so with several entries the pick
         * depends on map order. A null map throws NullPointerException, and an empty one makes
         * next() throw NoSuchElementException.
         */
        public String getChoice() {
            Iterator<FriendEventChoiceSet> choiceIterator = choice_set.values().iterator();
            FriendEventChoiceSet choice = choiceIterator.next();
            return choice.choice;
        }

        /**
         * choice_id is a boxed Long, so returning it as long unboxes it and throws
         * NullPointerException when it is null.
         */
        public long getChoiceID() {
            Iterator<FriendEventChoiceSet> choiceIterator = choice_set.values().iterator();
            FriendEventChoiceSet choice = choiceIterator.next();
            return choice.choice_id;
        }

        /**
         * votes starts at -1 from the initializer in FriendEventChoiceSet, so -1 comes back unless
         * a value replaced it; the Integer is unboxed and widened to long on return.
         */
        public long getChoiceVotes() {
            Iterator<FriendEventChoiceSet> choiceIterator = choice_set.values().iterator();
            FriendEventChoiceSet choice = choiceIterator.next();
            return choice.votes;
        }

    }

    public static class ItemPartyDataJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public Boolean locked;
        /**
         * The annotation carries a defaultValue of "0" for percentage alongside required = false.
         */
        @JsonParsableAttribute(defaultValue = "0", required = false)
        public Integer percentage;
        @JsonParsableAttribute(required = false)
        public String title;
        @JsonParsableAttribute(required = false)
        public String subtitle;
        @JsonParsableAttribute(required = false)
        public String url;
    }

    public static class ItemSessionJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public String description;
        @JsonParsableAttribute(required = false)
        public String location;
        @JsonParsableAttribute(required = false)
        public String speaker;
        @JsonParsableAttribute(required = false)
        public String title;
    }

    public static class ItemJson implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = false)
        public long id;
        @JsonParsableAttribute(required = false)
        public String type;
        @JsonParsableAttribute(required = false)
        public String image;
        @JsonParsableAttribute(required = false)
        public String url;
        @JsonParsableAttribute(required = false)
        public String party_id;
        @JsonParsableAttribute(required = false)
        public ItemPartyDataJson data;
        @JsonParsableAttribute(required = false)
        public ItemPartyJson next_party_item;
        @JsonParsableAttribute(required = false)
        public String tablet_image;
        @JsonParsableAttribute(required = false)
        public String phone_image;
        @JsonParsableAttribute(required = false)
        public ItemSessionJson session_info;
    }

    /**
     * Only choice is marked required = true here; votes is initialised to -1, so a count that is
     * never set differs from zero votes.
     */
    public static class FriendEventChoiceSet implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(required = true)
        public String choice;
        @JsonParsableAttribute(required = false)
        public Long choice_id;
        @JsonParsableAttribute(required = false)
        public Integer value;
        @JsonParsableAttribute(required = false)
        public Integer votes = -1;
    }

    @JsonParsableAttribute(required = false)
    public String state;
    @JsonParsableAttribute(required = false)
    public String event_name;

    @JsonParsableAttribute(required = false)
    public String party_id;

    // Generic
    @JsonParsableAttribute(required = false)
    public String user;
    // the code for this event
    @JsonParsableAttribute(name = "event", required = false)
    public long eventid;
    @JsonParsableAttribute(required = false)
    public EventData data;

    /**
     * Sorts the poll array, then each poll's choice_set, in place, using the natural ordering of
     * EventPollJson and EventChoiceSet. Arrays.sort on objects needs them to be Comparable,
     * otherwise it throws ClassCastException. Polls without choices are skipped, and nothing
     * happens when data or polls is missing.
     */
    public void sortPolls() {

        if (data == null || data.polls == null)
            return;

        Arrays.sort(data.polls);
        for (EventPollJson poll : data.polls) {

            if (poll.choice_set == null)
                continue;
            Arrays.sort(poll.choice_set);
        }
    }

    /**
     * Replaces the whole EventData block with a fresh one, which discards every other field of
     * data, then stores input in a two-slot polls array. For example, index 1 leaves polls as
     * {null, input}, and index 2 or more stores nothing. A negative index passes the check and
     * makes the store throw ArrayIndexOutOfBoundsException.
     */
    public void setPoll(EventPollJson input, int index) {

        data = new EventData();
        data.polls = new EventPollJson[2];

        if (index < data.polls.length)
            data.polls[index] = input;

    }

    /**
     * Uses the poll's first choice (index 0), while getClapURL uses the second. The hostname is
     * prepended only when a vote_url exists; otherwise the result is an empty string, not null.
     */
    public String getBooURL(int pollindex) {
        String url = getChoiceVoteURL(pollindex, 0);
        return url != null ? SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() + url : "";
    }

    public String getClapURL(int pollindex) {
        String url = getChoiceVoteURL(pollindex, 1);
        return url != null ? SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() + url : "";
    }

    /**
     * Returns null when the poll or its choice_set is missing; index is not bounds-checked, so the
     * choice_set must hold more than index entries.
     */
    private String getChoiceVoteURL(int pollindex, int index) {
        return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set[index].vote_url : null;
    }

    /**
     * Falls back to data.poll whenever the indexed lookup fails. Worked case: polls of length 2
     * with polls[1] null and poll set gives poll for index 1. Index 5 or -1 also gives poll, and
     * with no poll set each of these gives null.
     */
    public com.drarivex.game.shared.engine.types.EventPollJson getPoll(int pollindex) {
        return data != null && data.polls != null && pollindex < data.polls.length && pollindex > -1 && data.polls[pollindex] != null ? data.polls[pollindex] : data != null && data.poll != null ? data.poll : null;
    }

    /**
     * Same bounds and null checks as getPoll but with no fallback, so any invalid index or null
     * slot yields null.
     */
    public EventResult getResultPoll(int pollindex) {
        return data != null && data.results != null && pollindex < data.results.length && pollindex > -1 && data.results[pollindex] != null ? data.results[pollindex] : null;
    }

    ;

    /**
     * Returns null, not an empty string, when there is no poll, unlike getPollQuestion.
     */
    public String getPollVoteURL(int pollIndex) {
        return getPoll(pollIndex) != null ? getPoll(pollIndex).vote_url : null;
    }

    public String getPollQuestion(int pollindex) {
        com.drarivex.game.shared.engine.types.EventPollJson poll = getPoll(pollindex);
        return poll != null ? poll.question : "";
    }

    /**
     * The result label belongs to the whole event, so no poll index is involved; an empty string
     * stands in when data is missing.
     */
    public String getPollResult() {
        return (data != null) ? data.result_label : "";
    }

    /**
     * True only when this event has a vote URL for the poll and choice and lastEvent has an equal
     * one. A null lastEvent or a missing URL here gives false. Calling lastEvent's private helper
     * is allowed because both objects are EventJson.
     */
    public boolean sameVoteEndPoint(EventJson lastEvent, int pollindex, int choiceindex) {
        String url = getChoiceVoteURL(pollindex, choiceindex);
        return (lastEvent != null) && url != null && url.equals(lastEvent.getChoiceVoteURL(pollindex, choiceindex));
    }

    /**
     * Scans only friends, not users, for the entry flagged me, and returns the first one the map
     * yields, or null if none is flagged; data and data.friends must be non-null.
     */
    public EventFriends getMe() {

        EventFriends me = null;

        for (EventFriends val : data.friends.values()) {
            if (val.me) {
                me = val;
                break;
            }
        }

        return me;
    }

    public HashMap<String, EventFriends> getFriends() {
        return data.friends;
    }

    public HashMap<String, EventFriends> getUsers() {
        return data.users;
    }

    /**
     * Counts choices of the poll getPoll resolves, so an out-of-range index can report the single
     * fallback poll's choices; it gives 0 when there is no choice_set.
     */
    public int getChoiceCount(int pollindex) {

        return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set.length : 0;
    }

    /**
     * i indexes choice_set directly without a bounds check, so callers keep it below
     * getChoiceCount(pollindex).
     */
    public String getAnswer(int pollindex, int i) {
        return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set[i].choice : null;
    }

    /**
     * hasPolls only checks that poll 0 exists. The choice_set read here is on getPoll(pollindex),
     * which is also checked for null.
     */
    boolean hasChoiceSet(int pollindex) {
        return hasPolls() && getPoll(pollindex) != null && getPoll(pollindex).choice_set != null;
    }

    /**
     * Because getPoll falls back to data.poll, this is also true for an event that carries only
     * the single poll field.
     */
    boolean hasPolls() {
        return getPoll(0) != null;
    }

    /**
     * Counts array slots, null ones included: after setPoll the count is 2 even though one slot is
     * filled. A lone poll counts as 1, and no data gives 0.
     */
    public int numPolls() {
        return (data != null && data.polls != null) ? data.polls.length : (data != null && data.poll != null) ? 1 : 0;
    }

    /**
     * choiceID is a position in choice_set, not a choice_id value; it goes straight to
     * getChoiceVoteURL as the array index.
     */
    public String getChoiceURL(int pollindex, int choiceID) {

        return hasChoiceSet(pollindex) ? SharedConfig.getInstance().getSharedConfigJson().getCurrentHostname() + getChoiceVoteURL(pollindex, choiceID) : "";
    }

    /**
     * Indexes data.results directly, so unlike getResultPoll the caller must keep pollindex within
     * the array.
     */
    public String getResultQuestion(int pollindex) {
        return (data != null && data.results != null && data.results[pollindex] != null) ? data.results[pollindex].question : "";
    }

    public EventChoiceSet[] getResultChoices(int pollindex) {
        return (data != null && data.results != null && data.results[pollindex] != null) ? data.results[pollindex].choice_set : null;
    }

    /**
     * Uses the same unchecked indexing as getResultQuestion and is false exactly when
     * getResultChoices would return null.
     */
    public boolean hasResultChoiceSet(int pollindex) {
        return (data != null && data.results != null && data.results[pollindex] != null && data.results[pollindex].choice_set != null);
    }

    public EventChoiceSet[] getChoices(int pollindex) {
        return hasChoiceSet(pollindex) ? getPoll(pollindex).choice_set : null;
    }

    /**
     * Returns the poll's choice labels whenever it has a data block, whereas getNumericChoices
     * returns the same array only when isNumericPoll also holds.
     */
    public String[] getNumericPollLabels(int pollindex) {
        return getPoll(pollindex) != null && getPoll(pollindex).data != null ? getPoll(pollindex).data.choices : null;
    }

    public String[] getNumericChoices(int pollindex) {
        return (getPoll(pollindex) != null && getPoll(pollindex).isNumericPoll()) ? getPoll(pollindex).data.choices : null;
    }

    /**
     * -1 stands for no poll; hasPolls checks poll 0, while the second test checks the requested
     * index.
     */
    public long getPollID(int index) {
        return hasPolls() && getPoll(index) != null ? getPoll(index).id : -1;
    }

    /**
     * Worked case: poll ids 7 and 8 give true; two events without polls both give -1, so false; a
     * null result always gives true.
     */
    public boolean isNewPoll(EventJson result, int index) {
        return (result == null || getPollID(index) != (result.getPollID(index)));
    }

    /**
     * A blank tablet URL counts as unset, but the phone URL is returned even when empty; with no
     * data the result is an empty string, never null.
     */
    public String getAdvertURL() {
        // Tablets use the tablet advert URL when one is set, otherwise the phone one
        return (Utils.isTablet() && data != null && data.adurl_android_tablet != null && !data.adurl_android_tablet.isEmpty()) ? data.adurl_android_tablet : (data != null && data.adurl_android != null) ? data.adurl_android : "";
    }

    /**
     * getAdvertURL returns a string in every case, so equals needs no null check; a null result
     * counts as a new advert.
     */
    public boolean isNewAdURL(EventJson result) {
        return (result == null || !result.getAdvertURL().equals(getAdvertURL()));
    }

    /**
     * Maps the JSON *_color keys onto fields spelled Colour, and the tracking keys onto
     * trackingClickUrl and trackingShown.
     */
    public static class EventsDataAlertData implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute(name = "background_color")
        public String backgroundColour;
        @JsonParsableAttribute(name = "ends_in_color")
        public String endsInColour;
        @JsonParsableAttribute(name = "offer_time_color")
        public String offerTimeColour;
        @JsonParsableAttribute(name = "open_arrow_color")
        public String openArrowColour;
        @JsonParsableAttribute(name = "text_color")
        public String textColour;
        @JsonParsableAttribute(name = "title_color")
        public String titleColour;

        @JsonParsableAttribute(name = "tracking_click")
        public String trackingClickUrl;

        @JsonParsableAttribute(name = "tracking_shown")
        public String trackingShown;
    }

    /**
     * Alert attached to PreviousEventData; its styling and tracking values live in the nested
     * EventsDataAlertData block.
     */
    public static class EventsDataAlert implements Serializable {
        private static final long serialVersionUID = 1L;

        @JsonParsableAttribute
        public EventsDataAlertData data;

        @JsonParsableAttribute
        public String description_text;

        @JsonParsableAttribute
        public int id;

        @JsonParsableAttribute
        public String image;

        @JsonParsableAttribute
        public String list_display_url;

        @JsonParsableAttribute
        public int live_duration;

        @JsonParsableAttribute
        public String live_from;

        @JsonParsableAttribute
        public String terms_text;

        @JsonParsableAttribute
        public String terms_url;

        @JsonParsableAttribute
        public String thumbnail;

        @JsonParsableAttribute
        public String title_text;

        @JsonParsableAttribute
        public String url;

    }
}
