/*
 * A follow toggle that can be built in code or from XML. It shows one of three children: a follow
 * label, a followed label or a progress spinner. setBusy shows only the spinner and marks the
 * button busy, and setFollowing clears the busy flag and shows the matching label. The label texts
 * come from the configured strings, and once the children are bound the button starts as not
 * following.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.StringsConfig;

public class FollowButton extends RelativeLayout {

    private TextView mFollow = null;
    private TextView mFollowed = null;
    private ProgressBar mProgress = null;
    /**
     * True from setBusy until the next setFollowing call. isBusy reports this flag.
     */
    private boolean mBusy = false;

    public FollowButton(Context context) {
        this(context, null, 0);

    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating into this view does not run onFinishInflate, which binds the child fields, so
        // it is run here when the button is created in code rather than inflated from XML.
        inflater.inflate(R.layout.cv_follow_btn, this, true);
        // A non-null attrs is taken to mean XML inflation. In that case the framework calls
        // onFinishInflate itself, so calling it here too would bind the fields twice.
        if (attrs == null) {
            onFinishInflate();
        }
    }

    public void setBusy() {
        mBusy=true;
        // Needs the children bound by onFinishInflate, because these fields are null until then.
        mProgress.setVisibility(VISIBLE);
        mFollow.setVisibility(INVISIBLE);
        mFollowed.setVisibility(INVISIBLE);
    }

    public boolean isBusy() {
        return mBusy;
    }


    public void setFollowing(boolean following) {
        mBusy = false;
        mProgress.setVisibility(INVISIBLE);
        if (following) {
            mFollow.setVisibility(INVISIBLE);
            mFollowed.setVisibility(VISIBLE);
        } else {
            mFollow.setVisibility(VISIBLE);
            mFollowed.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            mFollow = (TextView) findViewById(R.id.twitter_follow);
            mFollowed = (TextView) findViewById(R.id.twitter_followed);
            mProgress = (ProgressBar) findViewById(R.id.follow_btn_progress);

            StringsConfig.setTextViewText(mFollow, StringsConfig.getInstance().getJson().socialFollow);
            StringsConfig.setTextViewText(mFollowed, StringsConfig.getInstance().getJson().socialFollowed);

            // Leaves the button in the not-busy, not-following state.
            setFollowing(false);
        }
    }

}
