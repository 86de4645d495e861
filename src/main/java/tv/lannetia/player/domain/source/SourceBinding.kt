/*
 * Pairs a source descriptor with an optional credential reference and optional active and staging
 * generations.
 */
package tv.lannetia.player.domain.source

import tv.lannetia.player.security.CredentialRef

data class SourceBinding(
    val descriptor: SourceDescriptor,
    val credentialRef: CredentialRef?,
    val activeGeneration: SourceGeneration?,
    val stagingGeneration: SourceGeneration?,
)
