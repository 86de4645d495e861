// Stand-in for the window that androidx.activity.compose.setContent draws into: a Skia raster
// CanvasLayersComposeScene (Compose Multiplatform desktop) rendered to images, with pointer and key
// input and the semantics tree; TV-like keyboard input mode.
@file:OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)

package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.PlatformContext
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.scene.CanvasLayersComposeScene
import androidx.compose.ui.scene.ComposeSceneContext
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsOwner
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface

/** Skia raster ComposeScene (Compose Multiplatform desktop) standing in for a window; TV = keyboard input mode. */
class OffscreenComposeHost(val width: Int = 1920, val height: Int = 1080, density: Float = 1f) {
    val semanticsOwners = mutableSetOf<SemanticsOwner>()
    private val platform = object : PlatformContext by PlatformContext.Empty {
        override val windowInfo = object : WindowInfo {
            override val isWindowFocused = true
            override val containerSize = IntSize(width, height)
        }
        override val inputModeManager = object : InputModeManager {
            override val inputMode = InputMode.Keyboard
            // Touch mode is refused, so the scene stays in keyboard mode even after click(); an
            // Android window would switch on touch.
            override fun requestInputMode(inputMode: InputMode) = inputMode == InputMode.Keyboard
        }
        override val semanticsOwnerListener = object : PlatformContext.SemanticsOwnerListener {
            override fun onSemanticsOwnerAppended(semanticsOwner: SemanticsOwner) { semanticsOwners += semanticsOwner }
            override fun onSemanticsOwnerRemoved(semanticsOwner: SemanticsOwner) { semanticsOwners -= semanticsOwner }
            override fun onSemanticsChange(semanticsOwner: SemanticsOwner) {}
            override fun onLayoutChange(semanticsOwner: SemanticsOwner, semanticsNodeId: Int) {}
        }
    }
    val scene = CanvasLayersComposeScene(
        density = Density(density), layoutDirection = LayoutDirection.Ltr, size = IntSize(width, height),
        coroutineContext = Dispatchers.Main, // Robolectric main looper, as on a device
        composeSceneContext = object : ComposeSceneContext { override val platformContext get() = platform },
    )

    /** Moves focus as a window does for the D-pad; set from the composition. */
    private var focusManager: FocusManager? = null

    fun setContent(content: @Composable () -> Unit) = scene.setContent {
        focusManager = LocalFocusManager.current
        content()
    }

    fun render(nanoTime: Long = System.nanoTime()): Image {
        val surface = Surface.makeRasterN32Premul(width, height)
        scene.render(surface.canvas.asComposeCanvas(), nanoTime)
        return surface.makeImageSnapshot()
    }

    fun nodes(): List<SemanticsNode> = semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    fun click(at: Offset) {
        scene.sendPointerEvent(PointerEventType.Press, at)
        scene.sendPointerEvent(PointerEventType.Release, at)
    }

    /** Sends a key; D-pad keys the content leaves unused move focus, as on an Android TV window. */
    fun sendKeyEvent(event: KeyEvent): Boolean {
        if (scene.sendKeyEvent(event)) return true
        val direction = when (event.key) {
            Key.DirectionUp -> FocusDirection.Up
            Key.DirectionDown -> FocusDirection.Down
            Key.DirectionLeft -> FocusDirection.Left
            Key.DirectionRight -> FocusDirection.Right
            else -> return false
        }
        return event.type == KeyEventType.KeyDown && focusManager?.moveFocus(direction) == true
    }

    fun close() = scene.close()
}
