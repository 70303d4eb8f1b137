/*
 * Bound to one Audio226288 and the item whose own title and description it shows.
 */
package com.brarovex.topbirdringtones;

/**
 * Fallback that shows only the item's own title and description, blanks every fetched field, then
 * opens dialog 2.
 */
final class Audio226288FallbackRunnable implements Runnable {
    final Audio226288 outer;
    final AudioItem item;

    Audio226288FallbackRunnable(Audio226288 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        // The busy dialog goes first. The request is ended and dialog 2 readied before the fields
        // are filled, which is the reverse of the track info listener's order.
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfo();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // Every field is set before this call, since it copies them into the views.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
