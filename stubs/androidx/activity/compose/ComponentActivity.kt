// Stand-in for androidx.activity.compose.setContent (androidx.activity:activity-compose): there is
// no Android view for Compose Multiplatform desktop, so the composition is hosted offscreen.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionContext

/** Same signature as the real one; [parent] is ignored. The host is kept in [ComponentActivity.composeHost]. */
fun ComponentActivity.setContent(
    parent: CompositionContext? = null,
    content: @Composable () -> Unit,
) {
    composeHost?.close()
    composeHost = OffscreenComposeHost().also { it.setContent(content) }
}
