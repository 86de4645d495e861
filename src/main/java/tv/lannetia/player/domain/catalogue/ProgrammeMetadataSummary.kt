/*
 * Carries one programme's guide details as a value; the last four fields are nullable, while the
 * title and description strings are required.
 */
package tv.lannetia.player.domain.catalogue

import tv.lannetia.player.domain.source.ProgrammeId

public data class ProgrammeMetadataSummary(
    val id: ProgrammeId,
    val startUtc: Long,
    val endUtc: Long,
    val title: String,
    val description: String,
    val category: String?,
    val episodeNumber: String?,
    val rating: String?,
    val language: String?,
)
