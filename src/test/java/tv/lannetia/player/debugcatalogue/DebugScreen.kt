package tv.lannetia.player.debugcatalogue

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.activity.viewModels
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import tv.lannetia.player.data.forgetDatabase
import tv.lannetia.standin.keystore.StandInAndroidKeyStore
import tv.lannetia.standin.xtream.XtreamPanelStandIn

/**
 * A document provider as the system picker's would be: the files of [folder] under
 * content://tv.lannetia.test.documents/<file name>, with the file name as display name. The
 * content goes through Robolectric's content resolver registration (a ParcelFileDescriptor
 * cannot be closed on this JVM without opening java.io).
 */
class ProfileDocuments : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
            // Unknown names give an empty cursor, not an error.
            file(uri).takeIf { it.isFile }?.let { addRow(arrayOf(it.name, it.length())) }
        }

    /**
     * A uri without a path segment maps to the folder itself, which fails isFile above.
     */
    private fun file(uri: Uri) = File(folder, uri.lastPathSegment.orEmpty())

    override fun getType(uri: Uri) = "text/plain"
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "tv.lannetia.test.documents"
        /**
         * Shared by every instance. The last install decides which folder is served.
         */
        lateinit var folder: File

        /** Registers the provider over [documents]. */
        fun install(documents: File) {
            folder = documents
            Robolectric.setupContentProvider(ProfileDocuments::class.java, AUTHORITY)
        }

        /** The uri of document [name], its content readable through the content resolver. */
        fun document(name: String): Uri = Uri.parse("content://$AUTHORITY/$name").also { uri ->
            shadowOf(RuntimeEnvironment.getApplication().contentResolver)
                .registerInputStreamSupplier(uri) { File(folder, name).inputStream() }
        }
    }
}

/**
 * DebugCatalogueActivity in Robolectric with the Xtream panel stand-in serving [data] and the
 * profile documents in [documents]; driven through the offscreen Compose host as a remote would.
 */
class DebugScreen(val data: File, private val documents: File) : AutoCloseable {
    /**
     * Port 0 takes a free port. It must be declared before init, which writes that port into the
     * profile.
     */
    var panel: XtreamPanelStandIn = XtreamPanelStandIn.start(data.toPath(), 0)
    lateinit var controller: ActivityController<DebugCatalogueActivity>
    val activity: DebugCatalogueActivity get() = controller.get()
    val viewModel: DebugCatalogueViewModel get() = activity.viewModels<DebugCatalogueViewModel>().value
    val state: DebugCatalogueUiState get() = viewModel.state.value
    private val host get() = checkNotNull(activity.composeHost)

    init {
        // Database first, then keystore and provider, so the activity starts with no source and a
        // vault that can open.
        forgetDatabase()
        StandInAndroidKeyStore.install()
        ProfileDocuments.install(documents)
        writeProfile(PROFILE_FILE)
    }

    /** Writes a development profile pointing at the panel as [name] into the documents folder. */
    fun writeProfile(name: String) = File(documents, name).writeText(
        """
        TVUE_XTREAM_ENABLED=true
        TVUE_XTREAM_BASE_URL=http://127.0.0.1:${panel.port()}
        TVUE_XTREAM_USERNAME=viewer
        TVUE_XTREAM_PASSWORD=s3cret
        TVUE_XTREAM_ALLOW_HTTP=true
        TVUE_XTREAM_PREFER_HTTPS_WHEN_AVAILABLE=false
        TVUE_XTREAM_PROFILE_NAME=Stand-in panel
        """.trimIndent(),
    )

    /** Starts the activity as a launcher would (create, start, resume). */
    fun launch(): DebugScreen {
        // setup() runs create, start, resume and visible.
        controller = Robolectric.buildActivity(DebugCatalogueActivity::class.java).setup()
        // One pass of the loop, so the first composition exists before any node lookup.
        return waitFor { true }
    }

