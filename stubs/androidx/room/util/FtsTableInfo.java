// Stand-in for androidx.room.util.FtsTableInfo: an FTS table as expected by the schema or as found
// in the file, compared by name, columns and the table's FTS options (e.g. content=`movies`).
package androidx.room.util;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public final class FtsTableInfo {
  public final String name;
  public final Set<String> columns;
  public final Set<String> options;

  public FtsTableInfo(String name, Set<String> columns, String createSql) {
    this.name = name;
    this.columns = columns;
    this.options = parseOptions(createSql);
  }

  public static FtsTableInfo read(SupportSQLiteDatabase db, String tableName) {
    final Set<String> columns = new HashSet<>();
    try (Cursor cursor = db.query("PRAGMA table_info(`" + tableName + "`)")) {
      final int nameIndex = cursor.getColumnIndex("name");
      while (cursor.moveToNext()) {
        columns.add(cursor.getString(nameIndex));
      }
    }
    String sql = "";
    try (Cursor cursor = db.query("SELECT sql FROM sqlite_master WHERE name = ?", new Object[] {tableName})) {
      if (cursor.moveToFirst()) {
        sql = cursor.getString(0);
      }
    }
    return new FtsTableInfo(tableName, columns, sql);
  }

  /** The name=value arguments inside USING FTSn(...), lower-cased, spaces removed. */
  static Set<String> parseOptions(String createSql) {
    final Set<String> options = new HashSet<>();
    final int open = createSql == null ? -1 : createSql.indexOf('(');
    final int close = createSql == null ? -1 : createSql.lastIndexOf(')');
    if (open < 0 || close < open) {
      return options;
    }
    // Unlike Room, which splits with quote and bracket tracking and keeps only arguments that
    // start with a known FTS option name, this splits on every comma and keeps any piece holding
    // '='. For example, FTS4(title, content=`movies`) yields content=`movies`.
    for (String argument : createSql.substring(open + 1, close).split(",")) {
      if (argument.contains("=")) {
        options.add(argument.replaceAll("\\s+", "").toLowerCase(java.util.Locale.ROOT));
      }
    }
    return options;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof FtsTableInfo)) {
      return false;
    }
    final FtsTableInfo other = (FtsTableInfo) o;
    return name.equals(other.name) && columns.equals(other.columns) && options.equals(other.options);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, columns, options);
  }

  @Override
  public String toString() {
    return "FtsTableInfo{name='" + name + "', columns=" + columns + ", options=" + options + "}";
  }
}
