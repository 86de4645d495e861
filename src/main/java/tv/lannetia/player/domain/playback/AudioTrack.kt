/*
 * Audio track whose constructor validates its label and language.
 */
package tv.lannetia.player.domain.playback

data class AudioTrack(
    val id: AudioTrackId,
    val label: String,
    val language: String?,
    val selected: Boolean,
) {
    init {
        // "Audio 2" passes; "Audio 0" and "Audio 10000" fail.
        require(label.matches(Regex("Audio [1-9][0-9]{0,3}"))) {
            "Invalid audio-track label"
        }
        // For example, "en" or "pt-br" pass, but uppercase fails.
        require(language == null || language.matches(Regex("[a-z]{2,3}(-[a-z0-9]{2,8})?"))) {
            "Invalid audio-track language"
        }
    }
}
