/*
 * Shows a dialog with no title and a transparent window background for an in-app vote purchase,
 * filled with configured strings, the contestant name and the vote count. The state given at
 * construction sets the look. STARTED shows the loading tick; COMPLETED shows the green tick and
 * the confirmation texts and stops the spinner; FAILED dismisses this dialog and opens
 * CustomVoteAlertIabError instead. After the switch a Timer is started that, once the duration has
 * passed, posts a dismiss to a Handler created with the dialog, so the dismiss runs on that thread
 * and not on the Timer's thread.
 */
package com.drarivex.contentbase.ui.utils;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.inappvoting.engine.iab.IabController;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.types.StringsConfigJson;

import java.util.Timer;
import java.util.TimerTask;

public class CustomVoteAlertIab extends Dialog implements View.OnClickListener {

    private IabController.VotePurchaseProgress mState;
    private Context             mContext;
    private TextView            mTitle;
    private TextView            mSubHeading;
    private TextView            mTimes;
    private View                mLoadingImage;
    private View                mCompleteImage;
    private ImageView           loadingSpinner;
    private String              mContestantName;
    private int                 mVoteNumber;
    /**
     * Milliseconds until the dialog closes itself; the constructor always replaces the 5000
     * default.
     */
    private int                 mDurationMS = 5000;
    private Timer               mVoteAlertTimer;
    private TimerTask           mVoteAlertTimerTask;
    /**
     * Bound to the looper of the thread that constructs the dialog; the Timer task and the FAILED
     * case post the tick here.
     */
    private final Handler       mVoteAlertHandler = new Handler();
    private final Runnable      mVoteAlertTimerTick = new Runnable() {
        @Override
        public void run() {
            dismissDialog();
        }
    };


    public CustomVoteAlertIab(Context pContext, int duration, String contestantName, int mVoteNumber, IabController.VotePurchaseProgress state) {
        super(pContext);
        this.mContext = pContext;
        this.mDurationMS = duration;
        this.mVoteNumber = mVoteNumber;
        this.mContestantName = contestantName;
        this.mState = state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frag_vote_iab_popups);

        StringsConfigJson json = StringsConfig.getInstance().getJson();

        mTitle = (TextView) findViewById(R.id.popup_title);
        mSubHeading = (TextView) findViewById(R.id.popup_subhead);
        mTimes = (TextView) findViewById(R.id.vote_times);

        mTitle.setText(json.votingNowVotingTitle);
        mSubHeading.setText(json.votingNowVotingFor);
        mTimes.setText(json.votingNowVotingTimes);

        mLoadingImage = findViewById(R.id.loading_tick_bg);
        mCompleteImage = findViewById(R.id.green_tick_bg);

        TextView contestantNameText = (TextView) findViewById(R.id.contestant_name);
        contestantNameText.setText(mContestantName);

        TextView voteNumberText = (TextView) findViewById(R.id.vote_number);
        voteNumberText.setText(String.valueOf(mVoteNumber));

        loadingSpinner = (ImageView) findViewById(R.id.loading_spinner);
        // Turns the spinner once in 3 seconds at constant speed; onAnimationEnd resets the
        // rotation to 0 and starts another turn, so the spin continues until it is cancelled.
        loadingSpinner.animate().rotation(360).setDuration(3000).setInterpolator(new LinearInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingSpinner.setRotation(0);
                        loadingSpinner.animate().rotation(360).setDuration(3000).setInterpolator(new LinearInterpolator()).start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).start();

        switch (mState) {
            case STARTED:
                mLoadingImage.setVisibility(View.VISIBLE);
                mCompleteImage.setVisibility(View.GONE);
                break;
            case FAILED:
                // vote failed: close this dialog and show the error dialog
                CustomVoteAlertIabError customVoteAlertError = new CustomVoteAlertIabError(mContext, StringsConfig.getInstance().getJson().votingErrorsUnknownErrorMessage);
                // Posting the tick rather than calling it directly runs the dismiss on a later
                // message, after onCreate has returned.
                mVoteAlertHandler.post(mVoteAlertTimerTick);
                customVoteAlertError.show();
                break;
            case COMPLETED:
                mLoadingImage.setVisibility(View.GONE);
                mCompleteImage.setVisibility(View.VISIBLE);
                loadingSpinner.animate().cancel();
                loadingSpinner.setVisibility(View.GONE);

                mTitle.setText(json.votingVoteConfirmedTitle);
                mSubHeading.setText(json.votingVoteConfirmedMessage);
                mTimes.setText(json.votingVoteCOnfirmedTimes);
                break;
        }
        // This also runs for FAILED: the tick posted above runs later, and its stopVoteAlertTimer
        // cancels the timer started here before it fires, unless the duration is shorter than that
        // delay.
        startVoteAlertTimer(mDurationMS);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_vote_alert) {
            dismissDialog();
        }
        dismissDialog();
    }

    /**
     * The timer is stopped first so no later tick fires; any exception thrown by dismiss is
     * ignored.
     */
    private void dismissDialog() {
        stopVoteAlertTimer();
        try {
            this.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Cancels both the Timer and its task and clears them so startVoteAlertTimer can create new
     * ones; it does nothing when nothing is scheduled.
     */
    public synchronized void stopVoteAlertTimer() {
        if ( mVoteAlertTimer != null ) {
            mVoteAlertTimer.cancel();
            mVoteAlertTimer = null;
        }
        if ( mVoteAlertTimerTask != null ) {
            mVoteAlertTimerTask.cancel();
            mVoteAlertTimerTask = null;
        }
    }

    /**
     * Restarts rather than adding a second timer: any running one is cancelled, then a one-shot
     * task fires after duration_ms on the Timer's thread and posts the dismiss tick to the
     * handler.
     */
    public synchronized void startVoteAlertTimer( int duration_ms ) {
        stopVoteAlertTimer();
        if ( mVoteAlertTimer == null ) {
            mVoteAlertTimer = new Timer();
            mVoteAlertTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mVoteAlertHandler.post(mVoteAlertTimerTick);
                }
            };
            mVoteAlertTimer.schedule(mVoteAlertTimerTask, duration_ms);
        }
    }

}
