/*
 * Declares one no-argument callback, onVideoFinished, for implementing listeners.
 */
package com.drarivex.contentbase.ui.fragments;

public interface VideoNewsItemFragmentListener {
	public void onVideoFinished();
}
