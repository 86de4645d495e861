/*
 * Consumes XMLTV parse events, resolving each channel element to a channel id and staging
 * programmes for matched channels. The match map, the pending list and the accepted and rejected
 * counters come from the caller and are changed in place, so the caller sees their final state
 * after collection. A channel's match is cached by its reference key, null results included. A
 * programme whose key is not yet cached is matched on its own, without updating the cache. Staged
 * programmes are handed to importGuideFlush each time the pending list reaches BATCH_SIZE.
 */
package tv.lannetia.player.provider.m3uxmltv

import kotlinx.coroutines.flow.FlowCollector

import kotlin.jvm.internal.Ref

import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.domain.source.StagedProgramme
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvSourceAdapter.Companion.BATCH_SIZE
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvSourceAdapter.Companion.MAX_CHANNEL_NAME_LENGTH
import tv.lannetia.player.provider.m3uxmltv.M3uXmltvSourceAdapter.Companion.importGuideFlush
import tv.lannetia.player.provider.m3uxmltv.parser.ParseDiagnosticCode
import tv.lannetia.player.provider.m3uxmltv.parser.SafeParseException
import tv.lannetia.player.provider.m3uxmltv.parser.XmltvParseEvent

internal class ImportGuideCollector(
    private val channelMatches: HashMap<String, ChannelId?>,
    private val rejected: Ref.LongRef,
    private val adapter: M3uXmltvSourceAdapter,
    private val sink: SourceBatchSink,
    private val request: SourceRefreshRequest,
    private val pending: ArrayList<StagedProgramme>,
    private val accepted: Ref.LongRef,
    private val progress: SourceProgressSink,
) : FlowCollector<XmltvParseEvent> {
    override suspend fun emit(event: XmltvParseEvent) {
        when (event) {
            is XmltvParseEvent.Channel -> {
                val record = event.record
                try {
                    // Only the first record for a key is used; any later record with the same key
                    // is counted as rejected.
                    val key = record.reference.fixedXmltvReferenceKey()
                    if (channelMatches.containsKey(key)) {
                        rejected.element++
                        return
                    }
                    // Once the cache holds the adapter's maximum number of entries, a new key
                    // throws SafeParseException and ends the parse.
                    if (channelMatches.size == adapter.maximumRetainedXmltvMatches) {
                        throw SafeParseException(ParseDiagnosticCode.RECORD_LIMIT_EXCEEDED)
                    }
                    // Names that safePresentationMetadataOrNull turns into null are dropped; with
                    // none left, the channel is cached as null without calling the matcher.
                    val names = record.displayNames.mapNotNull {
                        with(adapter) { it.value.safePresentationMetadataOrNull(MAX_CHANNEL_NAME_LENGTH) }
                    }
                    val resolved = if (names.isEmpty()) {
                        null
                    } else {
                        adapter.matchXmltvChannel(record.reference, names, sink)
                    }
                    // Cached null results make later programmes for this key be rejected without
                    // being matched again.
                    channelMatches[key] = resolved
                    if (resolved == null) {
                        rejected.element++
                        return
                    }
                    val icon = record.iconLocator
                    // Artwork is only requested for strict-HTTPS icons on channels that do not
                    // already have artwork.
                    if (icon != null && with(adapter) { icon.isStrictHttps() } && !sink.channelHasArtwork(resolved)) {
                        adapter.fillArtworkOrAbortGeneration(request, sink, resolved, icon)
                    }
                } finally {
                    // The record is closed on every path, including early returns and the limit
                    // exception.
                    record.close()
                }
            }
            is XmltvParseEvent.Programme -> {
                val key = event.record.channelReference.fixedXmltvReferenceKey()
                // Programmes for unknown channels are matched without caching the result.
                val resolved = if (channelMatches.containsKey(key)) {
                    channelMatches[key]
                } else {
                    adapter.matchXmltvChannel(event.record.channelReference, emptyList(), sink)
                }
                if (resolved == null) {
                    rejected.element++
                    return
                }
                // A record that cannot be converted into a staged programme is counted as
                // rejected.
                val programme = with(adapter) { event.record.toSafeStagedProgramme(resolved) }
                if (programme == null) {
                    rejected.element++
                    return
                }
                pending.add(programme)
                accepted.element++
                if (pending.size == BATCH_SIZE) {
                    // The flush runs only when the pending list is exactly full, so a shorter
                    // remainder is not flushed by this collector.
                    importGuideFlush(pending, sink, request, progress, accepted, rejected)
                }
            }

            is XmltvParseEvent.Rejected -> rejected.element++

            is XmltvParseEvent.Complete -> Unit
        }
    }
}
