/*
 * Backs a history list view. updateEntries takes a list, sorts it newest first by descending mID
 * and refreshes the view. getView fills a reused or newly inflated row with each item's readable
 * text.
 */
package com.drarivex.inappvoting.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.inappvoting.R;
import com.drarivex.inappvoting.engine.types.VotingHistoryItem;
import com.drarivex.inappvoting.ui.views.VoteHistoryItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VoteHistoryAdapter extends BaseAdapter {
    /**
     * Stays null until the first non-null update; until then getCount reports 0.
     */
    private List<VotingHistoryItem> mEntries = null;

    private final Context mContext;


    public VoteHistoryAdapter(Context context) {
        mContext = context;
    }

    public void updateEntries(List<VotingHistoryItem> entries) {
        if (entries != null) {
            // The caller's own list is kept and sorted in place, so the caller sees the new order
            // too. A null argument leaves the previous entries showing.
            mEntries = entries;

            Collections.sort(mEntries, new Comparator<VotingHistoryItem>() {
                @Override
                public int compare(VotingHistoryItem obj1, VotingHistoryItem obj2) {
                    // Descending order: items with mID 7, 3 and 9 end up as 9, 7, 3.
                    return obj1.mID > obj2.mID ? -1 : (obj1.mID < obj2.mID) ? 1 : 0;
                }
            });
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return (mEntries != null ? mEntries.size() : 0);
    }

    @Override
    public VotingHistoryItem getItem(int position) {
        return mEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id, so an item's id changes when its place in the order
        // does.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is either a row this adapter returned earlier or null; null leads to
        // inflating a new row.
        VoteHistoryItem listItem = (VoteHistoryItem) convertView;

        if (listItem == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            listItem = (VoteHistoryItem) inflater.inflate(R.layout.li_vote_history, parent, false);
        }

        VotingHistoryItem item = getItem(position);
        listItem.setMessage(item.getReadableText());

        return listItem;
    }
}
