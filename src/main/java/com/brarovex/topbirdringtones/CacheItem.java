/*
 * One URL's cache record. A new item starts in NONE, not cached, with an empty path and progress
 * 0.
 */
package com.brarovex.topbirdringtones;

/**
 * The cache's record of one URL: its state, whether its file is there, where the file goes and
 * the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
    }

    /**
     * The same instance is handed out for every unknown URL, so changing its fields would change
     * them for all such URLs.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** Whether the downloaded file is there (setAvailable). */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    /** The item of a URL that has no record. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