    /** Presses "Select profile" and answers the picker with document [name], as a device delivers it. */
    fun pick(name: String = PROFILE_FILE): DebugScreen {
        click("Select profile")
        // Pops the request the button made. Null means the click did not hit the button, hence its
        // bounds in the message.
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "no picker started: ${node("Select profile").boundsInRoot} ${texts()}" }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(ProfileDocuments.document(name)))
        return this
    }

    /** Picks the good profile and waits for Ready with the first live channels. */
    fun connect(): DebugScreen = pick().waitFor("Ready") {
        // loadingDetail must be false too, or the first channel page may still be empty.
        state.sourceState == DebugSourceState.Ready && state.liveChannels.isNotEmpty() && !state.loadingDetail
    }

    /**
     * Lets the main looper's clock run with real time (each step as long as the last one took, so
     * delays on the main thread keep pace with the work on other threads however slow the machine),
     * rendering frames, until [done] holds; then one more frame, so the screen shows the state that
     * [done] saw. The generous deadline only ends a wait that would never finish.
     */
    fun waitFor(what: String = "condition", timeoutMs: Long = 60_000, done: () -> Boolean): DebugScreen {
        // The deadline is real time; the looper clock is advanced separately below.
        val deadline = System.currentTimeMillis() + timeoutMs
        var last = System.currentTimeMillis()
        while (true) {
            val now = System.currentTimeMillis()
            // At least 1 ms per step, so delayed main-thread tasks always move forward even when
            // no real time passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(now - last, 1)))
            last = now
            val finished = done()
            // Runs the tasks that the finishing step queued, so the frame below reflects what
            // done() saw.
            if (finished) shadowOf(Looper.getMainLooper()).idle()
            // Null before the activity sets its content, so no frame is rendered yet.
            activity.composeHost?.render()
            if (finished) return this
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what; screen: ${texts()}")
            // Lets other threads, such as the panel and loaders, make progress between steps.
            Thread.sleep(20)
        }
    }

    fun nodes(): List<SemanticsNode> = host.nodes()

    fun texts(): List<String> = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /**
     * Substring match: "Ready" also matches any longer text that contains it.
     */
    fun shows(text: String) = texts().any { text in it }

    /** The node whose text or test tag is [label]. */
    fun node(label: String): SemanticsNode = nodeOrNull(label) ?: throw AssertionError("no node '$label' on screen: ${texts()}")

    /**
     * The first node whose tag, or one of whose texts, equals label exactly.
     */
    private fun nodeOrNull(label: String): SemanticsNode? = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.TestTag) == label ||
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
    }

    fun click(label: String): DebugScreen {
        // Nodes can appear a few frames late, so the click waits for one before taking its centre.
        waitFor("node '$label'") { nodeOrNull(label) != null }
        host.click(node(label).boundsInRoot.center)
        return waitFor { true }
    }

    /** Moves focus onto [label], as the D-pad would. */
    fun focus(label: String): DebugScreen {
        waitFor("node '$label'") { nodeOrNull(label) != null }
        // A text node is often not focusable itself; its parent row is. A parentless node without
        // RequestFocus throws here.
        val node = node(label).let { it.takeIf { SemanticsActions.RequestFocus in it.config } ?: it.parent!! }
        node.config[SemanticsActions.RequestFocus].action!!.invoke()
        return waitFor { true }
    }

    /** Scrolls the lazy list tagged [list] to its item with [key], as moving focus down would. */
    fun scrollTo(list: String, key: Any): DebugScreen {
        val node = node(list)
        // IndexForKey turns the item key into the index ScrollToIndex needs. An unknown key fails
        // inside the call.
        node.config[SemanticsActions.ScrollToIndex].action!!.invoke(node.config[SemanticsProperties.IndexForKey](key))
        return waitFor { true }
    }

    fun png(file: File): File {
        file.parentFile.mkdirs()
        return file.apply { writeBytes(host.render().encodeToData(EncodedImageFormat.PNG)!!.bytes) }
    }

    /** Stops the panel and closes the app's database, so the next test starts empty. */
    override fun close() {
        panel.close()
        forgetDatabase()
    }

    companion object {
        const val PROFILE_FILE = "xtream-test-account.properties"

        /** Copies the panel data of src/test/resources/xtream-panel into [folder]. */
        fun panelData(folder: File): File = folder.also {
            // getResource is turned into a File, so the resources must be a directory on disk, not
            // inside a jar.
            File(DebugScreen::class.java.getResource("/xtream-panel")!!.toURI()).copyRecursively(it, overwrite = true)
        }
    }
}
