// Stand-in for androidx.room.migration.Migration: one schema step from startVersion to endVersion.
package androidx.room.migration;

import androidx.sqlite.db.SupportSQLiteDatabase;

public abstract class Migration {
  public final int startVersion;
  public final int endVersion;

  public Migration(int startVersion, int endVersion) {
    this.startVersion = startVersion;
    this.endVersion = endVersion;
  }

  /** Runs inside the upgrade transaction; a throw leaves the file at its old version. */
  public abstract void migrate(SupportSQLiteDatabase db);
}
