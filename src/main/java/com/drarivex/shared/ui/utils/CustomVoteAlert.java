/*
 * Shows a vote dialog whose layout depends on its VoteDialogType: confirm, success, or fail for
 * any other value. The constructor only stores the texts, duration and listener. onCreate inflates
 * the layout, fills the texts, wires whichever of the confirm, cancel and retry buttons the layout
 * contains, and starts an auto-dismiss timer when the duration is positive. The buttons, body taps
 * and the timer all close the dialog through dismissDialog, which cancels the timer before
 * dismissing. The listener is dropped once the dialog leaves its window.
 */
package com.drarivex.shared.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.StringsConfig;

import java.util.Timer;
import java.util.TimerTask;

public class CustomVoteAlert extends Dialog implements View.OnClickListener
{
    /**
     * Bound to the Looper of the thread that constructs the dialog, so the timer tick posted here
     * dismisses on that thread rather than on the Timer's own thread.
     */
    private final Handler 		   mVoteAlertHandler   	= new Handler();
    private Timer    				mVoteAlertTimer 	= null;
    private TimerTask 				mVoteAlertTimerTask = null;
    private final Runnable 		   mVoteAlertTimerTick  = new Runnable()
    {
        @Override
        public void run()
        {
            dismissDialog();
        }
    };

    private String 					mHeading 			 	= "";
    private String 					mSubtitle 		 		= "";
    private String 					mFooter 		 		= "";
    /**
     * Always replaced by the constructor argument; zero or a negative value turns the auto-dismiss
     * timer off.
     */
    private int 					mDurationMS 		 	= (5*1000); // Default
    private VoteDialogType 		mVoteDialogType 	 	= VoteDialogType.VoteDialogSuccess;
    private RelativeLayout 		mButtonConfirm 		 	= null;
    private RelativeLayout 		mButtonCancel 		 	= null;
    private RelativeLayout 		mButtonRetry 		 	= null;
    private CustomVoteAlertListener mListener           = null;

	private final Context 			mContext;

	public enum VoteDialogType
	{
		VoteDialogConfirm,
		VoteDialogSuccess,
		VoteDialogFail
	}

	public interface CustomVoteAlertListener
	{
		void onButtonConfirmPressed();
		void onButtonCancelPressed();
		void onButtonRetryPressed();
	}

    /**
     * Creates a new Vote Alert Dialog.
     * @param pContext
     */
    public CustomVoteAlert(final Context pContext, String pHeading, String pSubtitle, String pFooter, int pDurationMS, VoteDialogType pVoteDialogType, CustomVoteAlertListener pListener)
    {
		super(pContext);
		mContext                      = pContext;

        mHeading                      = pHeading;
        mSubtitle                     = pSubtitle;
        mFooter                       = pFooter;
        mDurationMS                   = pDurationMS;
        mVoteDialogType               = pVoteDialogType;
        mListener                     = pListener;
    }


	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		switch (mVoteDialogType)
		{
			case VoteDialogConfirm:
			{
				setContentView(R.layout.frag_vote_alert_popup_confirm);
			}
			break;

			case VoteDialogSuccess:
			{
				setContentView(R.layout.frag_vote_alert_popup_success);

				// The success and fail layouts dismiss on a tap anywhere on their container; the
				// confirm layout gets no such listener, so a tap on its body does nothing.
				RelativeLayout container = (RelativeLayout) findViewById(R.id.layout_vote_alert);
				container.setOnClickListener(this);
			}
			break;

			default:
			{
				setContentView(R.layout.frag_vote_alert_popup_fail);

				RelativeLayout container = (RelativeLayout) findViewById(R.id.layout_vote_alert);
				container.setOnClickListener(this);
			}
			break;
		}

		// Heading Text etc..
		TextView heading 					= (TextView) findViewById(R.id.text_heading);
		TextView subtitle 					= (TextView) findViewById(R.id.text_subtitle);
		TextView footer 					= (TextView) findViewById(R.id.text_footer);

