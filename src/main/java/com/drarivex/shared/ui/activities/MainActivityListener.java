/*
 * Callbacks that refresh the next-show banner and set the live button's visibility.
 */
package com.drarivex.shared.ui.activities;

public interface MainActivityListener {
    public void updateNextShowBanner();
    public void updateLiveButton( int buttonVisibility );
}
