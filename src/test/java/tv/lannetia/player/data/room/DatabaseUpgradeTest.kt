/*
 * Writes a version 1 database file by hand with raw SQLite, then opens it through TVUEDatabase so
 * that the upgrade must carry the legacy groups, channels and programmes into the fixture source.
 * A second test checks that a Room transaction leaves no row behind when its block throws. setUp
 * and tearDown forget the process-wide instance, so TVUEDatabase.open reads this test's file
 * instead of returning a database cached by an earlier test.
 */
package tv.lannetia.player.data.room

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.withTransaction
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import tv.lannetia.player.data.ApplicationUserStateEntity
import tv.lannetia.player.data.FIXTURE_SOURCE_ID
import tv.lannetia.player.data.TVUEDatabase
import tv.lannetia.player.data.forgetDatabase

@RunWith(RobolectricTestRunner::class)
// A plain Application: these tests open the database themselves, without the app's container.
@Config(application = Application::class)
class DatabaseUpgradeTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = forgetDatabase()

    @After
    fun tearDown() = forgetDatabase()

    @Test
    fun versionOneFileIsUpgradedKeepingChannelsAndProgrammes() = runBlocking {
        // The same file name that TVUEDatabase.open uses. Its directory is created first, because
        // openOrCreateDatabase does not create missing directories.
        val file = app.getDatabasePath("tvue-tv.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            // Version 1: the legacy live tables, and the movie/series tables that later versions keep as they are.
            listOf(
                "CREATE TABLE channel_groups (id INTEGER NOT NULL PRIMARY KEY, name TEXT NOT NULL)",
                "CREATE TABLE channels (id TEXT NOT NULL PRIMARY KEY, name TEXT NOT NULL, groupId INTEGER NOT NULL, streamUri TEXT NOT NULL, artworkUri TEXT)",
                "CREATE INDEX index_channels_groupId ON channels (groupId)",
                "CREATE TABLE programmes (id INTEGER NOT NULL PRIMARY KEY, channelId TEXT NOT NULL, startUtc INTEGER NOT NULL, endUtc INTEGER NOT NULL, title TEXT NOT NULL, description TEXT NOT NULL)",
                "CREATE INDEX index_programmes_channelId_startUtc_endUtc ON programmes (channelId, startUtc, endUtc)",
                "CREATE TABLE `movies` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `artworkUri` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "CREATE INDEX `index_movies_category_id` ON `movies` (`category`, `id`)",
                "CREATE VIRTUAL TABLE `movies_fts` USING FTS4(`title` TEXT NOT NULL, `synopsis` TEXT NOT NULL, content=`movies`)",
                "CREATE TABLE `series` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `artworkUri` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "CREATE INDEX `index_series_category_id` ON `series` (`category`, `id`)",
                "CREATE VIRTUAL TABLE `series_fts` USING FTS4(`title` TEXT NOT NULL, `synopsis` TEXT NOT NULL, content=`series`)",
                "CREATE TABLE `episodes` (`id` INTEGER NOT NULL, `seriesId` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "CREATE INDEX `index_episodes_seriesId_seasonNumber_episodeNumber` ON `episodes` (`seriesId`, `seasonNumber`, `episodeNumber`)",
                "INSERT INTO channel_groups VALUES (5, 'World News')",
                "INSERT INTO channels VALUES ('news1', 'Harbour News', 5, 'fixture://media/test-tone.wav', NULL)",
                "INSERT INTO channels VALUES ('news2', 'Valley News', 5, 'fixture://media/test-tone.wav', NULL)",
                "INSERT INTO programmes VALUES (1, 'news1', 3600, 7200, 'Morning Bulletin', 'Fictional news.')",
                "INSERT INTO programmes VALUES (2, 'news2', 3600, 7200, 'Valley Weather', '')",
            ).forEach(db::execSQL)
            // Setting user_version to 1 makes the file look like a version 1 database, so the open
            // below upgrades it instead of creating a new schema.
            db.version = 1
        }

        // This open runs the upgrade. Every check after it reads the upgraded tables through the
        // DAO.
        val dao = TVUEDatabase.open(app).dao()
        assertEquals(2, dao.channelCount(FIXTURE_SOURCE_ID))
        // The legacy integer group id 5 comes back as the string id legacy_5, still named World
        // News.
        assertEquals(listOf("legacy_5" to "World News"), dao.groups(FIXTURE_SOURCE_ID).map { it.id to it.name })
        val channels = dao.channels(FIXTURE_SOURCE_ID, "legacy_5")
        assertEquals(listOf("Harbour News", "Valley News"), channels.map { it.name })
        // The window 0 to 10 800 seconds covers news1's programme at 3 600–7 200. Only news1 is
        // asked for, so news2's Valley Weather must not appear.
        assertEquals(listOf("Morning Bulletin"), dao.programmeWindow(FIXTURE_SOURCE_ID, "news1", 0, 10_800).map { it.title })
        assertEquals(
            "FIXTURE_TEST_TONE",
            dao.activeLiveLocatorKind(FIXTURE_SOURCE_ID, 1, "news2", channels[1].playbackLocatorRef),
        )
    }

    @Test
    fun transactionRollsBackWhenItsBlockThrows() = runBlocking {
        val database = TVUEDatabase.open(app)
        val state = database.userStateDao()
        val failure = runCatching {
            // The insert runs inside the transaction, and the error thrown right after it must
            // roll the insert back.
            database.withTransaction {
                state.ensureApplicationState(ApplicationUserStateEntity(selectedSourceId = null))
                error("import failed")
            }
        }
        assertTrue(failure.isFailure)
        // The failure surfaced to runCatching, and no application state row exists afterwards, so
        // the rollback undid the insert.
        assertNull(state.applicationState())
    }
}
