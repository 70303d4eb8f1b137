/*
 * Answers from the system's current external storage state. Any state other than mounted,
 * including mounted read-only, gives false.
 */
package com.brarovex.topbirdringtones;

import android.os.Environment;

/**
 * Where the audio cache can be kept.
 */
public final class CachePreferences {

    /** The cache folder is on external storage (AudioCacheMap.getCachePath), so it must be mounted. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
