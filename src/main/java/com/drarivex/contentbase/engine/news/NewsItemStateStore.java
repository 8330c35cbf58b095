package com.drarivex.contentbase.engine.news;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.contentbase.engine.types.NewsItem;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.Log;
import com.drarivex.shared.engine.types.Category;
import com.drarivex.shared.engine.types.NewsItemBase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This singleton is used as a cache/datastore to store the read status of news items and the
 * number of new (unread) items per category. Both are kept in SharedPreferences.
 */
public class NewsItemStateStore {

    private static NewsItemStateStore sInstance;

    private static final String SP_IDS_NAME = "NewsItemStateStoreItemIds";
    private static final String SP_NEW_ITEM_COUNTS_NAME = "NewsItemStateStoreNewItemCounts";

    /**
     * Page size used when the config gives no positive "cms-feed-count-v2".
     */
    private static final int DEFAULT_ITEM_REQUEST_COUNT = 20;

    private Set<Long> mReadItemIds;

    /**
     * New item count per category key; persisted.
     */
    private Map<String, Integer> mNewItemCounts;

    /**
     * The unread ids behind each count, known only for categories updated in this process. They
     * let setRead lower the counts of every category that listed the item.
     */
    private Map<String, Set<Long>> mNewItemIds;

    /**
     * Lazily created on first use; synchronized so two threads can't build two stores.
     */
    public static synchronized NewsItemStateStore getInstance() {
        if (null == sInstance) {
            sInstance = new NewsItemStateStore();
        }
        return sInstance;
    }

    /**
     * @return the number of items asked for per feed page (the %d of a category feed URL)
     */
    public static int getItemRequestCount() {
        int count = Config.getInstance().getConfigJson().cmsFeedCount;
        return count > 0 ? count : DEFAULT_ITEM_REQUEST_COUNT;
    }

    private NewsItemStateStore() {
        mReadItemIds = new HashSet<>();
        mNewItemCounts = new HashMap<>();
        mNewItemIds = new HashMap<>();
        restoreItemIdsFromSharedPrefs();
        restoreNewItemCountsFromSharedPrefs();
    }

    /**
     * @param item news item (summary or details) to check, keyed by its id
     * @return true if the user has not opened the item yet
     */
    public boolean isUnread(NewsItemBase item) {
        return !mReadItemIds.contains(item.id);
    }

    /**
     * Marks the item as read and takes it off the new counts of the categories that listed it.
     * @param item news item the user opened
     */
    public void setRead(NewsItem item) {
        if (mReadItemIds.add(item.id)) {
            saveItemIdsToSharedPrefs();

            boolean countsChanged = false;
            for (Map.Entry<String, Set<Long>> entry : mNewItemIds.entrySet()) {
                if (entry.getValue().remove(item.id)) {
                    mNewItemCounts.put(entry.getKey(), entry.getValue().size());
                    countsChanged = true;
                }
            }
            if (countsChanged) {
                saveNewItemCountsToSharedPrefs();
            }
        }
    }

    /**
     * A page of the category's feed has arrived. The category's new count is rebuilt from the
     * unread items in it: for example 10 items with 4 already read gives 6.
     * @param category category the items were fetched for
     * @param items items of the page
     */
    public void categoryUpdated(Category category, NewsItem[] items) {
        String key = getCategoryKey(category);
        Set<Long> newIds = new HashSet<>();
        if (items != null) {
            for (NewsItem item : items) {
                if (item != null && isUnread(item)) {
                    newIds.add(item.id);
                }
            }
        }
        mNewItemIds.put(key, newIds);
        mNewItemCounts.put(key, newIds.size());
        saveNewItemCountsToSharedPrefs();
    }

    /**
     * The user has seen the category, so none of its items count as new any more.
     * @param category category to reset
     */
    public void resetNewItemCount(Category category) {
        String key = getCategoryKey(category);
        mNewItemIds.remove(key);
        mNewItemCounts.put(key, 0);
        saveNewItemCountsToSharedPrefs();
    }

    /**
     * @param category category to look up
     * @return number of new items in the category, 0 when it was never updated
     */
    public int getNewItemCount(Category category) {
        Integer count = mNewItemCounts.get(getCategoryKey(category));
        return count != null ? count : 0;
    }

    /**
     * Categories are told apart by their title.
     */
    private String getCategoryKey(Category category) {
        return category != null ? String.valueOf(category.getTitle()) : "";
    }

    void restoreItemIdsFromSharedPrefs() {
        mReadItemIds.clear();
        SharedPreferences sp = getItemIdPreferences();
        // Each read id is stored as a preference key with an empty value.
        for (String key : sp.getAll().keySet()) {
            try {
                mReadItemIds.add(Long.parseLong(key));
            } catch (Exception e) {
                Log.error(getClass(), "restoring item ID key: " + key, e);
            }
        }
    }

    void saveItemIdsToSharedPrefs() {
        SharedPreferences.Editor spEditor = getItemIdPreferences().edit();
        spEditor.clear();
        for (Long readItemId : mReadItemIds) {
            spEditor.putString(readItemId.toString(), "");
        }
        spEditor.apply();
    }

    SharedPreferences getItemIdPreferences() {
        return AppContextProvider.getContext().getSharedPreferences(SP_IDS_NAME, Context.MODE_PRIVATE);
    }

    void restoreNewItemCountsFromSharedPrefs() {
        mNewItemCounts.clear();
        SharedPreferences sp = getNewItemCountsPreferences();
        // One int per category key.
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                mNewItemCounts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }

    void saveNewItemCountsToSharedPrefs() {
        SharedPreferences.Editor spEditor = getNewItemCountsPreferences().edit();
        spEditor.clear();
        for (Map.Entry<String, Integer> entry : mNewItemCounts.entrySet()) {
            spEditor.putInt(entry.getKey(), entry.getValue());
        }
        spEditor.apply();
    }

    SharedPreferences getNewItemCountsPreferences() {
        return AppContextProvider.getContext().getSharedPreferences(SP_NEW_ITEM_COUNTS_NAME, Context.MODE_PRIVATE);
    }
}
