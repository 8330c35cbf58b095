/*
 * Holds the app's display strings as public String fields, each bound by a
 * JsonParser.JsonParsableAttribute to a key string grouped by a prefix that ends in a double
 * underscore, such as general__, playalong_trivia__ or voting__. Nothing in the class assigns the
 * fields, so each stays at the Java default of null until other code sets it; anything reading a
 * field has to allow for null. The class is Serializable with a fixed version id, and copy relies
 * on that to build a separate instance by writing the object to an in-memory byte stream and
 * reading it back.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The class has only the implicit no-argument constructor and no instance initializers, so a
 * freshly built instance has every string field null. All fields are public and non-final, so any
 * holder of a reference can reassign them; copy is the way to get an instance whose fields can be
 * changed without touching the original.
 */
public class StringsConfigJson implements Serializable {

    /**
     * With the id fixed at 1L, Java serialization does not compute one from the class shape, so
     * adding or removing fields leaves the id unchanged. Renaming a field still changes which
     * stream entry it reads from, because default serialization matches fields by their Java name
     * and not by the annotation key.
     */
    protected static final long serialVersionUID = 1L;

    /**
     * The binding between a field and its key comes only from the annotation's name string, never
     * from the field name. Here the field uses rateDialog naming while the key uses the
     * appirater__ prefix, so searching the Java code for the key text finds this annotation and
     * not the places that read the field. The compiler does not check the key text against
     * anything.
     */
    @JsonParser.JsonParsableAttribute(name = "appirater__later")
    public String rateDialogButtonRemindMe;

    /**
     * The key ends in cancel while the field says DontRate, which is another case where the word
     * in the key and the word in the field name differ; only the annotation decides the pairing.
     */
    @JsonParser.JsonParsableAttribute(name = "appirater__cancel")
    public String rateDialogButtonDontRate;

    @JsonParser.JsonParsableAttribute(name = "appirater__rate")
    public String rateDialogButtonRateNow;

    @JsonParser.JsonParsableAttribute(name = "appirater__title")
    public String rateDialogTitle;

    @JsonParser.JsonParsableAttribute(name = "appirater__message")
    public String rateDialogMessage;

    /**
     * The contestants__ keys start here. The first is bound to a field named for a team prefix and
     * the next two to tab and list labels. The grouping comes from the key text; the field names
     * use their own stem words such as string and tab.
     */
    @JsonParser.JsonParsableAttribute(name = "contestants__team_prefix")
    public String stringContestantTeamPrefix;

    @JsonParser.JsonParsableAttribute(name = "contestants__tab_bar_label")
    public String tabContestants;

    @JsonParser.JsonParsableAttribute(name = "contestants__contestants")
    public String stringContestants;

    /**
     * The general__ group begins here. The field name and the key tail match in meaning but not in
     * spelling, as with stringOK against ok, so renaming a field never needs a change to the key.
     */
    @JsonParser.JsonParsableAttribute(name = "general__ok")
    public String stringOK;

    @JsonParser.JsonParsableAttribute(name = "general__confirm")
    public String stringConfirm;

    @JsonParser.JsonParsableAttribute(name = "general__save")
    public String stringSave;

    @JsonParser.JsonParsableAttribute(name = "general__cancel")
    public String stringCancel;

    @JsonParser.JsonParsableAttribute(name = "general__logged_out")
    public String stringLoggedOut;

    @JsonParser.JsonParsableAttribute(name = "general__authenticating")
    public String stringAuthenticating;

    @JsonParser.JsonParsableAttribute(name = "general__please_wait")
    public String stringPleaseWait;

    @JsonParser.JsonParsableAttribute(name = "general__logging_in")
    public String stringLoggingIn;

    @JsonParser.JsonParsableAttribute(name = "general__logging_out")
    public String stringLoggingOut;

    @JsonParser.JsonParsableAttribute(name = "general__loading")
    public String stringLoading;

    /**
     * This key is separate from reachability_alert__no_network and alerts__offline further down,
     * so each of the three fields can hold different text even where their wording may overlap.
     */
    @JsonParser.JsonParsableAttribute(name = "general__toast_no_connection")
    public String toastNoConnection;

    @JsonParser.JsonParsableAttribute(name = "general__social_network_login_failed")
    public String socialNetworkLoginFailed;

    /**
     * The webview__ keys begin here. The next two are bound to fields named with an adsync stem,
     * so the field prefix and the key prefix need not agree.
     */
    @JsonParser.JsonParsableAttribute(name = "webview__send_email")
    public String stringSendEmail;

    @JsonParser.JsonParsableAttribute(name = "webview__message_landscape")
    public String adsyncMessageLandscape;

    @JsonParser.JsonParsableAttribute(name = "webview__message_portrait")
    public String adsyncMessagePortrait;

