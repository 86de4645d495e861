/*
 * Gives the app one fixed fixture source to work with, running every suspend query and write on
 * the IO dispatcher. Live-TV reads (groups, guide windows, favourites, last live channel) and
 * user-state writes are all scoped to FIXTURE_SOURCE, and source-typed ids are converted to and
 * from plain stable-key strings here. Importing is delegated to FixturesImporter inside a child
 * coroutine scope. Movie, series and episode queries pass straight to the DAO without any source
 * filter.
 */
package tv.lannetia.player.data

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.SourceCapability
import tv.lannetia.player.domain.source.SourceDescriptor
import tv.lannetia.player.domain.source.SourceId
import tv.lannetia.player.domain.source.SourceRepository
import tv.lannetia.player.domain.source.SourceType
import tv.lannetia.player.domain.source.UserStateRepository

class TVUERepository(
    internal val context: Context,
    internal val database: TVUEDatabase,
    internal val sourceRepository: SourceRepository,
    internal val userStateRepository: UserStateRepository,
) {
    internal val dao = database.dao()

    /**
     * Only the fixture source's channels are counted, so movie or series rows alone leave this
     * false.
     */
    suspend fun hasData(): Boolean = withContext(Dispatchers.IO) { dao.channelCount(FIXTURE_SOURCE.value) > 0 }

    suspend fun importFixtures(progress: (Int, String) -> Unit): Unit =
        withContext(Dispatchers.IO) {
            importFixturesIo(progress)
        }

    // The importer checks this scope for cancellation between its steps.
    private suspend fun importFixturesIo(progress: (Int, String) -> Unit) = coroutineScope {
        FixturesImporter(this@TVUERepository, progress).importAll(this)
    }

    suspend fun ensureFixtureSelected(): Unit = withContext(Dispatchers.IO) {
        // Selects the fixture only when no source is selected yet, so an existing selection is
        // kept.
        if (userStateRepository.selection().selectedSourceId == null) {
            userStateRepository.selectSource(FIXTURE_SOURCE)
        }
    }

    suspend fun groups(): List<ChannelGroupEntity> = withContext(Dispatchers.IO) { dao.groups(FIXTURE_SOURCE.value) }
    suspend fun selectedGroupId(): String? = withContext(Dispatchers.IO) {
        val groupId = userStateRepository.selection().selectedGroupId
        // A stored group that belongs to another source gives null rather than its key.
        groupId?.takeIf { it.sourceId == FIXTURE_SOURCE }?.stableKey
    }

    suspend fun guideAnchorUtc(): Long? = withContext(Dispatchers.IO) { userStateRepository.selection().guideAnchorUtc }

    // Programmes are fetched with a half-hour margin on both sides of the window.
    suspend fun guide(groupId: String, start: Long, hours: Int = 6): List<GuideChannel> =
        withContext(Dispatchers.IO) {
            // With start = 36000 and hours = 6, the window is 34200 to 59400, in seconds because
            // an hour counts as 3600. This runs one programmeWindow query for each channel in the
            // group.
            dao.channels(FIXTURE_SOURCE.value, groupId).map { channel ->
                GuideChannel(channel, dao.programmeWindow(FIXTURE_SOURCE.value, channel.id, start - 1800, start + hours * 3600 + 1800))
            }
        }

    suspend fun selectGroup(groupId: String): Unit = withContext(Dispatchers.IO) {
            // The plain key is wrapped with the fixture source without checking that such a group
            // exists.
            userStateRepository.selectGroup(ChannelGroupId(FIXTURE_SOURCE, groupId))
    }

    suspend fun setGuideAnchor(anchorUtc: Long): Unit = withContext(Dispatchers.IO) {
        userStateRepository.setGuideAnchor(FIXTURE_SOURCE, anchorUtc)
    }

    suspend fun favouriteChannelIds(): Set<String> = withContext(Dispatchers.IO) {
        // Each id is reduced to its stable key, and the LinkedHashSet keeps the order the store
        // returns.
        userStateRepository.favouriteChannelIds(FIXTURE_SOURCE).mapTo(LinkedHashSet()) { it.stableKey }
    }

    suspend fun toggleFavourite(channelId: String): Boolean = withContext(Dispatchers.IO) {
        toggleFavouriteIo(channelId)
    }

    suspend fun recordLiveContext(groupId: String?, channelId: String, guideAnchorUtc: Long): Unit = withContext(Dispatchers.IO) {
        recordLiveContextIo(groupId, channelId, guideAnchorUtc)
    }

    suspend fun lastLiveChannelId(): ChannelId? = withContext(Dispatchers.IO) {
        userStateRepository.lastLiveContext(FIXTURE_SOURCE)?.channelId
    }

    @Throws(IOException::class)
    fun hasFixturePlayback(channel: ChannelEntity): Boolean {
        // A channel from any other source is never treated as fixture playback.
        if (channel.sourceId != FIXTURE_SOURCE.value) return false
        // Parsing rejects a malformed locator before it is compared.
        PlaybackLocatorRef.parse(channel.playbackLocatorRef)
        // The result is true only when the stored string exactly equals the locator built from
        // this channel's id.
        val canonicalLocator = PlaybackLocatorRef.forFixture(channel.id)
        return channel.playbackLocatorRef == canonicalLocator.value
    }

    /**
     * The category and search values, including null, are passed through unchanged, so any
     * filtering is left to the DAO.
     */
    suspend fun movies(after: Int, category: String?, search: String?): List<MovieEntity> =
        withContext(Dispatchers.IO) { dao.moviePage(after, category, search) }

    suspend fun series(after: Int, category: String?, search: String?): List<SeriesEntity> =
        withContext(Dispatchers.IO) { dao.seriesPage(after, category, search) }

    suspend fun movieCategories(): List<String> = withContext(Dispatchers.IO) { dao.movieCategories() }
    suspend fun seriesCategories(): List<String> = withContext(Dispatchers.IO) { dao.seriesCategories() }
    suspend fun episodes(seriesId: Int): List<EpisodeEntity> = withContext(Dispatchers.IO) { dao.episodes(seriesId) }

    internal companion object {
        /**
         * Every source-scoped call in this class uses this one id, parsed once when the companion
         * is initialised.
         */
        val FIXTURE_SOURCE = SourceId.parse(FIXTURE_SOURCE_ID)
        /**
         * This describes the fixture as an M3U plus XMLTV source that offers only live channels
         * and a guide.
         */
        val FIXTURE_DESCRIPTOR = SourceDescriptor(
            id = FIXTURE_SOURCE,
            displayName = "Bundled fictional fixture",
            type = SourceType.M3U_XMLTV,
            capabilities = setOf(SourceCapability.M3U_LIVE, SourceCapability.XMLTV_GUIDE),
        )
        /**
         * Maps each of the five fixture group names to its stable group key.
         */
        val FIXTURE_GROUP_IDS = mapOf(
            "Cinema" to "legacy_1", "Documentaries" to "legacy_2", "Family" to "legacy_3", "Sports Lab" to "legacy_4", "World News" to "legacy_5",
        )
    }
}
