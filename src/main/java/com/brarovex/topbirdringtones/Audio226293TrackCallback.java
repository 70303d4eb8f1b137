package com.brarovex.topbirdringtones;

final class Audio226293TrackCallback implements MetadataFetchTask.ResultListener {

	final Audio226293 owner;
	final AudioItem item;
	
	Audio226293TrackCallback(Audio226293 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(ShoutcastInfo streamInfo) {
    	owner.showTrackInfo(item, streamInfo);		
	}

	@Override
	public final void onError(String data, int callbackStatus) {
		// Only callback statuses -3 and -1 keep the address in lastHtml. Every other status is
		// ignored.
		switch (callbackStatus) {
	    case -3:
	    case -1:
	    	owner.lastHtml = data;
	    	break;
	    default:
	    	break;
		}
	}

}
