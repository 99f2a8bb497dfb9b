/*
 * Room schema migrations for the offline download database, stepping from version 1 to 5. Each
 * step only adds columns, tables or an index, so existing rows survive. Every added column is
 * nullable with no default, so older rows read back as null there.
 */
package com.obnetor.xfdm.data.local.download

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Adds lease_last_trusted_at, which is null for rows that already exist.
 */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE offline_download ADD COLUMN lease_last_trusted_at INTEGER")
    }
}

/**
 * Adds the artwork, download-artwork link and danmaku snapshot tables. IF NOT EXISTS keeps a
 * repeated run from failing on tables that already exist.
 */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `offline_artwork` (`asset_hash` TEXT NOT NULL, " +
                "`source_url` TEXT NOT NULL, `kind` TEXT NOT NULL, `relative_path` TEXT NOT NULL, " +
                "`byte_size` INTEGER NOT NULL, `ref_count` INTEGER NOT NULL, " +
                "`created_at` INTEGER NOT NULL, PRIMARY KEY(`asset_hash`))",
        )
        // Links downloads to shared artwork. Deleting either the download or the artwork row
        // cascades and removes the link.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `offline_download_artwork` (`download_id` TEXT NOT NULL, " +
                "`asset_hash` TEXT NOT NULL, PRIMARY KEY(`download_id`, `asset_hash`), " +
                "FOREIGN KEY(`download_id`) REFERENCES `offline_download`(`download_id`) ON UPDATE NO ACTION ON DELETE CASCADE, " +
                "FOREIGN KEY(`asset_hash`) REFERENCES `offline_artwork`(`asset_hash`) ON UPDATE NO ACTION ON DELETE CASCADE)",
        )
        // The primary key leads with download_id, so lookups by asset_hash alone, including
        // cascades from offline_artwork, need this separate index.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS `index_offline_download_artwork_asset_hash` " +
                "ON `offline_download_artwork` (`asset_hash`)",
        )
        // download_id is the primary key, so each download has at most one snapshot, and the
        // snapshot is removed along with its download.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS `offline_danmaku_snapshot` (`download_id` TEXT NOT NULL, " +
                "`relative_path` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, " +
                "`fetched_at` INTEGER NOT NULL, `item_count` INTEGER NOT NULL, " +
                "`byte_size` INTEGER NOT NULL, `status` TEXT NOT NULL, " +
                "PRIMARY KEY(`download_id`), FOREIGN KEY(`download_id`) REFERENCES " +
                "`offline_download`(`download_id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
        )
    }
}

/**
 * Adds last_failure as nullable text.
 */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE offline_download ADD COLUMN last_failure TEXT")
    }
}

/**
 * Adds auth_expires_at, which is null for rows that already exist.
 */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE offline_download ADD COLUMN auth_expires_at INTEGER")
    }
}
