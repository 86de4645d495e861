/*
 * Loads bundled demo assets (an M3U playlist, an XMLTV guide and a JSON catalogue) and publishes
 * them as the fixture source, reporting a percentage and message through the progress callback
 * between phases. All three assets are parsed and cancellation is checked before any repository
 * write, so a parse failure leaves stored data untouched. Publishing then runs in a fixed order:
 * register the descriptor, cancel any pending generation, begin staging, stage groups and
 * channels, stage programmes in chunks, write movie and series rows, mark ready, then activate.
 * Success selects the fixture source; any failure cleans up the staging generation and rethrows.
 */
package tv.lannetia.player.data

import android.util.Xml

import androidx.room.withTransaction

import java.time.LocalDate
import java.time.ZoneOffset

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.json.JSONObject

import tv.lannetia.player.data.TVUERepository.Companion.FIXTURE_DESCRIPTOR
import tv.lannetia.player.data.TVUERepository.Companion.FIXTURE_GROUP_IDS
import tv.lannetia.player.data.TVUERepository.Companion.FIXTURE_SOURCE
import tv.lannetia.player.domain.source.ChannelGroupId
import tv.lannetia.player.domain.source.ChannelId
import tv.lannetia.player.domain.source.PlaybackLocatorRef
import tv.lannetia.player.domain.source.ProgrammeId
import tv.lannetia.player.domain.source.RefreshState
import tv.lannetia.player.domain.source.SourceCatalogueBatch
import tv.lannetia.player.domain.source.StagedChannel
import tv.lannetia.player.domain.source.StagedChannelGroup
import tv.lannetia.player.domain.source.StagedProgramme

