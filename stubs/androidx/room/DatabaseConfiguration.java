// Stand-in for androidx.room.DatabaseConfiguration: what the builder hands to the generated database.
package androidx.room;

import android.content.Context;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.List;

public class DatabaseConfiguration {
  public final Context context;
  public final String name;
  public final SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory;
  /** Migrations added on the builder, searched for a path from an older version. */
  public final List<Migration> migrations;
  public final List<RoomDatabase.Callback> callbacks;
  /** When true a missing migration path fails the open instead of dropping all tables. */
  public final boolean requireMigration;

  public DatabaseConfiguration(Context context, String name, SupportSQLiteOpenHelper.Factory sqliteOpenHelperFactory,
      List<Migration> migrations, List<RoomDatabase.Callback> callbacks, boolean requireMigration) {
    this.context = context;
    this.name = name;
    this.sqliteOpenHelperFactory = sqliteOpenHelperFactory;
    this.migrations = migrations;
    this.callbacks = callbacks;
    this.requireMigration = requireMigration;
  }
}
