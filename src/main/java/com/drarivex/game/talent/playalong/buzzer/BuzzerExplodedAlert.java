/*
 * Shows a dialog without a title that holds a message and close and share buttons, with their
 * texts taken from StringsConfig, and can dismiss itself after a set time. Each button notifies
 * the listener and then goes through dismissDialog, which cancels the auto-dismiss timer before
 * dismissing. When a positive duration is given, onCreate starts a one-shot Timer whose task posts
 * to a Handler, so the dismissal runs on the thread that created the dialog and not on the Timer
 * thread. The listener is dropped when the window detaches.
 */
package com.drarivex.game.talent.playalong.buzzer;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.drarivex.game.talent.R;
import com.drarivex.shared.engine.StringsConfig;

import java.util.Timer;
import java.util.TimerTask;

//
// =============================== BuzzerExplodedAlert ====================================
//
public class BuzzerExplodedAlert extends Dialog implements View.OnClickListener {

    /**
     * Callbacks for the two buttons; each one is called before the dialog is dismissed.
     */
    public interface BuzzerExplodedAlertListener {
        void onButtonClosePressed();

        void onButtonSharePressed();
    }

    // Set up handlers for vote timer task and result alert to close
    private final Handler mVoteAlertHandler = new Handler();
    /**
     * Delay before automatic dismissal, in milliseconds; zero or below leaves the dialog open
     * until a button is pressed.
     */
    private int mDurationMS = 5000;
    // Dialog Buttons
    private RelativeLayout mButtonShare = null;
    private RelativeLayout mButtonClose = null;
    private BuzzerExplodedAlertListener mListener = null;
    private final Context mContext;
    private Timer mVoteAlertTimer;
    private TimerTask mVoteAlertTimerTask;

    public BuzzerExplodedAlert(Context pContext, int pDurationMS, BuzzerExplodedAlertListener pListener) {
        super(pContext);
        mContext = pContext;
        mDurationMS = pDurationMS;
        mListener = pListener;
    }

    // ===========================================================================================
    // onCreate
    // ===========================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before setContentView, because Android rejects window feature requests
        // once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frag_buzzer_exploded_alert);

        StringsConfig.setTextViewText(this, R.id.text_message,
                StringsConfig.getInstance().getJson().playalongBuzzerExplodedDialogMessage);
        StringsConfig.setTextViewText(this, R.id.text_button_close,
                StringsConfig.getInstance().getJson().playalongBuzzerExplodedDialogCancel);
        StringsConfig.setTextViewText(this, R.id.text_button_share,
                StringsConfig.getInstance().getJson().playalongBuzzerExplodedDialogConfirm);

        mButtonClose = (RelativeLayout) findViewById(R.id.button_close);
        // The null checks keep a layout that lacks one of these buttons from crashing; that button
        // then simply gets no handler.
        if (mButtonClose != null)
            mButtonClose.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onButtonClosePressed();

                    dismissDialog();
                }
            });

        mButtonShare = (RelativeLayout) findViewById(R.id.button_share);

        // Set the share button to notify the listener
        if (mButtonShare != null)
            mButtonShare.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.onButtonSharePressed();

                    dismissDialog();
                }
            });

        if (mDurationMS > 0)
            startVoteAlertTimer(mDurationMS);

    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared before the superclass call, so a timer tick or click that arrives after detach
        // still dismisses but never reaches the listener.
        mListener = null;
        super.onDetachedFromWindow();
    }

    // ===========================================================================================
    // onClick
    // ===========================================================================================
    @Override
    public void onClick(View view) {
        dismissDialog();
    }

    // ===========================================================================================
    // dismissDialog
    // ===========================================================================================
    private void dismissDialog() {
        stopVoteAlertTimer();

        // Any exception thrown by dismiss is discarded, so both the timer path and the button
        // paths return normally.
        try {
            dismiss();
        } catch (Exception e) {

        }

    }

    // ===========================================================================================
    // Vote Alert Timer
    // ===========================================================================================
    synchronized void stopVoteAlertTimer() {
        // Cancels and nulls both the Timer and its task. A cancelled java.util.Timer cannot
        // schedule again, so the start method must build a new one.
        if (mVoteAlertTimer != null) {
            mVoteAlertTimer.cancel();
            mVoteAlertTimer = null;
        }
        if (mVoteAlertTimerTask != null) {
            mVoteAlertTimerTask.cancel();
            mVoteAlertTimerTask = null;
        }
    }

    synchronized void startVoteAlertTimer(int duration_ms) {
        stopVoteAlertTimer();

        // Always true after the stop above, so each call replaces any pending dismissal with a
        // fresh timer.
        if (mVoteAlertTimer == null) {
            mVoteAlertTimer = new Timer();

            mVoteAlertTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // This runs on the Timer's background thread, so the dismissal is handed to
                    // the Handler, which belongs to the thread that constructed the dialog.
                    mVoteAlertHandler.post(mVoteAlertTimerTick);
                }
            };

            // One-shot: with no period given, the task fires once after duration_ms.
            mVoteAlertTimer.schedule(mVoteAlertTimerTask, duration_ms);
        }
    }

    // Used to dismiss the alert after the given duration
    private final Runnable mVoteAlertTimerTick = new Runnable() {
        public void run() {
            dismissDialog();
        }
    };
}
