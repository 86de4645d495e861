// Stand-in for androidx.sqlite.db.SupportSQLiteDatabase: the database handle that Room's generated
// code and migrations use; the framework/ package implements it over android.database.sqlite.
package androidx.sqlite.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import java.io.Closeable;

/**
 * Declares only a few of the androidx interface's methods.
 */
public interface SupportSQLiteDatabase extends Closeable {
  void execSQL(String sql);

  void execSQL(String sql, Object[] bindArgs);

  Cursor query(String sql);

  Cursor query(String sql, Object[] bindArgs);

  Cursor query(SupportSQLiteQuery query);

  Cursor query(SupportSQLiteQuery query, CancellationSignal cancellationSignal);

  SupportSQLiteStatement compileStatement(String sql);

  void beginTransaction();

  void setTransactionSuccessful();

  void endTransaction();

  /** True when the calling thread holds an open transaction on this database. */
  boolean inTransaction();

  boolean isOpen();

  int getVersion();
}
