/*
 * Defines Room schema migrations that take the player's database from version 1 to version 4.
 * Version 1 to 2 first checks the old single-catalogue tables, renames them aside and builds new
 * tables scoped by source and generation. It then copies any old rows under one fixture source at
 * generation 1 and drops the renamed tables. Versions 2 to 3 and 3 to 4 only add nullable or
 * defaulted columns and new child tables, so existing rows carry over unchanged. The private
 * helpers for checking, counting and creating tables are used only by the 1 to 2 step.
 */
package tv.lannetia.player.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Source id under which every row copied from a version 1 catalogue is filed, with one source row,
 * its capabilities and generation 1.
 */
internal const val FIXTURE_SOURCE_ID = "src_fixture_phase0b"
/**
 * Locator kind written for each playback locator reference made from a version 1 channel.
 */
internal const val FIXTURE_LOCATOR_KIND = "FIXTURE_TEST_TONE"
/**
 * Only stream URI a version 1 channel may hold for the 1 to 2 migration to proceed; any other
 * value makes requireSafeLegacyFixture throw.
 */
private const val LEGACY_FIXTURE_STREAM = "fixture://media/test-tone.wav"

/**
 * Runs against the version 1 tables named channels, channel_groups and programmes before they are
 * renamed. Once the new tables exist under those names, the old rows are reached only through the
 * _v1 copies.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Must run first, while the old tables still have their version 1 names, because the check
        // queries `channels`, `channel_groups` and `programmes` directly. An exception here stops
        // the migration before any table is renamed.
        database.requireSafeLegacyFixture()
        database.execSQL("ALTER TABLE `programmes` RENAME TO `programmes_v1`")
        database.execSQL("ALTER TABLE `channels` RENAME TO `channels_v1`")
        database.execSQL("ALTER TABLE `channel_groups` RENAME TO `channel_groups_v1`")
        // The renamed tables keep their version 1 indexes under the old names, so these are
        // dropped by name before the version 2 tables and indexes are created.
        database.execSQL("DROP INDEX IF EXISTS `index_programmes_channelId_startUtc_endUtc`")
        database.execSQL("DROP INDEX IF EXISTS `index_channels_groupId`")
        database.createVersionTwoTables()

        // Adds the three row counts into one value, so a catalogue counts as present if any old
        // table holds a row. With 0 groups, 0 channels and 0 programmes the whole copy block is
        // skipped and no fixture source is created.
        val hadLegacyCatalogue = database.count(
            """
            SELECT
                (SELECT COUNT(*) FROM channel_groups_v1) +
                (SELECT COUNT(*) FROM channels_v1) +
                (SELECT COUNT(*) FROM programmes_v1)
            """.trimIndent()
        ) > 0L

        if (hadLegacyCatalogue) {
            // Parent rows are written first: the source, then its capabilities and generation 1,
            // then locator refs, groups, channels and programmes. Each later insert refers by
            // foreign key to rows added before it. The source starts with generation 1 active, no
            // staging generation, and 2 as the next generation number.
            database.execSQL("""
                INSERT INTO sources (
                    sourceId, displayName, sourceType, credentialRef,
                    activeGeneration, stagingGeneration, nextGeneration, refreshState
                ) VALUES (?, ?, ?, NULL, 1, NULL, 2, ?)
            """.trimIndent(), arrayOf(
                FIXTURE_SOURCE_ID,
                "Bundled fictional fixture",
                "M3U_XMLTV",
                "ACTIVE"
            ))
            database.execSQL(
                "INSERT INTO source_capabilities (sourceId, capability) VALUES (?, ?)",
                arrayOf(FIXTURE_SOURCE_ID, "M3U_LIVE")
            )
            database.execSQL(
                "INSERT INTO source_capabilities (sourceId, capability) VALUES (?, ?)",
                arrayOf(FIXTURE_SOURCE_ID, "XMLTV_GUIDE")
            )
            database.execSQL(
                "INSERT INTO source_generations (sourceId, generation, state, createdAtUtc) VALUES (?, 1, ?, 0)",
                arrayOf(FIXTURE_SOURCE_ID, "ACTIVE")
            )
            // Makes one locator ref per old channel from the hex of the id's text form, padded
            // with zeros and cut to 32 digits. For example, id 12 becomes hex '3132' and gives
            // 'plr_31320000000000000000000000000000'. Any id longer than 16 characters is
            // truncated.
            database.execSQL(
                """
                INSERT INTO playback_locator_refs (sourceId, generation, locatorRef, locatorKind)
                SELECT ?, 1, 'plr_' || substr(lower(hex(id)) || '00000000000000000000000000000000', 1, 32), ?
                FROM channels_v1
                """.trimIndent(),
                arrayOf(FIXTURE_SOURCE_ID, FIXTURE_LOCATOR_KIND)
            )
            // Group ids get a 'legacy_' prefix, and the old group id becomes the sortOrder, so
            // groups keep their old id order.
            database.execSQL(
                """
                INSERT INTO channel_groups (sourceId, generation, id, name, sortOrder)
                SELECT ?, 1, 'legacy_' || id, name, id FROM channel_groups_v1
                """.trimIndent(),
                arrayOf(FIXTURE_SOURCE_ID)
            )
            // Channel ids are copied unchanged. groupId gets the same 'legacy_' prefix as the
            // groups, and the locator expression matches the one used for playback_locator_refs
            // exactly, so both composite foreign keys resolve.
            database.execSQL(
                """
                INSERT INTO channels (
                    sourceId, generation, id, name, groupId, playbackLocatorRef, artworkUri
                )
                SELECT ?, 1, id, name, 'legacy_' || groupId,
                    'plr_' || substr(lower(hex(id)) || '00000000000000000000000000000000', 1, 32), artworkUri
                FROM channels_v1
                """.trimIndent(),
                arrayOf(FIXTURE_SOURCE_ID)
            )
            // Programme ids are prefixed, but channelId is kept as it was so it still matches the
            // unprefixed channel ids copied above.
            database.execSQL(
                """
                INSERT INTO programmes (
                    sourceId, generation, id, channelId, startUtc, endUtc, title, description
                )
                SELECT ?, 1, 'legacy_' || id, channelId, startUtc, endUtc, title, description
                FROM programmes_v1
                """.trimIndent(),
                arrayOf(FIXTURE_SOURCE_ID)
            )
        }

        // Always writes the single application state row with id 1, with or without a copied
        // catalogue, leaving no source selected.
        database.execSQL(
            "INSERT INTO application_user_state (id, selectedSourceId) VALUES (?, NULL)",
            arrayOf(1)
        )
        // The old tables are dropped only after every copy has finished, because the INSERT ...
        // SELECT statements read from them.
        database.execSQL("DROP TABLE `programmes_v1`")
        database.execSQL("DROP TABLE `channels_v1`")
        database.execSQL("DROP TABLE `channel_groups_v1`")
    }
}

/**
 * Adds channel, programme and source columns to version 2 tables and an alias table. SQLite only
 * allows a NOT NULL column to be added when it has a default, so deletionPending starts as 0 on
 * every existing source.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL(
            "ALTER TABLE `sources` ADD COLUMN `deletionPending` INTEGER NOT NULL DEFAULT 0"
        )
        database.execSQL("ALTER TABLE `channels` ADD COLUMN `channelNumber` TEXT")
        database.execSQL("ALTER TABLE `programmes` ADD COLUMN `category` TEXT")
        database.execSQL("ALTER TABLE `programmes` ADD COLUMN `episodeNumber` TEXT")
        database.execSQL("ALTER TABLE `programmes` ADD COLUMN `rating` TEXT")
        database.execSQL("ALTER TABLE `programmes` ADD COLUMN `language` TEXT")
        // Each alias is unique per source, generation, alias kind and hash, and points to one
        // channel of the same source and generation. Deleting that channel deletes its aliases.
        database.execSQL("""
            CREATE TABLE IF NOT EXISTS `channel_aliases` (
                `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL,
                `aliasKind` TEXT NOT NULL, `aliasHash` TEXT NOT NULL, `channelId` TEXT NOT NULL,
                PRIMARY KEY(`sourceId`, `generation`, `aliasKind`, `aliasHash`),
                FOREIGN KEY(`sourceId`, `generation`, `channelId`)
                    REFERENCES `channels`(`sourceId`, `generation`, `id`)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent())
        // Index on the alias table's foreign key columns, so finding or cascading the aliases of
        // one channel does not scan every alias.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_aliases_sourceId_generation_channelId` ON `channel_aliases` (`sourceId`, `generation`, `channelId`)")
    }
}

/**
 * Adds transport and catch-up fields and creates the on-demand catalogue. Categories belong to a
 * source generation; films and series belong to a category; seasons belong to a series; and
 * episodes belong to a season. Films, series and episodes also refer to a playback locator ref.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE `sources` ADD COLUMN `transportSecurity` TEXT")
        database.execSQL("ALTER TABLE `channels` ADD COLUMN `containerExtension` TEXT")
        // catchUpAvailable defaults to 0 on existing channels, while catchUpDays stays NULL until
        // set.
        database.execSQL(
            "ALTER TABLE `channels` ADD COLUMN `catchUpAvailable` INTEGER NOT NULL DEFAULT 0"
        )
        database.execSQL("ALTER TABLE `channels` ADD COLUMN `catchUpDays` INTEGER")
        // The category kind is part of the key, so the same category id may appear once per kind
        // within a source generation. Deleting the generation removes its categories, and through
        // the cascades below it also removes their films, series, seasons and episodes.
        database.execSQL("""
            CREATE TABLE IF NOT EXISTS `media_categories` (
                `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `kind` TEXT NOT NULL,
                `id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentStableKey` TEXT,
                `sortOrder` INTEGER NOT NULL,
                PRIMARY KEY(`sourceId`, `generation`, `kind`, `id`),
                FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent())
        // Matches listing one kind of category for a source generation in sortOrder.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_media_categories_sourceId_generation_kind_sortOrder` ON `media_categories` (`sourceId`, `generation`, `kind`, `sortOrder`)")
        // A film needs both its category and its locator ref to exist in the same source
        // generation, and deleting either one deletes the film.
        database.execSQL("""
            CREATE TABLE IF NOT EXISTS `vod_items` (
                `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL,
                `categoryKind` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL,
                `playbackLocatorRef` TEXT NOT NULL, `artworkUri` TEXT, `containerExtension` TEXT,
                `releaseYear` INTEGER, `durationSeconds` INTEGER, `genre` TEXT, `rating` TEXT,
                `synopsis` TEXT NOT NULL,
                PRIMARY KEY(`sourceId`, `generation`, `id`),
                FOREIGN KEY(`sourceId`, `generation`, `categoryKind`, `categoryId`)
                    REFERENCES `media_categories`(`sourceId`, `generation`, `kind`, `id`)
                    ON UPDATE NO ACTION ON DELETE CASCADE,
                FOREIGN KEY(`sourceId`, `generation`, `playbackLocatorRef`)
                    REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent())
        // The first index serves listing one category's films by name; the second serves finding
        // films by locator ref, including during cascade deletes.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_sourceId_generation_categoryKind_categoryId_name` ON `vod_items` (`sourceId`, `generation`, `categoryKind`, `categoryId`, `name`)")
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_sourceId_generation_playbackLocatorRef` ON `vod_items` (`sourceId`, `generation`, `playbackLocatorRef`)")
        // A series uses detailsLocatorRef rather than a playback locator, but it refers to the
        // same locator ref table.
        database.execSQL("""
            CREATE TABLE IF NOT EXISTS `source_series` (
                `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL,
                `categoryKind` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL,
                `detailsLocatorRef` TEXT NOT NULL, `artworkUri` TEXT, `releaseYear` INTEGER,
                `genre` TEXT, `rating` TEXT, `synopsis` TEXT NOT NULL,
                PRIMARY KEY(`sourceId`, `generation`, `id`),
                FOREIGN KEY(`sourceId`, `generation`, `categoryKind`, `categoryId`)
                    REFERENCES `media_categories`(`sourceId`, `generation`, `kind`, `id`)
                    ON UPDATE NO ACTION ON DELETE CASCADE,
                FOREIGN KEY(`sourceId`, `generation`, `detailsLocatorRef`)
                    REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent())
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_source_series_sourceId_generation_categoryKind_categoryId_name` ON `source_series` (`sourceId`, `generation`, `categoryKind`, `categoryId`, `name`)")
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_source_series_sourceId_generation_detailsLocatorRef` ON `source_series` (`sourceId`, `generation`, `detailsLocatorRef`)")
        // Season ids are unique only within their series, which is why seriesId is part of the key
        // and of the episode foreign key below.
        database.execSQL("""
            CREATE TABLE IF NOT EXISTS `source_seasons` (
                `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `seriesId` TEXT NOT NULL,
                `id` TEXT NOT NULL, `seasonNumber` INTEGER NOT NULL, `name` TEXT NOT NULL,
                `episodeCount` INTEGER,
                PRIMARY KEY(`sourceId`, `generation`, `seriesId`, `id`),
                FOREIGN KEY(`sourceId`, `generation`, `seriesId`)
                    REFERENCES `source_series`(`sourceId`, `generation`, `id`)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent())
        // Matches listing a series' seasons in seasonNumber order.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_source_seasons_sourceId_generation_seriesId_seasonNumber` ON `source_seasons` (`sourceId`, `generation`, `seriesId`, `seasonNumber`)")
        // Episodes are keyed by source, generation, series, season and id. Removing their season
        // or their locator ref deletes them.
        database.execSQL("""
            CREATE TABLE IF NOT EXISTS `source_episodes` (
                `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `seriesId` TEXT NOT NULL,
                `seasonId` TEXT NOT NULL, `id` TEXT NOT NULL, `episodeNumber` INTEGER NOT NULL,
                `title` TEXT NOT NULL, `playbackLocatorRef` TEXT NOT NULL, `containerExtension` TEXT,
                `durationSeconds` INTEGER, `releaseYear` INTEGER, `rating` TEXT, `synopsis` TEXT NOT NULL,
                PRIMARY KEY(`sourceId`, `generation`, `seriesId`, `seasonId`, `id`),
                FOREIGN KEY(`sourceId`, `generation`, `seriesId`, `seasonId`)
                    REFERENCES `source_seasons`(`sourceId`, `generation`, `seriesId`, `id`)
                    ON UPDATE NO ACTION ON DELETE CASCADE,
                FOREIGN KEY(`sourceId`, `generation`, `playbackLocatorRef`)
                    REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`)
                    ON UPDATE NO ACTION ON DELETE CASCADE
            )
        """.trimIndent())
        // The first index serves listing a season's episodes in episode order; the second serves
        // lookups and cascades by locator ref.
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_source_episodes_sourceId_generation_seriesId_seasonId_episodeNumber` ON `source_episodes` (`sourceId`, `generation`, `seriesId`, `seasonId`, `episodeNumber`)")
        database.execSQL("CREATE INDEX IF NOT EXISTS `index_source_episodes_sourceId_generation_playbackLocatorRef` ON `source_episodes` (`sourceId`, `generation`, `playbackLocatorRef`)")
    }
}

/**
 * Checks the version 1 rows before anything is moved. Every channel must use the fixture stream,
 * every channel's group must exist, and every programme's channel must exist. Otherwise the copies
 * into the version 2 tables, whose composite foreign keys need these links, would produce broken
 * references. Each failed check throws IllegalStateException.
 */
