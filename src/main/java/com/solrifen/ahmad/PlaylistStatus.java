package com.solrifen.ahmad;

/**
 * The playlist manager's states, stored by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * getStatus returns this when no status has been stored yet.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
