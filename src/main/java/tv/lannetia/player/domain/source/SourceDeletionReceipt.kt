/*
 * Carries a source id together with an optional credential reference, active generation and
 * staging generation.
 */
package tv.lannetia.player.domain.source

import tv.lannetia.player.security.CredentialRef

data class SourceDeletionReceipt(
    val sourceId: SourceId,
    val credentialRef: CredentialRef?,
    val activeGeneration: SourceGeneration?,
    val stagingGeneration: SourceGeneration?,
)
