/*
 * Shows one contestant in a FrameLayout. After inflation the child views are looked up once, and
 * callers then push the name, team, image, dimmed, winner and favourite state through setters.
 * Every setter except setImageUrl does nothing when its child was not bound, as happens in the
 * layout editor. The stored id and the image and favourite views are exposed so callers can attach
 * click handling and tell which contestant was acted on.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;

public class ContestantAvatar extends FrameLayout {

    /**
     * Stays -1 until setContestantId receives a positive id. A zero or negative id leaves the
     * previous value in place.
     */
    public int mId = -1;
    private FrameLayout mContainer;
    private TextView mTeamName;
    private ImageView mWinner;
    private TextView mContestantName;
    private ImageView mImage;
    private ImageView mFavourite;

    public ContestantAvatar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContestantAvatar(Context context) {
        this(context, null, 0);
    }

    public ContestantAvatar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the lookups and the strings singleton are skipped, so every child
        // field stays null.
        if (!isInEditMode()) {
            mContainer = (FrameLayout) findViewById(R.id.contestant_avatar_container);
            mTeamName = (TextView) findViewById(R.id.team_name);
            mWinner = (ImageView) findViewById(R.id.winner);
            mContestantName = (TextView) findViewById(R.id.contestant_name);
            mImage = (ImageView) findViewById(R.id.contestant_avatar);
            mFavourite = (ImageView) findViewById(R.id.contestant_favourite);

            // The vote label text comes from the configured strings rather than from the layout.
            StringsConfig.setTextViewText(this, R.id.vote_for, StringsConfig.getInstance().getJson().stringVoteFor);
        }
    }

    public void setImageUrl(String url) {
        // The avatar's pixel dimensions from resources are passed to createParamUrl. A null result
        // loads nothing and leaves the current image showing.
        int avatarWidth = getContext().getResources().getDimensionPixelSize(R.dimen.contestant_avatar_width);
        int avatarHeight = getContext().getResources().getDimensionPixelSize(R.dimen.contestant_avatar_height);
        String param_url = ParamStringUtils.createParamUrl(url, avatarWidth, avatarHeight);
        if (param_url != null) {
            Picasso.with(getContext()).load(param_url).into(mImage);
        }
    }

    public void setContestantName(String name) {
        if (mContestantName != null) {
            mContestantName.setText(name);
        }
    }

    public void setTeamName(String team) {
        if (mTeamName != null) {
            mTeamName.setText(team);
        }
    }

    public void setDimmed(boolean eliminated) {
        if (mContainer != null) {
            // A dimmed contestant is drawn at 0.4 alpha and every other contestant at full
            // opacity.
            mContainer.setAlpha(eliminated ? 0.4f : 1f);
        }
    }

    public void setWinner(boolean winner) {
        if (mWinner != null) {
            mWinner.setVisibility(winner ? View.VISIBLE : View.GONE);
        }
    }

    public void setFavourite(boolean fav) {
        if (mFavourite != null) {
            mFavourite.setSelected(fav);
        }
    }

    public void setContestantId(int id) {
        if (id > 0) {
            mId = id;
        }
    }

    public int getContestantId() {
        return mId;
    }

    public ImageView getClickableArea() {
        return mImage;
    }

    public ImageView getFavouriteButton() {
        return mFavourite;
    }

}
