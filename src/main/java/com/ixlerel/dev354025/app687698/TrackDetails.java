package com.ixlerel.dev354025.app687698;

/**
 * A track's artist, album and year as the track info dialog shows them.
 */
public class TrackDetails {
    public final String artist;
    public final String album;
    public final String year;

    public TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
