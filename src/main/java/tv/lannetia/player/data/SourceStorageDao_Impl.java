/*
 * Implements SourceStorageDao on Room. Each method wraps one SQL statement, or one batch insert,
 * in CoroutinesRoom.execute so Kotlin callers can suspend on it; writes run inside a transaction
 * and reads can be cancelled through a CancellationSignal. Bookkeeping for each source lives on
 * its sources row: activeGeneration, stagingGeneration, nextGeneration, refreshState and
 * deletionPending. Content rows are keyed by sourceId plus generation, so one generation can be
 * filled and counted while another stays active. The guarded UPDATEs return how many rows changed,
 * which tells the caller whether the guard matched.
 */
package tv.lannetia.player.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SourceStorageDao_Impl implements SourceStorageDao {
  // Every adapter, statement, transaction and query in this class runs against this database.
  private final RoomDatabase __db;

  // Each insertion adapter holds one INSERT OR REPLACE statement for one table and binds an
  // entity's getters into it. The insert and put methods only hand entities to the matching
  // adapter.
  private final EntityInsertionAdapter<SourceEntity> __insertionAdapterOfSourceEntity;

  private final EntityInsertionAdapter<SourceGenerationEntity> __insertionAdapterOfSourceGenerationEntity;

  private final EntityInsertionAdapter<PlaybackLocatorEntity> __insertionAdapterOfPlaybackLocatorEntity;

  private final EntityInsertionAdapter<ChannelGroupEntity> __insertionAdapterOfChannelGroupEntity;

  private final EntityInsertionAdapter<ChannelEntity> __insertionAdapterOfChannelEntity;

  private final EntityInsertionAdapter<ChannelAliasEntity> __insertionAdapterOfChannelAliasEntity;

  private final EntityInsertionAdapter<ProgrammeEntity> __insertionAdapterOfProgrammeEntity;

  private final EntityInsertionAdapter<VodItemEntity> __insertionAdapterOfVodItemEntity;

  private final EntityInsertionAdapter<SourceSeriesEntity> __insertionAdapterOfSourceSeriesEntity;

  private final EntityInsertionAdapter<SourceSeasonEntity> __insertionAdapterOfSourceSeasonEntity;

  private final EntityInsertionAdapter<SourceEpisodeEntity> __insertionAdapterOfSourceEpisodeEntity;

  private final EntityInsertionAdapter<MediaCategoryEntity> __insertionAdapterOfMediaCategoryEntity;

  // Capabilities are keyed by sourceId alone, without a generation, so all generations of a source
  // share them.
  private final EntityInsertionAdapter<SourceCapabilityEntity> __insertionAdapterOfSourceCapabilityEntity;

  // Builds all thirteen adapters against the same database, one per entity table written by this
  // class.
  public SourceStorageDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSourceEntity = new EntityInsertionAdapter<SourceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // INSERT OR REPLACE acts as an upsert. If a row with the same primary key or unique value
        // exists, SQLite deletes it and inserts this one, so every column is overwritten,
        // including the generation pointers and deletionPending.
        return "INSERT OR REPLACE INTO `sources` (`sourceId`,`displayName`,`sourceType`,`credentialRef`,`activeGeneration`,`stagingGeneration`,`nextGeneration`,`refreshState`,`deletionPending`,`transportSecurity`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceEntity entity) {
        // Bind indices are 1-based and follow the column list in createQuery exactly. Adding or
        // reordering a column means renumbering every bind after it.
        statement.bindString(1, entity.getSourceId());
        statement.bindString(2, entity.getDisplayName());
        statement.bindString(3, entity.getSourceType());
        // Nullable properties bind SQL NULL explicitly. That lets IS NULL tests elsewhere, such as
        // stagingGeneration IS NULL in claimStaging, see them as unset.
        if (entity.getCredentialRef() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getCredentialRef());
        }
        if (entity.getActiveGeneration() == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, entity.getActiveGeneration());
        }
        if (entity.getStagingGeneration() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getStagingGeneration());
        }
        // nextGeneration is a plain long, so it is always bound and never NULL.
        statement.bindLong(7, entity.getNextGeneration());
        statement.bindString(8, entity.getRefreshState());
        // Booleans are stored as 1 or 0. The queries compare deletionPending with 0 and 1, and the
        // cursor converter reads any non-zero value back as true.
        statement.bindLong(9, entity.getDeletionPending() ? 1 : 0);
        if (entity.getTransportSecurity() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getTransportSecurity());
        }
      }
    };
    this.__insertionAdapterOfSourceGenerationEntity = new EntityInsertionAdapter<SourceGenerationEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Records one generation of a source with its state string and creation time. A row that
        // conflicts on its key is replaced rather than duplicated.
        return "INSERT OR REPLACE INTO `source_generations` (`sourceId`,`generation`,`state`,`createdAtUtc`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceGenerationEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getState());
        statement.bindLong(4, entity.getCreatedAtUtc());
      }
    };
    this.__insertionAdapterOfPlaybackLocatorEntity = new EntityInsertionAdapter<PlaybackLocatorEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Locator references are stored per source and generation. missingLocatorCount and
        // activeSeriesDetailsLocator later match locatorRef against the locator columns of
        // channels, VOD items, episodes and series.
        return "INSERT OR REPLACE INTO `playback_locator_refs` (`sourceId`,`generation`,`locatorRef`,`locatorKind`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final PlaybackLocatorEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getLocatorRef());
        statement.bindString(4, entity.getLocatorKind());
      }
    };
    this.__insertionAdapterOfChannelGroupEntity = new EntityInsertionAdapter<ChannelGroupEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Channel groups carry a sortOrder integer alongside the id and name, so the order can be
        // stored independently of insertion order.
        return "INSERT OR REPLACE INTO `channel_groups` (`sourceId`,`generation`,`id`,`name`,`sortOrder`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final ChannelGroupEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getId());
        statement.bindString(4, entity.getName());
        statement.bindLong(5, entity.getSortOrder());
      }
    };
    this.__insertionAdapterOfChannelEntity = new EntityInsertionAdapter<ChannelEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Each channel row carries its group, its playback locator reference and optional artwork,
        // number, container extension and catch-up days. fillStagedArtwork can later overwrite
        // artworkUri in place.
        return "INSERT OR REPLACE INTO `channels` (`sourceId`,`generation`,`id`,`name`,`groupId`,`playbackLocatorRef`,`artworkUri`,`channelNumber`,`containerExtension`,`catchUpAvailable`,`catchUpDays`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final ChannelEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getId());
        statement.bindString(4, entity.getName());
        statement.bindString(5, entity.getGroupId());
        statement.bindString(6, entity.getPlaybackLocatorRef());
        if (entity.getArtworkUri() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getArtworkUri());
        }
        if (entity.getChannelNumber() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getChannelNumber());
        }
        if (entity.getContainerExtension() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getContainerExtension());
        }
        // catchUpAvailable is stored as 1 or 0, while catchUpDays stays NULL on its own when
        // absent, so the two are independent columns.
        statement.bindLong(10, entity.getCatchUpAvailable() ? 1 : 0);
        if (entity.getCatchUpDays() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCatchUpDays());
        }
      }
    };
    this.__insertionAdapterOfChannelAliasEntity = new EntityInsertionAdapter<ChannelAliasEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Each alias maps an aliasKind and an aliasHash to a channelId within one source and
        // generation; stagedChannelId reads these back.
        return "INSERT OR REPLACE INTO `channel_aliases` (`sourceId`,`generation`,`aliasKind`,`aliasHash`,`channelId`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final ChannelAliasEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getAliasKind());
        statement.bindString(4, entity.getAliasHash());
        statement.bindString(5, entity.getChannelId());
      }
    };
    this.__insertionAdapterOfProgrammeEntity = new EntityInsertionAdapter<ProgrammeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // startUtc and endUtc are stored as integers. Category, episode number, rating and
        // language may each be NULL.
        return "INSERT OR REPLACE INTO `programmes` (`sourceId`,`generation`,`id`,`channelId`,`startUtc`,`endUtc`,`title`,`description`,`category`,`episodeNumber`,`rating`,`language`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final ProgrammeEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getId());
        statement.bindString(4, entity.getChannelId());
        statement.bindLong(5, entity.getStartUtc());
        statement.bindLong(6, entity.getEndUtc());
        statement.bindString(7, entity.getTitle());
        statement.bindString(8, entity.getDescription());
        if (entity.getCategory() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCategory());
        }
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getEpisodeNumber());
        }
        if (entity.getRating() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRating());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLanguage());
        }
      }
    };
    this.__insertionAdapterOfVodItemEntity = new EntityInsertionAdapter<VodItemEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // VOD items carry a categoryKind and categoryId plus a playback locator reference. Release
        // year and duration bind as integers, or NULL when absent.
        return "INSERT OR REPLACE INTO `vod_items` (`sourceId`,`generation`,`id`,`categoryKind`,`categoryId`,`name`,`playbackLocatorRef`,`artworkUri`,`containerExtension`,`releaseYear`,`durationSeconds`,`genre`,`rating`,`synopsis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final VodItemEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getId());
        statement.bindString(4, entity.getCategoryKind());
        statement.bindString(5, entity.getCategoryId());
        statement.bindString(6, entity.getName());
        statement.bindString(7, entity.getPlaybackLocatorRef());
        if (entity.getArtworkUri() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getArtworkUri());
        }
        if (entity.getContainerExtension() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getContainerExtension());
        }
        if (entity.getReleaseYear() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getReleaseYear());
        }
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getDurationSeconds());
        }
        if (entity.getGenre() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getGenre());
        }
        if (entity.getRating() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getRating());
        }
        statement.bindString(14, entity.getSynopsis());
      }
    };
    this.__insertionAdapterOfSourceSeriesEntity = new EntityInsertionAdapter<SourceSeriesEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Series rows hold a non-null detailsLocatorRef instead of a playback locator.
        // activeSeriesDetailsLocator joins it with playback_locator_refs.
        return "INSERT OR REPLACE INTO `source_series` (`sourceId`,`generation`,`id`,`categoryKind`,`categoryId`,`name`,`detailsLocatorRef`,`artworkUri`,`releaseYear`,`genre`,`rating`,`synopsis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceSeriesEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getId());
        statement.bindString(4, entity.getCategoryKind());
        statement.bindString(5, entity.getCategoryId());
        statement.bindString(6, entity.getName());
        statement.bindString(7, entity.getDetailsLocatorRef());
        if (entity.getArtworkUri() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getArtworkUri());
        }
        if (entity.getReleaseYear() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getReleaseYear());
        }
        if (entity.getGenre() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getGenre());
        }
        if (entity.getRating() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getRating());
        }
        statement.bindString(12, entity.getSynopsis());
      }
    };
    this.__insertionAdapterOfSourceSeasonEntity = new EntityInsertionAdapter<SourceSeasonEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Seasons belong to a series through seriesId. episodeCount is NULL when unknown, not 0.
        return "INSERT OR REPLACE INTO `source_seasons` (`sourceId`,`generation`,`seriesId`,`id`,`seasonNumber`,`name`,`episodeCount`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceSeasonEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getSeriesId());
        statement.bindString(4, entity.getId());
        statement.bindLong(5, entity.getSeasonNumber());
        statement.bindString(6, entity.getName());
        if (entity.getEpisodeCount() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getEpisodeCount());
        }
      }
    };
    this.__insertionAdapterOfSourceEpisodeEntity = new EntityInsertionAdapter<SourceEpisodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Episodes reference both seriesId and seasonId and carry their own playback locator
        // reference, which missingLocatorCount also checks.
        return "INSERT OR REPLACE INTO `source_episodes` (`sourceId`,`generation`,`seriesId`,`seasonId`,`id`,`episodeNumber`,`title`,`playbackLocatorRef`,`containerExtension`,`durationSeconds`,`releaseYear`,`rating`,`synopsis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceEpisodeEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getSeriesId());
        statement.bindString(4, entity.getSeasonId());
        statement.bindString(5, entity.getId());
        statement.bindLong(6, entity.getEpisodeNumber());
        statement.bindString(7, entity.getTitle());
        statement.bindString(8, entity.getPlaybackLocatorRef());
        if (entity.getContainerExtension() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getContainerExtension());
        }
        if (entity.getDurationSeconds() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getDurationSeconds());
        }
        if (entity.getReleaseYear() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getReleaseYear());
        }
        if (entity.getRating() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getRating());
        }
        statement.bindString(13, entity.getSynopsis());
      }
    };
    this.__insertionAdapterOfMediaCategoryEntity = new EntityInsertionAdapter<MediaCategoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Media categories have a kind, an optional parentStableKey that is NULL for top-level
        // entries, and a sortOrder.
        return "INSERT OR REPLACE INTO `media_categories` (`sourceId`,`generation`,`kind`,`id`,`name`,`parentStableKey`,`sortOrder`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final MediaCategoryEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindLong(2, entity.getGeneration());
        statement.bindString(3, entity.getKind());
        statement.bindString(4, entity.getId());
        statement.bindString(5, entity.getName());
        if (entity.getParentStableKey() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getParentStableKey());
        }
        statement.bindLong(7, entity.getSortOrder());
      }
    };
    this.__insertionAdapterOfSourceCapabilityEntity = new EntityInsertionAdapter<SourceCapabilityEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only two columns: a source and one capability string. clearCapabilities and
        // putCapabilities together replace a source's set.
        return "INSERT OR REPLACE INTO `source_capabilities` (`sourceId`,`capability`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceCapabilityEntity entity) {
        statement.bindString(1, entity.getSourceId());
        statement.bindString(2, entity.getCapability());
      }
    };
  }

  // Writes the whole sources row in a transaction. Because of INSERT OR REPLACE, calling this for
  // an existing source resets its generation pointers, refresh state and deletion flag to whatever
  // the entity holds.
  @Override
  public Object insertSource(final SourceEntity source,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceEntity.insert(source);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Inserts a single source_generations row in its own transaction.
  @Override
  public Object insertGeneration(final SourceGenerationEntity generation,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceGenerationEntity.insert(generation);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Inserts the whole list inside one transaction, so a row that fails rolls back the rows written
  // before it and the exception reaches the calling coroutine. An empty list writes nothing.
  @Override
  public Object putLocators(final List<PlaybackLocatorEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfPlaybackLocatorEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern as putLocators, for channel groups.
  @Override
  public Object putGroups(final List<ChannelGroupEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfChannelGroupEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for channels. Rows written here are what stagedChannelCount,
  // stagedArtworkReference and artworkReferences later read for the same generation.
  @Override
  public Object putChannels(final List<ChannelEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfChannelEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for channel aliases. Aliases point at channels only through channelId, so
  // stagedChannelId finds an alias only when its channel row is also present.
  @Override
  public Object putChannelAliases(final List<ChannelAliasEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfChannelAliasEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for programmes, which can be the largest list. One failing row discards the
  // whole batch.
  @Override
  public Object putProgrammes(final List<ProgrammeEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfProgrammeEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for VOD items, which feed stagedVodCount and vodArtworkReferences.
  @Override
  public Object putVodItems(final List<VodItemEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfVodItemEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for series, which feed stagedSeriesCount, seriesArtworkReferences and
  // activeSeriesDetailsLocator.
  @Override
  public Object putSourceSeries(final List<SourceSeriesEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceSeriesEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for seasons; no count or lookup in this class reads them.
  @Override
  public Object putSourceSeasons(final List<SourceSeasonEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceSeasonEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for episodes. Their playbackLocatorRef counts as a use in
  // missingLocatorCount.
  @Override
  public Object putSourceEpisodes(final List<SourceEpisodeEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceEpisodeEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Same batch pattern for media categories, counted by stagedMediaCategoryCount.
  @Override
  public Object putMediaCategories(final List<MediaCategoryEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfMediaCategoryEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Adds capability rows in one transaction. Because they are keyed by source alone, replacing a
  // source's set needs clearCapabilities first.
  @Override
  public Object putCapabilities(final List<SourceCapabilityEntity> capabilities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceCapabilityEntity.insert(capabilities);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Returns the row whether or not deletion is pending, and null when no row matches.
  // visibleSource is the variant that hides flagged sources.
  @Override
  public Object source(final String sourceId,
      final Continuation<? super SourceEntity> $completion) {
    final String _sql = "SELECT * FROM sources WHERE sourceId = ?";
    // The query object comes from Room's shared pool and must be released. The finally block below
    // releases it after closing the cursor, even when reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means this read runs without a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SourceEntity>() {
      @Override
      @Nullable
      public SourceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final SourceEntity _result;
          // moveToFirst fails on an empty result, which yields null. If several rows matched, only
          // the first would be read.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterSourceEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same lookup as source, but a row with deletionPending set counts as absent and yields null.
  @Override
  public Object visibleSource(final String sourceId,
      final Continuation<? super SourceEntity> $completion) {
    final String _sql = "SELECT * FROM sources WHERE sourceId = ? AND deletionPending = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SourceEntity>() {
      @Override
      @Nullable
      public SourceEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final SourceEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterSourceEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists flagged source ids sorted by sourceId, giving callers a fixed order; with nothing
  // flagged the list is empty.
  @Override
  public Object pendingDeletionSourceIds(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT sourceId FROM sources WHERE deletionPending = 1 ORDER BY sourceId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount sizes the list up front to the number of result rows.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // NULL column values are added as null entries rather than skipped.
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds one generation row by source and number, or null when that pair has no row.
  @Override
  public Object generation(final String sourceId,
      final long generation,
      final Continuation<? super SourceGenerationEntity> $completion) {
    final String _sql = "SELECT * FROM source_generations WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SourceGenerationEntity>() {
      @Override
      @Nullable
      public SourceGenerationEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final SourceGenerationEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterSourceGenerationEntity(_cursor);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Rewrites only the descriptive columns, leaving generation pointers, refresh state and the
  // deletion flag untouched. Returns the number of rows changed, which is 0 when the source is
  // absent or flagged for deletion.
  @Override
  public Object updateDescriptor(final String sourceId,
      final String displayName,
      final String sourceType,
      final String credentialRef,
      final String transportSecurity,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE sources SET displayName = ?, sourceType = ?, credentialRef = ?, transportSecurity = ? WHERE sourceId = ? AND deletionPending = 0";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        // A fresh statement is compiled for each call and closed in finally, even when binding or
        // executing throws.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, displayName);
          _stmt.bindString(2, sourceType);
          // A null credentialRef or transportSecurity stores NULL, clearing any earlier value.
          if (credentialRef == null) {
            _stmt.bindNull(3);
          } else {
            _stmt.bindString(3, credentialRef);
          }
          if (transportSecurity == null) {
            _stmt.bindNull(4);
          } else {
            _stmt.bindString(4, transportSecurity);
          }
          _stmt.bindString(5, sourceId);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Changes refreshState only while the given generation is still the staging one. If staging was
  // cleared or claimed for another generation, nothing changes; for example, stagingGeneration 5
  // with a call for 4 returns 0.
  @Override
  public Object updateStagingState(final String sourceId,
      final long generation,
      final String refreshState,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE sources SET refreshState = ? WHERE sourceId = ? AND stagingGeneration = ? AND deletionPending = 0";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, refreshState);
          _stmt.bindString(2, sourceId);
          _stmt.bindLong(3, generation);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Sets the active generation and clears stagingGeneration in one statement, so no reader sees
  // one change without the other. Apart from sourceId, its only guard is deletionPending = 0, and
  // it returns the number of rows changed.
  @Override
  public Object activate(final String sourceId,
      final long generation,
      final String refreshState,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE sources SET activeGeneration = ?, stagingGeneration = NULL, refreshState = ? WHERE sourceId = ? AND deletionPending = 0";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindLong(1, generation);
          _stmt.bindString(2, refreshState);
          _stmt.bindString(3, sourceId);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Deletes the one matching source_generations row. It returns nothing, so the caller cannot tell
  // whether a row existed.
  @Override
  public Object deleteGeneration(final String sourceId,
      final long generation,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM source_generations WHERE sourceId = ? AND generation = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, sourceId);
          _stmt.bindLong(2, generation);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // COUNT(*) always yields exactly one row. A generation with no channels therefore gets 0 from
  // the query itself, and the else branch only covers an empty cursor.
  @Override
  public Object stagedChannelCount(final String sourceId,
      final long generation,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM channels WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same count pattern as stagedChannelCount, over channel_groups.
  @Override
  public Object stagedGroupCount(final String sourceId,
      final long generation,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM channel_groups WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Resolves an alias of one kind and hash to a channel id within one source and generation. The
  // join requires the channel row to exist in that same generation. Returns null when nothing
  // matches, and the first match under LIMIT 1 when several do.
  @Override
  public Object stagedChannelId(final String sourceId,
      final long generation,
      final String aliasKind,
      final String aliasHash,
      final Continuation<? super String> $completion) {
    final String _sql = "SELECT channels.id FROM channel_aliases JOIN channels ON channels.sourceId = channel_aliases.sourceId AND channels.generation = channel_aliases.generation AND channels.id = channel_aliases.channelId WHERE channel_aliases.sourceId = ? AND channel_aliases.generation = ? AND channel_aliases.aliasKind = ? AND channel_aliases.aliasHash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    _statement.bindString(3, aliasKind);
    _statement.bindString(4, aliasHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // A NULL id in the matched row also gives null, the same result as no match.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same count pattern, over vod_items.
  @Override
  public Object stagedVodCount(final String sourceId,
      final long generation,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM vod_items WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same count pattern, over source_series.
  @Override
  public Object stagedSeriesCount(final String sourceId,
      final long generation,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM source_series WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Same count pattern, over media_categories.
  @Override
  public Object stagedMediaCategoryCount(final String sourceId,
      final long generation,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM media_categories WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // A compare-and-set on the sources row. It records generation as staging and stores
  // nextGeneration only when no staging generation is set and the source is not flagged. A
  // non-zero result means the claim took effect, and 0 means staging is already claimed or the
  // source is flagged or absent. Example: with stagingGeneration NULL, a call for generation 7 and
  // nextGeneration 8 sets both values; the same call repeated afterwards returns 0.
  @Override
  public Object claimStaging(final String sourceId,
      final long generation,
      final long nextGeneration,
      final String refreshState,
      final Continuation<? super Integer> $completion) {
    // The check and the write are one UPDATE, which SQLite applies atomically, so two callers
    // cannot both see NULL and both claim.
    final String _sql = "UPDATE sources SET stagingGeneration = ?, nextGeneration = ?, refreshState = ? WHERE sourceId = ? AND stagingGeneration IS NULL AND deletionPending = 0";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindLong(1, generation);
          _stmt.bindLong(2, nextGeneration);
          _stmt.bindString(3, refreshState);
          _stmt.bindString(4, sourceId);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Drops the staging claim and records refreshState, but only if generation is still the staging
  // one. Rows already written under that generation stay in their tables.
  @Override
  public Object clearStaging(final String sourceId,
      final long generation,
      final String refreshState,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE sources SET stagingGeneration = NULL, refreshState = ? WHERE sourceId = ? AND stagingGeneration = ? AND deletionPending = 0";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, refreshState);
          _stmt.bindString(2, sourceId);
          _stmt.bindLong(3, generation);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Sets artworkUri for one channel of one source and generation. It returns 1 for a match and 0
  // when the channel is absent, and a null reference stores NULL.
  @Override
  public Object fillStagedArtwork(final String sourceId,
      final long generation,
      final String channelId,
      final String artworkReference,
      final Continuation<? super Integer> $completion) {
    // The line breaks and indentation inside the SQL text are whitespace, which SQLite ignores.
    final String _sql = "\n"
            + "        UPDATE channels SET\n"
            + "        artworkUri = ?\n"
            + "        WHERE channels.id = ? AND channels.sourceId = ?\n"
            + "        AND channels.generation = ?\n"
            + "    ";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (artworkReference == null) {
            _stmt.bindNull(1);
          } else {
            _stmt.bindString(1, artworkReference);
          }
          _stmt.bindString(2, channelId);
          _stmt.bindString(3, sourceId);
          _stmt.bindLong(4, generation);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Returns null both when the channel is absent and when its artworkUri is NULL, so the result
  // alone cannot tell these cases apart.
  @Override
  public Object stagedArtworkReference(final String sourceId,
      final long generation,
      final String channelKey,
      final Continuation<? super String> $completion) {
    final String _sql = "SELECT artworkUri FROM channels WHERE sourceId = ? AND generation = ? AND id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    _statement.bindString(3, channelKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object artworkReferences(final String sourceId,
      final long generation,
      final Continuation<? super List<String>> $completion) {
    // In SQL this reads LIKE 'art\_%' ESCAPE '\'. The escaped underscore is a literal underscore,
    // not a wildcard, so only values starting with "art_" match: "art_42" does, "artX42" does not,
    // and NULL never matches. DISTINCT returns each value once.
    final String _sql = "SELECT DISTINCT channels.artworkUri FROM channels WHERE channels.sourceId = ? AND channels.generation = ? AND channels.artworkUri LIKE 'art\\_%' ESCAPE '\\'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object locatorReferences(final String sourceId,
      final long generation,
      final Continuation<? super List<String>> $completion) {
    // No DISTINCT, so the list has one entry per stored locator row of the generation.
    final String _sql = "SELECT locatorRef FROM playback_locator_refs WHERE sourceId = ? AND generation = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object vodArtworkReferences(final String sourceId,
      final long generation,
      final Continuation<? super List<String>> $completion) {
    // Unlike the channel query, this accepts any non-null artwork value, whatever its prefix, each
    // value once.
    final String _sql = "SELECT DISTINCT artworkUri FROM vod_items WHERE sourceId = ? AND generation = ? AND artworkUri IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object seriesArtworkReferences(final String sourceId,
      final long generation,
      final Continuation<? super List<String>> $completion) {
    // Same selection as vodArtworkReferences, over source_series.
    final String _sql = "SELECT DISTINCT artworkUri FROM source_series WHERE sourceId = ? AND generation = ? AND artworkUri IS NOT NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object activeSeriesDetailsLocator(final String sourceId,
      final String seriesId,
      final Continuation<? super String> $completion) {
    // Joins the source to its series in the active generation, then to a locator row whose
    // locatorRef equals that series' detailsLocatorRef. A NULL activeGeneration equals nothing, so
    // the result is null then, and also when the source is flagged, the series is missing, or its
    // reference has no locator row.
    final String _sql = "SELECT locators.locatorRef FROM sources JOIN source_series ON source_series.sourceId = sources.sourceId AND source_series.generation = sources.activeGeneration JOIN playback_locator_refs locators ON locators.sourceId = source_series.sourceId AND locators.generation = source_series.generation AND locators.locatorRef = source_series.detailsLocatorRef WHERE sources.sourceId = ? AND sources.deletionPending = 0 AND source_series.id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindString(2, seriesId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object missingLocatorCount(final String sourceId,
      final long generation,
      final Continuation<? super Integer> $completion) {
    // Counts locator rows of the generation that no channel, VOD item or episode
    // playbackLocatorRef and no series detailsLocatorRef uses. With locators L1, L2 and L3, where
    // a channel uses L1 and a series uses L3, the count is 1.
    final String _sql = "SELECT COUNT(*) FROM playback_locator_refs WHERE sourceId = ? AND generation = ? AND NOT EXISTS (SELECT 1 FROM channels WHERE channels.sourceId = playback_locator_refs.sourceId AND channels.generation = playback_locator_refs.generation AND channels.playbackLocatorRef = playback_locator_refs.locatorRef) AND NOT EXISTS (SELECT 1 FROM vod_items WHERE vod_items.sourceId = playback_locator_refs.sourceId AND vod_items.generation = playback_locator_refs.generation AND vod_items.playbackLocatorRef = playback_locator_refs.locatorRef) AND NOT EXISTS (SELECT 1 FROM source_episodes WHERE source_episodes.sourceId = playback_locator_refs.sourceId AND source_episodes.generation = playback_locator_refs.generation AND source_episodes.playbackLocatorRef = playback_locator_refs.locatorRef) AND NOT EXISTS (SELECT 1 FROM source_series WHERE source_series.sourceId = playback_locator_refs.sourceId AND source_series.generation = playback_locator_refs.generation AND source_series.detailsLocatorRef = playback_locator_refs.locatorRef)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindLong(2, generation);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0);
          } else {
            _result = 0;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Updates the state column of source_generations, named refreshState in the parameter. Unlike
  // the updates on sources, it has no deletion guard.
  @Override
  public Object updateGenerationState(final String sourceId,
      final long generation,
      final String refreshState,
      final Continuation<? super Integer> $completion) {
    final String _sql = "UPDATE source_generations SET state = ? WHERE sourceId = ? AND generation = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, refreshState);
          _stmt.bindString(2, sourceId);
          _stmt.bindLong(3, generation);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteInactiveGenerations(final String sourceId,
      final long activeGeneration,
      final Continuation<? super Unit> $completion) {
    // Removes every generation row of the source except the given one, including the row of any
    // staging generation. With rows 5, 6, 7 and 8 and activeGeneration 7, only 7 remains.
    final String _sql = "DELETE FROM source_generations WHERE sourceId = ? AND generation <> ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, sourceId);
          _stmt.bindLong(2, activeGeneration);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object markDeletionPending(final String sourceId,
      final Continuation<? super Integer> $completion) {
    // No guard, so flagging an already flagged source still returns 1 when it exists. From then on
    // visibleSource and the guarded updates treat the source as absent.
    final String _sql = "UPDATE sources SET deletionPending = 1 WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, sourceId);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object deletePendingSource(final String sourceId,
      final Continuation<? super Integer> $completion) {
    // Deletes the sources row only if it was flagged first, so an unflagged source is never
    // removed here and the call returns 0 for it.
    final String _sql = "DELETE FROM sources WHERE sourceId = ? AND deletionPending = 1";
    return CoroutinesRoom.execute(__db, true, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, sourceId);
          return _stmt.executeUpdateDelete();
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object clearCapabilities(final String sourceId,
      final Continuation<? super Unit> $completion) {
    // Deletes all capability rows of the source, whatever the generation.
    final String _sql = "DELETE FROM source_capabilities WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, sourceId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  @Override
  public Object capabilities(final String sourceId,
      final Continuation<? super List<String>> $completion) {
    // There is no ORDER BY, so the order of the returned capabilities is not fixed.
    final String _sql = "SELECT capability FROM source_capabilities WHERE sourceId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            if (_cursor.isNull(0)) {
              _item = null;
            } else {
              _item = _cursor.getString(0);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Maps one row to SourceEntity by column name, so any column order of the query works.
  @NonNull
  private static SourceEntity __entityCursorConverterSourceEntity(@NonNull final Cursor _cursor) {
    // getColumnIndexOrThrow fails when a column is missing, so this converter needs every sources
    // column in the result; the SELECT * queries above supply them.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "displayName");
    final int _cursorIndexOfSourceType = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceType");
    final int _cursorIndexOfCredentialRef = CursorUtil.getColumnIndexOrThrow(_cursor, "credentialRef");
    final int _cursorIndexOfActiveGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "activeGeneration");
    final int _cursorIndexOfStagingGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "stagingGeneration");
    final int _cursorIndexOfNextGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "nextGeneration");
    final int _cursorIndexOfRefreshState = CursorUtil.getColumnIndexOrThrow(_cursor, "refreshState");
    final int _cursorIndexOfDeletionPending = CursorUtil.getColumnIndexOrThrow(_cursor, "deletionPending");
    final int _cursorIndexOfTransportSecurity = CursorUtil.getColumnIndexOrThrow(_cursor, "transportSecurity");
    final String _tmpSourceId;
    _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
    final String _tmpDisplayName;
    _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
    final String _tmpSourceType;
    _tmpSourceType = _cursor.getString(_cursorIndexOfSourceType);
    final String _tmpCredentialRef;
    // Nullable columns are tested with isNull first, because getLong would turn NULL into 0
    // instead of a null Long.
    if (_cursor.isNull(_cursorIndexOfCredentialRef)) {
      _tmpCredentialRef = null;
    } else {
      _tmpCredentialRef = _cursor.getString(_cursorIndexOfCredentialRef);
    }
    final Long _tmpActiveGeneration;
    if (_cursor.isNull(_cursorIndexOfActiveGeneration)) {
      _tmpActiveGeneration = null;
    } else {
      _tmpActiveGeneration = _cursor.getLong(_cursorIndexOfActiveGeneration);
    }
    final Long _tmpStagingGeneration;
    if (_cursor.isNull(_cursorIndexOfStagingGeneration)) {
      _tmpStagingGeneration = null;
    } else {
      _tmpStagingGeneration = _cursor.getLong(_cursorIndexOfStagingGeneration);
    }
    final long _tmpNextGeneration;
    _tmpNextGeneration = _cursor.getLong(_cursorIndexOfNextGeneration);
    final String _tmpRefreshState;
    _tmpRefreshState = _cursor.getString(_cursorIndexOfRefreshState);
    final boolean _tmpDeletionPending;
    // Any non-zero stored value reads as true.
    _tmpDeletionPending = _cursor.getInt(_cursorIndexOfDeletionPending) != 0;
    final String _tmpTransportSecurity;
    if (_cursor.isNull(_cursorIndexOfTransportSecurity)) {
      _tmpTransportSecurity = null;
    } else {
      _tmpTransportSecurity = _cursor.getString(_cursorIndexOfTransportSecurity);
    }
    // The arguments follow SourceEntity's constructor order, so the same column order as the
    // insert binding.
    return new SourceEntity(_tmpSourceId,_tmpDisplayName,_tmpSourceType,_tmpCredentialRef,_tmpActiveGeneration,_tmpStagingGeneration,_tmpNextGeneration,_tmpRefreshState,_tmpDeletionPending,_tmpTransportSecurity);
  }

  // Maps one row to SourceGenerationEntity by column name, so any column order of the query works.
  @NonNull
  private static SourceGenerationEntity __entityCursorConverterSourceGenerationEntity(@NonNull final Cursor _cursor) {
    // Same name-based mapping as the SourceEntity converter; all four columns are non-null here.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
    final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
    final int _cursorIndexOfCreatedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAtUtc");
    final String _tmpSourceId;
    _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
    final long _tmpGeneration;
    _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
    final String _tmpState;
    _tmpState = _cursor.getString(_cursorIndexOfState);
    final long _tmpCreatedAtUtc;
    _tmpCreatedAtUtc = _cursor.getLong(_cursorIndexOfCreatedAtUtc);
    return new SourceGenerationEntity(_tmpSourceId,_tmpGeneration,_tmpState,_tmpCreatedAtUtc);
  }

  // No type converters are used: every column maps directly to a String, long, Long or boolean.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
