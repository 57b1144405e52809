package com.ixlerel.dev354025.app687698;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset path relative to the playlist's folder, or a web
 * link (http or https). Parcelable, so a player can keep it in its saved state and
 * SetRingtoneService can receive it in an intent.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track type string of the arrays names. "stream" is a live stream,
     * "application/rss+xml" an RSS (podcast) feed and "audio/x-mpegurl" an M3U playlist; both of
     * those are expanded into the tracks they list. Any other type (such as "audio/ogg") is a
     * plain audio track.
     */
    public enum Type {
        AUDIO, LIVE_STREAM, RSS_FEED, M3U_PLAYLIST;

        public static Type of(String trackType) {
            if ("stream".equals(trackType)) {
                return LIVE_STREAM;
            } else if ("application/rss+xml".equals(trackType)) {
                return RSS_FEED;
            } else if ("audio/x-mpegurl".equals(trackType)) {
                return M3U_PLAYLIST;
            }
            return AUDIO;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Feeds and remote playlists stand for the tracks they list. */
        public boolean isExpandable() {
            return this == RSS_FEED || this == M3U_PLAYLIST;
        }
    }

    public String title;
    public String uri;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = (type != null) ? type : Type.AUDIO;
    }

    /** An item that is no track; it is the same item as no other. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.AUDIO);
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** A path without a scheme names an asset (under the playlist's folder). */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    /** Only a web link that is not a live stream can be downloaded into the cache. */
    public boolean isCacheable() {
        return isWebLink() && !type.isLiveStream();
    }

    /** Same uri, title and type; an empty item matches no track. */
    public boolean isSameItem(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
