/*
 * A list row for one tweet, showing the author name, handle, relative time, text and a circular
 * avatar. Callers store a Status with setStatus and then call updateUI, which reads it and fills
 * every child, so the status must be set before updateUI runs. The child views and the avatar size
 * are bound after inflation. On tablets, setSelected toggles a highlight overlay instead of the
 * normal selected state.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.utils.SocialViewUtils;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.social.twitter.TweetStore;
import com.drarivex.shared.ui.utils.CircleTransform;
import com.drarivex.shared.ui.utils.DateUtils;

import twitter4j.Status;
import twitter4j.User;

public class SocialListItem extends FrameLayout {

    private final Context mContext;
    private ImageView mAvatar;
    private Status mStatus = null;
    private int mAvatarSize;
    /**
     * True on screens with density above 1.0, where updateAvatarImage requests the larger avatar
     * variant.
     */
    private Boolean mUseBiggerTwitterAvatar = false;
    private TextView mTime;
    private TextView mAuthorName;
    private TextView mUsername;
    private TextView mStatusText;
    private ImageView mYourTimeline;
    private FrameLayout mLayoutSelected;

    public SocialListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public SocialListItem(Context context) {
        this(context, null, 0);
    }

    public SocialListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            mAvatar = (ImageView) findViewById(R.id.avatar);
            mAvatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.status_avatar_width);
            mTime = (TextView) findViewById(R.id.time);
            mAuthorName = (TextView) findViewById(R.id.author_name);
            mUsername = (TextView) findViewById(R.id.username);
            mStatusText = (TextView) findViewById(R.id.status);
            mYourTimeline=(ImageView) findViewById(R.id.image_yourtimeline);
            mUseBiggerTwitterAvatar = getResources().getDisplayMetrics().density > 1.0;
            mLayoutSelected = (FrameLayout) findViewById(R.id.layout_selected);
        }
    }


    /**
     * A non-empty URL is loaded with the default avatar as placeholder, resized square to
     * mAvatarSize and cropped by CircleTransform. A null or empty URL loads the default avatar
     * itself, resized but without the circle crop.
     */
    void updateAvatarImage(String url) {
        if (url != null && !url.isEmpty()) {
            // Replaces every occurrence of "_normal" with "_bigger". URLs without it load
            // unchanged.
            String s = mUseBiggerTwitterAvatar ? url.replace("_normal", "_bigger") : url;
            Picasso.with(mContext).
                    load(s).
                    placeholder(R.drawable.default_avatar).
                    resize(mAvatarSize, mAvatarSize).
                    transform(new CircleTransform()).
                    into(mAvatar);
        } else {
            Picasso.with(mContext).
                    load(R.drawable.default_avatar).
                    resize(mAvatarSize, mAvatarSize).
                    into(mAvatar);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Never calls super, so the view's own selected state does not change. On non-tablets the
        // call has no effect at all.
        if (Utils.isTablet()){
            if (selected){
                mLayoutSelected.setVisibility(VISIBLE);
            } else {
                mLayoutSelected.setVisibility(INVISIBLE);
            }
        }
    }

    public void updateUI() {
        String authorName = SocialViewUtils.getTweetAuthor(mStatus);
        // The trailing space only lasts until updateStandardUI overwrites the username text
        // without it.
        String username   = SocialViewUtils.getTweetUser(mStatus, getContext()) + " ";

        long tweetTimeStamp;
        // A retweet is timed by the original tweet's creation time rather than by the moment it
        // was retweeted.
        if (mStatus.isRetweet()) {
            tweetTimeStamp = mStatus.getRetweetedStatus().getCreatedAt().getTime();
        } else {
            tweetTimeStamp = mStatus.getCreatedAt().getTime();
        }

        // Formats the gap between the tweet time and the current time.
        String time       = DateUtils.getTwitterTimeOffset(tweetTimeStamp, System.currentTimeMillis());

        mAuthorName.setText(authorName);
        mUsername.setText(username);
        mTime.setText(time);

        // Set the Status ID on the avatar
        mAvatar.setTag(R.id.schedule_item_id, mStatus.getId());

        // Retweets show the original author's avatar. If that URL is null, the default avatar is
        // shown.
        if (mStatus.isRetweet() && mStatus.getRetweetedStatus() != null && mStatus.getRetweetedStatus().getUser() != null) {
            User retweetAuthor = mStatus.getRetweetedStatus().getUser();

            if (retweetAuthor.getProfileImageURL() != null) {
                updateAvatarImage(retweetAuthor.getProfileImageURL());
            } else {
                updateAvatarImage(null);
            }
        } else {
            // A non-retweet uses its author's own profile image. A null URL there falls back to
            // the default avatar inside updateAvatarImage.
            updateAvatarImage(mStatus.getUser().getProfileImageURL());
        }

        // Runs last, so its username text replaces the one set above.
        updateStandardUI();
    }

    /**
     * Fills in the tweet text and username, with links not clickable.
     */
    private void updateStandardUI() {
        if (mStatus != null) {
            // Clears any click listener and leaves the row non-clickable on a transparent
            // background.
            setOnClickListener(null);
            setClickable(false);
            setBackgroundResource(android.R.color.transparent);

            mStatusText.setEllipsize(TextUtils.TruncateAt.END);
            mStatusText.setLinksClickable(false);
            // With no movement method and links not clickable, links in the status text do not
            // respond to taps.
            mStatusText.setMovementMethod(null);
            mStatusText.setText(SocialViewUtils.getStatusWithDisplayURLs(mStatus));

            mUsername.setLinksClickable(false);
            mUsername.setMovementMethod(null);
            mUsername.setText(SocialViewUtils.getTweetUser(mStatus, getContext()));

            // The timeline image is hidden for every status shown.
            mYourTimeline.setVisibility(GONE);
            if ((mStatus.getUser().getId() != TweetStore.getInstance().getAccount().getUserId()) //check if not user
                    && (TweetStore.getInstance().getAccount().isFriend(mStatus.getUser()))) { //check if user following.
            }
        }
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Only stores the status; updateUI must be called afterward to refresh the views.
     */
    public void setStatus(Status status) {
        mStatus = status;
    }

}
