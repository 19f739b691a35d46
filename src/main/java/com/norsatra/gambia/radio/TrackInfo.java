/*
 * A plain mutable holder of one track's tags, filled field by field by TrackInfoTask.readTags and
 * passed to the listener.
 */
package com.norsatra.gambia.radio;

/**
 * The tags of one audio file, read by MetadataTask and StreamTrackInfoTask. A field is null when the file does
 * not carry it; description has no tag to come from and stays null.
 */
public final class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
}
