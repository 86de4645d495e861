/*
 * Hosts the Compose UI and reports foreground and background transitions to the shared playback
 * port.
 */
package tv.lannetia.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import tv.lannetia.player.domain.playback.PlaybackCommand
import tv.lannetia.player.domain.playback.PlaybackPort

class MainActivity : ComponentActivity() {
    private val tvueViewModel: TVUEViewModel by viewModels()
    /**
     * Re-reads the container from the application on each access, so it always reaches the same
     * app-wide playback session.
     */
    private val playbackPort: PlaybackPort
        get() = (application as TVUEApplication).appContainer.playbackPort

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TVUEApp(viewModel = tvueViewModel)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sent after super.onStart, once the activity is visible again.
        playbackPort.dispatch(PlaybackCommand.AppForegrounded)
    }

    override fun onStop() {
        // Sent before super.onStop, so playback hears about backgrounding before the framework
        // finishes stopping the activity.
        playbackPort.dispatch(PlaybackCommand.AppBackgrounded)
        super.onStop()
    }
}
