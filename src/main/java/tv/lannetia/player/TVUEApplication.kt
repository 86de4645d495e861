/*
 * Holds one app container per process, built lazily under synchronization so concurrent first
 * accesses share it; termination tells playback to release.
 */
package tv.lannetia.player

import android.app.Application
import tv.lannetia.player.domain.playback.PlaybackCommand

class TVUEApplication : Application() {
    val appContainer: AppContainer by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DefaultAppContainer(this)
    }

    override fun onTerminate() {
        // Reading appContainer here builds it if nothing had touched it yet.
        appContainer.playbackPort.dispatch(PlaybackCommand.Release)
        super.onTerminate()
    }
}
