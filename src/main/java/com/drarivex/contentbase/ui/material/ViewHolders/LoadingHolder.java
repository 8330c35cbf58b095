/*
 * Row holder that fills the text_loading view with the configured loading string.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.StringsConfig;

/**
 * Holds no state; its text is set once at construction.
 */
public class LoadingHolder extends RecyclerView.ViewHolder
{

    public LoadingHolder (View card)
    {
        super (card);
        StringsConfig.setTextViewText (card, R.id.text_loading, StringsConfig.getInstance ().getJson ().stringLoading);
    }
}
