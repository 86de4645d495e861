/*
 * Pairs a source descriptor with a credential reference for connection tests.
 */
package tv.lannetia.player.domain.source

import tv.lannetia.player.security.CredentialRef

public data class SourceProbeRequest(
    val descriptor: SourceDescriptor,
    val credentialRef: CredentialRef,
)
