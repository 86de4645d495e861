// Stand-in for androidx.room.RoomOpenHelper: the open callback of a generated database. Creates the
// schema, upgrades older files with the builder's migrations (then validates the result and records
// the identity hash) and refuses a file whose identity hash is not this schema's.
package androidx.room;

import android.database.Cursor;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class RoomOpenHelper extends SupportSQLiteOpenHelper.Callback {
  private final DatabaseConfiguration configuration;
  private final Delegate delegate;
  private final String identityHash;
  private final String legacyHash;

  public RoomOpenHelper(DatabaseConfiguration configuration, Delegate delegate, String identityHash, String legacyHash) {
    super(delegate.version);
    this.configuration = configuration;
    this.delegate = delegate;
    this.identityHash = identityHash;
    this.legacyHash = legacyHash;
  }

  @Override
  public void onCreate(SupportSQLiteDatabase db) {
    // Room's own onCreate also writes the identity hash. This stub does not, so a new file has no
    // room_master_table until the onOpen that follows validates the fresh schema and writes the
    // hash there.
    delegate.createAllTables(db);
    delegate.onCreate(db);
  }

  @Override
  public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
    final List<Migration> path = findPath(oldVersion, newVersion);
    if (path != null) {
      delegate.onPreMigrate(db);
      for (Migration migration : path) {
        migration.migrate(db);
      }
      final ValidationResult result = delegate.onValidateSchema(db);
      if (!result.isValid) {
        throw new IllegalStateException("Migration didn't properly handle: " + result.expectedFoundMsg);
      }
      delegate.onPostMigrate(db);
      writeIdentityHash(db);
    } else if (configuration.requireMigration) {
      throw new IllegalStateException("A migration from " + oldVersion + " to " + newVersion + " was required but not found.");
    } else {
      delegate.dropAllTables(db);
      delegate.createAllTables(db);
    }
  }

  @Override
  public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
    onUpgrade(db, oldVersion, newVersion);
  }

  @Override
  public void onOpen(SupportSQLiteDatabase db) {
    if (hasMasterTable(db)) {
      String stored = null;
      try (Cursor cursor = db.query("SELECT identity_hash FROM room_master_table WHERE id = 42 LIMIT 1")) {
        if (cursor.moveToFirst()) {
          stored = cursor.getString(0);
        }
      }
      if (!identityHash.equals(stored) && !legacyHash.equals(stored)) {
        throw new IllegalStateException("Room cannot verify the data integrity. Looks like you've changed schema but forgot to update the version number. Expected identity hash: " + identityHash + ", found: " + stored);
      }
    } else {
      // A file without the master table was not written by Room: accept it only if it matches.
      final ValidationResult result = delegate.onValidateSchema(db);
      if (!result.isValid) {
        throw new IllegalStateException("Pre-packaged database has an invalid schema: " + result.expectedFoundMsg);
      }
      writeIdentityHash(db);
    }
    delegate.onOpen(db);
  }

  /** The chain of migrations from start to end, taking the longest step at each version. */
  private List<Migration> findPath(int start, int end) {
    final List<Migration> path = new ArrayList<>();
    int version = start;
    // Only upward paths are searched. For a downgrade (start above end, as onDowngrade passes it)
    // the loop never runs and null is returned, so with requireMigration set the open fails,
    // whereas Room also follows migrations declared downward.
    while (version < end) {
      Migration best = null;
      for (Migration migration : configuration.migrations) {
        if (migration.startVersion == version && migration.endVersion <= end
            && (best == null || migration.endVersion > best.endVersion)) {
          best = migration;
        }
      }
      if (best == null) {
        return null;
      }
      path.add(best);
      version = best.endVersion;
    }
    return version == end ? path : null;
  }

  private static boolean hasMasterTable(SupportSQLiteDatabase db) {
    try (Cursor cursor = db.query("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = 'room_master_table'")) {
      return cursor.moveToFirst();
    }
  }

  private void writeIdentityHash(SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
    db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, ?)", new Object[] {identityHash});
  }

  /** The generated schema code: create, drop, validate and the open hooks. */
  public abstract static class Delegate {
    public final int version;

    public Delegate(int version) {
      this.version = version;
    }

    public abstract void createAllTables(SupportSQLiteDatabase db);

    public abstract void dropAllTables(SupportSQLiteDatabase db);

    public abstract void onCreate(SupportSQLiteDatabase db);

    public abstract void onOpen(SupportSQLiteDatabase db);

    public abstract void onPreMigrate(SupportSQLiteDatabase db);

    public abstract void onPostMigrate(SupportSQLiteDatabase db);

    public abstract ValidationResult onValidateSchema(SupportSQLiteDatabase db);
  }

  /** Whether the file's schema matches; expectedFoundMsg describes the first mismatch. */
  public static class ValidationResult {
    public final boolean isValid;
    public final String expectedFoundMsg;

    public ValidationResult(boolean isValid, String expectedFoundMsg) {
      this.isValid = isValid;
      this.expectedFoundMsg = expectedFoundMsg;
    }
  }
}
