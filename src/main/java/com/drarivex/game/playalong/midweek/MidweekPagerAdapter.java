/*
 * Feeds the midweek items to the tablet ViewPager. updatePool keeps only items of five known
 * types, in server order, and notifies. Because getItemPosition answers POSITION_NONE for every
 * page, all existing pages are destroyed and rebuilt. instantiateItem builds a new page of one of
 * three kinds for a position, adds it to the container itself and returns the view as the page
 * key. A click on the page's layout_item reports the position to the listener, which the
 * controller resolves through getItem.
 */
package com.drarivex.game.playalong.midweek;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.shared.engine.Utils;

import java.util.ArrayList;
import java.util.List;

public class MidweekPagerAdapter extends PagerAdapter {
    public interface MidweekItemClickListener {
        void onClickMidweekItem(int position);
    }

    /**
     * Null until setListener is called; clicks before then are dropped.
     */
    private MidweekItemClickListener mListener = null;
    private final Activity mActivity;
    /**
     * Holds only known-type items in server order; a page position indexes straight into it.
     */
    private List<EventJson.ItemJson> mValidPool = new ArrayList<EventJson.ItemJson>();
    /**
     * Types are matched ignoring case, the same as in the list adapter.
     */
    private final String[] mValidTypes = new String[] {"adsync", "quiz", "event", "pizzaparty", "song_choice"};

    public MidweekPagerAdapter (Activity parent)
    {
        mActivity = parent;
    }

    public void setListener(MidweekItemClickListener listener) {
        mListener = listener;
    }

    public void updatePool(EventJson.ItemJson[] pool) {
        setValidEntriesFromPool(pool);
    }

    /**
     * The pages are rebuilt on every update, so reordered or edited items with the same ids
     * replace the old objects. For example, old ids [1,2] against new [2,1] rebuilds in the new
     * order. A null pool throws.
     */
    private void setValidEntriesFromPool(EventJson.ItemJson[] pool) {
        // Always rebuild so that order and item details follow the server.
        boolean pool_invalid = true;

        // Counts kept items for the size comparison below. For example, types [adsync, other,
        // quiz] give 2.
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

        // Refills in server order with the same item objects, dropping unknown types.
        mValidPool.clear();

        for (EventJson.ItemJson entry : pool) {
            if (isTypeValid(entry.type)) {
                mValidPool.add(entry);
            }
        }
        // getItemPosition returns POSITION_NONE, so pages already instantiated are rebuilt
        // after this call.
        notifyDataSetChanged();
    }

    private boolean isTypeValid(String itemtype) {
        for (String type: mValidTypes) {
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
    public int getItemPosition(Object object) {
        // Every page object is reported as gone, so no page survives notifyDataSetChanged, even
        // when its item did not move.
        return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view itself, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added to the container.
        container.removeView((View)object);
    }

    public EventJson.ItemJson getItem(int index) {
        // A position outside the pool throws from List.get.
        return mValidPool != null ? mValidPool.get(index) : null;
    }

    @Override
    public Object instantiateItem(final ViewGroup viewGroup, final int pos) {
        int position = pos;
        EventJson.ItemJson item = getItem(position);
        LayoutInflater inflater = LayoutInflater.from(mActivity);

        FrameLayout layout;
        // The row kind ignores case, like the filter.
        if (item.type.equalsIgnoreCase("event")) {
            MidweekSessionListItem sessionView = (MidweekSessionListItem) inflater.inflate(R.layout.li_midweek_session_item, viewGroup, false);
            layout = sessionView;

            if (item != null)
                sessionView.setDetails(item.session_info);

            // Only the inner view with id layout_item receives the click listener, not the whole
            // page.
            View clickTarget = sessionView.findViewById(R.id.layout_item);
            addClickListener(clickTarget, position);

            // The page attaches itself to the container, as PagerAdapter expects from
            // instantiateItem.
            viewGroup.addView(layout);
        } else if (item.type.equalsIgnoreCase("pizzaparty")) {
            MidweekPizzaPartyListItem pizzaView = (MidweekPizzaPartyListItem) inflater.inflate(R.layout.li_midweek_pizzaparty_item, viewGroup, false);
            layout = pizzaView;

            if (item != null) {
                if (Utils.isTablet()) {
                    pizzaView.setDetails(item.next_party_item, item.tablet_image, item.party_id);
                } else {
                    pizzaView.setDetails(item.next_party_item, item.phone_image, item.party_id);
                }
            }

            View clickTarget = pizzaView.findViewById(R.id.layout_item);
            addClickListener(clickTarget, position);

            viewGroup.addView(layout);

        } else {
            MidweekListItem itemView = (MidweekListItem) inflater.inflate(R.layout.li_midweek_item, viewGroup, false);
            layout = itemView;

            if (item.type.equalsIgnoreCase("quiz")) {
                // On tablets a non-empty tablet_image is used, and otherwise phone_image; quiz
                // pages get the quiz placeholder.
                if (Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty()) {
                    itemView.setImageUrl(item.tablet_image, R.drawable.midweek_quiz_banner_984x404);
                } else {
                    itemView.setImageUrl(item.phone_image, R.drawable.midweek_quiz_banner_984x404);
                }
            } else {
                if (Utils.isTablet() && item.tablet_image != null && !item.tablet_image.isEmpty()) {
                    itemView.setImageUrl(item.tablet_image, R.drawable.midweek_placeholder);
                } else {
                    itemView.setImageUrl(item.phone_image, R.drawable.midweek_placeholder);
                }
            }

            View clickTarget = itemView.findViewById(R.id.layout_item);
            addClickListener(clickTarget, position);

            viewGroup.addView(layout);
        }

        return layout;
    }

    /**
     * The position is captured when the page is built. Pages are rebuilt after every pool update,
     * so it always indexes the current pool.
     */
    private void addClickListener(View listItem, final int pos) {
        listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickMidweekItem(pos);
                }
            }
        });
    }
}
