/*
 * Index from track URL to CacheItem, locked on the map itself. Writes go through itemToSet, which
 * adds the URL on demand. Reads go through getItem, which falls back to CacheItem.empty() and adds
 * nothing. setState tells the listener of each change while the lock is still held. The Parcel
 * form is a count, then for each URL its key, state name, cached flag, path and progress; the
 * CREATOR reads them back in that order.
 */
package com.brarovex.topbirdringtones;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.brarovex.topbirdringtones.CacheItem.CacheState;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache index: URL to CacheItem. Setters create the item of a URL they don't know yet; getters
 * answer an unknown URL with NONE, false or "". It travels in intents as a Parcelable, without its
 * listener. Screens read it from background tasks, hence the synchronized methods.
 */
public class AudioCacheMap implements CacheSession, Parcelable {

    /**
     * A shared instance; every setter adds entries, so writing to it changes it for all who hold
     * it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Every caller holds the lock. The CREATOR calls it on a new map that no other thread sees
     * yet.
     */
    private CacheItem itemToSet(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheState getState(String url) {
        return getItem(url).state;
    }

    @Override
    public synchronized void setState(String url, CacheState state) {
        itemToSet(url).state = state;
        if (listener != null) {
            // The listener runs inside the lock and is never written to the Parcel.
            listener.onStatusChanged(url, state);
        }
    }

    @Override
    public synchronized void setProgress(String url, int progress, CacheState state) {
        itemToSet(url).progress = progress;
        // Progress is stored before the state change, so a listener that reads the item sees the
        // new value.
        setState(url, state);
    }

    @Override
    public synchronized void setProgress(String url, int progress) {
        // This overload changes only progress and does not notify the listener.
        itemToSet(url).progress = progress;
    }

    @Override
    public synchronized void setAvailable(String url, boolean available) {
        itemToSet(url).cached = available;
    }

    @Override
    public synchronized boolean contains(String url) {
        // True for any URL that a setter has touched, even when its item holds only defaults.
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean isDownloaded(String url) {
        return getItem(url).cached;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public synchronized String getFileName(String url) {
        String path = getFilePath(url);
        // For example, a path ending in owl.mp3 gives owl.mp3; a URL with no path gives an empty
        // name.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getItem(url).path;
    }

    /** The app's cache folder on external storage, as Context.getExternalCacheDir() names it. */
    @Override
    public String getCachePath() {
        // Not synchronized, because it reads no map state.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.brarovex.topbirdringtones/cache").getPath();
    }

    @Override
    public synchronized void setPath(String url, String path) {
        itemToSet(url).path = path;
    }

    /** A name made from the whole URL, so each URL has its own file, with the URL's extension. */
    @Override
    public String makeFilePath(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        // nameUUIDFromBytes gives a name-based UUID, so the same URL always gives the same name. A
        // URL ending in .mp3 gets the UUID plus .mp3; a URL with no extension gets the UUID alone.
        String name = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getCachePath(), extension.length() > 0 ? name + "." + extension : name).getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first so the CREATOR knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // The state is stored by enum name. A name with no matching CacheState makes valueOf
            // throw when the map is read back.
            out.writeString(item.state.name());
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.path);
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less yields an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.itemToSet(in.readString());
                // An unknown name throws IllegalArgumentException, which AudioCacheLoader reports
                // as ERROR.
                item.state = CacheState.valueOf(in.readString());
                item.cached = in.readInt() != 0;
                item.path = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
