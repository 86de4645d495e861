/*
 * Indexes the M3U channels of one source under three alias maps (exact tvg id, case-folded tvg id,
 * normalized names) and resolves XMLTV channel references back to those channels. add fills the
 * maps, and match or matchReference only see aliases added so far. Each lookup yields Matched for
 * a single channel, Ambiguous for several, or Unmatched.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.SourceId

internal class XmltvChannelMatcher(
    private val sourceId: SourceId,
    private val maximumAliases: Int = 250_000
) {
    private val exactIds: MutableMap<String, MutableSet<ChannelId>> = hashMapOf()
    private val foldedIds: MutableMap<String, MutableSet<ChannelId>> = hashMapOf()
    private val normalizedNames: MutableMap<String, MutableSet<ChannelId>> = hashMapOf()
    /**
     * Counts distinct keys across all three maps, not channel ids. Adding a second channel under
     * an existing key leaves it unchanged.
     */
    private var aliasCount = 0

    init {
        require(maximumAliases > 0)
    }

    fun add(channelId: ChannelId, channel: M3uChannelRecord) {
        if (channelId.sourceId != sourceId) {
            throw IllegalArgumentException("Channel matcher cannot cross source boundaries")
        }
        channel.tvgId
            ?.takeIf(String::isNotBlank)
            ?.let(M3uIdentity::normalizeExact)
            ?.also { exact ->
                addAlias(exactIds, exact, channelId)
                // The normalized id is stored twice: "News.One" goes in as "News.One" and as
                // "news.one".
                addAlias(foldedIds, exact.lowercase(), channelId)
            }
        // The linked set drops a title equal to tvgName. Names that normalize alike still land on
        // one key, where the channel's set ignores the repeat.
        linkedSetOf(channel.tvgName, channel.title)
            .filterNotNull()
            .map(M3uIdentity::normalizeForMatch)
            .filter(String::isNotBlank)
            .forEach { name -> addAlias(normalizedNames, name, channelId) }
    }

    // Tries the exact id, then the case-folded id, then the display names.
    fun match(channel: XmltvChannelRecord): XmltvChannelMatch {
        val exact = M3uIdentity.normalizeExact(channel.reference)
        // An ambiguous id returns at once; display names are tried only when neither id tier has
        // candidates.
        resolve(exactIds[exact])?.let { return it }
        resolve(foldedIds[exact.lowercase()])?.let { return it }

        // Candidates from every display name are unioned, so one channel reached through two names
        // still counts once.
        val candidates = linkedSetOf<ChannelId>()
        channel.displayNames.forEach { name ->
            normalizedNames[M3uIdentity.normalizeForMatch(name.value)]?.let(candidates::addAll)
        }
        return when (candidates.size) {
            0 -> XmltvChannelMatch.Unmatched
            1 -> XmltvChannelMatch.Matched(candidates.single())
            else -> XmltvChannelMatch.Ambiguous
        }
    }

    /**
     * The same two id tiers as match, with no display-name fallback.
     */
    fun matchReference(reference: String): XmltvChannelMatch {
        val exact = M3uIdentity.normalizeExact(reference)
        resolve(exactIds[exact])?.let { return it }
        return resolve(foldedIds[exact.lowercase()]) ?: XmltvChannelMatch.Unmatched
    }

    private fun addAlias(
        index: MutableMap<String, MutableSet<ChannelId>>,
        alias: String,
        channelId: ChannelId
    ) {
        if (alias.isBlank()) return
        val known = index[alias]
        if (known == null) {
            // Checked only for new keys. With maximumAliases 2, a third new key throws, but more
            // channels under known keys still succeed.
            if (aliasCount == maximumAliases) {
                throw SafeParseException(ParseDiagnosticCode.ALIAS_LIMIT_EXCEEDED)
            }
            index[alias] = linkedSetOf(channelId)
            aliasCount += 1
        } else {
            known += channelId
        }
    }

    private fun resolve(candidates: Set<ChannelId>?): XmltvChannelMatch? = when {
        // Null tells the caller to fall through to the next tier.
        candidates.isNullOrEmpty() -> null
        candidates.size == 1 -> XmltvChannelMatch.Matched(candidates.single())
        else -> XmltvChannelMatch.Ambiguous
    }
}
