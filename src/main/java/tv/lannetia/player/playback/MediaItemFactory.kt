/*
 * Turns a secret stream locator into a Media3 MediaItem plus a SafeMediaPlan holding format and
 * transport, using the raw text only inside the locator's useUtf8 block. create and inspect share
 * one check, which throws PlaybackPreparationException for unparsable URIs, schemes other than
 * http, https or asset, and DASH manifests.
 */
package tv.lannetia.player.playback

import androidx.media3.common.MediaItem
import java.net.URI
import java.util.Locale
import tv.lannetia.player.domain.playback.LiveStreamFormat
import tv.lannetia.player.domain.playback.PlaybackFailure
import tv.lannetia.player.domain.playback.PlaybackFailureReason
import tv.lannetia.player.domain.playback.PlaybackTransport
import tv.lannetia.player.security.SecretValue

class MediaItemFactory {
    fun create(
        sessionId: Long,
        locator: SecretValue,
        formatHint: LiveStreamFormat,
        containerHint: String?,
    ): PreparedMediaItem =
        locator.useUtf8 { rawLocator ->
            val plan = inspectRaw(rawLocator, formatHint, containerHint)
            // HLS and MPEG-TS get an explicit MIME type, and null leaves detection to the media
            // source factory. inspectRaw never returns AUTO, so that branch only completes the
            // when.
            val mimeType =
                when (plan.format) {
                    LiveStreamFormat.HLS -> "application/x-mpegURL"
                    LiveStreamFormat.MPEG_TS -> "video/mp2t"
                    LiveStreamFormat.AUTO,
                    LiveStreamFormat.PROGRESSIVE,
                    -> null
                }
            // The session id becomes the media id, so the engine can tag player events with the
            // session that prepared the item.
            val item =
                MediaItem
                    .Builder()
                    .setMediaId(sessionId.toString())
                    .setUri(rawLocator)
                    .setMimeType(mimeType)
                    .build()
            PreparedMediaItem(item, plan)
        }

    /**
     * Applies the same checks and format detection as create without building an item.
     */
    fun inspect(
        locator: SecretValue,
        formatHint: LiveStreamFormat = LiveStreamFormat.AUTO,
        containerHint: String? = null,
    ): SafeMediaPlan = locator.useUtf8 { inspectRaw(it, formatHint, containerHint) }

    private fun inspectRaw(
        rawLocator: String,
        formatHint: LiveStreamFormat,
        containerHint: String?,
    ): SafeMediaPlan {
        // Any URI syntax error becomes the same unsupported-format failure.
        val uri = runCatching { URI(rawLocator) }.getOrNull() ?: unsupported()
        val transport =
            when (uri.scheme?.lowercase(Locale.ROOT)) {
                "https" -> PlaybackTransport.HTTPS
                "http" -> PlaybackTransport.HTTP
                "asset" -> PlaybackTransport.LOCAL_FIXTURE
                else -> unsupported()
            }

        // A non-null container hint wins over the path, even when blank. Otherwise the text after
        // the last dot of the path is used, or "" if there is no dot, so "/live/ch1.M3U8" gives
        // "m3u8".
        val extension = (containerHint?.lowercase(Locale.ROOT) ?: uri.path.orEmpty().substringAfterLast('.', "").lowercase(Locale.ROOT))
        // DASH is refused before the format hint is consulted, so an explicit hint cannot get past
        // it.
        if (extension == "mpd") unsupported()
        val detected =
            when {
                // An explicit hint overrides detection, and any unrecognised extension defaults to
                // PROGRESSIVE.
                formatHint != LiveStreamFormat.AUTO -> formatHint
                extension == "m3u8" -> LiveStreamFormat.HLS
                extension == "ts" || extension == "mpegts" -> LiveStreamFormat.MPEG_TS
                else -> LiveStreamFormat.PROGRESSIVE
            }
        return SafeMediaPlan(detected, transport)
    }

    private fun unsupported(): Nothing =
        throw PlaybackPreparationException(
            PlaybackFailure(PlaybackFailureReason.UNSUPPORTED_FORMAT, transient = false),
        )
}
