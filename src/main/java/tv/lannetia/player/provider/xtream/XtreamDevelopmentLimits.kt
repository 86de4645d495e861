/*
 * Holds per-kind item caps. Construction throws IllegalArgumentException if any cap falls outside
 * its allowed range.
 */
package tv.lannetia.player.provider.xtream

public data class XtreamDevelopmentLimits(
    val maximumLiveItems: Int,
    val maximumVodItems: Int,
    val maximumSeriesItems: Int,
    val maximumSeriesDetailItems: Int = 3,
    val maximumEpgChannels: Int = 4,
) {
    init {
        require(maximumLiveItems in 0..100_000)
        require(maximumVodItems in 0..100_000)
        require(maximumSeriesItems in 0..100_000)
        require(maximumSeriesDetailItems in 0..20)
        require(maximumEpgChannels in 0..50)
    }

    /**
     * Zero means unlimited. For example, effectiveLimit(0) yields Int.MAX_VALUE, while
     * effectiveLimit(3) stays 3.
     */
    internal fun effectiveLimit(value: Int): Int = if (value == 0) Int.MAX_VALUE else value
}
