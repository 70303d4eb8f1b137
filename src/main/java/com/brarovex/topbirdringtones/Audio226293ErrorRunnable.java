/*
 * Runnable that removes dialog 3 from the owner and shows the unable_to_get_track_info message as
 * a long toast.
 */
package com.brarovex.topbirdringtones;

import android.widget.Toast;

final class Audio226293ErrorRunnable implements Runnable {

	final Audio226293 owner;
	
	Audio226293ErrorRunnable(Audio226293 owner) {
		this.owner = owner;
	}
	
	@Override
    public final void run() {    	    	    
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info,
    			Toast.LENGTH_LONG).show();
    }	
    
}
