// Stand-in for androidx.room.migration.AutoMigrationSpec: marker for auto-migration callbacks (none used).
package androidx.room.migration;

public interface AutoMigrationSpec {
}
