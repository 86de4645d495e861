// Stand-in for androidx.sqlite.db.SupportSQLiteStatement: a compiled write statement.
package androidx.sqlite.db;

/**
 * Lacks androidx's simpleQueryForLong and simpleQueryForString.
 */
public interface SupportSQLiteStatement extends SupportSQLiteProgram {
  void execute();

  /** Number of rows changed. */
  int executeUpdateDelete();

  /** Row id of the inserted row, -1 when nothing was inserted. */
  long executeInsert();
}
