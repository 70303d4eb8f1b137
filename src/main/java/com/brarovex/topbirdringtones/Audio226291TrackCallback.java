/*
 * Result listener tied to one owner and AudioItem. A stream-info result goes with the item to
 * owner.showTrackInfo. An error never changes what is displayed: for HTTP_ERROR and
 * NOT_STATUS_PAGE it only stores the error data in owner.lastErrorHtml.
 */
package com.brarovex.topbirdringtones;

final class Audio226291TrackCallback implements MetadataFetchTask.ResultListener {

	final Audio226291 owner;
	final AudioItem item;
	
	Audio226291TrackCallback(Audio226291 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(ShoutcastInfo streamInfo) {
    	owner.showTrackInfo(item, streamInfo);		
	}

	@Override
	public final void onError(String data, int callbackStatus) {
		// Only callback statuses -3 and -1 keep the address in lastErrorHtml. Every other status
		// is ignored.
		switch (callbackStatus) {
	    case MetadataFetchTask.HTTP_ERROR:
	    case MetadataFetchTask.NOT_STATUS_PAGE:
	    	owner.lastErrorHtml = data;
	    	break;
	    default:
	    	break;
		}
	}

}
