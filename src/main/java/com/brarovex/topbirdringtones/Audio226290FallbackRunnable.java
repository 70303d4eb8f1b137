/*
 * Bound to one Audio226290 and the item whose own text fills dialog 2 when no tags are available.
 */
package com.brarovex.topbirdringtones;

/**
 * Runnable for track info on UI thread.
 */
final class Audio226290FallbackRunnable implements Runnable {
	final Audio226290 audio;
	final AudioItem audioItem;

	Audio226290FallbackRunnable(Audio226290 audio, AudioItem audioItem) {
		super();
		this.audio = audio;
		this.audioItem = audioItem;
	}

	/**
	 * Sets the same fields as the track info callback, but artist, album and year are always
	 * blank. Dialog 2 is readied before the fields change.
	 */
	@Override
	public final void run() {
		// Remove busy dialog
		audio.removeDialog (3);

		// End the track info request
		audio.clearTrackInfo();
		// Called before the fields change. The track info listener calls it only after updating
		// the views.
		audio.prepareTrackInfo();
		
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		// All six fields are assigned first, because this copies them into the views.
		audio.updateTrackInfoViews();
		// Set before showDialog(2), in the same order as the listener path.
		audio.showingTrackInfo = true;
		// Show track info dialog
		audio.showDialog (2);
	}
};
