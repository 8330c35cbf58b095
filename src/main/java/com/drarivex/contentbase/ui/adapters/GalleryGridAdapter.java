package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.types.NewsItemDetails;

/**
 * Adapter for the gallery grid: one 16:9 image cell per gallery image. Tapping a cell reports its
 * index to the listener. The cell view is built in code.
 */
public class GalleryGridAdapter extends GalleryImageAdapter {

    /**
     * Id of the cell's image view, fixed for the process so getImageResId can return a constant.
     */
    private static final int GRID_IMAGE_ID = View.generateViewId();

    private final GalleryGridAdapterListener mListener;

    public GalleryGridAdapter(GalleryGridAdapterListener listener, FragmentActivity activity, NewsItemDetails.GalleryImage[] galleryImages) {
        super(activity, galleryImages);
        mListener = listener;
    }

    @Override
    public View getView(final int position, View imageView, ViewGroup parent) {
        if (imageView == null) {
            imageView = new GridImageView(getContext());
            imageView.setId(GRID_IMAGE_ID);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        }
        ViewHolder holder = (ViewHolder) imageView.getTag();
        if (holder == null) {
            holder = new ViewHolder(imageView);
            imageView.setTag(holder);
        }
        holder.mPosition = position;
        imageView.setOnClickListener(holder);

        holder.populate(getGalleryImage(position));

        return imageView;
    }

    public interface GalleryGridAdapterListener {
        void imageSelected(int selectedIndex);
    }

    private class ViewHolder extends ViewHolderBase implements View.OnClickListener {
        int mPosition;

        public ViewHolder(View imageView) {
            super(imageView);
        }

        /**
         * This is called from the base constructor before this class's fields are set, so it must
         * return a constant.
         */
        @Override
        protected int getImageResId() {
            return GRID_IMAGE_ID;
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.imageSelected(mPosition);
            }
        }
    }

    /**
     * Image cell whose height follows its width at 16:9, the ratio the images are requested in.
     */
    private static class GridImageView extends ImageView {
        GridImageView(Context context) {
            super(context);
            setScaleType(ScaleType.CENTER_CROP);
            setImageResource(R.drawable.placeholder_img);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width * 9 / 16;
            setMeasuredDimension(width, height);
        }
    }
}
