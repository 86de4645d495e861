/*
 * Holds counts of accepted, rejected and ignored records; the ignored count defaults to zero.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

data class ParseSummary(
    val acceptedRecords: Int,
    val rejectedRecords: Int,
    val ignoredRecords: Int = 0,
)
