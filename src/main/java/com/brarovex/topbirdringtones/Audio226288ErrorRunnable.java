/*
 * Runs on Audio226288 when track info cannot be fetched. It leaves every trackInfo field and
 * showingTrackInfo unchanged.
 */
package com.brarovex.topbirdringtones;

import android.widget.Toast;

final class Audio226288ErrorRunnable implements Runnable {
    final Audio226288 outer;

    Audio226288ErrorRunnable(Audio226288 activity) {
        this.outer = activity;
    }

    @Override
    public void run() {
        // Failure path: closes dialog 3 and shows a toast instead of opening dialog 2.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
