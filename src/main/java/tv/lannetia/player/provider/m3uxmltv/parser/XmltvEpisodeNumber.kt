/*
 * Pairs an XMLTV episode number value with its optional numbering system.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

data class XmltvEpisodeNumber(
    val system: String?,
    val value: String
)
