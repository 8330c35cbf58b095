/*
 * Builds ViewPager pages of contestant avatars from a contestant list swapped in through
 * updateContestants, with a separate layout for the voting tab. Each page shows the image, name,
 * team judge, dimming and winner state, and it reads and writes a favourite flag in the activity's
 * preferences. Taps go to a ContestantClickListener. Tapping an unselected page asks the listener
 * to select it. Tapping the favourite button on the selected page toggles the flag, animates the
 * page away and then reports the change.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.views.ContestantAvatar;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.List;

public class ContestantPagerAdapter extends PagerAdapter {

    private final Activity mActivity;
    private List<ContestantJson> mContestants = new ArrayList<ContestantJson>();
    private ContestantClickListener mListener = null;
    private boolean mIsVotingTab = false;
    /**
     * Chosen once in the constructor: the voting tab uses li_contestant_avatar_vote and other tabs
     * use li_contestant_avatar.
     */
    private int mContestantPageResId;

    public ContestantPagerAdapter(Activity parent) {
        this(parent, false);
    }

    public ContestantPagerAdapter(Activity parent, boolean isVotingTab) {

        mIsVotingTab = isVotingTab;
        mActivity = parent;

        if(mIsVotingTab) {
            mContestantPageResId = R.layout.li_contestant_avatar_vote;
        } else {
            mContestantPageResId = R.layout.li_contestant_avatar;
        }
    }

    public void setListener(ContestantClickListener l) {
        mListener = l;
    }

    /** Update the ContestantJson pool */
    public void updateContestants(List<ContestantJson> pool){
        // Stores the given list itself. Because getItemPosition returns POSITION_NONE, the notify
        // that follows rebuilds every page.
        mContestants = pool;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mContestants != null ? mContestants.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /** @return ContestantJson for the page at provided index. */
    public ContestantJson getItem(int index) {
        // Returns null for an index at or past the end, or when no list is set.
        return (mContestants != null && index < mContestants.size() ? mContestants.get(index) : null);
    }

    @Override
    public int getItemPosition(Object object) {
        // Reporting every page as gone makes the ViewPager destroy and recreate all pages on each
        // data change, so changed contestants are redrawn.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        /* Inflate the layout */
        final ContestantAvatar page = (ContestantAvatar) mActivity.getLayoutInflater()
                .inflate(mContestantPageResId, container, false);

        /* Set the image */
        final ContestantJson item = getItem(position);
        // The ViewPager asks only for positions below getCount(), so item is expected to be
        // present here. The tag holds the contestant id.
        page.setTag(item.id);

        // A non-empty image_url takes precedence over image.
        if (item.image_url != null  && !item.image_url.isEmpty()) {
            page.setImageUrl(item.image_url);
        } else if (item.image != null) {
            page.setImageUrl(item.image);
        }

        /* Set the second line of text if available */
        if (item.name != null) {
            page.setContestantName(item.name);
        }

        if (item.team != null) {
            page.setTeamName(item.team.judge);
        }

        // Dimmed contestants are shown at half opacity.
        if(item.shouldDim()) {
            page.setAlpha(0.5f);
        } else {
            page.setAlpha(1f);
        }

        if(item.data != null){
            page.setWinner(item.data.winner);
        }

        if (item.id > 0) {
            page.setContestantId(item.id);
        }

        final int pos = position;
        // Favourite flags live in this activity's private preferences under "CONTESTANT_PREF_"
        // plus the contestant id. They persist across launches and are read fresh each time a page
        // is built.
        final SharedPreferences contestantPrefs = mActivity.getPreferences(0);
        final boolean fav = contestantPrefs.getBoolean("CONTESTANT_PREF_" + item.id, false);
        page.setFavourite(fav);

        page.getFavouriteButton().setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v) {

                /* First we simply check if this was the currently selected contestant. */
                if(mListener != null && pos != mListener.getSelectedContestantIndex()) {
                    mListener.onClickContestant(pos);
                    return;
                }

                final boolean selected = v.isSelected();

                /* Triggered Favorite */

                /* Selected state for button */
                v.setSelected(!selected);

                /* Save state */
                contestantPrefs.edit().putBoolean("CONTESTANT_PREF_" + item.id, !selected ? true : false).apply();

                /* Animated out */
                int dir = page.getWidth();
                // A newly favourited page slides left and an unfavourited one slides right, each
                // by the page's width. For a width of 300, the target translationX is -300 when
                // favouriting and 300 when removing.
                dir = !selected ? 0 - dir : dir;

                // Shrinks and fades the page over 600 ms. The listener hears of the change only
                // once the animation ends, and it receives the page's mId.
                page.animate()
                    .scaleX(0)
                    .scaleY(0)
                    .alpha(0)
                    .translationX(dir)
                    .setDuration(600)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if(mListener != null) {
                                mListener.onClickFavourite(page.mId, !selected);
                            }
                        }
                    })
                    .start();
            }
        });

        // A tap on the clickable area requests selection of this page, whatever its favourite
        // state.
        page.getClickableArea().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClickContestant(pos);
                }
            }
        });

        // The page is added to the container and also returned as the key object, which
        // isViewFromObject matches by identity.
        container.addView(page);
        return page;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Implemented by the host. The favourite button consults getSelectedContestantIndex to decide
     * between selecting and toggling.
     */
    public interface ContestantClickListener {
        void onClickContestant(int pos);
        void onClickFavourite(int id, boolean isNowFavourite);
        int getSelectedContestantIndex();
        void changeContestantOrder(int currentPosition);
    }
}
