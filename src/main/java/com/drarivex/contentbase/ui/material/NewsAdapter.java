/*
 * Feeds a RecyclerView of news cards that follow optional header rows: a padding header, a banner
 * advert and a next-show card, in that order, all suppressed in contestant mode. While the item
 * list is empty, a single loading or no-items placeholder follows the headers and is counted as a
 * header row. getItemViewType returns NewsViewType ordinals, onCreateViewHolder turns them into
 * holders, and onBindViewHolder maps a position to an item by subtracting getHeaderCount.
 * updateNewsItems appends to the list and emptyAllNewsItems clears it.
 */
package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.contentbase.ui.material.ViewHolders.AdvertCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.LoadingHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NewsCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NextShowCardHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NoContentHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.PaddingHeaderHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * Cached enum values; the view type ints handed to RecyclerView are indexes into this array.
	 */
	private final NewsViewType[] mNewsViewTypes = NewsViewType.values();

	private boolean mIsLoading = true;
	private boolean mIsVisible = true;
	private Context mContext = null;
	private LayoutInflater mInflator = null;
	private boolean mContestant = false;  // Is used to determine whether this is a contestant news list

	private final NewsCardHolder.OnNewsItemClickListener mListener;
	private final CategoryMaterialFragment mFragment;
	/**
	 * Read once at construction, so a later change to the banner-ads setting does not reach an
	 * existing adapter, unlike the next-show and expandable-bar flags, which are read from Config
	 * on each call.
	 */
	private final boolean mBannerAdvertEnabled;
	private final List<NewsItem> mNewsItems = new ArrayList<>();

	public void setIsVisible(Boolean visible)
	{
		// Passed to each news card when it is bound; no refresh is triggered, so only rows bound
		// afterwards see the new value.
		mIsVisible = visible;
	}

	public NewsAdapter(NewsCardHolder.OnNewsItemClickListener listener,
					   CategoryMaterialFragment fragment,
					   boolean isContestantView)
	{
		mListener = listener;
		mFragment = fragment;
		// Contestant mode selects the contestant card layout and hides every header.
		mContestant = isContestantView;
		mBannerAdvertEnabled = Config.getInstance().getConfigJson().isBannerAdsEnabled();
	}

	public enum NewsViewType
	{
		PADDING_HEADER,
		NEWS_ITEM,
		ADVERT,
		NEXT_SHOW,
		LOADING,
		NO_ITEMS,
		NUM_TYPES
	}

	public NewsViewType getNewsViewType(int position)
	{
		int viewType = getItemViewType(position);

		// Falls back to NEWS_ITEM for an int outside the enum's range.
		return viewType < mNewsViewTypes.length ? mNewsViewTypes[viewType] : NewsViewType.NEWS_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder;

		// The inflater is built lazily from the application context on the first holder creation
		// and reused for all later ones.
		if (mContext == null)
		{
			mContext = AppContextProvider.getContext();
			mInflator = LayoutInflater.from(mContext);
		}

		NewsViewType view = mNewsViewTypes[viewType];
		switch (view)
		{
			case PADDING_HEADER:
				// The padding header uses a taller layout when the config marks the action bar as
				// expandable.
				if(Config.getInstance().getConfigJson().actionbarExpandable)
				{
					holder = new PaddingHeaderHolder(mInflator.inflate(R.layout.extended_header_expanded, parent, false));
				}
				else
				{
					holder = new PaddingHeaderHolder(mInflator.inflate(R.layout.extended_header, parent, false));
				}
				break;
			case NEWS_ITEM:
				if(mContestant)
				{
					holder = new NewsCardHolder(mInflator.inflate(R.layout.card_contestant_video_item, parent, false), mContestant);
				}
				else
				{
					holder = new NewsCardHolder(mInflator.inflate(R.layout.card_news_item, parent, false));
				}
				
				break;
			case NEXT_SHOW:
				holder = new NextShowCardHolder(mInflator.inflate(R.layout.card_next_show, parent, false));
				break;
			case ADVERT:
				holder = new AdvertCardHolder(mInflator.inflate(R.layout.card_advert, parent, false), mFragment);
				break;
			case LOADING:
				holder = new LoadingHolder(mInflator.inflate(R.layout.li_news_item_loading, parent, false));
				break;
			// NO_ITEMS, and any other ordinal not listed, gets the no-content holder.
			default:
				holder = new NoContentHolder(mInflator.inflate(R.layout.li_no_news_items, parent, false));
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		NewsViewType view = mNewsViewTypes[getItemViewType(position)];
		
		// Header and placeholder rows give a negative or out-of-range index, but only NEWS_ITEM
		// rows read it; e.g. with padding and advert headers, position 2 maps to item 0.
		int newsItemIndex = position - getHeaderCount();
		// Logs the position, header count and list size when the index is past the end of the
		// list.
		if (newsItemIndex >= mNewsItems.size()){
			Log.error(this.getClass(), "OnBindViewHolder unexpected index: position=" + position + " headers="+getHeaderCount() + " mNewsItems.size()=" + mNewsItems.size());
		}

		switch (view)
		{
			case NEWS_ITEM:
				((NewsCardHolder) holder).bindModel(mNewsItems.get(newsItemIndex), mListener, mIsVisible);
				break;
			case NEXT_SHOW:
				((NextShowCardHolder) holder).bindModel();
				break;
			default:
				break;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Advert and next-show need non-contestant mode just like the padding header, so whenever
		// any header shows, position 0 is the padding header and the rest follow in order. For
		// instance, with padding and next-show but no advert, position 1 is NEXT_SHOW and position
		// 2 falls through to a news item or the placeholder.
		if(position == 0) {
			//First item/card in list. This can be padding header, advert, next-show, loading, no-content or a news item
			return displayPaddingHeader() ? NewsViewType.PADDING_HEADER.ordinal() :
					displayAdvertHeader() ? NewsViewType.ADVERT.ordinal() :
					displayNextShowHeader() ? NewsViewType.NEXT_SHOW.ordinal() :
					mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal()) :
					NewsViewType.NEWS_ITEM.ordinal();
		}
		else if(position == 1) {
			//Second item/card in list. This can be advert, next-show, loading, no-content or a news item
			return displayPaddingHeader() && displayAdvertHeader() ? NewsViewType.ADVERT.ordinal() :  // Second card after the padding header is advert
					displayPaddingHeader() && displayNextShowHeader() ? NewsViewType.NEXT_SHOW.ordinal() :     // Second card after the padding header is next-show
					mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal()) :
					NewsViewType.NEWS_ITEM.ordinal();
		}
		else if(position == 2) {
			//Third card in list. This can be next-show, loading, no-content or a news item
			return displayPaddingHeader() && displayAdvertHeader() && displayNextShowHeader() ? NewsViewType.NEXT_SHOW.ordinal() : // Third card when the headers are padding, advert and next-show
					mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal()):
					NewsViewType.NEWS_ITEM.ordinal();
		}
		else {
			//finally simply check if loading or no-content is to be displayed or a news/contestant item can be shown
			return mNewsItems.isEmpty() ? (isLoading() ? NewsViewType.LOADING.ordinal() : NewsViewType.NO_ITEMS.ordinal()) :
					NewsViewType.NEWS_ITEM.ordinal();
		}
	}

	/**
	 * Counts the enabled headers plus one for the placeholder while the list is empty; with all
	 * three headers and no items this is 4, putting the placeholder at position 3.
	 */
	int getHeaderCount()
	{
		int count = 0;
		if (displayPaddingHeader())
		{
			count++;
		}
		if (displayAdvertHeader())
		{
			count++;
		}
		if (displayNextShowHeader())
		{
			count++;
		}
		if(mNewsItems.isEmpty())
		{
			count++;
		}

		return count;
	}

	@Override
	public int getItemCount()
	{
		return getHeaderCount() + mNewsItems.size();
	}

	public int getNewsItemCount()
	{
		return mNewsItems.size();
	}

	public void updateNewsItems(NewsItem[] newsItems)
	{
		// Loading is switched off before appending, so even a null array ends loading and an empty
		// list then shows the no-items placeholder.
		displayLoading(false);
			
		if(newsItems != null) {
			// Items are appended. Call emptyAllNewsItems first to replace the list. When the list
			// was empty, displayLoading above has already refreshed all rows.
			int oldCount = mNewsItems.size();
			mNewsItems.addAll(Arrays.asList(newsItems));
			// The insert starts after the headers, counted after the append, and the existing
			// items; e.g. three headers and four existing items put five new items at positions 7
			// to 11.
			notifyItemRangeInserted(getHeaderCount() + oldCount, newsItems.length);
		}
	}
	
	public void emptyAllNewsItems()
	{
		// Clearing leaves the loading flag as it is, so the next placeholder depends on its last
		// value.
		mNewsItems.clear();
		notifyDataSetChanged();
	}

	private boolean displayNextShowHeader() { return Config.getInstance().getConfigJson().nextShowInList && !mContestant; }
	private boolean displayAdvertHeader() {
		return mBannerAdvertEnabled && !mContestant;
	}
	private boolean displayPaddingHeader() { return !mContestant; }
	public boolean isAdvertEnabled()
	{
		return displayAdvertHeader();
	}

	private boolean isLoading() {
		return mIsLoading;
	}

	public void displayLoading(boolean isLoading) {
		mIsLoading = isLoading;
	
		// While the list is empty, the loading/no-items placeholder is a header row, so all rows
		// are refreshed.
		if (mNewsItems.isEmpty()) {
			notifyDataSetChanged();
		} else {
			// With items present there is no placeholder row, so only the news rows after the
			// headers are rebound.
			notifyItemRangeChanged(getHeaderCount(), mNewsItems.size());
		}
	}
}
