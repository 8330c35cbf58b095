/*
 * Feeds a list view with a mixed sequence of rows: an optional advert row at position 0, then
 * either a single loading or empty-state row when there are no items, or one row per news item. It
 * also builds a horizontally scrolling category strip whose child views are kept in step with a
 * CategoriesAdapter through a DataSetObserver. Tapping a category selects it in that adapter, asks
 * the LatestListInterface callback (when set) for a server refresh, clears the items and switches
 * to the loading row. The selected category index is written to and read back from a saved-state
 * Bundle.
 */
package com.drarivex.contentbase.ui.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.news.NewsItemStateStore;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.utils.BannerAdRequestListener;
import com.drarivex.contentbase.ui.views.CategoriesView;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.ParamStringUtils;
import com.drarivex.shared.engine.StringsConfig;
import com.drarivex.shared.engine.Utils;
import com.drarivex.shared.engine.analytics.AppAnalytics;
import com.drarivex.shared.engine.types.Category;
import com.drarivex.shared.engine.types.NewsItemBase;
import com.drarivex.shared.ui.utils.DateUtils;

public class LatestListAdapter extends BaseAdapter {

    /**
     * Bundle key under which onSaveInstanceState stores the selected category index and
     * restoreSelectedCategory reads it back.
     */
    private static final String BUNDLE_CURRENT_CATEGORY_INDEX = "CURRENT_CATEGORY_INDEX";

    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * The category strip views and adapter are created lazily by createCategoriesView and stay
     * null until then, which is why every category accessor below checks the adapter for null.
     */
    private CategoriesView mCategoriesView;
    private HorizontalScrollView mCategoriesScrollView;
    private CategoriesAdapter mCategoriesAdapter;
    private DataSetObserver mCategoryDataSetObserver;
    /**
     * Set once at construction; selects the contestant video layouts and empty-state text instead
     * of the news card ones.
     */
    private boolean mContestant = false;
    /**
     * Kept non-null: it starts as an empty array and setNewsItems turns a null argument into an
     * empty array, so length checks are enough elsewhere.
     */
    private NewsItem[] mNewsItems;
    private boolean mLoading;
    private BannerAdRequestListener mBannerAdRequestListener = null;
    /**
     * Adds a leading advert row at position 0 that shifts every news item index by one; it stays
     * unchanged on tablets because setShouldShowAdvert ignores calls there.
     */
    private boolean mShouldShowAdvert = false;
    private boolean mRefreshBannerAd = false;
    private Category mRefreshingCategory;
    private WebView mWebView = null;
    private LatestListInterface mLatestListInterface = null;
    /**
     * Advert row view, inflated once and returned for every advert position instead of a recycled
     * convertView; cleared in willBeDestroyed.
     */
    private View mBannerAdView = null;

    public LatestListAdapter(final Context context, final boolean contestant) {
        mContext = context;
        mNewsItems = new NewsItem[0];
        mInflater = LayoutInflater.from(context);
        mContestant = contestant;
    }

    public void setLatestListInterface(final LatestListInterface latestListInterface) {
        mLatestListInterface = latestListInterface;
    }

    public Category getRefreshingCategory() {
        return mRefreshingCategory;
    }

    public void setRefreshingCategory(final Category category) {
        mRefreshingCategory = category;
    }

    public CategoriesAdapter getCategoriesAdapter() {
        return mCategoriesAdapter;
    }

    public void setRefreshBannerAd(final boolean refresh) {
        mRefreshBannerAd = refresh;
    }

    public void setShouldShowAdvert(final boolean value) {
        if (!Utils.isTablet()) {
            mShouldShowAdvert = value;
        }
    }

    boolean isLoading() {
        return mLoading;
    }

