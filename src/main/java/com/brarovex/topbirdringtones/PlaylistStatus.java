/*
 * States of the load, expand and save phases, each with running, finished, error and cancelled
 * outcomes, plus UNKNOWN.
 */
package com.brarovex.topbirdringtones;

/**
 * Where a playlist manager's last job stands. The managers keep its name in their preferences and
 * send it in their broadcasts, so the names must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
