/*
 * A transient message popup. newInstance inflates the layout, callers set the text and a success
 * or error icon, and popup then shows the view centred over a root view in a PopupWindow. A posted
 * runnable dismisses the window after a display time read from resources, and detaching the view
 * removes that runnable. Sizing comes from measuring the view with the screen dimensions as an
 * upper bound.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarivex.contentbase.R;

public class SocialUpdatePopUp extends FrameLayout {

    private TextView mText;
    /**
     * Dismisses whichever window mPopupWindow refers to when the runnable runs, not when it was
     * posted.
     */
    private final Runnable mPopupDismisser = new Runnable() {
        @Override
        public void run() {
            mPopupWindow.dismiss();
        }
    };
    private PopupWindow mPopupWindow = null;
    /**
     * The delay in milliseconds passed to postDelayed, read from an integer resource.
     */
    private final long mPopupDisplayTime;

    public SocialUpdatePopUp(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPopupDisplayTime = getResources().getInteger(R.integer.social_popup_display_time);
    }

    public SocialUpdatePopUp(Context context) {
        this(context, null, 0);
    }

    public SocialUpdatePopUp(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public static SocialUpdatePopUp newInstance(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, so the layout's root element must be this class for the cast to
        // succeed.
        return (SocialUpdatePopUp) inflater.inflate(R.layout.cv_social_update_popup, null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removing the pending dismiss keeps it from running after the view has left its window.
        removeCallbacks(mPopupDismisser);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = (TextView) findViewById(R.id.social_popup_text);

        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Measured here, bounded by the screen size. setText and setIcon don't remeasure, so
        // popup() measures again before sizing the window.
        int widthSpec = MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST);
        measure(widthSpec, heightSpec);
    }

    public void popup(View rootView) {
        // Each call creates a new window and replaces the stored reference that the dismisser
        // uses.
        mPopupWindow = new PopupWindow(getContext());
        mPopupWindow.setAnimationStyle(R.style.SocialPopupAnimationStyle);
        mPopupWindow.setBackgroundDrawable(null);
        mPopupWindow.setContentView(this);
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        measure(MeasureSpec.makeMeasureSpec(displayMetrics.widthPixels, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, MeasureSpec.AT_MOST));
        int popupWidth = getMeasuredWidth();
        int popupHeight = getMeasuredHeight();
        mPopupWindow.setWidth(popupWidth);
        mPopupWindow.setHeight(popupHeight);
        // Centres the popup by offsetting half the spare space. For example, a 1080×1920 root with
        // a 600×200 popup gives x = 240 and y = 860 from the top left.
        mPopupWindow.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, (rootView.getMeasuredWidth() - popupWidth) / 2, (rootView.getMeasuredHeight() - popupHeight) / 2);
        // The dismiss timer starts only once the window is shown.
        postDelayed(mPopupDismisser, mPopupDisplayTime);
    }

    public void setIcon(boolean success) {
        // Success picks the accept icon and failure the error icon. The icon is placed above the
        // text at its intrinsic size.
        Drawable icon = success ? getResources().getDrawable(R.drawable.ic_action_accept) : getResources().getDrawable(R.drawable.ic_action_error);
        mText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }
}
