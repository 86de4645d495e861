/*
 * Sorts staged seasons by ascending season number through compareValues, which places null before
 * non-null values.
 */
package tv.lannetia.player.provider.xtream

import tv.lannetia.player.domain.source.StagedSeason

internal object SeasonNumberOrder : Comparator<StagedSeason> {
    override fun compare(left: StagedSeason, right: StagedSeason): Int =
        compareValues(left.seasonNumber, right.seasonNumber)
}
