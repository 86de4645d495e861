/*
 * Wraps an audio-track identifier and accepts only "audio_" plus 1–4 digits, such as "audio_0".
 */
package tv.lannetia.player.domain.playback

@JvmInline
value class AudioTrackId(val value: String) {
    init {
        require(value.matches(Regex("audio_[0-9]{1,4}"))) {
            "Invalid audio-track identifier"
        }
    }
}
