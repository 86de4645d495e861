/*
 * Subtitle track whose constructor throws on labels or languages outside fixed patterns.
 */
package tv.lannetia.player.domain.playback

import kotlin.text.Regex

data class SubtitleTrack(
    val id: SubtitleTrackId,
    val label: String,
    val language: String?,
    val selected: Boolean,
) {
    init {
        // Accepts "Subtitle 1" through "Subtitle 9999"; "Subtitle 0" fails.
        require(Regex("""Subtitle [1-9][0-9]{0,3}""").matches(label)) {
            "Invalid subtitle-track label"
        }
        // Null passes; otherwise lowercase, e.g. "en" or "pt-br".
        require(language == null || Regex("""[a-z]{2,3}(-[a-z0-9]{2,8})?""").matches(language)) {
            "Invalid subtitle-track language"
        }
    }
}
