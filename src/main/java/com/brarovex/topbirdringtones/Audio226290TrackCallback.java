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
		audio.showTrackInfo (audioItem, shoutcastInfo);
	}

	@Override
	public final void onError (String html, int statusCode) {
		// Remember the stream's address for these error codes
		switch (statusCode) {
		// Only status codes -3 and -1 store the address. Other codes are ignored.
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		}
	}
};
