/*
 * Row holder that fills the text_no_items view with the configured CMS no-items string when a list
 * has nothing to show.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.StringsConfig;

public class NoContentHolder extends RecyclerView.ViewHolder
{
    public NoContentHolder (View card)
    {
        super (card);
        StringsConfig.setTextViewText (card, R.id.text_no_items, StringsConfig.getInstance ().getJson ().cmsNoItems);
    }
}
