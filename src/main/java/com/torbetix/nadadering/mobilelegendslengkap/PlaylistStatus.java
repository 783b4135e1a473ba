/*
 * Three phases (loading, expanding, saving), each with an in-progress state, its outcomes, an
 * error and a cancelled state; since these are stored by name, renaming a constant stops older
 * stored values from matching.
 */
package com.torbetix.nadadering.mobilelegendslengkap;

/** What a playlist manager is doing or last did; kept in its preferences by name. */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
