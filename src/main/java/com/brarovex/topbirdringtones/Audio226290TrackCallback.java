/*
 * MetadataFetchTask listener holding the Audio226290 screen and the item the request was made for.
 */
package com.brarovex.topbirdringtones;

/**
 * Result listener bound to one audio item. Track results are shown against that item.
 */
final class Audio226290TrackCallback implements MetadataFetchTask.ResultListener {
	
	final Audio226290 audio;
	final AudioItem audioItem;
	
	Audio226290TrackCallback(Audio226290 audio, AudioItem audioItem) {
		super();
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onStreamInfo (ShoutcastInfo shoutcastInfo) {
		// The captured item is used, even if the screen has moved on to another track since.
		audio.showTrackInfo (audioItem, shoutcastInfo);
	}

	@Override
	public final void onError (String data, int errorCode) {
		// Remember the stream's address for these error codes
		switch (errorCode) {
		// Only HTTP_ERROR and NOT_STATUS_PAGE store the address. Other codes are ignored.
		case MetadataFetchTask.HTTP_ERROR:
		case MetadataFetchTask.NOT_STATUS_PAGE:
			// Overwrites any earlier lastBadHtml; the value is stored as received.
			audio.lastBadHtml = data;
			break;
		}
	}
};