private fun SupportSQLiteDatabase.requireSafeLegacyFixture() {
    val unsafeChannels = count(
        "SELECT COUNT(*) FROM channels WHERE streamUri != ?",
        arrayOf(LEGACY_FIXTURE_STREAM)
    )
    if (unsafeChannels != 0L) {
        throw IllegalStateException("Legacy database contains an unsupported playback locator")
    }
    // The LEFT JOIN leaves channel_groups.id NULL only for channels whose groupId matches no
    // group, so the count is the number of orphaned channels.
    val orphanedChannels = count(
        """
        SELECT COUNT(*) FROM channels
        LEFT JOIN channel_groups ON channel_groups.id = channels.groupId
        WHERE channel_groups.id IS NULL
        """.trimIndent()
    )
    if (orphanedChannels != 0L) {
        throw IllegalStateException("Legacy database contains an invalid group relationship")
    }
    // Uses the same anti-join pattern to count programmes whose channelId matches no channel.
    val orphanedProgrammes = count(
        """
        SELECT COUNT(*) FROM programmes
        LEFT JOIN channels ON channels.id = programmes.channelId
        WHERE channels.id IS NULL
        """.trimIndent()
    )
    if (orphanedProgrammes != 0L) {
        throw IllegalStateException("Legacy database contains an invalid channel relationship")
    }
}

