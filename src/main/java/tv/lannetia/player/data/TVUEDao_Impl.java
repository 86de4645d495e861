/*
 * Implements TVUEDao on top of a Room database. Each read method builds a parameterised SQL
 * statement, binds its arguments by position and runs it through CoroutinesRoom, so the caller
 * suspends until a list, a count or a single string comes back. The three put methods write
 * movies, series and episodes through insertion adapters built once in the constructor, and each
 * batch runs inside a transaction. Queries on channels, groups, programmes and locators check the
 * sources table, so only rows from a source's active generation, with no deletion pending, are
 * visible. Private converters, shared by the read methods, turn each cursor row into an entity by
 * finding its columns by name.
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

/**
 * Unchecked and deprecation warnings are silenced for the whole class, so new code added here will
 * not raise them either.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TVUEDao_Impl implements TVUEDao {
  // The one database every query and write in this class runs against. The insertion adapters
  // below are bound to it as well.
  private final RoomDatabase __db;

  // Built once and reused by every putMovies call. The adapter compiles its INSERT statement from
  // createQuery and fills it through bind for each entity.
  private final EntityInsertionAdapter<MovieEntity> __insertionAdapterOfMovieEntity;

  // Reused by putSeries; it has the same shape as the movie adapter but targets the series table.
  private final EntityInsertionAdapter<SeriesEntity> __insertionAdapterOfSeriesEntity;

  // Reused by putEpisodes; its statement has six parameters, and all columns except title and
  // mediaUri are numeric.
  private final EntityInsertionAdapter<EpisodeEntity> __insertionAdapterOfEpisodeEntity;

  // Only wires the three insertion adapters to the given database; no SQL runs until a DAO method
  // is called.
  public TVUEDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMovieEntity = new EntityInsertionAdapter<MovieEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes a row that collides with an existing one on a unique or primary key
        // replace it rather than abort the batch, so writing the same catalogue twice does not
        // fail.
        return "INSERT OR REPLACE INTO `movies` (`id`,`title`,`category`,`artworkUri`,`synopsis`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final MovieEntity entity) {
        // Bind positions are 1-based and must follow the column list in createQuery exactly: 1 id,
        // 2 title, 3 category, 4 artworkUri, 5 synopsis. Reordering either side silently stores
        // values in the wrong columns.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getCategory());
        // artworkUri is the only column here that may be null, and bindString does not accept
        // null, so a missing URI is bound as SQL NULL instead. Title, category and synopsis are
        // bound directly and so must be non-null.
        if (entity.getArtworkUri() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArtworkUri());
        }
        statement.bindString(5, entity.getSynopsis());
      }
    };
    this.__insertionAdapterOfSeriesEntity = new EntityInsertionAdapter<SeriesEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Same upsert rule as movies, applied to the series table with the same five columns.
        return "INSERT OR REPLACE INTO `series` (`id`,`title`,`category`,`artworkUri`,`synopsis`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SeriesEntity entity) {
        // Positions match the series column list in createQuery, exactly as in the movie adapter.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getTitle());
        statement.bindString(3, entity.getCategory());
        // A null artworkUri becomes SQL NULL, and the series converter later reads it back as
        // null.
        if (entity.getArtworkUri() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getArtworkUri());
        }
        statement.bindString(5, entity.getSynopsis());
      }
    };
    this.__insertionAdapterOfEpisodeEntity = new EntityInsertionAdapter<EpisodeEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Six placeholders: id, seriesId, seasonNumber and episodeNumber are bound as integers,
        // then title and mediaUri as text.
        return "INSERT OR REPLACE INTO `episodes` (`id`,`seriesId`,`seasonNumber`,`episodeNumber`,`title`,`mediaUri`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final EpisodeEntity entity) {
        // The int getters widen to long for bindLong. The episode converter reads them back with
        // getInt, which holds because only int values are ever written.
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getSeriesId());
        statement.bindLong(3, entity.getSeasonNumber());
        statement.bindLong(4, entity.getEpisodeNumber());
        // Title and mediaUri are bound without null checks, so callers must supply both.
        statement.bindString(5, entity.getTitle());
        statement.bindString(6, entity.getMediaUri());
      }
    };
  }

  // Returns up to limit channels for one source, either all of them or one group only. The result
  // is an empty list when nothing matches, never null.
  @Override
  public Object channels(final String sourceId,
      final String groupId,
      final int limit,
      final Continuation<? super List<ChannelEntity>> $completion) {
    // Selecting channels.* rather than * keeps the joined sources columns, including its own
    // sourceId, out of the row, so the converter finds each column name only once. The join drops
    // channels from older generations and from sources marked for deletion. The group filter is
    // switched off by the literal 'all'. For example, groupId "all" makes "? = 'all'" true and
    // returns every group, while "news" fails that test and falls back to channels.groupId =
    // 'news'.
    final String _sql = "SELECT channels.* FROM channels JOIN sources ON sources.sourceId = channels.sourceId AND sources.activeGeneration = channels.generation AND sources.deletionPending = 0 WHERE channels.sourceId = ? AND (? = 'all' OR channels.groupId = ?) ORDER BY channels.rowid, channels.generation, channels.id LIMIT ?";
    // The second argument must equal the number of placeholders, here four. The statement is taken
    // from a shared pool and handed back by release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindString(1, sourceId);
    _statement.bindString(2, groupId);
    // groupId is bound twice because the SQL uses it at two positions: once for the 'all' test and
    // once for the group match.
    _statement.bindString(3, groupId);
    _statement.bindLong(4, limit);
    // Lets coroutine cancellation interrupt the query while it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read is not wrapped in a transaction. The Callable runs on Room's executor,
    // and its result resumes $completion.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChannelEntity>>() {
      @Override
      @NonNull
      public List<ChannelEntity> call() throws Exception {
        // The cursor is consumed fully inside this call, so it never escapes to the caller.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is pre-sized to the row count; LIMIT keeps that count at most limit.
          final List<ChannelEntity> _result = new ArrayList<ChannelEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChannelEntity _item = __entityCursorConverterChannelEntity(_cursor);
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

  // Returns one page of movies sorted by title. after is a row count to skip, not a key. With
  // after = 40 and limit = 20, rows 41 to 60 in title order are returned.
  @Override
  public Object moviePage(final int after,
      final String category,
      final String search,
      final int limit,
      final Continuation<? super List<MovieEntity>> $completion) {
    // A null or empty category or search switches that filter off. The search is a substring match
    // built as '%' || search || '%', and SQLite's LIKE treats % and _ typed in it as wildcards and
    // by default ignores ASCII case. For example, search "star" matches "Lone Star" and
    // "STARDUST".
    final String _sql = "SELECT * FROM movies WHERE (? IS NULL OR ? = '' OR category = ?) AND (? IS NULL OR ? = '' OR title LIKE '%' || ? || '%') ORDER BY title LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
    // Each optional string fills three placeholders: the IS NULL test, the empty test and the
    // actual match. A null is bound as SQL NULL so that "? IS NULL" becomes true.
    if (category == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, category);
    }
    if (category == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, category);
    }
    if (category == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, category);
    }
    if (search == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, search);
    }
    if (search == null) {
      _statement.bindNull(5);
    } else {
      _statement.bindString(5, search);
    }
    if (search == null) {
      _statement.bindNull(6);
    } else {
      _statement.bindString(6, search);
    }
    // In the SQL, LIMIT comes before OFFSET, so limit goes to position 7 and after to position 8,
    // even though after comes first in the method's arguments.
    _statement.bindLong(7, limit);
    _statement.bindLong(8, after);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<MovieEntity>>() {
      @Override
      @NonNull
      public List<MovieEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<MovieEntity> _result = new ArrayList<MovieEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final MovieEntity _item = __entityCursorConverterMovieEntity(_cursor);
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

  // Same paging, category filter and title search as moviePage, run on the series table. With
  // after = 0 and limit = 30 it returns the first 30 series by title.
  @Override
  public Object seriesPage(final int after,
      final String category,
      final String search,
      final int limit,
      final Continuation<? super List<SeriesEntity>> $completion) {
    final String _sql = "SELECT * FROM series WHERE (? IS NULL OR ? = '' OR category = ?) AND (? IS NULL OR ? = '' OR title LIKE '%' || ? || '%') ORDER BY title LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 8);
    // category fills positions 1 to 3 and search fills 4 to 6, as in moviePage; null becomes SQL
    // NULL so its filter is skipped.
    if (category == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, category);
    }
    if (category == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindString(2, category);
    }
    if (category == null) {
      _statement.bindNull(3);
    } else {
      _statement.bindString(3, category);
    }
    if (search == null) {
      _statement.bindNull(4);
    } else {
      _statement.bindString(4, search);
    }
    if (search == null) {
      _statement.bindNull(5);
    } else {
      _statement.bindString(5, search);
    }
    if (search == null) {
      _statement.bindNull(6);
    } else {
      _statement.bindString(6, search);
    }
    // Position 7 is LIMIT and position 8 is OFFSET, matching the order in the SQL text.
    _statement.bindLong(7, limit);
    _statement.bindLong(8, after);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeriesEntity>>() {
      @Override
      @NonNull
      public List<SeriesEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<SeriesEntity> _result = new ArrayList<SeriesEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesEntity _item = __entityCursorConverterSeriesEntity(_cursor);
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

  // Returns every episode of one series, sorted by season and then by episode within the season.
  // It is not paged and has no active-generation filter.
  @Override
  public Object episodes(final int seriesId,
      final Continuation<? super List<EpisodeEntity>> $completion) {
    final String _sql = "SELECT * FROM episodes WHERE seriesId = ? ORDER BY seasonNumber, episodeNumber";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, seriesId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpisodeEntity>>() {
      @Override
      @NonNull
      public List<EpisodeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpisodeEntity> _result = new ArrayList<EpisodeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpisodeEntity _item = __entityCursorConverterEpisodeEntity(_cursor);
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

  // Lists the groups of a source's active generation. Groups with the same sortOrder are ordered
  // by name, so the order stays stable between calls.
  @Override
  public Object groups(final String sourceId,
      final Continuation<? super List<ChannelGroupEntity>> $completion) {
    final String _sql = "SELECT channel_groups.* FROM channel_groups JOIN sources ON sources.sourceId = channel_groups.sourceId AND sources.activeGeneration = channel_groups.generation AND sources.deletionPending = 0 WHERE channel_groups.sourceId = ? ORDER BY channel_groups.sortOrder, channel_groups.name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ChannelGroupEntity>>() {
      @Override
      @NonNull
      public List<ChannelGroupEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ChannelGroupEntity> _result = new ArrayList<ChannelGroupEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ChannelGroupEntity _item = __entityCursorConverterChannelGroupEntity(_cursor);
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

  // Counts the same rows that channels can return when groupId is 'all', ignoring any limit,
  // because it uses the same join on the active generation.
  @Override
  public Object channelCount(final String sourceId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM channels JOIN sources ON sources.sourceId = channels.sourceId AND sources.activeGeneration = channels.generation AND sources.deletionPending = 0 WHERE channels.sourceId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one row, so the 0 branch only covers an empty cursor. An
          // unknown source gives a count of 0.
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

  // true runs the whole batch in one transaction, so if any insert throws, the rows already
  // written in this call are rolled back. Writes take no cancellation signal.
  @Override
  public Object putMovies(final List<MovieEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The adapter runs its compiled statement once per list element; an empty list writes
        // nothing.
        __insertionAdapterOfMovieEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Distinct movie categories in sorted order; rows with a NULL category are left out by the WHERE
  // clause.
  @Override
  public Object movieCategories(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT DISTINCT category FROM movies WHERE category IS NOT NULL ORDER BY category";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Each row holds a single column, read at index 0, which is the only selected column.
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

  // Writes the series batch in one transaction with the same replace-on-conflict rule as
  // putMovies.
  @Override
  public Object putSeries(final List<SeriesEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSeriesEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Distinct non-null series categories, sorted in the same way as movieCategories.
  @Override
  public Object seriesCategories(final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT DISTINCT category FROM series WHERE category IS NOT NULL ORDER BY category";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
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

  // Writes episodes in one transaction; a row colliding on a unique key replaces the stored one.
  @Override
  public Object putEpisodes(final List<EpisodeEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfEpisodeEntity.insert(values);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Returns programmes of one channel that overlap the half-open window from start to end,
  // earliest first and at most six. The units of start and end must match those stored in startUtc
  // and endUtc.
  @Override
  public Object programmeWindow(final String sourceId,
      final String channelId,
      final long start,
      final long end,
      final Continuation<? super List<ProgrammeEntity>> $completion) {
    // The test endUtc > start AND startUtc < end keeps any programme that overlaps the window. For
    // a window 1000 to 2000, a programme from 900 to 1000 is excluded because its end is not after
    // 1000, while one from 1900 to 2100 is included.
    final String _sql = "SELECT programmes.* FROM programmes JOIN sources ON sources.sourceId = programmes.sourceId AND sources.activeGeneration = programmes.generation AND sources.deletionPending = 0 WHERE programmes.sourceId = ? AND programmes.channelId = ? AND programmes.endUtc > ? AND programmes.startUtc < ? ORDER BY programmes.startUtc LIMIT 6";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    _statement.bindString(1, sourceId);
    _statement.bindString(2, channelId);
    _statement.bindLong(3, start);
    _statement.bindLong(4, end);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammeEntity>>() {
      @Override
      @NonNull
      public List<ProgrammeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<ProgrammeEntity> _result = new ArrayList<ProgrammeEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ProgrammeEntity _item = __entityCursorConverterProgrammeEntity(_cursor);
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

  // Returns a locator kind only if four things hold. The requested channel must exist in the given
  // generation. Some channel of the same source and generation must use locatorRef. A locator row
  // must match that channel's source, generation and reference. That generation must still be the
  // source's active one, with no deletion pending. Otherwise the result is null.
  @Override
  public Object activeLiveLocatorKind(final String sourceId,
      final long generation,
      final String channelId,
      final String locatorRef,
      final Continuation<? super String> $completion) {
    // The requested alias only proves that channelId exists. The accepted alias is matched by
    // playbackLocatorRef within the same source and generation, and it is accepted that joins to
    // the locator and source rows.
    final String _sql = "SELECT locators.locatorKind FROM channels AS requested JOIN channels AS accepted ON accepted.sourceId = requested.sourceId AND accepted.generation = ? AND accepted.playbackLocatorRef = ? JOIN playback_locator_refs AS locators ON locators.sourceId = accepted.sourceId AND locators.generation = accepted.generation AND locators.locatorRef = accepted.playbackLocatorRef JOIN sources ON sources.sourceId = accepted.sourceId AND sources.activeGeneration = ? AND sources.deletionPending = 0 WHERE requested.sourceId = ? AND requested.generation = ? AND requested.id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    // generation is bound at positions 1, 3 and 5 because the SQL compares it three times. The
    // others are locatorRef at 2, sourceId at 4 and channelId at 6.
    _statement.bindLong(1, generation);
    _statement.bindString(2, locatorRef);
    _statement.bindLong(3, generation);
    _statement.bindString(4, sourceId);
    _statement.bindLong(5, generation);
    _statement.bindString(6, channelId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          // No matching row and a NULL locatorKind both give null, so the caller cannot tell them
          // apart.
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

  // Unlike activeLiveLocatorKind, this takes no generation from the caller. It uses the generation
  // stored on the locator row and accepts that row only if it equals the source's current
  // activeGeneration.
  @Override
  public Object activeLocatorKind(final String sourceId,
      final String locatorRef,
      final Continuation<? super String> $completion) {
    final String _sql = "SELECT locators.locatorKind FROM playback_locator_refs AS locators WHERE locators.sourceId = ? AND locators.locatorRef = ? AND EXISTS (SELECT 1 FROM sources WHERE sources.sourceId = ? AND sources.deletionPending = 0 AND sources.activeGeneration = locators.generation) LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    _statement.bindString(1, sourceId);
    _statement.bindString(2, locatorRef);
    // sourceId is bound a second time for the EXISTS subquery that checks the sources table.
    _statement.bindString(3, sourceId);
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
            // An unknown reference, or one from a stale or deleted generation, gives null.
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

  // Maps one row to ChannelEntity by column name, so any column order of the query works.
  @NonNull
  private static ChannelEntity __entityCursorConverterChannelEntity(@NonNull final Cursor _cursor) {
    // getColumnIndexOrThrow fails if a column is absent, so every query that uses this converter
    // must select all channel columns.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "groupId");
    final int _cursorIndexOfPlaybackLocatorRef = CursorUtil.getColumnIndexOrThrow(_cursor, "playbackLocatorRef");
    final int _cursorIndexOfArtworkUri = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkUri");
    final int _cursorIndexOfChannelNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "channelNumber");
    final int _cursorIndexOfContainerExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "containerExtension");
    final int _cursorIndexOfCatchUpAvailable = CursorUtil.getColumnIndexOrThrow(_cursor, "catchUpAvailable");
    final int _cursorIndexOfCatchUpDays = CursorUtil.getColumnIndexOrThrow(_cursor, "catchUpDays");
    final String _tmpSourceId;
    _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
    final long _tmpGeneration;
    _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
    final String _tmpId;
    _tmpId = _cursor.getString(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = _cursor.getString(_cursorIndexOfName);
    final String _tmpGroupId;
    _tmpGroupId = _cursor.getString(_cursorIndexOfGroupId);
    final String _tmpPlaybackLocatorRef;
    _tmpPlaybackLocatorRef = _cursor.getString(_cursorIndexOfPlaybackLocatorRef);
    final String _tmpArtworkUri;
    if (_cursor.isNull(_cursorIndexOfArtworkUri)) {
      _tmpArtworkUri = null;
    } else {
      _tmpArtworkUri = _cursor.getString(_cursorIndexOfArtworkUri);
    }
    final String _tmpChannelNumber;
    if (_cursor.isNull(_cursorIndexOfChannelNumber)) {
      _tmpChannelNumber = null;
    } else {
      _tmpChannelNumber = _cursor.getString(_cursorIndexOfChannelNumber);
    }
    final String _tmpContainerExtension;
    if (_cursor.isNull(_cursorIndexOfContainerExtension)) {
      _tmpContainerExtension = null;
    } else {
      _tmpContainerExtension = _cursor.getString(_cursorIndexOfContainerExtension);
    }
    final boolean _tmpCatchUpAvailable;
    // The flag is stored as an integer; any non-zero value reads as true and 0 as false.
    _tmpCatchUpAvailable = _cursor.getInt(_cursorIndexOfCatchUpAvailable) != 0;
    final Integer _tmpCatchUpDays;
    // Boxed Integer, so a NULL catchUpDays stays null rather than turning into 0.
    if (_cursor.isNull(_cursorIndexOfCatchUpDays)) {
      _tmpCatchUpDays = null;
    } else {
      _tmpCatchUpDays = _cursor.getInt(_cursorIndexOfCatchUpDays);
    }
    return new ChannelEntity(_tmpSourceId,_tmpGeneration,_tmpId,_tmpName,_tmpGroupId,_tmpPlaybackLocatorRef,_tmpArtworkUri,_tmpChannelNumber,_tmpContainerExtension,_tmpCatchUpAvailable,_tmpCatchUpDays);
  }

  // Maps one row to ChannelGroupEntity by column name, so any column order of the query works.
  @NonNull
  private static ChannelGroupEntity __entityCursorConverterChannelGroupEntity(@NonNull final Cursor _cursor) {
    // Needs all five group columns in the row; the groups query supplies them through
    // channel_groups.*.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
    final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
    final String _tmpSourceId;
    _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
    final long _tmpGeneration;
    _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
    final String _tmpId;
    _tmpId = _cursor.getString(_cursorIndexOfId);
    final String _tmpName;
    _tmpName = _cursor.getString(_cursorIndexOfName);
    final int _tmpSortOrder;
    // sortOrder is read as a plain int and has no null handling.
    _tmpSortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
    return new ChannelGroupEntity(_tmpSourceId,_tmpGeneration,_tmpId,_tmpName,_tmpSortOrder);
  }

  // Maps one row to EpisodeEntity by column name, so any column order of the query works.
  @NonNull
  private static EpisodeEntity __entityCursorConverterEpisodeEntity(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSeriesId = CursorUtil.getColumnIndexOrThrow(_cursor, "seriesId");
    final int _cursorIndexOfSeasonNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "seasonNumber");
    final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUri");
    final int _tmpId;
    // Numeric columns are read with getInt, matching the int values bindLong wrote through the
    // episode adapter.
    _tmpId = _cursor.getInt(_cursorIndexOfId);
    final int _tmpSeriesId;
    _tmpSeriesId = _cursor.getInt(_cursorIndexOfSeriesId);
    final int _tmpSeasonNumber;
    _tmpSeasonNumber = _cursor.getInt(_cursorIndexOfSeasonNumber);
    final int _tmpEpisodeNumber;
    _tmpEpisodeNumber = _cursor.getInt(_cursorIndexOfEpisodeNumber);
    final String _tmpTitle;
    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    final String _tmpMediaUri;
    _tmpMediaUri = _cursor.getString(_cursorIndexOfMediaUri);
    return new EpisodeEntity(_tmpId,_tmpSeriesId,_tmpSeasonNumber,_tmpEpisodeNumber,_tmpTitle,_tmpMediaUri);
  }

  // Maps one row to MovieEntity by column name, so any column order of the query works.
  @NonNull
  private static MovieEntity __entityCursorConverterMovieEntity(@NonNull final Cursor _cursor) {
    // Movie and series rows share the same five columns, so this converter and the series one run
    // the same steps.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
    final int _cursorIndexOfArtworkUri = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkUri");
    final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
    final int _tmpId;
    _tmpId = _cursor.getInt(_cursorIndexOfId);
    final String _tmpTitle;
    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    final String _tmpCategory;
    _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
    final String _tmpArtworkUri;
    // Only artworkUri gets a null check; the other text columns are read directly.
    if (_cursor.isNull(_cursorIndexOfArtworkUri)) {
      _tmpArtworkUri = null;
    } else {
      _tmpArtworkUri = _cursor.getString(_cursorIndexOfArtworkUri);
    }
    final String _tmpSynopsis;
    _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
    return new MovieEntity(_tmpId,_tmpTitle,_tmpCategory,_tmpArtworkUri,_tmpSynopsis);
  }

  // Maps one row to ProgrammeEntity by column name, so any column order of the query works.
  @NonNull
  private static ProgrammeEntity __entityCursorConverterProgrammeEntity(@NonNull final Cursor _cursor) {
    // Needs every programme column; programmeWindow selects programmes.* so that the joined
    // sources columns do not appear in the row.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "generation");
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
    final int _cursorIndexOfStartUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "startUtc");
    final int _cursorIndexOfEndUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "endUtc");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
    final int _cursorIndexOfEpisodeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "episodeNumber");
    final int _cursorIndexOfRating = CursorUtil.getColumnIndexOrThrow(_cursor, "rating");
    final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
    final String _tmpSourceId;
    _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
    final long _tmpGeneration;
    _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
    final String _tmpId;
    _tmpId = _cursor.getString(_cursorIndexOfId);
    final String _tmpChannelId;
    _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
    final long _tmpStartUtc;
    // Start and end are read as long, the same type the window bounds were bound as.
    _tmpStartUtc = _cursor.getLong(_cursorIndexOfStartUtc);
    final long _tmpEndUtc;
    _tmpEndUtc = _cursor.getLong(_cursorIndexOfEndUtc);
    final String _tmpTitle;
    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    final String _tmpDescription;
    _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
    final String _tmpCategory;
    // Category, episodeNumber, rating and language may each be NULL and are passed on as null.
    // Title and description are read without that check.
    if (_cursor.isNull(_cursorIndexOfCategory)) {
      _tmpCategory = null;
    } else {
      _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
    }
    final String _tmpEpisodeNumber;
    if (_cursor.isNull(_cursorIndexOfEpisodeNumber)) {
      _tmpEpisodeNumber = null;
    } else {
      _tmpEpisodeNumber = _cursor.getString(_cursorIndexOfEpisodeNumber);
    }
    final String _tmpRating;
    if (_cursor.isNull(_cursorIndexOfRating)) {
      _tmpRating = null;
    } else {
      _tmpRating = _cursor.getString(_cursorIndexOfRating);
    }
    final String _tmpLanguage;
    if (_cursor.isNull(_cursorIndexOfLanguage)) {
      _tmpLanguage = null;
    } else {
      _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
    }
    return new ProgrammeEntity(_tmpSourceId,_tmpGeneration,_tmpId,_tmpChannelId,_tmpStartUtc,_tmpEndUtc,_tmpTitle,_tmpDescription,_tmpCategory,_tmpEpisodeNumber,_tmpRating,_tmpLanguage);
  }

  // Maps one row to SeriesEntity by column name, so any column order of the query works.
  @NonNull
  private static SeriesEntity __entityCursorConverterSeriesEntity(@NonNull final Cursor _cursor) {
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
    final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
    final int _cursorIndexOfArtworkUri = CursorUtil.getColumnIndexOrThrow(_cursor, "artworkUri");
    final int _cursorIndexOfSynopsis = CursorUtil.getColumnIndexOrThrow(_cursor, "synopsis");
    final int _tmpId;
    _tmpId = _cursor.getInt(_cursorIndexOfId);
    final String _tmpTitle;
    _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
    final String _tmpCategory;
    _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
    final String _tmpArtworkUri;
    // A NULL artworkUri becomes null, the reverse of the bindNull step in the series adapter.
    if (_cursor.isNull(_cursorIndexOfArtworkUri)) {
      _tmpArtworkUri = null;
    } else {
      _tmpArtworkUri = _cursor.getString(_cursorIndexOfArtworkUri);
    }
    final String _tmpSynopsis;
    _tmpSynopsis = _cursor.getString(_cursorIndexOfSynopsis);
    return new SeriesEntity(_tmpId,_tmpTitle,_tmpCategory,_tmpArtworkUri,_tmpSynopsis);
  }

  // The list is empty because every column maps to a string, a number or a boolean stored as an
  // integer, so no type converter is needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
