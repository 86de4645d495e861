// Stand-in for androidx.sqlite.db.SupportSQLiteQuery: SQL text plus the arguments it binds.
package androidx.sqlite.db;

public interface SupportSQLiteQuery {
  String getSql();

  /** Binds this query's arguments to the program that runs it. */
  void bindTo(SupportSQLiteProgram statement);

  int getArgCount();
}
