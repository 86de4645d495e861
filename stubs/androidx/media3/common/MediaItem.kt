// Stand-in for androidx.media3.common.MediaItem (media3 is not served): id, locator and MIME type.
package androidx.media3.common

import android.net.Uri

/** One item to play; [localConfiguration] is null when no URI was set. */
class MediaItem private constructor(
    @JvmField val mediaId: String,
    @JvmField val localConfiguration: LocalConfiguration?,
) {
    /** Where the item is loaded from. */
    class LocalConfiguration internal constructor(
        @JvmField val uri: Uri,
        @JvmField val mimeType: String?,
    )

    class Builder {
        private var mediaId = ""
        private var uri: String? = null
        private var mimeType: String? = null

        fun setMediaId(mediaId: String): Builder = apply { this.mediaId = mediaId }

        fun setUri(uri: String?): Builder = apply { this.uri = uri }

        fun setMimeType(mimeType: String?): Builder = apply { this.mimeType = mimeType }

        fun build(): MediaItem = MediaItem(mediaId, uri?.let { LocalConfiguration(Uri.parse(it), mimeType) })
    }
}
