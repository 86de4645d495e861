// Stand-in for androidx.media3.session.MediaSession (media3 is not served): no system media session
// exists here, so it only holds its player until released.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

/** Exposes [player] to media controllers. */
class MediaSession private constructor(
    private val id: String,
    private val player: Player,
) {
    /** Nothing is registered with the system, so there is nothing to unregister. */
    fun release() = Unit

    class Builder(
        context: Context,
        private val player: Player,
    ) {
        private var id = ""

        fun setId(id: String): Builder = apply { this.id = id }

        /**
         * Duplicate ids pass here; media3 refuses them.
         */
        fun build(): MediaSession = MediaSession(id, player)
    }
}
