/*
 * Row holder with no binding, used to occupy a header position in the list.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PaddingHeaderHolder extends RecyclerView.ViewHolder
{
    public PaddingHeaderHolder (View itemView)
    {
        super (itemView);
    }
}
