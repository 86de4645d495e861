/*
 * Names four account states: active, disabled, expired, or failed authentication.
 */
package tv.lannetia.player.provider.xtream

enum class XtreamAccountState {
    ACTIVE,
    DISABLED,
    EXPIRED,
    AUTHENTICATION_FAILED,
}
