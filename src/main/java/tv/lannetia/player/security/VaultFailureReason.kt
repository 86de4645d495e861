/*
 * Lists the failure categories that a VaultException carries as its reason.
 */
package tv.lannetia.player.security

public enum class VaultFailureReason {
    NOT_FOUND,
    CORRUPT,
    KEY_UNAVAILABLE,
    STORAGE,
    INVALID_MATERIAL,
}
