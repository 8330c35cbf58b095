/*
 * Common view of a feed category, whether built in or loaded from JSON.
 */
package com.drarivex.shared.engine.types;

public interface Category {
    public String getTitle();
    public boolean isLocal();
    public String getDataFeedUrl();
    public int getLocalThumbnailResId();
    public String getThumbnailUrl();
}
