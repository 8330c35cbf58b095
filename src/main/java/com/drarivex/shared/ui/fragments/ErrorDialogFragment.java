package com.drarivex.shared.ui.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drarivex.shared.R;
import com.drarivex.shared.engine.StringsConfig;

/**
 * A fragment to show an error message with a title and an OK button. It uses the same layout as
 * ErrorMessageDialogFragment but tells no listener when it closes.
 */
public class ErrorDialogFragment extends DialogFragment {

    private String mTitle;
    private String mMessage;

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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_dialog_error, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Button buttonOk = view.findViewById(R.id.button_ok);
        final TextView textTitle = view.findViewById(R.id.text_title);
        TextView textMessage = view.findViewById(R.id.text_message);

        StringsConfig.setTextViewText(buttonOk, StringsConfig.getInstance().getJson().stringOK);

        textTitle.setText(mTitle);
        textMessage.setText(mMessage);

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The width is applied after the first layout, once the dialog window exists: the screen
        // width minus padding_medium on each side.
        textTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                float padding = getResources().getDimension(R.dimen.padding_medium);
                params.width = (int) (getResources().getDisplayMetrics().widthPixels - 2 * padding);
                window.setAttributes(params);

                // make sure we don't get layout again
                if (Build.VERSION.SDK_INT < 16) {
                    textTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    textTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // dismiss when clicking outside
        View clickableOutside = view.findViewById(R.id.clickable_outside);
        if (clickableOutside != null) {
            clickableOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }
}
