/*
 * Serves full-screen gallery images, reusing item views and their holders. After showing an image,
 * it asks Picasso to prefetch the neighbouring images so a swipe finds them ready. The holder only
 * supplies the full-screen image id to the shared base holder, and loading and sizing come from
 * GalleryImageAdapter.
 */
package com.drarivex.contentbase.ui.adapters;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.types.NewsItemDetails;

public class GalleryFullScreenAdapter extends GalleryImageAdapter {

    private final GalleryFullScreenAdapterListener mListener;

    public GalleryFullScreenAdapter(GalleryFullScreenAdapterListener listener, FragmentActivity activity, NewsItemDetails.GalleryImage[] galleryImages) {
        super(activity, galleryImages);
        mListener = listener;
    }

    private FragmentActivity getActivity() {
        // The context given at construction is a FragmentActivity, so this cast holds.
        return (FragmentActivity)(getContext());
    }

    @Override
    public View getView(final int position, View imageView, ViewGroup parent) {
        if (imageView == null) {
            imageView = View.inflate(getContext(), R.layout.cv_gallery_news_item_full, null);
        }
        ViewHolder holder = (ViewHolder) imageView.getTag();
        if (holder == null) {
            holder = new ViewHolder(imageView, mListener, getActivity());
            imageView.setTag(holder);
        }

        holder.populate(getGalleryImage(position));
        // Neighbours outside the array come back null and are skipped, so at position 0 only
        // position 1 is prefetched. Prefetching also does nothing until the holder has measured
        // its width.
        holder.fetchOffScreenImage(getGalleryImage(position - 1));
        holder.fetchOffScreenImage(getGalleryImage(position + 1));


        return imageView;
    }


    public interface GalleryFullScreenAdapterListener {
        void prev();
        void next();
    }

    private static class ViewHolder extends ViewHolderBase {
        public ViewHolder(View imageView, GalleryFullScreenAdapterListener listener, FragmentActivity activity) {
            super(imageView);
        }

        @Override
        protected int getImageResId() {
            return R.id.galleryFullImage;
        }
    }


}
