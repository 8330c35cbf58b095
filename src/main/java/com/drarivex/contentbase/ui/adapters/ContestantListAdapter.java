/*
 * Shows a list of contestants as ContestantAvatar rows, filled from a list that setContestants
 * replaces wholesale. getView reuses a passed view when it is already a ContestantAvatar and
 * otherwise inflates one. It then copies the image, dimming, winner flag and name from the
 * contestant.
 */
package com.drarivex.contentbase.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

public class ContestantListAdapter extends BaseAdapter{

    private List<ContestantJson> mContestants = new ArrayList<ContestantJson>();
    private FragmentActivity mActivity = null;

    public ContestantListAdapter(FragmentActivity context){
        mActivity = context;
    }

    @Override
    public int getCount() {
        // A null list passed to setContestants counts as empty here.
        return mContestants == null ? 0 : mContestants.size();
    }

    @Override
    public ContestantJson getItem(int position) {
        return (position < mContestants.size() ? mContestants.get(position) : null);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ContestantJson contestant = getItem(i);
        ContestantAvatar itemView = null;

        // Only a ContestantAvatar can be reused. The layout root is cast to it, so
        // li_contestant_scrollview_avatar must have one as its root.
        if (view instanceof  ContestantAvatar)
            itemView = (ContestantAvatar) view;
        else
            itemView = (ContestantAvatar) mActivity.getLayoutInflater()
                    .inflate(R.layout.li_contestant_scrollview_avatar, viewGroup, false);

        // The image and name are set only when non-empty. Dimming is applied every time, and the
        // winner flag whenever data is present.
        if(contestant != null && itemView != null) {

            if (contestant.image != null && !contestant.image.isEmpty()) {
                itemView.setImageUrl(contestant.image);
            }

            itemView.setDimmed(contestant.shouldDim());

            if(contestant.data != null) {
                itemView.setWinner(contestant.data.winner);
            }

            if (contestant.name != null && !contestant.name.isEmpty()) {
                itemView.setContestantName(contestant.name);
            }
        }
        return itemView;
    }

    public void setContestants(List<ContestantJson> contestants){
        // Keeps the given list itself rather than a copy, then asks the list view to redraw.
        mContestants = contestants;
        this.notifyDataSetChanged();
    }
}
