/*
 * Runs a play-along buzzer screen. attachView builds the counter, explosion and button views and
 * wires the click handlers. safeServerUpdate applies each server event: it resets per-poll state
 * when the state or first poll id changes, then refreshes the title and counters. Each buzzer
 * press counts a buzz, votes, plays a sound and runs a press, wobble or explosion animation.
 * loadSelectedBlingImages resolves the selected skin through TalentConfig; for a scalable skin it
 * hides the buzzer behind a downloading overlay until three asset callbacks have counted in.
 * attachView must run before safeServerUpdate, which uses the views it sets.
 */
package com.drarivex.game.talent.playalong.buzzer;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameController;
import com.drarivex.game.shared.playalong.adsync.Html5Activity;
import com.drarivex.game.shared.playalong.listeners.CommonGameListener;
import com.drarivex.game.talent.R;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.game.talent.playalong.bling.BlingListActivity;
import com.drarivex.game.talent.playalong.bling.ControllerBlingDisplay;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.requests.TrackerRequest;
import com.drarivex.shared.engine.social.ShareHelper;
import com.drarivex.shared.ui.utils.AppUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Game controller for the buzzer poll; it also receives explosion-end, bling-reload and
 * exploded-alert button callbacks.
 */
public class GameBuzzerController
    extends GameController
        implements BuzzerExplosion.BuzzerExplosionEventListener,
                        ControllerBlingDisplay,
                        BuzzerExplodedAlert.BuzzerExplodedAlertListener
{
    /**
     * Fallback analytics values used by logBuzzerEvent when the skin has no uid or no name.
     */
    private static final String FLURRY_UNKNOWN_BUZZER_NAME = "Unnamed buzzer";
    private static final String CLASSIC_RED_FLURRY_UID = "0";

    private TextView mBuzzerTitle;
    private ImageView mBuzzerButton, mBuzzerCross;
    private ImageButton mBlingButton;
    private RelativeLayout mExplosionContainer;
    private FrameLayout mLayoutDownloading;
    private ImageView mLayoutDownloadingSpinner;
    private TextView mLearnMoreButton;

    private BuzzerExplosion mBuzzerExplosion;
    private BuzzerCounterWheel mCounterWheel;
    private BuzzerPercentCrosses mCounterCrosses;

    private ObjectAnimator mLayoutDownloadingAnimation;
    private RotateAnimation mLayoutDownloadingSpinAnimation;
    private boolean mBuzzerDown = false;

    /**
     * URLs of the images currently loaded into the up and pressed buzzer views. They are compared
     * before a fetch so an unchanged URL is not reloaded, and blanked whenever a reload must be
     * forced.
     */
    private String mCurrentBuzzerUrl = "", mCurrentCrossUrl = "";
    /**
     * Counts finished skin assets: the buzzer image, the pressed image and the sound, hence a
     * target of three. Success and failure both count.
     */
    private int mNumBuzzerAssetsLoaded = 0;
    private final static int BLING_ASSETS_COUNT = 3;

    private BlingJson mBling;

    /**
     * Whether the downloading overlay is shown or fading in; animateDownloadingPopup compares
     * against it to skip repeated requests.
     */
    private Boolean mIsDownloading = false;

    /**
     * Press thresholds for exploding and wobbling. A new poll replaces them, and mBuzzCount goes
     * back to zero on a new poll and after each explosion.
     */
    private int mBuzzCountToExplode = 99999;
    private int mBuzzCountToWobble = 99999;
    private int mBuzzCount = 0;

    /**
     * Choice sets matched by name in the latest new poll; they are voted on for an ordinary press
     * and an explosion.
     */
    private EventPollJson.EventChoiceSet mChoicesBuzzer;
    private EventPollJson.EventChoiceSet mChoicesExploded;
    private static final String CHOICE_BUZZER = "buzzer";
    private static final String CHOICE_EXPLODED = "exploded";


    /**
     * Values compared against EventJson.state and the poll's buzzer_style.
     */
    private final static String TYPE_CROSSES = "crosses";
    public final static String STATE_BUZZER = "buzzer_live";
    private final static String STATE_ADVERT_BUZZER = "advert_buzzer";
    public final static String STATE_MIDWEEK_BUZZER = "midweek_buzzer";
    private final static String STATE_NO_BUZZER = "no_buzzer";
    private final static String STATE_NOTHING = "nothing";

    private final static String BUZZER_ID_PARM_NAME = "buzzerID";
    private final static String BUZZER_ID_PARM_DEFAULT = "0";

    /**
     * Set when the last event's poll names a force_buzzer. The override flag is set when the user
     * picks a skin from the list while forced. Together they decide whether loadSelectedBling is
     * asked for the forced skin.
     */
    private boolean mIsForcedBuzzer = false;
    private boolean mIsForcedButtonOverridden = false;

    public GameBuzzerController( CommonGameListener parent )
    {
        super( parent );
    }

    @Override
    public void safeServerUpdate(EventJson result)
    {
        // The superclass handles the event first; this class only adds the buzzer-specific view
        // updates.
        super.safeServerUpdate(result);

        // No event or an idle state shows the offline question and the wheel counter. mLastEvent
        // is nulled so the next live event is treated as a new poll.
        if( result == null || result.state.equals( STATE_NO_BUZZER ) || result.state.equals( STATE_NOTHING ) ) {
            mLastEvent = null;
            mBuzzerTitle.setText(StringsConfig.getInstance().getJson().playalongBuzzerOfflineQuestion);
            mCounterWheel.getView().setVisibility(View.VISIBLE);
            mCounterCrosses.getView().setVisibility(View.INVISIBLE);
            
        } else {

            EventPollJson poll = result.getPoll(0);

            // A poll counts as new when there was no previous event, the state changed, or the
            // first poll's id differs. For example, state unchanged but poll id 7 then 8 resets
            // all per-poll state.
            if(
                mLastEvent == null ||
                        !mLastEvent.state.equals(result.state) ||
                        ( mLastEvent != null && result.getPollID(0) != mLastEvent.getPollID(0) )
                ) {

                setupLearnMoreButtonHandler( getView() );

                // Blanking the URLs makes loadSelectedBlingImages fetch both images again even if
                // the skin's URLs are unchanged.
                mCurrentBuzzerUrl = "";
                mCurrentCrossUrl = "";

                mIsForcedBuzzer = false;
                mIsForcedButtonOverridden = false;

                // The advert creative opens only here, once per new poll, and only when the event
                // supplies a non-empty URL.
                if(result.state.equalsIgnoreCase(STATE_ADVERT_BUZZER)) {
                    String creativeUrl =  result.getAdvertURL();
                    if (creativeUrl != null && !creativeUrl.isEmpty()) {
                        Intent intent = new Intent(getActivity(), Html5Activity.class);
                        intent.putExtra("HTML5_URL", creativeUrl);
                        getActivity().startActivity(intent);
                    }
                }

                // Poll values are used only when positive. For example, buzzer_explode of 0 or a
                // missing data block falls back to the game config trigger.
                if (poll != null && poll.data != null && poll.data.buzzer_explode > 0) {
                    mBuzzCountToExplode = poll.data.buzzer_explode;
                } else {
                    mBuzzCountToExplode = TalentConfig.getInstance().getGameConfigJson().buzzerExplodeTrigger;
                }

                if (poll != null && poll.data != null && poll.data.buzzer_wobble > 0) {
                    mBuzzCountToWobble = poll.data.buzzer_wobble;
                } else {
                    mBuzzCountToWobble = TalentConfig.getInstance().getGameConfigJson().buzzerWobbleTrigger;
                }

                mBuzzCount = 0;

                mGameListener.resetUsersAvatarBorder();

                // mLastEvent must be set before loadSelectedBlingImages below, which reads its
                // poll to detect force_buzzer.
                mLastEvent = result;

                if (poll != null && poll.choice_set != null && poll.choice_set.length != 0) {

                    // Only the "buzzer" and "exploded" choices are kept for voting; every choice
                    // in the set is still added to the pool.
                    for (EventPollJson.EventChoiceSet ecs : poll.choice_set) {
                        switch (ecs.choice) {
                            case CHOICE_BUZZER:
                                mChoicesBuzzer = ecs;
                                break;
                            case CHOICE_EXPLODED:
                                mChoicesExploded = ecs;
                                break;
                        }
                    }

                    addChoiceSetToPool(poll.choice_set);
                }

                if (poll != null && poll.question != null) {
                    mBuzzerTitle.setText(poll.question);
                }

                // Exactly one of the two counters is shown: the crosses for the "crosses" style,
                // the wheel otherwise.
                if (mCounterWheel.getView() != null && mCounterCrosses.getView() != null) {
                    if (poll != null && poll.data != null && poll.data.buzzer_style != null && poll.data.buzzer_style.equalsIgnoreCase(TYPE_CROSSES)) {
                        mCounterWheel.getView().setVisibility(View.INVISIBLE);
                        mCounterCrosses.getView().setVisibility(View.VISIBLE);
                    } else {
                        mCounterWheel.getView().setVisibility(View.VISIBLE);
                        mCounterCrosses.getView().setVisibility(View.INVISIBLE);
                    }
                }

                // A forced skin is saved as the selection before loading, so the load picks it up
                // and marks the buzzer as forced.
                if( poll != null && poll.data != null && poll.data.force_buzzer != null ) {
                    TalentConfig.getInstance().saveSelectedBling(poll.data.force_buzzer, true);
                    loadSelectedBlingImages();
                } else {
                    loadSelectedBlingImages();
                    mBuzzerButton.setVisibility(View.VISIBLE);
                }

                mCounterWheel.resetTicker();

            }  //end new buzzer/question

            // Runs on every update, not only for a new poll, because the current skin may have
            // changed.
            setLearnMoreVisibility();

            // The title is only rewritten when the poll question differs from the shown text.
            if (poll != null && poll.question != null && mBuzzerTitle != null && !poll.question.equals(mBuzzerTitle.getText()) ) {
                mBuzzerTitle.setText(poll.question);
            }

            // The wheel shows the vote count of the first choice, or 0 when the poll has no
            // choices.
            int votes = 0;
            if (poll != null && poll.choice_set != null && poll.choice_set.length > 0) {
                votes = poll.choice_set[0].getVotes();
            }

            // The crosses counter takes the event-level buzzed_percentage, with negatives shown as
            // 0. For example, -1 gives 0 and 42.5 gives 42.5f.
            if (poll != null && poll.data != null && poll.data.buzzer_style != null && poll.data.buzzer_style.equalsIgnoreCase(TYPE_CROSSES)) {
                if (mCounterCrosses != null) {
                    float value = 0;
                    if ( result.data.buzzed_percentage >= 0.0) {
                        value = (float)result.data.buzzed_percentage;
                    }
                    mCounterCrosses.setValue(value);
                }
            } else if( mCounterWheel != null ) {
                mCounterWheel.setValue( votes );
            }
        }
    }

    @Override
    public void onResume()
    {
        // The uid is captured before the reload so a skin change can be detected. The tracker
        // fired is the newly loaded skin's selected tracker. For example, "" before and "abc"
        // after fires it. This dereferences mBling, so an earlier load must have set it.
        String s = mBling.uid == null ? "" : mBling.uid;
        loadSelectedBlingImages();
        if (!s.equalsIgnoreCase(mBling.uid) && mBling.buzzer_selected_tracker_url != null) {
            TrackerRequest request = new TrackerRequest(mBling.buzzer_selected_tracker_url);
            request.getAsync();
        }

    }

    @Override
    public void onPause()
    {

    }

    @Override
    public StatusPanelType statusPanelType()
    {
        // The midweek layout shows no status panel and uses its own layout resource.
        return  mMidweekLayout ? StatusPanelType.NONE : StatusPanelType.FRIENDS;
    }

    @Override
    protected int getLayoutResID()
    {
        return mMidweekLayout ? R.layout.game_buzzer_midweek: R.layout.game_buzzer;
    }

    @Override
    public void attachView( View view )
    {
        // The inflater is shared by the explosion, wheel and crosses widgets built below.
        LayoutInflater inf = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.setActivityTitle("");

        // Clears any press left over from a previous view so clicks are accepted immediately.
        this.mBuzzerDown = false;

        this.mBuzzerTitle = (TextView)view.findViewById(R.id.text_title);
        this.mBuzzerButton = (ImageView)view.findViewById( R.id.image_buzzer );
        this.mBuzzerCross = (ImageView)view.findViewById(R.id.image_buzzer_down);
        this.mBlingButton = (ImageButton)view.findViewById( R.id.image_bling );
        StringsConfig.setTextViewText(view, R.id.text_downloading_new_buzzer, StringsConfig.getInstance().getJson().playalongBuzzerDownloadingDialogMessage);

        RelativeLayout explosionContainer = (RelativeLayout)view.findViewById(R.id.explosion_container);
        this.mBuzzerExplosion = new BuzzerExplosion();
        this.mBuzzerExplosion.createExplosion( inf );
        if ( mBuzzerExplosion.getView() != null ) {
            explosionContainer.addView( mBuzzerExplosion.getView() );
        }
        this.mBuzzerExplosion.setListener( this );

        final FrameLayout counterContainer = (FrameLayout)view.findViewById(R.id.layout_counter_container);
        // The wheel starts hidden; safeServerUpdate decides which counter becomes visible.
        this.mCounterWheel = new BuzzerCounterWheel();
        this.mCounterWheel.createWheel(inf);
        if( mCounterWheel.getView() != null ) {
            counterContainer.addView( mCounterWheel.getView() );
            this.mCounterWheel.getView().setVisibility( View.INVISIBLE );
        }
        this.mCounterWheel.startRefreshTimer();

        final FrameLayout percentContainer = (FrameLayout) view.findViewById(R.id.layout_percent_container);
        this.mCounterCrosses = new BuzzerPercentCrosses();
        this.mCounterCrosses.createWidgit( inf, this );
        if (mCounterCrosses.getView() != null) {
            percentContainer.addView( mCounterCrosses.getView() );
            this.mCounterCrosses.getView().setVisibility( View.INVISIBLE );
        }

        // In the midweek layout the wheel scale comes from a dimension resource read as a float,
        // while the crosses use a fixed scale.
        if( mMidweekLayout ) {
            float scale_counter, scale_crosses;
            TypedValue typedValue = new TypedValue();
            view.getResources().getValue(R.dimen.buzzer_midweek_counter_scale, typedValue, true);
            scale_counter = typedValue.getFloat();
            scale_crosses = Utils.isTablet() ? 0.65f : 0.65f;

            if (this.mCounterWheel.getView() != null) {
                this.mCounterWheel.getView().setScaleX(scale_counter);
                this.mCounterWheel.getView().setScaleY(scale_counter);
            }
            if (this.mCounterCrosses.getView() != null) {
                this.mCounterCrosses.getView().setScaleX(scale_crosses);
                this.mCounterCrosses.getView().setScaleY(scale_crosses);
            }
        }

        // Presses are ignored while mBuzzerDown is set during the press animation. Each accepted
        // press increments the count, fires the click tracker and logs a buzz.
        this.mBuzzerButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( !mBuzzerDown ) {
                    mBuzzCount += 1;

                    TrackerRequest request = new TrackerRequest(mBling.buzzer_clicked_tracker_url);
                    request.getAsync();
                    logBuzzerEvent(AppAnalytics.BuzzerEvent.BUZZED, mBling);

                    // For example, with an explode threshold of 10 the tenth press hides the
                    // buzzer, votes "exploded", plays the explosion and shows the alert.
                    // BuzzerExplosionEnd brings the button back.
                    if (mBuzzCount >= mBuzzCountToExplode) {
                            mBuzzerButton.setVisibility(View.INVISIBLE);
                            DJ.getDJ().playSoundFX(DJ.SFX.EXPLOSION);

                            if (mChoicesExploded != null) {
                                voteOnPoll(mChoicesExploded, getBuzzerUidPostParam());
                            }

                            mBuzzerExplosion.setVisibility(View.VISIBLE);
                            mBuzzerExplosion.animate();

                            logBuzzerEvent(AppAnalytics.BuzzerEvent.EXPLODED, mBling);

                            userExplodedBuzzer();

                            mBuzzCount = 0;

                    } else {

                        // A custom sound plays only for a non-classic skin with a non-empty
                        // buzzer_sound; everything else gets the stock buzzer effect.
                        if (mBling.id != AppContextProvider.getContext().getResources().getInteger(R.integer.bling_classic_id) &&
                                mBling != null && mBling.buzzer_sound != null && !mBling.buzzer_sound.isEmpty()) {
                            DJ.getDJ().playCustomSound(mBling.buzzer_sound);

                        } else {
                            DJ.getDJ().playSoundFX(DJ.SFX.BUZZER);
                        }

                        // Votes are sent only in the live, advert and midweek buzzer states. A
                        // null mChoicesBuzzer is passed through as is.
                        if (mLastEvent != null && (mLastEvent.state.equals(STATE_BUZZER) || mLastEvent.state.equals(STATE_ADVERT_BUZZER) || mLastEvent.state.equals(STATE_MIDWEEK_BUZZER))) {
                            voteOnPoll(mChoicesBuzzer, getBuzzerUidPostParam());
                            mGameListener.setUsersAvatarBorder(R.color.game_red);
                        }

                        // With no live poll the wheel shows the local press count instead of
                        // server votes.
                        if( (mLastEvent == null || mLastEvent.state.equals( STATE_NO_BUZZER ) || mLastEvent.state.equals( STATE_NOTHING ))&&
                               mCounterWheel != null) {
                            mCounterWheel.setValue( mBuzzCount );
                        }
                        // For example, with wobble 5 and explode 10, presses 5 to 9 wobble after
                        // the press animation ends.
                        boolean addWobble = mBuzzCount >= mBuzzCountToWobble;
                        animateBuzzer( addWobble );
                    }
                }
            }   // end onclick()
        });

        // In the midweek layout the bling button asks the listener to expand; otherwise it opens
        // the skin list with the current id, or -1 when there is no skin.
        this.mBlingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logBuzzerEvent(AppAnalytics.BuzzerEvent.BLING_PRESSED, mBling);
                if (mMidweekLayout) {
                    if (mMidweekListener != null) {
                        mMidweekListener.userClickedExpand();
                    }
                } else {
                    BlingListActivity.launch(getActivity(), mBling != null ? mBling.id : -1);
                }
            }
        });

        this.mBuzzerCross.setVisibility(View.INVISIBLE);
        this.mBuzzerExplosion.setVisibility( View.INVISIBLE );

        setupLearnMoreButtonHandler( view );

        // Runs on every layout pass. For example, a title at x=100 with width 200 gives midpoint
        // 200, so a counter 120 wide moves to x=140. The crosses container is centred the same
        // way.
        counterContainer.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (mMidweekLayout && !Utils.isTablet() ) {
                    // move the counter so that it's centered over the buzzer title
                    int mid_point = (int) (mBuzzerTitle.getX() + mBuzzerTitle.getWidth() / 2);

                    int counter_width = counterContainer.getWidth();
                    int counter_new_x = mid_point - counter_width / 2;
                    counterContainer.setX(counter_new_x);

                    int crosses_width = percentContainer.getWidth();
                    int crosses_new_x = mid_point - crosses_width / 2;
                    percentContainer.setX(crosses_new_x);
                }
            }
        });

        this.mLayoutDownloading = (FrameLayout)view.findViewById(R.id.layout_downloading);
        this.mLayoutDownloadingSpinner = (ImageView)view.findViewById(R.id.image_download_progress);
        FrameLayout layoutNewBling = (FrameLayout)view.findViewById(R.id.layout_new_bling);

        boolean newBlingAvailable = false;
        layoutNewBling.setVisibility(newBlingAvailable ? FrameLayout.VISIBLE : FrameLayout.GONE);

        mGameListener.resetUsersAvatarBorder();

        // When bling is disabled in the game config, both the bling button and the new-bling badge
        // are removed from layout.
        if (!TalentConfig.getInstance().getGameConfigJson().buzzerBlingEnabled) {
            mBlingButton.setVisibility(View.GONE);
            layoutNewBling.setVisibility(ImageView.GONE);
        }

        // Initial skin load; the views it needs were assigned above.
        this.loadSelectedBlingImages();
    }


    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Picking a skin from the list while a skin is forced sets the override, so later loads
        // ask for the user's selection rather than the forced one.
        if( requestCode == BlingListActivity.BLING_LIST_SELECT &&
                resultCode == Activity.RESULT_OK &&
                mIsForcedBuzzer )
        {
            mIsForcedButtonOverridden = true;
        }
    }


    /**
     * Only the full layout has a learn-more link. Its click reads mBling.more_info_url at click
     * time, so it follows skin changes.
     */
    private void setupLearnMoreButtonHandler(final View view)
    {
        if (!mMidweekLayout) {
            mLearnMoreButton = ((TextView) view.findViewById(R.id.learnMoreTextView));
            mLearnMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), Html5Activity.class);
                    intent.putExtra("HTML5_URL", mBling.more_info_url);
                    getActivity().startActivity(intent);
                }
            });

            mLearnMoreButton.setText( StringsConfig.getInstance().getJson().playalongBuzzerLearnMore);
        }
    }


    /**
     * Defaults to the classic red name and uid "0". When the skin has a uid, that uid is reported,
     * with its name or "Unnamed buzzer" when the name is empty.
     */
    private void logBuzzerEvent(AppAnalytics.BuzzerEvent event, BlingJson bling) {
        String buzzer_uid = CLASSIC_RED_FLURRY_UID;
        String buzzer_name = TalentConfig.getInstance().getGameConfigJson().blingClassicRed;

        if (bling == null || TextUtils.isEmpty(mBling.uid)) {
            // do nothing
        } else {
            buzzer_uid = mBling.uid;
            if (TextUtils.isEmpty(mBling.name)) {
                buzzer_name = FLURRY_UNKNOWN_BUZZER_NAME;
            } else {
                buzzer_name = mBling.name;
            }
        }

        AppAnalytics.getInstance().onBuzzerEvent(event, buzzer_name, buzzer_uid);
    }


    /**
     * Returns an empty map when there is no skin, and the default id "0" when the uid is empty.
     */
    private Map<String, String> getBuzzerUidPostParam() {
        Map<String, String> buzzerUidParam = new HashMap<String, String>();
        if (mBling != null) {
            if (mBling.uid == null || mBling.uid.isEmpty()) {
                buzzerUidParam.put(BUZZER_ID_PARM_NAME, BUZZER_ID_PARM_DEFAULT);
            } else {
                buzzerUidParam.put(BUZZER_ID_PARM_NAME, mBling.uid);
            }
        }
        return buzzerUidParam;
    }

    private void setLearnMoreVisibility() {
        if( mLearnMoreButton != null ) {
            // INVISIBLE rather than GONE keeps the link's layout space when the skin has no info
            // URL.
            mLearnMoreButton.setVisibility(mBling != null && mBling.more_info_url != null && !mBling.more_info_url.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void loadSelectedBlingImages()
    {
        // Called before attachView has assigned the views, it does nothing.
        if (mBuzzerButton == null || mBuzzerCross == null)
        {
            return;
        }

        // The forced flag is only set here; it is cleared on a new poll and in onDestroyView.
        if( mLastEvent != null ) {
            EventPollJson poll = mLastEvent.getPoll( 0 );
            if( poll != null && poll.data != null && poll.data.force_buzzer != null ) {
                mIsForcedBuzzer = true;
            }
        }

        // Forced selection is requested only while forced and not overridden by the user.
        BlingJson newBling = TalentConfig.getInstance().loadSelectedBling( mIsForcedBuzzer && !mIsForcedButtonOverridden );
        // With an event present and the same uid (case-insensitive), nothing is reloaded. With no
        // event, the skin is always reapplied.
        if( mLastEvent != null && mBling != null && mBling.uid != null &&
                mBling.uid.equalsIgnoreCase( newBling.uid )) {
            // same
        } else {
            mBling = newBling;

            logBuzzerEvent(AppAnalytics.BuzzerEvent.CHANGING_BUZZER, mBling);
            mNumBuzzerAssetsLoaded = 0;

            mBuzzerButton.setVisibility(View.VISIBLE);

            setLearnMoreVisibility();

            // Scalable skins are those with a non-classic id and a scalable_buzzer URL. A negative
            // id leaves the button visible and loads nothing.
            if (
                (mBling.id != AppContextProvider.getContext().getResources().getInteger(R.integer.bling_classic_id)) &&
                (mBling.scalable_buzzer != null && !mBling.scalable_buzzer.isEmpty())
                ) {
                if (mBling.id < 0) {
                } else {
                    // The buzzer stays hidden until checkBuzzerAssetsLoaded has counted all three
                    // assets.
                    mBuzzerButton.setVisibility(View.INVISIBLE);
                    // Image URLs are built for the pixel size of the buzzer in the current layout;
                    // the midweek layout uses its own dimensions.
                    int button_width = mView.getResources().getDimensionPixelSize(R.dimen.buzzer_width);
                    int button_height = mView.getResources().getDimensionPixelSize(R.dimen.buzzer_height);
                    if (mMidweekLayout) {
                        button_width = mView.getResources().getDimensionPixelSize(R.dimen.buzzer_midweek_width);
                        button_height = mView.getResources().getDimensionPixelSize(R.dimen.buzzer_midweek_height);
                    }
                    String button_url = ParamStringUtils.createParamUrl(mBling.scalable_buzzer, button_width, button_height);
                    String cross_url = ParamStringUtils.createParamUrl(mBling.scalable_pressed, button_width, button_height);

                    animateDownloadingPopup(true);


                    //preload the audio
                    DJ.getDJ().preLoadCustomSound(mBling.buzzer_sound, new DJ.DownloadSFXCallback() {
                        @Override
                        public void onDownloadComplete() {
                            mNumBuzzerAssetsLoaded++;
                            checkBuzzerAssetsLoaded();
                        }
                    });

                    // An unchanged URL is counted as loaded at once instead of fetched.
                    if (!mCurrentBuzzerUrl.equalsIgnoreCase(button_url)) {
                        mCurrentBuzzerUrl = button_url;
                        Picasso.with(getActivity()).load(mCurrentBuzzerUrl).into(mBuzzerButton, new Callback() {
                            @Override
                            public void onSuccess() {
                                mNumBuzzerAssetsLoaded++;
                                checkBuzzerAssetsLoaded();
                            }

                            @Override
                            public void onError() {
                                mNumBuzzerAssetsLoaded++;
                                checkBuzzerAssetsLoaded();
                            }
                        });
                    } else {
                        mNumBuzzerAssetsLoaded++;
                    }

                    if (!mCurrentCrossUrl.equalsIgnoreCase(cross_url)) {
                        mCurrentCrossUrl = cross_url;
                        Picasso.with(getActivity()).load(mCurrentCrossUrl).into(mBuzzerCross, new Callback() {
                            @Override
                            public void onSuccess() {
                                mNumBuzzerAssetsLoaded++;
                                checkBuzzerAssetsLoaded();
                            }

                            @Override
                            public void onError() {
                                mNumBuzzerAssetsLoaded++;
                                checkBuzzerAssetsLoaded();
                            }
                        });
                    } else {
                        mNumBuzzerAssetsLoaded++;
                    }


                    // Covers the case where the last increment above was a skipped fetch with no
                    // check after it. For example, a sound callback that completed immediately
                    // plus two unchanged URLs makes 3.
                    if (mNumBuzzerAssetsLoaded >= BLING_ASSETS_COUNT) {
                        checkBuzzerAssetsLoaded();
                    }
                }

            } else {
                // The classic skin uses bundled drawables. Clearing the URLs makes a later switch
                // to a scalable skin fetch its images.
                mBuzzerButton.setImageResource(R.drawable.buzzer_red_up);
                mBuzzerCross.setImageResource(R.drawable.buzzer_red_down);
                animateDownloadingPopup(false);
                mCurrentBuzzerUrl = "";
                mCurrentCrossUrl = "";
            }
        }
    }

    private void animateDownloadingPopup( final boolean toVisible )
    {
        // Nothing happens without the overlay view or when the overlay is already in the requested
        // state.
        if( mLayoutDownloading != null )
        {
            if( toVisible == mIsDownloading ) {
                // same thing, do nothing
            }
            else {
                mIsDownloading = toVisible;

                animateDownloadSpinner( mIsDownloading );

                // A fade still running is reversed rather than replaced, so the overlay turns back
                // from its current alpha.
                if( mLayoutDownloadingAnimation != null && mLayoutDownloadingAnimation.isRunning() ) {
                    mLayoutDownloadingAnimation.reverse();
                } else {
                    // Fade-in makes the overlay visible at the start; fade-out hides it only at
                    // the end, so it stays drawn while fading.
                    mLayoutDownloadingAnimation = ObjectAnimator.ofFloat( mLayoutDownloading, "alpha", toVisible ? 1.0f : 0.0f );
                    mLayoutDownloadingAnimation.addListener( new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation)
                        {
                            if( toVisible ) {
                                mLayoutDownloading.setVisibility(FrameLayout.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            if( !toVisible ) {
                                mLayoutDownloading.setVisibility( FrameLayout.INVISIBLE );
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
                    mLayoutDownloadingAnimation.start();
                }
            }
        }
    }

    private void animateDownloadSpinner( final boolean isDownloading )
    {

        // The spinner animation is created once and reused: one linear turn about its centre every
        // 2000 ms, repeating without end.
        if( isDownloading ) {
            if( mLayoutDownloadingSpinAnimation == null ) {
                mLayoutDownloadingSpinAnimation = new RotateAnimation( 0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                int aniWidth = 80;
                mLayoutDownloadingSpinAnimation.initialize( aniWidth, aniWidth, aniWidth, aniWidth );
                mLayoutDownloadingSpinAnimation.setDuration( 2000 );
                mLayoutDownloadingSpinAnimation.setInterpolator( new LinearInterpolator() );
                mLayoutDownloadingSpinAnimation.setRepeatCount( Animation.INFINITE );
            }
            mLayoutDownloadingSpinner.startAnimation(mLayoutDownloadingSpinAnimation);
        } else {
            mLayoutDownloadingSpinner.clearAnimation();
        }
    }

    private void checkBuzzerAssetsLoaded()
    {
        // Resetting the count to zero means any late callbacks start a fresh tally instead of
        // passing three again.
        if( mNumBuzzerAssetsLoaded >= BLING_ASSETS_COUNT )
        {
            mNumBuzzerAssetsLoaded = 0;

            if (mBuzzerButton != null) {
                mBuzzerButton.setVisibility(View.VISIBLE);
            }
            animateDownloadingPopup( false );
            logBuzzerEvent(AppAnalytics.BuzzerEvent.BLING_LOADED, mBling);
        }
    }

    /**
     * A zero-to-zero alpha animation of 2000 ms serves only as a timer. During it the pressed
     * image replaces the buzzer and mBuzzerDown blocks further presses.
     */
    private void animateBuzzer( final boolean addWobble )
    {
        mBuzzerDown = true;
        mBuzzerCross.setVisibility(View.VISIBLE);
        mBuzzerButton.setVisibility(View.INVISIBLE);
        AlphaAnimation animation = new AlphaAnimation(0.0f, 0.0f);
        animation.setDuration(2000);
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation arg0) {}

            @Override
            public void onAnimationRepeat(Animation arg0) {}

            @Override
            public void onAnimationEnd(Animation arg0) {
                mBuzzerCross.setVisibility(View.INVISIBLE);
                mBuzzerButton.setVisibility(View.VISIBLE);
                mBuzzerDown = false;

                if (addWobble) {
                    animateWobble();
                }
            }
        });
        mBuzzerButton.startAnimation(animation);
    }

    private void animateWobble()
    {
        // Swings the buzzer up to 30 degrees about its centre over 1000 ms, with
        // DampedCycleInterpolator(3f) shaping the motion.
        RotateAnimation animation = new RotateAnimation(0, 30, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        animation.initialize(mBuzzerButton.getWidth(), mBuzzerButton.getHeight(), mBuzzerButton.getWidth(), mBuzzerButton.getHeight());
        animation.setDuration(1000);
        animation.setInterpolator( new DampedCycleInterpolator(3f) );

        mBuzzerButton.startAnimation(animation);
    }

    /**
     * Reapplies the last event. Since it matches mLastEvent, the new-poll branch is skipped and
     * only the title, counters and learn-more link refresh; a null event shows the offline state.
     */
    public void refreshFromServerData()
    {
        this.safeServerUpdate( this.mLastEvent );
    }

    @Override
    public void reloadBling() {
        loadSelectedBlingImages();
    }

    @Override
    public void onDestroyView() {
        // Clears per-view state so that after the next attach the next event counts as a new poll
        // and the images are fetched again.
        mLastEvent = null;
        mNumBuzzerAssetsLoaded = 0;
        mCurrentBuzzerUrl = "";
        mCurrentCrossUrl = "";
        mIsForcedBuzzer = false;
        mIsForcedButtonOverridden = false;
    }

    private void userExplodedBuzzer() {
        // The alert is posted to the current activity's UI thread; with no current activity, no
        // alert is shown.
        final Activity curAct = AppUtils.getCurrentActivity();
        if (curAct != null) {
            final GameBuzzerController controller = this;
            curAct.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BuzzerExplodedAlert explodedBuzzerAlert = new BuzzerExplodedAlert(curAct, -1, controller);
                    explodedBuzzerAlert.show();
                }
            });
        }
    }


    @Override
    public void onButtonClosePressed() {

    }

    @Override
    public void onButtonSharePressed() {
        String share_text;

        // The share text names the skin when it has a name; otherwise the generic exploded message
        // is used.
        if( mBling != null && !TextUtils.isEmpty(mBling.name) ) {
            share_text = String.format( StringsConfig.getInstance().getJson().playalongBuzzerShareBlingedBuzzerExploded, mBling.name );
        } else {
            share_text = StringsConfig.getInstance().getJson().playalongBuzzerShareBuzzerExploded;
        }

        ShareHelper.share( "", share_text, AppUtils.getCurrentActivity() );
    }

    @Override
    public void userPressedHelp() {

    }

    @Override
    public void userPressedRestartGame() {

    }

    @Override
    public void BuzzerExplosionEnd() {
        // Ends an explosion: restores the buzzer hidden at the explosion and removes the explosion
        // view from layout.
        if( mBuzzerButton != null )
        {
            mBuzzerButton.setVisibility(View.VISIBLE);
        }


        if (mBuzzerExplosion != null) {
            mBuzzerExplosion.setVisibility(View.GONE);
        }
    }

    @Override
    public int getFriendCircleColorForChoice(String choice)
    {
		// Both buzzer choices colour a friend's avatar circle red; any other choice is left to the
		// superclass. The choice must not be null.
		if( choice.equalsIgnoreCase( CHOICE_BUZZER )) {
			return R.color.game_red;
		} else if( choice.equalsIgnoreCase( CHOICE_EXPLODED )) {
			return R.color.game_red;
		}
		
        return super.getFriendCircleColorForChoice( choice );
    }

}
