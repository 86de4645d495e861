/*
 * Tests PlaybackSessionController over Media3PlaybackEngine, whose locators are resolved from the
 * database and the credential vault. setUp imports the fixtures and builds live requests from
 * their guide rows. It also registers a playlist source with two vault-stored locators: an
 * enveloped one served by a loopback HttpServer and a plain one on a closed loopback port.
 * Commands are dispatched on the main dispatcher, and await advances the main looper and its clock
 * until the controller's state matches, so retry back-off passes without real waiting. tearDown
 * releases the controller, stops the server and forgets the database.
 */
package tv.lannetia.player.playback

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.lannetia.player.data.RoomSourceRepository
import tv.lannetia.player.data.RoomUserStateRepository
import tv.lannetia.player.data.TVUEDatabase
import tv.lannetia.player.data.forgetDatabase
import tv.lannetia.player.data.TVUERepository
import tv.lannetia.player.domain.playback.LivePlaybackQueue
import tv.lannetia.player.domain.playback.LivePlaybackRequest
import tv.lannetia.player.domain.playback.PlaybackCommand
import tv.lannetia.player.domain.playback.PlaybackFailureReason
import tv.lannetia.player.domain.playback.PlaybackPhase
import tv.lannetia.player.domain.playback.PlaybackState
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.domain.source.StagedChannelGroup
import tv.lannetia.player.security.AndroidKeystoreCredentialVault
import tv.lannetia.player.security.SecretValue
import tv.lannetia.standin.keystore.StandInAndroidKeyStore

