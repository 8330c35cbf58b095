/*
 * Feeds a grid of image URLs, reusing FrameLayout cells and loading each URL through Picasso over
 * a base placeholder, centre-cropped to fit the cell. setImages replaces the URL list wholesale
 * and triggers a redraw.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.shared.engine.AppContextProvider;

import java.util.ArrayList;
import java.util.List;

public class InstagramAdapter extends BaseAdapter {

    private List<String> mImages = new ArrayList<String>();
    private Activity mActivity = null;

    public InstagramAdapter(Activity context){
        mActivity = context;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public String getItem(int position) {
        // Positions past the end give null, which getView treats like an empty URL.
        return (position < mImages.size() ? mImages.get(position) : null);
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        FrameLayout itemView = null;

        if(view instanceof FrameLayout)
            itemView = (FrameLayout) view;
        else
            itemView = (FrameLayout)  mActivity.getLayoutInflater().inflate(R.layout.li_instagram_grid_item, viewGroup, false);


        // A cell layout without this ImageView is returned without an image.
        ImageView imageView = (ImageView) itemView.findViewById(R.id.instagramGridItemImage);
        if (imageView != null){
            if (getItem(i) != null && !getItem(i).isEmpty())
                Picasso.with(AppContextProvider.getContext()).load(getItem(i)).placeholder(R.drawable.img_bg_instagram_base).fit().centerCrop().into(imageView);
            else {
                // A reused cell may still have a load pending for an earlier URL. Cancelling it
                // stops that image from landing here after the placeholder is set.
                Picasso.with(AppContextProvider.getContext()).cancelRequest(imageView);
                imageView.setImageResource(R.drawable.img_bg_instagram_base);
            }
        }

        return itemView;
    }

    public void setImages(List<String> allStandardImages) {
        // Keeps the given list itself, not a copy.
        mImages = allStandardImages;
        this.notifyDataSetChanged();
    }
}
