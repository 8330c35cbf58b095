package com.drarivex.shared.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView that reports taps that hit no row, for example below the last one.
 */
public class DismissableListView extends ListView {

    /**
     * Told about a tap on the list that hit no row.
     */
    public interface OnNoItemClickListener {
        void onNoItemClicked();
    }

    private OnNoItemClickListener mOnNoItemClickListener;

    private float mDownX;
    private float mDownY;
    /**
     * True while the current touch started outside every row and has not moved further than a tap
     * may.
     */
    private boolean mNoItemTap;

    public DismissableListView(Context context) {
        super(context);
    }

    public DismissableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DismissableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnNoItemClickListener(OnNoItemClickListener listener) {
        mOnNoItemClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mNoItemTap = pointToPosition((int) mDownX, (int) mDownY) == INVALID_POSITION;
                break;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.abs(ev.getX() - mDownX) > slop || Math.abs(ev.getY() - mDownY) > slop) {
                    // A drag is a scroll, not a tap.
                    mNoItemTap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mNoItemTap && pointToPosition((int) ev.getX(), (int) ev.getY()) == INVALID_POSITION
                        && mOnNoItemClickListener != null) {
                    mOnNoItemClickListener.onNoItemClicked();
                }
                mNoItemTap = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mNoItemTap = false;
                break;
        }
        return handled;
    }
}
