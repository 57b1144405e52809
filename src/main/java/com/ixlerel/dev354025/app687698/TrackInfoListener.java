package com.ixlerel.dev354025.app687698;

/**
 * Takes what a track info loader found: StreamMetadata from a StreamInfoTask, TrackDetails from a
 * NetworkInfoTask or AssetInfoTask, or null when nothing could be read.
 */
interface TrackInfoListener {
    void setInfo(Object info);
}
