/*
 * Category held entirely in memory, marked local, with no thumbnail URL and -1 as its thumbnail
 * resource id where CategoryJson returns 0.
 */
package com.drarivex.shared.engine.types;

public class CategoryLocal implements Category {

    private final String mTitle;
    private final String mDataFeedUrl;

    /**
     * Both values are stored as given, with no null check or formatting.
     */
    public CategoryLocal(String title, String dataFeedUrl) {
        mTitle = title;
        mDataFeedUrl = dataFeedUrl;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public String getDataFeedUrl() {
        return mDataFeedUrl;
    }

    @Override
    public int getLocalThumbnailResId() {
        return -1;
    }

    @Override
    public String getThumbnailUrl() {
        return null;
    }
}
