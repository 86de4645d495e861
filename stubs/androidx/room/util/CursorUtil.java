// Stand-in for androidx.room.util.CursorUtil: column lookup by name for generated row mapping.
package androidx.room.util;

import android.database.Cursor;

public final class CursorUtil {
  private CursorUtil() {
  }

  public static int getColumnIndexOrThrow(Cursor c, String name) {
    int index = c.getColumnIndex(name);
    if (index < 0) {
      index = c.getColumnIndex("`" + name + "`");
    }
    if (index < 0) {
      throw new IllegalArgumentException("column '" + name + "' does not exist");
    }
    return index;
  }
}