    /**
     * The key prefix here is playalong_adsync__, a group of its own, even though the field shares
     * the adsync stem with the two webview__ fields above.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_adsync__close_button")
    public String adsyncCloseButton;

    @JsonParser.JsonParsableAttribute(name = "playalong__server_over_capacity")
    public String serverOverCapacity;

    @JsonParser.JsonParsableAttribute(name = "playalong__tab_bar_label")
    public String tabPlay;

    @JsonParser.JsonParsableAttribute(name = "playalong__midweek_title")
    public String midweekTitle;

    /**
     * The field names use Header and Footer, while their keys end in no_connection_title and
     * no_connection_message; the mapping is title to Header and message to Footer.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_not_here__no_connection_title")
    public String gameCantLoadHeader;

    @JsonParser.JsonParsableAttribute(name = "playalong_not_here__no_connection_message")
    public String gameCantLoadFooter;

    @JsonParser.JsonParsableAttribute(name = "playalong_not_here__main_title")
    public String gameNotHereSorry;

    @JsonParser.JsonParsableAttribute(name = "playalong_not_here__loading_title")
    public String gameLoading;

    @JsonParser.JsonParsableAttribute(name = "playalong_not_here__main_message")
    public String gameNotHereMsg;

    /**
     * The field is named for a buzzer offline question, but it is bound to
     * playalong_rater__default_title. The key playalong_buzzer__offline_question is a separate
     * entry, bound to playalongBuzzerOfflineQuestion further down, so the two fields can hold
     * unrelated text.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_title")
    public String buzzerOfflineQuestion;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__rate_button")
    public String raterButton;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__reveal_title")
    public String raterRevealTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__reveal_subtitle")
    public String raterRevealSubtitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_ratings_label")
    public String raterTotalRatings;

    /**
     * The default rater choices are five separate fields numbered 1 to 5, each with its own key
     * ending in default_choice_N, not one array. A sixth choice would need both a new field and a
     * new key.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_choice_1")
    public String raterDefaultChoice1;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_choice_2")
    public String raterDefaultChoice2;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_choice_3")
    public String raterDefaultChoice3;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_choice_4")
    public String raterDefaultChoice4;

    @JsonParser.JsonParsableAttribute(name = "playalong_rater__default_choice_5")
    public String raterDefaultChoice5;

    /**
     * The decision-time keys are yes, reveal and no. The middle one is bound to a field that adds
     * the word Said, so the key suffix cannot be inferred from the field name.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_decision_time__yes")
    public String gameDecisiontimeYes;

    @JsonParser.JsonParsableAttribute(name = "playalong_decision_time__reveal")
    public String gameDecisiontimeRevealSaid;

    @JsonParser.JsonParsableAttribute(name = "playalong_decision_time__no")
    public String gameDecisiontimeNo;

    /**
     * The trivia start-screen keys pair a plain button key with a button_songchoice key. The
     * end-screen group below repeats the same pairing, so each screen has a separate song-choice
     * button text.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_start_screen__title")
    public String quizStartScreenTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_start_screen__subtitle")
    public String quizStartScreenQuestion;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_start_screen__button")
    public String quizStartScreenButton;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_start_screen__button_songchoice")
    public String quizStartScreenButtonSongChoice;

    /**
     * The end-screen keys sit under playalong_trivia_end_screen__, which has a single underscore
     * before end_screen, and only the double underscore marks where the group ends. The same
     * pattern appears in the start-screen keys above.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__title")
    public String quizEndScreenTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__score")
    public String quizEndScreenScore;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__correct")
    public String quizEndScreenCorrect;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__out_of")
    public String quizEndScreenOutOf;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__loading")
    public String quizEndScreenLoading;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__button")
    public String quizEndScreenButton;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia_end_screen__button_songchoice")
    public String quizEndScreenButtonSongChoice;

    /**
     * These playalong_trivia__ keys share a prefix with the poll and quiz keys further down, but
     * the fields are declared in separate runs; declaration order has no bearing on which key a
     * field gets.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__waitreveal_title")
    public String quizWaitRevealTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__times_up")
    public String quizTimesUp;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__well_done")
    public String triviaWellDone;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__bad_luck")
    public String triviaBadLuck;

    /**
     * This key is playalong_trivia__correct and differs from playalong_trivia_end_screen__correct
     * above, so triviaCorrect and quizEndScreenCorrect are independent fields.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__correct")
    public String triviaCorrect;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__incorrect")
    public String triviaIncorrect;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__no_answer")
    public String triviaNoanswer;


    /**
     * Two keys, question_n and question_of_n, are bound to the fields stringQuizN and
     * stringQuizOfN. The class only stores them; any numbering put into them is handled by the
     * code that reads these fields.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__question_n")
    public String stringQuizN;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__question_of_n")
    public String stringQuizOfN;


    /**
     * The predictor group keeps its own correct, incorrect and noanswer keys, separate from the
     * trivia ones, so the two game types can show different result text.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_predictor__question_default")
    public String predictorQuestionDefault;

    @JsonParser.JsonParsableAttribute(name = "playalong_predictor__subtitle_default")
    public String predictorSubtitleDefault;

    @JsonParser.JsonParsableAttribute(name = "playalong_predictor__correct")
    public String predictorCorrect;

    /**
     * The field name is spelled as it stands, with a doubled i. References to it must use that
     * exact spelling. Renaming it changes Java references and the serialized field name, but not
     * the key, which already reads incorrect.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_predictor__incorrect")
    public String predictorIincorrect;

    @JsonParser.JsonParsableAttribute(name = "playalong_predictor__noanswer")
    public String predictorNoanswer;

    /**
     * From here the field names are in snake case and repeat the key tail, as poll_title does for
     * playalong_trivia__poll_title. The annotation still sets the key, so a field renamed to camel
     * case keeps the same binding.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__poll_title")
    public String poll_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__poll_subtitle")
    public String poll_subtitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__poll_wait_title")
    public String poll_wait_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__poll_wait_message")
    public String poll_wait_message;

    /**
     * The trivia_quiz_, songchoice_quiz_ and trivia_ runs each come as title, subtitle and, for
     * two of them, wait_title and wait_message. songchoice_quiz has no wait pair among the fields
     * declared here.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_quiz_title")
    public String trivia_quiz_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_quiz_subtitle")
    public String trivia_quiz_subtitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_quiz_wait_title")
    public String trivia_quiz_wait_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_quiz_wait_message")
    public String trivia_quiz_wait_message;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__songchoice_quiz_title")
    public String songchoice_quiz_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__songchoice_quiz_subtitle")
    public String songchoice_quiz_subtitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_title")
    public String trivia_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_subtitle")
    public String trivia_subtitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_wait_title")
    public String trivia_wait_title;

    @JsonParser.JsonParsableAttribute(name = "playalong_trivia__trivia_wait_message")
    public String trivia_wait_message;

    /**
     * The playalong_buzzer__ keys begin here. The dialog keys that follow put the dialog name
     * before the double underscore, as in playalong_buzzer_downloading_dialog__message, so each
     * dialog forms its own key group.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__name")
    public String playalongBuzzerName;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__learn_more")
    public String playalongBuzzerLearnMore;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__new")
    public String playalongBuzzerNew;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__select_a_buzzer_title")
    public String playalongBuzzerSelectABuzzerTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__offline_question")
    public String playalongBuzzerOfflineQuestion;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_downloading_dialog__message")
    public String playalongBuzzerDownloadingDialogMessage;

    /**
     * Each buzzer dialog has its own set of title, message and button keys, even where the button
     * words match, such as the several cancel keys. A dialog's field and its key must therefore be
     * changed together as a set.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_error_dialog__title")
    public String playalongBuzzerDownloadErrorDialogTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_error_dialog__message")
    public String playalongBuzzerDownloadErrorDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_error_dialog__cancel")
    public String playalongBuzzerDownloadErrorDialogCancel;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_delayed_dialog__title")
    public String playalongBuzzerDownloadDelayedDialogTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_delayed_dialog__message")
    public String playalongBuzzerDownloadDelayedDialogMessage;

    /**
     * The field name is spelled Mssage as it stands. Its key ends in message_name, which makes it
     * a separate entry from the message key just above it.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_delayed_dialog__message_name")
    public String playalongBuzzerDownloadDelayedDialogMssageName;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_download_delayed_dialog__cancel")
    public String playalongBuzzerDownloadDelayedDialogCancel;

    /**
     * The unlock and unlocked dialogs are separate key groups with different button sets: unlock
     * has confirm and cancel, while unlocked has ok and cancel.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_unlock_dialog__message")
    public String playalongBuzzerUnlockDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_unlock_dialog__confirm")
    public String playalongBuzzerUnlockDialogConfirm;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_unlock_dialog__cancel")
    public String playalongBuzzerUnlockDialogCancel;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_unlocked_dialog__message")
    public String playalongBuzzerUnlockedDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_unlocked_dialog__ok")
    public String playalongBuzzerUnlockedDialogOk;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_unlocked_dialog__cancel")
    public String playalongBuzzerUnlockedDialogCancel;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_error_dialog__title")
    public String playalongBuzzerErrorDialogTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_error_dialog__message")
    public String playalongBuzzerErrorDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_error_dialog__confirm")
    public String playalongBuzzerErrorDialogConfirm;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_error_dialog__cancel")
    public String playalongBuzzerErrorDialogCancel;

    /**
     * The url_scheme_error dialog has only title, message and cancel keys among the fields here,
     * with no confirm, unlike the general buzzer error dialog above.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_url_scheme_error_dialog__title")
    public String playalongBuzzerUrlSchemeErrorDialogTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_url_scheme_error_dialog__message")
    public String playalongBuzzerUrlSchemeErrorDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_url_scheme_error_dialog__cancel")
    public String playalongBuzzerUrlSchemeErrorDialogCancel;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_exploded_dialog__message")
    public String playalongBuzzerExplodedDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_exploded_dialog__confirm")
    public String playalongBuzzerExplodedDialogConfirm;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_exploded_dialog__cancel")
    public String playalongBuzzerExplodedDialogCancel;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_restored_dialog__message")
    public String playalongBuzzerRestoredDialogMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer_restored_dialog__cancel")
    public String playalongBuzzerRestoredDialogCancel;

    /**
     * There are two share keys, one with blinged in it and one without. Each is bound to its own
     * field, so code that picks between them has to read the matching field.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__share_blinged_buzzer_exploded")
    public String playalongBuzzerShareBlingedBuzzerExploded;

    @JsonParser.JsonParsableAttribute(name = "playalong_buzzer__share_buzzer_exploded")
    public String playalongBuzzerShareBuzzerExploded;

    /**
     * The multichoice result group has a title, a message and a button label, all under
     * playalong_multichoice__.
     */
    @JsonParser.JsonParsableAttribute(name = "playalong_multichoice__result_title")
    public String playalongMultichoiceResultTitle;

