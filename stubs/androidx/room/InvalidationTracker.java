// Stand-in for androidx.room.InvalidationTracker: the app registers no table observers, so this only
// records the observed tables.
package androidx.room;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InvalidationTracker {
  final List<String> tables;

  /**
   * The database and both maps are ignored here.
   */
  public InvalidationTracker(RoomDatabase database, Map<String, String> shadowTablesMap,
      Map<String, Set<String>> viewTables, String... tableNames) {
    this.tables = Collections.unmodifiableList(Arrays.asList(tableNames));
  }
}
