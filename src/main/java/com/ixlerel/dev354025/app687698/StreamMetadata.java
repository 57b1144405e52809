package com.ixlerel.dev354025.app687698;

/**
 * A stream server's status as the players show it: online status, listener counts, bitrate and
 * server title. The players compare against {@link #empty()} by reference and treat it like null.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    /** 0 means offline; any other value means online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;
    private final String serverTitle;

    public StreamMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners,
                          int maxListeners, int bitrate, String serverTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.serverTitle = serverTitle;
    }

    /** The shared instance that stands for "no metadata". */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Never null; "" when the server gave no title. */
    public String getServerTitle() {
        return serverTitle != null ? serverTitle : "";
    }
}
