/*
 * Presents a list-style Adapter as a PagerAdapter so a pager can page through its items while
 * reusing page views. instantiateItem takes a view from the free list, if there is one, and passes
 * it to the adapter's getView as the view to reuse. It then records the returned view as used and
 * adds it to the container. destroyItem removes the view and puts it back on the free list for a
 * later instantiateItem. The page view itself is the key object the pager hands back.
 */
package com.drarivex.shared.ui.adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import com.drarivex.shared.engine.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdapterWrapper extends PagerAdapter {
    /**
     * Views currently shown in the container; only its size is read, for the log lines.
     */
    private final Set<View> mUsedViews = new HashSet<>();
    /**
     * Views taken off the pager and waiting for reuse; views are taken from the front, so the
     * oldest freed view is reused first.
     */
    private final List<View> mFreeViews = new ArrayList<>();
    private final Adapter mAdapter;

    public AdapterWrapper(Adapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.debug(getClass(), "instantiateItem begin: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
        View convertView = getFreeView();
        // The adapter may rebind the given view or return a new one, and only the returned view is
        // tracked and added; freed views keep their old content, so getView has to rebind every
        // field.
        View view = mAdapter.getView(position, convertView, container);
        mUsedViews.add(view);
        container.addView(view);
        Log.debug(getClass(), "instantiateItem end: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
        return view;
    }

    private View getFreeView() {
        View view = null;
        if (!mFreeViews.isEmpty()) {
            // When the list is empty this stays null, so the adapter has to create a fresh view.
            view = mFreeViews.get(0);
            mFreeViews.remove(0);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.debug(getClass(), "destroyItem begin: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
        View view = (View) object;
        container.removeView(view);
        mUsedViews.remove(view);
        // The view is recycled as it is, without being reset.
        mFreeViews.add(view);
        Log.debug(getClass(), "destroyItem end: used views: " + mUsedViews.size() + ", free views: " + mFreeViews.size());
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view as its key, so a reference comparison is enough to
        // match a page to its view.
        return view == object;
    }
}