internal class FixturesImporter(
    private val tvueRepository: TVUERepository,
    private val progress: (Int, String) -> Unit
) {
    suspend fun importAll(scope: CoroutineScope) {
        progress(3, "Parsing fictional playlist")
        val parsedChannels = tvueRepository.context.assets.open("m3u/tvue-demo.m3u")
            .use {
                FixtureParsers.parseM3u(it)
                    .toList()
                    .distinctBy(ParsedChannel::id)
            }
        scope.ensureActive()
        progress(25, "Normalizing guide records")
        val guideInput = tvueRepository.context.assets.open("xmltv/tvue-demo.xml")
        val parser = Xml.newPullParser().apply {
            setInput(guideInput, "UTF-8")
        }
        val sourceProgrammes = guideInput.use { FixtureParsers.parseXmltv(parser).toList() }
        // minOf throws on an empty guide, so the fixture must contain at least one programme.
        val sourceOrigin = sourceProgrammes.minOf(ParsedProgramme::startUtc)
        val targetOrigin = LocalDate.now(ZoneOffset.UTC)
            .atStartOfDay()
            .toEpochSecond(ZoneOffset.UTC)
        // Re-anchor the fixture guide so it starts at today's UTC midnight.
        val shift = targetOrigin - sourceOrigin
        scope.ensureActive()
        progress(62, "Loading local catalogue")
        val catalog = JSONObject(
            tvueRepository.context.assets.open("source-api/catalog.json")
                .bufferedReader()
                .use { it.readText() }
        )
        val movies = catalog.getJSONArray("movies").let { array ->
            (0 until array.length()).map { index ->
                val json = array.getJSONObject(index)
                MovieEntity(
                    json.getInt("id"),
                    json.getString("title"),
                    json.getString("category"),
                    json.optString("artwork").takeIf { it.isNotBlank() && it != "null" },
                    json.optString("synopsis")
                )
            }
        }
        val series = catalog.getJSONArray("series").let { array ->
            (0 until array.length()).map { index ->
                val json = array.getJSONObject(index)
                SeriesEntity(
                    json.getInt("id"),
                    json.getString("title"),
                    json.getString("category"),
                    json.optString("artwork").takeIf { it.isNotBlank() && it != "null" },
                    json.optString("synopsis")
                )
            }
        }

        tvueRepository.sourceRepository.register(FIXTURE_DESCRIPTOR)
        // A generation that is still staging or ready but not activated is cancelled, so the new
        // one started below is the only pending generation. Other states are left alone.
        when (val staged = tvueRepository.sourceRepository.refreshState(FIXTURE_SOURCE)) {
            is RefreshState.Staging -> tvueRepository.sourceRepository.cancelStaging(staged.generation)
            is RefreshState.Ready -> tvueRepository.sourceRepository.cancelStaging(staged.generation)
            else -> Unit
        }
        val stagingGeneration = tvueRepository.sourceRepository.beginStaging(FIXTURE_SOURCE)
        // runCatching also captures the CancellationException thrown by ensureActive, so a
        // cancelled import goes through the same cleanup and rethrow path as a failed one.
        val publishFailure = runCatching {
            val stagedGroups = parsedChannels.map(ParsedChannel::group)
                .distinct()
                .map { name ->
                    val key = FIXTURE_GROUP_IDS[name] ?: error("Unknown fixture group")
                    StagedChannelGroup(
                        id = ChannelGroupId(FIXTURE_SOURCE, key),
                        name = name,
                        sortOrder = key.substringAfter("legacy_").toInt()
                    )
                }
                .sortedBy { it.sortOrder }
            val stagedChannels = parsedChannels.map { channel ->
                val groupKey = FIXTURE_GROUP_IDS[channel.group] ?: error("Unknown fixture group")
                StagedChannel(
                    id = ChannelId(FIXTURE_SOURCE, channel.id),
                    name = channel.name,
                    groupId = ChannelGroupId(FIXTURE_SOURCE, groupKey),
                    playbackLocatorRef = PlaybackLocatorRef.forFixture(channel.id),
                    artworkReference = channel.artworkUri
                )
            }

            tvueRepository.sourceRepository.stage(
                SourceCatalogueBatch(
                    generation = stagingGeneration,
                    groups = stagedGroups,
                    channels = stagedChannels
                )
            )
            // Checking cancellation before each chunk lets a long guide stop between batches, not
            // only after all of them.
            sourceProgrammes.chunked(500).forEachIndexed { batchIndex, batch ->
                scope.ensureActive()
                tvueRepository.sourceRepository.stage(
                    SourceCatalogueBatch(
                        generation = stagingGeneration,
                        programmes = batch.mapIndexed { index, programme ->
                            val programmeIndex = batchIndex * 500 + index + 1
                            StagedProgramme(
                                id = ProgrammeId(
                                    ChannelId(FIXTURE_SOURCE, programme.channelId),
                                    "legacy_$programmeIndex"
                                ),
                                startUtc = programme.startUtc + shift,
                                endUtc = programme.endUtc + shift,
                                title = programme.title,
                                description = programme.description
                            )
                        }
                    )
                )
            }
            // The movie and series rows are committed together or not at all.
            tvueRepository.database.withTransaction {
                tvueRepository.writeFixtureRows(movies, series)
            }
            // The generation is marked ready before it is activated, and activation happens only
            // after every batch and row write has succeeded.
            tvueRepository.sourceRepository.markStagingReady(stagingGeneration)
            tvueRepository.sourceRepository.activate(stagingGeneration)
        }.exceptionOrNull()

        if (publishFailure == null) {
            // The source is selected and 100% is reported only when publishing succeeded.
            tvueRepository.userStateRepository.selectSource(FIXTURE_SOURCE)
            progress(100, "Local library ready")
            return
        }
        // NonCancellable lets the cleanup's suspending calls run even when the failure was the
        // coroutine's own cancellation.
        withContext(NonCancellable) {
            tvueRepository.cleanupFailedImport(stagingGeneration)
        }
        // The original failure, including a cancellation, is rethrown once cleanup has finished.
        throw publishFailure
    }
}
