// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteDatabase (and its statement): the
// SupportSQLiteDatabase view of an android.database.sqlite.SQLiteDatabase.
package androidx.sqlite.db.framework;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;
import android.os.CancellationSignal;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

final class FrameworkSQLiteDatabase implements SupportSQLiteDatabase {
  private static final String[] NO_ARGS = new String[0];
  private final SQLiteDatabase delegate;

  FrameworkSQLiteDatabase(SQLiteDatabase delegate) {
    this.delegate = delegate;
  }

  boolean isDelegate(SQLiteDatabase db) {
    return delegate == db;
  }

  @Override
  public void execSQL(String sql) {
    delegate.execSQL(sql);
  }

  @Override
  public void execSQL(String sql, Object[] bindArgs) {
    delegate.execSQL(sql, bindArgs);
  }

  @Override
  public Cursor query(String sql) {
    return query(sql, NO_ARGS);
  }

  @Override
  public Cursor query(final String sql, final Object[] bindArgs) {
    return query(new SupportSQLiteQuery() {
      @Override
      public String getSql() {
        return sql;
      }

      @Override
      public void bindTo(SupportSQLiteProgram statement) {
        for (int i = 0; i < bindArgs.length; i++) {
          bind(statement, i + 1, bindArgs[i]);
        }
      }

      @Override
      public int getArgCount() {
        return bindArgs.length;
      }
    });
  }

  @Override
  public Cursor query(SupportSQLiteQuery query) {
    return query(query, null);
  }

  @Override
  public Cursor query(final SupportSQLiteQuery query, CancellationSignal cancellationSignal) {
    // The factory binds the query's arguments to the framework program before the cursor exists.
    return delegate.rawQueryWithFactory((db, driver, editTable, program) -> {
      query.bindTo(new Program(program));
      return new SQLiteCursor(driver, editTable, program);
    }, query.getSql(), null, null, cancellationSignal);
  }

  @Override
  public SupportSQLiteStatement compileStatement(String sql) {
    return new Statement(delegate.compileStatement(sql));
  }

  @Override
  public void beginTransaction() {
    delegate.beginTransaction();
  }

  @Override
  public void setTransactionSuccessful() {
    delegate.setTransactionSuccessful();
  }

  @Override
  public void endTransaction() {
    delegate.endTransaction();
  }

  @Override
  public boolean inTransaction() {
    return delegate.inTransaction();
  }

  @Override
  public boolean isOpen() {
    return delegate.isOpen();
  }

  @Override
  public int getVersion() {
    return delegate.getVersion();
  }

  @Override
  public void close() {
    delegate.close();
  }

  /**
   * Unlike androidx's SimpleSQLiteQuery.bind, which throws IllegalArgumentException for any type
   * other than null, byte[], String, Boolean and the primitive wrappers, this stub never rejects
   * an argument. It binds any other Number through longValue, so a BigDecimal of 2.7 binds as 2,
   * and any other object through toString.
   */
  static void bind(SupportSQLiteProgram program, int index, Object value) {
    if (value == null) {
      program.bindNull(index);
    } else if (value instanceof byte[]) {
      program.bindBlob(index, (byte[]) value);
    } else if (value instanceof Float || value instanceof Double) {
      program.bindDouble(index, ((Number) value).doubleValue());
    } else if (value instanceof Number) {
      program.bindLong(index, ((Number) value).longValue());
    } else if (value instanceof Boolean) {
      program.bindLong(index, (Boolean) value ? 1 : 0);
    } else {
      program.bindString(index, value.toString());
    }
  }

  /** SupportSQLiteProgram view of a framework program. */
  private static class Program implements SupportSQLiteProgram {
    private final SQLiteProgram delegate;

    Program(SQLiteProgram delegate) {
      this.delegate = delegate;
    }

    @Override
    public void bindNull(int index) {
      delegate.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
      delegate.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
      delegate.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
      delegate.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
      delegate.bindBlob(index, value);
    }

    @Override
    public void close() {
      delegate.close();
    }
  }

  private static final class Statement extends Program implements SupportSQLiteStatement {
    private final SQLiteStatement statement;

    Statement(SQLiteStatement statement) {
      super(statement);
      this.statement = statement;
    }

    @Override
    public void execute() {
      statement.execute();
    }

    @Override
    public int executeUpdateDelete() {
      return statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
      return statement.executeInsert();
    }
  }
}
