/*
 * Enumerates the five reasons an XtreamProfileException can carry.
 */
package tv.lannetia.player.provider.xtream

enum class XtreamProfileFailureReason {
    MISSING_PROFILE,
    PROFILE_NOT_IGNORED,
    DISABLED,
    MISSING_REQUIRED_FIELDS,
    INVALID_CONFIGURATION,
}
