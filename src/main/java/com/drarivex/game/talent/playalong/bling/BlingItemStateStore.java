package com.drarivex.game.talent.playalong.bling;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivex.game.shared.engine.types.BlingJson;
import com.drarivex.shared.engine.AppContextProvider;
import com.drarivex.shared.engine.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This singleton is used as a cache/datastore to store the
 * read status of the user's BLings. This is used to set the
 * new bling notification in the app.
 */
public class BlingItemStateStore {

    private static BlingItemStateStore sInstance;

    private static final String SP_IDS_NAME = "BlingItemStateStoreItemIds";
    private static final String SP_NEW_ITEM_COUNTS_NAME = "BlingItemStateStoreNewItemCount";

    private Set<Integer> mReadItemIds;
    private int mNewItemCounts;

    /**
     * Lazily created on first use; synchronized so two threads can't build two stores. Only this
     * method and resetInstance are synchronized, not the instance methods.
     */
    public static synchronized BlingItemStateStore getInstance() {
        if (null == sInstance) {
            sInstance = new BlingItemStateStore();
        }
        return sInstance;
    }

    /**
     * The next getInstance builds a new store and reloads both values from SharedPreferences.
     */
    public static synchronized void resetInstance() {
        sInstance = null;
    }

    /**
     * loadDefaults must run first: it creates mReadItemIds, which the restore step calls clear()
     * on.
     */
    private BlingItemStateStore() {
        loadDefaults();
        restoreItemIdsFromSharedPrefs();
        restoreNewItemCountsFromSharedPrefs();
    }

    /**
     * given a bling determine if the user has seen/selected it
     * @param item bling to check status for
     * @return true if the user has seen the bling
     */
    public boolean isRead(BlingJson item) {
        return mReadItemIds.contains(item.id);
    }

    /**
     * mark the bling as read/seen/selected by the user
     * @param item bling to mark as read
     */
    public void setRead(BlingJson item) {
        if (!mReadItemIds.contains(item.id)) {
            mReadItemIds.add(item.id);
            saveItemIdsToSharedPrefs();

            // Runs only when the id was not already read, so selecting the same bling again
            // doesn't lower the count twice.
            decrementNewItemCount(false);
        }
    }

    /**
     * @return all the blings the user has seen/selected
     */
    public Set<Integer> getReadItemIds() {
        // Returns a copy, so callers can't change the stored set.
        return new HashSet<>(mReadItemIds);
    }

    /**
     * Some blings have been updated. Evaluate
     * the list and update the count of new items
     * @param items list of blings
     */
    public void blingsUpdated(List<BlingJson> items) {
        // The count is rebuilt from scratch. For example, 5 blings with 2 already read gives 3.
        // Increments skip saving and the total is written once at the end.
        setNewItemCount(0);

        for (BlingJson entry : items) {
            boolean read = isRead(entry);
            if (!read) {
                incrementNewItemCount(false);
            }
        }

        saveNewItemCountsToSharedPrefs();
    }

    /**
     * Add to the number of new unread items
     * @param save true to persist the new count
     */
    void incrementNewItemCount(boolean save) {
        mNewItemCounts++;
        if (save) {
            saveNewItemCountsToSharedPrefs();
        }
    }

    /**
     * Subtract from the number of unread items
     * @param save true to persist the new count
     */
    void decrementNewItemCount(boolean save) {
        mNewItemCounts--;
        if (save) {
            saveNewItemCountsToSharedPrefs();
        }
    }

    /**
     * set the number of new items.
     * @param newCount new count of unread items
     */
    void setNewItemCount(int newCount) {
        mNewItemCounts = newCount;
        saveNewItemCountsToSharedPrefs();
    }

    /**
     * @return number of items the user hasn't seen
     */
    public int getNewItemCount() {
        return mNewItemCounts;
    }

    /**
     * wipe out everything we know about the blings
     */
    public void clear() {
        // Resets the ids and the count in memory. Only the id set is written here.
        loadDefaults();
        saveItemIdsToSharedPrefs();
    }

    void loadDefaults() {
        mReadItemIds = new HashSet<>();
        mNewItemCounts = 0;
    }

    void restoreItemIdsFromSharedPrefs() {
        mReadItemIds.clear();
        SharedPreferences sp = getItemIdPreferences();
        // Each read id is stored as a preference key with an empty value. Keys that don't parse as
        // an int are logged and skipped.
        for (String key : sp.getAll().keySet()) {
            try {
                mReadItemIds.add(Integer.parseInt(key));
            } catch (Exception e) {
                Log.error(getClass(), "restoring item ID key: " + key, e);
            }
        }
    }

    void saveItemIdsToSharedPrefs() {
        SharedPreferences.Editor spEditor = getItemIdPreferences().edit();
        // The whole set is rewritten on each save, so ids no longer in the set are dropped.
        // apply() writes asynchronously.
        spEditor.clear();
        for (Integer readItemId : mReadItemIds) {
            spEditor.putString(readItemId.toString(), "");
        }
        spEditor.apply();
    }

    SharedPreferences getItemIdPreferences() {
        return AppContextProvider.getContext().getSharedPreferences(SP_IDS_NAME, Context.MODE_PRIVATE);
    }

    void restoreNewItemCountsFromSharedPrefs() {
        mNewItemCounts = 0;

        SharedPreferences sp = getNewItemCountsPreferences();
        // Defaults to 0 when nothing has been stored yet.
        mNewItemCounts = sp.getInt("new_item_count", 0);
    }

    void saveNewItemCountsToSharedPrefs() {
        SharedPreferences.Editor spEditor = getNewItemCountsPreferences().edit();
        spEditor.clear();
        spEditor.putInt("new_item_count", mNewItemCounts);
        spEditor.apply();
    }

    SharedPreferences getNewItemCountsPreferences() {
        return AppContextProvider.getContext().getSharedPreferences(SP_NEW_ITEM_COUNTS_NAME, Context.MODE_PRIVATE);
    }
}