/**
 * Runs a query that is expected to return one numeric cell and gives back column 0 of the first
 * row as a Long. Arguments are bound in order to the '?' placeholders, and there are none by
 * default. The cursor is closed even when the call throws.
 */
private fun SupportSQLiteDatabase.count(
    sql: String,
    arguments: Array<out Any?> = emptyArray()
): Long = query(sql, arguments).use { cursor ->
    if (!cursor.moveToFirst()) {
        throw IllegalStateException("Database validation query returned no result")
    }
    cursor.getLong(0)
}

/**
 * Creates the version 2 schema under the original table names, which are free again after the
 * renames above. Most catalogue tables are keyed by source and generation and cascade from
 * source_generations. Favourites and the user and live state tables refer to sources only, so they
 * are not removed when a generation is removed.
 */
private fun SupportSQLiteDatabase.createVersionTwoTables() {
    execSQL("""
        CREATE TABLE IF NOT EXISTS `sources` (
            `sourceId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sourceType` TEXT NOT NULL,
            `credentialRef` TEXT, `activeGeneration` INTEGER, `stagingGeneration` INTEGER,
            `nextGeneration` INTEGER NOT NULL, `refreshState` TEXT NOT NULL,
            PRIMARY KEY(`sourceId`)
        )
    """.trimIndent())
    // In SQLite a unique index allows many NULL values, so any number of sources may lack a
    // credentialRef, while a non-null credentialRef can belong to one source only.
    execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sources_credentialRef` ON `sources` (`credentialRef`)")
    execSQL("""
        CREATE TABLE IF NOT EXISTS `source_capabilities` (
            `sourceId` TEXT NOT NULL, `capability` TEXT NOT NULL,
            PRIMARY KEY(`sourceId`, `capability`),
            FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    execSQL("""
        CREATE TABLE IF NOT EXISTS `source_generations` (
            `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `state` TEXT NOT NULL,
            `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `generation`),
            FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    // A locator ref is unique within its source generation, and channels and later media tables
    // point to it through the three-column key.
    execSQL("""
        CREATE TABLE IF NOT EXISTS `playback_locator_refs` (
            `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `locatorRef` TEXT NOT NULL,
            `locatorKind` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `locatorRef`),
            FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`)
                ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    execSQL("""
        CREATE TABLE IF NOT EXISTS `channel_groups` (
            `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL,
            `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL,
            PRIMARY KEY(`sourceId`, `generation`, `id`),
            FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`)
                ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    execSQL("CREATE INDEX IF NOT EXISTS `index_channel_groups_sourceId_generation_name` ON `channel_groups` (`sourceId`, `generation`, `name`)")
    // A channel needs its generation, its group and its locator ref in the same source generation.
    // Deleting any one of them deletes the channel.
    execSQL("""
        CREATE TABLE IF NOT EXISTS `channels` (
            `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL,
            `name` TEXT NOT NULL, `groupId` TEXT NOT NULL, `playbackLocatorRef` TEXT NOT NULL,
            `artworkUri` TEXT, PRIMARY KEY(`sourceId`, `generation`, `id`),
            FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`)
                ON UPDATE NO ACTION ON DELETE CASCADE,
            FOREIGN KEY(`sourceId`, `generation`, `groupId`)
                REFERENCES `channel_groups`(`sourceId`, `generation`, `id`)
                ON UPDATE NO ACTION ON DELETE CASCADE,
            FOREIGN KEY(`sourceId`, `generation`, `playbackLocatorRef`)
                REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`)
                ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    execSQL("CREATE INDEX IF NOT EXISTS `index_channels_sourceId_generation_groupId_name` ON `channels` (`sourceId`, `generation`, `groupId`, `name`)")
    execSQL("CREATE INDEX IF NOT EXISTS `index_channels_sourceId_generation_playbackLocatorRef` ON `channels` (`sourceId`, `generation`, `playbackLocatorRef`)")
    // channelId is in the primary key, so programme ids need only be unique per channel, and the
    // index below orders one channel's programmes by start time.
    execSQL("""
        CREATE TABLE IF NOT EXISTS `programmes` (
            `sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL,
            `channelId` TEXT NOT NULL, `startUtc` INTEGER NOT NULL, `endUtc` INTEGER NOT NULL,
            `title` TEXT NOT NULL, `description` TEXT NOT NULL,
            PRIMARY KEY(`sourceId`, `generation`, `channelId`, `id`),
            FOREIGN KEY(`sourceId`, `generation`, `channelId`)
                REFERENCES `channels`(`sourceId`, `generation`, `id`)
                ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    execSQL("CREATE INDEX IF NOT EXISTS `index_programmes_sourceId_generation_channelId_startUtc_endUtc` ON `programmes` (`sourceId`, `generation`, `channelId`, `startUtc`, `endUtc`)")
    // Keyed by source and channel id with no generation column, so favourites stay when a
    // generation is replaced and go only when the source is deleted.
    execSQL("""
        CREATE TABLE IF NOT EXISTS `favourites` (
            `sourceId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL,
            PRIMARY KEY(`sourceId`, `channelId`),
            FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
    // Holds the single row with id 1 inserted during migration. Deleting the selected source sets
    // selectedSourceId to NULL rather than removing the row.
    execSQL("""
        CREATE TABLE IF NOT EXISTS `application_user_state` (
            `id` INTEGER NOT NULL, `selectedSourceId` TEXT,
            PRIMARY KEY(`id`),
            FOREIGN KEY(`selectedSourceId`) REFERENCES `sources`(`sourceId`)
                ON UPDATE NO ACTION ON DELETE SET NULL
        )
    """.trimIndent())
    execSQL("CREATE INDEX IF NOT EXISTS `index_application_user_state_selectedSourceId` ON `application_user_state` (`selectedSourceId`)")
    // Stores one row of live-view selection and position fields per source, which is deleted
    // together with its source.
    execSQL("""
        CREATE TABLE IF NOT EXISTS `source_live_state` (
            `sourceId` TEXT NOT NULL, `selectedGroupId` TEXT, `selectedChannelId` TEXT,
            `guideAnchorUtc` INTEGER, `lastLiveGroupId` TEXT, `lastLiveChannelId` TEXT,
            `lastLiveGuideAnchorUtc` INTEGER, `lastViewedAtUtc` INTEGER,
            `lastLogicalFocusKey` TEXT, PRIMARY KEY(`sourceId`),
            FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE
        )
    """.trimIndent())
}
