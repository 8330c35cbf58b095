/*
 * Shows a confirm and cancel dialog whose title, message and request code travel in the fragment
 * arguments, so a recreated fragment reads the same values in onCreate. onCreateDialog strips the
 * default window frame. onViewCreated binds the layout, takes the button labels from StringsConfig
 * and wires each button to dismiss and then report to the listener with the request code. It also
 * widens the window once, after the first layout pass. The listener is a plain field set through
 * setListener, so a fragment the system recreates has none until it is set again.
 */
package com.drarivex.shared.ui.fragments;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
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
 * Dialog that shows a msg with options to cancel and confirm.
 */
public class BasicDialogFragment extends DialogFragment {
    public final static String TAG = "BASIC_DIALOG_FRAG";

    /**
     * Codes a caller can pass to newInstance; they come back unchanged in the listener callbacks,
     * so one listener can tell several dialogs apart.
     */
    public static final int REQ_CODE_FACEBOOK = 1337;
    public static final int REQ_CODE_TWITTER = 7331;

    private View mClickableOutside;
    private String mTitle;
    private String mMessage;
    private int mRequestCode;

    /**
     * Views found in onViewCreated, kept together so onDestroyView can drop them all by clearing
     * one field.
     */
    private static class ViewReferences {
        Button mButtonYes;
        Button mButtonCancel;
        TextView mTitleView;
        TextView mMessageView;
    }
    private ViewReferences mViewRefs;
    /**
     * Both button handlers call this without a null check, so it has to be set before either
     * button can be pressed.
     */
    BasicDialogListener mListener;

    public interface BasicDialogListener {
        void onAffirmativePressed(int requestCode);
        void onNegativePressed(int requestCode);
    }

    /**
     * Creates the new instance.
     * @param title title of the dialog
     * @param message message of the dialog
     * @param requestCode request code used for picking up on the dialog from which it originally came from
     * @return the new fragment
     */
    public static BasicDialogFragment newInstance(String title, String message, int requestCode) {
        // Values go into the argument bundle rather than into fields, because onCreate reads them
        // back from there; an instance built another way has no arguments, and onCreate would then
        // fail.
        BasicDialogFragment frag = new BasicDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("requestCode", requestCode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Registers a listener to receive events.
     * @param listener the listener to receive events
     */
    public void setListener(BasicDialogListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getArguments().getString("title");
        mMessage = getArguments().getString("message");
        mRequestCode = getArguments().getInt("requestCode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        return inflater.inflate(R.layout.frag_dialog_basic, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background lets the layout draw its own shape, and the title
        // feature is dropped before any content view is set.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mViewRefs = new ViewReferences();
        mViewRefs.mButtonCancel = view.findViewById(R.id.button_cancel);
        mViewRefs.mButtonYes = view.findViewById(R.id.button_ok);

        // Button labels come from the shared string configuration, not from layout resources.
        StringsConfig.setTextViewText(mViewRefs.mButtonCancel, StringsConfig.getInstance().getJson().stringCancel);
        StringsConfig.setTextViewText(mViewRefs.mButtonYes, StringsConfig.getInstance().getJson().stringConfirm);

        mViewRefs.mTitleView = view.findViewById(R.id.title_view);
        mViewRefs.mMessageView = view.findViewById(R.id.message_view);
        mClickableOutside = view.findViewById(R.id.clickable_outside);

        // A null title or message leaves whatever text the layout defines.
        if (mTitle != null) {
            mViewRefs.mTitleView.setText(mTitle);
        }

        if (mMessage != null) {
            mViewRefs.mMessageView.setText(mMessage);
        }

        mViewRefs.mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener sees a dialog
                // that is already closing.
                dismissDialog();
                mListener.onNegativePressed(mRequestCode);
            }
        });

        mViewRefs.mButtonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
                mListener.onAffirmativePressed(mRequestCode);
            }
        });

        // Runs after the first layout pass, once the dialog window exists and can be resized.
        mViewRefs.mTitleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
            public void onGlobalLayout() {
                // resize the dialog window to something reasonable
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                float padding = getResources().getDimension(R.dimen.padding_medium);
                // The window spans the screen minus padding on each side, e.g. 1080 px wide with
                // 32 px padding gives 1080 - 64 = 1016.
                int width = (int) (getResources().getDisplayMetrics().widthPixels - 2 * padding);
                params.width = width;
                window.setAttributes(params);

                // make sure we don't get layout again
                if (Build.VERSION.SDK_INT < 16) {
                    mViewRefs.mTitleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mViewRefs.mTitleView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        // dismiss when clicking outside
        if (mClickableOutside != null) {
            // The outside area is optional in the layout; tapping it only dismisses, so neither
            // listener callback fires.
            mClickableOutside.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        }
    }

    private void dismissDialog() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // Drops the view references before the superclass tears the view down, so the fragment
        // holds no views while it has none.
        mViewRefs = null;
        super.onDestroyView();
    }
}
