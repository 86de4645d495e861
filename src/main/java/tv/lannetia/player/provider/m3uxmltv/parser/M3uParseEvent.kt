/*
 * Events emitted by parsing: an accepted channel record, a rejection's diagnostic, or the closing
 * summary.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

sealed interface M3uParseEvent {
    data class Channel(val record: M3uChannelRecord) : M3uParseEvent

    data class Rejected(val diagnostic: ParseDiagnostic) : M3uParseEvent

    data class Complete(val summary: ParseSummary) : M3uParseEvent
}
