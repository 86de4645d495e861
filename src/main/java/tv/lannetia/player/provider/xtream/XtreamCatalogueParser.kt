/*
 * Turns JSON responses from an Xtream-style provider into typed records, with each entry point
 * reading one stream through an XtreamJsonReader tied to the caller's Job. The account,
 * series-details and short-EPG readers load a whole root object and return a result. The category,
 * live, VOD and series readers stream root-array objects through parseArray. parseArray drops
 * repeated ids and hands each object to a lambda that checks the fields and passes a record to the
 * caller's consume callback. An entry whose id or required name comes back null is skipped and
 * counted rather than failing the whole parse.
 */
package tv.lannetia.player.provider.xtream

import java.io.InputStream
import kotlinx.coroutines.Job

internal object XtreamCatalogueParser {
    /**
     * Checks run in a fixed order, and the first failure decides the result. A missing user_info
     * or an auth value that is not true means AUTHENTICATION_FAILED, even if the status and expiry
     * would be fine.
     */
    fun account(input: InputStream, job: Job, nowEpochSeconds: Long): XtreamAccountState {
        val root = XtreamJsonReader(input, job, maximumContainerEntries = 10_000).readRootObject()
        val user = root.objectValue("user_info") ?: return XtreamAccountState.AUTHENTICATION_FAILED
        if (user.boolean("auth") != true) return XtreamAccountState.AUTHENTICATION_FAILED
        val status = user.text("status")?.lowercase()
        // The status is lowercased, so "Active" passes. A missing status does not disable the
        // account.
        if (status != null && status !in setOf("active", "enabled")) return XtreamAccountState.DISABLED
        val expiration = user.long("exp_date")
        // An expiry of zero or below counts as no expiry. With now = 1000, an exp_date of 1000
        // gives EXPIRED and 1001 gives ACTIVE.
        if (expiration != null && expiration > 0L && expiration <= nowEpochSeconds) return XtreamAccountState.EXPIRED
        return XtreamAccountState.ACTIVE
    }

    /**
     * A parent id of "0" is stored as no parent.
     */
    suspend fun categories(
        input: InputStream,
        job: Job,
        maximumItems: Int,
        consume: suspend (XtreamCategoryRecord) -> Unit,
    ): ParseCounts = parseArray(input, job, maximumItems) { value ->
        val id = providerId(value.text("category_id")) ?: return@parseArray false
        val name = safeText(value.text("category_name"), 256) ?: return@parseArray false
        consume(
            XtreamCategoryRecord(
                providerId = id,
                name = name,
                parentProviderId = providerId(value.text("parent_id"))?.takeIf { it != "0" },
            ),
        )
        // Returning true makes parseArray count the object as accepted. The early false returns
        // above count it as rejected.
        true
    }

    suspend fun live(
        input: InputStream,
        job: Job,
        maximumItems: Int,
        consume: suspend (XtreamLiveRecord) -> Unit,
    ): ParseCounts = parseArray(input, job, maximumItems) { value ->
        val streamId = providerId(value.text("stream_id")) ?: return@parseArray false
        val name = safeText(value.text("name"), 256) ?: return@parseArray false
        // Catch-up days are kept only when tv_archive is true, and are clamped, so 400 becomes
        // 365.
        val archive = value.boolean("tv_archive") == true
        consume(
            XtreamLiveRecord(
                providerId = streamId,
                categoryProviderId = providerId(value.text("category_id")) ?: UNCATEGORIZED_PROVIDER_ID,
                name = name,
                artworkLocator = safeRemoteLocator(value.text("stream_icon")),
                channelNumber = safeChannelNumber(value.text("num")),
                container = safeContainer(value.text("container_extension")),
                catchUpAvailable = archive,
                catchUpDays = if (archive) value.int("tv_archive_duration")?.coerceIn(0, 365) else null,
            ),
        )
        true
    }

