/*
 * One parsed playlist entry whose stream locator, artwork locator and header values are held as
 * SecretValue; close closes each of them, and toString hides every field.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import tv.lannetia.player.security.SecretValue

data class M3uChannelRecord(
    val tvgId: String?,
    val tvgName: String?,
    val title: String,
    val groupTitle: String?,
    val channelNumber: String?,
    val streamLocator: SecretValue,
    val artworkLocator: SecretValue?,
    val requestHeaders: Map<ApprovedRequestHeader, SecretValue>,
) : AutoCloseable {
    override fun close() {
        streamLocator.close()
        artworkLocator?.close()
        requestHeaders.values.forEach(SecretValue::close)
    }

    override fun toString(): String = "M3uChannelRecord([REDACTED])"
}
