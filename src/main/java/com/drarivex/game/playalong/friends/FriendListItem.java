/*
 * Renders one friend avatar with a circular image, a single ring border or a two-half border, and
 * a selection arrow with highlight. The single ring and the two halves exclude each other: setting
 * one visible colour hides or clears the other. The adapter drives it through updateAvatarImage,
 * the two border setters and setSelectedArrowVisible, and these need onFinishInflate to have bound
 * the child views first.
 */
package com.drarivex.game.playalong.friends;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.shared.ui.utils.CircleTransform;

public class FriendListItem extends FrameLayout
{
    private final Context mContext;
    private ImageView mAvatar;
    private FrameLayout mAvatarBorder;
    private FrameLayout mAvatarHighlight;
    private ImageView mSelectedArrow;
    private View mLeftBorder;
    private View mRightBorder;
    private int mAvatarSize;

    public FriendListItem(Context context)
    {
        this(context, null, 0);
    }

    public FriendListItem(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public FriendListItem(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        mContext = context;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Child views are not bound in the layout editor, so the null checks in later methods
        // guard that case.
        if(!isInEditMode())
        {
            mAvatar = (ImageView) findViewById(R.id.avatar);
            mAvatarBorder = (FrameLayout) findViewById(R.id.avatar_border);
            mAvatarHighlight = (FrameLayout) findViewById(R.id.avatar_highlight);
            mSelectedArrow = (ImageView) findViewById(R.id.selected_arrow);
            mLeftBorder = findViewById(R.id.dual_border_left);
            mRightBorder = findViewById(R.id.dual_border_right);
            mAvatarSize = mContext.getResources().getDimensionPixelSize(R.dimen.social_bar_avatar_width);

            setSelectedArrowVisible(false, false);
            setDefaultAvatar();
        }
    }

    public void setDefaultAvatar()
    {
        if(mAvatar != null)
        {
            Picasso.with(mContext)
                   .load(R.drawable.xf_generic_avatar)
                   .transform(new CircleTransform())
                   .into(mAvatar);
        }
    }

    public void updateAvatarImage(String url)
    {
        // A null or empty URL falls back to the generic avatar; otherwise the image is resized to
        // the avatar size, cropped and clipped to a circle.
        if(url != null && !url.isEmpty() && mAvatar != null)
        {
            Picasso.with(mContext)
                   .load(url)
                   .resize(mAvatarSize, mAvatarSize)
                   .centerCrop()
                   .placeholder(R.drawable.circle_black)
                   .transform(new CircleTransform())
                   .into(mAvatar);
        }
        else
        {
            setDefaultAvatar();
        }
    }

    public void setImageBorderColor(int resource)
    {
        if(mAvatarBorder != null)
        {
            // Resource 0 gives colour -1, which as an ARGB int is opaque white; a positive id is
            // resolved to its colour. Both hide the two halves.
            if (resource >= 0)
            {
                mAvatarBorder.setVisibility(View.VISIBLE);
                GradientDrawable shapeDrawable = (GradientDrawable) mAvatarBorder.getBackground();
                int newcolor = -1;
                if (resource > 0)
                {
                    newcolor = getResources().getColor(resource);
                }
                shapeDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.social_bar_border), newcolor);

                // Passing -1 takes the branch that only hides the half, so this call and the one
                // back in setDualBorderColor cannot recurse endlessly.
                setDualBorderColor(-1, DualChoiceDrawable.Orientation.LEFT);
                setDualBorderColor(-1, DualChoiceDrawable.Orientation.RIGHT);
            }
            else
            {
                // A negative resource keeps the ring in place but strokes it transparent, which is
                // how setDualBorderColor hides it.
                GradientDrawable shapeDrawable = (GradientDrawable) mAvatarBorder.getBackground();
                int newcolor = getResources().getColor(android.R.color.transparent);
                shapeDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen.social_bar_border), newcolor);
            }
        }
    }

    public void setDualBorderColor(int colorResource, DualChoiceDrawable.Orientation orientation)
    {
        View view;
        if(orientation == DualChoiceDrawable.Orientation.LEFT)
        {
            view = mLeftBorder;
        }
        else
        {
            view = mRightBorder;
        }

        if(view != null)
        {
            // A new DualChoiceDrawable is built on each call, and the single ring is made
            // transparent so only the halves show.
            if (colorResource >= 0)
            {

                float stroke = getResources().getDimension(R.dimen.social_bar_dual_border);
                int color = getResources().getColor(colorResource);
                DualChoiceDrawable leftDrawable = new DualChoiceDrawable(color, orientation, stroke);
                view.setBackground(leftDrawable);

                setImageBorderColor(-1);
                view.setVisibility(VISIBLE);
            }
            else
            {
                // GONE marks a half as unused; setSelectedArrowVisible leaves GONE halves alone.
                view.setVisibility(GONE);
            }
        }
    }

    public void setSelectedArrowVisible(boolean visible, boolean animate)
    {
        if(visible)
        {
            mSelectedArrow.setVisibility(View.VISIBLE);
            mAvatarHighlight.setVisibility(View.VISIBLE);
            if(animate)
            {
                mSelectedArrow.setAlpha(0.f);
                mSelectedArrow.animate().alpha(1.f);

                mAvatarHighlight.setAlpha(0.f);
                mAvatarHighlight.animate().alpha(1.f);

                // When animated, the halves fade by alpha rather than visibility. The unselected
                // branch restores alpha 1 and sets VISIBLE (unless a half is GONE), which undoes either path.
                mLeftBorder.animate().alpha(0.f);
                mRightBorder.animate().alpha(0.f);
            }
            else
            {
                mSelectedArrow.setAlpha(1.f);
                mAvatarHighlight.setAlpha(1.f);

                mLeftBorder.setVisibility(View.INVISIBLE);
                mRightBorder.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            if(animate)
            {
                // The animated fade leaves the arrow and highlight VISIBLE at zero alpha, while
                // the non-animated path sets them INVISIBLE.
                mSelectedArrow.animate().alpha(0.f);
                mAvatarHighlight.animate().alpha(0.f);

                mLeftBorder.animate().alpha(1.f);
                mRightBorder.animate().alpha(1.f);
            }
            else
            {
                mSelectedArrow.setVisibility(View.INVISIBLE);
                mAvatarHighlight.setVisibility(View.INVISIBLE);

                mLeftBorder.setAlpha(1.f);
                mRightBorder.setAlpha(1.f);
            }

            // Halves set to GONE belong to single-border mode and must stay hidden, so only
            // INVISIBLE ones are restored.
            if(mLeftBorder.getVisibility() != View.GONE)
            {
                mLeftBorder.setVisibility(View.VISIBLE);
            }
            if(mRightBorder.getVisibility() != View.GONE)
            {
                mRightBorder.setVisibility(View.VISIBLE);
            }
        }
    }
}