    /**
     * The year is read from year and falls back to releaseDate. The duration prefers duration_secs
     * over duration.
     */
    suspend fun vod(
        input: InputStream,
        job: Job,
        maximumItems: Int,
        consume: suspend (XtreamVodRecord) -> Unit,
    ): ParseCounts = parseArray(input, job, maximumItems) { value ->
        val streamId = providerId(value.text("stream_id")) ?: return@parseArray false
        val name = safeText(value.text("name"), 256) ?: return@parseArray false
        consume(
            XtreamVodRecord(
                providerId = streamId,
                categoryProviderId = providerId(value.text("category_id")) ?: UNCATEGORIZED_PROVIDER_ID,
                name = name,
                artworkLocator = safeRemoteLocator(value.text("stream_icon")),
                container = safeContainer(value.text("container_extension")),
                releaseYear = (value.text("year") ?: value.text("releaseDate")).safeYear(),
                durationSeconds = (value.text("duration_secs") ?: value.text("duration")).safeDuration(),
                genre = safeText(value.text("genre"), 256),
                rating = safeText(value.text("rating"), 64),
                synopsis = safeText(value.text("plot"), 4_096).orEmpty(),
            ),
        )
        true
    }

    /**
     * The release year prefers releaseDate over year, which is the reverse of the VOD order.
     */
    suspend fun series(
        input: InputStream,
        job: Job,
        maximumItems: Int,
        consume: suspend (XtreamSeriesRecord) -> Unit,
    ): ParseCounts = parseArray(input, job, maximumItems) { value ->
        val seriesId = providerId(value.text("series_id")) ?: return@parseArray false
        val name = safeText(value.text("name"), 256) ?: return@parseArray false
        consume(
            XtreamSeriesRecord(
                providerId = seriesId,
                categoryProviderId = providerId(value.text("category_id")) ?: UNCATEGORIZED_PROVIDER_ID,
                name = name,
                artworkLocator = safeRemoteLocator(value.text("cover")),
                releaseYear = (value.text("releaseDate") ?: value.text("year")).safeYear(),
                genre = safeText(value.text("genre"), 256),
                rating = safeText(value.text("rating"), 64),
                synopsis = safeText(value.text("plot"), 4_096).orEmpty(),
            ),
        )
        true
    }

    fun seriesDetails(
        input: InputStream,
        job: Job,
        maximumEpisodes: Int,
    ): XtreamSeriesDetails {
        // The container cap never drops below 1,000. A maximumEpisodes of 50 still lets containers
        // hold 1,000 entries, while 5,000 raises the cap to 5,000.
        val root = XtreamJsonReader(
            input = input,
            job = job,
            maximumContainerEntries = maximumEpisodes.coerceAtLeast(1_000),
        ).readRootObject()
        val seasons = root.arrayValue("seasons")
            ?.mapNotNull { raw ->
                val value = raw.objectOrNull() ?: return@mapNotNull null
                // Seasons without a number in 0..10,000 are dropped.
                val number = value.int("season_number") ?: value.int("season") ?: return@mapNotNull null
                if (number !in 0..10_000) return@mapNotNull null
                // A missing id or name is filled in from the number, for example "season-3" and
                // "Season 3".
                XtreamSeasonRecord(
                    providerId = providerId(value.text("id")) ?: "season-$number",
                    seasonNumber = number,
                    name = safeText(value.text("name"), 256) ?: "Season $number",
                    episodeCount = value.int("episode_count")?.takeIf { it in 0..100_000 },
                )
            }
            ?.distinctBy { it.seasonNumber }
            .orEmpty()
        // distinctBy above keeps the first season for each number, so this map has one entry per
        // number.
        val seasonsByNumber = seasons.associateBy { it.seasonNumber }
        val episodes = buildList {
            // Episode groups are keyed by season-number strings and sorted numerically, so "10"
            // comes after "2". Non-numeric keys sort last and are then skipped.
            root.objectValue("episodes")
                ?.entries
                ?.sortedBy { (seasonKey, _) -> seasonKey.toIntOrNull() ?: Int.MAX_VALUE }
                ?.forEach { (seasonKey, rawEpisodes) ->
                    val seasonNumber = seasonKey.toIntOrNull() ?: return@forEach
                    // A season key absent from the seasons list gets a record built the same way
                    // as the fallbacks above. Its episodes then point at a providerId that the
                    // inferred seasons below reuse.
                    val season = seasonsByNumber[seasonNumber] ?: XtreamSeasonRecord(
                        providerId = "season-$seasonNumber",
                        seasonNumber = seasonNumber,
                        name = "Season $seasonNumber",
                        episodeCount = null,
                    )
                    rawEpisodes.arrayOrNull()?.forEach { raw ->
                        if (size >= maximumEpisodes) return@forEach
                        val value = raw.objectOrNull() ?: return@forEach
                        val episodeId = providerId(value.text("id")) ?: return@forEach
                        // episode_num is preferred over episode. The stored number is clamped to
                        // 0..100,000 below.
                        val episodeNumber = (value.int("episode_num") ?: value.int("episode")) ?: return@forEach
                        // Duration, year, rating and plot come from the nested info object. A
                        // missing info object gives an empty map, so those lookups yield null.
                        val info = value.objectValue("info").orEmpty()
                        add(
                            XtreamEpisodeRecord(
                                providerId = episodeId,
                                seasonProviderId = season.providerId,
                                seasonNumber = seasonNumber,
                                episodeNumber = episodeNumber.coerceIn(0, 100_000),
                                title = safeText(value.text("title"), 512) ?: "Episode $episodeNumber",
                                container = safeContainer(value.text("container_extension")),
                                durationSeconds = (info.text("duration_secs") ?: info.text("duration")).safeDuration(),
                                releaseYear = (info.text("releasedate") ?: info.text("year")).safeYear(),
                                rating = safeText(info.text("rating"), 64),
                                synopsis = safeText(info.text("plot"), 4_096).orEmpty(),
                            ),
                        )
                    }
                }
        }
        // Every season that has episodes gets a season record, even when the seasons array did not
        // list it.
        val inferredSeasons = episodes.map { episode ->
            XtreamSeasonRecord(
                providerId = episode.seasonProviderId,
                seasonNumber = episode.seasonNumber,
                name = "Season ${episode.seasonNumber}",
                episodeCount = null,
            )
        }
        // Declared seasons come first in the concatenation, so distinctBy prefers them over
        // inferred ones. For episodes, the first occurrence of each id wins, in season-key order.
        return XtreamSeriesDetails(
            seasons = (seasons + inferredSeasons).distinctBy { it.seasonNumber }.sortedBy { it.seasonNumber },
            episodes = episodes.distinctBy { it.providerId },
        )
    }

