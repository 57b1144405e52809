package com.ixlerel.dev354025.app687698;

/**
 * How the players treat their tracks: as streams (the default) or as podcast episodes.
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
