// Stand-in for androidx.media3.common.C (media3 is not served): the constants TvUE uses, with the
// values of the real public API.
package androidx.media3.common

/** Shared constants. */
object C {
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MOVIE = 3
    const val TRACK_TYPE_AUDIO = 1
    const val TRACK_TYPE_TEXT = 3
}
