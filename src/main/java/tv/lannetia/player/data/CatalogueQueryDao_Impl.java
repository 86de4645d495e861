/*
 * Reads a media-source catalogue from a Room database as suspending queries: channel groups, live
 * channels, media categories, on-demand items, series, seasons, episodes and programme listings.
 * Each method builds a pooled statement with positional parameters and binds its arguments. It
 * then hands a Callable to CoroutinesRoom.execute, which suspends the caller while Room runs the
 * query. Every query joins the sources table, so only rows whose generation equals that source's
 * activeGeneration, from a source whose deletionPending is 0, are visible. The Callable maps
 * cursor rows into row objects, then closes the cursor and releases the statement in a finally
 * block; the database handle is the only state shared between calls.
 */
package tv.lannetia.player.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.coroutines.Continuation;

/**
 * Implements CatalogueQueryDao with SELECT statements only. Each method passes false for
 * inTransaction, so two calls made one after another are separate reads and are not guaranteed to
 * see the same active generation.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CatalogueQueryDao_Impl implements CatalogueQueryDao {
  // Database handle given to both DBUtil.query and CoroutinesRoom.execute in every method; it is
  // the only field, so one instance can serve concurrent calls without per-call state leaking
  // between them.
  private final RoomDatabase __db;

  // Stores the handle without opening or checking it; the database is first touched when a
  // method's Callable runs.
  public CatalogueQueryDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
  }

  // Returns the generation number and creation time of the source's active generation, or null
  // when nothing matches. Nothing matches for an unknown sourceId, for a source with
  // deletionPending set, or when activeGeneration names a generation that has no
  // source_generations row. LIMIT 1 caps the result at a single row.
  @Override
  public Object activeGeneration(final String sourceId,
      final Continuation<? super CatalogueGenerationRow> $completion) {
    // The generation filter sits in the INNER JOIN's ON clause rather than in WHERE. Either way a
    // generation that is not the active one produces no joined row, so only the active one can be
    // returned.
    final String _sql = "\n"
            + "        SELECT source_generations.generation, source_generations.createdAtUtc FROM source_generations\n"
            + "        INNER JOIN sources ON sources.sourceId = source_generations.sourceId\n"
            + "            AND sources.activeGeneration = source_generations.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE source_generations.sourceId = ? LIMIT 1\n"
            + "        ";
    // acquire takes a statement from Room's pool sized for one argument; release() in the finally
    // block returns it, and that happens only after the cursor over its results is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Placeholders are numbered from 1 in the order they appear in the SQL; sourceId fills the
    // only one.
    _statement.bindString(_argIndex, sourceId);
    // The signal lets Room abort the running SQLite query when the calling coroutine is cancelled,
    // instead of letting it run to completion for a caller that has gone.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The returned Object follows the Kotlin suspend convention: either the result itself or the
    // suspension marker, with $completion resumed once the Callable finishes or throws.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CatalogueGenerationRow>() {
      @Override
      @Nullable
      public CatalogueGenerationRow call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final CatalogueGenerationRow _result;
          // An empty result makes moveToFirst return false, which becomes the null return.
          // Otherwise column 0 is the generation and column 1 createdAtUtc, matching the SELECT
          // list order.
          if (_cursor.moveToFirst()) {
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(0);
            final long _tmpCreatedAtUtc;
            _tmpCreatedAtUtc = _cursor.getLong(1);
            _result = new CatalogueGenerationRow(_tmpGeneration,_tmpCreatedAtUtc);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Both steps run even when reading a column throws, so a failed mapping still frees the
          // cursor and returns the statement to the pool.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns one page of channel groups for the source's active generation. Rows are ordered by
  // sortOrder, then name, then id. The trailing id makes the order total, so LIMIT/OFFSET pages
  // neither repeat nor skip groups that share a sortOrder and name. For example, limit 50 with
  // offset 100 returns the 101st to 150th groups, and an offset past the end returns an empty
  // list.
  @Override
  public Object liveCategories(final String sourceId, final int limit, final int offset,
      final Continuation<? super List<CatalogueCategoryRow>> $completion) {
    // A group row stored under a generation other than the active one is invisible here until the
    // source's activeGeneration is set to that generation.
    final String _sql = "\n"
            + "        SELECT channel_groups.id, channel_groups.name FROM channel_groups\n"
            + "        INNER JOIN sources ON sources.sourceId = channel_groups.sourceId\n"
            + "            AND sources.activeGeneration = channel_groups.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE channel_groups.sourceId = ?\n"
            + "        ORDER BY channel_groups.sortOrder, channel_groups.name, channel_groups.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Three placeholders, in SQL order: sourceId, then the LIMIT value, then the OFFSET value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    // limit and offset are widened from int to long without loss. SQLite treats a negative LIMIT
    // as no upper bound, so a negative limit would return every remaining group.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CatalogueCategoryRow>>() {
      @Override
      @NonNull
      public List<CatalogueCategoryRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getCount only sizes the list. A source with no visible groups produces an empty list,
          // never null, which matches the @NonNull on call().
          final List<CatalogueCategoryRow> _result = new ArrayList<CatalogueCategoryRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CatalogueCategoryRow _item;
            final String _tmpId;
            // Columns are read by position, so reordering the SELECT list means changing these
            // indexes to match: 0 is id and 1 is name.
            _tmpId = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            _item = new CatalogueCategoryRow(_tmpId,_tmpName);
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

  // Returns a page of live channels in one group of the source's active generation, optionally
  // narrowed by a substring of the channel name. Results are sorted by name under NOCASE collation
  // and then by id, so channels with equal names keep a fixed order across pages. Besides the
  // channel columns, each row reports whether artwork exists and whether the channel has a
  // favourites entry for the same source.
  @Override
  public Object liveChannelsInGroup(final String sourceId, final String groupId,
      final String search, final int limit, final int offset,
      final Continuation<? super List<LiveChannelRow>> $completion) {
    // EXISTS yields one 0 or 1 per channel. A plain join to favourites could repeat a channel for
    // each matching favourites row and so distort LIMIT/OFFSET paging. The search text is wrapped
    // in % wildcards, so "news" matches "World News HD", and SQLite's LIKE ignores case for ASCII
    // letters. Because ESCAPE names the backslash, a literal % or _ in the search has to be
    // preceded by a backslash to avoid acting as a wildcard.
    final String _sql = "\n"
            + "        SELECT channels.sourceId, channels.generation, channels.id, channels.groupId, channels.name,\n"
            + "            channels.channelNumber, channels.playbackLocatorRef, channels.containerExtension,\n"
            + "            channels.artworkUri IS NOT NULL AS artworkAvailable,\n"
            + "            EXISTS(SELECT 1 FROM favourites\n"
            + "                WHERE favourites.sourceId = channels.sourceId AND favourites.channelId = channels.id) AS favourite,\n"
            + "            channels.catchUpAvailable, channels.catchUpDays\n"
            + "        FROM channels\n"
            + "        INNER JOIN sources ON sources.sourceId = channels.sourceId\n"
            + "            AND sources.activeGeneration = channels.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE channels.sourceId = ? AND channels.groupId = ?\n"
            + "            AND (? = '' OR channels.name LIKE '%' || ? || '%' ESCAPE '\\')\n"
            + "        ORDER BY channels.name COLLATE NOCASE, channels.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Six placeholders. search appears twice because each ? is a separate positional parameter, so
    // the same text must be bound at both 3 and 4.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, groupId);
    _argIndex = 3;
    // Position 3 feeds the test that can switch the name filter off, and position 4 is
    // concatenated into the LIKE pattern; both must receive the same value.
    _statement.bindString(_argIndex, search);
    _argIndex = 4;
    _statement.bindString(_argIndex, search);
    _argIndex = 5;
    // LIMIT and OFFSET come last because their placeholders are last in the SQL text.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LiveChannelRow>>() {
      @Override
      @NonNull
      public List<LiveChannelRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty page gives an empty list; the cursor's row count only presizes it.
          final List<LiveChannelRow> _result = new ArrayList<LiveChannelRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveChannelRow _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(0);
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(1);
            final String _tmpId;
            _tmpId = _cursor.getString(2);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(3);
            final String _tmpName;
            _tmpName = _cursor.getString(4);
            final String _tmpChannelNumber;
            // channelNumber and containerExtension may be NULL. isNull is checked first so a Java
            // null is passed on instead of whatever the getter returns for a NULL column.
            if (_cursor.isNull(5)) {
              _tmpChannelNumber = null;
            } else {
              _tmpChannelNumber = _cursor.getString(5);
            }
            final String _tmpPlaybackLocatorRef;
            _tmpPlaybackLocatorRef = _cursor.getString(6);
            final String _tmpContainerExtension;
            if (_cursor.isNull(7)) {
              _tmpContainerExtension = null;
            } else {
              _tmpContainerExtension = _cursor.getString(7);
            }
            // SQLite has no boolean type. artworkAvailable, favourite and catchUpAvailable arrive
            // as integers, and each maps to true for any non-zero value.
            final boolean _tmpArtworkAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(8);
            _tmpArtworkAvailable = _tmp != 0;
            final boolean _tmpFavourite;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(9);
            _tmpFavourite = _tmp_1 != 0;
            final boolean _tmpCatchUpAvailable;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(10);
            _tmpCatchUpAvailable = _tmp_2 != 0;
            final Integer _tmpCatchUpDays;
            // catchUpDays is boxed, so a NULL column stays null rather than turning into 0 days.
            if (_cursor.isNull(11)) {
              _tmpCatchUpDays = null;
            } else {
              _tmpCatchUpDays = _cursor.getInt(11);
            }
            // Arguments follow LiveChannelRow's constructor order, which differs from nothing in
            // the SELECT list: the twelve columns are passed in the order they were selected.
            _item = new LiveChannelRow(_tmpSourceId,_tmpGeneration,_tmpId,_tmpGroupId,_tmpName,_tmpChannelNumber,_tmpPlaybackLocatorRef,_tmpContainerExtension,_tmpArtworkAvailable,_tmpFavourite,_tmpCatchUpAvailable,_tmpCatchUpDays);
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

  // Uses the same columns, mapping and ordering as liveChannelsInGroup but without the group
  // condition. It searches every channel of the source's active generation, and the name filter is
  // the only narrowing besides sourceId.
  @Override
  public Object searchLiveChannels(final String sourceId, final String search, final int limit,
      final int offset, final Continuation<? super List<LiveChannelRow>> $completion) {
    // Apart from the missing groupId test in WHERE, this SQL matches liveChannelsInGroup. A change
    // to the selected columns there needs the same change here, or the index-based reads below
    // will map different data into LiveChannelRow.
    final String _sql = "\n"
            + "        SELECT channels.sourceId, channels.generation, channels.id, channels.groupId, channels.name,\n"
            + "            channels.channelNumber, channels.playbackLocatorRef, channels.containerExtension,\n"
            + "            channels.artworkUri IS NOT NULL AS artworkAvailable,\n"
            + "            EXISTS(SELECT 1 FROM favourites\n"
            + "                WHERE favourites.sourceId = channels.sourceId AND favourites.channelId = channels.id) AS favourite,\n"
            + "            channels.catchUpAvailable, channels.catchUpDays\n"
            + "        FROM channels\n"
            + "        INNER JOIN sources ON sources.sourceId = channels.sourceId\n"
            + "            AND sources.activeGeneration = channels.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE channels.sourceId = ?\n"
            + "            AND (? = '' OR channels.name LIKE '%' || ? || '%' ESCAPE '\\')\n"
            + "        ORDER BY channels.name COLLATE NOCASE, channels.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Five placeholders: sourceId, the search text twice, then limit and offset. Each position is
    // one lower than in liveChannelsInGroup because there is no groupId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, search);
    _argIndex = 3;
    _statement.bindString(_argIndex, search);
    _argIndex = 4;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 5;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LiveChannelRow>>() {
      @Override
      @NonNull
      public List<LiveChannelRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions 0 to 11 here match liveChannelsInGroup exactly, including the three
          // integer-to-boolean conversions and the nullable catchUpDays.
          final List<LiveChannelRow> _result = new ArrayList<LiveChannelRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LiveChannelRow _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(0);
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(1);
            final String _tmpId;
            _tmpId = _cursor.getString(2);
            final String _tmpGroupId;
            _tmpGroupId = _cursor.getString(3);
            final String _tmpName;
            _tmpName = _cursor.getString(4);
            final String _tmpChannelNumber;
            if (_cursor.isNull(5)) {
              _tmpChannelNumber = null;
            } else {
              _tmpChannelNumber = _cursor.getString(5);
            }
            final String _tmpPlaybackLocatorRef;
            _tmpPlaybackLocatorRef = _cursor.getString(6);
            final String _tmpContainerExtension;
            if (_cursor.isNull(7)) {
              _tmpContainerExtension = null;
            } else {
              _tmpContainerExtension = _cursor.getString(7);
            }
            final boolean _tmpArtworkAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(8);
            _tmpArtworkAvailable = _tmp != 0;
            final boolean _tmpFavourite;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(9);
            _tmpFavourite = _tmp_1 != 0;
            final boolean _tmpCatchUpAvailable;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(10);
            _tmpCatchUpAvailable = _tmp_2 != 0;
            final Integer _tmpCatchUpDays;
            if (_cursor.isNull(11)) {
              _tmpCatchUpDays = null;
            } else {
              _tmpCatchUpDays = _cursor.getInt(11);
            }
            _item = new LiveChannelRow(_tmpSourceId,_tmpGeneration,_tmpId,_tmpGroupId,_tmpName,_tmpChannelNumber,_tmpPlaybackLocatorRef,_tmpContainerExtension,_tmpArtworkAvailable,_tmpFavourite,_tmpCatchUpAvailable,_tmpCatchUpDays);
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

  // Returns a page of media categories of one kind for the source's active generation. It uses the
  // same sortOrder, name, id ordering as liveCategories and maps into the same
  // CatalogueCategoryRow type. kind is compared with = against the stored value, so a kind with no
  // rows yields an empty list.
  @Override
  public Object mediaCategories(final String sourceId, final String kind, final int limit,
      final int offset, final Continuation<? super List<CatalogueCategoryRow>> $completion) {
    final String _sql = "\n"
            + "        SELECT media_categories.id, media_categories.name FROM media_categories\n"
            + "        INNER JOIN sources ON sources.sourceId = media_categories.sourceId\n"
            + "            AND sources.activeGeneration = media_categories.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE media_categories.sourceId = ? AND media_categories.kind = ?\n"
            + "        ORDER BY media_categories.sortOrder, media_categories.name, media_categories.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Four placeholders in SQL order: sourceId, kind, limit, offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, kind);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CatalogueCategoryRow>>() {
      @Override
      @NonNull
      public List<CatalogueCategoryRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<CatalogueCategoryRow> _result = new ArrayList<CatalogueCategoryRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CatalogueCategoryRow _item;
            final String _tmpId;
            _tmpId = _cursor.getString(0);
            final String _tmpName;
            _tmpName = _cursor.getString(1);
            // Only id and name are returned; sortOrder drives the ordering but is not part of the
            // row.
            _item = new CatalogueCategoryRow(_tmpId,_tmpName);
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

  // Returns a page of on-demand items in one category of the source's active generation, sorted
  // case-insensitively by name with id as the tie-breaker. Artwork is reported as a presence flag
  // rather than a URI, and optional metadata columns are passed on as null when absent.
  @Override
  public Object vodItems(final String sourceId, final String categoryId, final int limit,
      final int offset, final Continuation<? super List<VodMetadataRow>> $completion) {
    final String _sql = "\n"
            + "        SELECT vod_items.sourceId, vod_items.id, vod_items.categoryId, vod_items.name,\n"
            + "            vod_items.releaseYear, vod_items.durationSeconds, vod_items.genre, vod_items.rating,\n"
            + "            vod_items.synopsis, vod_items.artworkUri IS NOT NULL AS artworkAvailable\n"
            + "        FROM vod_items\n"
            + "        INNER JOIN sources ON sources.sourceId = vod_items.sourceId\n"
            + "            AND sources.activeGeneration = vod_items.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE vod_items.sourceId = ? AND vod_items.categoryId = ?\n"
            + "        ORDER BY vod_items.name COLLATE NOCASE, vod_items.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Placeholders: sourceId, categoryId, limit, offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<VodMetadataRow>>() {
      @Override
      @NonNull
      public List<VodMetadataRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<VodMetadataRow> _result = new ArrayList<VodMetadataRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VodMetadataRow _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(0);
            final String _tmpId;
            _tmpId = _cursor.getString(1);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(2);
            final String _tmpName;
            _tmpName = _cursor.getString(3);
            final Integer _tmpReleaseYear;
            // releaseYear and durationSeconds are boxed so a missing value is distinct from 0.
            // durationSeconds is read as a long, so values beyond the int range are kept whole.
            if (_cursor.isNull(4)) {
              _tmpReleaseYear = null;
            } else {
              _tmpReleaseYear = _cursor.getInt(4);
            }
            final Long _tmpDurationSeconds;
            if (_cursor.isNull(5)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getLong(5);
            }
            final String _tmpGenre;
            if (_cursor.isNull(6)) {
              _tmpGenre = null;
            } else {
              _tmpGenre = _cursor.getString(6);
            }
            final String _tmpRating;
            if (_cursor.isNull(7)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(7);
            }
            final String _tmpSynopsis;
            _tmpSynopsis = _cursor.getString(8);
            final boolean _tmpArtworkAvailable;
            final int _tmp;
            // The artwork flag is column 9, the last one selected; non-zero means artworkUri was
            // not NULL.
            _tmp = _cursor.getInt(9);
            _tmpArtworkAvailable = _tmp != 0;
            _item = new VodMetadataRow(_tmpSourceId,_tmpId,_tmpCategoryId,_tmpName,_tmpReleaseYear,_tmpDurationSeconds,_tmpGenre,_tmpRating,_tmpSynopsis,_tmpArtworkAvailable);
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

  // Returns a page of series in one category, using the same pattern as vodItems: NOCASE name
  // order with id as the tie-breaker, and artwork reported as a flag. There is no duration column,
  // so from index 4 on the positions differ from vodItems: releaseYear is 4, genre 5, rating 6,
  // synopsis 7 and the artwork flag 8.
  @Override
  public Object seriesItems(final String sourceId, final String categoryId, final int limit,
      final int offset, final Continuation<? super List<SeriesMetadataRow>> $completion) {
    final String _sql = "\n"
            + "        SELECT source_series.sourceId, source_series.id, source_series.categoryId, source_series.name,\n"
            + "            source_series.releaseYear, source_series.genre, source_series.rating, source_series.synopsis,\n"
            + "            source_series.artworkUri IS NOT NULL AS artworkAvailable\n"
            + "        FROM source_series\n"
            + "        INNER JOIN sources ON sources.sourceId = source_series.sourceId\n"
            + "            AND sources.activeGeneration = source_series.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE source_series.sourceId = ? AND source_series.categoryId = ?\n"
            + "        ORDER BY source_series.name COLLATE NOCASE, source_series.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Placeholders: sourceId, categoryId, limit, offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, categoryId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeriesMetadataRow>>() {
      @Override
      @NonNull
      public List<SeriesMetadataRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<SeriesMetadataRow> _result = new ArrayList<SeriesMetadataRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeriesMetadataRow _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(0);
            final String _tmpId;
            _tmpId = _cursor.getString(1);
            final String _tmpCategoryId;
            _tmpCategoryId = _cursor.getString(2);
            final String _tmpName;
            _tmpName = _cursor.getString(3);
            final Integer _tmpReleaseYear;
            // A NULL releaseYear stays null rather than becoming year 0.
            if (_cursor.isNull(4)) {
              _tmpReleaseYear = null;
            } else {
              _tmpReleaseYear = _cursor.getInt(4);
            }
            final String _tmpGenre;
            if (_cursor.isNull(5)) {
              _tmpGenre = null;
            } else {
              _tmpGenre = _cursor.getString(5);
            }
            final String _tmpRating;
            if (_cursor.isNull(6)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(6);
            }
            final String _tmpSynopsis;
            _tmpSynopsis = _cursor.getString(7);
            final boolean _tmpArtworkAvailable;
            final int _tmp;
            _tmp = _cursor.getInt(8);
            _tmpArtworkAvailable = _tmp != 0;
            _item = new SeriesMetadataRow(_tmpSourceId,_tmpId,_tmpCategoryId,_tmpName,_tmpReleaseYear,_tmpGenre,_tmpRating,_tmpSynopsis,_tmpArtworkAvailable);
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

  // Returns a page of seasons for one series of the source's active generation. Seasons are
  // ordered by seasonNumber and then id, so two seasons sharing a number keep a stable order
  // across pages. episodeCount may be NULL and is passed on as null; seasonNumber is read as a
  // primitive int.
  @Override
  public Object seasons(final String sourceId, final String seriesId, final int limit,
      final int offset, final Continuation<? super List<SeasonMetadataRow>> $completion) {
    final String _sql = "\n"
            + "        SELECT source_seasons.sourceId, source_seasons.seriesId, source_seasons.id,\n"
            + "            source_seasons.seasonNumber, source_seasons.name, source_seasons.episodeCount\n"
            + "        FROM source_seasons\n"
            + "        INNER JOIN sources ON sources.sourceId = source_seasons.sourceId\n"
            + "            AND sources.activeGeneration = source_seasons.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE source_seasons.sourceId = ? AND source_seasons.seriesId = ?\n"
            + "        ORDER BY source_seasons.seasonNumber, source_seasons.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    // Placeholders: sourceId, seriesId, limit, offset.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, seriesId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SeasonMetadataRow>>() {
      @Override
      @NonNull
      public List<SeasonMetadataRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<SeasonMetadataRow> _result = new ArrayList<SeasonMetadataRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SeasonMetadataRow _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(0);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(1);
            final String _tmpId;
            _tmpId = _cursor.getString(2);
            final int _tmpSeasonNumber;
            _tmpSeasonNumber = _cursor.getInt(3);
            final String _tmpName;
            _tmpName = _cursor.getString(4);
            final Integer _tmpEpisodeCount;
            if (_cursor.isNull(5)) {
              _tmpEpisodeCount = null;
            } else {
              _tmpEpisodeCount = _cursor.getInt(5);
            }
            _item = new SeasonMetadataRow(_tmpSourceId,_tmpSeriesId,_tmpId,_tmpSeasonNumber,_tmpName,_tmpEpisodeCount);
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

  // Returns a page of episodes of one series, either for a single season or, when seasonId is
  // null, for all of its seasons. Ordering is by seasonId, then episodeNumber, then id. With a
  // null seasonId, each season's episodes therefore stay together and appear in seasonId order,
  // which follows the stored season id and not seasonNumber.
  @Override
  public Object episodes(final String sourceId, final String seriesId, final String seasonId,
      final int limit, final int offset,
      final Continuation<? super List<EpisodeMetadataRow>> $completion) {
    // The season test "? IS NULL OR seasonId = ?" uses two placeholders that receive the same
    // value: the first decides whether to filter, the second is the value compared.
    final String _sql = "\n"
            + "        SELECT source_episodes.sourceId, source_episodes.seriesId, source_episodes.seasonId,\n"
            + "            source_episodes.id, source_episodes.episodeNumber, source_episodes.title,\n"
            + "            source_episodes.durationSeconds, source_episodes.releaseYear, source_episodes.rating,\n"
            + "            source_episodes.synopsis\n"
            + "        FROM source_episodes\n"
            + "        INNER JOIN sources ON sources.sourceId = source_episodes.sourceId\n"
            + "            AND sources.activeGeneration = source_episodes.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE source_episodes.sourceId = ? AND source_episodes.seriesId = ?\n"
            + "            AND (? IS NULL OR source_episodes.seasonId = ?)\n"
            + "        ORDER BY source_episodes.seasonId, source_episodes.episodeNumber, source_episodes.id\n"
            + "        LIMIT ? OFFSET ?\n"
            + "        ";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, seriesId);
    _argIndex = 3;
    // A null seasonId is bound as SQL NULL, which makes the IS NULL test true and drops the season
    // filter. With a value such as "s2", IS NULL is false, so only rows whose seasonId equals "s2"
    // pass.
    if (seasonId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, seasonId);
    }
    _argIndex = 4;
    // Placeholder 4 is the comparison operand and must mirror placeholder 3. When both are NULL,
    // seasonId = NULL is never true, but the OR has already been satisfied by the first test.
    if (seasonId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, seasonId);
    }
    _argIndex = 5;
    // LIMIT and OFFSET take positions 5 and 6 after the two season placeholders.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<EpisodeMetadataRow>>() {
      @Override
      @NonNull
      public List<EpisodeMetadataRow> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<EpisodeMetadataRow> _result = new ArrayList<EpisodeMetadataRow>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final EpisodeMetadataRow _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(0);
            final String _tmpSeriesId;
            _tmpSeriesId = _cursor.getString(1);
            final String _tmpSeasonId;
            _tmpSeasonId = _cursor.getString(2);
            final String _tmpId;
            _tmpId = _cursor.getString(3);
            final int _tmpEpisodeNumber;
            _tmpEpisodeNumber = _cursor.getInt(4);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(5);
            final Long _tmpDurationSeconds;
            if (_cursor.isNull(6)) {
              _tmpDurationSeconds = null;
            } else {
              _tmpDurationSeconds = _cursor.getLong(6);
            }
            final Integer _tmpReleaseYear;
            if (_cursor.isNull(7)) {
              _tmpReleaseYear = null;
            } else {
              _tmpReleaseYear = _cursor.getInt(7);
            }
            final String _tmpRating;
            if (_cursor.isNull(8)) {
              _tmpRating = null;
            } else {
              _tmpRating = _cursor.getString(8);
            }
            final String _tmpSynopsis;
            _tmpSynopsis = _cursor.getString(9);
            _item = new EpisodeMetadataRow(_tmpSourceId,_tmpSeriesId,_tmpSeasonId,_tmpId,_tmpEpisodeNumber,_tmpTitle,_tmpDurationSeconds,_tmpReleaseYear,_tmpRating,_tmpSynopsis);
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

  // Returns up to limit programmes on one channel that overlap the window from windowStart
  // (inclusive) to windowEnd (exclusive), ordered by start time. A programme overlaps when it ends
  // after windowStart and starts before windowEnd. With a window of 1000 to 2000: 900–1000 is
  // excluded, 1500–2500 and 500–3000 are included, and 2000–2100 is excluded. There is no OFFSET,
  // so only the first limit overlapping programmes by start time are returned.
  @Override
  public Object programmes(final String sourceId, final String channelId, final long windowStart,
      final long windowEnd, final int limit,
      final Continuation<? super List<ProgrammeEntity>> $completion) {
    // programmes.* expands to the programmes columns only. The sources columns used in the join
    // are not selected, so names such as sourceId appear once in the cursor.
    final String _sql = "\n"
            + "        SELECT programmes.* FROM programmes\n"
            + "        INNER JOIN sources ON sources.sourceId = programmes.sourceId\n"
            + "            AND sources.activeGeneration = programmes.generation\n"
            + "            AND sources.deletionPending = 0\n"
            + "        WHERE programmes.sourceId = ? AND programmes.channelId = ?\n"
            + "            AND programmes.endUtc > ? AND programmes.startUtc < ?\n"
            + "        ORDER BY programmes.startUtc LIMIT ?\n"
            + "        ";
    // Five placeholders: sourceId, channelId, windowStart, windowEnd and limit, in that SQL order.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sourceId);
    _argIndex = 2;
    _statement.bindString(_argIndex, channelId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, windowStart);
    _argIndex = 4;
    _statement.bindLong(_argIndex, windowEnd);
    _argIndex = 5;
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ProgrammeEntity>>() {
      @Override
      @NonNull
      public List<ProgrammeEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Because the SELECT uses *, column positions follow the table layout rather than a
          // written list. Each index is therefore looked up by name once before the loop.
          // getColumnIndexOrThrow throws IllegalArgumentException for a missing column instead of
          // letting a wrong position be read.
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
          final List<ProgrammeEntity> _result = new ArrayList<ProgrammeEntity>(_cursor.getCount());
          // Programmes with equal startUtc have no further sort key, so their relative order is
          // whatever SQLite returns.
          while (_cursor.moveToNext()) {
            final ProgrammeEntity _item;
            final String _tmpSourceId;
            _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
            final long _tmpGeneration;
            _tmpGeneration = _cursor.getLong(_cursorIndexOfGeneration);
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpChannelId;
            _tmpChannelId = _cursor.getString(_cursorIndexOfChannelId);
            final long _tmpStartUtc;
            _tmpStartUtc = _cursor.getLong(_cursorIndexOfStartUtc);
            final long _tmpEndUtc;
            _tmpEndUtc = _cursor.getLong(_cursorIndexOfEndUtc);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final String _tmpCategory;
            // category, episodeNumber, rating and language are optional and stay null when their
            // column is NULL; title and description are read without a null check.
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
            _item = new ProgrammeEntity(_tmpSourceId,_tmpGeneration,_tmpId,_tmpChannelId,_tmpStartUtc,_tmpEndUtc,_tmpTitle,_tmpDescription,_tmpCategory,_tmpEpisodeNumber,_tmpRating,_tmpLanguage);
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

  // Reports that this DAO needs no type converters: every value above is read with the cursor's
  // built-in string and number getters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
