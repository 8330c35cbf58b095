package com.drarivex.game.talent.playalong.bling;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.game.talent.R;
import com.drarivex.game.talent.engine.TalentConfig;
import com.drarivex.shared.engine.AppContextProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that handles showing the Bling it list of items in the drawer.
 */
public class BlingListAdapter extends BaseAdapter implements TalentConfig.BlingListListener {

    private final Context mContext;
    private List<BlingJson> mBling;
    private final List<BlingListItem> mViews = new ArrayList<>();
    /**
     * Integer.MIN_VALUE means nothing is selected. Checks against >= 0 keep it from being used as
     * an index.
     */
    private int mSelectedIndex = Integer.MIN_VALUE;

    public BlingListAdapter(Context context) {
        mContext = context;
        onBlingListChange();
    }

    @Override
    public void onBlingListChange() {
        // Every row view is rebuilt on each change. The selection is reapplied by position, so if
        // the list is reordered a different bling may show as selected.
        mViews.clear();
        mBling = TalentConfig.getInstance().getAllBlings();

        int index = 0;
        if (mBling != null) {
            for (BlingJson entry : mBling) {
                // A null convertView makes getBlingView always inflate a fresh row.
                BlingListItem view = getBlingView(null, entry, index);
                if (index == mSelectedIndex) {
                    view.setItemSelected(true);
                }
                mViews.add(view);
                index += 1;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Inflates the view resource for a given bling item.
     * @param convertView View to reuse, or null to inflate a new one.
     * @param bling details of the bling
     * @param pos position
     * @return BlingListItem containing the view resource
     */
    private BlingListItem getBlingView(BlingListItem convertView, BlingJson bling, int pos) {
        if (null == convertView) {
            convertView = (BlingListItem) View.inflate(mContext, R.layout.li_bling_it_item, null);
        }
        convertView.setEnabled(true);

        convertView.setLabel(bling.name);
        convertView.setItemSelected(false);
        convertView.setPosition(pos);

        // The classic bling, or one with no scalable_buzzer, uses the bundled red buzzer drawable.
        // Others load the thumbnail URL, to which the row adds the size parameters.
        if (bling.id == AppContextProvider.getContext().getResources().getInteger(R.integer.bling_classic_id)
                || bling.scalable_buzzer == null || bling.scalable_buzzer.isEmpty()) {
            convertView.setImageResource(R.drawable.red_buzzer_120dp);
        } else {
            convertView.setImageUrl(bling.thumbnail);
        }

        convertView.setItemNew(!BlingItemStateStore.getInstance().isRead(bling));

        return convertView;
    }


    /**
     * Set the given selected index in the custom list. :dual:
     * (Note: This is a menu feature, not the Android concept of item selection.)
     * @param index index to set in custom list.
     * @return true if the index is within the list
     */
    public boolean setSelectedIndex(final int index) {
        boolean result = false;
        // An index at or past the end returns false and changes nothing. A negative index clears
        // the current highlight, keeps mSelectedIndex, and returns true.
        if (mViews.size() > index) {
            if (mSelectedIndex >= 0 && mSelectedIndex < mViews.size()) {
                mViews.get(mSelectedIndex).setItemSelected(false);
            }
            if (index >= 0) {
                mSelectedIndex = index;
                mViews.get(mSelectedIndex).setItemSelected(true);
            }
            result = true;
        }

        return result;
    }

    /**
     * Get currently selected position in the custom menu. :dual:
     * @return custom menu position.
     */
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object getItem(int position) {
        return getBling(position);
    }

    /**
     * Get Bling at Index.
     * @param position index of the bling item to retrieve
     * @return the bling information for the given item in the list
     */
    public BlingJson getBling(final int position) {
        return mBling.get(position);
    }

    /**
     * get the selected bling. (not the same as activated).
     * @return selected bling
     */
    public BlingJson getSelectedBling() {
        return getBling(mSelectedIndex);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored. Each position always returns its prebuilt row from mViews.
        BlingListItem view = mViews.get(position);

        return view;
    }
}
