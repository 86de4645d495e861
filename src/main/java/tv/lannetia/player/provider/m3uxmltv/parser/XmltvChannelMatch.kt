/*
 * Models three outcomes of matching an XMLTV channel: one channel ID, ambiguous, or unmatched.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import tv.lannetia.player.domain.source.ChannelId

sealed interface XmltvChannelMatch {
    data class Matched(val channelId: ChannelId) : XmltvChannelMatch
    data object Ambiguous : XmltvChannelMatch
    data object Unmatched : XmltvChannelMatch
}
