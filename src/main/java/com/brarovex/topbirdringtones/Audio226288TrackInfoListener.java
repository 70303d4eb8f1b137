/*
 * TrackInfoCallback for one Audio226288 item. It swaps the busy dialog for the track info dialog,
 * filled from the item's title and description and from the fetched artist, album and year.
 */
package com.brarovex.topbirdringtones;

final class Audio226288TrackInfoListener implements TrackInfoCallback {
    final Audio226288 outer;
    final AudioItem item;

    Audio226288TrackInfoListener(Audio226288 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        // removeDialog drops the dialog instance, so dialog 3 is created anew the next time it is
        // shown.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        // The title always comes from the item, never from the fetched tags.
        outer.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so that values from an earlier request are
        // not shown.
        if(trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }

        // This path carries no stream data, so the shoutcast field is blanked.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // All fields are assigned before updateTrackInfoViews so that it reads this item's values.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // Readied after the views are updated and before dialog 2 is shown.
        outer.prepareTrackInfo();
        outer.showDialog(2);
    }
}
