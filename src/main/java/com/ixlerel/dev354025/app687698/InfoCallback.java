package com.ixlerel.dev354025.app687698;

/**
 * Takes the tags that a NetworkInfoTask or AssetInfoTask read; details are null when the track
 * could not be read.
 */
interface InfoCallback {
    void onInfoLoaded(TrackDetails details);
}
