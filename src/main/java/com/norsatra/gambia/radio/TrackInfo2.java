/*
 * An immutable snapshot of a stream server's listener counts, status, bitrate and current song.
 * Every field is set once, in the package-private constructor.
 */
package com.norsatra.gambia.radio;

/**
 * The values of a live stream server's status page (7.html), read by RemoteTrackInfoTask.
 * empty() is one shared instance that stands for "no information" and is compared by reference.
 */
public final class TrackInfo2 {
    /**
     * All counts are zero and the title is empty.
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    TrackInfo2(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
            int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }

    /** The song now on air, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
