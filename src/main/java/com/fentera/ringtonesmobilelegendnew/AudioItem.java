package com.fentera.ringtonesmobilelegendnew;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a file name in the playlist's asset folder for an ASSET
 * track, and a web address for a FILE (remote file) or STREAM (live stream) track.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track; the track_types arrays give it by name in lower case. */
    public enum TrackType {
        /**
         * fromName matches these names case-insensitively, so renaming a constant breaks the names
         * stored in track_types.
         */
        ASSET, FILE, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "asset", "file" or "stream" (any case) to its kind. */
        public static TrackType fromName(String name) {
            // Locale.US keeps upper-casing the same whatever the device locale; for example, "
            // Stream " gives STREAM. An unknown name throws IllegalArgumentException, and null
            // throws NullPointerException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
        this.artist = "";
        this.album = "";
        this.year = "";
    }

    /** The item that stands for "no track": empty texts, no address. */
    public static AudioItem empty() {
        // The kind is ASSET, so isRemote() is false and nothing tries to fetch the "" address.
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file or a live stream: its uri is a web address. */
    public boolean isRemote() {
        // Every kind other than ASSET counts as remote, so a new kind would count as remote too.
        return !isAsset();
    }

    /** Whether the address can be fetched over the network (a live stream never ends, callers check it). */
    public boolean isDownloadable() {
        return isRemote();
    }

    /** Whether the track has a web address worth sharing. */
    public boolean isShareable() {
        return isRemote();
    }

    /** Same address and same kind. */
    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another null. The same address as FILE and as STREAM
        // counts as two different tracks.
        return other != null && source == other.source && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a gives false; a null b gives false through isSameTrack.
        return a != null && a.isSameTrack(b);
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
        // source must not be null here. The fields must be read back in exactly this order.
        out.writeString(source.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these three reads take uri, title and
            // description in the order they were written.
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
