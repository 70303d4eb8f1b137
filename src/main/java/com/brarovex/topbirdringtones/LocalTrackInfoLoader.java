/*
 * Runs MediaMetadataRetriever on a background thread for the first source only. It picks the URL
 * form of setDataSource for http and https addresses and the path form otherwise. It then passes
 * the TrackInfo, or null when the source can't be opened or read, to the callback on the UI
 * thread. The retriever is released in every case.
 */
package com.brarovex.topbirdringtones;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from a file path or a web address, and reports them on the UI thread.
 */
public class LocalTrackInfoLoader extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    public LocalTrackInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (URLUtil.isNetworkUrl(sources[0])) {
                // This overload takes request headers and accepts network addresses. The map is
                // empty, so no extra headers are sent.
                retriever.setDataSource(sources[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(sources[0]);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // The retriever can't read the track: it has no tags to show.
            return null;
        } finally {
            try {
                // release declares IOException on recent API levels, so the failure is only logged
                // and the read result still goes out.
                retriever.release();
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
