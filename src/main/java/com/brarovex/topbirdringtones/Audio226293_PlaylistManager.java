/*
 * Runs playlist jobs one at a time on the IntentService worker thread, picked by intent action:
 * LOAD reads a playlist file and checks its age, EXPAND rebuilds the loaded playlist's tracks from
 * four string-array resources, and SAVE writes the held playlist to a file. The static
 * loadedPlaylist hands the playlist from job to job: LOAD and EXPAND set it, while EXPAND and SAVE
 * read it. Each status change is kept in memory for broadcasts and also committed to private
 * shared preferences, so the static helpers can query it through any ContextWrapper. Results go
 * out as broadcasts with the default category, and a CANCEL intent acts in onStartCommand by
 * stopping the current loader or builder.
 */
package com.brarovex.topbirdringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The service that loads, saves and expands the playlist.
 */
public class Audio226293_PlaylistManager extends IntentService {

    // Playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Playlist loader
    private volatile Playlist.PlaylistLoader loader;

    // Playlist builder
    private volatile Playlist.PlaylistBuilder builder;

    // Whether a stop of the running job was requested
    private volatile boolean cancelRequested;

    // The playlist that finished loading
    private static Playlist loadedPlaylist;

    // Constructor
    public Audio226293_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio226293_PlaylistManager");
    }

    // Accessor of the playlist that finished loading
    static Playlist getLoadedPlaylist() {
        // Static, so it outlives any one service instance; it stays null until a LOAD or EXPAND
        // succeeds, and receivers of PLAYLIST_LOADED or PLAYLIST_EXPANDED read it here.
        return loadedPlaylist;
    }

    // Loads the playlist
    private Playlist loadPlaylist(String playlistFileName, long maxAge) {
        // Returns a playlist only when loading finished uncancelled and its age passes the check;
        // in every other case it returns null and leaves the reason in the status (STALE,
        // NOT_FOUND or ERROR_LOADING).
        Playlist result = null;
        // Kept in the field rather than a local so that onStartCommand and onDestroy, running on
        // the main thread, can set its stopMode while load is still running.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the time spent on load is not counted in
                // the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, playlistFileName);
                // If the loader is already cancelled or still pending after load, null is returned
                // and the status stays LOADING. The caller then treats the cancelled loader as a
                // cancel.
                if (!this.loader.isCancelled() && !this.loader.isPending()) {
                    long age = (now - this.loader.timestamp);
                    // A maxAge of zero or less turns the age check off. For example, with the
                    // default maxAge of 86,400,000 ms and a timestamp 25 hours old, age is
                    // 90,000,000, so the status becomes STALE. A timestamp later than now gives a
                    // negative age, which also counts as stale.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be handled as a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    // Returns the playlist status.
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the same preference file and key that setStatus writes. It returns UNKNOWN when no
        // status was ever stored. valueOf throws IllegalArgumentException if the stored text is
        // not a PlaylistStatus constant name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.brarovex.topbirdringtones.Audio226293.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    // Sets the playlist.
    static void setLoadedPlaylist(Playlist value) {
        // Lets other components replace the playlist that the next EXPAND or SAVE works on.
        loadedPlaylist = value;
    }

    // Saves the playlist.
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, a null file name or an empty file name skips the save and falls through
        // to ERROR_SAVING and the error broadcast at the end. An IOException during save ends the
        // same way.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a CANCEL arriving during the save reaches this save
            // loader rather than an earlier load loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", playlistFileName);
                sendBroadcast(i);
                // Returning here keeps the error status and broadcast below for the failure paths
                // only.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    // Playlist status setter
    private void setStatus(PlaylistStatus value) {
        // commit writes the preference synchronously, so a readStatus call made after setStatus
        // returns already sees the new value.
        this.status = value;
        SharedPreferences prefs = getSharedPreferences("com.brarovex.topbirdringtones.Audio226293.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    // Error broadcast
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status is current, so each caller sets the specific error or cancel
        // status before calling this.
        i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFileName != null) {
            i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", playlistFileName);
        }
        if (playlistId != null) {
            i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }

    // Whether the playlist is expanding
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Uses the persisted status rather than a live instance. A status left by a job that never
        // reached a final state stays visible until the next job writes a new one.
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    // Whether the playlist is loading or expanding
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    // Whether the playlist is saving or expanding
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    // Called when the service is created.
    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Stops the running job when the service ends.
    @Override
    public void onDestroy() {
        // A destroy that happens while the status is SAVING leaves the loader running so the file
        // write is not cut short. A CANCEL sent through onStartCommand still stops it, because
        // that path does not check the status.
        if ((this.status != PlaylistStatus.SAVING)
                && (this.loader != null)
                && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
        }
        if ((this.builder != null)
                && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    // Handles the intent.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so LOAD, EXPAND and SAVE never overlap; a CANCEL needs
        // onStartCommand to reach a running job.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFileName = intent.getStringExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                long maxAge = intent.getLongExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                    // Cancellation is checked before the result, so a playlist returned just
                    // before a cancel is still reported as CANCELLED_LOADING and is not stored.
                    if (this.cancelRequested
                            || ((this.loader != null) && this.loader.isCancelled())
                            || ((this.builder != null) && this.builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", playlistFileName);
                            sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status carries the reason the playlist was not loaded: STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the loader was still pending.
                        i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.STATUS", this.status.name());
                        i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME", playlistFileName);
                        sendBroadcast(i);
                    }
                } else {
                    // A missing or empty file name counts as a load error, without any attempt to
                    // load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Reads the static field once, so the whole job works from one snapshot even if
                // setLoadedPlaylist replaces it in the meantime.
                Playlist source = loadedPlaylist;
                if (source != null) {
                    String loadedPlaylistId = source.id;
                    int resIdFiles = intent.getIntExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                    int resIdTitles = intent.getIntExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int resIdDescriptions = intent.getIntExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int resIdTypes = intent.getIntExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME");
                    // Saving is turned off only for an exactly empty name. A null name still reads
                    // the flag, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = ("".equals(playlistFileName))
                            ? false
                            : intent.getBooleanExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    if (this.cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        // Reported once, with nothing expanded to check below.
                        return;
                    } else if (source != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so that a CANCEL or onDestroy can call cancel on
                            // it while addTracks or build is running.
                            builder = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (builder != null) {
                                String[] files = resources.getStringArray(resIdFiles);
                                String[] titles = resources.getStringArray(resIdTitles);
                                String[] descriptions = resources.getStringArray(resIdDescriptions);
                                String[] types = resources.getStringArray(resIdTypes);
                                Playlist.PlaylistBuilder playlistBuilder = builder;
                                // The new playlist keeps the source playlist's id, title and
                                // metadata; only its tracks come from the four resource arrays.
                                playlistBuilder.creator = source.creator;
                                playlistBuilder.info = source.info;
                                playlistBuilder.annotation = source.annotation;
                                playlistBuilder.location = source.location;
                                playlist = playlistBuilder
                                        .addTracks(
                                                files, titles, descriptions, types)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // Cancellation is checked after build, so a playlist built after a cancel is
                    // discarded and loadedPlaylist keeps the source.
                    if ((builder != null) && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    } else if (playlist != null) {
                        // When save is set, the status later moves on from EXPANDED to SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            i.putExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        if (save) {
                            this.savePlaylist(playlist, playlistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylistId);
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a file name nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.SAVE".equals(action)) {
                // Set up front so isSavingOrExpanding reports true at once. savePlaylist sets it
                // again only when its arguments are valid.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        loadedPlaylist,
                        intent.getStringExtra("com.brarovex.topbirdringtones.PlaylistManager.extra.FILENAME"));
            } else if ("com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    // Handles the start command.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why the fields it touches are volatile. cancelRequested stays true for the rest of this
        // instance's life. stopSelf ends the service and leads to onDestroy.
        if ((intent != null)
                && "com.brarovex.topbirdringtones.Audio226293.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelRequested = true;
            if (this.loader != null) {
                this.loader.stopMode = Playlist.PlaylistLoader.StopMode.CANCEL;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