    fun shortEpg(
        input: InputStream,
        job: Job,
        channelProviderId: String,
        maximumItems: Int,
    ): List<XtreamProgrammeRecord> {
        // Listings without both timestamps, with a stop at or before the start, or without a title
        // are dropped.
        val root = XtreamJsonReader(input, job, maximumContainerEntries = 10_000).readRootObject()
        // The sequence is lazy, so take counts only listings that passed the filters and stops
        // mapping once maximumItems is reached.
        return root.arrayValue("epg_listings")
            .orEmpty()
            .asSequence()
            .mapNotNull { raw ->
                val value = raw.objectOrNull() ?: return@mapNotNull null
                val start = value.long("start_timestamp") ?: return@mapNotNull null
                val stop = value.long("stop_timestamp") ?: return@mapNotNull null
                if (stop <= start) return@mapNotNull null
                val title = decodedSafeText(value.text("title"), 512) ?: return@mapNotNull null
                // The id is read from id, then epg_id. If neither is present, the id falls back to
                // a hash of a string such as "42|1000|1600|News".
                val programmeId = providerId(value.text("id") ?: value.text("epg_id"))
                    ?: stableHash("$channelProviderId|$start|$stop|$title")
                XtreamProgrammeRecord(
                    providerId = programmeId,
                    channelProviderId = channelProviderId,
                    startUtc = start,
                    endUtc = stop,
                    title = title,
                    description = decodedSafeText(value.text("description"), 4_096).orEmpty(),
                )
            }
            .take(maximumItems)
            .toList()
    }

    /**
     * The reader is built without an explicit container cap. maximumItems goes to
     * forEachRootArrayObject instead.
     */
    private suspend fun parseArray(
        input: InputStream,
        job: Job,
        maximumItems: Int,
        consume: suspend (Map<String, XtreamJsonValue>) -> Boolean,
    ): ParseCounts {
        var accepted = 0
        var rejected = 0
        val seen = HashSet<String>()
        XtreamJsonReader(input, job).forEachRootArrayObject(maximumItems) { value ->
            // Objects repeating an already seen id are counted as rejected without being consumed.
            val key = value.text("stream_id") ?: value.text("series_id") ?: value.text("category_id")
            if (key != null && !seen.add(key)) {
                rejected++
            } else if (consume(value)) {
                accepted++
            } else {
                rejected++
            }
        }
        // With two objects both using stream_id "7", the first is consumed and the second is
        // counted as rejected.
        return ParseCounts(accepted, rejected)
    }
}