    @JsonParser.JsonParsableAttribute(name = "playalong_multichoice__result_message")
    public String playalongMultichoiceResultMessage;

    @JsonParser.JsonParsableAttribute(name = "playalong_multichoice__result_button_label")
    public String playalongMultichoiceResultButtonLabel;

    /**
     * The latest__ group begins with the tab label. The elapsed-time keys that follow use a
     * separate latest_date_time__ prefix.
     */
    @JsonParser.JsonParsableAttribute(name = "latest__tab_bar_label")
    public String tabLatest;

    /**
     * The elapsed fields are declared in the order minutes, hours, seconds. That order has no
     * effect on how keys bind or on which field is read.
     */
    @JsonParser.JsonParsableAttribute(name = "latest_date_time__elapsed_minutes")
    public String stringMinutesAgo;

    @JsonParser.JsonParsableAttribute(name = "latest_date_time__elapsed_hours")
    public String stringHoursAgo;

    @JsonParser.JsonParsableAttribute(name = "latest_date_time__elapsed_seconds")
    public String stringSecondsAgo;

    @JsonParser.JsonParsableAttribute(name = "latest_date_time__ago")
    public String stringAgo;

    /**
     * The field name is spelled Abolute as it stands, while its key and its long counterpart use
     * absolute. Code referring to the short format must use this exact field name.
     */
    @JsonParser.JsonParsableAttribute(name = "latest__absolute_date_format_short")
    public String formatAboluteDateShort;

