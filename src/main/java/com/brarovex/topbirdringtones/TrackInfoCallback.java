package com.brarovex.topbirdringtones;

/**
 * Receives a tag loader's result on the UI thread.
 */
public interface TrackInfoCallback {
    /** info is null when the track has no tags or can't be read. */
    void onTrackInfo(TrackInfo info);
}