/** The session controller over the media3 stand-in, the database with the imported fixture and the vault. */
@RunWith(RobolectricTestRunner::class)
class PlaybackSessionTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * forgetDatabase runs through also before open, so every test instance opens an empty
     * database.
     */
    private val database = TVUEDatabase.open(app.also { forgetDatabase() })
    /**
     * Bound to loopback on port 0, a free port, with the default backlog.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private lateinit var controller: PlaybackSessionController
    private lateinit var fixture: List<LivePlaybackRequest>
    private lateinit var served: LivePlaybackRequest
    private lateinit var unreachable: LivePlaybackRequest
    /**
     * A port known to have no listener, kept so the retry test can later bind a server to it.
     */
    private var closedPort = 0

    @Before
    fun setUp() = runBlocking {
        StandInAndroidKeyStore.install()
        // Length -1 sends the 200 response with no body.
        server.createContext("/live.ts") { it.sendResponseHeaders(200, -1); it.close() }
        server.start()
        val vault = AndroidKeystoreCredentialVault(app)
        val sources = RoomSourceRepository(database)
        val tvue = TVUERepository(app, database, sources, RoomUserStateRepository(database))
        tvue.importFixtures { _, _ -> }
        val now = System.currentTimeMillis() / 1000
        // Built as TVUEViewModel.play builds its requests from guide rows.
        fixture = tvue.groups().flatMap { tvue.guide(it.id, now) }.map {
            val sourceId = SourceId.parse(it.channel.sourceId)
            LivePlaybackRequest(ChannelId(sourceId, it.channel.id), SourceGeneration(sourceId, it.channel.generation), PlaybackLocatorRef.parse(it.channel.playbackLocatorRef), containerHint = it.channel.containerExtension)
        }

        // A playlist source whose locators are in the vault: one in the M3U adapter's envelope, served
        // on loopback, one plain on a closed loopback port.
        val id = SourceId.create()
        sources.register(SourceDescriptor(id, "Loopback playlist", SourceType.M3U_XMLTV, setOf(SourceCapability.M3U_LIVE)))
        val generation = sources.beginStaging(id)
        // The socket is opened only to learn a free port and closed at once, so connections to it
        // are refused.
        closedPort = ServerSocket(0).use { it.localPort }
        // The first locator is stored in the envelope form and the second as raw url bytes; each
        // SecretValue is closed after storing.
        val refs = listOf(envelope("http://127.0.0.1:${server.address.port}/live.ts"), "http://127.0.0.1:$closedPort/live.ts".toByteArray())
            .map { SecretValue.copyOf(it).use { locator -> vault.storePlayback(generation, locator) } }
        val group = ChannelGroupId(id, "g")
        val channels = refs.mapIndexed { index, ref -> StagedChannel(ChannelId(id, "c$index"), "Channel $index", group, ref) }
        // The order matters: the batch is staged, the generation marked ready, then activated.
        sources.stage(SourceCatalogueBatch(generation, listOf(StagedChannelGroup(group, "Group", 0)), channels))
        sources.markStagingReady(generation)
        sources.activate(generation)
        // The requests carry the staging generation and the vault refs, so they resolve through
        // the same rows.
        served = LivePlaybackRequest(channels[0].id, generation, refs[0])
        unreachable = LivePlaybackRequest(channels[1].id, generation, refs[1])

        // Main.immediate runs the controller on the main looper, the one await drives.
        controller = PlaybackSessionController(Media3PlaybackEngine(app, RoomPlaybackLocatorResolver(database, vault)), CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate))
    }

    @After
    fun tearDown() {
        // Releasing the engine first keeps a running session from outliving the test.
        controller.dispatch(PlaybackCommand.Release)
        server.stop(0)
        forgetDatabase()
    }

    @Test
    fun fixtureChannelPlaysAndNextPreviousWrap() {
        // Opening the last channel and pressing Next wraps to the first; Previous wraps back to
        // the last.
        val queue = LivePlaybackQueue(fixture)
        controller.dispatch(PlaybackCommand.OpenLive(fixture.last(), queue))
        assertEquals(fixture.last().channelId, await(PlaybackPhase.Playing).channelId)
        controller.dispatch(PlaybackCommand.NextLive)
        await { it.phase == PlaybackPhase.Playing && it.channelId == fixture.first().channelId }
        controller.dispatch(PlaybackCommand.PreviousLive)
        await { it.phase == PlaybackPhase.Playing && it.channelId == fixture.last().channelId }
    }

    @Test
    fun pauseResumeStopRetry() {
        controller.dispatch(PlaybackCommand.OpenLive(fixture.first()))
        await(PlaybackPhase.Playing)
        controller.dispatch(PlaybackCommand.Pause)
        await(PlaybackPhase.Paused)
        controller.dispatch(PlaybackCommand.Resume)
        await(PlaybackPhase.Playing)
        controller.dispatch(PlaybackCommand.Stop)
        await(PlaybackPhase.Stopped)
        // Retry after Stop plays the same channel again.
        controller.dispatch(PlaybackCommand.Retry)
        await(PlaybackPhase.Playing)
    }

    @Test
    fun backgroundPausesAndForegroundResumes() {
        controller.dispatch(PlaybackCommand.OpenLive(fixture.first()))
        await(PlaybackPhase.Playing)
        controller.dispatch(PlaybackCommand.AppBackgrounded)
        await(PlaybackPhase.Paused)
        controller.dispatch(PlaybackCommand.AppForegrounded)
        await(PlaybackPhase.Playing)
    }

    @Test
    fun retryPendingWhenBackgroundedPlaysOnForeground() {
        controller.dispatch(PlaybackCommand.OpenLive(unreachable))
        // The first of three attempts is pending.
        await(PlaybackPhase.Retrying(1, 3))
        controller.dispatch(PlaybackCommand.AppBackgrounded)
        // The locator's port starts answering, so the pending retry prepares it in the background.
        val late = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), closedPort), 0)
        late.createContext("/live.ts") { it.sendResponseHeaders(200, -1); it.close() }
        late.start()
        try {
            // The retry succeeds while the app is backgrounded, so the session ends Paused instead
            // of Playing.
            await(PlaybackPhase.Paused)
            controller.dispatch(PlaybackCommand.AppForegrounded)
            await(PlaybackPhase.Playing)
        } finally {
            late.stop(0)
        }
    }

    @Test
    fun envelopeLocatorFromTheVaultPlays() {
        controller.dispatch(PlaybackCommand.OpenLive(served))
        await(PlaybackPhase.Playing)
    }

    @Test
    fun unreachableLocatorIsRetriedThenFailsWithNetworkReason() {
        controller.dispatch(PlaybackCommand.OpenLive(unreachable))
        (1..3).forEach { await(PlaybackPhase.Retrying(it, 3)) }
        val failed = await { it.phase is PlaybackPhase.Failed }.phase as PlaybackPhase.Failed
        assertEquals(PlaybackFailureReason.NETWORK, failed.failure.reason)
    }

    @Test
    fun channelWithoutLocatorRowIsUnavailable() {
        // A freshly created ref has no stored locator, so resolution fails with
        // LOCATOR_UNAVAILABLE.
        controller.dispatch(PlaybackCommand.OpenLive(fixture.first().copy(locatorRef = PlaybackLocatorRef.create())))
        val failed = await { it.phase is PlaybackPhase.Failed }.phase as PlaybackPhase.Failed
        assertEquals(PlaybackFailureReason.LOCATOR_UNAVAILABLE, failed.failure.reason)
    }

    private fun await(phase: PlaybackPhase) = await { it.phase == phase }

    /** Runs the main looper (its clock too, so retry back-off passes) until the state matches. */
    private fun await(matches: (PlaybackState) -> Boolean): PlaybackState {
        // At most 400 rounds of 50 ms looper time, so 20 s of looper clock with at least 2 s of
        // real sleep; the state is checked after each round.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            controller.state.value.let { if (matches(it)) return it }
            Thread.sleep(5)
        }
        fail("State stayed ${controller.state.value}")
        // fail always throws. This line only gives the function an ending of type Nothing, so it
        // needs no return value.
        error("unreachable")
    }

    /** The M3U adapter's stored form: version 1, the length-prefixed locator, no headers. */
    private fun envelope(locator: String): ByteArray =
        ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { it.writeByte(1); it.writeInt(locator.length); it.writeBytes(locator); it.writeInt(0) }
        }.toByteArray()
}
