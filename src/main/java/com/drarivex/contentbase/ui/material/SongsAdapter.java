/*
 * Feeds a RecyclerView of contestant song cards with no header rows, showing a single loading or
 * no-items row instead while the song list is empty. getHeaderCount counts that row as a header.
 * Songs are appended by updateSongItems and cleared by emptyAllSongItems, and both refresh the
 * whole list.
 */
package com.drarivex.contentbase.ui.material;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.drarivex.contentbase.R;
import com.drarivex.contentbase.ui.material.ViewHolders.LoadingHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.NoContentHolder;
import com.drarivex.contentbase.ui.material.ViewHolders.SongCardHolder;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.types.ContestantJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private final SongViewType[] mSongViewTypes = SongViewType.values();

	private boolean mIsLoading = true;
	private boolean mIsVisible = true;
	private Context mContext = null;
	private LayoutInflater mInflator = null;
	
	private final SongCardHolder.SongItemListener mListener;
	private final List<ContestantJson.ContestantSong> mSongItems = new ArrayList<>();

	public void setIsVisible(Boolean visible)
	{
		// Passed to each song card when bound; rows already bound keep the old value until
		// rebound.
		mIsVisible = visible;
	}

	public SongsAdapter(SongCardHolder.SongItemListener listener)
	{
		mListener = listener;
	}

	public enum SongViewType
	{
		SONG_ITEM,
		LOADING,
		NO_ITEMS,
		NUM_TYPES
	}

	public SongViewType getNewsViewType(int position)
	{
		int viewType = getItemViewType(position);

		// Falls back to SONG_ITEM for an int outside the enum's range.
		return viewType < mSongViewTypes.length ? mSongViewTypes[viewType] : SongViewType.SONG_ITEM;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		RecyclerView.ViewHolder holder;

		if (mContext == null)
		{
			mContext = AppContextProvider.getContext();
			mInflator = LayoutInflater.from(mContext);
		}

		SongViewType view = mSongViewTypes[viewType];
		switch (view)
		{
			
			case SONG_ITEM:
				holder = new SongCardHolder(mInflator.inflate(R.layout.card_contestant_songs_item, parent, false));
				break;
			case LOADING:
				holder = new LoadingHolder(mInflator.inflate(R.layout.li_news_item_loading, parent, false));
				break;
			default:
				holder = new NoContentHolder(mInflator.inflate(R.layout.li_no_news_items, parent, false));
				break;
		}

		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		SongViewType view = mSongViewTypes[getItemViewType(position)];
		
		// With songs present there are no headers, so the position equals the list index; the only
		// other row is the placeholder at position 0, whose index of -1 is never read.
		int songItemIndex = position - getHeaderCount();
		if (songItemIndex >= mSongItems.size()){
			Log.error(this.getClass(), "OnBindViewHolder unexpected index: position=" + position + " headers=" + getHeaderCount() + " mNewsItems.size()=" + mSongItems.size());
		}

		switch (view)
		{
			case SONG_ITEM:
				((SongCardHolder) holder).bindModel(mSongItems.get(songItemIndex), mListener, mIsVisible);
				break;
			default:
				break;
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Every row has the same type for a given list state: songs when the list has any,
		// otherwise the placeholder chosen by the loading flag.
		return mSongItems.isEmpty() ? (isLoading() ? SongViewType.LOADING.ordinal() : SongViewType.NO_ITEMS.ordinal()) : SongViewType.SONG_ITEM.ordinal();
	}

	int getHeaderCount()
	{
		int count = 0;

		if(mSongItems.isEmpty())
		{
			count++;
		}

		return count;
	}

	@Override
	public int getItemCount()
	{
		return getHeaderCount() + mSongItems.size();
	}

	public void updateSongItems(ContestantJson.ContestantSong[] songItems)
	{
		// A null array changes nothing, so the loading flag stays on; a non-null one, even empty,
		// ends loading and then shows either songs or the no-items row.
		if(songItems != null) {
			displayLoading(false);
			mSongItems.addAll(Arrays.asList(songItems));

			notifyDataSetChanged();
		}
	}

	public void emptyAllSongItems()
	{
		mSongItems.clear();
		notifyDataSetChanged();
	}

	private boolean isLoading() {
		return mIsLoading;
	}

	public void displayLoading(boolean isLoading) {
		mIsLoading = isLoading;
		// Rebinds every current row; with an empty list that is just the placeholder, which
		// switches between loading and no-items.
		notifyItemRangeChanged(0, getItemCount());
	}
}
