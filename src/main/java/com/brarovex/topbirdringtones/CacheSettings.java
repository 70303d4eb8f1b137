/*
 * Answers two fixed switches: cached copies are kept, and playlist tracks are not downloaded on
 * their own. Both are compile-time constants, so changing either needs a rebuild.
 */
package com.brarovex.topbirdringtones;

/**
 * The audio cache's settings: whether cached copies are kept, and whether the tracks of a playlist
 * are downloaded into the cache on their own.
 */
public final class CacheSettings {
    private static final boolean CACHE_ENABLED = true;
    private static final boolean AUTO_CACHE_ENABLED = false;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    public static boolean isAutoCacheEnabled() {
        return AUTO_CACHE_ENABLED;
    }
}
