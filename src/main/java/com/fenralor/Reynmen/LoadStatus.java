package com.fenralor.Reynmen;

/**
 * The state of a playlist as it is loaded, expanded and saved by {@link Audio551456_PlaylistManager}.
 */
public enum LoadStatus {
    /**
     * Loading, expanding and saving each have their own running, outcome and error states.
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
