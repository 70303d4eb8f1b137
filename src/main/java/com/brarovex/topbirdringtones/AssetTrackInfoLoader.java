/*
 * Task that reads the tags of a packed asset with MediaMetadataRetriever and hands the resulting
 * TrackInfo to a TrackInfoCallback. The result is null when the track can't be read. The task owns
 * the descriptor passed to it: it releases the retriever and closes the descriptor on every path.
 */
package com.brarovex.topbirdringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track from its asset file descriptor, which it closes, and reports
 * them on the UI thread.
 */
public class AssetTrackInfoLoader extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only files[0] is read. The start offset and length select this track's bytes inside
            // the packed asset file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The retriever can't read the track: it has no tags to show.
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor is closed. An IOException from
                // close is only printed; the value already chosen is still returned.
                retriever.release();
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