    @JsonParser.JsonParsableAttribute(name = "latest__absolute_date_format_long")
    public String formatAbsoluteDateLong;

    @JsonParser.JsonParsableAttribute(name = "latest__next_show_default")
    public String stringComingSoon;

    @JsonParser.JsonParsableAttribute(name = "latest__next_show")
    public String stringNextShow;

    /**
     * The field name cmsNoItems is bound to the key loading_cell_feed_empty, and cmsNoVideoItems
     * is bound to no_video_items. The cms stem appears only in the field names.
     */
    @JsonParser.JsonParsableAttribute(name = "latest__loading_cell_feed_empty")
    public String cmsNoItems;

    @JsonParser.JsonParsableAttribute(name = "latest__no_video_items")
    public String cmsNoVideoItems;

    /**
     * The content-type keys end in video, news and pics, but the fields are named Video, Article
     * and Gallery. news maps to Article and pics maps to Gallery.
     */
    @JsonParser.JsonParsableAttribute(name = "latest__content_type_video")
    public String stringTypeVideo;

    @JsonParser.JsonParsableAttribute(name = "latest__content_type_news")
    public String stringTypeArticle;

    @JsonParser.JsonParsableAttribute(name = "latest__content_type_pics")
    public String stringTypeGallery;

    @JsonParser.JsonParsableAttribute(name = "latest__cms_manual_additions")
    public String cmsManualAdditions;

    @JsonParser.JsonParsableAttribute(name = "latest__sharetext_video")
    public String shareTextVideo;

    @JsonParser.JsonParsableAttribute(name = "latest__sharetext_news")
    public String shareTextNews;

    @JsonParser.JsonParsableAttribute(name = "latest__sharetext_gallery")
    public String shareTextGallery;

    /**
     * This field uses a lowercase t in sharetext, unlike the three shareText fields above. Java
     * names are case-sensitive, so references must match each spelling exactly.
     */
    @JsonParser.JsonParsableAttribute(name = "latest__sharetext_offline")
    public String sharetextOffline;


    @JsonParser.JsonParsableAttribute(name = "latest_video_detail__click_here")
    public String stringVideoAdvertClickThrough;

    /**
     * defaultPlayerName is bound to default_player_name, and defaultMyName on the next field is
     * bound to unknown_player_name. The key wording and the field wording differ for the second
     * one.
     */
    @JsonParser.JsonParsableAttribute(name = "scoreboard__default_player_name")
    public String defaultPlayerName;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__unknown_player_name")
    public String defaultMyName;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__no_scores")
    public String noScores;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__see_friends_on_the_scoreboard")
    public String seeFriendsOnTheScoreboard;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__friends")
    public String tabFriendsScores;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__everyone")
    public String tabAllScores;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__login")
    public String toAddYourselfToTheScoreboard;

    /**
     * There are four ordinal suffix keys, ending in st, nd, rd and th. The class holds them as
     * four plain fields and contains no logic that chooses among them for a given rank.
     */
    @JsonParser.JsonParsableAttribute(name = "scoreboard__ordinal_st")
    public String scoreboardSuffixFirst;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__ordinal_nd")
    public String scoreboardSuffixSecond;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__ordinal_rd")
    public String scoreboardSuffixThird;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__ordinal_th")
    public String scoreboardSuffixOther;

    /**
     * The share text has a logged-in key and a not-logged-in key. The field for the second adds
     * NoRank, so the not-logged-in string is the one bound to the NoRank field.
     */
    @JsonParser.JsonParsableAttribute(name = "scoreboard__share_text_logged_in")
    public String gamecardLeaderboardShareText;

    @JsonParser.JsonParsableAttribute(name = "scoreboard__share_text_not_logged_in")
    public String gamecardLeaderboardShareTextNoRank;

    /**
     * The facebook__ group begins here. The disclaimer keys further down mix facebook__ and
     * twitter__ prefixes.
     */
    @JsonParser.JsonParsableAttribute(name = "facebook__shared")
    public String facebookShared;

    @JsonParser.JsonParsableAttribute(name = "facebook__couldnt_share")
    public String facebookCouldntShare;

    @JsonParser.JsonParsableAttribute(name = "facebook__logged_with_facebook")
    public String loggedWithFacebook;

    @JsonParser.JsonParsableAttribute(name = "facebook__login_with_facebook")
    public String loginWithFacebook;

    @JsonParser.JsonParsableAttribute(name = "facebook__error_title")
    public String facebookErrorTitle;

    @JsonParser.JsonParsableAttribute(name = "facebook__logout_error")
    public String facebookLogoutError;

    @JsonParser.JsonParsableAttribute(name = "facebook__toast_signed_in_to_facebook")
    public String toastSignedInToFacebook;

