/*
 * Shows the result of a two-choice poll: the question, a photo sized to the layout, the winning
 * choice with its percentage, a red or green background and a one-time sound. safeServerUpdate
 * does the rendering on each server update, and attachView's layout listener calls it again once
 * the photo size is known so the image can be requested at that size. State in fields decides what
 * is redone: the photo and sound reset only when the poll or its state changes. The user's earlier
 * pick is read from and written back to a long preference keyed by poll id, and the parent
 * controller is asked to mark it.
 */
package com.drarivex.game.playalong.decision_time;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.engine.types.EventPollJson;
import com.drarivex.game.shared.engine.utils.DJ;
import com.drarivex.game.shared.playalong.GameSubViewBase;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.SharedConfig;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.SharedConfigJson;
import com.drarivex.shared.ui.views.TextViewCustomFont;

public class GameDecisionTimeReveal extends GameSubViewBase
{
    /**
     * View references are bound in attachView; onDestroyView clears most of them, so an update
     * must not arrive between destroy and the next attach.
     */
    private TextView mPollQuestion;
    private ImageView mPhoto;
    private ImageView mDefaultPhoto;
    private TextViewCustomFont mLabelPercent;
    private TextViewCustomFont mLabelYesNo;
    private ImageView mBGRed;
    private ImageView mBGGreen;

    private int mPhotoHeight = 0;
    private int mPhotoWidth = 0;
    /**
     * Set on the first layout pass; until then the photo size is 0 and the image request is
     * deferred.
     */
    private boolean mGlobalLayout = false;
    /**
     * Limits the image request to once per poll or state; reset by the check at the top of
     * safeServerUpdate.
     */
    private boolean mPhotoLoaded = false;

    /**
     * The most recent update, kept so the layout listener can replay it once the photo size is
     * known.
     */
    private EventJson mServerData = null;
    /**
     * Id of the choice this user picked for the current poll, or -1 for none.
     */
    private long mUserChoiceId = -1;

    /**
     * Makes the decision sound play once per poll or state rather than on every update.
     */
    private boolean msg_shown = false;

