/*
 * Events from an XMLTV parse: a channel, a programme, a rejection with its diagnostic, or the
 * final summary.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

sealed interface XmltvParseEvent {
    data class Channel(val record: XmltvChannelRecord) : XmltvParseEvent
    data class Programme(val record: XmltvProgrammeRecord) : XmltvParseEvent
    data class Rejected(val diagnostic: ParseDiagnostic) : XmltvParseEvent
    data class Complete(val summary: ParseSummary) : XmltvParseEvent
}
