/*
 * Function that maps a string to its match form through M3uIdentity.normalizeForMatch.
 */
package tv.lannetia.player.provider.m3uxmltv

import tv.lannetia.player.provider.m3uxmltv.parser.M3uIdentity

internal class MatchNormalizer(private val identity: M3uIdentity) : (String) -> String {
    override fun invoke(value: String): String = identity.normalizeForMatch(value)
}
