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

public class Audio226288_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance. LOAD and EXPAND replace it only on success,
     * and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status given to setStatus. Broadcasts read this field; static
     * callers read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Constructor.
     */
    public Audio226288_PlaylistManager() {
        super ("Audio226288_PlaylistManager");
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
        // Stays UNKNOWN when no status has ever been stored.
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
    	
        // This preferences name must match the one in setStatus, or getStatus would always return
        // UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager",
        		MODE_PRIVATE);
    	if (prefs != null && prefs.contains ("STATUS")) {
    		// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    		// constant, for example after a constant is renamed.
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
    	// Uses the persisted status. If the process dies during a load, LOADING stays stored and
    	// this returns true until the next setStatus.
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
    		 // Skipped while saving, so a save in progress is not cancelled when the service is
    		 // destroyed.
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

            // Action names carry this class's own prefix. Extra keys use the shared
            // PlaylistManager prefix.
            if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.LOAD".equals (action)) {
            	setStatus (PlaylistStatus.LOADING);
            	
            	final String filename = intent.getStringExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
                // The default age limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms. Passing 0
                // accepts a playlist of any age.
                final long maxAgeMS = intent.getLongExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                Playlist playlist = null;

                // load list
                if (filename != null && !"".equals (filename)) {
                	playlist = loadPlaylist (filename, maxAgeMS);

	            	// Don't broadcast update if cancelled
	            	boolean broadcast = true;
	            	// Checked after loadPlaylist returns. A CANCEL that arrives during the load
	            	// replaces the loaded or not-loaded broadcast with an ERROR broadcast carrying
	            	// CANCELLED_LOADING.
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
	                            updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_LOADED");  // Broadcast a message
	                            updateIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                            // Assigned before sendBroadcast, so receivers that call
	                            // getCurrentPlaylist already see the new playlist.
	                            currentPlaylist = playlist;
	                            updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
	                            sendBroadcast (updateIntent);
	                        }
	                	}
	                	else {
	                		// Broadcast that playlist could not be loaded
	                    	final Intent updateIntent = new Intent();
	                        updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");  // Broadcast a message
	                        updateIntent.addCategory (Intent.CATEGORY_DEFAULT);
	                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
	                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
	                        updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", status.name());
	                        updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", filename);
	                        sendBroadcast (updateIntent);
	                	}
	            	}
                }
                else {
                	// A null or empty filename never reaches the loader.
                	setStatus (PlaylistStatus.ERROR_LOADING);
                    broadcastError (filename, null);
                }
            }
            else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.EXPAND".equals (action)) {
            	setStatus (PlaylistStatus.EXPANDING);
            	
            	Playlist expandedPlaylist = null;
    			// Stays empty when there is no current playlist. It is the id sent in the error
    			// broadcasts below.
    			String basePlaylist = "";
            	Playlist playlist = currentPlaylist;
    			if (playlist != null) {
        			basePlaylist = playlist.id;
           		
	            	// Filenames, titles, descriptions and track types resources
	            	final int filesResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResID = intent.getIntExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	final String saveFilename = intent.getStringExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
	            	// Save happens only when the flag is set and the filename is not empty.
	            	// savePlaylist rejects a null filename itself.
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
	                	// Cancellation is checked before success, so a playlist built after a
	                	// cancel is discarded and the current playlist stays unchanged.
	                	broadcastError (null, basePlaylist);
	            	}
	            	else if (expandedPlaylist != null) {
	                	// Expanding was successful

                    	setStatus (PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                        	// Broadcast that a playlist has been expanded
                        	final Intent updateIntent = new Intent();
                            updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_EXPANDED");  // Broadcast a message
                            updateIntent.addCategory (Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast so receivers read the expanded
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast (updateIntent);
                        }

                        // If save was requested
                        if (saveAfterExpanding) {
                        	// Saving moves the status on to SAVING and then to SAVED or
                        	// ERROR_SAVING, so EXPANDED does not remain stored.
                        	savePlaylist (expandedPlaylist, saveFilename);
                        }
	            	}
	            	else {
	                	// Expanding failed
	                	setStatus (PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError (null, basePlaylist);
	            	}
            	}
    			else {
                	setStatus (PlaylistStatus.ERROR_EXPANDING);
                    broadcastError (null, null);
    			}
            }
            else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.SAVE".equals (action)) {
            	// If there is no current playlist or no filename, savePlaylist sets ERROR_SAVING
            	// and broadcasts an error.
            	setStatus (PlaylistStatus.SAVING);
            	
            	final String filename = intent.getStringExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
            	savePlaylist (currentPlaylist, filename);
            }
            else if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.CANCEL".equals (action)) {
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
        	if ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.action.CANCEL".equals (action)) {
        		// Runs as soon as the intent arrives, while onHandleIntent intents wait behind the
        		// running one. That is why cancel is handled here. The flag is never reset on this
        		// instance.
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
        // CANCEL still goes to the superclass, so onHandleIntent receives it and does nothing.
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
            	// Taken before the load. A timestamp later than this gives a negative age, which
            	// counts as stale.
            	long timeNow = System.currentTimeMillis();
				loader.load (this, filename);

				// Playlist not loaded if pending or cancelled
				if (!loader.isCancelled() && !loader.isPending()) {
					long playlistAge = timeNow - loader.timestamp;
					// Example: with maxAgeMS 86,400,000 and a playlist written 90,000,000 ms
					// earlier, the status becomes STALE and null is returned.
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
                // Any other I/O failure. FileNotFoundException is a subclass of IOException and is
                // caught above.
                e.printStackTrace();
            	setStatus (PlaylistStatus.ERROR_LOADING);
            }
        }
        
        // Null unless the load finished uncancelled, not pending and fresh enough.
        return playlist;
    }
    
    /**
     * Saves the playlist.
     * @param playlist The playlist (should not be null).
     * @param toFilename The filename to save to (should not be null or empty).
     */
    private void savePlaylist (Playlist playlist, String toFilename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING.
        if (playlist != null && toFilename != null && !"".equals (toFilename)) {
        	setStatus (PlaylistStatus.SAVING);
        	
        	// Create a playlist loader
        	// Playlist loader is good for saving
        	loader = new Playlist.PlaylistLoader (playlist);
            if (loader != null) {
                try {
        			// The loader field now holds the saver, so onDestroy's isSaving check applies
        			// to it.
        			loader.save (this, toFilename);

	    			// Saved
	            	setStatus (PlaylistStatus.SAVED);

	            	// Broadcast that playlist has been saved
                	final Intent updateIntent = new Intent();
                    updateIntent.setAction ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.PLAYLIST_SAVED");  // Broadcast a message
                    updateIntent.addCategory (Intent.CATEGORY_DEFAULT);  // Category needed to receive intent
                    updateIntent.putExtra ("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", toFilename);
                    sendBroadcast (updateIntent);
	    			
                	// Skips the error path below. Only an IOException from save falls through to
                	// it.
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
        SharedPreferences prefs = getSharedPreferences ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager",
        		MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
            	// Store the status so it persists over app restarts
            	prefsEditor.putString ("STATUS", newStatus.name());
            	// commit writes synchronously, so getStatus callers see the new value before any
            	// following broadcast is sent.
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
    	statusIntent.setAction ("com.brarovex.topbirdringtones.Audio226288.PlaylistManager.broadcast.ERROR");  // Broadcast a message
    	statusIntent.addCategory (Intent.CATEGORY_DEFAULT);  // Category needed to receive intent
        // Reads the status field, so setStatus must run before each call for the broadcast to
        // carry the right status.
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
