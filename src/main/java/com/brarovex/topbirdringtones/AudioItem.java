/*
 * Parcelable value for one playlist track: its address, title, description, kind and optional
 * tags. Sameness has two levels. matches compares kind and uri only, while areSame also compares
 * title and description. The Parcel order is uri, title, description, type name, artist, album and
 * year, and the CREATOR reads them in that order.
 */
package com.brarovex.topbirdringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a file, a web address or a live stream.
 */
public class AudioItem implements Parcelable {

    /** A track's kind, as R.array.*_track_types names it. */
    public enum TrackType {
        ASSET, FILE, WEB, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Returned by empty(). Its fields are public, so writing to them changes the empty item for
     * every caller.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that no track matches. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether the two are the same track; two nulls are. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // For example, two items with the same uri and type but different titles match but are not
        // the same.
        return a.matches(b) && equal(a.title, b.title) && equal(a.description, b.description);
    }

    /** Whether other is this track: the same address and kind. */
    public boolean matches(AudioItem other) {
        return other != null && other.type == type && equal(uri, other.uri);
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A web track that is not live can be downloaded into the cache. */
    public boolean isCacheable() {
        // A live stream is never cacheable, even at an http address.
        return hasWebUri() && !type.isLiveStream();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // Written by enum name so that valueOf can restore the type.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the reads follow the writer's order:
            // uri, title, description, type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
