/*
 * Header facts about one catalogue source. The debug header shows its display name, its lowercased
 * transport security, its generation value and its capability names joined with commas.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceTransportSecurity

data class CatalogueSourceSummary(
    val sourceId: SourceId,
    val displayName: String,
    val transportSecurity: SourceTransportSecurity,
    val capabilities: Set<SourceCapability>,
    val generation: SourceGeneration,
    val refreshedAtUtc: Long,
)
