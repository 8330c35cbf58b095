/*
 * Feeds a list of friends' avatars, each drawn as a FriendListItem with a border colour from the
 * parent fragment. Once a friend is selected, the list is frozen against new pools and every other
 * item is dimmed. In dual-rater mode each avatar gets two half borders, one per choice index,
 * instead of one full ring.
 */
package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.game.R;
import com.drarivex.game.shared.engine.types.EventJson;
import com.drarivex.game.shared.interfaces.GameFragmentInterface;
import com.drarivex.shared.engine.GameUtils;

import java.util.List;

public class FriendListAdapter extends BaseAdapter
{
    private final Context mContext;

    /**
     * Avatar size in pixels, used as both width and height when building the avatar URL.
     */
    private final int mAvatarHeightAndWidth;

    private List<EventJson.EventFriends> mFriendPool;

    /**
     * getView calls the parent for border colours, so setParent must be called before the list is
     * shown.
     */
    private GameFragmentInterface mParent;

    //whether or not to use the bigger twitter avatars
    private Boolean mUseBiggerTwitterAvatar = false;

    /**
     * Empty means nothing is selected; the id is compared case-insensitively with friend ids.
     */
    private String mSelectedId = "";
    private boolean mIsDualRater = false;

    public FriendListAdapter(Context context)
    {
        super();

        this.mContext = context;
        mFriendPool = null;
        mParent = null;
        mAvatarHeightAndWidth = (int)context.getResources().getDimension(R.dimen.social_bar_avatar_width);

        //use the bigger twitter avatars on higher density screens
        mUseBiggerTwitterAvatar = context.getResources()
                                         .getDisplayMetrics()
                                         .density > 1.0;
    }

    public void setParent(GameFragmentInterface parent)
    {
        mParent = parent;
    }

    public void updateFriendPool(List<EventJson.EventFriends> friendpool)
    {
        //don't update the friend pool once a selection has been made
        if (mSelectedId.isEmpty())
        {
            mFriendPool = friendpool;
            notifyDataSetChanged();
        }
    }

    /**
     * Passing an empty id clears the selection and lets updateFriendPool accept pools again.
     */
    public void setFriendGraphicSelected(String id)
    {
        mSelectedId = id;

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mFriendPool != null ? mFriendPool.size() : 0;
    }

    @Override
    public EventJson.EventFriends getItem(int position)
    {
        return mFriendPool != null ? mFriendPool.get(position) : null;
    }

    @Override
    public long getItemId(int position)
    {
        // The position stands in as the id, so ids are not stable when the pool changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Recycled views are reused as FriendListItem; the inflated layout must have that class at
        // its root.
        FriendListItem listItem = (FriendListItem) convertView;

        if (listItem == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            listItem = (FriendListItem) inflater.inflate(R.layout.frag_friend_item, parent, false);
        }

        String avatarurl = getItem(position).avatar_url;
        if(avatarurl != null)
        {
            listItem.updateAvatarImage(GameUtils.getSizedAvatarUrl(avatarurl, mUseBiggerTwitterAvatar, mAvatarHeightAndWidth, mAvatarHeightAndWidth));
        }

        if(mIsDualRater)
        {
            // The parent is asked for choice index 0 for the left half and index 1 for the right
            // half.
            int leftBorderResource = mParent.getBorderResourceForFriend(getItem(position), 0);
            int rightBorderResource = mParent.getBorderResourceForFriend(getItem(position), 1);
            listItem.setDualBorderColor(leftBorderResource, DualChoiceDrawable.Orientation.LEFT);
            listItem.setDualBorderColor(rightBorderResource, DualChoiceDrawable.Orientation.RIGHT);
        }
        else
        {
            int border_resource = mParent.getBorderResourceForFriend(getItem(position), 0);
            listItem.setImageBorderColor(border_resource);
        }


        // The selected friend shows its arrow at full opacity; once any selection exists the
        // others fade to half opacity, and with no selection all stay opaque.
        if (getItem(position).id.equalsIgnoreCase(mSelectedId))
        {
            listItem.setSelectedArrowVisible(true, true);
            listItem.animate().alpha(1.f);
        }
        else
        {
            listItem.setSelectedArrowVisible(false, true);
            if(!mSelectedId.isEmpty())
            {
                listItem.animate().alpha(0.5f);
            }
            else
            {
                listItem.animate().alpha(1.f);
            }
        }
        return listItem;
    }

    public void setDualRaterStyle(boolean dualRater)
    {
        // Only a real change redraws the list.
        if(mIsDualRater != dualRater)
        {
            mIsDualRater = dualRater;
            notifyDataSetChanged();
        }
    }
}
