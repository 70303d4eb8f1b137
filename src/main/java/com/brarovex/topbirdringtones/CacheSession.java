/*
 * An index keyed by URL that keeps each URL's state, progress, availability and file path. It
 * reports each state change to the listener given to setListener, so that listener sees every
 * setState and every setProgress that carries a state.
 */
package com.brarovex.topbirdringtones;

import com.brarovex.topbirdringtones.CacheItem.CacheState;

/**
 * The audio cache index: one CacheItem per URL.
 */
public interface CacheSession {
    CacheState getState(String url);

    void setState(String url, CacheState state);

    void setProgress(String url, int progress, CacheState state);

    void setProgress(String url, int progress);

    void setAvailable(String url, boolean available);

    boolean contains(String url);

    boolean isDownloaded(String url);

    CacheItem getItem(String url);

    String getFileName(String url);

    String getFilePath(String url);

    String getCachePath();

    void setPath(String url, String path);

    String makeFilePath(String url);

    void setListener(CacheListener listener);
}
