/*
 * Parcelable entry of a playlist. The type decides how the item is played and whether it can be
 * downloaded, and isSameAs compares entries by URI alone.
 */
package com.norsatra.gambia.radio;

import android.os.Parcel;
import android.os.Parcelable;
import java.util.Locale;

/** A track of a playlist: an asset, an audio file at a URL, a live stream, or a playlist file still to expand. */
public class AudioItem implements Parcelable {

    /** The kinds of track; a station's RadioNNNNN_track_types array names them in lower case. */
    public enum TrackType {
        STREAM, ASSET, FILE, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public static TrackType parse(String text) {
            // Case and surrounding spaces are ignored, so " Stream " gives STREAM. An unknown name
            // makes valueOf throw IllegalArgumentException.
            return valueOf(text.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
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

    /**
     * A FILE with a null URI: it is neither remote nor downloadable, and it is the same as no
     * other item.
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isRemote() {
        String u = uri == null ? "" : uri.toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isDownloadable() {
        // Only FILE items over HTTP(S) qualify, so a remote STREAM is never downloadable.
        return type == TrackType.FILE && isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Items with equal URIs match even if their titles or types differ, and a null URI matches
        // nothing.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Identity is checked first, so two nulls, or one instance with a null URI, count as the
        // same.
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here, and createFromParcel reads the fields in exactly this order,
        // so the two must change together.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The constructor takes uri, title and description in write order; type is set below
            // once the other strings are read.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
