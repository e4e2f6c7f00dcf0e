/*
 * Named states in three groups, for loading, expanding and saving, each with running, outcome and
 * failure values, plus UNKNOWN.
 */
package com.renletix.djrmxttdonate;

/**
 * The states that a playlist manager records while it loads, expands and saves a playlist.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
