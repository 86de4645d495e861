/*
 * Stores per-source live-viewing state, one app-wide row naming the selected source, and
 * per-source favourite channels in SQLite through Room. Each public method wraps its SQL in a
 * Callable and passes it to CoroutinesRoom.execute, which resumes the given Continuation with the
 * result; the four reads pass false plus a cancellation signal, and every write passes true so it
 * runs inside a transaction. The UPDATE methods change only rows that already exist, so a caller
 * must first create the row with ensureSourceState or ensureApplicationState, whose INSERT OR
 * IGNORE leaves an existing row as it is. Reads build entities through the two private converters
 * below.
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
public final class UserStateDao_Impl implements UserStateDao {
  // Database that every statement, query and insertion adapter in this class runs against.
  private final RoomDatabase __db;

  // Inserts a source_live_state row with INSERT OR IGNORE, so a row that conflicts on a key keeps
  // its stored values and the new entity is dropped.
  private final EntityInsertionAdapter<SourceLiveStateEntity> __insertionAdapterOfSourceLiveStateEntity;

  // Inserts the application_user_state row with INSERT OR IGNORE, so an existing selection is
  // never overwritten by an ensure call.
  private final EntityInsertionAdapter<ApplicationUserStateEntity> __insertionAdapterOfApplicationUserStateEntity;

  // Inserts favourites with INSERT OR REPLACE, so a row that conflicts on a key or unique
  // constraint is replaced and its createdAtUtc takes the new value.
  private final EntityInsertionAdapter<FavouriteEntity> __insertionAdapterOfFavouriteEntity;

  // Builds the three adapters once; each supplies its SQL and a bind step that fills the
  // placeholders in the column order of that SQL.
  public UserStateDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSourceLiveStateEntity = new EntityInsertionAdapter<SourceLiveStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Placeholder positions 1 to 9 follow this column list, and the bind method below uses the
        // same numbering; reordering one without the other writes values into the wrong columns.
        return "INSERT OR IGNORE INTO `source_live_state` (`sourceId`,`selectedGroupId`,`selectedChannelId`,`guideAnchorUtc`,`lastLiveGroupId`,`lastLiveChannelId`,`lastLiveGuideAnchorUtc`,`lastViewedAtUtc`,`lastLogicalFocusKey`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final SourceLiveStateEntity entity) {
        // sourceId is bound with no null check, while each of the other eight columns goes through
        // bindNull when its getter returns null.
        statement.bindString(1, entity.getSourceId());
        if (entity.getSelectedGroupId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSelectedGroupId());
        }
        if (entity.getSelectedChannelId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSelectedChannelId());
        }
        // The Long is tested for null before bindLong, since unboxing a null Long to the long
        // parameter would throw NullPointerException.
        if (entity.getGuideAnchorUtc() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getGuideAnchorUtc());
        }
        if (entity.getLastLiveGroupId() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLastLiveGroupId());
        }
        if (entity.getLastLiveChannelId() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastLiveChannelId());
        }
        if (entity.getLastLiveGuideAnchorUtc() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getLastLiveGuideAnchorUtc());
        }
        if (entity.getLastViewedAtUtc() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getLastViewedAtUtc());
        }
        if (entity.getLastLogicalFocusKey() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getLastLogicalFocusKey());
        }
      }
    };
    this.__insertionAdapterOfApplicationUserStateEntity = new EntityInsertionAdapter<ApplicationUserStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR IGNORE INTO `application_user_state` (`id`,`selectedSourceId`) VALUES (?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final ApplicationUserStateEntity entity) {
        // The int id is widened to long because SQLite statements bind integers only as long.
        statement.bindLong(1, entity.getId());
        if (entity.getSelectedSourceId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getSelectedSourceId());
        }
      }
    };
    this.__insertionAdapterOfFavouriteEntity = new EntityInsertionAdapter<FavouriteEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `favourites` (`sourceId`,`channelId`,`createdAtUtc`) VALUES (?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement, @NonNull final FavouriteEntity entity) {
        // Both key parts are bound directly with no null branch, unlike the nullable columns of
        // the other adapters.
        statement.bindString(1, entity.getSourceId());
        statement.bindString(2, entity.getChannelId());
        // createdAtUtc is bound straight as a long with no null branch, so every favourite row
        // gets a value here.
        statement.bindLong(3, entity.getCreatedAtUtc());
      }
    };
  }

  // Looks up one source's live state; the Continuation receives the entity, or null when no row
  // has this sourceId.
  @Override
  public Object sourceState(final String sourceId,
      final Continuation<? super SourceLiveStateEntity> $completion) {
    final String _sql = "SELECT * FROM source_live_state WHERE sourceId = ? LIMIT 1";
    // The second argument is the number of placeholders, one here; the pooled query object is
    // handed back by release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    // Lets cancellation of the calling coroutine cancel the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SourceLiveStateEntity>() {
      @Override
      @Nullable
      public SourceLiveStateEntity call() throws Exception {
        // The cursor is closed and the query released in finally, so they are freed even when
        // conversion throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final SourceLiveStateEntity _result;
          // moveToFirst is false on an empty result, which turns "no row" into a null result
          // instead of an error.
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterSourceLiveStateEntity(_cursor);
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

  // Creates the source's row if it is absent; a row already present keeps its selections and
  // last-live context.
  @Override
  public Object ensureSourceState(final SourceLiveStateEntity state,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfSourceLiveStateEntity.insert(state);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Sets or, with a null groupId, clears selectedGroupId for one source; if no row has this
  // sourceId the update touches zero rows and nothing signals it.
  @Override
  public Object selectGroup(final String sourceId,
      final String groupId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE source_live_state SET selectedGroupId = ? WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // A new statement is compiled per call and closed in finally, so nothing is held between
        // calls.
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (groupId == null) {
            _stmt.bindNull(1);
          } else {
            _stmt.bindString(1, groupId);
          }
          _stmt.bindString(2, sourceId);
          // The affected-row count is discarded, so callers cannot tell a missing row from a
          // successful write.
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Sets or clears selectedChannelId alone; selectedGroupId is left as it was, so the two can name
  // a group and channel set at different times.
  @Override
  public Object selectChannel(final String sourceId,
      final String channelId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE source_live_state SET selectedChannelId = ? WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (channelId == null) {
            _stmt.bindNull(1);
          } else {
            _stmt.bindString(1, channelId);
          }
          _stmt.bindString(2, sourceId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // lastLogicalFocusKey is also written by saveLastLiveContext, so whichever of the two runs last
  // decides the stored key.
  @Override
  public Object setLogicalFocusKey(final String sourceId,
      final String logicalKey,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE source_live_state SET lastLogicalFocusKey = ? WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (logicalKey == null) {
            _stmt.bindNull(1);
          } else {
            _stmt.bindString(1, logicalKey);
          }
          _stmt.bindString(2, sourceId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Writes guideAnchorUtc only; lastLiveGuideAnchorUtc is a separate column that only
  // saveLastLiveContext changes.
  @Override
  public Object setGuideAnchor(final String sourceId,
      final Long anchorUtc,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE source_live_state SET guideAnchorUtc = ? WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (anchorUtc == null) {
            _stmt.bindNull(1);
          } else {
            // anchorUtc is non-null on this branch, so it is unboxed into bindLong.
            _stmt.bindLong(1, anchorUtc);
          }
          _stmt.bindString(2, sourceId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Records the last live context in one UPDATE so the five columns change together; the selected
  // group, channel and guide anchor columns are left unchanged.
  @Override
  public Object saveLastLiveContext(final String sourceId,
      final String groupId,
      final String channelId,
      final Long guideAnchorUtc,
      final String logicalFocusKey,
      final long updatedAtUtc,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE source_live_state SET lastLiveGroupId = ?, lastLiveChannelId = ?, lastLiveGuideAnchorUtc = ?, lastLogicalFocusKey = ?, lastViewedAtUtc = ? WHERE sourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (groupId == null) {
            _stmt.bindNull(1);
          } else {
            _stmt.bindString(1, groupId);
          }
          if (channelId == null) {
            _stmt.bindNull(2);
          } else {
            _stmt.bindString(2, channelId);
          }
          if (guideAnchorUtc == null) {
            _stmt.bindNull(3);
          } else {
            _stmt.bindLong(3, guideAnchorUtc);
          }
          if (logicalFocusKey == null) {
            _stmt.bindNull(4);
          } else {
            _stmt.bindString(4, logicalFocusKey);
          }
          // updatedAtUtc is a primitive, so lastViewedAtUtc is always given a value, while the
          // four other columns may be cleared to NULL.
          _stmt.bindLong(5, updatedAtUtc);
          // sourceId fills the sixth placeholder, the one in the WHERE clause, after the five SET
          // values.
          _stmt.bindString(6, sourceId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Clears the selection only if row id currently selects sourceId. Example: with row 1 holding
  // "a", clearSelectedSource("b", 1) changes nothing and clearSelectedSource("a", 1) sets it to
  // NULL.
  @Override
  public Object clearSelectedSource(final String sourceId,
      final int id,
      final Continuation<? super Unit> $completion) {
    // When selectedSourceId is already NULL, the comparison with the bound value is never true in
    // SQL, so the row stays NULL and untouched.
    final String _sql = "UPDATE application_user_state SET selectedSourceId = NULL WHERE id = ? AND selectedSourceId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindLong(1, id);
          _stmt.bindString(2, sourceId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Reads the application state row with this id, or null through the Continuation when it does
  // not exist.
  @Override
  public Object applicationState(final int id,
      final Continuation<? super ApplicationUserStateEntity> $completion) {
    final String _sql = "SELECT * FROM application_user_state WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ApplicationUserStateEntity>() {
      @Override
      @Nullable
      public ApplicationUserStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final ApplicationUserStateEntity _result;
          if (_cursor.moveToFirst()) {
            _result = __entityCursorConverterApplicationUserStateEntity(_cursor);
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

  // Creates the application row if missing; an existing row keeps its selectedSourceId.
  @Override
  public Object ensureApplicationState(final ApplicationUserStateEntity state,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfApplicationUserStateEntity.insert(state);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Overwrites selectedSourceId with no check of its old value, unlike clearSelectedSource; a null
  // sourceId clears it, and a missing row for id means zero rows change.
  @Override
  public Object selectSource(final String sourceId,
      final int id,
      final Continuation<? super Unit> $completion) {
    final String _sql = "UPDATE application_user_state SET selectedSourceId = ? WHERE id = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          if (sourceId == null) {
            _stmt.bindNull(1);
          } else {
            _stmt.bindString(1, sourceId);
          }
          _stmt.bindLong(2, id);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Adds or replaces one favourite through the REPLACE adapter.
  @Override
  public Object putFavourite(final FavouriteEntity favourite,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __insertionAdapterOfFavouriteEntity.insert(favourite);
        return Unit.INSTANCE;
      }
    }, $completion);
  }

  // Deletes every favourite row matching both sourceId and channelId; with no match the delete is
  // a no-op.
  @Override
  public Object removeFavourite(final String sourceId,
      final String channelId,
      final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM favourites WHERE sourceId = ? AND channelId = ?";
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        try {
          _stmt.bindString(1, sourceId);
          _stmt.bindString(2, channelId);
          _stmt.executeUpdateDelete();
          return Unit.INSTANCE;
        } finally {
          _stmt.close();
        }
      }
    }, $completion);
  }

  // Counts favourites for one source and channel pair; the Continuation receives the count, zero
  // when none match.
  @Override
  public Object favouriteCount(final String sourceId,
      final String channelId,
      final Continuation<? super Integer> $completion) {
    final String _sql = "SELECT COUNT(*) FROM favourites WHERE sourceId = ? AND channelId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    _statement.bindString(1, sourceId);
    _statement.bindString(2, channelId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Integer>() {
      @Override
      @NonNull
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            // COUNT(*) yields exactly one row, so the count is read from column 0 here.
            _result = _cursor.getInt(0);
          } else {
            // Fallback when the cursor has no first row, so the result is 0 rather than null.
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

  // Lists a source's favourite channel ids oldest first, ties broken by channelId. Example: rows
  // (c2, 100), (c1, 100), (c3, 50) give [c3, c1, c2]; a source with no favourites gives an empty
  // list.
  @Override
  public Object favouriteChannelIds(final String sourceId,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT channelId FROM favourites WHERE sourceId = ? ORDER BY createdAtUtc ASC, channelId ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, sourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is presized to the row count so adding rows does not reallocate.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // A NULL column is kept as a null element rather than skipped, so the list length
            // equals the row count.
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

  // Maps one row to ApplicationUserStateEntity by column name, so any column order of the query works.
  @NonNull
  private static ApplicationUserStateEntity __entityCursorConverterApplicationUserStateEntity(@NonNull final Cursor _cursor) {
    // getColumnIndexOrThrow throws if the query's result lacks the column, rather than returning a
    // missing index.
    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
    final int _cursorIndexOfSelectedSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedSourceId");
    final int _tmpId;
    // id is read with getInt and no null check.
    _tmpId = _cursor.getInt(_cursorIndexOfId);
    final String _tmpSelectedSourceId;
    if (_cursor.isNull(_cursorIndexOfSelectedSourceId)) {
      _tmpSelectedSourceId = null;
    } else {
      _tmpSelectedSourceId = _cursor.getString(_cursorIndexOfSelectedSourceId);
    }
    return new ApplicationUserStateEntity(_tmpId,_tmpSelectedSourceId);
  }

  // Maps one row to SourceLiveStateEntity by column name, so any column order of the query works.
  @NonNull
  private static SourceLiveStateEntity __entityCursorConverterSourceLiveStateEntity(@NonNull final Cursor _cursor) {
    // Column indexes are looked up by name on each call, once for all nine columns, before any
    // value is read.
    final int _cursorIndexOfSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceId");
    final int _cursorIndexOfSelectedGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedGroupId");
    final int _cursorIndexOfSelectedChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "selectedChannelId");
    final int _cursorIndexOfGuideAnchorUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "guideAnchorUtc");
    final int _cursorIndexOfLastLiveGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLiveGroupId");
    final int _cursorIndexOfLastLiveChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLiveChannelId");
    final int _cursorIndexOfLastLiveGuideAnchorUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLiveGuideAnchorUtc");
    final int _cursorIndexOfLastViewedAtUtc = CursorUtil.getColumnIndexOrThrow(_cursor, "lastViewedAtUtc");
    final int _cursorIndexOfLastLogicalFocusKey = CursorUtil.getColumnIndexOrThrow(_cursor, "lastLogicalFocusKey");
    final String _tmpSourceId;
    // sourceId is read without an isNull check, unlike every other column here.
    _tmpSourceId = _cursor.getString(_cursorIndexOfSourceId);
    final String _tmpSelectedGroupId;
    if (_cursor.isNull(_cursorIndexOfSelectedGroupId)) {
      _tmpSelectedGroupId = null;
    } else {
      _tmpSelectedGroupId = _cursor.getString(_cursorIndexOfSelectedGroupId);
    }
    final String _tmpSelectedChannelId;
    if (_cursor.isNull(_cursorIndexOfSelectedChannelId)) {
      _tmpSelectedChannelId = null;
    } else {
      _tmpSelectedChannelId = _cursor.getString(_cursorIndexOfSelectedChannelId);
    }
    final Long _tmpGuideAnchorUtc;
    if (_cursor.isNull(_cursorIndexOfGuideAnchorUtc)) {
      _tmpGuideAnchorUtc = null;
    } else {
      // Each Long column is tested with isNull first, so a stored NULL stays null instead of being
      // read as a number.
      _tmpGuideAnchorUtc = _cursor.getLong(_cursorIndexOfGuideAnchorUtc);
    }
    final String _tmpLastLiveGroupId;
    if (_cursor.isNull(_cursorIndexOfLastLiveGroupId)) {
      _tmpLastLiveGroupId = null;
    } else {
      _tmpLastLiveGroupId = _cursor.getString(_cursorIndexOfLastLiveGroupId);
    }
    final String _tmpLastLiveChannelId;
    if (_cursor.isNull(_cursorIndexOfLastLiveChannelId)) {
      _tmpLastLiveChannelId = null;
    } else {
      _tmpLastLiveChannelId = _cursor.getString(_cursorIndexOfLastLiveChannelId);
    }
    final Long _tmpLastLiveGuideAnchorUtc;
    if (_cursor.isNull(_cursorIndexOfLastLiveGuideAnchorUtc)) {
      _tmpLastLiveGuideAnchorUtc = null;
    } else {
      _tmpLastLiveGuideAnchorUtc = _cursor.getLong(_cursorIndexOfLastLiveGuideAnchorUtc);
    }
    final Long _tmpLastViewedAtUtc;
    if (_cursor.isNull(_cursorIndexOfLastViewedAtUtc)) {
      _tmpLastViewedAtUtc = null;
    } else {
      _tmpLastViewedAtUtc = _cursor.getLong(_cursorIndexOfLastViewedAtUtc);
    }
    final String _tmpLastLogicalFocusKey;
    if (_cursor.isNull(_cursorIndexOfLastLogicalFocusKey)) {
      _tmpLastLogicalFocusKey = null;
    } else {
      _tmpLastLogicalFocusKey = _cursor.getString(_cursorIndexOfLastLogicalFocusKey);
    }
    // Arguments follow the entity constructor's parameter order, which matches the nine columns
    // read above.
    return new SourceLiveStateEntity(_tmpSourceId,_tmpSelectedGroupId,_tmpSelectedChannelId,_tmpGuideAnchorUtc,_tmpLastLiveGroupId,_tmpLastLiveChannelId,_tmpLastLiveGuideAnchorUtc,_tmpLastViewedAtUtc,_tmpLastLogicalFocusKey);
  }

  // Returns an empty list because none of the bound or read columns needs a type converter.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
