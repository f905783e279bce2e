/*
 * Load, expand and save steps of a playlist manager with their outcomes; values travel as name(),
 * so a renamed constant no longer parses.
 */
package net.calsazo.Sourat_Al_Baqara;

/**
 * The step a playlist manager is at, or how its last step ended. The managers store it by name()
 * in their shared preferences and send it with their broadcasts.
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
