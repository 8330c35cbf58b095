package com.drarivex.shared.ui.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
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
 * A fragment to show an error message with a title and an OK button.
 */
public class ErrorMessageDialogFragment extends DialogFragment {

    public static final String NO_CONNECTION_DIALOG_TAG = "dialog";

    /**
     * The callback interface.
     */
    public interface ErrorMessageDialogFragmentListener {
        void onDismissed();
    }

    /**
     * This is held per instance, so dismissing an instance notifies the listener supplied with it.
     */
    private ErrorMessageDialogFragmentListener mListener;

    private static class ViewReferences {
        TextView mTextTitle;
        TextView mTextMessage;
        Button mButtonOk;
    }
    private ViewReferences mViewRefs;

    private View mClickableOutside;

    private String mTitle;
    private String mMessage;

    /**
     * Creates the new instance.
     * @param title title of the dialog
     * @param message message of the dialog
     * @param listener listener to get events
     * @return the new fragment
     */
    public static ErrorMessageDialogFragment newInstance(String title, String message, ErrorMessageDialogFragmentListener listener) {
        ErrorMessageDialogFragment frag = new ErrorMessageDialogFragment();
        frag.mListener = listener;
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set by newInstance. Title and message are applied to the views even when null.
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
        mViewRefs = new ViewReferences();
        mViewRefs.mButtonOk = view.findViewById(R.id.button_ok);
        mViewRefs.mTextTitle = view.findViewById(R.id.text_title);
        mViewRefs.mTextMessage = view.findViewById(R.id.text_message);

        StringsConfig.setTextViewText(mViewRefs.mButtonOk, StringsConfig.getInstance().getJson().stringOK);
        mClickableOutside = view.findViewById(R.id.clickable_outside);

        mViewRefs.mTextTitle.setText(mTitle);
        mViewRefs.mTextMessage.setText(mMessage);

        mViewRefs.mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The OK button and the outside click both end in dismiss, so both reach onDismiss
                // and the listener.
                cancel();
            }
        });

        // The width is applied after the first layout, once the dialog window exists. It is the
        // screen width minus padding_medium on each side: for example, 720 px minus 2 × 24 px
        // gives 672 px.
        mViewRefs.mTextTitle.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                // resize the dialog window to something reasonable
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                float padding = getResources().getDimension(R.dimen.padding_medium);
                int width = (int) (getResources().getDisplayMetrics().widthPixels - 2 * padding);
                params.width = width;
                window.setAttributes(params);

                // make sure we don't get layout again
                if (Build.VERSION.SDK_INT < 16) {
                    mViewRefs.mTextTitle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mViewRefs.mTextTitle.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // dismiss when clicking outside
        if (mClickableOutside != null) {
            mClickableOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    private void cancel() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // The references are cleared with the view so none outlive it.
        mViewRefs = null;

        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // This runs for every way the dialog closes. The listener is skipped if none was supplied
        // or the view was already torn down.
        if (mListener != null && mViewRefs != null) {
            mListener.onDismissed();
        }
        super.onDismiss(dialog);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // The call does nothing only while the fragment is attached to an activity that is
        // finishing.
        if (getActivity() == null || !getActivity().isFinishing()) {
            super.show(manager, tag);
        }
    }
}
