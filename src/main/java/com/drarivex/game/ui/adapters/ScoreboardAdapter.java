/*
 * Turns a scoreboard pool into a flat list of GameUser rows for a list view. Until updatePool is
 * first called the list shows one loading row; after that it shows one row per user, or a single
 * "no scores" row when there are none. Team entries are expanded so that each player becomes their
 * own row.
 */
package com.drarivex.game.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.drarivex.game.R;
import com.drarivex.game.engine.types.GameFilterJson;
import com.drarivex.game.engine.types.GameUser;
import com.drarivex.game.ui.items.ScoreboardItem;
import com.drarivex.shared.engine.StringsConfig;

import java.util.ArrayList;
import java.util.List;

public class ScoreboardAdapter extends BaseAdapter {

	private final Context mContext;
	private final int mViewCount = ViewType.values().length;
	/**
	 * getView maps the ordinal returned by getItemViewType back to its enum through this array, so
	 * ordinals must stay within ViewType.values().
	 */
	private final ViewType[] mStatusViews = ViewType.values();

	private boolean mShowLoading = true;

	protected List<GameUser> mPool;

	public ScoreboardAdapter(Context context) {
		mContext = context;
		mPool = null;
	}

	public void updatePool(GameFilterJson[] pool) {

		// Each call replaces the whole list. A null pool leaves it empty, which shows the "no
		// scores" row.
		mPool = new ArrayList<>();

		if (pool != null) {
			for (GameFilterJson gfj : pool) {

				// Every player copies the team's score and rank, so a two-player team ranked 3
				// gives two rows, both ranked 3.
				if (gfj.players != null) {
					// If we have nested player objects then this is a team game
					for (GameFilterJson.GamePlayerJson gpj : gfj.players) {
						GameUser user = new GameUser();
						user.avatar_url = gpj.avatar_url;
						user.id = gpj.id;
						user.name = gpj.name;
						user.score = gfj.score;
						user.rank = gfj.rank;
						mPool.add(user);
					}
				} else {
					GameUser user = new GameUser();
					user.avatar_url = gfj.avatar_url;
					user.id = gfj.id;
					user.name = gfj.name;
					user.score = gfj.score;
					user.rank = gfj.rank;
					mPool.add(user);
				}
			}
		}

		// Once cleared, this flag is never set again, so the loading row cannot come back.
		mShowLoading = false;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Reports one row when there are no users so that the placeholder row has a slot.
		return ((mPool != null) && (mPool.size() > 0)) ? mPool.size() : 1;
	}

	@Override
	public GameUser getItem(int position) {
		return ((mPool != null) && (mPool.size() > 0)) ? mPool.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return ((mPool != null) && (mPool.size() > 0))
				? ViewType.TYPE_RANKED_ENTRY.ordinal()
				: mShowLoading
				? ViewType.TYPE_LOADING.ordinal()
				: ViewType.TYPE_NO_ITEMS.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return mViewCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewType viewType = mStatusViews[getItemViewType(position)];

		switch (viewType) {
			case TYPE_RANKED_ENTRY: {
				// Only ranked rows reuse convertView; the list recycles views by type, so the view
				// received here is always a ScoreboardItem.
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(mContext);
					convertView = (ScoreboardItem) inflater.inflate(R.layout.li_scoreboard_item, parent, false);
				}

				GameUser item = getItem(position);
				((ScoreboardItem) convertView).setDetails(item);
				break;
			}
			case TYPE_LOADING: {
				convertView = View.inflate(mContext, R.layout.li_scoreboard_loading, null);
				StringsConfig.setTextViewText(convertView, R.id.text_scoreboard_loading, StringsConfig.getInstance().getJson().stringLoading);
				break;
			}
			default: {
				convertView = View.inflate(mContext, R.layout.li_scoreboard_empty, null);
				StringsConfig.setTextViewText(convertView, R.id.text_scoreboard_empty, StringsConfig.getInstance().getJson().noScores);
				break;
			}
		}

		return convertView;
	}

	public enum ViewType {
		TYPE_LOADING,
		TYPE_RANKED_ENTRY,
		TYPE_NO_ITEMS
	}
}
