/*
 * Runs on Audio226290 when track info cannot be fetched, leaving every trackInfo field unchanged.
 */
package com.brarovex.topbirdringtones;

import android.widget.Toast;

/**
 * Runnable for track error on UI thread.
 */
final class Audio226290ErrorRunnable implements Runnable {

    /**
     * The screen that owns the dialog and serves as the toast's context.
     */
    final Audio226290 audio;
	
	Audio226290ErrorRunnable(Audio226290 audio) {
		super();
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Remove busy dialog
		audio.removeDialog (3);
		// Only removes dialog 3 and shows a long toast. No track info field changes.
		Toast.makeText (audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
};
