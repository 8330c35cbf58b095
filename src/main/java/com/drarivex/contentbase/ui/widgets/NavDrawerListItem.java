/*
 * A navigation drawer row that finds its label TextView once inflation finishes. It recolours the
 * label from one of two colour resources whenever its selected flag changes. It also stores a list
 * position, which stays -1 until it is set.
 */
package com.drarivex.contentbase.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;

public class NavDrawerListItem extends RelativeLayout {
    private TextView mDrawerLabel;

    /**
     * These fields hold colour resource ids, not colour values, and getResources().getColor turns
     * them into colours each time the selection changes.
     */
    private final int mSelectedColor = R.color.navitem_selected;
    private final int mUnSelectedColor = R.color.navitem_unselected;
    private boolean mDrawerSelected = false;
    private int mPosition = -1;

    public NavDrawerListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the lookup is skipped and mDrawerLabel stays null, which setLabel
        // tolerates.
        if (!isInEditMode()) {
            mDrawerLabel = (TextView) findViewById(R.id.txt_drawer_label);
        }
    }

    public void setItemSelected(boolean selected) {
        mDrawerSelected = selected;
        if (mDrawerSelected) {
            mDrawerLabel.setTextColor(getResources().getColor(mSelectedColor));
        } else {
            mDrawerLabel.setTextColor(getResources().getColor(mUnSelectedColor));
        }
    }

    /**
     * Reports the flag kept by setItemSelected rather than the View's own selected state.
     */
    @Override
    public boolean isSelected() {
        return mDrawerSelected;
    }

    public void setLabel(String label) {
        if (mDrawerLabel != null)
            mDrawerLabel.setText(label);
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int pos) {
        mPosition = pos;
    }

}
