// Stand-in for androidx.room.EntityInsertionAdapter: the generated insert of one entity type; the
// subclass gives the INSERT statement and binds an entity's fields to it.
package androidx.room;

import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class EntityInsertionAdapter<T> {
  private final RoomDatabase database;

  public EntityInsertionAdapter(RoomDatabase database) {
    this.database = database;
  }

  protected abstract String createQuery();

  protected abstract void bind(SupportSQLiteStatement statement, T entity);

  public final void insert(T entity) {
    try (SupportSQLiteStatement statement = database.compileStatement(createQuery())) {
      bind(statement, entity);
      statement.executeInsert();
    }
  }

  public final void insert(Iterable<? extends T> entities) {
    try (SupportSQLiteStatement statement = database.compileStatement(createQuery())) {
      for (T entity : entities) {
        bind(statement, entity);
        statement.executeInsert();
      }
    }
  }
}
