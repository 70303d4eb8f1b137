/*
 * Immutable value of one status-page reading, built only inside this package; EMPTY, with all
 * counters zero and an empty title, stands for no data.
 */
package com.brarovex.topbirdringtones;

/**
 * A live stream's Shoutcast status: the fields of the server's status page (7.html).
 */
public class ShoutcastInfo {

    /**
     * Its status is 0, so it also reads as offline; a parsed instance with the same values is
     * still not the empty one, because the screens test identity, not equality.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero when the stream is online. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no metadata" instance; the screens compare with it by reference. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The stream's current song; "" when there is none. */
    public String getSongTitle() {
        return songTitle;
    }
}
