/*
 * Pairs a Media3 MediaItem with its SafeMediaPlan as one value.
 */
package tv.lannetia.player.playback

import androidx.media3.common.MediaItem

data class PreparedMediaItem(
    val item: MediaItem,
    val plan: SafeMediaPlan,
)
