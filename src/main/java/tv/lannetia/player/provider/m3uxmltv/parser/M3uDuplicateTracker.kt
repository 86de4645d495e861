/*
 * Keeps one fingerprint per channel id and sorts each incoming record into accepted, exact
 * duplicate or conflicting duplicate. The fingerprint hashes the record's text fields together
 * with SHA-256 digests of its locators and header values, so the same id with any differing field
 * counts as a conflict. State lives in one map for the tracker's lifetime, and new ids are refused
 * once the map holds the limit.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import tv.lannetia.player.domain.source.ChannelId

internal class M3uDuplicateTracker(private val maximumChannels: Int = 250_000) {
    private val fingerprints = HashMap<ChannelId, String>()

    init {
        require(maximumChannels > 0)
    }

    fun classify(
        channelId: ChannelId,
        record: M3uChannelRecord,
    ): M3uDuplicateDecision {
        val fingerprint = recordFingerprint(record)
        val existing = fingerprints[channelId]
        return when {
            existing != null && existing == fingerprint -> M3uDuplicateDecision.SkipExactDuplicate
            existing != null -> M3uDuplicateDecision.SkipConflictingDuplicate
            // Known ids are classified before this check, so duplicates still get a decision at
            // the limit and only a new id throws; the map grows by one per accept, so equality is
            // reached exactly.
            fingerprints.size == maximumChannels ->
                throw SafeParseException(ParseDiagnosticCode.RECORD_LIMIT_EXCEEDED)
            else -> {
                fingerprints[channelId] = fingerprint
                M3uDuplicateDecision.Accept
            }
        }
    }

    private fun recordFingerprint(record: M3uChannelRecord): String {
        val locatorDigest = record.streamLocator.useUtf8(M3uIdentity::sha256)
        // A missing artwork locator contributes an empty field rather than a digest.
        val artworkDigest = record.artworkLocator?.useUtf8(M3uIdentity::sha256).orEmpty()
        val headerDigest = record.requestHeaders.entries
            .sortedBy { (name, _) -> name.name }
            .joinToString(separator = "\u001E") { (name, value) ->
                "${name.name}:${value.useUtf8(M3uIdentity::sha256)}"
            }
        // Null optional fields become empty strings, and control-character separators keep
        // adjacent fields from running together.
        return M3uIdentity.sha256(
            listOf(
                record.tvgId.orEmpty(),
                record.tvgName.orEmpty(),
                record.title,
                record.groupTitle.orEmpty(),
                record.channelNumber.orEmpty(),
                locatorDigest,
                artworkDigest,
                headerDigest,
            ).joinToString(separator = "\u001F"),
        )
    }
}
