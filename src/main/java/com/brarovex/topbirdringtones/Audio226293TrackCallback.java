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
		// Only callback statuses HTTP_ERROR and NOT_STATUS_PAGE keep the address in lastHtml. Every
		// other status is ignored.
		switch (callbackStatus) {
	    case MetadataFetchTask.HTTP_ERROR:
	    case MetadataFetchTask.NOT_STATUS_PAGE:
	    	owner.lastHtml = data;
	    	break;
	    default:
	    	break;
		}
	}

}
