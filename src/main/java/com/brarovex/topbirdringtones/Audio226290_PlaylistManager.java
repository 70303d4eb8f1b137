package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * App-specific intent service for loading/saving playlists.
 */

public class Audio226290_PlaylistManager extends IntentService {

    /**
     * Static, so it survives service instances. It is replaced only by a successful load or
     * expand, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Last status set by this instance. Broadcasts read it; static callers read the persisted copy
     * instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio226290_PlaylistManager() {
        super ("Audio226290_PlaylistManager");
    }

    /**
     * Gets current playlist, whether or not it's being loaded.
     */
    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Gets current playlist status, whether or not it's being loaded.
     * @param context The context wrapper.
     */
    static PlaylistStatus getStatus (ContextWrapper context) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	
        // Must use the same preferences name as setStatus, or every read returns UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager",
        		MODE_PRIVATE);
    	if (prefs != null && prefs.contains ("STATUS")) {
    		// valueOf throws IllegalArgumentException when the stored name matches no
    		// PlaylistStatus constant.
    		retVal = PlaylistStatus.valueOf (
    				 prefs.getString ("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}

        return retVal;
    }

    /**
     * Sets current playlist.
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Is an expander currently running?
     */
    static boolean isExpanding (ContextWrapper context) {
    	PlaylistStatus status = getStatus (context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a loader / expander already running?
     */
    static boolean isLoadingOrExpanding (ContextWrapper context) {
    	PlaylistStatus status = getStatus (context);
    	// Reads the persisted value, so a stored LOADING or EXPANDING from a process that died
    	// mid-task still counts as running.
    	return (status == PlaylistStatus.LOADING) || 
    		   (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a saver / expander already running?
     */
    static boolean isSavingOrExpanding (ContextWrapper context) {
    	PlaylistStatus status = getStatus (context);
    	return (status == PlaylistStatus.SAVING) || 
    		   (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Override, called when service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    /**
     * Override, called when service is stopped
     */
    @Override
    public void onDestroy () {
    	// If we were loading, tell the loader to stop
    	if (status != PlaylistStatus.SAVING) {
    		 // Not done while saving, so destroying the service leaves a save in progress alone.
    		 if (loader != null && (loader.isLoading() || loader.isSaving())) {
    			loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
            }
        }

    	// If we were expanding, tell the expander to stop
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
        }

    	super.onDestroy();
    }

    /**
     * Does the real work.
     */
    @Override
    protected void onHandleIntent (Intent intent) {
    	if (intent != null) {
            final String action = intent.getAction();

            // Actions use this class's prefix. Extra keys use the shared PlaylistManager prefix.
            if ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.LOAD".equals (action)) {
            	setStatus (PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
                // Default limit is one day, 86,400,000 ms. 0 disables the age check.
                final long maxAgeMS = intent.getLongExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // load list
                if (filename != null && !"".equals (filename)) {
                	playlist = loadPlaylist (filename, maxAgeMS);

	            	// Don't broadcast update if cancelled
	            	boolean broadcast = true;
	            	// Checked after loading finishes. A cancel during the load sends ERROR with
	            	// CANCELLED_LOADING instead of the loaded or not-loaded broadcast.
	            	if (cancelled || (loader != null && loader.isCancelled()) ||
	            		(expander != null && expander.isCancelled())) {
	            		broadcast = false;
	                	setStatus (PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError (filename, null);
	            	}

	            	if (broadcast) {
	                	if (playlist != null) {
	                        if (playlist != null) {
	                        	// Broadcast that a playlist has been loaded
	                        	final Intent updateIntent = new Intent();
	                            updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_LOADED");  // Broadcast a message
	                            updateIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                            // Set before sendBroadcast so receivers calling getCurrentPlaylist
	                            // get this playlist.
	                            currentPlaylist = playlist;
	                            updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
	                            sendBroadcast (updateIntent);
	                        }
	                	}
	                	else {
	                		// Broadcast that playlist could not be loaded
	                    	final Intent updateIntent = new Intent();
	                        updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");  // Broadcast a message
	                        updateIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                        // Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
	                        // ERROR_LOADING.
	                        updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", status.name());
	                        updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast (updateIntent);
	                	}
	            	}
                }
                else {
                	// Null or empty filename: no loader is created.
                	setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.EXPAND".equals (action)) {
            	setStatus (PlaylistStatus.EXPANDING);
            	
            	Playlist expandedPlaylist = null;
    			// Remains empty without a current playlist, and is the id used in error
    			// broadcasts.
    			String basePlaylistId = "";
            	Playlist playlist = currentPlaylist;
    			if (playlist != null) {
        			basePlaylistId = playlist.id;
           		
	            	// Filenames, titles, descriptions and track types resources
	            	final int filesResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String saveFilename = intent.getStringExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
	            	// Requires the flag and a non-empty filename. savePlaylist rejects null
	            	// filenames on its own.
	            	final boolean saveAfterExpanding = 
	            			(!"".equals (saveFilename)) &&
	            			intent.getBooleanExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	///////////////////////////////////// begin expanding
	            	// Don't do expanding, if we've been cancelled
	            	if (cancelled) {
	                	setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError (null, playlist.id);
	                    // Reported once, with nothing expanded to check below.
	                    return;
	            	}
	            	else if (playlist != null) {
	                	final Resources resources = getResources();
	                	if (resources != null) {
	                		// Create playlist builder
	                		expander = new Playlist.PlaylistBuilder (playlist.id, playlist.title);
	                    	if (expander != null) {
			            		// Resources loaded - do expansion
			                	final String[] filenames = resources.getStringArray (filesResID);
			                	final String[] titles = resources.getStringArray (titlesResID);
			                	final String[] descriptions = resources.getStringArray (descriptionsResID);
			                	final String[] trackTypes = resources.getStringArray (trackTypesResID);

			                	// Copy the playlist details to the builder
			                	expander.creator = playlist.creator;
			                	expander.info = playlist.info;
			                	expander.annotation = playlist.annotation;
			                	expander.location = playlist.location;
	                        	expandedPlaylist = expander.addTracks (filenames, titles, descriptions, trackTypes).build();
	                    	}
	                	}
	            	}
	            	/////////////////////////////////// end expanding

	            	//
	            	// Don't broadcast update if canceling
	            	//
	            	if (expander != null && expander.isCancelled()) {
	            		// Expanding cancelled
                    	setStatus (PlaylistStatus.CANCELLED_EXPANDING);
	                	// Checked before success, so a build finished after cancellation is
	                	// dropped and currentPlaylist is kept.
	                	broadcastError (null, basePlaylistId);
	            	}
	            	else if (expandedPlaylist != null) {
	                	// Expanding was successful

                    	setStatus (PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                        	// Broadcast that a playlist has been expanded
                        	final Intent updateIntent = new Intent();
                            updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_EXPANDED");  // Broadcast a message
                            updateIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers see the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast (updateIntent);
                        }

                        // If save was requested
                        if (saveAfterExpanding) {
                        	// This moves the status through SAVING to SAVED or ERROR_SAVING,
                        	// replacing EXPANDED.
                        	savePlaylist (expandedPlaylist, saveFilename);
                        }
	            	}
	            	else {
	                	// Expanding failed
	                	setStatus (PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError (null, basePlaylistId);
	            	}
            	}
    			else {
                	setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
    			}
            }
            else if ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.SAVE".equals (action)) {
            	setStatus (PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
            	// A null current playlist or filename makes savePlaylist report ERROR_SAVING.
            	savePlaylist (currentPlaylist, filename);
            }
            else if ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.CANCEL".equals (action)) {
            	// Cancellation is handled in onStartCommand
            }
    	}
    }
    
    /**
     * Overridden to handle cancellation
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	if (intent != null) {
            final String action = intent.getAction();
        	if ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.action.CANCEL".equals (action)) {
        		// Handled here because onStartCommand runs at once, while onHandleIntent waits for
        		// the current intent. The flag is never cleared on this instance.
        		cancelled = true;
        		if (loader != null) {
        			loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
                }
        		if (expander != null) {
        			expander.cancel();
                }
        		stopSelf();
        	}
    	}
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    // Cancellation flag
	private volatile boolean cancelled;

	// PlaylistLoader gives info about its status
	private volatile Playlist.PlaylistLoader loader;

	// PlaylistBuilder gives info about its status
	private volatile Playlist.PlaylistBuilder expander;
    
    /**
     * Loads the playlist.
     * @param filename The name of the playlist file.
     * @param maxAgeMS Maximum age in millisecs, 0 if no age limit
     */
    private Playlist loadPlaylist (String filename, long maxAgeMS) {
    	Playlist playlist = null;
    	
    	// Create a playlist loader
    	loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
            	// Read before loading. A future timestamp yields a negative age and is treated as
            	// stale.
            	long timeNow = System.currentTimeMillis();
				loader.load (this, filename);

				// Playlist not loaded if pending or cancelled
				if (!loader.isCancelled() && !loader.isPending()) {
					long playlistAge = timeNow - loader.timestamp;
					// Example: limit 86,400,000 ms and age 90,000,000 ms gives STALE and a null
					// result.
					if (maxAgeMS > 0 && (playlistAge < 0 || playlistAge > maxAgeMS)) {
		            	// Playlist loaded but out of date
		            	setStatus (PlaylistStatus.STALE);
					}
					else {
		            	playlist = loader.getPlaylist (this);
		            	setStatus (PlaylistStatus.FRESH);
					}
				}
	    		
            } catch (FileNotFoundException e) {
            	// File not found
            	setStatus (PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // FileNotFoundException extends IOException and is caught first, so this covers
                // the other I/O failures.
                e.printStackTrace();
            	setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null unless the load completed uncancelled, not pending and within the age limit.
        return playlist;
    }
    
    /**
     * Saves the playlist.
     * @param playlist The playlist (should not be null).
     * @param toFilename The filename to save to (should not be null or empty).
     */
    private void savePlaylist (Playlist playlist, String toFilename) {
        // A null playlist or a null or empty filename leads straight to ERROR_SAVING.
        if (playlist != null && toFilename != null && !"".equals (toFilename)) {
        	setStatus (PlaylistStatus.SAVING);
        	
        	// Create a playlist loader
        	// Playlist loader is good for saving
        	loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null) {
                try {
        			// The loader field now holds the saver, which onDestroy checks with isSaving.
        			loader.save (this, toFilename);

	    			// Saved
	            	setStatus (PlaylistStatus.SAVED);

	            	// Broadcast that playlist has been saved
                	final Intent updateIntent = new Intent();
                    updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.PLAYLIST_SAVED");  // Broadcast a message
                    updateIntent.addCategory (Intent.CATEGORY_DEFAULT);  // Category needed to receive intent
                    updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", toFilename);
                    sendBroadcast (updateIntent);
	    			
                	// Avoids the error path below. Only an IOException from save reaches it.
                	return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    	setStatus (PlaylistStatus.ERROR_SAVING);
        broadcastError (toFilename, null);
   }

    /**
     * Sets the status.
     * @param newStatus The new status.
     */
    private void setStatus (PlaylistStatus newStatus) {
    	status = newStatus;

    	// Save PlaylistStatus to preferences
        SharedPreferences prefs = getSharedPreferences ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager",
        		MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	// Store the status so it persists over app restarts
            	prefsEditor.putString ("STATUS", newStatus.name());
            	// commit is synchronous, so the stored status is current before the next broadcast
            	// goes out.
            	prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error with the current status.
     * @param fileName The file name, or null.
     * @param playlistId The playlist id, or null.
     */
    private void broadcastError (String fileName, String playlistId) {
    	// Broadcast the error
    	final Intent statusIntent = new Intent();
    	statusIntent.setAction ("com.brarovex.topbirdringtones.Audio226290.PlaylistManager.broadcast.ERROR");  // Broadcast a message
    	statusIntent.addCategory (Intent.CATEGORY_DEFAULT);  // Category needed to receive intent
        // Uses the status field, so callers set the status before broadcasting.
        statusIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
        	statusIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
        	statusIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast (statusIntent);
    }   
}
