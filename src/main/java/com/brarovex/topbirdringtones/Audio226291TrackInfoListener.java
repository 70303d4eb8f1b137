/*
 * Track-info callback that removes dialog 3 and refills the owner's track fields. The title and
 * description come from the AudioItem, and artist, album and year come from the result. It then
 * refreshes the views, marks the info as shown, calls prepareTrackInfo and opens dialog 2.
 */
package com.brarovex.topbirdringtones;

final class Audio226291TrackInfoListener implements TrackInfoCallback {

	final Audio226291 owner;
	final AudioItem item; 
	
	Audio226291TrackInfoListener(Audio226291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {    	    	
		owner.removeDialog(3);
    	owner.clearTrackInfo();
    	owner.trackInfoTitle = item.title;
    	// A null result leaves artist, album and year as empty strings instead of reading them
    	// from a missing object; shoutcast is blanked in both cases.
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	} else {
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateTrackInfoViews();
    	owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}

}
