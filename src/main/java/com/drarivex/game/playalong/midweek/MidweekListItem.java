/*
 * A list or pager cell that loads a banner into its image with Picasso, requesting a URL sized to
 * the image's measured width at a fixed ratio, with rounded corners. setImageUrl stores the
 * request and loads only once the width is known. A one-shot global layout listener records the
 * width after the first layout and replays the stored request.
 */
package com.drarivex.game.playalong.midweek;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.game.R;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.ui.utils.RoundedTransform;

/**
 * Midweek list item that shows a rounded banner image.
 */

public class MidweekListItem extends FrameLayout {

    private ImageView mImage;

    /**
     * Stays 0 until the first layout; setImageUrl loads nothing while it is 0.
     */
    private int mMeasuredWidth = 0;
    private Context mContext;
    /**
     * The last requested URL and placeholder are kept so the layout listener can replay a request
     * made before measurement.
     */
    private String mUrl = "";
    private int mDefaultImageRes = -1;

    public MidweekListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public MidweekListItem(Context context) {
        this(context, null);
        mContext = context;
    }

    public MidweekListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        if (!isInEditMode()) {
            mImage = (ImageView) findViewById(R.id.item_image);
            mImage.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The width is read after layout, and the stored request is replayed
                            // with it. The listener then removes itself, so this happens once per
                            // inflated cell.
                            mMeasuredWidth = mImage.getWidth();
                            setImageUrl(mUrl, mDefaultImageRes);

                            if (mImage != null) {
                                // Below API 16 only the older removeGlobalOnLayoutListener name
                                // exists.
                                if (Build.VERSION.SDK_INT < 16) {
                                    mImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                } else {
                                    mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                }
                            }
                        }
                    }
            );
        }
    }

    public void setImageUrl(String url, int default_image_res_id) {
        mUrl = url;
        mDefaultImageRes = default_image_res_id;

        //Don't download until we know the pixel width
        if (mMeasuredWidth > 0) {
            if (mUrl != null && !mUrl.isEmpty()) {
                // The request URL is built from the measured pixel width and the ratio constant,
                // so the download matches the image's width.
                String param_url = ParamStringUtils.createParamUrl(url, mMeasuredWidth, ParamStringUtils.ImageRatio.RATIO_2_22TO1);
                Picasso.with(mContext).load(param_url).noFade().transform(new RoundedTransform(2, 2)).into(mImage);
            } else {
                // A null or empty URL loads the placeholder resource instead, with the same
                // rounding. A new load into the same ImageView replaces any earlier Picasso
                // request for it.
                Picasso.with(mContext).load(mDefaultImageRes).noFade().transform(new RoundedTransform(2, 2)).into(mImage);
            }
        }
    }
}
