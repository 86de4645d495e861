/*
 * Converts an XMLTV timestamp to epoch seconds and reports failures as result values instead of
 * throwing. Twelve or fourteen digits become a local date-time. An explicit Z or numeric offset
 * fixes the instant directly. Otherwise the caller's default zone must map that local time to
 * exactly one offset.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlin.text.Regex

public object XmltvTimeParser {
    /**
     * Accepts YYYYMMDDhhmm or YYYYMMDDhhmmss, optionally followed by whitespace and then Z or a
     * signed four-digit offset with an optional colon.
     */
    private val timestampPattern = Regex("^(\\d{12}|\\d{14})(?:\\s*(Z|[+-]\\d{2}:?\\d{2}))?$")

    public fun parse(value: String?, defaultZone: ZoneId?): XmltvTimeResult {
        val timestamp = value?.trim() ?: return XmltvTimeResult.Failure(XmltvTimeFailure.INVALID)
        val match = timestampPattern.matchEntire(timestamp) ?: return XmltvTimeResult.Failure(XmltvTimeFailure.INVALID)
        val digits = match.groupValues[1]
        val offset = match.groupValues[2]
        // Seconds default to zero for the twelve-digit form. Out-of-range fields such as month 13
        // or minute 61 throw DateTimeException and map to INVALID.
        val local = try {
            LocalDateTime.of(
                digits.substring(0, 4).toInt(),
                digits.substring(4, 6).toInt(),
                digits.substring(6, 8).toInt(),
                digits.substring(8, 10).toInt(),
                digits.substring(10, 12).toInt(),
                if (digits.length == 14) digits.substring(12, 14).toInt() else 0,
            )
        } catch (_: DateTimeException) {
            return XmltvTimeResult.Failure(XmltvTimeFailure.INVALID)
        } catch (_: NumberFormatException) {
            return XmltvTimeResult.Failure(XmltvTimeFailure.INVALID)
        }

        if (offset.isNotEmpty()) {
            val explicitOffset = try {
                // ZoneOffset.of rejects offsets beyond ±18:00 and minutes over 59, which also
                // become INVALID.
                if (offset == "Z") ZoneOffset.UTC else ZoneOffset.of(normalizeOffset(offset))
            } catch (_: DateTimeException) {
                return XmltvTimeResult.Failure(XmltvTimeFailure.INVALID)
            }
            return XmltvTimeResult.Success(local.toEpochSecond(explicitOffset))
        }

        // A timestamp without an offset cannot be placed in time without a zone.
        val zone = defaultZone ?: return XmltvTimeResult.Failure(XmltvTimeFailure.MISSING_TIMEZONE)
        // A daylight-saving gap gives no valid offset and an overlap gives two. Only a single
        // offset yields one definite instant.
        val offsets = zone.rules.getValidOffsets(local)
        return when (offsets.size) {
            0 -> XmltvTimeResult.Failure(XmltvTimeFailure.NONEXISTENT_LOCAL_TIME)
            1 -> XmltvTimeResult.Success(local.toEpochSecond(offsets.single()))
            else -> XmltvTimeResult.Failure(XmltvTimeFailure.AMBIGUOUS_LOCAL_TIME)
        }
    }

    /**
     * Inserts a colon into the five-character form, so +0530 becomes +05:30. The six-character
     * colon form passes through unchanged.
     */
    private fun normalizeOffset(value: String): String =
        if (value.length == 5) "${value.substring(0, 3)}:${value.substring(3, 5)}" else value
}
