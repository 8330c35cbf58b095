/*
 * Supplies category tabs to a gallery-style list from the categories held by Config, building one
 * view per category up front and handing those same views back from getView instead of recycling.
 * The constructor fills the views through onRemoteCategoryChange and then registers itself with
 * Config, so later category changes rebuild the views. The selected index is kept apart from the
 * views and survives rebuilds. setSelectedIndex flips the selected state on the old and new views
 * and sends a sponsor-logo tracking event. Each view's text and new-items badge are filled by a
 * ViewHolder stored in the view's tag.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.ui.views.CustomGalleryFrameLayout;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.types.Category;
import com.drarivex.shared.ui.utils.SponsorshipTracking;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class CategoriesAdapter extends BaseAdapter implements Config.RemoteCategoriesListener {
    private final Context mContext;
    /**
     * Holds one view per category, in category order. getCount reports this list's size, so it
     * must be rebuilt whenever mCategories changes.
     */
    private final List<CustomGalleryFrameLayout> mViews = new ArrayList<>();
    /**
     * Not reset on rebuild, so the same position stays selected after the category list changes.
     * If it is past the new end, no view is marked.
     */
    private int mSelectedIndex;
    private List<Category> mCategories;

    public CategoriesAdapter(Context context) {
        super();
        mContext = context;
        onRemoteCategoryChange();
        Config.getInstance().setRemoteCategoriesListener(this);
    }

    /**
     * Rebuilds every view from scratch from Config's current categories and reapplies the
     * selection, passing a last-item flag so the final category can be styled apart. For example,
     * with four categories and mSelectedIndex 3, view 3 is built with lastItem true and marked
     * selected with lastItem true.
     */
    public void onRemoteCategoryChange() {
        mViews.clear();
        mCategories = Config.getInstance().getAllCategories();
        int count = mCategories.size();
        CustomGalleryFrameLayout v;
        boolean lastItem;
        for(int i = 0; i < count; i++) {
            lastItem = (i == count-1);
            v = getView(null, getCategory(i), lastItem);
            if(i == mSelectedIndex) v.setActuallySelected(true, lastItem);
            mViews.add(v);
        }
        notifyDataSetChanged();
    }

    /**
     * Inflates cv_category when no view is given, attaches a ViewHolder once through the tag, and
     * fills it. The inflated root must be a CustomGalleryFrameLayout because the result is cast to
     * it.
     */
    private CustomGalleryFrameLayout getView(View imageView, Category category, Boolean isLastCategory) {
        if(imageView == null) {
            imageView = View.inflate(mContext, R.layout.cv_category, null);
        }
        ViewHolder holder = (ViewHolder) imageView.getTag();
        if(holder == null) {
            holder = new ViewHolder(imageView);
            imageView.setTag(holder);
        }
        holder.populate(category, isLastCategory);
        return (CustomGalleryFrameLayout) imageView;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(final int index) {
        Log.debug(CategoriesAdapter.class,
                "setSelectedIndex(" + index + ")");

        // Deselects the previous view with its own last-item flag. The size check skips this when
        // the old index is past the end after a rebuild with fewer categories.
        boolean lastView = (mSelectedIndex == mCategories.size()-1);
        if(mSelectedIndex < mViews.size()) mViews.get(mSelectedIndex).setActuallySelected(false, lastView);

        lastView = (index == mCategories.size()-1);
        // index must be a valid position in mViews, since get is called on it directly.
        mSelectedIndex = index;
        mViews.get(mSelectedIndex).setActuallySelected(true, lastView);

        SponsorshipTracking.sendTrackingEvent(SponsorshipTracking.Tracking.SPONSOR_LOGO);
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object getItem(int position) {
        return getCategory(position);
    }

    public Category getCategory(int position) {
        return mCategories.get(position);
    }

    public Category getSelectedCategory() {
        return getCategory(mSelectedIndex);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View imageView, ViewGroup parent) {
        Log.debug(CategoriesAdapter.class,
                "getView(" + position + ", " + imageView + ", " + parent + ")");

        // Ignores the recycled view passed in and returns the prebuilt view for this position,
        // refreshing its text and badge so the new-item count is current each time it is shown.
        CustomGalleryFrameLayout v = mViews.get(position);
        ViewHolder holder = (ViewHolder) v.getTag();
        Boolean isLastCategory = (position == mCategories.size()-1);
        holder.populate(getCategory(position), isLastCategory);

        return v;
    }

    /**
     * Caches the text and badge views found in a category view so that populate can refill them
     * without searching again.
     */
    private static final class ViewHolder {
        public final TextView mTextView;
        public final View mNewItemsBadge;
        public RelativeLayout mCategoryBackground;

        public ViewHolder(View imageView) {
            mTextView = (TextView) imageView.findViewById(R.id.categoryText);
            mNewItemsBadge = imageView.findViewById(R.id.categoryNewBadge);
        }

        public void populate(Category category, Boolean isLastItem) {
            // Local categories map four fixed titles, compared without case, to localized strings,
            // and any other local title leaves the text empty. Remote categories show their own
            // title uppercased.
            String categoryName = "";
            if(category.isLocal()) {
                if(category.getTitle().equalsIgnoreCase("ALL")) {
                    categoryName = mTextView.getResources().getString(R.string.category_all).toUpperCase();
                } else if(category.getTitle().equalsIgnoreCase("VIDEOS")) {
                    categoryName = mTextView.getResources().getString(R.string.category_videos).toUpperCase();
                } else if(category.getTitle().equalsIgnoreCase("PHOTOS")) {
                    categoryName = mTextView.getResources().getString(R.string.category_photos).toUpperCase();
                } else if(category.getTitle().equalsIgnoreCase("ARTICLES")) {
                    categoryName = mTextView.getResources().getString(R.string.category_articles).toUpperCase();
                }
            }
            else {
                categoryName = category.getTitle().toUpperCase();
            }

            mTextView.setText(categoryName);

            // INVISIBLE rather than GONE keeps the badge's space, so the layout takes the same
            // room whether or not there are new items.
            boolean hasNewItems = NewsItemStateStore.getInstance().getNewItemCount(category) > 0;
            mNewItemsBadge.setVisibility(hasNewItems ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
