/*
 * Supplies a view pager with one CategoryMaterialFragment per configured category, titled by the
 * category's title. On construction it registers with Config, so a remote category change replaces
 * the list, refreshes the pager and notifies the optional listener.
 */
package com.drarivex.contentbase.ui.material;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.types.Category;

import java.util.List;

public class CategoryPagerAdapter extends FragmentStatePagerAdapter implements Config.RemoteCategoriesListener {
    private List<Category> mCategoriesList;
    CategoryPagerAdapterListener mListener;

    public CategoryPagerAdapter(FragmentManager fm) {
        super(fm);
        Config.getInstance().setRemoteCategoriesListener(this);
        mCategoriesList = Config.getInstance().getAllCategories();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mCategoriesList.get(position).getTitle();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null for positions outside the list.
        CategoryMaterialFragment fragment = null;
        if (position < mCategoriesList.size()) {

            Category category = mCategoriesList.get(position);

            // Each page uses normal mode, and its category is set on the new fragment after
            // creation.
            fragment = CategoryMaterialFragment.newInstance(false);
            fragment.setCategory(category);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return mCategoriesList.size();
    }

    @Override
    public void onRemoteCategoryChange() {
        mCategoriesList = Config.getInstance().getAllCategories();

        // The pager then asks again for the count and titles.
        notifyDataSetChanged();
        // The listener may not have been set yet.
        if (mListener != null)
            mListener.onRemoteCategoriesChanged();
    }

    /**
     * Implemented by the pager's owner to learn when remote categories replace the list.
     */
    interface CategoryPagerAdapterListener {
        void onRemoteCategoriesChanged();
    }

    public void setListener(CategoryPagerAdapterListener listener) {
        mListener = listener;
    }
}
