/*
 * Shows an error dialog with no title and a transparent window background for a failed vote
 * purchase. The heading comes from the configured strings and the message is the text passed in.
 * Unlike the vote dialog, nothing here dismisses it on a timer.
 */
package com.drarivex.contentbase.ui.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.StringsConfig;

public class CustomVoteAlertIabError extends Dialog implements View.OnClickListener {

    private String mError;


    public CustomVoteAlertIabError(Context pContext, String error) {
        super(pContext);
        this.mError = error;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.frag_vote_iab_error);

        TextView errorTitle = (TextView) findViewById ( R.id.error_title );
        TextView errorText = (TextView) findViewById ( R.id.error_message );

        // The configured unknown-error title is used whatever error text was passed in.
        if ( errorTitle != null ) {
            errorTitle.setText(StringsConfig.getInstance().getJson().votingErrorsUnknownErrorTitle);
        }

        errorText.setText(mError);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_vote_alert) {
            dismissDialog();
        }
        dismissDialog();
    }

    /**
     * Any exception thrown by dismiss is ignored.
     */
    private void dismissDialog() {
        try {
            this.dismiss();
        } catch (Exception ignored) {
        }
    }
}
