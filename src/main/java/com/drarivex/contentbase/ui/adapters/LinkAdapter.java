/*
 * Shows a list of Link entries as plain text rows, one per element, each displaying the link's
 * name in a fixed colour with 20-pixel padding.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarivex.contentbase.R;

import java.util.List;

public class LinkAdapter extends BaseAdapter {

    /**
     * The caller's list is kept by reference; its size and order define the rows.
     */
    private final List<Link> mLinks;
    private final Context mContext;

    public LinkAdapter(final Context context, final List<Link> links) {
        mContext = context;
        mLinks = links;
    }

    @Override
    public int getCount() {
        return mLinks.size();
    }

    @Override
    public Object getItem(final int position) {
        return mLinks.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final Link link = mLinks.get(position);
        // A new TextView is built for every row and convertView is never reused.
        final TextView textView = new TextView(mContext);
        textView.setText(link.getName());
        textView.setPadding(20, 20, 20, 20);
        textView.setTextColor(mContext.getResources().getColor(R.color.twitter_blue));

        return textView;
    }
}
