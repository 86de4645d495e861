/*
 * Hosts the debug catalogue screen around its view model. It passes a URI chosen in a document
 * picker to the view model to connect a profile, and reports foreground and background transitions
 * to the application's playback port.
 */
package tv.lannetia.player.debugcatalogue

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import tv.lannetia.player.TVUEApplication
import tv.lannetia.player.domain.playback.PlaybackCommand

class DebugCatalogueActivity : ComponentActivity() {
    private val viewModel: DebugCatalogueViewModel by viewModels()
    /**
     * Registered when the activity is constructed, because registration must happen before the
     * activity starts; a cancelled pick returns null and changes nothing.
     */
    private val profilePicker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            viewModel.connectSelectedProfile(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DebugCatalogueApp(
                viewModel = viewModel,
                onPickProfile = { profilePicker.launch(arrayOf("text/plain", "application/octet-stream")) },
            )
        }
    }

    override fun onStart() {
        super.onStart()
        (application as TVUEApplication).appContainer.playbackPort
            .dispatch(PlaybackCommand.AppForegrounded)
    }

    override fun onStop() {
        (application as TVUEApplication).appContainer.playbackPort
            .dispatch(PlaybackCommand.AppBackgrounded)
        super.onStop()
    }
}
