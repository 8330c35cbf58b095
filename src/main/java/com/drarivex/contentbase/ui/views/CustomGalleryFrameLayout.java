/*
 * A gallery item made of a category label and a highlight image. Its selected look follows only
 * explicit calls, not the Gallery's own selection. setSelected is overridden with an empty body so
 * the parent Gallery cannot change the state. The owner calls setActuallySelected instead, which
 * sets the real selected state and swaps the label color and highlight visibility. Both colors are
 * read from resources once, after inflation.
 */
package com.drarivex.contentbase.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivex.contentbase.R;

public class CustomGalleryFrameLayout extends FrameLayout {

    private TextView mTextLabel;
    private ImageView mCategoryBackground;
    private int mCategoryTextColorSelected, mCategoryTextColorDeselected;

    public CustomGalleryFrameLayout(Context context) {
        super(context);
        mTextLabel = null;
    }

    public CustomGalleryFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextLabel = null;
    }

    public CustomGalleryFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTextLabel = null;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor nothing is bound, so setActuallySelected still sets the selected
        // state but leaves the text color and highlight untouched.
        if (!isInEditMode()) {
            mTextLabel = (TextView) findViewById(R.id.categoryText);
            mCategoryBackground = (ImageView) findViewById(R.id.categoryHighlight);

            mCategoryTextColorSelected = mTextLabel.getResources().getColor(R.color.latest_category_selected_font);
            mCategoryTextColorDeselected = mTextLabel.getResources().getColor(R.color.latest_category_deselected_font);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        //override this to disable the gallery from selecting us.
    }

    /**
     * Returns the parent only when it is a Gallery, and null otherwise.
     */
    private Gallery getParentGallery() {
        Gallery parentGallery = null;
        ViewParent parent = getParent();
        if (parent instanceof Gallery) {
            parentGallery = (Gallery) parent;
        }
        return parentGallery;
    }


    /**
     * Calls the superclass setSelected directly to bypass the empty override. INVISIBLE rather
     * than GONE keeps the highlight's space in the layout while deselected. Only
     * isActuallySelected affects the result.
     */
    public void setActuallySelected(boolean isActuallySelected, boolean isLastCategory) {
        super.setSelected(isActuallySelected);
        if (mTextLabel != null && mCategoryBackground != null) {
            if (isActuallySelected) {
                mTextLabel.setTextColor(mCategoryTextColorSelected);
                mCategoryBackground.setVisibility(View.VISIBLE);
            } else {
                mTextLabel.setTextColor(mCategoryTextColorDeselected);
                mCategoryBackground.setVisibility(View.INVISIBLE);
            }
        }
    }
}
