/*
 * Base adapter for gallery images held in a fixed array, with a shared holder that loads each
 * image through Picasso at a size fitted to the measured width of its ImageView. The holder
 * registers a one-shot global layout listener, so loading waits for the first layout while the
 * width is still zero. Loading shows any earlier cached URL first, then swaps in the width-sized
 * 16:9 URL and records that URL in the image's cached_image_url once it loads. fetchOffScreenImage
 * warms Picasso's cache for neighbours with the same URL.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.types.NewsItemDetails;

public abstract class GalleryImageAdapter extends BaseAdapter {
    private final Context mContext;
    private final NewsItemDetails.GalleryImage[] mGalleryImages;

    GalleryImageAdapter(Context context, NewsItemDetails.GalleryImage[] galleryImages) {
        super();
        mContext = context;
        mGalleryImages = galleryImages;
    }

    Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mGalleryImages.length;
    }

    @Override
    public Object getItem(int position) {
        return getGalleryImage(position);
    }

    public NewsItemDetails.GalleryImage getGalleryImage(int position) {
        // Returns null for negative or too-large positions, so callers can ask for the neighbours
        // of the first and last image freely.
        return mGalleryImages != null && position >= 0 && position < mGalleryImages.length ? mGalleryImages[position] : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Subclasses supply the ImageView id. One holder is tied to one item view and keeps its
     * measured width for every image it later shows.
     */
    static abstract class ViewHolderBase implements ViewTreeObserver.OnGlobalLayoutListener {
        protected abstract int getImageResId();

        final ImageView mImage;
        NewsItemDetails.GalleryImage mGalleryImage;
        /**
         * Zero until the ImageView has been measured. Once non-zero it is never re-read, so later
         * layouts at a new width do not resize the request.
         */
        int mMeasuredImageViewWidth;

        public ViewHolderBase(View imageView) {
            mImage = (ImageView) imageView.findViewById(getImageResId());
            mImage.getViewTreeObserver().addOnGlobalLayoutListener(this);
        }

        public void populate(NewsItemDetails.GalleryImage galleryImage) {
            // Reloads only when the incoming param_image differs, ignoring case, from the one
            // already shown, so repeated getView calls for the same image do no work. galleryImage
            // must not be null.
            if(mGalleryImage == null || mGalleryImage.param_image == null || !mGalleryImage.param_image.equalsIgnoreCase(galleryImage.param_image)) {
                mGalleryImage = galleryImage;
                setImage();
            }
        }

        public void fetchOffScreenImage(NewsItemDetails.GalleryImage galleryImage) {
            // Builds the same width-based 16:9 URL that setImage will request, so the prefetched
            // result can serve the later load from Picasso's cache. Nothing is fetched before the
            // width is known.
            if(galleryImage != null && galleryImage.param_image != null && !galleryImage.param_image.isEmpty() && mMeasuredImageViewWidth != 0) {
                String paramImageUrl = ParamStringUtils.createParamUrl(galleryImage.param_image, mMeasuredImageViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);
                Picasso.with(AppContextProvider.getContext())
                        .load(paramImageUrl)
                        .fetch();
            }
        }

        @Override
        public void onGlobalLayout() {
            // One-shot: removing the listener first keeps later layout passes from reloading the
            // image.
            mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            setImage();
        }

        void setImage() {
            // When populate calls this before the first layout, the width is still zero and
            // nothing loads. onGlobalLayout then calls it again with a measured width.
            if(mMeasuredImageViewWidth == 0) {
                mMeasuredImageViewWidth = mImage.getMeasuredWidth();
            }

            if(mMeasuredImageViewWidth != 0 && mGalleryImage.param_image != null && !mGalleryImage.param_image.isEmpty()) {
                final String sizedImage = ParamStringUtils.createParamUrl(mGalleryImage.param_image, mMeasuredImageViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);

                // cached_image_url must be non-null here. When it holds a different URL, that
                // image is shown first as a quick placeholder, and the sized image is then loaded
                // over it with the current drawable as its placeholder, so the view never blanks.
                // When the cached URL is empty or already equals the sized one, the sized image is
                // loaded directly.
                if(!mGalleryImage.cached_image_url.isEmpty() && !mGalleryImage.cached_image_url.equalsIgnoreCase(sizedImage)) {
                    Log.debug(getClass(), "Picasso using cached image as placeholder: " + mGalleryImage.cached_image_url);
                    Picasso.with(AppContextProvider.getContext())
                            .load(mGalleryImage.cached_image_url)
                            .noFade()
                            .placeholder(R.drawable.placeholder_img)
                            .fit()
                            .into(mImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    Log.debug(getClass(), "Cached image load succeeded. Picasso now fetching sized image: " + sizedImage);
                                    Picasso.with(AppContextProvider.getContext())
                                            .load(sizedImage)
                                            .noFade()
                                            .fit()
                                            .placeholder(mImage.getDrawable())
                                            .into(mImage, new Callback() {
                                                @Override
                                                public void onSuccess() {
                                                    // Recording the sized URL means the next setImage
                                                    // for this image at the same width takes the direct
                                                    // branch.
                                                    mGalleryImage.cached_image_url = sizedImage;
                                                }

                                                @Override
                                                public void onError() {

                                                }
                                            });
                                }

                                @Override
                                public void onError() {
                                    // If the earlier URL fails to load, the sized image is loaded
                                    // with the standard placeholder instead.
                                    Log.debug(getClass(), "Cached image load failed. Picasso now fetching sized image: " + sizedImage);
                                    Picasso.with(AppContextProvider.getContext())
                                            .load(sizedImage)
                                            .placeholder(R.drawable.placeholder_img)
                                            .noFade()
                                            .fit()
                                            .into(mImage);
                                }
                            });
                } else {
                    Log.debug(getClass(), "Picasso fetching sized image: " + sizedImage);
                    Picasso.with(AppContextProvider.getContext())
                            .load(sizedImage)
                            .placeholder(R.drawable.placeholder_img)
                            .into(mImage, new Callback() {
                                @Override
                                public void onSuccess() {
                                    // Recording the URL here lets a later setImage at the same
                                    // width skip the placeholder step.
                                    mGalleryImage.cached_image_url = sizedImage;
                                }

                                @Override
                                public void onError() {
                                }
                            });
                }
            }
        }
    }
}
