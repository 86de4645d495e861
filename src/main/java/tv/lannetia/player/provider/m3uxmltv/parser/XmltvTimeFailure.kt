/*
 * Reasons a timestamp is rejected: malformed text, or a local time that cannot be resolved.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

public enum class XmltvTimeFailure {
    INVALID,
    MISSING_TIMEZONE,
    AMBIGUOUS_LOCAL_TIME,
    NONEXISTENT_LOCAL_TIME,
}
