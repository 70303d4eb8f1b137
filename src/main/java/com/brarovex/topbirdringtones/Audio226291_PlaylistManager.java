/*
 * IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a broadcast intent. The last loaded or expanded Playlist is kept in a static field
 * that callers read through getCurrentPlaylist. Progress is tracked as a PlaylistStatus, held in a
 * volatile field and also written to a private SharedPreferences file under "STATUS". Because of
 * that file, the static status helpers work from any ContextWrapper without a service instance.
 * CANCEL is handled in onStartCommand on the main thread, so it can reach a loader or builder that
 * the worker thread is still running. EXPAND and SAVE both work on currentPlaylist, so a LOAD or
 * setCurrentPlaylist must have set it first.
 */
package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio226291_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the broadcasts copy its name into their STATUS extra.
     */
    private volatile PlaylistStatus status 
    	= PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance: later EXPAND or SAVE intents and
     * getCurrentPlaylist callers see the playlist set by the last successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so the main thread sees the loader that loadPlaylist or savePlaylist created and
     * can stop it through stopMode.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Holds the builder of the current EXPAND so onStartCommand and onDestroy can cancel it
     * mid-build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    
    
    public Audio226291_PlaylistManager() {
        super("Audio226291_PlaylistManager");
    }

    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted status, so the answer does not depend on a running service instance.
     */
    static boolean isLoadingOrExpanding(
    		ContextWrapper ctx) {    	
    	PlaylistStatus status = getStatus(ctx);
    	return ((status == PlaylistStatus.LOADING)
    		|| (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are absent. The stored string is
     * always written by setStatus from name(), so valueOf turns it back into the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(
        		"com.brarovex.topbirdringtones.Audio226291.PlaylistManager", MODE_PRIVATE);	
        if ((prefs != null) && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString(
    				"STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
        return status;
    }
    
    static boolean isSavingOrExpanding(
    		ContextWrapper ctx) {
    	PlaylistStatus status = getStatus(ctx);
    	return ((status == PlaylistStatus.SAVING)
    		|| (status == PlaylistStatus.EXPANDING));
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
    	return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {    	
    	super.onCreate();
    }

	/**
	 * Runs on the main thread for every start request, so CANCEL takes effect at once instead of
	 * waiting behind queued work in onHandleIntent. The intent is still passed to super, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {    	    	
		if ((intent != null) && "com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				// The loader is stopped through its stopMode field rather than a method call.
				playlistLoader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}		
		return super.onStartCommand(intent, flags, startId);				          	
    }
    
    /**
     * A running save is deliberately left alone: the loader is cancelled only when status is not
     * SAVING and it reports loading or saving. The expander is cancelled only while it is pending
     * or running.
     */
    @Override
    public void onDestroy() {    	
    	if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
    		if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
    		    // Cancel loading
    		    playlistLoader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;    			
    		}
    	}
    	if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
        	// Cancel expanding
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    /**
     * Updates the field and then persists the name with commit(), which writes before returning.
     * Other components calling getStatus therefore see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {    	
    	this.status = status;
        SharedPreferences prefs = getSharedPreferences(
        		"com.brarovex.topbirdringtones.Audio226291.PlaylistManager", MODE_PRIVATE);	
        if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString("STATUS", status.name()); 
        		editor.commit();
        	} 
        }
    }
    
	/**
	 * Handles one queued intent at a time on the worker thread and dispatches on its action.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {						    		
        if (intent != null) {
            final String action = intent.getAction();            
            if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.LOAD".equals(action)) {
            	// LOADING is set before the filename is checked, so readers see a load in progress
            	// for the whole request.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(
            			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
            	final long maxAgeMillisecs = intent.getLongExtra(
            			"com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	// A missing or empty filename ends the request with ERROR_LOADING; broadcastError
            	// adds the FILENAME extra only when the name is non-null.
            	if ((filename == null) || ("".equals(filename))) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
            		// Any of three cancellation sources turns the result into CANCELLED_LOADING,
            		// even if a playlist was returned.
            		Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Don't broadcast results if cancelled
            		if (cancelled 
            				|| ((playlistLoader != null) && playlistLoader.isCancelled())
            				|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
            				setStatus(PlaylistStatus.CANCELLED_LOADING);
                    		broadcastError(filename, null);            			
            		} else {
            			// A null playlist means loadPlaylist found the file stale, missing or
            			// unreadable. Its status travels in the NOT_LOADED broadcast. For example,
            			// a file saved 30 hours ago with the 24-hour default gives STATUS STALE.
            			if (playlist != null) {
                    		broadcastPlaylistLoaded(playlist, filename);
                    	} else {
                    		broadcastPlaylistNotLoaded(filename);
                    	}
                    	
                    }
                }
            } else if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.EXPAND".equals(action)) {   
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	// Snapshot of the shared playlist, so the expansion works on one object even if
            	// currentPlaylist is replaced meanwhile.
            	Playlist oldPlaylist = currentPlaylist;
            	if (oldPlaylist != null) {
            		String oldPlaylistId = oldPlaylist.id;
	            	int trackFilesResId = intent.getIntExtra(
	            			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int trackTitlesResId = intent.getIntExtra(
	            			"com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int trackDescriptionsResId = intent.getIntExtra(
	            			"com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResId = intent.getIntExtra(
	            			"com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra(
	            			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
	            	// Saving also needs the boolean extra. savePlaylist separately rejects a null
	            	// or empty filename and reports ERROR_SAVING.
	            	boolean saveAfterExpanding = ((!"".equals(filename))
	            			&& intent.getBooleanExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
	            	// A cancel that arrived before any work is reported once, with the old
	            	// playlist's id, and ends the request.
	            	if (cancelled) {
	    	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            		// Reported once, with nothing expanded to check below.
	            		return;
	            	} else {	
			            if (oldPlaylist != null) {
			            	Resources resources = getResources();
			            	if (resources != null) {		            	 
					            // The builder keeps the old id and title, so receivers of
					            // PLAYLIST_EXPANDED can match the expanded playlist to the one
					            // they had.
					            playlistExpander = new Playlist.PlaylistBuilder(
					            		oldPlaylist.id, oldPlaylist.title);
					            if (playlistExpander != null) {
						            String[] trackFileNames = 
						            	resources.getStringArray(trackFilesResId);
					                String[] trackTitles = 
					                	resources.getStringArray(trackTitlesResId);
					                String[] trackDescriptions = 
					                	resources.getStringArray(trackDescriptionsResId);
					                String[] trackTypes = 
					                	resources.getStringArray(trackTypesResId);
					                // The volatile field is read once into a local, and the old
					                // playlist's creator, info, annotation and location are copied
					                // before the tracks from the four resource arrays are added.
					                Playlist.PlaylistBuilder expander = playlistExpander;
					                expander.creator = oldPlaylist.creator;
					                expander.info = oldPlaylist.info;
					                expander.annotation = oldPlaylist.annotation;
					                expander.location = oldPlaylist.location;
						            expandedPlaylist = expander.addTracks(trackFileNames, trackTitles, 
												            	trackDescriptions, trackTypes).build();
			            		}
		            		}
				        }
            		}
	            	// A cancel during the build wins over a built playlist, so the result is
	            	// discarded and CANCELLED_EXPANDING is reported.
	            	if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
	            	} else if (expandedPlaylist != null) {
	            		// EXPANDED is broadcast, and currentPlaylist replaced, before any save.
	            		// The save then moves the status on to SAVED or ERROR_SAVING and sends its
	            		// own broadcast.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		broadcastPlaylistExpanded(expandedPlaylist);
	            		if (saveAfterExpanding) {
	            			savePlaylist(expandedPlaylist, filename);
	            		}
	            	} else {
		            	// Reached when resources were unavailable or build() returned null.
		            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, oldPlaylistId);
            		}
            	} else {
	            	// Without a current playlist there is nothing to expand, so the error carries
	            	// neither filename nor id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.SAVE".equals(action)) {
            	// SAVING is set before the call as well, so onDestroy will not cancel the loader
            	// while it writes.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(currentPlaylist, intent.getStringExtra(
            			"com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME"));                                       	
            } else if ("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancellation is handled in onStartCommand
        	}
        }
    }
	
	/**
	 * Stores a new loader in the shared field so that cancellation can reach it. The current time
	 * is read before load, so age is measured from when loading started. A cancelled or pending
	 * loader returns null and keeps the earlier status. A maxAgeMillisecs of zero or less turns
	 * off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
            try {
            	long tNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Don't load playlist if already cancelled or an error
            	if (playlistLoader.isCancelled() || playlistLoader.isPending()) {
            		playlist = null;
            	} else {
                	// A negative difference (timestamp in the future) also counts as stale. For
                	// example, with a max of 86400000 and a timestamp 90000000 ms old, tDiff
                	// exceeds the max, so STALE is set and null is returned.
                	long tDiff = (tNow - playlistLoader.timestamp);
            		if ((maxAgeMillisecs > 0L) 
            				&& ((tDiff < 0) || (tDiff > maxAgeMillisecs))) {
            			setStatus(PlaylistStatus.STALE);
            		} else {
            			playlist = playlistLoader.getPlaylist(this);			    
            			setStatus(PlaylistStatus.FRESH);
            		}
            	}
            } catch (FileNotFoundException e) {				
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}      	
		} 
		return playlist;
	}
	
	/**
	 * Sets currentPlaylist before sending, so receivers fetch the playlist through
	 * getCurrentPlaylist; only the filename goes in the intent.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist,
			String filename) {
		if (playlist != null) {
			Intent responseIntent = new Intent();
			responseIntent.setAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_LOADED");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(responseIntent);
		}
	}

	/**
	 * Same approach as the loaded broadcast, but identifies the playlist by id because expansion
	 * has no file.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
	    	Intent responseIntent = new Intent();
			responseIntent.setAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			sendBroadcast(responseIntent);
		}
	}

	/**
	 * Status is sent as its constant name; receivers can turn it back with PlaylistStatus.valueOf.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent responseIntent = new Intent();
		responseIntent.setAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", status.name());
		responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(responseIntent);
	}
	
	/**
	 * STATUS is always present; FILENAME and PLAYLIST_ID are added only when non-null, so
	 * receivers must allow for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {    	
    	Intent responseIntent = new Intent();
    	responseIntent.setAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.ERROR");
    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);			
    	responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
			responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (playlistId != null) {
			responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		sendBroadcast(responseIntent);            		
    }
	
	/**
	 * Needs a playlist and a non-empty filename, otherwise it falls through to ERROR_SAVING. The
	 * shared loader is replaced by one wrapping the playlist. On success it sets SAVED, broadcasts
	 * PLAYLIST_SAVED and returns early. An IOException falls through to the error report.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);	
			playlistLoader = new Playlist.PlaylistLoader(playlist);     
	        if (playlistLoader == null) {
	        	return;
	        }
			try {	            											            		
	        	playlistLoader.save(this, filename);
	        	setStatus(PlaylistStatus.SAVED);
				final Intent responseIntent = new Intent();
		    	responseIntent.setAction("com.brarovex.topbirdringtones.Audio226291.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    	responseIntent.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(responseIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();		        	
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);	
    	broadcastError(filename, null);
	}

}
