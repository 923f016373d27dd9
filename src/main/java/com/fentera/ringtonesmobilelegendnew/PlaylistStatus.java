package com.fentera.ringtonesmobilelegendnew;

/**
 * What a playlist manager is doing or last did. The managers keep it in their preferences
 * under "STATUS" (by name) and send it with their error and not-loaded broadcasts.
 */
public enum PlaylistStatus {
    /**
     * Kept by name in preferences, so renaming a constant breaks the match with values saved
     * before.
     */
    UNKNOWN,
    LOADING,
    // LOAD found a saved playlist no older than the maximum age
    FRESH,
    // LOAD found a saved playlist older than the maximum age
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING
}
