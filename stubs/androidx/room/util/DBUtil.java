// Stand-in for androidx.room.util.DBUtil: query and trigger helpers used by generated code.
package androidx.room.util;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.ArrayList;
import java.util.List;

public final class DBUtil {
  private DBUtil() {
  }

  /** Runs the query; the cursor is read by the caller on this thread, so no copy is made. */
  public static Cursor query(RoomDatabase db, SupportSQLiteQuery sqLiteQuery, boolean maybeCopy, CancellationSignal signal) {
    // maybeCopy is ignored; Room may copy a large windowed cursor into memory.
    return db.query(sqLiteQuery, signal);
  }

  public static CancellationSignal createCancellationSignal() {
    return new CancellationSignal();
  }

  /** Drops the triggers that keep external-content FTS tables in step (they are recreated after migrating). */
  public static void dropFtsSyncTriggers(SupportSQLiteDatabase db) {
    final List<String> triggers = new ArrayList<>();
    try (Cursor cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'")) {
      while (cursor.moveToNext()) {
        triggers.add(cursor.getString(0));
      }
    }
    for (String trigger : triggers) {
      if (trigger.startsWith("room_fts_content_sync_")) {
        db.execSQL("DROP TRIGGER IF EXISTS " + trigger);
      }
    }
  }
}
