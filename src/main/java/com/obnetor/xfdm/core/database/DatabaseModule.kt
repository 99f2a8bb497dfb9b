/*
 * Hilt module that builds the single Room database and hands out its DAOs. The database is opened
 * from the file xfdm.db with a chain of schema migrations from version 1 up to 8. Each migration
 * is a Migration(from, to) that creates the tables or columns added at that step. The DAO
 * providers take the singleton XfdmDatabase, so every DAO they return comes from that one database
 * instance.
 */
package com.obnetor.xfdm.core.database

import android.content.Context
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import com.obnetor.xfdm.core.database.profile.ProfileCacheDao
import com.obnetor.xfdm.core.database.profile.UserBadgeCacheDao
import detail.AnimeDetailCacheDao
import app.history.SearchHistoryDao
import homefeed.cache.HomeFeedCacheDao
import app.cache.room.RemoteSnapshotCacheDao

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {
    /**
     * Each migration's SQL must match the schema Room derives from the entity classes (column
     * names, types, nullability, primary keys and index names), because Room checks the result
     * after migrating and refuses to open the database on a mismatch.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS keeps this step from failing when the table is already present; query
            // is the primary key, so each distinct query string has one row.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `search_history` (
                    `query` TEXT NOT NULL,
                    `searched_at_epoch_millis` INTEGER NOT NULL,
                    PRIMARY KEY(`query`)
                )
                """.trimIndent(),
            )
        }
    }

    val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // anime_id as primary key gives one cached payload row per anime, stored with its
            // fetch time and a schema_version number.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `anime_detail_cache` (
                    `anime_id` INTEGER NOT NULL,
                    `payload_json` TEXT NOT NULL,
                    `fetched_at_epoch_millis` INTEGER NOT NULL,
                    `schema_version` INTEGER NOT NULL,
                    PRIMARY KEY(`anime_id`)
                )
                """.trimIndent(),
            )
        }
    }

    val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The new column is nullable, so rows cached before version 4 hold NULL there and need
            // no backfill.
            db.execSQL("ALTER TABLE `anime_detail_cache` ADD COLUMN `tmdb_metadata_json` TEXT")
        }
    }

    val MIGRATION_4_5: Migration = object : Migration(4, 5) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // The composite keys (user_id, anime_id) keep one continue-watching row and one
            // favorite row per user and anime, while the profile and favorite-summary tables hold
            // one row per user.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `user_profile_cache` (`user_id` TEXT NOT NULL, `email` TEXT, `username` TEXT NOT NULL, `display_name` TEXT, `avatar_url` TEXT, `avatar_asset_hash` TEXT, `needs_email_setup` INTEGER NOT NULL, `email_verified_at` INTEGER, `vip_expires_at` INTEGER, `vip_is_permanent` INTEGER NOT NULL, `username_changed_at` INTEGER, `needs_username_change` INTEGER NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`))",
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `profile_continue_watching_cache` (`user_id` TEXT NOT NULL, `anime_id` INTEGER NOT NULL, `anime_title` TEXT NOT NULL, `anime_cover_url` TEXT, `thumbnail_url` TEXT, `total_episodes` INTEGER, `is_finished` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `episode_number` TEXT NOT NULL, `episode_title` TEXT, `position_ms` INTEGER NOT NULL, `duration_ms` INTEGER, `last_player_code` TEXT, `last_played_at` TEXT NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `anime_id`))",
            )
            // Index names follow Room's index_<table>_<columns> pattern so they match the indexes
            // Room expects from the entities.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_profile_continue_watching_cache_user_id_last_played_at` ON `profile_continue_watching_cache` (`user_id`, `last_played_at`)",
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `profile_favorite_cache` (`user_id` TEXT NOT NULL, `anime_id` INTEGER NOT NULL, `status` TEXT NOT NULL, `favorited_at` TEXT NOT NULL, `title` TEXT NOT NULL, `cover_url` TEXT, `release_year` INTEGER, `bangumi_score` REAL, `is_finished` INTEGER NOT NULL, `total_episodes` INTEGER, `current_episodes` INTEGER, `format` TEXT, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `anime_id`))",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_profile_favorite_cache_user_id_favorited_at` ON `profile_favorite_cache` (`user_id`, `favorited_at`)",
            )
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `profile_favorite_summary_cache` (`user_id` TEXT NOT NULL, `total` INTEGER NOT NULL, `plan` INTEGER NOT NULL, `watching` INTEGER NOT NULL, `watched` INTEGER NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`))",
            )
            // Unlike the continue-watching cache, local progress is keyed per episode as (user_id,
            // episode_id), and its play time is epoch millis rather than text.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `local_play_progress` (`user_id` TEXT NOT NULL, `anime_id` INTEGER, `episode_id` INTEGER NOT NULL, `anime_title` TEXT, `anime_cover_url` TEXT, `episode_number` TEXT, `episode_title` TEXT, `position_ms` INTEGER NOT NULL, `duration_ms` INTEGER, `last_player_code` TEXT, `last_played_at_epoch_millis` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`user_id`, `episode_id`))",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_local_play_progress_user_id_last_played_at_epoch_millis` ON `local_play_progress` (`user_id`, `last_played_at_epoch_millis`)",
            )
        }
    }

    val MIGRATION_5_6: Migration = object : Migration(5, 6) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // This has the same primary key as local_play_progress, so each user and episode holds
            // at most one checkpoint; here duration_ms is NOT NULL, unlike in that table.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `local_play_progress_checkpoint` (
                    `user_id` TEXT NOT NULL,
                    `episode_id` INTEGER NOT NULL,
                    `anime_id` INTEGER,
                    `anime_title` TEXT,
                    `anime_cover_url` TEXT,
                    `episode_number` TEXT,
                    `episode_title` TEXT,
                    `position_ms` INTEGER NOT NULL,
                    `duration_ms` INTEGER NOT NULL,
                    `last_player_code` TEXT,
                    `trigger` TEXT NOT NULL,
                    `playback_generation` INTEGER NOT NULL,
                    `saved_at_epoch_millis` INTEGER NOT NULL,
                    PRIMARY KEY(`user_id`, `episode_id`)
                )
                """.trimIndent(),
            )
        }
    }

    val MIGRATION_6_7: Migration = object : Migration(6, 7) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Badges are cached as a single JSON payload per user.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `user_badge_cache` (
                    `user_id` TEXT NOT NULL,
                    `payload_json` TEXT NOT NULL,
                    `synced_at` INTEGER NOT NULL,
                    PRIMARY KEY(`user_id`)
                )
                """.trimIndent(),
            )
        }
    }

    val MIGRATION_7_8: Migration = object : Migration(7, 8) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // cache_key is the primary key, so each key holds one payload row with its fetch time
            // and schema_version.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `remote_snapshot_cache` (
                    `cache_key` TEXT NOT NULL,
                    `payload_json` TEXT NOT NULL,
                    `fetched_at_epoch_millis` INTEGER NOT NULL,
                    `schema_version` INTEGER NOT NULL,
                    PRIMARY KEY(`cache_key`)
                )
                """.trimIndent(),
            )
        }
    }

    /**
     * These providers are unscoped, so Hilt calls them on each injection, but every call reads the
     * DAO from the singleton database.
     */
    @Provides
    fun provideAnimeDetailCacheDao(database: XfdmDatabase): AnimeDetailCacheDao = database.animeDetailCacheDao

    @Provides
    fun provideHomeFeedCacheDao(database: XfdmDatabase): HomeFeedCacheDao = database.homeFeedCacheDao

    @Provides
    fun provideProfileCacheDao(database: XfdmDatabase): ProfileCacheDao = database.profileCacheDao

    @Provides
    fun provideRemoteSnapshotDao(database: XfdmDatabase): RemoteSnapshotCacheDao = database.remoteSnapshotDao

    @Provides
    fun provideSearchHistoryDao(database: XfdmDatabase): SearchHistoryDao = database.searchHistoryDao

    @Provides
    fun provideUserBadgeDao(database: XfdmDatabase): UserBadgeCacheDao = database.userBadgeDao

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): XfdmDatabase {
        // Changing the file name would open a new empty database instead of the existing one. No
        // destructive fallback is set, so an upgrade from a version with no migration path here
        // throws rather than dropping data. The order of the migration list does not matter
        // because Room chains migrations by their from and to versions; for example, a version-3
        // install runs 3→4, 4→5, 5→6, 6→7 and 7→8.
        return Room.databaseBuilder(context, XfdmDatabase::class.java, "xfdm.db")
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
                MIGRATION_7_8,
            )
            .build()
    }
}