    public void setLoading(final boolean loading) {
        // Notifies only on an actual change, which swaps the single placeholder row between the
        // loading and no-items layouts while the list is empty.
        if (loading != mLoading) {
            mLoading = loading;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getViewTypeCount() {
        // NUM_TYPES is the last enum constant, so its ordinal equals the number of real row types,
        // four.
        return ViewTypes.NUM_TYPES.ordinal();
    }

    @Override
    public int getItemViewType(final int position) {
        // Position 0 is the advert when adverts are shown; any other position is the loading or
        // no-items placeholder when there are no items, otherwise a news item. With adverts on and
        // no items, position 1 is the placeholder.
        return mShouldShowAdvert && position == 0
                ? ViewTypes.ADVERT.ordinal()
                : mNewsItems.length == 0 ? isLoading() ? ViewTypes.LOADING.ordinal() : ViewTypes.NO_ITEMS.ordinal() : ViewTypes.NEWS_ITEM.ordinal();
    }

    @Override
    public int getCount() {
        // Example: advert shown and 3 items gives 1 + 0 + 3 = 4 rows; advert shown and no items
        // gives 1 + 1 + 0 = 2 rows, the second being the placeholder.
        int count = 0;
        if (mShouldShowAdvert) {
            count++;
        }
        if (mNewsItems.length == 0) {
            count++;
        }
        return count + mNewsItems.length;
    }

    @Override
    public Object getItem(final int position) {
        // Maps the list position back to an array index by removing the advert offset; the advert
        // row (index -1) and the placeholder row return null.
        int itemPosition = position;
        if (mShouldShowAdvert) {
            itemPosition--;
        }
        return itemPosition >= 0 && itemPosition < mNewsItems.length ? mNewsItems[itemPosition] : null;
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, so a given id does not follow an item when the list changes.
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        View view = convertView;

        // When banner ads are disabled in config, an advert row keeps the recycled convertView as
        // it is, or gets an empty view when there is none.
        if (getItemViewType(position) == ViewTypes.ADVERT.ordinal()) {
            if (Config.getInstance().getConfigJson().isBannerAdsEnabled()) {
                if (mBannerAdView == null) {
                    // The same view instance is returned for advert rows even when convertView
                    // holds some other row.
                    mBannerAdView = mInflater.inflate(R.layout.li_advert, parent, false);
                }
                if (mRefreshBannerAd && mBannerAdView != null) {
                }
                view = mBannerAdView;
            } else if (view == null) {
                view = new View(mContext);
            }
        } else if (getItemViewType(position) == ViewTypes.LOADING.ordinal()) {
            // Loading and no-items rows are inflated fresh each time; convertView is not reused
            // for them.
            view = mInflater.inflate(R.layout.li_news_item_loading, parent, false);
            StringsConfig.setTextViewText(view, R.id.text_loading, StringsConfig.getInstance().getJson().stringLoading);
        } else if (getItemViewType(position) == ViewTypes.NO_ITEMS.ordinal()) {
            if (mContestant) {
                view = mInflater.inflate(R.layout.li_no_video_items, parent, false);
                StringsConfig.setTextViewText(view, R.id.text_no_items, StringsConfig.getInstance().getJson().cmsNoVideoItems);
            } else {
                view = mInflater.inflate(R.layout.li_no_news_items, parent, false);
                StringsConfig.setTextViewText(view, R.id.text_no_items, StringsConfig.getInstance().getJson().cmsNoItems);
            }
        } else if (getItemViewType(position) == ViewTypes.NEWS_ITEM.ordinal()) {
            // The container id passed along lets getNewsItemView tell whether a recycled view
            // already has the matching layout.
            if (mContestant) {
                view = getNewsItemView(
                        position,
                        convertView,
                        parent,
                        R.id.contestantNewsItemContainer,
                        R.layout.li_contestant_video_item);
            } else {
                view = getNewsItemView(
                        position,
                        convertView,
                        parent,
                        R.id.newsItemContainer,
                        R.layout.card_news_item);
            }
        }

        return view;
    }

    public View createCategoriesView(final ViewGroup root) {
        if (mCategoriesView == null) {
            // Built only once per adapter; later calls return the same CategoriesView, so the
            // observer is registered a single time.
            mCategoriesView = (CategoriesView) mInflater.inflate(R.layout.cv_categories, root, false);
            mCategoriesScrollView = (HorizontalScrollView) mCategoriesView.findViewById(R.id.categoriesScrollContainer);
            mCategoriesAdapter = new CategoriesAdapter(mContext);

            // Add the data to the view...
            categoryDataSetChanged();

            // Watch for the data changing.
            mCategoryDataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    categoryDataSetChanged();
                }
            };
            // Every later change in the categories adapter re-runs categoryDataSetChanged;
            // willBeDestroyed unregisters this observer.
            mCategoriesAdapter.registerDataSetObserver(mCategoryDataSetObserver);

            // Select the current category if we have one.
            selectCategory(getCurrentCategoryIndex());
        }
        return mCategoriesView;
    }

