/*
 * Holds a screen's tracks in the order they were added, with a cursor and play settings. The
 * cursor is an item index. previous and next walk either plain index order or, in SHUFFLE mode,
 * the shuffled order list, and they apply RepeatMode at the ends. PlaylistBuilder fills a list
 * from parallel arrays and expands PLAYLIST entries by reading .m3u assets; other threads can
 * watch or cancel it through volatile flags. PlaylistLoader saves a Playlist as JSON in private
 * app storage and later rebuilds one from it, and load must succeed before getPlaylist can read
 * the parsed object.
 */
package com.brarovex.topbirdringtones;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A screen's list of tracks with a cursor (the current track). The items keep the order they were
 * added in; SHUFFLE mode walks them in a shuffled play order instead. Tracks of kind ASSET sit in
 * the asset folder {@link #folder}.
 */
public class Playlist {

    public enum PlaylistSource { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public final String id;
    public final String title;
    /** The asset folder of the tracks: the id's part before its last '/', or null. */
    public final String folder;
    public final String creator;
    public final String info;
    public final String annotation;
    public final String location;
    public final PlaylistSource source;
    /** The activity that shows this list. */
    public final String activityClassName;
    /**
     * Public and changeable; a switch to SHUFFLE after building is picked up by playOrder, which
     * shuffles on first use.
     */
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: item indexes. */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * Whether order has been shuffled at least once. It stays false for a SEQUENTIAL list until
     * shuffle is called.
     */
    private boolean shuffled;
    /**
     * An index into items, never a position in order; -1 means no current track.
     */
    private int currentIndex = -1;

    /**
     * Copies the builder's items, so tracks added to the builder later do not reach this list.
     * order starts as 0..n-1 and is shuffled at once for SHUFFLE, while currentIndex is still -1,
     * so no track is pinned to the front.
     */
    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        folder = folderOf(builder.id);
        creator = builder.creator;
        info = builder.info;
        annotation = builder.annotation;
        location = builder.location;
        source = builder.source;
        activityClassName = builder.activityClassName;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = new ArrayList<AudioItem>(builder.items);
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * Takes everything before the last slash, so the id "birds/songs/list" gives "birds/songs". An
     * id with no slash, or a null id, gives null.
     */
    private static String folderOf(String id) {
        int slash = id == null ? -1 : id.lastIndexOf('/');
        return slash < 0 ? null : id.substring(0, slash);
    }

    /**
     * Whether a screen's track list holds a playlist entry (type PLAYLIST) that must be expanded
     * into its tracks, which the screen's playlist manager does.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter of the two arrays, so a type past the last file is ignored. Only
        // the types are tested, never the file names.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before a list is merged with the player's; a Playlist has no shared state to set up. */
    public static void init() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        // An out-of-range index, including the -1 that means no current track, gives null rather
        // than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (the cache's key), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** The index of the same track (AudioItem.areSame), or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null uri match an item whose uri is null.
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The current index, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The value is not checked. An out-of-range index makes getCurrentItem null, and moveBy then
     * treats the cursor as unset.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Moves the cursor to the previous track of the play order. ALL_TRACKS wraps from the first to
     * the last; otherwise the cursor stays at the first. With no current track it goes to the
     * first. Returns whether the cursor moved.
     */
    public boolean previous() {
        return moveBy(-1);
    }

    /**
     * Moves the cursor to the next track of the play order. ONE_TRACK keeps the track when it ended
     * by itself; ALL_TRACKS wraps from the last to the first; otherwise the cursor stays at the
     * last. With no current track it goes to the first. Returns whether there is a next track to
     * play.
     */
    public boolean next(AdvanceReason reason) {
        // A track that ended by itself under ONE_TRACK keeps the cursor and returns true so it
        // plays again. A MANUAL skip still moves on.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.AUTOMATIC
                && isValidIndex(currentIndex)) {
            return true;
        }
        return moveBy(1);
    }

    private boolean moveBy(int step) {
        // An empty list has nowhere to go, so the cursor stays as it is.
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> playOrder = playOrder();
        // Finds where the current track sits in the play order; in SHUFFLE mode this is a position
        // in order, not the item index itself.
        int position = playOrder.indexOf(currentIndex);
        // With no current track, whether -1 or out of range, the cursor jumps to the first entry
        // of the play order in either direction.
        if (position < 0) {
            currentIndex = playOrder.get(0);
            return true;
        }
        position += step;
        // Past either end without ALL_TRACKS, the cursor stays and false is returned. With
        // ALL_TRACKS the position wraps: with 5 items, position 5 becomes 0 and -1 becomes (-1 +
        // 5) % 5 = 4.
        if (position < 0 || position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = (position + playOrder.size()) % playOrder.size();
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A list set to SHUFFLE after it was built (a loaded one) draws its order on first use.
            if (!shuffled) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL builds a fresh 0..n-1 list on every call, so it follows items even if order
        // was shuffled earlier.
        List<Integer> sequence = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /** Draws a new play order for SHUFFLE mode, which starts with the current track. */
    public void shuffle() {
        shuffled = true;
        Collections.shuffle(order);
        // Integer.valueOf makes this List.remove(Object); remove(int) would instead drop whatever
        // sits at position currentIndex. With currentIndex -1 nothing is found, and the order
        // stays fully random.
        if (order.remove(Integer.valueOf(currentIndex))) {
            // Moving the current track to the front makes the shuffled walk start from it, so
            // every other track follows once before any repeat.
            order.add(0, currentIndex);
        }
    }

    /** The same logical list: the same id. */
    public boolean matches(Playlist other) {
        // Only the ids are compared, never the tracks, and two lists with null ids match.
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isSameInstance(Object other) {
        return this == other;
    }

    /** Whether the shuffled play orders walk the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        // Compares track by track in order with AudioItem.matches. It reads order directly, so a
        // list that was never shuffled is compared in the order its tracks were added.
        if (other == null || other.order.size() != order.size()) {
            return false;
        }
        for (int i = 0; i < order.size(); i++) {
            if (!items.get(order.get(i)).matches(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a Playlist from the track arrays of a screen: from a Context with the resource ids, or
     * on a playlist manager's thread from the arrays themselves. Entries of type PLAYLIST are .m3u
     * files in the playlist's asset folder and are expanded into their tracks. The build can be
     * cancelled from another thread.
     */
    public static class PlaylistBuilder {
        public String id;
        public String title;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String creator;
        public String info;
        public String annotation;
        public String location;

        /**
         * Used for asset reads when a PLAYLIST entry's .m3u is opened.
         */
        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These three flags are volatile because addTracks runs on one thread while another thread
         * reads isRunning and isPending or sets cancelled.
         */
        private volatile boolean running;
        private volatile boolean started;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        /** The playlist manager's expander; it reads the assets through the application. */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            this.context = AndromoApplication.getAppContext();
        }

        /** Adds the tracks named in the four parallel string-array resources. */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds the tracks of the parallel arrays, expanding the playlist entries. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // started never goes back to false, so isPending stays false once any add has begun.
            // running is reset in finally, even when valueOf throws.
            started = true;
            running = true;
            try {
                // The loop runs over files' length, so titles, descriptions and types must be at
                // least as long. A cancel stops it before the next entry.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // An unknown type name makes valueOf throw IllegalArgumentException, which
                    // ends the add; the items added before it are kept.
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // A PLAYLIST entry adds the tracks of its .m3u instead of an item of its
                        // own, and its title is not used.
                        addPlaylistEntry(files[i], descriptions[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * Adds the tracks an .m3u asset lists: each line that is not a comment names a track in the
         * same folder, titled by the #EXTINF line before it (else by its file name).
         */
        private void addPlaylistEntry(String file, String description) {
            // The .m3u is opened relative to the folder of the builder's id, so id "birds/list"
            // with file "a.m3u" opens asset "birds/a.m3u". Its track names are stored exactly as
            // written.
            String folder = folderOf(id);
            String trackTitle = null;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getAssets().open(folder == null ? file : folder + "/" + file),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is whatever follows the first comma, so "#EXTINF:12,Robin
                        // song" gives "Robin song". With no comma, indexOf gives -1, and the whole
                        // line, tag included, becomes the title.
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        items.add(new AudioItem(line, trackTitle == null ? line : trackTitle,
                                description, AudioItem.TrackType.ASSET));
                        // An #EXTINF title applies to the next track only, so the following track
                        // falls back to its file name.
                        trackTitle = null;
                    }
                }
            } catch (IOException e) {
                // A missing or unreadable .m3u is logged and skipped, and any tracks read before
                // the error are kept.
                e.printStackTrace();
            }
        }

        public Playlist build() {
            // Can be called more than once; each Playlist gets its own copy of the items collected
            // so far.
            return new Playlist(this);
        }

        public boolean isRunning() {
            return running;
        }

        /** Not started yet. */
        public boolean isPending() {
            return !started;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a JSON object with the save time
     * ("timestamp", ms), the list's fields and its "tracks". load reads the file and its timestamp;
     * getPlaylist then makes the Playlist.
     */
    public static class PlaylistLoader {
        public enum StopMode { NONE, CANCEL }

        /**
         * Setting CANCEL from another thread makes later load calls return at once; a load that is
         * already reading is not stopped.
         */
        public volatile StopMode stopMode = StopMode.NONE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed JSON of the last successful load. It is null until then, and getPlaylist
         * needs it.
         */
        private JSONObject file;
        private volatile boolean loading;
        private volatile boolean saving;

        /** A loader, for load and getPlaylist. */
        public PlaylistLoader() {
            this(null);
        }

        /** A saver of playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. Does nothing once cancelled. */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            loading = true;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, count);
                }
                // The whole file is read before parsing. A missing timestamp throws before file is
                // set, so a failed load leaves the earlier file and timestamp in place.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                file = json;
            } catch (JSONException e) {
                throw new IOException(name + " is not a playlist file", e);
            } finally {
                loading = false;
            }
        }

        /** The playlist of the loaded file. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                PlaylistBuilder builder = new PlaylistBuilder(context);
                // save leaves out null fields, because org.json's put with a null value removes
                // the key, and optString's null default turns them back into null.
                builder.id = file.optString("id", null);
                builder.title = file.optString("title", null);
                builder.creator = file.optString("creator", null);
                builder.info = file.optString("info", null);
                builder.annotation = file.optString("annotation", null);
                builder.location = file.optString("location", null);
                JSONArray tracks = file.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and type are required. A missing one throws JSONException and an unknown
                    // type throws IllegalArgumentException, and both come out as IOException.
                    AudioItem item = new AudioItem(track.getString("uri"),
                            track.optString("title", null), track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    builder.items.add(item);
                }
                // The rebuilt list gets the builder defaults, SEQUENTIAL and OFF with no source or
                // activity, because the file stores none of these.
                return builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException("bad playlist file", e);
            }
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String name) throws IOException {
            // Needs the Playlist given to the constructor; the no-argument loader has none to
            // write.
            saving = true;
            // MODE_PRIVATE replaces any earlier file of the same name instead of appending to it.
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                // The timestamp is set before writing and stays set even if the write then fails.
                timestamp = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("creator", playlist.creator).put("info", playlist.info)
                        .put("annotation", playlist.annotation)
                        .put("location", playlist.location).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return stopMode == StopMode.CANCEL;
        }

        /** No file has been read yet. */
        public boolean isPending() {
            // Stays true until a load succeeds, including after a cancelled or failed load.
            return file == null;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
