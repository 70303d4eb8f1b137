/*
 * Mutable holder of four text tags read from a MediaMetadataRetriever that already has a data
 * source. read returns null rather than an all-null holder, so callers need to test only for null.
 */
package com.brarovex.topbirdringtones;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track, as the tag loaders read them. A tag the track lacks is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
    public String title;

    /** Reads the tags of the retriever's source; null when it has none. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // A track with only some of the tags keeps those and leaves the rest null.
        if (info.artist == null && info.album == null && info.year == null && info.title == null) {
            return null;
        }
        return info;
    }
}
