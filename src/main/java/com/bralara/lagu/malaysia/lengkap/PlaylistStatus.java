package com.bralara.lagu.malaysia.lengkap;

/**
 * State of a playlist manager's last job, stored by name in its SharedPreferences and sent as the
 * STATUS extra of its broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    SAVED,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