    @Override
    public void safeServerUpdate(EventJson result)
    {
        // A new poll starts when there is no earlier data, the state string changed, or the first
        // poll's id changed; only then are the photo, the sound flag and the stored choice reset.
        if(mServerData == null || !mServerData.state.equals(result.state) || (mServerData != null && result.getPollID(0) != mServerData.getPollID(0)))
        {
            mPhotoLoaded = false;
            mDefaultPhoto.setVisibility(View.VISIBLE);
            msg_shown = false;

            EventJson.EventResult poll = result.getResultPoll(0);
            // The stored pick is read back under a key built from the poll id, with -1 when none
            // was saved.
            mUserChoiceId = GameUtils.getLongPref("decisiontime_pollid_" + poll.id + "_choiceid", -1L);
        }
        SharedConfigJson config = SharedConfig.getInstance().getSharedConfigJson();

        mServerData = result;
        EventPollJson.EventChoiceSet[] choices = result.getResultChoices(0);

        // A stored pick whose id no longer matches any result choice is cleared in memory and in
        // preferences, so no avatar border is set for it.
        if (mUserChoiceId >= 0 && !userChoiceExists(result))
        {
            mUserChoiceId = -1;
            GameUtils.saveLongPref("decisiontime_pollid_" + result.data.results[0].id + "_choiceid", mUserChoiceId);
        }

        /*
        *   Update the poll question text.
        */
        mPollQuestion.setText(result.data.results[0].question);

        /*
        *   Update the photo (check if it's defined and add the server base url)
        */
        if(mGlobalLayout && !mPhotoLoaded)
        {
            // A null or empty image keeps the default placeholder and hides the photo view.
            if (result.data.results[0].data.image != null && !result.data.results[0].data.image.isEmpty())
            {
                String url = result.data.results[0].data.image;

                // Relative image paths get the server access point prepended before the size
                // parameters are added.
                if(!GameUtils.checkUrlContainsHost(url))
                {
                    url = config.serverAccesspoint + url;
                }

                url = ParamStringUtils.createParamUrl(url,mPhotoWidth,mPhotoHeight);

                Picasso.with(getParent().getActivity())
                       .load(url)
                       .into(mPhoto);

                mPhoto.setVisibility(View.VISIBLE);
                mDefaultPhoto.setVisibility(View.INVISIBLE);
            }
            else
            {
                mDefaultPhoto.setVisibility(View.VISIBLE);
                mPhoto.setVisibility(View.GONE);
            }
            mPhotoLoaded = true;
        }

        /*
        *   Show the reveal (take the highest vote and show it).
        */
        int total_votes = 0;
        // The vote total is the fallback base when a choice has no usable server percentage.
        for(EventPollJson.EventChoiceSet choice : choices)
        {
            total_votes += choice.result;
        }

        mBGRed.setVisibility(View.GONE);
        mBGGreen.setVisibility(View.GONE);

        String decision_time_pct = "50%";
        String decision_time_result = "?";
        if(choices != null)
        {
            // First choice's text is the default label if no choice gets a majority.
            decision_time_result = choices[0].choice;
        }
        boolean info_set = false;
        double red_pct = 0;
        double green_pct = 0;
        int index = 0;
        // Example with no server percentages and results 30 and 70: total 100, index 0 gives 0.3
        // so green_pct 0.3; index 1 gives 0.7, red_pct becomes 0.7, it is over 0.5 so the red
        // background and the "no" text are shown and the sound below is DECISION_NO.
        for(EventPollJson.EventChoiceSet choice : choices)
        {
            double percent = 0;
            // A server percentage of 0 or more is taken as a whole number out of 100, so 64
            // becomes 0.64; a null or negative value falls back to the vote share.
            if(choice.percentage != null && choice.percentage.intValue() >= 0)
            {
                percent = choice.percentage.intValue() / 100.0F;
            }
            else if(total_votes > 0)
            {
                percent = ((double)choice.result) / total_votes;
            }

            if(index == 0)
            {
                green_pct = percent;
            }
            else
            {
                // Red is the complement of the first choice's share, not the later choice's own
                // share.
                red_pct = 1.0 - green_pct;
            }

            // Only a strict majority wins, so an exact 50/50 split leaves info_set false and falls
            // to the tie branch below.
            if(percent > 0.5)
            {
                if(index == 0)
                {
                    mBGRed.setVisibility(View.GONE);
                    mBGGreen.setVisibility(View.VISIBLE);
                }
                else
                {
                    mBGRed.setVisibility(View.VISIBLE);
                    mBGGreen.setVisibility(View.GONE);
                }

                // With this resource flag on, the server's choice text is shown; otherwise the
                // configured yes or no string is picked by position, index 0 being yes.
                if(getParent().getActivity().getResources().getBoolean(R.bool.obay_playalong_server_choice_text))
                {
                    decision_time_result = choice.choice.toUpperCase();
                }
                else
                {
                    if (index == 0)
                    {
                        decision_time_result = StringsConfig.getInstance().getJson().gameDecisiontimeYes.toUpperCase();
                    } else
                    {
                        decision_time_result = StringsConfig.getInstance().getJson().gameDecisiontimeNo.toUpperCase();
                    }
                }
                decision_time_pct = GameUtils.percentAsInt(percent) + "%";
                mLabelPercent.setText(decision_time_pct);
                mLabelYesNo.setText(String.format(StringsConfig.getInstance().getJson().gameDecisiontimeRevealSaid, decision_time_result));
                info_set = true;
            }

            index += 1;
        }

        // Tie or no votes: green background with "50%". With the flag on, the bare first-choice
        // text is shown unformatted; otherwise the yes string inside the reveal phrase.
        if(!info_set)
        {
            mBGRed.setVisibility(View.GONE);
            mBGGreen.setVisibility(View.VISIBLE);
            mLabelPercent.setText(decision_time_pct);

            if(getParent().getActivity().getResources().getBoolean(R.bool.obay_playalong_server_choice_text))
            {
                decision_time_result = decision_time_result.toUpperCase();
            }
            else
            {
                decision_time_result = StringsConfig.getInstance().getJson().gameDecisiontimeYes.toUpperCase();
                decision_time_result = String.format(StringsConfig.getInstance().getJson().gameDecisiontimeRevealSaid, decision_time_result);
            }
            mLabelYesNo.setText(decision_time_result);
            red_pct = 0.0;
            // Setting green above red here makes a tie play DECISION_YES.
            green_pct = 0.5;
        }

        highlightUserChoice(result);

        if (!msg_shown)
        {
            msg_shown = true;
            // Red only wins when strictly greater, so equal shares play the yes sound.
            if (red_pct > green_pct)
            {
                DJ.getDJ().playSoundFX(DJ.SFX.DECISION_NO);
            }
            else
            {
                DJ.getDJ().playSoundFX(DJ.SFX.DECISION_YES);
            }
        }
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.game_decision_time_reveal;
    }

