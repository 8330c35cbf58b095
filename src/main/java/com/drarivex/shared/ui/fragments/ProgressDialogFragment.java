package com.drarivex.shared.ui.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A dialog with an indeterminate spinner, an optional title and a message.
 */
public class ProgressDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Creates the dialog and shows it under the given tag.
     * @param fm manager to add the dialog to
     * @param title title of the dialog, or null for none
     * @param message message of the dialog
     * @param tag tag of the fragment
     * @return the shown fragment, so the caller can dismiss it later
     */
    public static ProgressDialogFragment show(FragmentManager fm, String title, String message, String tag) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        frag.setArguments(args);
        frag.show(fm, tag);
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        String title = getArguments().getString(ARG_TITLE);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(getArguments().getString(ARG_MESSAGE));
        dialog.setIndeterminate(true);
        return dialog;
    }
}
