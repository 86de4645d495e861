// Stand-in for androidx.room.util.TableInfo: a table as the schema expects it or as PRAGMA reports
// it from the file (columns, foreign keys, indices); equals() is the schema validation's test.
package androidx.room.util;

import android.database.Cursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

public final class TableInfo {
  public static final int CREATED_FROM_ENTITY = 1;
  public static final int CREATED_FROM_DATABASE = 2;

  public final String name;
  public final Map<String, Column> columns;
  public final Set<ForeignKey> foreignKeys;
  public final Set<Index> indices;

  public TableInfo(String name, Map<String, Column> columns, Set<ForeignKey> foreignKeys, Set<Index> indices) {
    this.name = name;
    this.columns = columns;
    this.foreignKeys = foreignKeys;
    this.indices = indices;
  }

  /** Reads the table's description from the file; a missing table has no columns. */
  public static TableInfo read(SupportSQLiteDatabase db, String tableName) {
    final Map<String, Column> columns = new HashMap<>();
    try (Cursor c = db.query("PRAGMA table_info(`" + tableName + "`)")) {
      while (c.moveToNext()) {
        final String name = c.getString(c.getColumnIndexOrThrow("name"));
        final int defaultIndex = c.getColumnIndexOrThrow("dflt_value");
        columns.put(name, new Column(name, c.getString(c.getColumnIndexOrThrow("type")),
            c.getInt(c.getColumnIndexOrThrow("notnull")) != 0, c.getInt(c.getColumnIndexOrThrow("pk")),
            c.isNull(defaultIndex) ? null : c.getString(defaultIndex), CREATED_FROM_DATABASE));
      }
    }
    final Set<ForeignKey> foreignKeys = new HashSet<>();
    try (Cursor c = db.query("PRAGMA foreign_key_list(`" + tableName + "`)")) {
      final Map<Integer, List<String[]>> byId = new TreeMap<>();
      final Map<Integer, String[]> heads = new HashMap<>();
      while (c.moveToNext()) {
        final int id = c.getInt(c.getColumnIndexOrThrow("id"));
        final int seq = c.getInt(c.getColumnIndexOrThrow("seq"));
        heads.put(id, new String[] {c.getString(c.getColumnIndexOrThrow("table")),
            c.getString(c.getColumnIndexOrThrow("on_delete")), c.getString(c.getColumnIndexOrThrow("on_update"))});
        final List<String[]> pairs = byId.computeIfAbsent(id, k -> new ArrayList<>());
        while (pairs.size() <= seq) {
          pairs.add(null);
        }
        pairs.set(seq, new String[] {c.getString(c.getColumnIndexOrThrow("from")), c.getString(c.getColumnIndexOrThrow("to"))});
      }
      for (Map.Entry<Integer, List<String[]>> entry : byId.entrySet()) {
        final List<String> from = new ArrayList<>();
        final List<String> to = new ArrayList<>();
        for (String[] pair : entry.getValue()) {
          from.add(pair[0]);
          to.add(pair[1]);
        }
        final String[] head = heads.get(entry.getKey());
        foreignKeys.add(new ForeignKey(head[0], head[1], head[2], from, to));
      }
    }
    final Set<Index> indices = new HashSet<>();
    final List<String[]> indexHeads = new ArrayList<>();
    try (Cursor c = db.query("PRAGMA index_list(`" + tableName + "`)")) {
      while (c.moveToNext()) {
        // Only indices made by CREATE INDEX; those SQLite makes for keys are not in the schema.
        if ("c".equals(c.getString(c.getColumnIndexOrThrow("origin")))) {
          indexHeads.add(new String[] {c.getString(c.getColumnIndexOrThrow("name")),
              String.valueOf(c.getInt(c.getColumnIndexOrThrow("unique")))});
        }
      }
    }
    for (String[] head : indexHeads) {
      final List<String> names = new ArrayList<>();
      final List<String> orders = new ArrayList<>();
      try (Cursor c = db.query("PRAGMA index_xinfo(`" + head[0] + "`)")) {
        while (c.moveToNext()) {
          if (c.getInt(c.getColumnIndexOrThrow("key")) != 0) {
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
            orders.add(c.getInt(c.getColumnIndexOrThrow("desc")) != 0 ? "DESC" : "ASC");
          }
        }
      }
      indices.add(new Index(head[0], "1".equals(head[1]), names, orders));
    }
    return new TableInfo(tableName, columns, foreignKeys, indices);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TableInfo)) {
      return false;
    }
    final TableInfo other = (TableInfo) o;
    // Index sets are compared strictly here, while Room treats a null index set on either side as
    // matching; read never yields null in this stub.
    return name.equals(other.name) && columns.equals(other.columns) && foreignKeys.equals(other.foreignKeys)
        && Objects.equals(indices, other.indices);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, columns, foreignKeys);
  }

  @Override
  public String toString() {
    return "TableInfo{name='" + name + "', columns=" + new TreeMap<>(columns).values() + ", foreignKeys=" + foreignKeys
        + ", indices=" + indices + "}";
  }

  /** A column; compared by name, type affinity, NOT NULL, key position and default. */
  public static final class Column {
    public final String name;
    public final String type;
    public final boolean notNull;
    public final int primaryKeyPosition;
    public final String defaultValue;
    public final int createdFrom;
    public final int affinity;

    public Column(String name, String type, boolean notNull, int primaryKeyPosition, String defaultValue, int createdFrom) {
      this.name = name;
      this.type = type;
      this.notNull = notNull;
      this.primaryKeyPosition = primaryKeyPosition;
      this.defaultValue = defaultValue;
      this.createdFrom = createdFrom;
      this.affinity = affinityOf(type);
    }

    /** SQLite's column affinity rules: 1 INTEGER, 2 TEXT, 3 BLOB, 4 REAL, 5 NUMERIC. */
    private static int affinityOf(String type) {
      final String t = type == null ? "" : type.toUpperCase(Locale.ROOT);
      if (t.contains("INT")) {
        return 1;
      }
      if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) {
        return 2;
      }
      // An empty type counts as BLOB here, as null does. Room gives that affinity only to null and
      // sends an empty type to its catch-all value, so an untyped file column matches a BLOB
      // entity column here but not in Room.
      if (t.isEmpty() || t.contains("BLOB")) {
        return 3;
      }
      if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) {
        return 4;
      }
      return 5;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Column)) {
        return false;
      }
      final Column other = (Column) o;
      // Defaults are compared exactly whatever createdFrom says. Room consults createdFrom, skips
      // the check when the entity side declares no default and ignores wrapping parentheses, so an
      // entity column without a default matches a file column with one there but not here.
      return name.equals(other.name) && affinity == other.affinity && notNull == other.notNull
          && primaryKeyPosition == other.primaryKeyPosition && Objects.equals(defaultValue, other.defaultValue);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, affinity, notNull, primaryKeyPosition);
    }

    @Override
    public String toString() {
      return "Column{name='" + name + "', type='" + type + "', notNull=" + notNull + ", primaryKeyPosition="
          + primaryKeyPosition + ", defaultValue='" + defaultValue + "'}";
    }
  }

  public static final class ForeignKey {
    public final String referenceTable;
    public final String onDelete;
    public final String onUpdate;
    public final List<String> columnNames;
    public final List<String> referenceColumnNames;

    public ForeignKey(String referenceTable, String onDelete, String onUpdate, List<String> columnNames,
        List<String> referenceColumnNames) {
      this.referenceTable = referenceTable;
      this.onDelete = onDelete;
      this.onUpdate = onUpdate;
      this.columnNames = columnNames;
      this.referenceColumnNames = referenceColumnNames;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof ForeignKey)) {
        return false;
      }
      final ForeignKey other = (ForeignKey) o;
      return referenceTable.equals(other.referenceTable) && onDelete.equals(other.onDelete)
          && onUpdate.equals(other.onUpdate) && columnNames.equals(other.columnNames)
          && referenceColumnNames.equals(other.referenceColumnNames);
    }

    @Override
    public int hashCode() {
      return Objects.hash(referenceTable, onDelete, onUpdate, columnNames, referenceColumnNames);
    }

    @Override
    public String toString() {
      return "ForeignKey{" + columnNames + " -> " + referenceTable + referenceColumnNames + ", onDelete='" + onDelete
          + "', onUpdate='" + onUpdate + "'}";
    }
  }

  public static final class Index {
    public final String name;
    public final boolean unique;
    public final List<String> columns;
    public final List<String> orders;

    public Index(String name, boolean unique, List<String> columns, List<String> orders) {
      this.name = name;
      this.unique = unique;
      this.columns = columns;
      this.orders = orders;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Index)) {
        return false;
      }
      final Index other = (Index) o;
      // Names must match exactly, whereas Room lets any two names starting with index_ match each
      // other and hashes them alike.
      return name.equals(other.name) && unique == other.unique && columns.equals(other.columns)
          && orders.equals(other.orders);
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, unique, columns, orders);
    }

    @Override
    public String toString() {
      return "Index{name='" + name + "', unique=" + unique + ", columns=" + columns + ", orders=" + orders + "}";
    }
  }
}