    /**
     * Only one disclaimer message key is declared, under the facebook__ prefix, next to one
     * disclaimer title key per network. Both title fields share that single message field.
     */
    @JsonParser.JsonParsableAttribute(name = "facebook__social_login_disclaimer_title_facebook")
    public String socialLoginDisclaimerTitleFacebook;
    @JsonParser.JsonParsableAttribute(name = "facebook__social_login_disclaimer_message")
    public String socialLoginDisclaimerMessage;
    /**
     * This title key carries the twitter__ prefix, while its matching message is the facebook__
     * key just above it.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__social_login_disclaimer_title_twitter")
    public String socialLoginDisclaimerTitleTwitter;

    @JsonParser.JsonParsableAttribute(name = "twitter__logged_with_twitter")
    public String loggedWithTwitter;

    @JsonParser.JsonParsableAttribute(name = "twitter__login_with_twitter")
    public String loginWithTwitter;

    @JsonParser.JsonParsableAttribute(name = "twitter__toast_signed_in_to_twitter")
    public String toastSignedInToTwitter;

    @JsonParser.JsonParsableAttribute(name = "twitter__tab_bar_label")
    public String tabTweets;

    @JsonParser.JsonParsableAttribute(name = "twitter__radio_button")
    public String twitterRadioButton;

    /**
     * The retweet count text comes as a pair, retweets_one and retweets_other. Choosing between
     * the single and plural form is left to the code that reads these fields.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__retweets_one")
    public String socialRetweetsOne;

    @JsonParser.JsonParsableAttribute(name = "twitter__retweets_other")
    public String socialRetweetsOther;

    @JsonParser.JsonParsableAttribute(name = "twitter__error_title")
    public String twitterErrorTitle;

    @JsonParser.JsonParsableAttribute(name = "twitter__message_too_long")
    public String twitterMessageTooLong;

    @JsonParser.JsonParsableAttribute(name = "twitter__no_message")
    public String twitterNoMessage;

    @JsonParser.JsonParsableAttribute(name = "twitter__send")
    public String twitterSend;

    @JsonParser.JsonParsableAttribute(name = "twitter__status_update_tweeting")
    public String twitterStatusUpdateTweeting;

    @JsonParser.JsonParsableAttribute(name = "twitter__header")
    public String twitterTweetHeader;

    /**
     * The menu__ group holds login and logout text for each network plus links. Its facebook and
     * twitter keys are separate from the facebook__ and twitter__ groups above.
     */
    @JsonParser.JsonParsableAttribute(name = "menu__facebook_login")
    public String navMenuFacebookLogin;

    @JsonParser.JsonParsableAttribute(name = "menu__facebook_logout")
    public String navMenuFacebookLogout;

    @JsonParser.JsonParsableAttribute(name = "menu__twitter_login")
    public String navMenuTwitterLogin;

    @JsonParser.JsonParsableAttribute(name = "menu__twitter_logout")
    public String navMenuTwitterLogout;


    @JsonParser.JsonParsableAttribute(name = "menu__sponsored_game_link")
    public String navMenuSponsoredGame;

    @JsonParser.JsonParsableAttribute(name = "menu__live_polling_link")
    public String navMenuLivePolling;

    @JsonParser.JsonParsableAttribute(name = "menu__faqs")
    public String navMenuFAQ;

    @JsonParser.JsonParsableAttribute(name = "menu__voting_help")
    public String navMenuVotingHelp;

    @JsonParser.JsonParsableAttribute(name = "menu__terms_and_conditions")
    public String navMenuTerms;

    @JsonParser.JsonParsableAttribute(name = "menu__privacy_policy")
    public String navMenuPrivacy;

    @JsonParser.JsonParsableAttribute(name = "menu__licences")
    public String navMenuLicense;

    /**
     * The alerts__ group is split across the class: alerts__popup_corner_text is declared much
     * later, next to no_longer_available__text.
     */
    @JsonParser.JsonParsableAttribute(name = "alerts__loading")
    public String alertsLoading;

    @JsonParser.JsonParsableAttribute(name = "alerts__offline")
    public String alertsOffline;

    @JsonParser.JsonParsableAttribute(name = "alerts__no_notifications")
    public String alertsNoNotifications;

    @JsonParser.JsonParsableAttribute(name = "alerts__popup_button_text")
    public String alertPopupButtonText;

    @JsonParser.JsonParsableAttribute(name = "share__share")
    public String stringShare;

    /**
     * The reachability alert has a title key and a message key. Both are separate from
     * general__toast_no_connection and alerts__offline.
     */
    @JsonParser.JsonParsableAttribute(name = "reachability_alert__no_network_title")
    public String noNetworkConnectionTitle;

    @JsonParser.JsonParsableAttribute(name = "reachability_alert__no_network")
    public String noNetworkConnectionMessage;

