/*
 * Runs the data layer under Robolectric against a real database file. The tests import the fixture
 * library through TVUERepository and then check browsing, favourites, live context that survives a
 * reopen, the stage-activate-replace-delete cycle of a source generation, and that a failed import
 * leaves nothing behind. Every repository is built over the current database field. The field is
 * opened only after forgetDatabase has cleared the process-wide instance, and tearDown clears it
 * again, so no test sees rows or an open handle left by another.
 */
package tv.lannetia.player.data

import android.app.Application
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceGeneration
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.domain.source.StagedChannelGroup

@RunWith(RobolectricTestRunner::class)
// A plain Application: these tests open the database themselves, without the app's container.
@Config(application = Application::class)
class DataLayerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The also block runs forgetDatabase before open, so any instance left by an earlier test or
     * class is closed and dropped first. The field is a var so that a test can reopen the database
     * and have tvue() pick up the new instance.
     */
    private var database = TVUEDatabase.open(app.also { forgetDatabase() })
    /**
     * Bound to the database opened at construction. The test that reopens the database builds its
     * repositories afterwards through tvue() rather than using this one.
     */
    private val sources = RoomSourceRepository(database)

    /** Built as DefaultAppContainer builds it, optionally over another source repository. */
    private fun tvue(sourceRepository: SourceRepository = RoomSourceRepository(database)) =
        TVUERepository(app, database, sourceRepository, RoomUserStateRepository(database))

    /** Closes the database and forgets the process-wide instance, as a process restart would. */
    private fun closeDatabase() = forgetDatabase()

    @After
    fun tearDown() = closeDatabase()

    @Test
    fun importedLibraryIsBrowsable() = runBlocking {
        val repository = tvue()
        // The progress callback's two arguments are ignored. A failed import throws out of this
        // call and stops the test.
        repository.importFixtures { _, _ -> }
        assertTrue(repository.hasData())
        // The fixture's five groups are expected in exactly this order, not merely as a set.
        assertEquals(listOf("Cinema", "Documentaries", "Family", "Sports Lab", "World News"), repository.groups().map { it.name })

        // Start of today in UTC as epoch seconds. The guide is asked for at midnight plus three
        // hours, so each programme start can be turned into hours after midnight: a start at
        // midnight + 14 400 gives 4.
        val midnight = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        val guide = repository.guide("legacy_5", midnight + 3 * 3600)
        assertEquals(listOf("news1", "news2"), guide.map { it.channel.id })
        // Two-hour slots overlapping 02:30–09:30 start at 02:00, 04:00, 06:00 and 08:00.
        guide.forEach { lane -> assertEquals(listOf(2L, 4, 6, 8), lane.programmes.map { (it.startUtc - midnight) / 3600 }) }

        // Category filter. It is compared as a set, so the order the query returns does not
        // matter. The search argument is null, so it plays no part.
        assertEquals(setOf("Comet Street", "The Borrowed Bicycle", "A Kettle for Two"), repository.movies(0, "Comedy", null).map { it.title }.toSet())
        // Text search only: the lowercase query "salt" must find the title containing "Salt".
        assertEquals(listOf("Over the Salt Flats"), repository.movies(0, null, "salt").map { it.title })
        assertEquals(setOf("Mapmakers", "Sky Gardeners"), repository.series(0, "Documentary", null).map { it.title }.toSet())
        // single fails unless the search matches exactly one series, so the episode check below
        // runs on a known id.
        val gardeners = repository.series(0, null, "gardeners").single()
        assertEquals((1..6).toList(), repository.episodes(gardeners.id).map { it.episodeNumber })
    }

    @Test
    fun favouriteTogglesOnAndOff() = runBlocking {
        val repository = tvue()
        repository.importFixtures { _, _ -> }
        // toggleFavourite returns the state after the toggle: true when the channel was added,
        // false when it was removed.
        assertTrue(repository.toggleFavourite("news1"))
        assertEquals(setOf("news1"), repository.favouriteChannelIds())
        assertFalse(repository.toggleFavourite("news1"))
        assertEquals(emptySet<String>(), repository.favouriteChannelIds())
    }

    @Test
    fun liveContextIsReadBackAfterReopening() = runBlocking {
        // Imports, then records group legacy_4, channel sports2 and time 1 000 as the last live
        // context.
        tvue().apply { importFixtures { _, _ -> } }.recordLiveContext("legacy_4", "sports2", 1_000)
        // Closing and reopening stands in for a process restart, so the context must come from
        // disk. The field is reassigned so that tvue() below reads the reopened instance.
        closeDatabase()
        database = TVUEDatabase.open(app)
        val fixture = SourceId.parse("src_fixture_phase0b")
        // The plain string ids come back scoped to the fixture source, as ChannelId and
        // ChannelGroupId values.
        assertEquals(ChannelId(fixture, "sports2"), tvue().lastLiveChannelId())
        assertEquals(ChannelGroupId(fixture, "legacy_4"), RoomUserStateRepository(database).lastLiveContext(fixture)?.groupId)
    }

    @Test
    fun sourceGenerationIsStagedActivatedReplacedAndDeleted() = runBlocking {
        val id = SourceId.create()
        sources.register(SourceDescriptor(id, "Test playlist", SourceType.M3U_XMLTV, setOf(SourceCapability.M3U_LIVE)))
        // Builds one generation with one group and one channel named channelName, then marks it
        // ready. It returns the generation that the later steps activate.
        suspend fun publish(channelName: String): SourceGeneration {
            val generation = sources.beginStaging(id)
            val group = ChannelGroupId(id, "g1")
            sources.stage(
                SourceCatalogueBatch(
                    generation,
                    groups = listOf(StagedChannelGroup(group, "Group", 0)),
                    channels = listOf(StagedChannel(ChannelId(id, "c1"), channelName, group, PlaybackLocatorRef.create())),
                ),
            )
            sources.markStagingReady(generation)
            return generation
        }
        val first = publish("First")
        // A generation marked ready but not yet activated is reported as Ready, not Active.
        assertEquals(RefreshState.Ready(first), sources.refreshState(id))
        // The first activation has nothing to replace, so replaced is null.
        assertNull(sources.activate(first).replaced)
        val second = publish("Second")
        // The staged generation stands beside the active one until it is activated.
        assertEquals(listOf("First"), database.dao().channels(id.value, "all").map { it.name })
        // Activating the second generation returns the first as replaced. The checks below show
        // that both the first generation's row and its staged channels are then gone.
        assertEquals(first, sources.activate(second).replaced)
        assertEquals(RefreshState.Active(second), sources.refreshState(id))
        assertNull(database.sourceDao().generation(id.value, first.value))
        assertEquals(0, database.sourceDao().stagedChannelCount(id.value, first.value))

        // prepareDelete hands back the active generation and hides the descriptor at once, but the
        // id stays pending until completeDelete removes the source row.
        assertEquals(second, sources.prepareDelete(id)?.activeGeneration)
        assertNull(sources.descriptor(id))
        assertEquals(listOf(id), sources.pendingDeletionSourceIds())
        sources.completeDelete(id)
        assertEquals(emptyList<SourceId>(), sources.pendingDeletionSourceIds())
        assertNull(database.sourceDao().source(id.value))
    }

    @Test
    fun importFailingPartWayLeavesNoHalfLibrary() = runBlocking {
        // Delegates everything to the real repository except markStagingReady, which throws. The
        // import therefore fails after staging but before the generation becomes ready.
        val failing = object : SourceRepository by RoomSourceRepository(database) {
            override suspend fun markStagingReady(generation: SourceGeneration) = error("disk full")
        }
        val repository = tvue(failing)
        // The failure reaches the caller with its message unchanged.
        assertEquals("disk full", runCatching { repository.importFixtures { _, _ -> } }.exceptionOrNull()?.message)
        val fixture = SourceId.parse("src_fixture_phase0b")
        // After the failure the library is empty, the fixture source is back to Idle, and
        // generation 1 holds no staged channels, so nothing staged before the throw remains.
        assertFalse(repository.hasData())
        assertEquals(emptyList<ChannelGroupEntity>(), repository.groups())
        assertEquals(RefreshState.Idle, sources.refreshState(fixture))
        assertEquals(0, database.sourceDao().stagedChannelCount(fixture.value, 1))
    }
}
