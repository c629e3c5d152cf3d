/*
 * Names each stage of a playlist load, expansion or save, with its running, finished, error and
 * cancelled outcomes.
 */
package com.lormerel.rapklash;

/**
 * The steps of Audioplayer_1605631886_dfcc0fdf68_PlaylistManager's requests, as it stores and
 * broadcasts them.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
