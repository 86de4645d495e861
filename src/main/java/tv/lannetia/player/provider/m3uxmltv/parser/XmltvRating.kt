/*
 * Holds a rating value with an optional name for its rating system.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

public data class XmltvRating(
    public val system: String?,
    public val value: String,
)
