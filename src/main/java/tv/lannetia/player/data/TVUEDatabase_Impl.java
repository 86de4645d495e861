/*
 * Defines the SQLite database behind TVUEDatabase: it creates every table, index, FTS virtual
 * table and sync trigger, checks an opened file against that schema, sets up change tracking,
 * wipes all data on request and hands out four lazily built DAOs. Control enters through
 * createOpenHelper, whose RoomOpenHelper delegate Room drives when the file is created, migrated
 * or opened. createAllTables, onPostMigrate and onValidateSchema must describe the same schema or
 * the open fails. Most catalogue tables are keyed by (sourceId, generation) and chained by
 * cascading foreign keys, which work only because onOpen turns foreign keys on.
 */
package tv.lannetia.player.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.FtsTableInfo;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete TVUEDatabase whose state is the open connection, set in onOpen, plus four cached DAO
 * instances. The DAO fields are volatile so that the double-checked accessors at the end can
 * publish a fully built DAO to other threads without taking the lock on every call.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TVUEDatabase_Impl extends TVUEDatabase {
  // Cached TVUEDao_Impl, null until dao() first runs. Because it is volatile, a thread that reads
  // a non-null value outside the lock also sees the object's constructor writes. Once set it is
  // never cleared, so every caller of dao() shares one instance tied to this database.
  private volatile TVUEDao _tVUEDao;

  // Holds the SourceStorageDao_Impl built by sourceDao(). It uses the same lazy, volatile,
  // set-once caching as _tVUEDao.
  private volatile SourceStorageDao _sourceStorageDao;

  // Holds the UserStateDao_Impl built by userStateDao(). It stays null until that first call and
  // is then reused for the life of this database object.
  private volatile UserStateDao _userStateDao;

  // Holds the CatalogueQueryDao_Impl built by catalogueDao$app_debug(). It is filled once under
  // the instance lock and returned unchanged afterwards.
  private volatile CatalogueQueryDao _catalogueQueryDao;

  // Builds the open helper from the configuration's context, name and SQLite factory. Nothing is
  // opened here: the callback below only runs when a database is first requested, for example by
  // getWritableDatabase in clearAllTables. The helper this returns is the one
  // super.getOpenHelper() later yields, so every connection goes through the create, migrate and
  // validate steps defined in this delegate.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate is built with schema version 4, followed by two hash strings at the end of the
    // call. On each open, RoomOpenHelper uses the version to choose between creating, migrating or
    // only validating. It also compares the hash stored in room_master_table with the first hash
    // passed in. If the stored hash differs, the open is rejected, so any change to the statements
    // below needs a new hash and version.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      // Runs only for a brand-new, empty file. Parent tables come before the tables that point at
      // them. Each statement uses IF NOT EXISTS, so re-running one against an object that already
      // exists does nothing and raises no error. The final two statements record the schema
      // identity that later opens check.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Each source has nullable activeGeneration and stagingGeneration and a required
        // nextGeneration. No foreign key ties these numbers to source_generations, so the code
        // that writes them must keep them consistent. deletionPending defaults to 0, so an insert
        // that leaves it out stores false. transportSecurity and credentialRef may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`sourceId` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `credentialRef` TEXT, `activeGeneration` INTEGER, `stagingGeneration` INTEGER, `nextGeneration` INTEGER NOT NULL, `refreshState` TEXT NOT NULL, `deletionPending` INTEGER NOT NULL DEFAULT 0, `transportSecurity` TEXT, PRIMARY KEY(`sourceId`))");
        // This unique index allows any number of sources whose credentialRef is NULL, because
        // SQLite treats NULLs as distinct in unique indexes. Two sources sharing the same non-null
        // credentialRef make the second insert or update fail with a constraint error.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sources_credentialRef` ON `sources` (`credentialRef`)");
        // The composite key (sourceId, capability) means a capability is stored at most once per
        // source, so inserting a duplicate pair is a constraint violation. ON DELETE CASCADE
        // removes a source's capabilities when its sources row is deleted, provided foreign keys
        // are on.
        db.execSQL("CREATE TABLE IF NOT EXISTS `source_capabilities` (`sourceId` TEXT NOT NULL, `capability` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `capability`), FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Each (sourceId, generation) pair is one snapshot of a source's catalogue. For example,
        // deleting the row ("s1", 3) cascades through the foreign keys of channel_groups,
        // channels, programmes, media_categories, vod_items and the rest. That removes all of s1's
        // generation-3 content while generation 4 stays untouched. Deleting the source itself
        // removes all of its generations.
        db.execSQL("CREATE TABLE IF NOT EXISTS `source_generations` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `state` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `generation`), FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Locator references are scoped to one generation and keyed by (sourceId, generation,
        // locatorRef). channels, vod_items, source_series and source_episodes all point at this
        // table. Deleting a locator row therefore cascades to every item that uses it, and an item
        // cannot be inserted before its locator row exists in the same generation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `playback_locator_refs` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `locatorRef` TEXT NOT NULL, `locatorKind` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `locatorRef`), FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Groups are unique per (sourceId, generation, id). The same group id can exist in several
        // generations without conflict, for example ("s1", 3, "news") and ("s1", 4, "news").
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel_groups` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `id`), FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Non-unique index led by (sourceId, generation), which lets SQLite look up or sort one
        // generation's groups by name without scanning other sources or generations.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_groups_sourceId_generation_name` ON `channel_groups` (`sourceId`, `generation`, `name`)");
        // A channel row needs three matching parents in the same source and generation: its
        // generation, its group ("s1", 3, groupId) and its locator ("s1", 3, playbackLocatorRef).
        // A missing parent makes the insert fail while foreign keys are on, so groups and locators
        // must be written before channels. catchUpAvailable defaults to 0. catchUpDays may be
        // NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `groupId` TEXT NOT NULL, `playbackLocatorRef` TEXT NOT NULL, `artworkUri` TEXT, `channelNumber` TEXT, `containerExtension` TEXT, `catchUpAvailable` INTEGER NOT NULL DEFAULT 0, `catchUpDays` INTEGER, PRIMARY KEY(`sourceId`, `generation`, `id`), FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceId`, `generation`, `groupId`) REFERENCES `channel_groups`(`sourceId`, `generation`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceId`, `generation`, `playbackLocatorRef`) REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // This index supports listing a group's channels in name order within one generation. It
        // also covers the channels-to-channel_groups foreign key, so SQLite does not scan the
        // table when a group row is deleted.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_sourceId_generation_groupId_name` ON `channels` (`sourceId`, `generation`, `groupId`, `name`)");
        // This index covers the channels-to-playback_locator_refs foreign key. When a locator row
        // is deleted, SQLite finds the dependent channels through it instead of scanning the whole
        // table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_sourceId_generation_playbackLocatorRef` ON `channels` (`sourceId`, `generation`, `playbackLocatorRef`)");
        // Maps an (aliasKind, aliasHash) pair to one channel per generation. The key leaves out
        // channelId, so two channels cannot claim the same alias of the same kind in one
        // generation; the second insert violates the key. Aliases are deleted along with their
        // channel.
        db.execSQL("CREATE TABLE IF NOT EXISTS `channel_aliases` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `aliasKind` TEXT NOT NULL, `aliasHash` TEXT NOT NULL, `channelId` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `aliasKind`, `aliasHash`), FOREIGN KEY(`sourceId`, `generation`, `channelId`) REFERENCES `channels`(`sourceId`, `generation`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Lets SQLite find all aliases of one channel, and makes cascades from deleted channels
        // use an index lookup instead of a scan.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_channel_aliases_sourceId_generation_channelId` ON `channel_aliases` (`sourceId`, `generation`, `channelId`)");
        // The key is (sourceId, generation, channelId, id), so the same programme id may appear on
        // different channels. Each programme must belong to an existing channel of the same
        // generation and is deleted with it. startUtc and endUtc are both required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `programmes` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL, `channelId` TEXT NOT NULL, `startUtc` INTEGER NOT NULL, `endUtc` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `category` TEXT, `episodeNumber` TEXT, `rating` TEXT, `language` TEXT, PRIMARY KEY(`sourceId`, `generation`, `channelId`, `id`), FOREIGN KEY(`sourceId`, `generation`, `channelId`) REFERENCES `channels`(`sourceId`, `generation`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Ordered by channel and then startUtc and endUtc. A guide query for one channel can
        // therefore scan only that channel's programmes in time order, bounded by a start and end
        // time.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_programmes_sourceId_generation_channelId_startUtc_endUtc` ON `programmes` (`sourceId`, `generation`, `channelId`, `startUtc`, `endUtc`)");
        // kind is part of the key, so one category id can exist separately for each kind in a
        // generation, such as ("s1", 3, "movie", "7") and ("s1", 3, "series", "7").
        // parentStableKey is plain nullable text with no foreign key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `media_categories` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `kind` TEXT NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `parentStableKey` TEXT, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `kind`, `id`), FOREIGN KEY(`sourceId`, `generation`) REFERENCES `source_generations`(`sourceId`, `generation`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Supports listing one kind's categories of a generation in sortOrder order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_media_categories_sourceId_generation_kind_sortOrder` ON `media_categories` (`sourceId`, `generation`, `kind`, `sortOrder`)");
        // A VOD item points at its category through (categoryKind, categoryId), matched against
        // the category's (kind, id), and at a locator in the same generation. Deleting either
        // parent removes the item. The item's own key does not include the category, so an id is
        // unique per generation across all categories.
        db.execSQL("CREATE TABLE IF NOT EXISTS `vod_items` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL, `categoryKind` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `playbackLocatorRef` TEXT NOT NULL, `artworkUri` TEXT, `containerExtension` TEXT, `releaseYear` INTEGER, `durationSeconds` INTEGER, `genre` TEXT, `rating` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `id`), FOREIGN KEY(`sourceId`, `generation`, `categoryKind`, `categoryId`) REFERENCES `media_categories`(`sourceId`, `generation`, `kind`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceId`, `generation`, `playbackLocatorRef`) REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Supports browsing one category's items by name within a generation. Its leading columns
        // also cover the foreign key to media_categories used by cascades.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_sourceId_generation_categoryKind_categoryId_name` ON `vod_items` (`sourceId`, `generation`, `categoryKind`, `categoryId`, `name`)");
        // Covers the foreign key to playback_locator_refs, so deleting a locator finds its VOD
        // items through the index.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_vod_items_sourceId_generation_playbackLocatorRef` ON `vod_items` (`sourceId`, `generation`, `playbackLocatorRef`)");
        // Series mirror VOD items: each sits in a category of the same generation and references a
        // locator through detailsLocatorRef instead of a playback locator. Removing either parent
        // deletes the series, and its seasons and episodes with it through their own cascades.
        db.execSQL("CREATE TABLE IF NOT EXISTS `source_series` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `id` TEXT NOT NULL, `categoryKind` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `detailsLocatorRef` TEXT NOT NULL, `artworkUri` TEXT, `releaseYear` INTEGER, `genre` TEXT, `rating` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `id`), FOREIGN KEY(`sourceId`, `generation`, `categoryKind`, `categoryId`) REFERENCES `media_categories`(`sourceId`, `generation`, `kind`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceId`, `generation`, `detailsLocatorRef`) REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Supports listing one category's series by name and covers the foreign key to
        // media_categories.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_source_series_sourceId_generation_categoryKind_categoryId_name` ON `source_series` (`sourceId`, `generation`, `categoryKind`, `categoryId`, `name`)");
        // Covers the detailsLocatorRef foreign key, so cascades from a deleted locator do not scan
        // source_series.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_source_series_sourceId_generation_detailsLocatorRef` ON `source_series` (`sourceId`, `generation`, `detailsLocatorRef`)");
        // Season ids are unique only within their series: the key (sourceId, generation, seriesId,
        // id) lets two series each have a season "1". episodeCount may be NULL, and nothing here
        // checks it against the episodes that actually exist.
        db.execSQL("CREATE TABLE IF NOT EXISTS `source_seasons` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `seriesId` TEXT NOT NULL, `id` TEXT NOT NULL, `seasonNumber` INTEGER NOT NULL, `name` TEXT NOT NULL, `episodeCount` INTEGER, PRIMARY KEY(`sourceId`, `generation`, `seriesId`, `id`), FOREIGN KEY(`sourceId`, `generation`, `seriesId`) REFERENCES `source_series`(`sourceId`, `generation`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Supports ordering one series' seasons by seasonNumber within a generation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_source_seasons_sourceId_generation_seriesId_seasonNumber` ON `source_seasons` (`sourceId`, `generation`, `seriesId`, `seasonNumber`)");
        // An episode's parent is the season (sourceId, generation, seriesId, seasonId), so it
        // needs both the series and the season id. It is deleted when that season, or the locator
        // it plays from, is removed.
        db.execSQL("CREATE TABLE IF NOT EXISTS `source_episodes` (`sourceId` TEXT NOT NULL, `generation` INTEGER NOT NULL, `seriesId` TEXT NOT NULL, `seasonId` TEXT NOT NULL, `id` TEXT NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `playbackLocatorRef` TEXT NOT NULL, `containerExtension` TEXT, `durationSeconds` INTEGER, `releaseYear` INTEGER, `rating` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`sourceId`, `generation`, `seriesId`, `seasonId`, `id`), FOREIGN KEY(`sourceId`, `generation`, `seriesId`, `seasonId`) REFERENCES `source_seasons`(`sourceId`, `generation`, `seriesId`, `id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceId`, `generation`, `playbackLocatorRef`) REFERENCES `playback_locator_refs`(`sourceId`, `generation`, `locatorRef`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Supports ordering a season's episodes by episodeNumber. It also covers the foreign key
        // to source_seasons.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_source_episodes_sourceId_generation_seriesId_seasonId_episodeNumber` ON `source_episodes` (`sourceId`, `generation`, `seriesId`, `seasonId`, `episodeNumber`)");
        // Covers the foreign key to playback_locator_refs for cascading deletes of episodes.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_source_episodes_sourceId_generation_playbackLocatorRef` ON `source_episodes` (`sourceId`, `generation`, `playbackLocatorRef`)");
        // Favourites reference only the source, not a channel or generation. They therefore
        // survive when a generation is replaced and disappear only when the source is deleted. A
        // channelId stored here may name a channel that no longer exists in the active generation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `favourites` (`sourceId` TEXT NOT NULL, `channelId` TEXT NOT NULL, `createdAtUtc` INTEGER NOT NULL, PRIMARY KEY(`sourceId`, `channelId`), FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // selectedSourceId uses ON DELETE SET NULL, not CASCADE. Deleting the selected source
        // clears the selection and leaves the state row in place. The row is keyed by an integer
        // id.
        db.execSQL("CREATE TABLE IF NOT EXISTS `application_user_state` (`id` INTEGER NOT NULL, `selectedSourceId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`selectedSourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE SET NULL )");
        // Index on the referencing column, so clearing selections when a source is deleted does
        // not scan application_user_state.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_application_user_state_selectedSourceId` ON `application_user_state` (`selectedSourceId`)");
        // Holds at most one row of live-view state per source, since sourceId is the primary key.
        // It is deleted with the source. The group, channel and focus columns are plain nullable
        // text with no foreign keys, so they can outlive the rows they name.
        db.execSQL("CREATE TABLE IF NOT EXISTS `source_live_state` (`sourceId` TEXT NOT NULL, `selectedGroupId` TEXT, `selectedChannelId` TEXT, `guideAnchorUtc` INTEGER, `lastLiveGroupId` TEXT, `lastLiveChannelId` TEXT, `lastLiveGuideAnchorUtc` INTEGER, `lastViewedAtUtc` INTEGER, `lastLogicalFocusKey` TEXT, PRIMARY KEY(`sourceId`), FOREIGN KEY(`sourceId`) REFERENCES `sources`(`sourceId`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // A standalone movie table keyed by an integer id. It has no foreign keys and no sourceId,
        // so it sits outside the per-source cascades above.
        db.execSQL("CREATE TABLE IF NOT EXISTS `movies` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `artworkUri` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Supports listing one category's movies in id order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_movies_category_id` ON `movies` (`category`, `id`)");
        // An FTS4 index over movies' title and synopsis using external content: the text is read
        // from movies by docid, and only the search index is stored here. The four triggers that
        // follow keep this index in step with movies. Without them, searches would return stale or
        // missing rows.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `movies_fts` USING FTS4(`title` TEXT NOT NULL, `synopsis` TEXT NOT NULL, content=`movies`)");
        // Before a movie row changes, removes its old terms from the index under the row's current
        // rowid. The AFTER UPDATE trigger then re-adds them from the new values.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_BEFORE_UPDATE BEFORE UPDATE ON `movies` BEGIN DELETE FROM `movies_fts` WHERE `docid`=OLD.`rowid`; END");
        // Before a movie row is deleted, removes its index entry, which is still readable from
        // movies at that point.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_BEFORE_DELETE BEFORE DELETE ON `movies` BEGIN DELETE FROM `movies_fts` WHERE `docid`=OLD.`rowid`; END");
        // After an update, indexes the new title and synopsis under the row's rowid. For example,
        // editing the title of rowid 7 deletes docid 7 first and then inserts docid 7 with the new
        // title.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_AFTER_UPDATE AFTER UPDATE ON `movies` BEGIN INSERT INTO `movies_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        // After an insert, indexes the new row's title and synopsis under its rowid, so a new
        // movie is searchable as soon as the insert completes.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_AFTER_INSERT AFTER INSERT ON `movies` BEGIN INSERT INTO `movies_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        // A standalone series table, built the same way as movies: an integer key, no foreign
        // keys, and its own FTS index and triggers below.
        db.execSQL("CREATE TABLE IF NOT EXISTS `series` (`id` INTEGER NOT NULL, `title` TEXT NOT NULL, `category` TEXT NOT NULL, `artworkUri` TEXT, `synopsis` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Supports listing one category's series in id order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_series_category_id` ON `series` (`category`, `id`)");
        // An FTS4 index over series' title and synopsis with external content, so the text is read
        // from series by docid.
        db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS `series_fts` USING FTS4(`title` TEXT NOT NULL, `synopsis` TEXT NOT NULL, content=`series`)");
        // Removes a series row's old index entry before an update. This pairs with the AFTER
        // UPDATE trigger that re-adds it.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_BEFORE_UPDATE BEFORE UPDATE ON `series` BEGIN DELETE FROM `series_fts` WHERE `docid`=OLD.`rowid`; END");
        // Removes a series row's index entry before the row is deleted.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_BEFORE_DELETE BEFORE DELETE ON `series` BEGIN DELETE FROM `series_fts` WHERE `docid`=OLD.`rowid`; END");
        // Re-indexes a series row's new title and synopsis under its rowid after an update.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_AFTER_UPDATE AFTER UPDATE ON `series` BEGIN INSERT INTO `series_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        // Indexes a newly inserted series row so it is searchable right away.
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_AFTER_INSERT AFTER INSERT ON `series` BEGIN INSERT INTO `series_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        // Episodes keyed by an integer id. seriesId is a plain integer with no foreign key, so
        // deleting from series does not remove episodes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `episodes` (`id` INTEGER NOT NULL, `seriesId` INTEGER NOT NULL, `seasonNumber` INTEGER NOT NULL, `episodeNumber` INTEGER NOT NULL, `title` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, PRIMARY KEY(`id`))");
        // Supports reading one series' episodes in season and episode order.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_episodes_seriesId_seasonNumber_episodeNumber` ON `episodes` (`seriesId`, `seasonNumber`, `episodeNumber`)");
        // Creates the single-row table in which Room keeps the schema identity that later opens
        // compare against.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one identity row, even if this runs
        // more than once. The stored hash must equal the first hash passed to RoomOpenHelper, or
        // later opens are rejected.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd3f5fe0b9c7cca3f8e0300fff8414ae2')");
      }

      // Used when Room discards the old schema instead of migrating it. Dropping a table also
      // removes its indexes and triggers in SQLite, so only tables are listed. room_master_table
      // is not dropped here. After the drops, each registered callback gets onDestructiveMigration
      // with the same connection.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `sources`");
        db.execSQL("DROP TABLE IF EXISTS `source_capabilities`");
        db.execSQL("DROP TABLE IF EXISTS `source_generations`");
        db.execSQL("DROP TABLE IF EXISTS `playback_locator_refs`");
        db.execSQL("DROP TABLE IF EXISTS `channel_groups`");
        db.execSQL("DROP TABLE IF EXISTS `channels`");
        db.execSQL("DROP TABLE IF EXISTS `channel_aliases`");
        db.execSQL("DROP TABLE IF EXISTS `programmes`");
        db.execSQL("DROP TABLE IF EXISTS `media_categories`");
        db.execSQL("DROP TABLE IF EXISTS `vod_items`");
        db.execSQL("DROP TABLE IF EXISTS `source_series`");
        db.execSQL("DROP TABLE IF EXISTS `source_seasons`");
        db.execSQL("DROP TABLE IF EXISTS `source_episodes`");
        db.execSQL("DROP TABLE IF EXISTS `favourites`");
        db.execSQL("DROP TABLE IF EXISTS `application_user_state`");
        db.execSQL("DROP TABLE IF EXISTS `source_live_state`");
        db.execSQL("DROP TABLE IF EXISTS `movies`");
        db.execSQL("DROP TABLE IF EXISTS `movies_fts`");
        db.execSQL("DROP TABLE IF EXISTS `series`");
        db.execSQL("DROP TABLE IF EXISTS `series_fts`");
        db.execSQL("DROP TABLE IF EXISTS `episodes`");
        // mCallbacks is read once into a local. The null check and the loop then see the same
        // list, even if the field is reassigned meanwhile. A null list simply means no callbacks
        // run.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables on a new file. It only forwards to the registered callbacks,
      // which at that point see a fully built schema.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Runs on every open, after any creation or migration. The order matters: mDatabase is
      // stored first, then foreign keys are enabled, then invalidation tracking is set up, and
      // only then do user callbacks run. Callbacks therefore see cascades and change notifications
      // already active.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // Stores this connection as the database the RoomDatabase methods use.
        mDatabase = db;
        db.execSQL("PRAGMA foreign_keys = ON");
        // Installs the tracking that lets observers hear about writes to the tables listed in
        // createInvalidationTracker.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // DBUtil.dropFtsSyncTriggers removes the FTS content-sync triggers before migrations run.
      // Rows a migration rewrites in movies or series therefore do not fire index updates against
      // a table whose shape may be changing.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Recreates all eight FTS sync triggers once migrations finish, using the same text as
      // createAllTables. If the two copies drift apart, a migrated database and a freshly created
      // one would maintain their search indexes differently.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_BEFORE_UPDATE BEFORE UPDATE ON `movies` BEGIN DELETE FROM `movies_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_BEFORE_DELETE BEFORE DELETE ON `movies` BEGIN DELETE FROM `movies_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_AFTER_UPDATE AFTER UPDATE ON `movies` BEGIN INSERT INTO `movies_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_movies_fts_AFTER_INSERT AFTER INSERT ON `movies` BEGIN INSERT INTO `movies_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_BEFORE_UPDATE BEFORE UPDATE ON `series` BEGIN DELETE FROM `series_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_BEFORE_DELETE BEFORE DELETE ON `series` BEGIN DELETE FROM `series_fts` WHERE `docid`=OLD.`rowid`; END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_AFTER_UPDATE AFTER UPDATE ON `series` BEGIN INSERT INTO `series_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
        db.execSQL("CREATE TRIGGER IF NOT EXISTS room_fts_content_sync_series_fts_AFTER_INSERT AFTER INSERT ON `series` BEGIN INSERT INTO `series_fts`(`docid`, `title`, `synopsis`) VALUES (NEW.`rowid`, NEW.`title`, NEW.`synopsis`); END");
      }

      // Compares every table and both FTS tables in the open file with the schema this code
      // expects. It stops at the first mismatch and returns a failed result, and RoomOpenHelper
      // then refuses the open with the message built here. Each block builds the expected columns,
      // foreign keys and indexes, reads the actual ones with TableInfo.read, and compares the two.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each Column lists the name, type affinity, NOT NULL flag, position in the primary key (0
        // means not part of it), default value text and where the expectation came from. For
        // sources, only sourceId has position 1, which matches PRIMARY KEY(`sourceId`).
        final HashMap<String, TableInfo.Column> _columnsSources = new HashMap<String, TableInfo.Column>(10);
        _columnsSources.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("sourceType", new TableInfo.Column("sourceType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("credentialRef", new TableInfo.Column("credentialRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("activeGeneration", new TableInfo.Column("activeGeneration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("stagingGeneration", new TableInfo.Column("stagingGeneration", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("nextGeneration", new TableInfo.Column("nextGeneration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("refreshState", new TableInfo.Column("refreshState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The expected default "0" matches DEFAULT 0 in createAllTables. If the declared default
        // changes in one place but not the other, validation of sources fails.
        _columnsSources.put("deletionPending", new TableInfo.Column("deletionPending", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsSources.put("transportSecurity", new TableInfo.Column("transportSecurity", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // sources references no other table, so the expected foreign-key set is empty. Any foreign
        // key found on the table would then count as a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysSources = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSources = new HashSet<TableInfo.Index>(1);
        // The arguments are the index name, the unique flag (true here), the columns and their
        // sort orders. They mirror the CREATE UNIQUE INDEX on credentialRef.
        _indicesSources.add(new TableInfo.Index("index_sources_credentialRef", true, Arrays.asList("credentialRef"), Arrays.asList("ASC")));
        final TableInfo _infoSources = new TableInfo("sources", _columnsSources, _foreignKeysSources, _indicesSources);
        final TableInfo _existingSources = TableInfo.read(db, "sources");
        // A mismatch returns immediately, so later tables are not checked and the message names
        // only the first table that differs.
        if (!_infoSources.equals(_existingSources)) {
          // The message names the table, the entity class it is expected to match, and the
          // expected and found descriptions, which helps when comparing a migration's output with
          // this schema.
          return new RoomOpenHelper.ValidationResult(false, "sources(tv.lannetia.player.data.SourceEntity).\n"
                  + " Expected:\n" + _infoSources + "\n"
                  + " Found:\n" + _existingSources);
        }
        final HashMap<String, TableInfo.Column> _columnsSourceCapabilities = new HashMap<String, TableInfo.Column>(2);
        _columnsSourceCapabilities.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceCapabilities.put("capability", new TableInfo.Column("capability", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSourceCapabilities = new HashSet<TableInfo.ForeignKey>(1);
        // ForeignKey takes the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. Here capabilities cascade on delete and do
        // nothing on update, as in CREATE TABLE.
        _foreignKeysSourceCapabilities.add(new TableInfo.ForeignKey("sources", "CASCADE", "NO ACTION", Arrays.asList("sourceId"), Arrays.asList("sourceId")));
        final HashSet<TableInfo.Index> _indicesSourceCapabilities = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSourceCapabilities = new TableInfo("source_capabilities", _columnsSourceCapabilities, _foreignKeysSourceCapabilities, _indicesSourceCapabilities);
        final TableInfo _existingSourceCapabilities = TableInfo.read(db, "source_capabilities");
        if (!_infoSourceCapabilities.equals(_existingSourceCapabilities)) {
          return new RoomOpenHelper.ValidationResult(false, "source_capabilities(tv.lannetia.player.data.SourceCapabilityEntity).\n"
                  + " Expected:\n" + _infoSourceCapabilities + "\n"
                  + " Found:\n" + _existingSourceCapabilities);
        }
        final HashMap<String, TableInfo.Column> _columnsSourceGenerations = new HashMap<String, TableInfo.Column>(4);
        _columnsSourceGenerations.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceGenerations.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceGenerations.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceGenerations.put("createdAtUtc", new TableInfo.Column("createdAtUtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSourceGenerations = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSourceGenerations.add(new TableInfo.ForeignKey("sources", "CASCADE", "NO ACTION", Arrays.asList("sourceId"), Arrays.asList("sourceId")));
        final HashSet<TableInfo.Index> _indicesSourceGenerations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSourceGenerations = new TableInfo("source_generations", _columnsSourceGenerations, _foreignKeysSourceGenerations, _indicesSourceGenerations);
        final TableInfo _existingSourceGenerations = TableInfo.read(db, "source_generations");
        if (!_infoSourceGenerations.equals(_existingSourceGenerations)) {
          return new RoomOpenHelper.ValidationResult(false, "source_generations(tv.lannetia.player.data.SourceGenerationEntity).\n"
                  + " Expected:\n" + _infoSourceGenerations + "\n"
                  + " Found:\n" + _existingSourceGenerations);
        }
        final HashMap<String, TableInfo.Column> _columnsPlaybackLocatorRefs = new HashMap<String, TableInfo.Column>(4);
        _columnsPlaybackLocatorRefs.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackLocatorRefs.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackLocatorRefs.put("locatorRef", new TableInfo.Column("locatorRef", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPlaybackLocatorRefs.put("locatorKind", new TableInfo.Column("locatorKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaybackLocatorRefs = new HashSet<TableInfo.ForeignKey>(1);
        // Composite foreign keys list their columns in matching order. Local (sourceId,
        // generation) must pair position by position with the parent's (sourceId, generation).
        _foreignKeysPlaybackLocatorRefs.add(new TableInfo.ForeignKey("source_generations", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation"), Arrays.asList("sourceId", "generation")));
        final HashSet<TableInfo.Index> _indicesPlaybackLocatorRefs = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaybackLocatorRefs = new TableInfo("playback_locator_refs", _columnsPlaybackLocatorRefs, _foreignKeysPlaybackLocatorRefs, _indicesPlaybackLocatorRefs);
        final TableInfo _existingPlaybackLocatorRefs = TableInfo.read(db, "playback_locator_refs");
        if (!_infoPlaybackLocatorRefs.equals(_existingPlaybackLocatorRefs)) {
          return new RoomOpenHelper.ValidationResult(false, "playback_locator_refs(tv.lannetia.player.data.PlaybackLocatorEntity).\n"
                  + " Expected:\n" + _infoPlaybackLocatorRefs + "\n"
                  + " Found:\n" + _existingPlaybackLocatorRefs);
        }
        final HashMap<String, TableInfo.Column> _columnsChannelGroups = new HashMap<String, TableInfo.Column>(5);
        _columnsChannelGroups.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelGroups.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelGroups.put("id", new TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelGroups.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelGroups = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChannelGroups.add(new TableInfo.ForeignKey("source_generations", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation"), Arrays.asList("sourceId", "generation")));
        final HashSet<TableInfo.Index> _indicesChannelGroups = new HashSet<TableInfo.Index>(1);
        _indicesChannelGroups.add(new TableInfo.Index("index_channel_groups_sourceId_generation_name", false, Arrays.asList("sourceId", "generation", "name"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoChannelGroups = new TableInfo("channel_groups", _columnsChannelGroups, _foreignKeysChannelGroups, _indicesChannelGroups);
        final TableInfo _existingChannelGroups = TableInfo.read(db, "channel_groups");
        if (!_infoChannelGroups.equals(_existingChannelGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "channel_groups(tv.lannetia.player.data.ChannelGroupEntity).\n"
                  + " Expected:\n" + _infoChannelGroups + "\n"
                  + " Found:\n" + _existingChannelGroups);
        }
        final HashMap<String, TableInfo.Column> _columnsChannels = new HashMap<String, TableInfo.Column>(11);
        _columnsChannels.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("id", new TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("groupId", new TableInfo.Column("groupId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("playbackLocatorRef", new TableInfo.Column("playbackLocatorRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("artworkUri", new TableInfo.Column("artworkUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("channelNumber", new TableInfo.Column("channelNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("catchUpAvailable", new TableInfo.Column("catchUpAvailable", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsChannels.put("catchUpDays", new TableInfo.Column("catchUpDays", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannels = new HashSet<TableInfo.ForeignKey>(3);
        _foreignKeysChannels.add(new TableInfo.ForeignKey("source_generations", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation"), Arrays.asList("sourceId", "generation")));
        // The group reference maps local groupId to the parent's id. Its lists are (sourceId,
        // generation, groupId) and (sourceId, generation, id), matching the clause in CREATE
        // TABLE.
        _foreignKeysChannels.add(new TableInfo.ForeignKey("channel_groups", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "groupId"), Arrays.asList("sourceId", "generation", "id")));
        _foreignKeysChannels.add(new TableInfo.ForeignKey("playback_locator_refs", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "playbackLocatorRef"), Arrays.asList("sourceId", "generation", "locatorRef")));
        final HashSet<TableInfo.Index> _indicesChannels = new HashSet<TableInfo.Index>(2);
        _indicesChannels.add(new TableInfo.Index("index_channels_sourceId_generation_groupId_name", false, Arrays.asList("sourceId", "generation", "groupId", "name"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        _indicesChannels.add(new TableInfo.Index("index_channels_sourceId_generation_playbackLocatorRef", false, Arrays.asList("sourceId", "generation", "playbackLocatorRef"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoChannels = new TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels);
        final TableInfo _existingChannels = TableInfo.read(db, "channels");
        if (!_infoChannels.equals(_existingChannels)) {
          return new RoomOpenHelper.ValidationResult(false, "channels(tv.lannetia.player.data.ChannelEntity).\n"
                  + " Expected:\n" + _infoChannels + "\n"
                  + " Found:\n" + _existingChannels);
        }
        final HashMap<String, TableInfo.Column> _columnsChannelAliases = new HashMap<String, TableInfo.Column>(5);
        _columnsChannelAliases.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelAliases.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelAliases.put("aliasKind", new TableInfo.Column("aliasKind", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelAliases.put("aliasHash", new TableInfo.Column("aliasHash", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsChannelAliases.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysChannelAliases = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysChannelAliases.add(new TableInfo.ForeignKey("channels", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "channelId"), Arrays.asList("sourceId", "generation", "id")));
        final HashSet<TableInfo.Index> _indicesChannelAliases = new HashSet<TableInfo.Index>(1);
        _indicesChannelAliases.add(new TableInfo.Index("index_channel_aliases_sourceId_generation_channelId", false, Arrays.asList("sourceId", "generation", "channelId"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoChannelAliases = new TableInfo("channel_aliases", _columnsChannelAliases, _foreignKeysChannelAliases, _indicesChannelAliases);
        final TableInfo _existingChannelAliases = TableInfo.read(db, "channel_aliases");
        if (!_infoChannelAliases.equals(_existingChannelAliases)) {
          return new RoomOpenHelper.ValidationResult(false, "channel_aliases(tv.lannetia.player.data.ChannelAliasEntity).\n"
                  + " Expected:\n" + _infoChannelAliases + "\n"
                  + " Found:\n" + _existingChannelAliases);
        }
        final HashMap<String, TableInfo.Column> _columnsProgrammes = new HashMap<String, TableInfo.Column>(12);
        _columnsProgrammes.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // Primary-key positions follow the PRIMARY KEY clause, not the column order. id is
        // declared before channelId, yet it is position 4 and channelId is position 3, because the
        // key is (sourceId, generation, channelId, id).
        _columnsProgrammes.put("id", new TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("startUtc", new TableInfo.Column("startUtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("endUtc", new TableInfo.Column("endUtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("category", new TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("episodeNumber", new TableInfo.Column("episodeNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("rating", new TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProgrammes.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProgrammes = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysProgrammes.add(new TableInfo.ForeignKey("channels", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "channelId"), Arrays.asList("sourceId", "generation", "id")));
        final HashSet<TableInfo.Index> _indicesProgrammes = new HashSet<TableInfo.Index>(1);
        _indicesProgrammes.add(new TableInfo.Index("index_programmes_sourceId_generation_channelId_startUtc_endUtc", false, Arrays.asList("sourceId", "generation", "channelId", "startUtc", "endUtc"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoProgrammes = new TableInfo("programmes", _columnsProgrammes, _foreignKeysProgrammes, _indicesProgrammes);
        final TableInfo _existingProgrammes = TableInfo.read(db, "programmes");
        if (!_infoProgrammes.equals(_existingProgrammes)) {
          return new RoomOpenHelper.ValidationResult(false, "programmes(tv.lannetia.player.data.ProgrammeEntity).\n"
                  + " Expected:\n" + _infoProgrammes + "\n"
                  + " Found:\n" + _existingProgrammes);
        }
        final HashMap<String, TableInfo.Column> _columnsMediaCategories = new HashMap<String, TableInfo.Column>(7);
        _columnsMediaCategories.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCategories.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCategories.put("kind", new TableInfo.Column("kind", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCategories.put("id", new TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCategories.put("parentStableKey", new TableInfo.Column("parentStableKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCategories.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMediaCategories = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysMediaCategories.add(new TableInfo.ForeignKey("source_generations", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation"), Arrays.asList("sourceId", "generation")));
        final HashSet<TableInfo.Index> _indicesMediaCategories = new HashSet<TableInfo.Index>(1);
        _indicesMediaCategories.add(new TableInfo.Index("index_media_categories_sourceId_generation_kind_sortOrder", false, Arrays.asList("sourceId", "generation", "kind", "sortOrder"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoMediaCategories = new TableInfo("media_categories", _columnsMediaCategories, _foreignKeysMediaCategories, _indicesMediaCategories);
        final TableInfo _existingMediaCategories = TableInfo.read(db, "media_categories");
        if (!_infoMediaCategories.equals(_existingMediaCategories)) {
          return new RoomOpenHelper.ValidationResult(false, "media_categories(tv.lannetia.player.data.MediaCategoryEntity).\n"
                  + " Expected:\n" + _infoMediaCategories + "\n"
                  + " Found:\n" + _existingMediaCategories);
        }
        final HashMap<String, TableInfo.Column> _columnsVodItems = new HashMap<String, TableInfo.Column>(14);
        _columnsVodItems.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("id", new TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("categoryKind", new TableInfo.Column("categoryKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("playbackLocatorRef", new TableInfo.Column("playbackLocatorRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("artworkUri", new TableInfo.Column("artworkUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("releaseYear", new TableInfo.Column("releaseYear", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("genre", new TableInfo.Column("genre", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("rating", new TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVodItems.put("synopsis", new TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVodItems = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysVodItems.add(new TableInfo.ForeignKey("media_categories", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "categoryKind", "categoryId"), Arrays.asList("sourceId", "generation", "kind", "id")));
        _foreignKeysVodItems.add(new TableInfo.ForeignKey("playback_locator_refs", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "playbackLocatorRef"), Arrays.asList("sourceId", "generation", "locatorRef")));
        final HashSet<TableInfo.Index> _indicesVodItems = new HashSet<TableInfo.Index>(2);
        _indicesVodItems.add(new TableInfo.Index("index_vod_items_sourceId_generation_categoryKind_categoryId_name", false, Arrays.asList("sourceId", "generation", "categoryKind", "categoryId", "name"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesVodItems.add(new TableInfo.Index("index_vod_items_sourceId_generation_playbackLocatorRef", false, Arrays.asList("sourceId", "generation", "playbackLocatorRef"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoVodItems = new TableInfo("vod_items", _columnsVodItems, _foreignKeysVodItems, _indicesVodItems);
        final TableInfo _existingVodItems = TableInfo.read(db, "vod_items");
        if (!_infoVodItems.equals(_existingVodItems)) {
          return new RoomOpenHelper.ValidationResult(false, "vod_items(tv.lannetia.player.data.VodItemEntity).\n"
                  + " Expected:\n" + _infoVodItems + "\n"
                  + " Found:\n" + _existingVodItems);
        }
        final HashMap<String, TableInfo.Column> _columnsSourceSeries = new HashMap<String, TableInfo.Column>(12);
        _columnsSourceSeries.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("id", new TableInfo.Column("id", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("categoryKind", new TableInfo.Column("categoryKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("detailsLocatorRef", new TableInfo.Column("detailsLocatorRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("artworkUri", new TableInfo.Column("artworkUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("releaseYear", new TableInfo.Column("releaseYear", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("genre", new TableInfo.Column("genre", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("rating", new TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeries.put("synopsis", new TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSourceSeries = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysSourceSeries.add(new TableInfo.ForeignKey("media_categories", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "categoryKind", "categoryId"), Arrays.asList("sourceId", "generation", "kind", "id")));
        _foreignKeysSourceSeries.add(new TableInfo.ForeignKey("playback_locator_refs", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "detailsLocatorRef"), Arrays.asList("sourceId", "generation", "locatorRef")));
        final HashSet<TableInfo.Index> _indicesSourceSeries = new HashSet<TableInfo.Index>(2);
        _indicesSourceSeries.add(new TableInfo.Index("index_source_series_sourceId_generation_categoryKind_categoryId_name", false, Arrays.asList("sourceId", "generation", "categoryKind", "categoryId", "name"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesSourceSeries.add(new TableInfo.Index("index_source_series_sourceId_generation_detailsLocatorRef", false, Arrays.asList("sourceId", "generation", "detailsLocatorRef"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSourceSeries = new TableInfo("source_series", _columnsSourceSeries, _foreignKeysSourceSeries, _indicesSourceSeries);
        final TableInfo _existingSourceSeries = TableInfo.read(db, "source_series");
        if (!_infoSourceSeries.equals(_existingSourceSeries)) {
          return new RoomOpenHelper.ValidationResult(false, "source_series(tv.lannetia.player.data.SourceSeriesEntity).\n"
                  + " Expected:\n" + _infoSourceSeries + "\n"
                  + " Found:\n" + _existingSourceSeries);
        }
        final HashMap<String, TableInfo.Column> _columnsSourceSeasons = new HashMap<String, TableInfo.Column>(7);
        _columnsSourceSeasons.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeasons.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeasons.put("seriesId", new TableInfo.Column("seriesId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeasons.put("id", new TableInfo.Column("id", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeasons.put("seasonNumber", new TableInfo.Column("seasonNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeasons.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceSeasons.put("episodeCount", new TableInfo.Column("episodeCount", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSourceSeasons = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSourceSeasons.add(new TableInfo.ForeignKey("source_series", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "seriesId"), Arrays.asList("sourceId", "generation", "id")));
        final HashSet<TableInfo.Index> _indicesSourceSeasons = new HashSet<TableInfo.Index>(1);
        _indicesSourceSeasons.add(new TableInfo.Index("index_source_seasons_sourceId_generation_seriesId_seasonNumber", false, Arrays.asList("sourceId", "generation", "seriesId", "seasonNumber"), Arrays.asList("ASC", "ASC", "ASC", "ASC")));
        final TableInfo _infoSourceSeasons = new TableInfo("source_seasons", _columnsSourceSeasons, _foreignKeysSourceSeasons, _indicesSourceSeasons);
        final TableInfo _existingSourceSeasons = TableInfo.read(db, "source_seasons");
        if (!_infoSourceSeasons.equals(_existingSourceSeasons)) {
          return new RoomOpenHelper.ValidationResult(false, "source_seasons(tv.lannetia.player.data.SourceSeasonEntity).\n"
                  + " Expected:\n" + _infoSourceSeasons + "\n"
                  + " Found:\n" + _existingSourceSeasons);
        }
        final HashMap<String, TableInfo.Column> _columnsSourceEpisodes = new HashMap<String, TableInfo.Column>(13);
        _columnsSourceEpisodes.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("generation", new TableInfo.Column("generation", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("seriesId", new TableInfo.Column("seriesId", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("seasonId", new TableInfo.Column("seasonId", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("id", new TableInfo.Column("id", "TEXT", true, 5, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("episodeNumber", new TableInfo.Column("episodeNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("playbackLocatorRef", new TableInfo.Column("playbackLocatorRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("durationSeconds", new TableInfo.Column("durationSeconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("releaseYear", new TableInfo.Column("releaseYear", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("rating", new TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceEpisodes.put("synopsis", new TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSourceEpisodes = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysSourceEpisodes.add(new TableInfo.ForeignKey("source_seasons", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "seriesId", "seasonId"), Arrays.asList("sourceId", "generation", "seriesId", "id")));
        _foreignKeysSourceEpisodes.add(new TableInfo.ForeignKey("playback_locator_refs", "CASCADE", "NO ACTION", Arrays.asList("sourceId", "generation", "playbackLocatorRef"), Arrays.asList("sourceId", "generation", "locatorRef")));
        final HashSet<TableInfo.Index> _indicesSourceEpisodes = new HashSet<TableInfo.Index>(2);
        _indicesSourceEpisodes.add(new TableInfo.Index("index_source_episodes_sourceId_generation_seriesId_seasonId_episodeNumber", false, Arrays.asList("sourceId", "generation", "seriesId", "seasonId", "episodeNumber"), Arrays.asList("ASC", "ASC", "ASC", "ASC", "ASC")));
        _indicesSourceEpisodes.add(new TableInfo.Index("index_source_episodes_sourceId_generation_playbackLocatorRef", false, Arrays.asList("sourceId", "generation", "playbackLocatorRef"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoSourceEpisodes = new TableInfo("source_episodes", _columnsSourceEpisodes, _foreignKeysSourceEpisodes, _indicesSourceEpisodes);
        final TableInfo _existingSourceEpisodes = TableInfo.read(db, "source_episodes");
        if (!_infoSourceEpisodes.equals(_existingSourceEpisodes)) {
          return new RoomOpenHelper.ValidationResult(false, "source_episodes(tv.lannetia.player.data.SourceEpisodeEntity).\n"
                  + " Expected:\n" + _infoSourceEpisodes + "\n"
                  + " Found:\n" + _existingSourceEpisodes);
        }
        final HashMap<String, TableInfo.Column> _columnsFavourites = new HashMap<String, TableInfo.Column>(3);
        _columnsFavourites.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("channelId", new TableInfo.Column("channelId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFavourites.put("createdAtUtc", new TableInfo.Column("createdAtUtc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavourites = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysFavourites.add(new TableInfo.ForeignKey("sources", "CASCADE", "NO ACTION", Arrays.asList("sourceId"), Arrays.asList("sourceId")));
        final HashSet<TableInfo.Index> _indicesFavourites = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavourites = new TableInfo("favourites", _columnsFavourites, _foreignKeysFavourites, _indicesFavourites);
        final TableInfo _existingFavourites = TableInfo.read(db, "favourites");
        if (!_infoFavourites.equals(_existingFavourites)) {
          return new RoomOpenHelper.ValidationResult(false, "favourites(tv.lannetia.player.data.FavouriteEntity).\n"
                  + " Expected:\n" + _infoFavourites + "\n"
                  + " Found:\n" + _existingFavourites);
        }
        final HashMap<String, TableInfo.Column> _columnsApplicationUserState = new HashMap<String, TableInfo.Column>(2);
        _columnsApplicationUserState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsApplicationUserState.put("selectedSourceId", new TableInfo.Column("selectedSourceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysApplicationUserState = new HashSet<TableInfo.ForeignKey>(1);
        // ON DELETE here is "SET NULL", unlike the cascades elsewhere. If CREATE TABLE and this
        // expectation disagree on the action, validation fails.
        _foreignKeysApplicationUserState.add(new TableInfo.ForeignKey("sources", "SET NULL", "NO ACTION", Arrays.asList("selectedSourceId"), Arrays.asList("sourceId")));
        final HashSet<TableInfo.Index> _indicesApplicationUserState = new HashSet<TableInfo.Index>(1);
        _indicesApplicationUserState.add(new TableInfo.Index("index_application_user_state_selectedSourceId", false, Arrays.asList("selectedSourceId"), Arrays.asList("ASC")));
        final TableInfo _infoApplicationUserState = new TableInfo("application_user_state", _columnsApplicationUserState, _foreignKeysApplicationUserState, _indicesApplicationUserState);
        final TableInfo _existingApplicationUserState = TableInfo.read(db, "application_user_state");
        if (!_infoApplicationUserState.equals(_existingApplicationUserState)) {
          return new RoomOpenHelper.ValidationResult(false, "application_user_state(tv.lannetia.player.data.ApplicationUserStateEntity).\n"
                  + " Expected:\n" + _infoApplicationUserState + "\n"
                  + " Found:\n" + _existingApplicationUserState);
        }
        final HashMap<String, TableInfo.Column> _columnsSourceLiveState = new HashMap<String, TableInfo.Column>(9);
        _columnsSourceLiveState.put("sourceId", new TableInfo.Column("sourceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("selectedGroupId", new TableInfo.Column("selectedGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("selectedChannelId", new TableInfo.Column("selectedChannelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("guideAnchorUtc", new TableInfo.Column("guideAnchorUtc", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("lastLiveGroupId", new TableInfo.Column("lastLiveGroupId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("lastLiveChannelId", new TableInfo.Column("lastLiveChannelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("lastLiveGuideAnchorUtc", new TableInfo.Column("lastLiveGuideAnchorUtc", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("lastViewedAtUtc", new TableInfo.Column("lastViewedAtUtc", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSourceLiveState.put("lastLogicalFocusKey", new TableInfo.Column("lastLogicalFocusKey", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSourceLiveState = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysSourceLiveState.add(new TableInfo.ForeignKey("sources", "CASCADE", "NO ACTION", Arrays.asList("sourceId"), Arrays.asList("sourceId")));
        final HashSet<TableInfo.Index> _indicesSourceLiveState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSourceLiveState = new TableInfo("source_live_state", _columnsSourceLiveState, _foreignKeysSourceLiveState, _indicesSourceLiveState);
        final TableInfo _existingSourceLiveState = TableInfo.read(db, "source_live_state");
        if (!_infoSourceLiveState.equals(_existingSourceLiveState)) {
          return new RoomOpenHelper.ValidationResult(false, "source_live_state(tv.lannetia.player.data.SourceLiveStateEntity).\n"
                  + " Expected:\n" + _infoSourceLiveState + "\n"
                  + " Found:\n" + _existingSourceLiveState);
        }
        final HashMap<String, TableInfo.Column> _columnsMovies = new HashMap<String, TableInfo.Column>(5);
        _columnsMovies.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovies.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovies.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovies.put("artworkUri", new TableInfo.Column("artworkUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMovies.put("synopsis", new TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMovies = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMovies = new HashSet<TableInfo.Index>(1);
        _indicesMovies.add(new TableInfo.Index("index_movies_category_id", false, Arrays.asList("category", "id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoMovies = new TableInfo("movies", _columnsMovies, _foreignKeysMovies, _indicesMovies);
        final TableInfo _existingMovies = TableInfo.read(db, "movies");
        if (!_infoMovies.equals(_existingMovies)) {
          return new RoomOpenHelper.ValidationResult(false, "movies(tv.lannetia.player.data.MovieEntity).\n"
                  + " Expected:\n" + _infoMovies + "\n"
                  + " Found:\n" + _existingMovies);
        }
        // For FTS tables only the column names, the table name and the options parsed from the
        // creation SQL are compared. The TEXT NOT NULL markers in the CREATE statement are not
        // part of the check.
        final HashSet<String> _columnsMoviesFts = new HashSet<String>(2);
        _columnsMoviesFts.add("title");
        _columnsMoviesFts.add("synopsis");
        // The expected creation SQL must match createAllTables exactly, including the
        // content=`movies` option. FtsTableInfo compares the options it extracts from it with
        // those read from the file.
        final FtsTableInfo _infoMoviesFts = new FtsTableInfo("movies_fts", _columnsMoviesFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `movies_fts` USING FTS4(`title` TEXT NOT NULL, `synopsis` TEXT NOT NULL, content=`movies`)");
        final FtsTableInfo _existingMoviesFts = FtsTableInfo.read(db, "movies_fts");
        if (!_infoMoviesFts.equals(_existingMoviesFts)) {
          return new RoomOpenHelper.ValidationResult(false, "movies_fts(tv.lannetia.player.data.MovieFts).\n"
                  + " Expected:\n" + _infoMoviesFts + "\n"
                  + " Found:\n" + _existingMoviesFts);
        }
        final HashMap<String, TableInfo.Column> _columnsSeries = new HashMap<String, TableInfo.Column>(5);
        _columnsSeries.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeries.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeries.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeries.put("artworkUri", new TableInfo.Column("artworkUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSeries.put("synopsis", new TableInfo.Column("synopsis", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeries = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeries = new HashSet<TableInfo.Index>(1);
        _indicesSeries.add(new TableInfo.Index("index_series_category_id", false, Arrays.asList("category", "id"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSeries = new TableInfo("series", _columnsSeries, _foreignKeysSeries, _indicesSeries);
        final TableInfo _existingSeries = TableInfo.read(db, "series");
        if (!_infoSeries.equals(_existingSeries)) {
          return new RoomOpenHelper.ValidationResult(false, "series(tv.lannetia.player.data.SeriesEntity).\n"
                  + " Expected:\n" + _infoSeries + "\n"
                  + " Found:\n" + _existingSeries);
        }
        final HashSet<String> _columnsSeriesFts = new HashSet<String>(2);
        _columnsSeriesFts.add("title");
        _columnsSeriesFts.add("synopsis");
        // Same FTS check as for movies_fts, with content pointing at series.
        final FtsTableInfo _infoSeriesFts = new FtsTableInfo("series_fts", _columnsSeriesFts, "CREATE VIRTUAL TABLE IF NOT EXISTS `series_fts` USING FTS4(`title` TEXT NOT NULL, `synopsis` TEXT NOT NULL, content=`series`)");
        final FtsTableInfo _existingSeriesFts = FtsTableInfo.read(db, "series_fts");
        if (!_infoSeriesFts.equals(_existingSeriesFts)) {
          return new RoomOpenHelper.ValidationResult(false, "series_fts(tv.lannetia.player.data.SeriesFts).\n"
                  + " Expected:\n" + _infoSeriesFts + "\n"
                  + " Found:\n" + _existingSeriesFts);
        }
        final HashMap<String, TableInfo.Column> _columnsEpisodes = new HashMap<String, TableInfo.Column>(6);
        _columnsEpisodes.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("seriesId", new TableInfo.Column("seriesId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("seasonNumber", new TableInfo.Column("seasonNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("episodeNumber", new TableInfo.Column("episodeNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEpisodes.put("mediaUri", new TableInfo.Column("mediaUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEpisodes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEpisodes = new HashSet<TableInfo.Index>(1);
        _indicesEpisodes.add(new TableInfo.Index("index_episodes_seriesId_seasonNumber_episodeNumber", false, Arrays.asList("seriesId", "seasonNumber", "episodeNumber"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoEpisodes = new TableInfo("episodes", _columnsEpisodes, _foreignKeysEpisodes, _indicesEpisodes);
        final TableInfo _existingEpisodes = TableInfo.read(db, "episodes");
        if (!_infoEpisodes.equals(_existingEpisodes)) {
          return new RoomOpenHelper.ValidationResult(false, "episodes(tv.lannetia.player.data.EpisodeEntity).\n"
                  + " Expected:\n" + _infoEpisodes + "\n"
                  + " Found:\n" + _existingEpisodes);
        }
        // Reached only if every table and FTS table matched. A valid result lets the open proceed.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d3f5fe0b9c7cca3f8e0300fff8414ae2", "6b748a4544025a62600564c8d8697512");
    // Builds the SQLite configuration from the Room config's context and name, with the
    // RoomOpenHelper above as the callback. All create, upgrade and open events therefore pass
    // through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the configuration, so whichever SupportSQLiteOpenHelper
    // implementation was configured is the one used here.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Lists the tables whose writes observers can follow. The shadow map links each FTS table to its
  // content table. Observing movies_fts is therefore tracked through changes to movies, because
  // the FTS rows are maintained by triggers on movies.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Maps each FTS table name to the content table whose writes stand in for it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(2);
    _shadowTablesMap.put("movies_fts", "movies");
    _shadowTablesMap.put("series_fts", "series");
    // There are no database views, so no view-to-table expansion is needed.
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Every table created in createAllTables appears here. A table added to the schema but left
    // out of this list would never notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "sources", "source_capabilities", "source_generations", "playback_locator_refs", "channel_groups", "channels", "channel_aliases", "programmes", "media_categories", "vod_items", "source_series", "source_seasons", "source_episodes", "favourites", "application_user_state", "source_live_state", "movies", "movies_fts", "series", "series_fts", "episodes");
  }

  // Deletes every row in every table in one transaction, then checkpoints the write-ahead log and
  // vacuums the file. The checkpoint and vacuum run in the finally block, so they also run when a
  // delete fails and the transaction rolls back.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    // Opening the writable database here runs the open callbacks first if no connection exists
    // yet, so foreign keys are already on.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    final boolean _supportsDeferForeignKeys = true;
    try {
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = FALSE");
      }
      // The transaction makes the wipe all-or-nothing: if any DELETE fails, endTransaction without
      // setTransactionSuccessful rolls every table back.
      super.beginTransaction();
      if (_supportsDeferForeignKeys) {
        // defer_foreign_keys postpones foreign-key checks until commit and clears itself when the
        // transaction ends. The deletes can therefore run in any order without failing midway, as
        // long as no dangling references remain by the time of commit.
        _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      }
      // sources is cleared first. With foreign keys on, its cascades also empty capabilities,
      // generations and all content under them, favourites and live state, and they null the
      // selection in application_user_state. The later DELETEs then catch any rows the cascades
      // did not reach.
      _db.execSQL("DELETE FROM `sources`");
      _db.execSQL("DELETE FROM `source_capabilities`");
      _db.execSQL("DELETE FROM `source_generations`");
      _db.execSQL("DELETE FROM `playback_locator_refs`");
      _db.execSQL("DELETE FROM `channel_groups`");
      _db.execSQL("DELETE FROM `channels`");
      _db.execSQL("DELETE FROM `channel_aliases`");
      _db.execSQL("DELETE FROM `programmes`");
      _db.execSQL("DELETE FROM `media_categories`");
      _db.execSQL("DELETE FROM `vod_items`");
      _db.execSQL("DELETE FROM `source_series`");
      _db.execSQL("DELETE FROM `source_seasons`");
      _db.execSQL("DELETE FROM `source_episodes`");
      _db.execSQL("DELETE FROM `favourites`");
      _db.execSQL("DELETE FROM `application_user_state`");
      _db.execSQL("DELETE FROM `source_live_state`");
      _db.execSQL("DELETE FROM `movies`");
      _db.execSQL("DELETE FROM `movies_fts`");
      _db.execSQL("DELETE FROM `series`");
      _db.execSQL("DELETE FROM `series_fts`");
      _db.execSQL("DELETE FROM `episodes`");
      // Marks the transaction for commit. If an exception escapes any DELETE, this is skipped and
      // the finally block rolls back.
      super.setTransactionSuccessful();
    } finally {
      // Commits or rolls back. The deferred foreign-key checks run here on commit.
      super.endTransaction();
      if (!_supportsDeferForeignKeys) {
        _db.execSQL("PRAGMA foreign_keys = TRUE");
      }
      // A FULL checkpoint copies write-ahead log pages into the main file. The cursor is closed at
      // once because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction. It is skipped when an outer transaction is still
      // open, for example when clearAllTables was called from within another transaction.
      if (!_db.inTransaction()) {
        // Rebuilds the file, so pages freed by the deletes are returned instead of staying as free
        // space.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Tells Room which type-converter classes each DAO needs. Room checks these against the
  // converters supplied when the database is built, so a missing one fails early instead of at
  // query time. Each DAO implementation reports its own list.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(TVUEDao.class, TVUEDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SourceStorageDao.class, SourceStorageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserStateDao.class, UserStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(CatalogueQueryDao.class, CatalogueQueryDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // No auto-migration specs are needed, so an empty set is returned. Room then has no spec
  // instances to require from the builder.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No automatic migrations are defined, so the list is empty. Upgrades from older versions rely
  // on migrations supplied to the builder or on destructive fallback through dropAllTables.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The unlocked read serves the common case, and the second check
  // inside the lock stops two threads that raced past the first check from each building an
  // instance. The return inside the lock hands back whichever instance won.
  @Override
  public TVUEDao dao() {
    if (_tVUEDao != null) {
      return _tVUEDao;
    } else {
      synchronized(this) {
        if(_tVUEDao == null) {
          _tVUEDao = new TVUEDao_Impl(this);
        }
        return _tVUEDao;
      }
    }
  }

  // Lazily builds and caches the SourceStorageDao with the same double-checked locking on this
  // instance, which is shared with the other three accessors.
  @Override
  public SourceStorageDao sourceDao() {
    if (_sourceStorageDao != null) {
      return _sourceStorageDao;
    } else {
      synchronized(this) {
        if(_sourceStorageDao == null) {
          _sourceStorageDao = new SourceStorageDao_Impl(this);
        }
        return _sourceStorageDao;
      }
    }
  }

  // Lazily builds and caches the UserStateDao. Like the other accessors it locks on this instance,
  // so creating any one DAO briefly blocks the others.
  @Override
  public UserStateDao userStateDao() {
    if (_userStateDao != null) {
      return _userStateDao;
    } else {
      synchronized(this) {
        if(_userStateDao == null) {
          _userStateDao = new UserStateDao_Impl(this);
        }
        return _userStateDao;
      }
    }
  }

  // Lazily builds and caches the CatalogueQueryDao with the same double-checked pattern, returning
  // the single shared instance after the first call.
  @Override
  public CatalogueQueryDao catalogueDao$app_debug() {
    if (_catalogueQueryDao != null) {
      return _catalogueQueryDao;
    } else {
      synchronized(this) {
        if(_catalogueQueryDao == null) {
          _catalogueQueryDao = new CatalogueQueryDao_Impl(this);
        }
        return _catalogueQueryDao;
      }
    }
  }
}
