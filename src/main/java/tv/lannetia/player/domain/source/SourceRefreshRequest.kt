/*
 * Inputs for refreshing one source: its descriptor, a target generation and a credential
 * reference.
 */
package tv.lannetia.player.domain.source

import tv.lannetia.player.security.CredentialRef

public data class SourceRefreshRequest(
    val descriptor: SourceDescriptor,
    val generation: SourceGeneration,
    val credentialRef: CredentialRef,
) {
    init {
        // Fails with IllegalArgumentException unless the generation's source id matches the
        // descriptor's id.
        require(descriptor.id == generation.sourceId) { "Refresh generation belongs to another source" }
    }
}
