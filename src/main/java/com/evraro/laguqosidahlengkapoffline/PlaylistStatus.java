package com.evraro.laguqosidahlengkapoffline;

/**
 * What a playlist manager is doing or last did. The names are stored in SharedPreferences and sent
 * in broadcasts, so renaming one breaks values already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
