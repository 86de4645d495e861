// Stand-in for androidx.room.RoomDatabase (Room's runtime is not served; only room-common is): the
// base of the generated TVUEDatabase_Impl. Holds the open helper, runs transactions on the calling
// thread's connection and refuses database work on the main thread.
package androidx.room;

import android.content.Context;
import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Looper;

import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class RoomDatabase {
  /** Set by the generated open callback once the database is open. */
  protected volatile SupportSQLiteDatabase mDatabase;
  /** Callbacks registered on the builder; null when there are none. */
  protected List<? extends Callback> mCallbacks;
  private SupportSQLiteOpenHelper mOpenHelper;
  private InvalidationTracker mInvalidationTracker;

  public RoomDatabase() {
  }

  /** Called once by the builder: creates the open helper (nothing is opened yet). */
  public void init(DatabaseConfiguration configuration) {
    mCallbacks = configuration.callbacks;
    mOpenHelper = createOpenHelper(configuration);
    // WAL is always on here; Room's default automatic journal mode leaves it off on low-RAM
    // devices.
    mOpenHelper.setWriteAheadLoggingEnabled(true);
    mInvalidationTracker = createInvalidationTracker();
  }

  protected abstract SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config);

  protected abstract InvalidationTracker createInvalidationTracker();

  public abstract void clearAllTables();

  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    return Collections.emptyMap();
  }

  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return Collections.emptySet();
  }

  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Collections.emptyList();
  }

  public SupportSQLiteOpenHelper getOpenHelper() {
    return mOpenHelper;
  }

  public InvalidationTracker getInvalidationTracker() {
    return mInvalidationTracker;
  }

  /** No observers exist in this app, so there is nothing to set up. */
  protected void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
  }

  public boolean isOpen() {
    final SupportSQLiteDatabase db = mDatabase;
    return db != null && db.isOpen();
  }

  public void close() {
    if (isOpen()) {
      mOpenHelper.close();
    }
  }

  /** Database work blocks, so it must never run on the main thread. */
  public void assertNotMainThread() {
    // Room skips this check when main-thread queries are allowed; this stub offers no such option.
    if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
      throw new IllegalStateException("Cannot access database on the main thread since it may potentially lock the UI for a long period of time.");
    }
  }

  public Cursor query(SupportSQLiteQuery query, CancellationSignal signal) {
    assertNotMainThread();
    return mOpenHelper.getWritableDatabase().query(query, signal);
  }

  public SupportSQLiteStatement compileStatement(String sql) {
    assertNotMainThread();
    return mOpenHelper.getWritableDatabase().compileStatement(sql);
  }

  public void beginTransaction() {
    assertNotMainThread();
    mOpenHelper.getWritableDatabase().beginTransaction();
  }

  public void setTransactionSuccessful() {
    mOpenHelper.getWritableDatabase().setTransactionSuccessful();
  }

  public void endTransaction() {
    mOpenHelper.getWritableDatabase().endTransaction();
  }

  /** True when the calling thread holds a transaction on this database. */
  public boolean inTransaction() {
    return mOpenHelper.getWritableDatabase().inTransaction();
  }

  /** Runs body in a transaction on the calling thread; a throw rolls everything back. */
  public <V> V runInTransaction(Callable<V> body) throws Exception {
    beginTransaction();
    try {
      final V result = body.call();
      setTransactionSuccessful();
      return result;
    } finally {
      endTransaction();
    }
  }

  /** Life-cycle hooks a caller may register; the generated code calls them. */
  public abstract static class Callback {
    public void onCreate(SupportSQLiteDatabase db) {
    }

    public void onOpen(SupportSQLiteDatabase db) {
    }

    public void onDestructiveMigration(SupportSQLiteDatabase db) {
    }
  }

  /** Built by Room.databaseBuilder; build() instantiates the generated <class>_Impl. */
  public static class Builder<T extends RoomDatabase> {
    private final Context context;
    private final Class<T> klass;
    private final String name;
    private final List<Migration> migrations = new ArrayList<>();

    Builder(Context context, Class<T> klass, String name) {
      this.context = context;
      this.klass = klass;
      this.name = name;
    }

    public Builder<T> addMigrations(Migration... migrations) {
      this.migrations.addAll(Arrays.asList(migrations));
      return this;
    }

    public T build() {
      final T db;
      try {
        // For a nested class this looks for Outer$Inner_Impl, where Room looks for
        // Outer_Inner_Impl.
        final Class<?> impl = Class.forName(klass.getName() + "_Impl", true, klass.getClassLoader());
        db = klass.cast(impl.getDeclaredConstructor().newInstance());
      } catch (ReflectiveOperationException e) {
        throw new RuntimeException("Cannot create an instance of " + klass.getName() + "_Impl", e);
      }
      db.init(new DatabaseConfiguration(context, name, new FrameworkSQLiteOpenHelperFactory(), migrations, null, true));
      return db;
    }
  }
}
