/*
 * Bundles a transport-security level, a capability set, and per-kind category, item, sampled and
 * rejected record counts as one immutable value.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceTransportSecurity

data class XtreamCapabilityReport(
    val transportSecurity: SourceTransportSecurity,
    val capabilities: Set<SourceCapability>,
    val liveCategoryCount: Int,
    val liveItemCount: Int,
    val vodCategoryCount: Int,
    val vodItemCount: Int,
    val seriesCategoryCount: Int,
    val seriesItemCount: Int,
    val sampledSeasonCount: Int,
    val sampledEpisodeCount: Int,
    val sampledProgrammeCount: Int,
    val rejectedRecordCount: Int,
) {
    /**
     * Prints the security name and name-sorted capabilities for stable output, and masks every
     * count with a fixed placeholder.
     */
    override fun toString(): String =
        "XtreamCapabilityReport(${transportSecurity.name}, capabilities=${capabilities.sortedBy { it.name }}, counts=[REDACTED_SAFE_AGGREGATES])"
}