		StringsConfig.setTextViewText(this, R.id.text_button_confirm, StringsConfig.getInstance().getJson().votingConfirmYes);
		StringsConfig.setTextViewText(this, R.id.text_button_cancel, StringsConfig.getInstance().getJson().votingConfirmCancel);
		StringsConfig.setTextViewText(this, R.id.text_button_retry, StringsConfig.getInstance().getJson().stringOK);

		// Confirm Button
		mButtonConfirm = (RelativeLayout)findViewById(R.id.button_confirm);
		// Each button is optional: when the inflated layout lacks its id, findViewById returns
		// null and no listener is attached.
		if (mButtonConfirm != null)
		{
			mButtonConfirm.setOnClickListener(new View.OnClickListener()
			{


				@Override
				public void onClick(View v)
				{
					// The listener runs before dismissDialog, so the dialog is still showing
					// during the callback.
					if (mListener != null)
						mListener.onButtonConfirmPressed();

		            dismissDialog();
				}});
		}

		// Cancel Button
		mButtonCancel = (RelativeLayout)findViewById(R.id.button_cancel);
		if (mButtonCancel != null)
		{
			mButtonCancel.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if(mListener != null)
						mListener.onButtonCancelPressed();

		            dismissDialog();
				}});
		}

		// Retry Button
		mButtonRetry = (RelativeLayout)findViewById(R.id.button_retry);
		if (mButtonRetry != null)
		{
			mButtonRetry.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					if (mListener != null)
						mListener.onButtonRetryPressed();

					dismissDialog();
				}
			});
		}

        // Set the Text
        if (heading != null)
        heading.setText(mHeading);

        if (subtitle != null)
        subtitle.setText(mSubtitle);

        if (footer != null)
		footer.setText(mFooter);

        if (mDurationMS > 0)
        	startVoteAlertTimer(mDurationMS);
	}

    @Override
    public void onDetachedFromWindow()
    {
        // Drops the reference to the caller's listener once the dialog window is detached, so the
        // dialog no longer holds it.
        mListener = null;
        super.onDetachedFromWindow();
    }

	@Override
	public void onClick(View view)
	{
        dismissDialog();
	}

    private void dismissDialog()
    {
        stopVoteAlertTimer();
        // Exceptions from dismiss are swallowed; the timer has already been stopped either way.
        try
        {
            this.dismiss();
        }catch(Exception e){
        }
    }


    /**
     * Vote Alert Timer methods
     */
    //-------------------------------

    synchronized void stopVoteAlertTimer()
    {
		// Cancels and clears both the Timer and its task; a tick the task has already posted to
		// the handler is not removed by this.
		if(mVoteAlertTimer != null)
    	{
    		mVoteAlertTimer.cancel();
    		mVoteAlertTimer = null;
    	}

		if(mVoteAlertTimerTask != null)
		{
			mVoteAlertTimerTask.cancel();
			mVoteAlertTimerTask = null;
		}
	}

    synchronized void startVoteAlertTimer(int duration_ms)
    {
    	// Stopping first guarantees at most one pending timer, so the null check that follows
    	// always passes.
    	stopVoteAlertTimer();
    	if(mVoteAlertTimer == null)
    	{
        	mVoteAlertTimer = new Timer();

        	mVoteAlertTimerTask = new TimerTask()
    		{
    			public void run()
    			{
                    // TimerTask.run executes on the Timer thread, so the dismissal is handed to
                    // the handler instead of touching the dialog here.
                    mVoteAlertHandler.post(mVoteAlertTimerTick);	// Timer completed successfully
    			}
    		};
    		// One-shot schedule: the task fires once, for example 5000 ms after this call, and
    		// does not repeat.
    		mVoteAlertTimer.schedule(mVoteAlertTimerTask, duration_ms);
    	}
	}
}
