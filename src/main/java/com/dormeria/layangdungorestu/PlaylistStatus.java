package com.dormeria.layangdungorestu;

/**
 * The state of the playlist manager's last request, as stored in its shared preferences.
 */
public enum PlaylistStatus {
    /**
     * Loading, expanding and saving each have an in-progress, a result, an error and a cancel
     * state.
     */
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
