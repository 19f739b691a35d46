/*
 * Phases and outcomes of a playlist manager's load, expand and save work, stored and read back by
 * name.
 */
package com.norsatra.gambia.radio;

/** The state of a station's playlist manager, stored by name() in its preferences under "STATUS". */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
