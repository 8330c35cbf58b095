/*
 * Shows a list of links in an alert dialog; tapping one opens its URL with an ACTION_VIEW intent
 * and closes the dialog. newInstance stores the list in the arguments under "links", and
 * onCreateDialog reads it back from there, so the dialog can be rebuilt from its arguments.
 */
package com.drarivex.contentbase.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.drarivex.contentbase.ui.adapters.Link;
import com.drarivex.contentbase.ui.adapters.LinkAdapter;

import java.util.ArrayList;

public class SocialLinkDialogFragment extends DialogFragment {

    public static SocialLinkDialogFragment newInstance(ArrayList<Link> links) {
        SocialLinkDialogFragment frag = new SocialLinkDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("links", links);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Requires the fragment to have been created through newInstance; otherwise there are no
        // arguments to read.
        final ArrayList<Link> links = getArguments().getParcelableArrayList("links");

        return new AlertDialog.Builder(getActivity())
                .setTitle("Links")
                .setAdapter(new LinkAdapter(getActivity(), links), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the adapter position, and it matches an index into links
                        // because the adapter is built from this same list.
                        Link link = links.get(which);
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.getLink())));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismisses through the fragment rather than the dialog, so the fragment
                        // is removed along with it.
                        SocialLinkDialogFragment.this.dismiss();
                    }
                })
                .create();
    }



}