    View getNewsItemView(final int position, final View convertView, final ViewGroup parent, final int viewId, final int layoutId) {
        View view = convertView;

        int itemPosition = position;
        // Same advert offset as getItem: with an advert shown, list position 1 maps to item 0.
        if (mShouldShowAdvert) {
            itemPosition--;
        }

        // A recycled view is reused only when its root id matches the expected container, so
        // contestant and news card layouts are never mixed.
        if (view == null || view.getId() != viewId) {
            view = mInflater.inflate(layoutId, parent, false);
        }

        // The ViewHolder lives in the view's tag so the child lookups in its constructor run once
        // per inflated view.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ViewHolder(view, mContext);
            view.setTag(viewHolder);
        }

        // Positions past the end of the array leave the view with whatever content it already had.
        if (itemPosition < mNewsItems.length) {
            final NewsItem newsItem = mNewsItems[itemPosition];
            viewHolder.populate(newsItem, itemPosition);
        }

        return view;
    }

    /**
     * Set the news items stored and refresh the UI.
     */
    public void setNewsItems(final NewsItem[] newsItems) {

        NewsItem[] tempItems = null;

        // A null argument is treated as an empty list, keeping mNewsItems non-null.
        if (newsItems == null) {
            tempItems = new NewsItem[0];
        } else {
            tempItems = newsItems;
        }

        // Only skip the update when both lists are non-empty and start with the same item.
        if ((tempItems.length <= 0) || (mNewsItems.length <= 0) || (tempItems[0].id != mNewsItems[0].id)) {
            // Reached when either list is empty or the first ids differ; a new list whose first id
            // equals the current first id is dropped even if its later items differ.
            mNewsItems = tempItems;
            notifyDataSetChanged();
        }
    }

    /**
     * Erase existing news items stored and refresh the UI.
     */
    public void clearNewsItems() {
        // Scrolls the host list back to the top before emptying it, when a callback is set.
        if (mLatestListInterface != null) {
            mLatestListInterface.doScrollToListTop();
        }
        setNewsItems(new NewsItem[0]);
    }

    public void setBannerAdRequestListener(final BannerAdRequestListener bannerAdRequestListener) {
        mBannerAdRequestListener = bannerAdRequestListener;
    }

    public void willBeDestroyed() {
        // Drops the reused advert view and detaches the category observer; afterwards the category
        // accessors return null, 0 or false because the adapter reference is gone.
        mBannerAdView = null;
        if (mCategoriesAdapter != null) {
            mCategoriesAdapter.unregisterDataSetObserver(mCategoryDataSetObserver);
            mCategoriesAdapter = null;
        }
    }

    public Category getCurrentCategory() {
        return getCategoriesAdapter() != null ? getCategoriesAdapter().getSelectedCategory() : null;
    }

    int getCurrentCategoryIndex() {
        // Falls back to index 0 before the category strip exists.
        return getCategoriesAdapter() != null ? getCategoriesAdapter().getSelectedIndex() : 0;
    }

    /**
     * Returns false and does nothing when the strip has not been created; it only changes the
     * selection and does not trigger a refresh.
     */
    public boolean setCurrentCategory(final int selectedIndex) {

        boolean success = false;

        if (getCategoriesAdapter() != null) {
            getCategoriesAdapter().setSelectedIndex(selectedIndex);
            success = true;
        }

        return success;
    }

    Category getCategory(final int position) {
        return getCategoriesAdapter() != null ? getCategoriesAdapter().getCategory(position) : null;
    }

    private void categoryDataSetChanged() {
        // Reconciles the container's children with the adapter in place: surplus trailing children
        // are removed, then each index is asked for a view with the current child passed for
        // reuse. It needs mCategoriesView and the categories adapter to exist, which
        // createCategoriesView ensures before its first call.
        LinearLayout categoriesContainer = (LinearLayout) mCategoriesView.findViewById(R.id.categoriesContainer);

        final int adapterCount = getCategoriesAdapter().getCount();
        final int childCount = categoriesContainer.getChildCount();

        // Remove children that are out of range.
        if (adapterCount < childCount) {
            // Example: 5 children and 3 categories removes 2 views starting at index 3.
            categoriesContainer.removeViews(adapterCount, childCount - adapterCount);
        }

        for (int i = 0; i < adapterCount; i++) {

            View existingChildView = categoriesContainer.getChildAt(i);
            final View view = getCategoriesAdapter().getView(i, existingChildView, mCategoriesView);

            // When the adapter hands back the existing child, it is already in place with its
            // click listener, so nothing is replaced.
            if (view == existingChildView) {
                // We've added what's already there in the container.
                continue;
            }

            // Copy of the loop index so the click listener reports the position this view was
            // added at.
            final int position = i;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    categorySelected(v, position);
                }
            });

            // Replaces the old child at this index rather than appending, so child order matches
            // adapter order.
            if (existingChildView != null) {
                categoriesContainer.removeViews(i, 1);
            }

            // Add the view at the position.
            categoriesContainer.addView(view, i);
        }
    }

    private void categorySelected(final View view, final int position) {

        // Order matters: the selection is updated before refresh so later reads of the current
        // category see the new one, then the items are cleared and the loading row shown.
        scrollToCategory(view);

        getCategoriesAdapter().setSelectedIndex(position);

        Category newCategory = getCategoriesAdapter().getCategory(position);

        // Do the refresh with the new category.
        refresh(newCategory);

        clearNewsItems();

        setLoading(true);

        // Report the category change on analytics.
        AppAnalytics.getInstance().logCMSFilterChange(newCategory.getTitle().toLowerCase());
    }

    void scrollToCategory(final View view) {
        if (mCategoriesScrollView != null && view != null) {
            // Centres the tapped chip in the scroll view. Example: a chip at left 400 and width
            // 100 in a 300-wide scroller gives 400 + (100 - 300) / 2 = 300.
            final int amount = view.getLeft() + ((view.getWidth() - mCategoriesScrollView.getWidth()) / 2);
            mCategoriesScrollView.smoothScrollTo(amount, 0);
        }
    }

    public void selectCategory(final int index) {
        if (getCategoriesAdapter() != null) {
            // Triggers a server refresh for the category at index without changing the adapter's
            // selected index; nothing happens if that category or the callback is null.
            refresh(getCategory(index));
        }
    }

    public void refresh(final Category category) {
        // Do the refresh with the new category.
        if (category != null && mLatestListInterface != null) {
            mLatestListInterface.doServerRefresh(category);
        }
    }

    /**
     * Restore the selected category index from the bundled instance.
     *
     * @param savedInstanceState The state bundle to restore.
     */
    public void restoreSelectedCategory(final Bundle savedInstanceState) {
        // Restores only when the adapter currently reports Integer.MIN_VALUE as its selected index
        // and the bundle holds a saved index; it then sets that index and refreshes with its
        // category.
        if ((getCurrentCategoryIndex() == Integer.MIN_VALUE) && savedInstanceState != null && savedInstanceState.containsKey(BUNDLE_CURRENT_CATEGORY_INDEX)) {
            final int currentCategoryIndex = savedInstanceState.getInt(BUNDLE_CURRENT_CATEGORY_INDEX);
            setCurrentCategory(currentCategoryIndex);
            selectCategory(currentCategoryIndex);
        }
    }

    /**
     * Save the current selected category index into the bundle.
     */
    public void onSaveInstanceState(final Bundle outState) {
        // Save the current category index to restore when reloaded.
        outState.putInt(BUNDLE_CURRENT_CATEGORY_INDEX, getCurrentCategoryIndex());
    }

    /**
     * Callbacks the host supplies through setLatestListInterface; each call made from this adapter
     * first checks that an interface is set.
     */
    public interface LatestListInterface {
        void doScrollToListTop();
        void doServerRefresh(final Category category);
        void doRequestLoadWebBannerAd(final WebView webView, final String url);
    }

    /**
     * Caches a row's child views and colours; lookups for both card and contestant layouts are
     * made, and views absent from the inflated layout stay null, which the setters use to choose
     * what to fill.
     */
    private static final class ViewHolder {

        public ImageView mCardThumbnail;
        public TextView mCardDate;
        public TextView mCardNewsType;
        public TextView mCardCaption;

        // For Contestant
        public TextView mSummaryTextViewContestantPhone;
        public TextView mDateTextContestantPhone;

        /**
         * Thumbnail width in pixels used to size image URLs; 0 means not yet measured.
         */
        public int mMeasuredThumbnailViewWidth;

        private NewsItem mNewsItem;

        private int mColorNew;
        private int mColorRead;

        public ViewHolder(final View newsItemView, final Context context) {
            if (newsItemView != null && context != null) {
                mCardThumbnail = (ImageView) newsItemView.findViewById(R.id.card_thumbnail);
                mCardDate = (TextView) newsItemView.findViewById(R.id.card_date);
                mCardNewsType = (TextView) newsItemView.findViewById(R.id.card_news_item_type);
                mCardCaption = (TextView) newsItemView.findViewById(R.id.card_caption);

                // For Contestant
                mSummaryTextViewContestantPhone = (TextView) newsItemView.findViewById(R.id.contestantVideoItemTitleText);
                mDateTextContestantPhone = (TextView) newsItemView.findViewById(R.id.newsItemContestantDate);

                // Colours for the type label in the unread and read states, resolved once per
                // holder.
                mColorNew = context.getResources().getColor(R.color.card_news_type_new);
                mColorRead = context.getResources().getColor(R.color.card_news_type_read);
            }
        }

        public void populate(final NewsItem newsItem, final int position)
        {
            mNewsItem = newsItem;

            setThumbnail();
            setDateText(DateUtils.formatRelativeDate(newsItem.pubdateUtc));
            setSummaryText(newsItem.type, newsItem.title);

            // Unread state from NewsItemStateStore drives both the date background and the type
            // label colour.
            boolean isNew = NewsItemStateStore.getInstance().isUnread(newsItem);
            setNewFlag(isNew);
        }

        public void setSummaryText(int type, final String text) {
            if (mCardNewsType != null)
            {
                // Unknown types set an empty label rather than leaving text from a recycled row.
                String typename = "";
                switch (type) {
                    case NewsItemBase.TYPE_ARTICLE:
                        typename = StringsConfig.getInstance().getJson().stringTypeArticle;
                        break;
                    case NewsItemBase.TYPE_GALLERY:
                        typename = StringsConfig.getInstance().getJson().stringTypeGallery;
                        break;
                    case NewsItemBase.TYPE_VIDEO:
                        typename = StringsConfig.getInstance().getJson().stringTypeVideo;
                        break;
                    default:
                        break;
                }

                mCardNewsType.setText(typename);
            }

            // Card layouts show the caption; otherwise the contestant title view gets the text.
            if (mCardCaption != null)
            {
               mCardCaption.setText(text);
            }
            else if (mSummaryTextViewContestantPhone != null)
            {
                mSummaryTextViewContestantPhone.setText(text);
            }
        }

        public void setDateText(final String date) {
            if (mCardDate != null) {
                // Every space becomes a line break on the card, so a value such as "two days"
                // shows as "two" over "days"; the contestant layout keeps it on one line.
                String tDate = date.contains(" ") ? date.replace(" ", "\n") : date;
                mCardDate.setText(tDate);
            } else if (mDateTextContestantPhone != null) {
                mDateTextContestantPhone.setText(date);
            }
        }

        public void setNewFlag(boolean isNew) {
            if (mCardDate != null) {
                mCardDate.setBackgroundResource(isNew ? R.drawable.datestamp_new : R.drawable.datestamp_read);
            }

            if (mCardNewsType != null) {
                mCardNewsType.setTextColor(isNew ? mColorNew : mColorRead);
            }
        }

        private void setThumbnail() {
            // Once a non-zero width is stored it is kept for the holder's lifetime, even if the
            // view is later resized.
            if (mMeasuredThumbnailViewWidth == 0) {
                mMeasuredThumbnailViewWidth = mCardThumbnail.getMeasuredWidth();
            }

            if (mMeasuredThumbnailViewWidth != 0) {
                if (mNewsItem != null && mNewsItem.param_image != null && !mNewsItem.param_image.isEmpty()) {
                    // Builds an image URL sized to the measured width at a 16:9 ratio, so the
                    // download matches the slot.
                    String sizedImage = ParamStringUtils.createParamUrl(mNewsItem.param_image, mMeasuredThumbnailViewWidth, ParamStringUtils.ImageRatio.RATIO_16BY9);

                    Log.debug(ViewHolder.class, "Picasso fetching:" + sizedImage);

                    Picasso

                            .with(AppContextProvider.getContext())
                            .load(sizedImage)
                            .placeholder(R.drawable.placeholder_img)
                            .into(mCardThumbnail);
                } else {
                    // Cancels any pending load for this recycled ImageView so an earlier row's
                    // image cannot land late, then shows the placeholder.
                    Picasso.with(AppContextProvider.getContext()).cancelRequest(mCardThumbnail);
                    mCardThumbnail.setImageResource(R.drawable.placeholder_img);
                }
            } else {
                // Wait until the thumbnail has been measured before loading the image.
                mCardThumbnail.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mCardThumbnail != null && mCardThumbnail.getViewTreeObserver() != null) {
                            // The listener removes itself after the first layout with a non-zero
                            // width and retries; layouts that still measure 0 leave it waiting.
                            if (mCardThumbnail.getMeasuredWidth() != 0) {
                                mCardThumbnail.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                setThumbnail();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Row kinds whose ordinals are the view type ids, so NUM_TYPES must stay last.
     */
    private enum ViewTypes {
        LOADING,
        NO_ITEMS,
        NEWS_ITEM,
        ADVERT,
        NUM_TYPES
    }
}
