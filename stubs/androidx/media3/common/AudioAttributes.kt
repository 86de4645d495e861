// Stand-in for androidx.media3.common.AudioAttributes (media3 is not served): the builder TvUE calls.
package androidx.media3.common

/** How the audio is used; the stand-in player has no audio output and only keeps them. */
class AudioAttributes private constructor(
    @JvmField val usage: Int,
    @JvmField val contentType: Int,
) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0

        fun setUsage(usage: Int): Builder = apply { this.usage = usage }

        fun setContentType(contentType: Int): Builder = apply { this.contentType = contentType }

        fun build(): AudioAttributes = AudioAttributes(usage, contentType)
    }
}
