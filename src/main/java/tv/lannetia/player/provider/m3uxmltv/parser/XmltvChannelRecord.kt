/*
 * Holds one parsed XMLTV channel; closing releases the icon locator secret, and toString hides
 * every field.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import tv.lannetia.player.security.SecretValue

data class XmltvChannelRecord(
    val reference: String,
    val displayNames: List<LocalizedText>,
    val iconLocator: SecretValue?
) : AutoCloseable {
    override fun close() {
        iconLocator?.close()
    }

    override fun toString(): String = "XmltvChannelRecord([REDACTED])"
}
