package com.ixlerel.dev354025.app687698;

/**
 * What a PlaylistManager is doing or last did. The managers persist the name, so renaming a
 * constant loses the stored status.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
