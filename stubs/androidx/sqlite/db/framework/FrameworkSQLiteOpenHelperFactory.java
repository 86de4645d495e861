// Stand-in for androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory: the default open-helper
// factory, an android.database.sqlite.SQLiteOpenHelper that forwards its events to the callback.
package androidx.sqlite.db.framework;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

public final class FrameworkSQLiteOpenHelperFactory implements SupportSQLiteOpenHelper.Factory {
  @Override
  public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
    return new Helper(configuration);
  }

  private static final class Helper implements SupportSQLiteOpenHelper {
    private final SQLiteOpenHelper delegate;
    private FrameworkSQLiteDatabase wrapped;

    Helper(final Configuration configuration) {
      final Callback callback = configuration.callback;
      // The error-handler argument is null, so corruption goes to the framework's default handler.
      // androidx's helper instead installs a DatabaseErrorHandler that reports to the callback's
      // onCorruption, which this Callback does not have.
      delegate = new SQLiteOpenHelper(configuration.context, configuration.name, null, callback.version) {
        @Override
        public void onConfigure(SQLiteDatabase db) {
          callback.onConfigure(wrap(db));
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
          callback.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          callback.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
          callback.onDowngrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
          callback.onOpen(wrap(db));
        }
      };
    }

    /** One wrapper per framework database, so callbacks and callers share the same handle. */
    private synchronized FrameworkSQLiteDatabase wrap(SQLiteDatabase db) {
      if (wrapped == null || !wrapped.isDelegate(db)) {
        wrapped = new FrameworkSQLiteDatabase(db);
      }
      return wrapped;
    }

    @Override
    public String getDatabaseName() {
      return delegate.getDatabaseName();
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
      delegate.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public SupportSQLiteDatabase getWritableDatabase() {
      return wrap(delegate.getWritableDatabase());
    }

    @Override
    public void close() {
      delegate.close();
    }
  }
}
