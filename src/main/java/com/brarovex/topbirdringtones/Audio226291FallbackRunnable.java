/*
 * Runnable that shows track info built only from the AudioItem. It removes dialog 3, clears and
 * prepares the owner's track info, copies the item's title and description, and blanks the other
 * fields. It then refreshes the views, marks the info as shown and opens dialog 2.
 */
package com.brarovex.topbirdringtones;

final class Audio226291FallbackRunnable implements Runnable {

	final Audio226291 owner;
	final AudioItem item;
	
	Audio226291FallbackRunnable(Audio226291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
    public final void run() {    	    	    
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
		owner.prepareTrackInfo();
    	owner.trackInfoTitle = item.title;
    	owner.trackInfoArtist = "";
    	owner.trackInfoAlbum = "";
    	owner.trackInfoYear = "";
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.updateTrackInfoViews();
    	owner.showingTrackInfo = true;
		owner.showDialog(2);
    }	
    
}
