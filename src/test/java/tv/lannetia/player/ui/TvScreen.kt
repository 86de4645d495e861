package tv.lannetia.player.ui

import android.os.Looper
import androidx.activity.viewModels
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.lannetia.player.MainActivity
import tv.lannetia.player.TVUEViewModel
import tv.lannetia.player.data.TVUEDatabase
import tv.lannetia.player.data.forgetDatabase
import tv.lannetia.standin.keystore.StandInAndroidKeyStore

/** MainActivity launched in Robolectric, driven through its offscreen Compose host as a remote would. */
class TvScreen private constructor(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()
    /**
     * viewModels reads from the activity's own ViewModelStore, so this is the instance the screen
     * renders.
     */
    val viewModel: TVUEViewModel get() = activity.viewModels<TVUEViewModel>().value
    private val host get() = checkNotNull(activity.composeHost)

    /** Lets the main looper's clock run with real time, rendering frames, until [done] holds. */
    fun waitFor(what: String = "condition", timeoutMs: Long = 15_000, done: () -> Boolean): TvScreen {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Advances the looper's clock 20 ms per round, running posted work; otherwise the main
            // looper does not move in the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Renders every round so the semantics reflect the latest state. It is skipped while
            // there is no host.
            activity.composeHost?.render()
            if (done()) return this
            // The failure lists the on-screen texts to show what appeared instead.
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; screen: ${texts()}")
            // Real sleeping lets work on other threads progress between rounds.
            Thread.sleep(20)
        }
    }

    fun nodes(): List<SemanticsNode> = host.nodes()

    fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The node whose text or test tag is [label]. */
    fun node(label: String): SemanticsNode = nodeOrNull(label) ?: throw AssertionError("no node '$label' on screen: ${texts()}")

    /**
     * A node matches on its test tag or on an exact text. The first match in node order wins.
     */
    private fun nodeOrNull(label: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.TestTag) == label ||
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
    }

    /**
     * Matches substrings, unlike node(), which needs an exact text or tag.
     */
    fun shows(label: String) = texts().any { label in it }

    fun click(label: String): TvScreen {
        // Waits for the node to exist before reading its bounds.
        waitFor("node '$label'") { nodeOrNull(label) != null }
        host.click(node(label).boundsInRoot.center)
        // waitFor { true } runs exactly one round, so the click's effects are processed before
        // returning.
        return waitFor { true }
    }

    /** Presses and releases [key] as a remote's button. */
    @OptIn(InternalComposeUiApi::class)
    fun press(key: Key): TvScreen {
        host.sendKeyEvent(KeyEvent(key, KeyEventType.KeyDown))
        // Sends key down then key up, one complete press.
        host.sendKeyEvent(KeyEvent(key, KeyEventType.KeyUp))
        return waitFor { true }
    }

    fun png(file: File): File {
        // Creates any missing parent folders, and returns the same file.
        file.parentFile.mkdirs()
        return file.apply { writeBytes(host.render().encodeToData(EncodedImageFormat.PNG)!!.bytes) }
    }

    /** Waits for the Live workspace (groups and guide rows) after the import or restore. */
    fun awaitLive(): TvScreen = waitFor("Live workspace") {
        // Holds both after a first-launch import and after a restore.
        viewModel.state.value.let { !it.importing && it.groups.isNotEmpty() && it.guide.isNotEmpty() }
    }

    companion object {
        /**
         * Launches MainActivity as the launcher would (create, start, resume), keystore stand-in
         * first. A [freshDevice] forgets the database that an earlier test in this sandbox left in
         * TVUEDatabase's process-wide instance.
         */
        fun launch(freshDevice: Boolean = true): TvScreen {
            StandInAndroidKeyStore.install()
            if (freshDevice) forgetDatabase()
            // setup() takes the activity through create, start and resume.
            return TvScreen(Robolectric.buildActivity(MainActivity::class.java).setup())
        }
    }
}
