/*
 * Maps a screen to its station and a station to its display name, reading two resource arrays in
 * parallel. getDefaultIndex finds the context's class name in dashboard_classes, and getName reads
 * the same position in dashboard_titles, so both arrays must keep the same order.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;
import android.content.res.TypedArray;

import java.util.Arrays;

/**
 * Names of the app's stations, the screens the launcher lists (R.array.dashboard_titles), for the
 * share text when no track plays.
 */
public final class StationNames {
    private StationNames() {
    }

    /** The station of the screen context, its place in R.array.dashboard_classes; -1 for none. */
    public static int getDefaultIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.dashboard_classes);
        // indexOf gives -1 when the class is not listed, and getName turns -1 into the app's name.
        return Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /** The station's name; the app's name for an index that names no station. */
    public static String getName(Context context, int index) {
        TypedArray titles = context.getResources().obtainTypedArray(R.array.dashboard_titles);
        try {
            return index >= 0 && index < titles.length()
                    ? titles.getString(index) : context.getString(R.string.app_name);
        } finally {
            // Recycled in finally so the typed array is released even when the lookup throws.
            titles.recycle();
        }
    }
}