    /**
     * A second run of twitter__ keys starts here, apart from the first twitter__ group. Fields
     * bound to one prefix are not kept together in the class.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__remove_retweet_failure")
    public String socialRemoveRetweetFailure;
    @JsonParser.JsonParsableAttribute(name = "twitter__remove_retweet_success")
    public String socialRemoveRetweetSuccess;
    @JsonParser.JsonParsableAttribute(name = "twitter__following_contestant")
    public String stringFollowingContestant;
    @JsonParser.JsonParsableAttribute(name = "twitter__sign_in_to_twitter")
    public String socialSignInToTwitter;
    @JsonParser.JsonParsableAttribute(name = "twitter__following_failed")
    public String socialFollowingFailed;
    @JsonParser.JsonParsableAttribute(name = "twitter__following_success")
    public String socialFollowingSuccess;
    @JsonParser.JsonParsableAttribute(name = "twitter__follow")
    public String socialFollow;
    @JsonParser.JsonParsableAttribute(name = "twitter__followed")
    public String socialFollowed;
    @JsonParser.JsonParsableAttribute(name = "twitter__unfollowing_failed")
    public String socialUnfollowingFailed;
    @JsonParser.JsonParsableAttribute(name = "twitter__unfollowing_success")
    public String socialUnfollowingSuccess;
    @JsonParser.JsonParsableAttribute(name = "twitter__not_following_contestant")
    public String stringNotFollowingContestant;
    @JsonParser.JsonParsableAttribute(name = "twitter__sign_in_to_follow_contestant")
    public String stringSignInToFollowContestant;
    @JsonParser.JsonParsableAttribute(name = "twitter__no_tweets")
    public String socialNoTweets;
    @JsonParser.JsonParsableAttribute(name = "twitter__offline")
    public String socialOffline;
    /**
     * The d, h, m and s abbreviation keys sit under twitter__ and are separate from the
     * latest_date_time__ elapsed keys. The two relative-time styles can therefore differ.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__social_d_ago")
    public String stringAbbreviationDays;
    @JsonParser.JsonParsableAttribute(name = "twitter__social_h_ago")
    public String stringAbbreviationHours;
    @JsonParser.JsonParsableAttribute(name = "twitter__social_m_ago")
    public String stringAbbreviationMinutes;
    @JsonParser.JsonParsableAttribute(name = "twitter__social_s_ago")
    public String stringAbbreviationSeconds;
    @JsonParser.JsonParsableAttribute(name = "twitter__favourite_failed")
    public String socialFavouriteFailed;
    @JsonParser.JsonParsableAttribute(name = "twitter__favourite_success")
    public String socialFavouriteSuccess;
    @JsonParser.JsonParsableAttribute(name = "twitter__unfavourite_failed")
    public String socialUnfavouriteFailed;
    @JsonParser.JsonParsableAttribute(name = "twitter__unfavourite_success")
    public String socialUnfavouriteSuccess;
    /**
     * There are two protected-account follow keys, one ending pending and one ending sent, bound
     * to fields that repeat those endings.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__protected_account_follow_request_pending")
    public String socialProtectedAccountFollowRequestPending;
    @JsonParser.JsonParsableAttribute(name = "twitter__protected_account_follow_request_sent")
    public String socialProtectedAccountFollowRequestSent;
    @JsonParser.JsonParsableAttribute(name = "twitter__retweet_protected")
    public String socialRetweetProtected;
    @JsonParser.JsonParsableAttribute(name = "twitter__retweet_failed")
    public String socialRetweetFailed;
    @JsonParser.JsonParsableAttribute(name = "twitter__retweet_own_tweet")
    public String socialRetweetOwnTweet;
    @JsonParser.JsonParsableAttribute(name = "twitter__retweet_success")
    public String socialRetweetSuccess;
    /**
     * The key ends in user_fm while the field ends in Fmt; the key text keeps its own shorter
     * form.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__retweet_user_fm")
    public String socialRetweetUserFmt;
    /**
     * This date format key is under twitter__ and is distinct from the two latest__ absolute date
     * format keys.
     */
    @JsonParser.JsonParsableAttribute(name = "twitter__short_date_format")
    public String shortDateFormat;

    /**
     * The key voting__vote_open_badge is separate from voting__open_badge, which is bound to
     * votingOpenBadge further down, so the two badge fields are independent.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__vote_open_badge")
    public String contestantViewVoteOpenBadge;
    @JsonParser.JsonParsableAttribute(name = "voting__vote_open_text")
    public String voteOpenText;

    /**
     * The instagram__ and instagram_detail__ prefixes form two key groups, in the same pattern as
     * the dialog keys above.
     */
    @JsonParser.JsonParsableAttribute(name = "instagram__radio_button")
    public String instagramRadioButton;

    @JsonParser.JsonParsableAttribute(name = "instagram__follow_on_instagram")
    public String stringFollowOnInstagram;

    @JsonParser.JsonParsableAttribute(name = "instagram_detail__open_in_instagram_button")
    public String instagramOpenInInstagram;

    @JsonParser.JsonParsableAttribute(name = "instagram_detail__number_of_likes")
    public String instagramNumberOfLikes;

    @JsonParser.JsonParsableAttribute(name = "no_longer_available__text")
    public String appNotAvailableMessage;

    @JsonParser.JsonParsableAttribute(name = "alerts__popup_corner_text")
    public String alertPopupCornerText;

