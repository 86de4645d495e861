/*
 * Declares the Room database over the source, catalogue, user-state, movie and series tables, with
 * their FTS tables, at schema version 4. It hands out one shared instance for the process. Older
 * databases at versions 1 to 3 are upgraded through the three registered migrations.
 */
package tv.lannetia.player.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        SourceEntity::class, SourceCapabilityEntity::class, SourceGenerationEntity::class, PlaybackLocatorEntity::class,
        ChannelGroupEntity::class, ChannelEntity::class, ChannelAliasEntity::class, ProgrammeEntity::class,
        MediaCategoryEntity::class, VodItemEntity::class, SourceSeriesEntity::class, SourceSeasonEntity::class,
        SourceEpisodeEntity::class, FavouriteEntity::class, ApplicationUserStateEntity::class, SourceLiveStateEntity::class,
        MovieEntity::class, MovieFts::class, SeriesEntity::class, SeriesFts::class, EpisodeEntity::class
    ],
    version = 4,
    exportSchema = true
)
abstract class TVUEDatabase : RoomDatabase() {
    abstract fun dao(): TVUEDao
    abstract fun sourceDao(): SourceStorageDao
    abstract fun userStateDao(): UserStateDao
    internal abstract fun catalogueDao(): CatalogueQueryDao

    companion object {
        @Volatile private var instance: TVUEDatabase? = null

        /**
         * The volatile read skips the lock once the instance exists. The second check inside
         * synchronized stops two racing first calls from each building a database. Only the first
         * call's context is used.
         */
        fun open(context: Context): TVUEDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context, TVUEDatabase::class.java, "tvue-tv.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build().also { instance = it }
        }
    }
}
