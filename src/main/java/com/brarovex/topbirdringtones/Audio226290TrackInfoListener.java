/*
 * Fills Audio226290's track info fields from a TrackInfo result and the bound item, then shows
 * dialog 2.
 */
package com.brarovex.topbirdringtones;

/**
 * Callback for track info.
 */
final class Audio226290TrackInfoListener implements TrackInfoCallback {

	final Audio226290 audio;
	final AudioItem audioItem;
	
	Audio226290TrackInfoListener(Audio226290 audio, AudioItem audioItem) {
		super();
		this.audio = audio;
		this.audioItem = audioItem;
	}

	/**
	 * Removes dialog 3 and ends the request before filling the track info fields, then shows
	 * dialog 2.
	 */
	@Override
	public final void onTrackInfo (TrackInfo trackInfo) {
		// Remove busy dialog
		audio.removeDialog (3);

		// End the track info request
		audio.clearTrackInfo();
		
		// The title comes from the item, not from the fetched tags.
		audio.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			// Values are copied as given, so a null tag inside a non-null result passes through
			// unchanged.
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			// A null result blanks artist, album and year so values from an earlier track do not
			// remain.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Always blank on this path, whatever the result holds.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// Called only after every field is set, so the views show this item alone.
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		// Readied after the views are updated; the fallback runnable readies it before.
		audio.prepareTrackInfo();
		// Show track info dialog
		audio.showDialog (2);
	}
};