    /**
     * The voting__ fields start here and run, apart from the voting_errors__ group, to the end of
     * the class.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__tab_bar_label")
    public String tabVote;

    /**
     * This key is the same voting__vote_for used on the next field, so both fields name the same
     * JSON entry. Changing the key on either one splits them apart.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__vote_for")
    public String inappVotingVoteFor;

    /**
     * This field shares its key with inappVotingVoteFor just above.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__vote_for")
    public String stringVoteFor;

    @JsonParser.JsonParsableAttribute(name = "voting__voted_for")
    public String inappVotingVotedFor;

    @JsonParser.JsonParsableAttribute(name = "voting__livemsgbutton")
    public String inappVotingLivemsgbutton;

    @JsonParser.JsonParsableAttribute(name = "voting__livemsgtitle")
    public String inappVotingLivemsgtitle;

    @JsonParser.JsonParsableAttribute(name = "voting__gone_out")
    public String inappVotingGoneOut;

    @JsonParser.JsonParsableAttribute(name = "voting__winner_text")
    public String inappVotingWinnerText;

    @JsonParser.JsonParsableAttribute(name = "voting__waiting_for_server")
    public String inappVotingWaitingForServer;

    @JsonParser.JsonParsableAttribute(name = "voting__waiting_for_server_trying_again")
    public String inappVotingWaitingForServerTryingAgain;

    /**
     * voting__no_votes_left and voting__one_vote_left are separate from voting__one_vote further
     * down, so three fields cover vote-count wording.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__no_votes_left")
    public String inappVotingNoVotesLeft;

    @JsonParser.JsonParsableAttribute(name = "voting__one_vote_left")
    public String inappVotingOneVoteLeft;

    @JsonParser.JsonParsableAttribute(name = "voting__register_to_vote_button_text")
    public String inappVotingRegisterToVoteButtonText;

    /**
     * The report alert keys and the vote alert keys both end in ok_title and ok_thankyou, but they
     * sit under different middle words, report_alert and alert, so the four fields are
     * independent.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__report_alert_ok_title")
    public String reportAlertOkTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__report_alert_ok_thankyou")
    public String reportAlertOkThankyou;

    @JsonParser.JsonParsableAttribute(name = "voting__alert_ok_title")
    public String voteAlertOkTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__alert_ok_thankyou")
    public String voteAlertOkThankyou;

    /**
     * The field names add TecVote, which does not appear in the timeout keys; the keys are only
     * voting__timeout_error_title, message and button.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__timeout_error_title")
    public String inappVotingTecVoteTimeoutErrorTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__timeout_error_message")
    public String inappVotingTecVoteTimeoutErrorMessage;

    @JsonParser.JsonParsableAttribute(name = "voting__timeout_error_button")
    public String inappVotingTecVoteTimeoutErrorButton;

    @JsonParser.JsonParsableAttribute(name = "voting__continue_button")
    public String votingContinueButton;

    @JsonParser.JsonParsableAttribute(name = "voting__confirm_title")
    public String votingConfirmTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__confirm_cancel")
    public String votingConfirmCancel;

    @JsonParser.JsonParsableAttribute(name = "voting__confirm_yes")
    public String votingConfirmYes;

    @JsonParser.JsonParsableAttribute(name = "voting__unlock_votes")
    public String votingUnlockVotes;

    @JsonParser.JsonParsableAttribute(name = "voting__report_subtitle")
    public String votingReportSubtitle;

    @JsonParser.JsonParsableAttribute(name = "voting__terms_button")
    public String votingTermsButton;

    @JsonParser.JsonParsableAttribute(name = "voting__report_submit")
    public String votingReportSubmit;

    @JsonParser.JsonParsableAttribute(name = "voting__report_note")
    public String votingReportNote;

    @JsonParser.JsonParsableAttribute(name = "voting__voting_history")
    public String votingHistory;

    @JsonParser.JsonParsableAttribute(name = "voting__voting_history_faq")
    public String votingHistoryFaq;

    @JsonParser.JsonParsableAttribute(name = "voting__votes_left")
    public String votingVotesLeft;

    /**
     * voting__closed_text is a key of its own, next to closed_text_1 through closed_text_3
     * declared below, so four closed-text fields exist side by side.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__closed_header")
    public String votingClosedHeader;

    @JsonParser.JsonParsableAttribute(name = "voting__closed_text")
    public String votingClosedText;

    @JsonParser.JsonParsableAttribute(name = "voting__limit_reached_header")
    public String votingLimitReachedHeader;

    /**
     * The limit-reached text is split across two numbered keys, _1 and _2, each bound to its own
     * field.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__limit_reached_text_1")
    public String votingLimitReachedText1;

    @JsonParser.JsonParsableAttribute(name = "voting__limit_reached_text_2")
    public String votingLimitReachedText2;

    @JsonParser.JsonParsableAttribute(name = "voting__loading_header")
    public String votingLoadingHeader;

    @JsonParser.JsonParsableAttribute(name = "voting__loading_contestants")
    public String votingLoadingContestants;

    @JsonParser.JsonParsableAttribute(name = "voting__loading_text")
    public String votingLoadingText;

    @JsonParser.JsonParsableAttribute(name = "voting__history_title")
    public String votingHistoryTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__voting_history_report")
    public String votingHistoryReport;

    @JsonParser.JsonParsableAttribute(name = "voting__voting_history_terms")
    public String votingHistoryTerms;

    @JsonParser.JsonParsableAttribute(name = "voting__closed_text_1")
    public String votingClosedText1;

    @JsonParser.JsonParsableAttribute(name = "voting__closed_text_2")
    public String votingClosedText2;

    @JsonParser.JsonParsableAttribute(name = "voting__closed_text_3")
    public String votingClosedText3;

    @JsonParser.JsonParsableAttribute(name = "voting__registering_header")
    public String votingRegisteringHeader;

    /**
     * Both voting__registering_text_1 and voting__registering_text exist as separate keys bound to
     * separate fields.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__registering_text_1")
    public String votingRegisteringText1;

    @JsonParser.JsonParsableAttribute(name = "voting__registering_text")
    public String votingRegisteringText;

    @JsonParser.JsonParsableAttribute(name = "voting__register_to_play")
    public String votingRegisterToPlay;

    @JsonParser.JsonParsableAttribute(name = "voting__one_vote")
    public String votingOneVote;

    @JsonParser.JsonParsableAttribute(name = "voting__log_in_error_title")
    public String votingLogInErrorTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__log_in_error_text")
    public String votingLogInErrorText;

    @JsonParser.JsonParsableAttribute(name = "voting__no_contestants")
    public String votingNoContestants;

    @JsonParser.JsonParsableAttribute(name = "voting__open_badge")
    public String votingOpenBadge;

    @JsonParser.JsonParsableAttribute(name = "voting__not_registered_header")
    public String votingNotRegisteredHeader;

    /**
     * The not-registered text is spread over three numbered keys, each bound to its own field
     * after the header field.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__not_registered_text_1")
    public String votingNotRegisteredText1;

    @JsonParser.JsonParsableAttribute(name = "voting__not_registered_text_2")
    public String votingNotRegisteredText2;

    @JsonParser.JsonParsableAttribute(name = "voting__not_registered_text_3")
    public String votingNotRegisteredText3;

    @JsonParser.JsonParsableAttribute(name = "voting__now_voting_title")
    public String votingNowVotingTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__now_voting_for")
    public String votingNowVotingFor;

    @JsonParser.JsonParsableAttribute(name = "voting__now_voting_times")
    public String votingNowVotingTimes;

    @JsonParser.JsonParsableAttribute(name = "voting__vote_confirmed_title")
    public String votingVoteConfirmedTitle;

    /**
     * The field name is spelled COnfirmed as it stands. Its key is voting__vote_confirmed_times.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__vote_confirmed_times")
    public String votingVoteCOnfirmedTimes;

    @JsonParser.JsonParsableAttribute(name = "voting__vote_confirmed_message")
    public String votingVoteConfirmedMessage;

    /**
     * The field name is spelled Porblem as it stands, while its key reads report_problem_button.
     * Any reference to this field must use the spelling as it is.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__report_problem_button")
    public String votingReportPorblemButton;

    @JsonParser.JsonParsableAttribute(name = "voting__report_problem_text")
    public String votingReportProblemText;

    @JsonParser.JsonParsableAttribute(name = "voting__report_problem_title")
    public String votingReportProblemTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__report_title")
    public String votingReportTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__report_send_button")
    public String votingReportSendButton;

    @JsonParser.JsonParsableAttribute(name = "voting__faq_button")
    public String votingFaqButton;

    /**
     * The voting_errors__ group begins here. It is a separate key prefix from voting__ even though
     * its fields share the voting stem.
     */
    @JsonParser.JsonParsableAttribute(name = "voting_errors__report_success_title")
    public String votingErrorsReportSuccessTitle;

