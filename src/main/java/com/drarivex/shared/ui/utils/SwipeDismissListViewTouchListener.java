package com.drarivex.shared.ui.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Touch listener that lets the user swipe a list row sideways to dismiss it. A row that is
 * dragged past half the list's width, or flung sideways, slides out and its space collapses; the
 * callbacks are then told which positions went. A row dragged less far slides back.
 * <p>Set it with setOnTouchListener, and set makeScrollListener() as the list's scroll listener
 * so no swipe starts while the list scrolls.</p>
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    /**
     * Told which rows may be swiped and which were dismissed.
     */
    public interface DismissCallbacks {
        /**
         * @return true if the row at this adapter position may be swiped away
         */
        boolean canDismiss(int position);

        /**
         * Called once the dismiss animations have ended.
         * @param listView the list the rows belong to
         * @param reverseSortedPositions the dismissed adapter positions, highest first
         */
        void onDismiss(ListView listView, int[] reverseSortedPositions);
    }

    private final ListView mListView;
    private final DismissCallbacks mCallbacks;

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    /**
     * List width, read when a touch starts; 1 until then so no division by zero can happen.
     */
    private int mViewWidth = 1;

    /**
     * Rows whose slide-out has ended and whose collapse is running or waiting for the others.
     */
    private final List<PendingDismiss> mPendingDismisses = new ArrayList<PendingDismiss>();
    private int mDismissAnimationRefCount = 0;

    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;

    public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * @return a scroll listener that stops swipes from starting while the list is being dragged
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        };
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }

                // Find the row under the finger.
                Rect rect = new Rect();
                int[] listViewCoords = new int[2];
                mListView.getLocationOnScreen(listViewCoords);
                int x = (int) motionEvent.getRawX() - listViewCoords[0];
                int y = (int) motionEvent.getRawY() - listViewCoords[1];
                View child = null;
                for (int i = 0; i < mListView.getChildCount(); i++) {
                    View candidate = mListView.getChildAt(i);
                    candidate.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        child = candidate;
                        break;
                    }
                }

                if (child != null) {
                    int position = mListView.getPositionForView(child);
                    if (position != AbsListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
                        mDownView = child;
                        mDownPosition = position;
                        mDownX = motionEvent.getRawX();
                        mDownY = motionEvent.getRawY();
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    }
                }
                // The list still gets the down event, for clicks and scrolling.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                if (mDownView != null && mSwiping) {
                    // Slide back.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the direction the row was dragged.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }

                if (dismiss && mDownPosition != AbsListView.INVALID_POSITION) {
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    ++mDismissAnimationRefCount;
                    mDownView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mSwiping) {
                    // Not far or fast enough: slide back.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                resetTouch();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    // A mostly sideways drag becomes a swipe; the list stops scrolling and
                    // clicking for the rest of this touch.
                    mSwiping = true;
                    mListView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    float offset = deltaX > 0 ? deltaX - mSlop : deltaX + mSlop;
                    mDownView.setTranslationX(offset);
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTouch() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = AbsListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * A dismissed row, kept until every running collapse has ended.
     */
    private static class PendingDismiss implements Comparable<PendingDismiss> {
        final int position;
        final View view;
        /**
         * The layout height the row had before its collapse, often WRAP_CONTENT.
         */
        final int layoutHeight;

        PendingDismiss(int position, View view, int layoutHeight) {
            this.position = position;
            this.view = view;
            this.layoutHeight = layoutHeight;
        }

        @Override
        public int compareTo(PendingDismiss other) {
            // Highest position first.
            return other.position - position;
        }
    }

    /**
     * Collapses the row's height to nothing. When the last running collapse ends, the callbacks
     * get every dismissed position and the row views are restored for reuse by the adapter.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalLayoutHeight = lp.height;
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount == 0) {
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    for (int i = 0; i < mPendingDismisses.size(); i++) {
                        dismissPositions[i] = mPendingDismisses.get(i).position;
                    }
                    mCallbacks.onDismiss(mListView, dismissPositions);

                    // The adapter may hand these views out again, so undo the animation.
                    for (PendingDismiss pendingDismiss : mPendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                        params.height = pendingDismiss.layoutHeight;
                        pendingDismiss.view.setLayoutParams(params);
                    }
                    mPendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        mPendingDismisses.add(new PendingDismiss(dismissPosition, dismissView, originalLayoutHeight));
        animator.start();
    }
}