    @Override
    public void attachView(View view)
    {
        mPollQuestion = (TextView)view.findViewById(R.id.poll_question_text);

        mPhoto = (ImageView)view.findViewById(R.id.img_photo);
        mPhoto.setVisibility(View.GONE);
        mDefaultPhoto = (ImageView)view.findViewById(R.id.image_default);

        mLabelPercent = (TextViewCustomFont)view.findViewById(R.id.reveal_decision_pct);
        mLabelYesNo = (TextViewCustomFont)view.findViewById(R.id.reveal_decision_yes_no);
        mBGRed = (ImageView)view.findViewById(R.id.xf_decision_red_feedback);
        mBGGreen = (ImageView)view.findViewById(R.id.xf_decision_green_feedback);

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                /*
                *   capture the photo size so the image can be requested at that size
                */
                if(!mGlobalLayout && mPhoto != null)
                {
                    // The placeholder's laid-out width sets the size; a width of 1000 gives a
                    // height of 560.
                    mPhotoWidth = mDefaultPhoto.getWidth();
                    // roughly a 16:9 aspect ratio
                    mPhotoHeight = (int)(mPhotoWidth * 0.56);
                    mPhoto.getLayoutParams().width = mPhotoWidth;
                    mPhoto.getLayoutParams().height = mPhotoHeight;
                    mPhoto.requestLayout();

                    mDefaultPhoto.getLayoutParams().height = mPhotoHeight;
                    mDefaultPhoto.requestLayout();
                    mGlobalLayout = true;
                    if(mServerData != null)
                    {
                        // Replays the last update so the photo, skipped while the size was
                        // unknown, is now requested.
                        safeServerUpdate(mServerData);
                    }
                }
            }
        });
    }

    @Override
    public void doAnimateViewIn()
    {
    }

    @Override
    public void onDestroyView()
    {
        mServerData = null;
        // Clearing both flags makes the next attached view measure again and reload the photo.
        mGlobalLayout = false;
        mPhotoLoaded = false;
        mPollQuestion = null;
        mPhoto = null;
        mLabelPercent = null;
        mLabelYesNo = null;
        mBGRed = null;
        mBGGreen = null;
    }

    /**
     * Scans the result choices for the stored id; -1 matches no choice.
     */
    private boolean userChoiceExists(EventJson result)
    {
        boolean exists = false;

        EventPollJson.EventChoiceSet[] choices = result.getResultChoices(0);
        for (EventPollJson.EventChoiceSet choice : choices)
        {
            if (choice.id == mUserChoiceId)
            {
                exists = true;
            }
        }

        return exists;
    }

    private void highlightUserChoice(EventJson result)
    {
        // Reads getChoices rather than the result choices and passes the matching choice's text to
        // the parent, which is cast to GameDecisionTimeController, so this view must be hosted by
        // one.
        EventPollJson.EventChoiceSet[] choices = result.getChoices(0);
        for (EventPollJson.EventChoiceSet choice : choices)
        {
            if (choice.id == mUserChoiceId)
            {
                ((GameDecisionTimeController) mParent).setUsersAvatarBorder(choice.choice);
            }
        }
    }
}
