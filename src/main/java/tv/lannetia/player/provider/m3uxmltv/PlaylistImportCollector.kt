/*
 * Consumes M3U parse events and stages accepted channels and their groups for a source refresh.
 * Each channel record must pass HTTPS, metadata and duplicate checks, and any failure bumps the
 * shared rejected counter. Records that pass get vault references, join the caller's pending
 * lists, may add aliases, and trigger a flush when a pending list fills.
 */
package tv.lannetia.player.provider.m3uxmltv

import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import tv.lannetia.player.domain.source.ChannelAlias
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.SourceBatchSink
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceProgressSink
import tv.lannetia.player.domain.source.SourceRefreshRequest
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.domain.source.StagedChannelGroup
import tv.lannetia.player.provider.m3uxmltv.parser.M3uChannelRecord
import tv.lannetia.player.provider.m3uxmltv.parser.M3uDuplicateDecision
import tv.lannetia.player.provider.m3uxmltv.parser.M3uDuplicateTracker
import tv.lannetia.player.provider.m3uxmltv.parser.M3uIdentity
import tv.lannetia.player.provider.m3uxmltv.parser.M3uParseEvent

/**
 * Counters, sets and lists belong to the caller and are mutated in place; items left below the
 * batch size are not flushed here.
 */
internal class PlaylistImportCollector(private val adapter: M3uXmltvSourceAdapter, private val rejected: Ref.LongRef, private val request: SourceRefreshRequest, private val duplicateTracker: M3uDuplicateTracker, private val groupsSeen: LinkedHashSet<String>, private val pendingGroups: ArrayList<StagedChannelGroup>, private val pendingChannels: ArrayList<StagedChannel>, private val aliases: MutableMap<ChannelAlias, ChannelId?>?, private val accepted: Ref.LongRef, private val sink: SourceBatchSink, private val progress: SourceProgressSink) : FlowCollector<M3uParseEvent> {
    /**
     * Complete is ignored; each Rejected event adds one to rejected.
     */
    override suspend fun emit(event: M3uParseEvent) {
        when (event) {
            is M3uParseEvent.Channel -> handleChannel(event.record)
            is M3uParseEvent.Rejected -> ++rejected.element
            is M3uParseEvent.Complete -> Unit
        }
    }

    /**
     * use closes the record on every path, including the early rejection returns.
     */
    private suspend fun handleChannel(record: M3uChannelRecord) {
        record.use {
            if (!with(adapter) { record.streamLocator.isStrictHttps() }) {
                ++rejected.element
                return
            }
            // Null metadata is rejected the same way as a non-HTTPS stream.
            val metadata = with(adapter) { record.safePresentationMetadata() }
            if (metadata == null) {
                ++rejected.element
                return
            }
            val derived = M3uIdentity.derive(request.descriptor.id, record, metadata.name, metadata.groupName, metadata.channelNumber)
            // Exact and conflicting duplicates of an already-seen channel ID both count as
            // rejected.
            when (duplicateTracker.classify(derived.channelId, record)) {
                M3uDuplicateDecision.Accept -> Unit
                M3uDuplicateDecision.SkipExactDuplicate, M3uDuplicateDecision.SkipConflictingDuplicate -> {
                    ++rejected.element
                    return
                }
            }
            // The SAFE_STREAM_HEADERS capability flag is passed to playbackSecret; the descriptor
            // is closed once the vault stores it under the request generation, keeping only the
            // reference.
            val locatorRef = adapter.playbackSecret(record, request.descriptor.capabilities.contains(SourceCapability.SAFE_STREAM_HEADERS)).use { playbackDescriptor ->
                adapter.locatorVault.storePlayback(request.generation, playbackDescriptor)
            }
            // Missing or non-HTTPS artwork leaves artworkRef null but does not reject the channel.
            val artworkRef = record.artworkLocator?.let { artwork -> if (with(adapter) { artwork.isStrictHttps() }) adapter.locatorVault.storeArtwork(request.generation, artwork) else null }
            // Channels without a group name fall under UNCATEGORIZED.
            val groupName = metadata.groupName ?: M3uXmltvSourceAdapter.UNCATEGORIZED
            // Groups are staged once per stable key and indexed by insertion order: the third
            // distinct group gets 3 - 1 = 2.
            if (groupsSeen.add(derived.groupId.stableKey)) pendingGroups.add(StagedChannelGroup(derived.groupId, groupName, groupsSeen.size - 1))
            pendingChannels.add(StagedChannel(derived.channelId, metadata.name, derived.groupId, locatorRef, artworkRef?.value, metadata.channelNumber))
            if (aliases != null) adapter.recordAliases(record, metadata).forEach { alias -> adapter.mergeAlias(aliases, alias, derived.channelId) }
            // Counted before the flush check, so the counts passed to the flush include this
            // channel.
            ++accepted.element
            // Flush once either pending list reaches the batch size.
            if (pendingChannels.size == M3uXmltvSourceAdapter.BATCH_SIZE || pendingGroups.size == M3uXmltvSourceAdapter.BATCH_SIZE) M3uXmltvSourceAdapter.flushBatch(pendingGroups, pendingChannels, sink, request, progress, accepted, rejected)
        }
    }
}
