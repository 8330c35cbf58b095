package com.drarivex.shared.ui.utils;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that takes the same time for every scroll, however far it goes. The pagers put it in
 * place of their own scroller so every page change animates at one speed.
 */
public class FixedSpeedScroller extends Scroller {

    /**
     * Duration of every scroll in milliseconds. It equals the 250 ms the vote carousel waits
     * between its two opening page changes, so the first change has ended when the second starts.
     */
    private static final int DURATION = 250;

    public FixedSpeedScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The requested duration is ignored.
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
