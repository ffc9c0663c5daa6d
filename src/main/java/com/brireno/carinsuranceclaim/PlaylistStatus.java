/*
 * Each stage (loading, expanding, saving) has its own in-progress, success, error and cancelled
 * values, with UNKNOWN before any of them.
 */
package com.brireno.carinsuranceclaim;

/**
 * The playlist manager's state, kept in its preferences under "STATUS".
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
