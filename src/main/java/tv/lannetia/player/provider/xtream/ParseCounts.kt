/*
 * Pairs a count of accepted entries with a count of rejected ones.
 */
package tv.lannetia.player.provider.xtream

data class ParseCounts(val accepted: Int, val rejected: Int)
