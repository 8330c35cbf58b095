/*
 * Custom FrameLayout for one voting-history entry that, once inflated from XML, finds its child
 * text view so callers can set the line of text it shows.
 */
package com.drarivex.inappvoting.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivex.inappvoting.R;

/**
 * Ui element for showing the history of voting.
 */
public class VoteHistoryItem extends FrameLayout {

    private TextView mTextMessage;

    public VoteHistoryItem(Context context) {
        this(context, null);
    }

    public VoteHistoryItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoteHistoryItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor preview the lookup is skipped, so mTextMessage stays null there.
        if (!isInEditMode()) {
            mTextMessage = (TextView) findViewById(R.id.text_item);
        }
    }

    /**
     * Only usable after inflation has finished outside edit mode; before that mTextMessage is null
     * and setText throws a NullPointerException.
     */
    public void setMessage(String message) {
        mTextMessage.setText(message);
    }
}
