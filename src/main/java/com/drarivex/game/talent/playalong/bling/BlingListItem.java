/*
 * Holds one row of the bling list. After inflation it finds its label, thumbnail, highlight frame,
 * background and "new" tag; callers then set the text, image, "new" flag and selection through the
 * setters. The selection lives in its own flag and shows by toggling the highlight frame and the
 * background alpha. isSelected reports that flag, not the view's built-in selected state. The
 * setters need onFinishInflate to have run outside edit mode, since most of them use the child
 * views without a null check.
 */
package com.drarivex.game.talent.playalong.bling;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.talent.R;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.ui.views.TextViewCustomFont;

public class BlingListItem extends RelativeLayout {

    public BlingListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // the layouts that need to be toggled to show selected state
    private FrameLayout mLayoutBg;
    private TextViewCustomFont mBlingLabel;
    private ImageView mBlingThumb;
    private FrameLayout mBlingActive;
    private boolean mDrawerSelected = false;
    private int mPosition = -1;
    private TextView mBlingNewLabel;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // In the layout editor the lookups are skipped, so every child field stays null there.
        if (!isInEditMode()) {
            mLayoutBg = (FrameLayout) findViewById(R.id.layout_bg);
            mBlingLabel = (TextViewCustomFont) findViewById(R.id.txt_bling_label);
            mBlingThumb = (ImageView) findViewById(R.id.img_thumb);
            mBlingActive = (FrameLayout) findViewById(R.id.layout_active);
            mBlingNewLabel = (TextView) findViewById(R.id.text_new);
            mBlingNewLabel.setText(StringsConfig.getInstance().getJson().playalongBuzzerNew);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the tag's space, so rows with and without it lay out alike.
     */
    public void setItemNew(boolean isnew) {
        if (isnew) {
            mBlingNewLabel.setVisibility(View.VISIBLE);
        } else {
            mBlingNewLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the selected state of this Item
     * @param go true if the item is selected, false if it should be unselected.
     */
    public void setItemSelected(final boolean go) {
        // The flag is stored even when the children are not found, so isSelected still reports it.
        mDrawerSelected = go;
        if (mLayoutBg != null) {
            if (mDrawerSelected) {
                mBlingActive.setVisibility(View.VISIBLE);
                mBlingActive.setSelected(true);
                // A selected row's background goes from alpha 0.2 to 0.4.
                mLayoutBg.setAlpha(0.4f);
            } else {
                mBlingActive.setVisibility(View.INVISIBLE);
                mBlingActive.setSelected(false);
                mLayoutBg.setAlpha(0.2f);
            }
        }
    }

    @Override
    public boolean isSelected() {
        return mDrawerSelected;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the label's alpha changes; super.setEnabled is not called, so the view's own
        // enabled state stays as it was.
        if (enabled) {
            mBlingLabel.setAlpha(1.0f);
        } else {
            mBlingLabel.setAlpha(0.4f);
        }
    }

    public void setLabel(String label) {
        if (mBlingLabel != null) {
            mBlingLabel.setText(label);
        }
    }

    public void setImageUrl(final String url) {
        if (mBlingThumb != null && url != null && !url.isEmpty()) {
            // The thumbnail's pixel size is added to the URL by createParamUrl; a null or empty
            // URL leaves the current image.
            int button_width = getResources().getDimensionPixelSize(R.dimen.buzzer_thumb_width);
            int button_height = getResources().getDimensionPixelSize(R.dimen.buzzer_thumb_height);
            String param_url = ParamStringUtils.createParamUrl(url, button_width, button_height);
            Picasso.with(getContext()).load(param_url).into(mBlingThumb);
        }
    }

    public void setImageResource(int resource_id) {
        mBlingThumb.setImageResource(resource_id);
    }

    /**
     * The adapter sets this to the row's index in the list.
     */
    public void setPosition(final int pos) {
        mPosition = pos;
    }

    public int getPosition() {
        return mPosition;
    }
}
