/*
 * Shows the detail of one feed item: avatar, main image, username, like count, relative date and
 * caption. The item can arrive through setFeedItem before or after onCreateView. Both paths call
 * updateItem, which checks each view for null, so whichever runs second completes the display. The
 * follow button opens the item's link, in the app named on the intent if it is installed,
 * otherwise in any handler for the link.
 */
package com.drarivex.contentbase.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.InstagramJson;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.ui.fragments.TabFragment;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;

public class InstagramDetailFragment extends TabFragment {

    /**
     * Null until onCreateView looks them up, so updateItem and the image loaders check each one.
     */
    private ImageView mAvatar;
    private ImageView mItemImage;

    private TextView mTextUsername;
    private TextView mTextLikes;
    private TextView mTextDate;
    private TextView mTextCaption;

    /**
     * Null until setFeedItem is called; until then updateItem leaves the views as inflated.
     */
    private InstagramJson.FeedItem mFeedItem = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = null;
        } else {
            // The button may be absent from the layout, so its listener is only set when it is
            // found.
            LinearLayout instagramFollowButton = (LinearLayout) view.findViewById(R.id.instagram_button);
            if (instagramFollowButton != null) {
                instagramFollowButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // launch the app to show this particular image
                        if (mFeedItem != null && mFeedItem.link != null && !mFeedItem.link.isEmpty()) {
                            openInstagramImage(mFeedItem.link);
                        }
                    }
                });
            }

            StringsConfig.setTextViewText(view, R.id.text_view_on_instagram, StringsConfig.getInstance().getJson().instagramOpenInInstagram);

            mAvatar = (ImageView) view.findViewById(R.id.avatar);
            mItemImage = (ImageView) view.findViewById(R.id.image_item);

            mTextUsername = (TextView) view.findViewById(R.id.username);
            mTextLikes = (TextView) view.findViewById(R.id.text_likes);
            mTextDate = (TextView) view.findViewById(R.id.text_date);
            mTextCaption = (TextView) view.findViewById(R.id.text_caption);
            // Called after every view lookup, so an item set before the view existed is drawn now.
            updateItem();
        }
        return view;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_instagram_detail;
    }

    private void updateItem() {
        if (mFeedItem != null) {
            // The user and likes fields are read without null checks, so the item must include
            // them.
            updateAvatarImage(mFeedItem.user.profile_picture);
            updateItemImage(mFeedItem.getStandardImage());
            if (mTextUsername != null) {
                mTextUsername.setText(mFeedItem.user.username);
            }
            if (mTextLikes != null) {
                mTextLikes.setText(String.format(StringsConfig.getInstance().getJson().instagramNumberOfLikes, String.valueOf(mFeedItem.likes.count)));
            }
            if (mTextDate != null) {
                // created_time is in seconds; for example, 1500000000 becomes 1500000000000 ms
                // before it is compared with the current time.
                long mediaTimeMillis = (mFeedItem.created_time * 1000L);
                long currentTimeMillis = System.currentTimeMillis();
                String timeAgo = DateUtils.getTwitterTimeOffset(mediaTimeMillis, currentTimeMillis);
                mTextDate.setText(timeAgo);
            }
            if (mTextCaption != null) {
                // The caption is shown only when it has non-empty text; otherwise it is hidden and
                // takes no space.
                if (mFeedItem.caption != null && mFeedItem.caption.text != null && !mFeedItem.caption.text.isEmpty()) {
                    mTextCaption.setVisibility(View.VISIBLE);
                    mTextCaption.setText(mFeedItem.caption.text);
                } else {
                    mTextCaption.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * Safe to call before or after the view is created, because updateItem skips views that are
     * still null.
     */
    public void setFeedItem(InstagramJson.FeedItem feedItem)
    {
        mFeedItem = feedItem;
        updateItem();
    }

    private void openInstagramImage(String instagramLink) {
        Uri uri = Uri.parse(instagramLink);
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

        // Setting the package sends the link to that app; if it is not installed, startActivity
        // throws and the catch repeats the intent without a package.
        likeIng.setPackage("com.instagram.android");

        try {
            startActivity(likeIng);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(instagramLink)));
        }
    }

    void updateAvatarImage(String avatarUrl)
    {
        if (mAvatar != null)
        {
            // The application context is used for image loading, so requires the fragment to still
            // be attached to an activity.
            Context context = getActivity().getApplicationContext();
            int imageSize = context.getResources().getDimensionPixelSize(R.dimen.social_detail_avatar_size);

            // Load missing avatar image
            if (avatarUrl == null || avatarUrl.isEmpty()) {
                Picasso.with(context).load(R.drawable.default_avatar).resize(imageSize, imageSize).into(mAvatar);
            } else {
                Picasso.with(context).load(avatarUrl).placeholder(R.drawable.default_avatar).resize(imageSize, imageSize).transform(new CircleTransform()).into(mAvatar);
            }
        }
    }

    void updateItemImage(String imageUrl)
    {
        if (mItemImage != null)
        {
            Context context = getActivity().getApplicationContext();

            // A null or empty URL leaves the current image unchanged.
            if (imageUrl != null && !imageUrl.isEmpty()) {
                Picasso.with(context).load(imageUrl).placeholder(R.drawable.img_bg_instagram_base).fit().centerCrop().into(mItemImage);
            }
        }
    }
}
