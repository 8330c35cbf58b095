/*
 * Backs a grid of image URLs: each cell reuses or inflates a FrameLayout, and Picasso fills its
 * image view from the URL at that position, falling back to a placeholder drawable. setImages
 * swaps the whole list and triggers a redraw.
 */
package com.drarivex.contentbase.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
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

public class VideoListAdapter extends BaseAdapter {
    private Activity mActivity = null;
    /**
     * Starts empty, so getCount is 0 until setImages is called.
     */
    private List<String> mImages = new ArrayList<String>();

    public VideoListAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public String getItem(int position) {
        // A position past the end yields null instead of throwing, and getView treats null as no
        // image.
        return position < mImages.size() ? mImages.get(position) : null;
    }

    @Override
    public long getItemId(int id) {
        // Item ids are just positions, so they do not identify an image across setImages calls.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout view;
        // Only a recycled FrameLayout is reused; null or any other view type leads to a fresh
        // inflate.
        if (convertView instanceof FrameLayout) {
            view = (FrameLayout) convertView;
        } else {
            LayoutInflater inflater = mActivity.getLayoutInflater();
            view = (FrameLayout) inflater.inflate(R.layout.li_instagram_grid_item, parent, false);
        }
        ImageView image = (ImageView) view.findViewById(R.id.instagramGridItemImage);
        if(image != null && getItem(position) != null && !getItem(position).isEmpty()) {
            Picasso.with(AppContextProvider.getContext()).load(getItem(position)).placeholder(R.drawable.contestant_instagram_img_bg).into(image);
        } else if (image != null) {
            // A recycled cell may still have a load pending for its previous URL; cancelling stops
            // that load from replacing the placeholder when it finishes.
            Picasso.with(AppContextProvider.getContext()).cancelRequest(image);
            image.setImageResource(R.drawable.contestant_instagram_img_bg);
        }
        return view;
    }

    public void setImages(List<String> allStandardImages) {
        // The caller's list is kept by reference rather than copied.
        mImages = allStandardImages;
        notifyDataSetChanged();
    }
}
