/*
 * Outcome of XmltvTimeParser.parse: either an instant in epoch seconds or the reason it failed.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

public sealed interface XmltvTimeResult {
    public data class Success(public val epochSeconds: Long) : XmltvTimeResult

    public data class Failure(public val reason: XmltvTimeFailure) : XmltvTimeResult
}
