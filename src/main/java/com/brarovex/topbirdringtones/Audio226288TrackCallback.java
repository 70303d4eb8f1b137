/*
 * Listener for one MetadataFetchTask on an Audio226288 item. Stream info is shown against the item
 * captured at construction. The data of some error codes is kept on the screen.
 */
package com.brarovex.topbirdringtones;

final class Audio226288TrackCallback implements MetadataFetchTask.ResultListener {
    final Audio226288 outer;
    final AudioItem item;

    Audio226288TrackCallback(Audio226288 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void onStreamInfo(ShoutcastInfo shoutcastInfo) {
        // Uses the item bound here, not whatever item the screen shows now.
        outer.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public void onError(String data, int errorCode) {
        // Only codes -3 and -1 keep the returned address in lastPageHtml; every other code
        // discards it.
        switch (errorCode) {
            case MetadataFetchTask.HTTP_ERROR:
            case MetadataFetchTask.NOT_STATUS_PAGE:
                // Overwrites any earlier value. Codes not listed leave lastPageHtml as it was.
                outer.lastPageHtml = data;
        }
    }
}