    /**
     * The key is spelled messge as it stands, while the field is spelled Message. Renaming the
     * field does not touch that key.
     */
    @JsonParser.JsonParsableAttribute(name = "voting_errors__report_success_messge")
    public String votingErrorsReportSuccessMessage;

    @JsonParser.JsonParsableAttribute(name = "voting_errors__report_failed_title")
    public String votingErrorsReportFailedTitle;

    @JsonParser.JsonParsableAttribute(name = "voting_errors__report_failed_message")
    public String votingErrorsReportFailedMessage;

    @JsonParser.JsonParsableAttribute(name = "voting_errors__unknown_error_title")
    public String votingErrorsUnknownErrorTitle;

    @JsonParser.JsonParsableAttribute(name = "voting_errors__unknown_error_message")
    public String votingErrorsUnknownErrorMessage;

    @JsonParser.JsonParsableAttribute(name = "voting_errors__voting_closed_title")
    public String votingErrorsVotingClosedTitle;

    @JsonParser.JsonParsableAttribute(name = "voting_errors__voting_closed_message")
    public String votingErrorsVotingClosedMessage;

    @JsonParser.JsonParsableAttribute(name = "voting__free_closed_title")
    public String votingFreeClosedTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__free_closed_text")
    public String votingFreeClosedText;

    /**
     * The field uses Registering while its key uses registration_help, so the title key for
     * registering help differs from voting__registering_title on the next field.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__registration_help_title")
    public String votingRegisteringHelpTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__registering_title")
    public String votingRegisteringTitle;

    /**
     * The field names add Unknown, which the keys voting__form_error_title and
     * voting__form_error_message do not contain.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__form_error_title")
    public String votingFormErrorUnknownTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_message")
    public String votingFormErrorUnknownMessage;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_category_title")
    public String votingFormErrorCategoryTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_category_message")
    public String votingFormErrorCategoryMessage;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_email_title")
    public String votingFormErrorEmailTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_email_message")
    public String votingFormErrorEmailMessage;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_postcode_title")
    public String votingFormErrorPostcodeTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_postcode_message")
    public String votingFormErrorPostcodeMessage;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_phone_title")
    public String votingFormErrorPhoneTitle;

    @JsonParser.JsonParsableAttribute(name = "voting__form_error_phone_message")
    public String votingFormErrorPhoneMessage;


    /**
     * Here the field name repeats the key text exactly, with its double underscore, unlike the
     * other fields. The binding still comes from the annotation.
     */
    @JsonParser.JsonParsableAttribute(name = "voting__select_a_vote_package")
    public String voting__select_a_vote_package;

    /**
     * Returns a separate instance with the same field values, built by serializing orig into
     * memory and reading it back. On any IOException or ClassNotFoundException it prints the stack
     * trace and returns null instead of throwing, so callers must check for null. A null orig also
     * gives null: writeObject records a null reference, and readObject returns it.
     */
    public static StringsConfigJson copy(StringsConfigJson orig) {
        // obj stays null if either catch block runs, and that null is what the method returns.
        Object obj = null;
        try {
            // Write the object out to a byte array
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // If orig is a subclass instance with a field that cannot be serialized, writeObject
            // throws NotSerializableException, which is an IOException, and the method ends up
            // returning null.
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(orig);
            // flush pushes the bytes ObjectOutputStream has buffered into bos, so that the full
            // serialized object is present before toByteArray is read below.
            out.flush();
            // Closing also closes bos, but closing a ByteArrayOutputStream has no effect, so
            // toByteArray below still returns every written byte.
            out.close();

            // Make an input stream from the byte array and read
            // a copy of the object back in.
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            // The object read back is a new instance whose fields get their values from the
            // stream, not from a constructor or initializer of this class. Changing a field on the
            // copy therefore leaves orig unchanged. For a subclass instance, the runtime type is
            // kept.
            obj = in.readObject();
        } catch (IOException e) {
            // This covers stream errors from both halves of the round trip, including
            // NotSerializableException from writing and StreamCorruptedException from reading the
            // header.
            e.printStackTrace();
        } catch (ClassNotFoundException cnfe) {
            // Thrown by readObject if a class named in the stream cannot be loaded. Since the
            // bytes were written a moment earlier by this same method, that only arises for
            // classes the runtime fails to resolve.
            cnfe.printStackTrace();
        }
        // The cast succeeds for null and for any instance of this class or a subclass. Because
        // only this method wrote the stream, the object read back is of the same class as orig.
        return (StringsConfigJson) obj;
    }
}
