/*
 * Derives stable channel and group ids for an M3U record within a source. A non-blank tvg id,
 * trimmed and NFC-normalized, is hashed into the channel id. Otherwise the match-normalized name,
 * group and number are joined and hashed under a different prefix, so the two bases cannot yield
 * the same id string. The group id always comes from the match-normalized group name, with a fixed
 * label when the group is null. sha256 returns lowercase hex and also serves the duplicate
 * tracker's fingerprints.
 */
package tv.lannetia.player.provider.m3uxmltv.parser

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.SourceId

internal object M3uIdentity {
    private const val UNCATEGORIZED = "Uncategorized"
    private const val HEX = "0123456789abcdef"

    fun derive(
        sourceId: SourceId,
        record: M3uChannelRecord,
        safeFallbackName: String = record.tvgName ?: record.title,
        safeGroupName: String? = record.groupTitle,
        safeChannelNumber: String? = record.channelNumber,
    ): DerivedM3uIdentity {
        // normalizeExact trims first, so a whitespace-only tvg id becomes empty, is dropped here,
        // and the fallback basis is used.
        val tvgId = record.tvgId?.let(::normalizeExact)?.takeIf { it.isNotBlank() }
        val basis: M3uIdentityBasis
        val channelMaterial: String
        if (tvgId != null) {
            basis = M3uIdentityBasis.TVG_ID
            channelMaterial = tvgId
        } else {
            basis = M3uIdentityBasis.SAFE_METADATA_FALLBACK
            channelMaterial = listOf(
                normalizeForMatch(safeFallbackName),
                normalizeForMatch(safeGroupName ?: UNCATEGORIZED),
                normalizeForMatch(safeChannelNumber.orEmpty()),
            ).joinToString(separator = "\u001F")
        }
        val groupMaterial = normalizeForMatch(safeGroupName ?: UNCATEGORIZED)
        val channelId = ChannelId(
            sourceId,
            when (basis) {
                // The id keeps the first 32 hex characters, which are the first 16 bytes of the
                // digest.
                M3uIdentityBasis.TVG_ID -> "m3u-id-v1-${sha256(channelMaterial).take(32)}"
                M3uIdentityBasis.SAFE_METADATA_FALLBACK ->
                    "m3u-fallback-v1-${sha256(channelMaterial).take(32)}"
            },
        )
        val groupId = ChannelGroupId(
            sourceId,
            "m3u-group-v1-${sha256(groupMaterial).take(32)}",
        )
        return DerivedM3uIdentity(channelId, groupId, basis)
    }

    fun normalizeExact(value: String): String =
        Normalizer.normalize(value.trim(), Normalizer.Form.NFC)

    /**
     * NFKC folds compatibility forms, then text is trimmed, lowercased with the root locale, and
     * each whitespace run collapses to one space; for example "  News\t\tOne " becomes "news one".
     */
    fun normalizeForMatch(value: String): String {
        val lower = Normalizer.normalize(value, Normalizer.Form.NFKC)
            .trim()
            .lowercase(Locale.ROOT)
        val builder = StringBuilder(value.length)
        var previousWhitespace = false
        lower.forEach { character ->
            if (character.isWhitespace()) {
                if (!previousWhitespace) builder.append(' ')
                previousWhitespace = true
            } else {
                builder.append(character)
                previousWhitespace = false
            }
        }
        return builder.toString()
    }

    fun sha256(value: String): String {
        // A fresh digest instance per call shares no state between callers.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(StandardCharsets.UTF_8))
        val encoded = CharArray(digest.size * 2)
        digest.forEachIndexed { index, byte ->
            val unsigned = byte.toInt() and 0xff
            // The high nibble is written first, so a byte of -1 (0xff unsigned) encodes as "ff".
            encoded[index * 2] = HEX[unsigned ushr 4]
            encoded[index * 2 + 1] = HEX[unsigned and 0x0f]
        }
        return String(encoded)
    }
}
