/*
 * A FrameLayout row that shows one user's avatar, name, score and rank. The child views are looked
 * up once inflation finishes, so setDetails only draws after that point; before it, the call just
 * stores the user and returns. The avatar is loaded through Picasso as a circle, using a sized
 * copy of the user's URL when there is one and the bundled generic avatar otherwise.
 */
package com.drarivex.game.ui.items;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameUser;
import com.drarivex.shared.engine.GameUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.ui.utils.CircleTransform;

public class ScoreboardItem extends FrameLayout {

    private TextView mTextName;
    private TextView mTextScore;
    private ImageView mAvatarImage;
    private TextView mTextRank;
    /**
     * Kept so Picasso.with can be given the view's own context.
     */
    private Context mContext;

    /**
     * Assigned before the early returns in setDetails, so it holds the last user passed even when
     * nothing was drawn.
     */
    private GameUser mItemData = null;

    public ScoreboardItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public ScoreboardItem(Context context) {
        this(context, null, 0);
    }

    public ScoreboardItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor the lookups are skipped, so the fields stay null and setDetails
        // returns early.
        if (!isInEditMode()) {
            mAvatarImage = (ImageView) findViewById(R.id.avatar);
            mTextScore = (TextView) findViewById(R.id.text_score);
            mTextRank = (TextView) findViewById(R.id.text_rank);
            mTextName = (TextView) findViewById(R.id.text_name);
        }
    }

    public void setDetails(GameUser user) {

        Log.d(getClass().getSimpleName(), "#$# setDetails. setting scoreboard item details");

        mItemData = user;

        // The text views are still null if setDetails runs before onFinishInflate or in edit mode,
        // and mTextRank stands in for all four views here.
        if (mTextRank == null) {
            Log.d(getClass().getSimpleName(), "#$# setDetails. returning");
            return;
        }

        if (user == null) {
            Log.d(getClass().getSimpleName(), "#$# setDetails. returning");
            return;
        }

        if (null != user) {
            if (user.avatar_url != null && !user.avatar_url.isEmpty()) {
                Log.d(getClass().getSimpleName(), "#$# setDetails. setting avatar");

                // The same dimension is used for width and height, so a square avatar is
                // requested.
                int avatar_size = (int) getResources().getDimension(R.dimen.social_bar_avatar_width);
                String resized_url = GameUtils.getSizedAvatarUrl(user.avatar_url, true, avatar_size, avatar_size);

                Picasso.with(mContext)
                        .load(resized_url)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(mAvatarImage);
            } else {
                if (user.avatar_url != null) {
                    Log.d(getClass().getSimpleName(), "#$# setDetails. setting placeholder. avatar_url == '" + user.avatar_url + "'");
                } else {
                    Log.d(getClass().getSimpleName(), "#$# setDetails. setting placeholder. avatar_url IS NULL");
                }
                Picasso.with(mContext)
                        .load(R.drawable.xf_generic_avatar)
                        .placeholder(R.drawable.circle_black)
                        .transform(new CircleTransform())
                        .fit()
                        .into(mAvatarImage);
            }

            if (user.name != null && !user.name.isEmpty()) {
                mTextName.setText(user.name);
            } else {
                // A null or empty name falls back to the configured default player name.
                mTextName.setText(StringsConfig.getInstance().getJson().defaultPlayerName);
            }
        }

        // With a null score the view keeps whatever text it already shows, so a reused row can
        // show a stale score.
        if (null != user && null != user.score && null != mTextScore) {
            mTextScore.setText(GameUtils.createFormattedOrdinalNumber(user.score.intValue()));
        }

        if (null != user && null != user.rank && null != mTextRank) {
            Log.d(getClass().getSimpleName(), "#$# user rank == " + user.rank);
            // A rank of 0 is shown as blank. A null rank reaches the else branch and also clears
            // the text.
            if (user.rank.intValue() == 0) mTextRank.setText("");
            else mTextRank.setText(GameUtils.createFormattedOrdinalNumberWithSuffix(user.rank.intValue()));
        }else {
            mTextRank.setText("");
        }
    }
}
