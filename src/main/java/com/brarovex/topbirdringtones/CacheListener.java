/*
 * Callback that a CacheSession calls with the URL and its new CacheState on every state change.
 */
package com.brarovex.topbirdringtones;

/**
 * Told of every state change in a CacheSession.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
}
