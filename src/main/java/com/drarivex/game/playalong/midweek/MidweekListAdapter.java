/*
 * Adapts the midweek item array for a ListView. updatePool keeps only items of five known types,
 * in server order, and notifies the list. getView then inflates one of three row layouts by item
 * type, reusing convertView only when it is the same row class. The controller reads items back by
 * position through getItem when a row is tapped.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.Utils;

import java.util.ArrayList;
import java.util.List;

class MidweekListAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * Holds only items whose type passed isTypeValid, in server order, so list positions map
     * straight into it.
     */
    private final List<EventJson.ItemJson> mValidPool = new ArrayList<EventJson.ItemJson>();
    /**
     * Types are matched ignoring case, so "Quiz" and "QUIZ" are kept too.
     */
    private final String[] mValidTypes = new String[] {"adsync", "quiz", "event", "pizzaparty", "song_choice"};

    public MidweekListAdapter(Context context) { mContext = context; }

    public void updatePool(EventJson.ItemJson[] pool) {
        setValidEntriesFromPool(pool);
    }

    /**
     * The list is rebuilt and notified on every update, so reordered or edited items with the same
     * ids replace the old objects. For example, old ids [1,2] against new [2,1] rebuilds in the
     * new order, as does new [1,3]. A null pool throws; an empty pool clears a non-empty list.
     */
    private void setValidEntriesFromPool(EventJson.ItemJson[] pool) {
        // Always rebuild so that order and item details follow the server.
        boolean pool_invalid = true;

        // Counts the items of a known type to compare with the current size below. For example,
        // types [quiz, banner, event] give 2.
        int valid_item_count = 0;
        if (pool.length > 0) {
            // Check if existing pool is different from new pool.
            for (EventJson.ItemJson entry : pool) {
                if (isTypeValid(entry.type)) {
                    valid_item_count++;

                    boolean new_item = true;
                    if (mValidPool.size() > 0) {
                        for (EventJson.ItemJson existing_entry : mValidPool) {
                            if (entry.id == existing_entry.id) {
                                new_item = false;
                            }
                        }
                    }

                    if (new_item) {
                        // Current item must not exist in pool.
                        pool_invalid = true;
                    }
                }
            }
        }

        // Is the count of the new pool different to the old pool?
        if (valid_item_count != mValidPool.size())
            pool_invalid = true;

        if (!pool_invalid)
            return;

        // Refills from the array in order, dropping unknown types. The list holds the same item
        // objects as the array, not copies.
        mValidPool.clear();

        for (EventJson.ItemJson entry : pool) {
            if (isTypeValid(entry.type)) {
                mValidPool.add(entry);
            }
        }

        // Makes the ListView ask getView again for every visible row.
        notifyDataSetChanged();
    }

    /**
     * A null type returns false, because equalsIgnoreCase(null) is false, so such items are
     * filtered out.
     */
    private boolean isTypeValid(String itemtype) {
        for (String type:mValidTypes) {
            if (type.equalsIgnoreCase(itemtype)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return mValidPool != null ? mValidPool.size() : 0;
    }

    @Override
    public EventJson.ItemJson getItem(int index) {
        return mValidPool != null ? mValidPool.get(index) : null;
    }

    @Override
    public long getItemId(int index) {
        // Ids are just positions, so an item's id changes whenever the order changes.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        EventJson.ItemJson item = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(mContext);

        FrameLayout layout;
        // The row kind ignores case, like the filter.
        if (item.type.equalsIgnoreCase("event")) {
            MidweekSessionListItem sessionView;

            // ListView may offer a recycled row of another kind, because BaseAdapter reports a
            // single view type. So a row is reused only when its class matches; otherwise a new
            // one is inflated.
            if (convertView != null && convertView instanceof MidweekSessionListItem) {
                sessionView = (MidweekSessionListItem) convertView;
                layout = sessionView;
            } else {
                sessionView = (MidweekSessionListItem) inflater.inflate(R.layout.li_midweek_session_item, parent, false);
                layout = sessionView;
            }

            if (item != null)
                sessionView.setDetails(item.session_info);
        } else if (item.type.equalsIgnoreCase("pizzaparty")) {
            MidweekPizzaPartyListItem pizzaView;

            if (convertView != null && convertView instanceof MidweekPizzaPartyListItem) {
                pizzaView = (MidweekPizzaPartyListItem) convertView;
                layout = pizzaView;
            } else {
                pizzaView = (MidweekPizzaPartyListItem) inflater.inflate(R.layout.li_midweek_pizzaparty_item, parent, false);
                layout = pizzaView;
            }

            if (item != null) {
                // Pizza rows pick tablet_image or phone_image by device type alone, without
                // checking whether the chosen one is empty.
                if(Utils.isTablet())
                {
                    pizzaView.setDetails(item.next_party_item, item.tablet_image, item.party_id);
                }
                else
                {
                    pizzaView.setDetails(item.next_party_item, item.phone_image, item.party_id);
                }
            }
        } else {
            MidweekListItem itemView;

            if (convertView != null && convertView instanceof MidweekListItem) {
                itemView = (MidweekListItem) convertView;
                layout = itemView;
            } else {
                itemView = (MidweekListItem) inflater.inflate(R.layout.li_midweek_item, parent, false);
                layout = itemView;
            }

            // Quiz and other image rows differ only in their placeholder. On tablets a non-empty
            // tablet_image is used, and otherwise phone_image.
            if(item.type.equalsIgnoreCase("quiz"))
            {
                if(Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty())
                {
                    itemView.setImageUrl(item.tablet_image, R.drawable.midweek_quiz_banner_984x404);
                }
                else
                {
                    itemView.setImageUrl(item.phone_image, R.drawable.midweek_quiz_banner_984x404);
                }
            }
            else
            {
                if(Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty())
                {
                    itemView.setImageUrl(item.tablet_image, R.drawable.midweek_placeholder);
                }
                else
                {
                    itemView.setImageUrl(item.phone_image, R.drawable.midweek_placeholder);
                }
            }
        }

        return layout;
    }



}
