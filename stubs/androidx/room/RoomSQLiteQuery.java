// Stand-in for androidx.room.RoomSQLiteQuery: a read query with its arguments, bound when it runs.
// Room pools these; here acquire() simply makes a new one and release() drops the arguments.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class RoomSQLiteQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
  private final String sql;
  private Object[] args;

  private RoomSQLiteQuery(String sql, int argCount) {
    this.sql = sql;
    this.args = new Object[argCount];
  }

  public static RoomSQLiteQuery acquire(String sql, int argCount) {
    return new RoomSQLiteQuery(sql, argCount);
  }

  @Override
  public String getSql() {
    return sql;
  }

  @Override
  public int getArgCount() {
    return args.length;
  }

  @Override
  public void bindTo(SupportSQLiteProgram statement) {
    for (int i = 0; i < args.length; i++) {
      final Object value = args[i];
      if (value == null) {
        statement.bindNull(i + 1);
      } else if (value instanceof Long) {
        statement.bindLong(i + 1, (Long) value);
      } else if (value instanceof Double) {
        statement.bindDouble(i + 1, (Double) value);
      } else if (value instanceof byte[]) {
        statement.bindBlob(i + 1, (byte[]) value);
      } else {
        statement.bindString(i + 1, (String) value);
      }
    }
  }

  @Override
  public void bindNull(int index) {
    args[index - 1] = null;
  }

  @Override
  public void bindLong(int index, long value) {
    args[index - 1] = value;
  }

  @Override
  public void bindDouble(int index, double value) {
    args[index - 1] = value;
  }

  @Override
  public void bindString(int index, String value) {
    args[index - 1] = value;
  }

  @Override
  public void bindBlob(int index, byte[] value) {
    args[index - 1] = value;
  }

  @Override
  public void close() {
  }

  /**
   * Nothing is pooled, so a released query keeps its SQL and slot count and only loses its bound
   * values. Room instead returns it to a pool that a later acquire may hand out.
   */
  public void release() {
    args = new Object[args.length];
  }
}
