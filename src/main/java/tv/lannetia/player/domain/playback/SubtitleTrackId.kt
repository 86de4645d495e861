/*
 * Wraps a subtitle-track id, rejecting any value but "subtitle_" plus one to four digits, e.g.
 * "subtitle_07".
 */
package tv.lannetia.player.domain.playback

import kotlin.jvm.JvmInline
import kotlin.text.Regex

@JvmInline
value class SubtitleTrackId(val value: String) {
    init {
        require(Regex("subtitle_[0-9]{1,4}").matches(value)) {
            "Invalid subtitle-track identifier"
        }
    }
}
