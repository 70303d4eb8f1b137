/*
 * Static holder that answers the player type without reading any stored setting; the context
 * argument is not used.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;

/**
 * The player preferences of the screens.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The app has one player, which streams its tracks. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
