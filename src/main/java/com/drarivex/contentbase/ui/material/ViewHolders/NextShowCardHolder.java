/*
 * Row holder that shows a "next show" label and a time text. bindModel fills the time from the
 * "next_show" preference and falls back to the configured coming-soon string.
 */
package com.drarivex.contentbase.ui.material.ViewHolders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.StringsConfig;

public class NextShowCardHolder extends RecyclerView.ViewHolder
{
    private TextView mCardnextShowText = null;
    private TextView mCardnextShowTimeText = null;

    public NextShowCardHolder (View card)
    {
        super (card);
        mCardnextShowText = (TextView) card.findViewById (R.id.nextShowText);
        mCardnextShowTimeText = (TextView) card.findViewById (R.id.nextShowTimeText);
    }

    public void bindModel ()
    {
        // Nothing is bound when the layout has no nextShowTimeText view.
        if (mCardnextShowTimeText != null)
        {
            Config.getInstance ().getConfigJson ();
            String next_show = GameUtils.getStringPref (
                    "next_show", StringsConfig.getInstance ().getJson ()
                            .stringComingSoon);

            StringsConfig.setTextViewText (mCardnextShowText, StringsConfig.getInstance ().getJson ().stringNextShow);
            // Both null and an empty stored value fall back to the coming-soon string.
            if (next_show != null && !next_show.isEmpty())
            {
                mCardnextShowTimeText.setText (next_show);
            } else {
                StringsConfig.setTextViewText (mCardnextShowTimeText, StringsConfig.getInstance ().getJson ().stringComingSoon);
            }
            // A TextView's marquee scrolls only while it is selected, so this starts it when the
            // layout uses marquee ellipsizing.
            mCardnextShowTimeText.setSelected(true);
        }
    }

}
