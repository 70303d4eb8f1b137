/*
 * Runs an Android service that keeps a map of audio download entries keyed by source URI and
 * answers the CacheSession calls by forwarding them to that map. Download, save and load work is
 * handed to the FileDownloader, AudioCacheSaver and AudioCacheLoader services, whose reply
 * broadcasts update the map or the in-flight flags and are re-sent under AudioCache actions. A
 * load reply replaces the whole map, and a request to switch files first saves the loaded file and
 * holds the new name in pendingLoad until the save reply arrives. onCreate registers the three
 * receivers and attaches a listener that turns each status change into a broadcast. onDestroy
 * unregisters them, saves the loaded file and drops the map, after which the forwarding methods
 * return defaults.
 */
package com.brarovex.topbirdringtones;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.brarovex.topbirdringtones.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSession {
    /**
     * Name of the file the current map was loaded from; while empty, requestLoad loads directly
     * instead of saving first, and onDestroy skips its final save.
     */
    private String loadedFileName = "";
    /**
     * Set when a save starts; the saver receiver only reacts to replies whose FILENAME equals
     * savingFileName, and saveCache skips a second request for that same name while it is set.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Same pairing as the saving fields, used by the loader receiver and by loadCache.
     */
    private boolean loading;
    private String loadingFileName;
    /**
     * File to load once the running save reports back; empty means nothing is waiting.
     */
    private String pendingLoad = "";
    /**
     * Outside listener, told about each status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Starts as a fresh map, is replaced by the map in each LOADED reply, and is set to null in
     * onDestroy, which is why every forwarding method checks it for null.
     */
    private CacheSession cache = new AudioCacheMap();

    /**
     * Turns FileDownloader broadcasts into entry state changes and AudioCache broadcasts; events
     * for URIs the map does not contain are dropped with no state change and no broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Tested with its own if rather than else-if, but since the action equals at most one
            // constant, at most one branch below runs for any intent.
            if ("com.brarovex.topbirdringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) { return; }
                    String toPath = intent.getStringExtra("com.brarovex.topbirdringtones.extra.TO_PATH");
                    cache.setState(fromUri, CacheState.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.brarovex.topbirdringtones.extra.TO_PATH", toPath);
                    AudioCacheService.this.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.brarovex.topbirdringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) { return; }
                    String toPath = intent.getStringExtra("com.brarovex.topbirdringtones.extra.TO_PATH");
                    // The entry is marked present before its state becomes DOWNLOADED; AUTOPLAY is
                    // copied through unchanged and is false when the downloader omitted it.
                    cache.setAvailable(fromUri, true);
                    cache.setState(fromUri, CacheState.DOWNLOADED);
                    boolean play = intent.getBooleanExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", false);
                    Intent downloadedIntent = new Intent();
                    downloadedIntent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.DOWNLOADED");
                    downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadedIntent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", fromUri);
                    downloadedIntent.putExtra("com.brarovex.topbirdringtones.extra.TO_PATH", toPath);
                    downloadedIntent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", play);
                    AudioCacheService.this.sendBroadcast(downloadedIntent);
                }
            } else if ("com.brarovex.topbirdringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) { return; }
                    cache.setState(fromUri, CacheState.CANCELLED);
                }
            } else if ("com.brarovex.topbirdringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!cache.contains(fromUri)) { return; }
                    cache.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.brarovex.topbirdringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.brarovex.topbirdringtones.extra.FILE", errorMessage);
                        AudioCacheService.this.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes ends the save in the same way, so a pending load still
     * starts after a failed or cancelled save; replies for any other file name are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brarovex.topbirdringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.brarovex.topbirdringtones.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(savedIntent);
                    // The flags are cleared before loadCache runs so the save counts as finished;
                    // loadCache clears pendingLoad itself when it starts, and the reset below also
                    // clears it when loadCache returns early, for example because that file is
                    // already loading.
                    saving = false;
                    savingFileName = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.brarovex.topbirdringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.brarovex.topbirdringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        loadCache(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies; only replies for loadingFileName are used, so a reply for an
     * earlier, superseded load is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.brarovex.topbirdringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // The loaded map replaces the current one wholesale; the cast means the LOADED
                    // extra must hold an AudioCacheMap, and a matching pending load is cleared
                    // because it is now satisfied.
                    loadedFileName = fileName;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.brarovex.topbirdringtones.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoad)) {
                        pendingLoad = "";
                    }
                    // Attaches to the new map the same forwarding listener as onCreate; it reads
                    // the listener field at each call, so a later setListener still takes effect.
                    cache.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String fromUri, CacheState cacheState) {
                            AudioCacheService.this.broadcastStatus(fromUri, cacheState);
                            if(listener != null) {
                                listener.onStatusChanged(fromUri, cacheState);
                            }
                        }
                    });
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.brarovex.topbirdringtones.extra.FILENAME", fileName);
                    AudioCacheService.this.sendBroadcast(loadedIntent);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.brarovex.topbirdringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.brarovex.topbirdringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * A Handler built with no Looper argument attaches to the Looper of the thread that constructs
     * the service.
     */
    private final Handler handler = new Handler();

    /**
     * This and the forwarding methods after it pass straight to the map; when cache is null they
     * do nothing or return a fixed default: NONE, false, CacheItem.empty() or "".
     */
    @Override
    public final CacheState getState(String url) {
        return cache != null ? cache.getState(url) : CacheState.NONE;
    }

    @Override
    public final void setState(String fromUri, CacheState state) {
        if (cache != null)
            cache.setState(fromUri, state);
    }

    @Override
    public final void setProgress(String url, int progress, CacheState state) {
        if (cache != null)
            cache.setProgress(url, progress, state);
    }

    @Override
    public final void setProgress(String url, int progress) {
        if (cache != null)
            cache.setProgress(url, progress);
    }

    @Override
    public final void setAvailable(String url, boolean available) {
        if (cache != null)
            cache.setAvailable(url, available);
    }

    @Override
    public final boolean contains(String url) {
        return cache != null ? cache.contains(url) : false;
    }

    @Override
    public final boolean isDownloaded(String url) {
        return cache != null ? cache.isDownloaded(url) : false;
    }

    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final String getFileName(String url) {
        return cache != null ? cache.getFileName(url) : "";
    }

    @Override
    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setPath(String fromUri, String path) {
        if (cache != null)
            cache.setPath(fromUri, path);
    }

    @Override
    public final String makeFilePath(String url) {
        return cache != null ? cache.makeFilePath(url) : "";
    }
    
    /**
     * Only stores the outside listener; the map keeps the forwarding listener set in onCreate or
     * on LOADED, which calls this one after broadcasting.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Starts AudioCacheSaver with the current map and the target name. Nothing happens for a null
     * or empty name, after onDestroy has nulled the map, or while a save of the same name is in
     * flight. A save of a different name still starts and overwrites savingFileName, so replies
     * for the earlier name are then ignored.
     */
    private void saveCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
                    serviceIntent.putExtra("com.brarovex.topbirdringtones.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                    serviceIntent.putExtra("com.brarovex.topbirdringtones.extra.FILENAME", filename);
                    saving = true;
                    savingFileName = filename;
                    startService(serviceIntent);
                }
            }
        }
    }

    /**
     * Only starts AudioCacheLoader with the name; the map itself is replaced later by the LOADED
     * reply. Still requires a non-null map, and skips a name that is already loading.
     */
    final void loadCache(final String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFileName)) {
                    Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
                    serviceIntent.putExtra("com.brarovex.topbirdringtones.extra.FILENAME", filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(serviceIntent);
                    if (filename.equals(pendingLoad)) {
                        pendingLoad = "";
                    }
                }
            }
        }
    }
    
    // Saves the currently loaded cache first; the requested one is loaded once saving finishes.
    public final void requestLoad(String filename) {
        // filename must not be null, since length() is called on it before any check.
        if (filename.length() > 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(filename);
            } else {
                // Example: with "a.dat" loaded, requesting "b.dat" sets pendingLoad to "b.dat" and
                // saves "a.dat"; the SAVED reply for "a.dat" then calls loadCache("b.dat").
                // Requesting "a.dat" again clears any pending load instead.
                if (!filename.equals(loadedFileName)) {
                    pendingLoad = filename;
                    saveCache(loadedFileName);
                } else {
                    pendingLoad = "";
                }
            }
        }
    }

    /**
     * Generic error broadcast whose FILE extra is "".
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovex.topbirdringtones.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The state travels as its enum name, for example "DOWNLOADING", so a receiver can turn it
     * back with CacheState.valueOf.
     */
    final void broadcastStatus(final String fromUri, final CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovex.topbirdringtones.extra.STATUS", state.name());
        intent.putExtra("com.brarovex.topbirdringtones.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    /**
     * Returns true when the file is already on disk or a download was started, and false for a
     * null map, a null or empty URI, or storage that is unavailable.
     */
    public final boolean startDownload(final String uri, boolean overwrite, boolean playOnCompletion) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                
                String acceptHeader = "audio/*";
                
                // The shortcut needs three things: overwrite off, the entry marked downloaded, and
                // the file really present; if the file has gone missing, control falls through to
                // a fresh download.
                if (! overwrite && cache.isDownloaded(uri)) {
                    String path = cache.getFilePath(uri);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setState(uri, CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", uri);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.TO_PATH", path);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", playOnCompletion);
                        sendBroadcast(intent);
                        return true;
                    }
                }
                
                // When storage is unavailable the entry's state is left unchanged and the method
                // returns false.
                if (CachePreferences.isStorageAvailable()) {
                    // QUEUED is set before the downloader starts; its DOWNLOADING broadcast moves
                    // the entry on through the receiver above.
                    cache.setState(uri, CacheState.QUEUED);
                    
                    // The result of mkdirs is not checked; it returns false when the directory
                    // already exists, which is the usual case after the first download.
                    File cachePath = new File(cache.getCachePath());
                    cachePath.mkdirs();

                    // The new path is stored on the entry and then read back for TO_PATH, so the
                    // downloader writes to the same place getFilePath later reports.
                    String filePath = cache.makeFilePath(uri);
                    cache.setPath(uri, filePath);

                    Intent downloaderIntent = new Intent(this, FileDownloader.class);
                    downloaderIntent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", uri);
                    downloaderIntent.putExtra("com.brarovex.topbirdringtones.extra.TO_PATH", cache.getFilePath(uri));
                    downloaderIntent.putExtra("com.brarovex.topbirdringtones.extra.ACCEPT_HEADER", acceptHeader);
                    downloaderIntent.putExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", playOnCompletion);
                    // The downloader always gets OVERWRITE false; the overwrite parameter only
                    // decides whether the on-disk shortcut above is tried.
                    downloaderIntent.putExtra("com.brarovex.topbirdringtones.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    downloaderIntent.putStringArrayListExtra("com.brarovex.topbirdringtones.extra.UNACCEPTABLE_MIME_TYPES",
                    		unacceptableMimeTypes);
                    startService(downloaderIntent);
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Used for saver and loader cancellations; carries the cache file name, not a URI.
     */
    final void broadcastCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.brarovex.topbirdringtones.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * A CANCEL command is sent only for entries in DOWNLOADING; other states are ignored. The
     * entry's state is not changed here but when FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                final CacheState state = cache.getState(uri);
                if (state != CacheState.QUEUED) {
                    if (state == CacheState.DOWNLOADING) {
                        Intent intent = new Intent("com.brarovex.topbirdringtones.FileDownloader.action.CANCEL", null,
                                getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", uri);
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as the entry is marked downloaded and storage is available, before the
     * asynchronous delete finishes and even when the stored path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (CachePreferences.isStorageAvailable()) {
                    if (cache.isDownloaded(fromUri)) {
                        final String path = cache.getFilePath(fromUri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // DeleteFileTask receives the path and reports back through
                                // onDeleted with whether the file was removed.
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean wasDeleted) {
                                        if (wasDeleted) {
                                            // The service's setters do nothing once onDestroy
                                            // has dropped the cache.
                                            AudioCacheService.this.setAvailable(fromUri, false);
                                            // The entry stays in the map, marked unavailable and
                                            // READY, and a DELETED broadcast reports both the URI
                                            // and the removed path.
                                            AudioCacheService.this.setState(fromUri, CacheState.READY);
                                            Intent intent = new Intent();
                                            intent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.DELETED");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.brarovex.topbirdringtones.extra.FROM_URI", fromUri);
                                            intent.putExtra("com.brarovex.topbirdringtones.extra.TO_PATH", path);
                                            AudioCacheService.this.sendBroadcast(intent);
                                        } else {
                                            // On failure the ERROR broadcast carries a localized
                                            // message that includes the path in ERROR_MESSAGE, and
                                            // the URI in FILE.
                                            String errorMessage = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                                            Intent intent = new Intent();
                                            intent.setAction("com.brarovex.topbirdringtones.AudioCache.broadcast.ERROR");
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            intent.putExtra("com.brarovex.topbirdringtones.extra.ERROR_MESSAGE", errorMessage);
                                            intent.putExtra("com.brarovex.topbirdringtones.extra.FILE", fromUri);
                                            AudioCacheService.this.sendBroadcast(intent);
                                        }
                                    }
                                }).execute(new String[]{path});
                            } else {
                                // If the file is already gone, the entry is reset at once and no
                                // broadcast is sent.
                                cache.setAvailable(fromUri, false);
                                cache.setState(fromUri, CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both intent and action must be non-null; with START_NOT_STICKY the system does not
        // restart the killed service with a null intent.
        String action = intent.getAction();

        // START and SET_ITEM do nothing here; the service is simply created and started.
        if (action.equals("com.brarovex.topbirdringtones.AudioCache.action.START")) {
        } else if (action.equals("com.brarovex.topbirdringtones.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                // A missing or empty name falls back to one fixed cache file. This path calls
                // saveCache directly and does not set loadedFileName.
                filename = "com.brarovex.topbirdringtones_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.brarovex.topbirdringtones.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.brarovex.topbirdringtones_cache.dat";
            }
            // Loads directly without saving the loaded file first, unlike requestLoad.
            loadCache(filename);
        } else if (action.equals("com.brarovex.topbirdringtones.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.brarovex.topbirdringtones.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brarovex.topbirdringtones.extra.OVERWRITE", false);
            boolean playOnCompletion = intent.getBooleanExtra("com.brarovex.topbirdringtones.extra.AUTOPLAY", false);
            // The result is dropped; a missing FROM_URI makes startDownload return false.
            startDownload(fromUri, overwrite, playOnCompletion);
        } else if (action.equals("com.brarovex.topbirdringtones.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.brarovex.topbirdringtones.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	// Receivers are unregistered first, so no reply is handled after this point.
    	if (downloaderReceiver != null) {
    	    unregisterReceiver(downloaderReceiver);
    	    downloaderReceiver = null;
    	}
    	if (saverReceiver != null) {
    	    unregisterReceiver(saverReceiver);
    	    saverReceiver = null;
        	// Clearing savingFileName here lets the final saveCache below run even if a save of
        	// the same name was already in flight; its reply will not be received.
        	saving = false;
        	savingFileName = "";
    	}
    	if (loaderReceiver != null) {
    	    unregisterReceiver(loaderReceiver);
    	    loaderReceiver = null;
    	    loading = false;
    	    loadingFileName = "";
    	}
        // Skipped when no file was loaded, since saveCache ignores an empty name.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on every forwarding method returns its default.
        cache = null;
    }

    @Override
    public void onCreate() {
        // The field already holds a fresh map, so only a null map or the shared EMPTY instance is
        // replaced.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheState cacheState) {
                AudioCacheService.this.broadcastStatus(fromUri, cacheState);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, cacheState);
                }
            }
        });
        // Each receiver is built and registered only while its field is null, which prevents
        // registering the same receiver twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarovex.topbirdringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.brarovex.topbirdringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.brarovex.topbirdringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.brarovex.topbirdringtones.FileDownloader.broadcast.ERROR");
            // A broadcast that carries the DEFAULT category matches only a filter that also lists
            // that category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerPrivateReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarovex.topbirdringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.brarovex.topbirdringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.brarovex.topbirdringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerPrivateReceiver(saverReceiver, intentFilter);
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brarovex.topbirdringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.brarovex.topbirdringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.brarovex.topbirdringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerPrivateReceiver(loaderReceiver, intentFilter);
            loading = false;
            loadingFileName = "";
        }
    }
    
    /**
     * On API 33 and above, RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching
     * the receiver; older versions lack that overload, so the plain form is used.
     */
    private void registerPrivateReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built from this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
}
