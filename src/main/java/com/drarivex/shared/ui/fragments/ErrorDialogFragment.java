package com.drarivex.shared.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

/**
 * A fragment to show an error message with a title and an OK button: an
 * ErrorMessageDialogFragment that tells no listener when it closes.
 */
public class ErrorDialogFragment extends ErrorMessageDialogFragment {

    /**
     * Creates the new instance.
     * @param title title of the dialog
     * @param message message of the dialog
     * @return the new fragment
     */
    public static ErrorDialogFragment newInstance(String title, String message) {
        ErrorDialogFragment frag = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Creates the dialog and shows it under the given tag.
     * @param fm manager to add the dialog to
     * @param title title of the dialog
     * @param message message of the dialog
     * @param tag tag of the fragment
     */
    public static void show(FragmentManager fm, String title, String message, String tag) {
        newInstance(title, message).show(fm, tag);
    }
}
