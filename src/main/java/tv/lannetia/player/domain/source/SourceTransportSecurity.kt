/*
 * Two-value marker for whether a source's transport is encrypted.
 */
package tv.lannetia.player.domain.source

enum class SourceTransportSecurity {
    ENCRYPTED,
    UNENCRYPTED,
}
