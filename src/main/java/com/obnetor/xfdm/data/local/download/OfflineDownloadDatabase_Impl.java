/*
 * Defines and opens the SQLite schema behind the offline download store, using Room's open
 * delegate. createAllTables builds six tables for downloads, media cache groups, artwork and
 * danmaku snapshots, linked by foreign keys that cascade on delete. Each time the database opens,
 * foreign key enforcement is switched on and the invalidation tracker is initialised.
 * onValidateSchema checks that an existing file still matches the expected layout. The class also
 * names the tables for change tracking and bulk clearing, and builds one shared DAO the first time
 * it is asked for one.
 */
package com.obnetor.xfdm.data.local.download;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OfflineDownloadDatabase_Impl extends OfflineDownloadDatabase {
  // Written once under the lock in offlineDownloadDao and read without it first; volatile makes a
  // fully built DAO visible to other threads that take that unlocked path.
  public volatile OfflineDownloadDao _offlineDownloadDao;

  @Override
  @NonNull
  public RoomOpenDelegate createOpenDelegate() {
    // Schema version 5 with two hash strings; the first is the same string createAllTables stores
    // in room_master_table, so the open step can tell whether the file was built for this schema.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(5, "65ceee0b0f198aefb4916f1816353f0a", "85abcf09ab20974803321c584e73ef0d") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // Cache groups are keyed only by group_hash and reference no other table; both join tables
        // below point at this key.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `media_cache_group` (`group_hash` TEXT NOT NULL, `key_schema` TEXT NOT NULL, `kind` TEXT NOT NULL, `anime_id` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `content_identity` TEXT NOT NULL, `content_revision` TEXT NOT NULL, `rendition_id` TEXT NOT NULL, `normalization_profile` TEXT NOT NULL, `controlled_origin` TEXT NOT NULL, `scope_path_prefix` TEXT NOT NULL, `protection_state` TEXT NOT NULL, `last_accessed_at` INTEGER NOT NULL, `estimated_bytes` INTEGER NOT NULL, `observed_bytes` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`group_hash`))");
        // Download rows are keyed by download_id; the owner, lease, decision, playback, failure
        // and auth columns are nullable, while identity, size and state columns are NOT NULL.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_download` (`download_id` TEXT NOT NULL, `anime_id` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `kind` TEXT NOT NULL, `rendition_id` TEXT NOT NULL, `content_identity` TEXT NOT NULL, `content_revision` TEXT NOT NULL, `expected_bytes` INTEGER NOT NULL, `access_scope` TEXT NOT NULL, `owner_user_id` TEXT, `installation_binding` TEXT, `lease_id` TEXT, `lease_issued_at` INTEGER, `lease_valid_until` INTEGER, `last_server_decision` TEXT, `integrity_state` TEXT NOT NULL, `attachment_state` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `last_played_at` INTEGER, `lease_last_trusted_at` INTEGER, `last_failure` TEXT, `auth_expires_at` INTEGER, PRIMARY KEY(`download_id`))");
        // Link rows between downloads and cache groups are keyed on download_id, group_hash and
        // role together, so one download can use the same group under different roles. Deleting
        // either parent row deletes its links, but only while foreign keys are enabled.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_download_cache_group` (`download_id` TEXT NOT NULL, `group_hash` TEXT NOT NULL, `role` TEXT NOT NULL, PRIMARY KEY(`download_id`, `group_hash`, `role`), FOREIGN KEY(`download_id`) REFERENCES `offline_download`(`download_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`group_hash`) REFERENCES `media_cache_group`(`group_hash`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // The composite key leads with download_id, so it cannot serve lookups by group_hash
        // alone; this index covers those lookups, including the cascade from a deleted cache
        // group.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_offline_download_cache_group_group_hash` ON `offline_download_cache_group` (`group_hash`)");
        // Artwork is keyed by asset_hash, so rows that share a hash are stored once; ref_count is
        // stored as a plain NOT NULL integer.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_artwork` (`asset_hash` TEXT NOT NULL, `source_url` TEXT NOT NULL, `kind` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `byte_size` INTEGER NOT NULL, `ref_count` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`asset_hash`))");
        // Many-to-many link between downloads and artwork, with a cascade delete from either side,
        // like the cache group links.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_download_artwork` (`download_id` TEXT NOT NULL, `asset_hash` TEXT NOT NULL, PRIMARY KEY(`download_id`, `asset_hash`), FOREIGN KEY(`download_id`) REFERENCES `offline_download`(`download_id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`asset_hash`) REFERENCES `offline_artwork`(`asset_hash`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Gives lookups and cascades by asset_hash an index, since the primary key begins with
        // download_id.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_offline_download_artwork_asset_hash` ON `offline_download_artwork` (`asset_hash`)");
        // Using download_id as the whole primary key allows at most one snapshot row per download,
        // and the row is removed when its download is deleted.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `offline_danmaku_snapshot` (`download_id` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `schema_version` INTEGER NOT NULL, `fetched_at` INTEGER NOT NULL, `item_count` INTEGER NOT NULL, `byte_size` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`download_id`), FOREIGN KEY(`download_id`) REFERENCES `offline_download`(`download_id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Bookkeeping table for the identity hash; it is not an entity and is not validated or
        // dropped with the others.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row, so running this again
        // overwrites the hash instead of failing or adding a second row.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '65ceee0b0f198aefb4916f1816353f0a')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Drops the six entity tables but leaves room_master_table in place.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `media_cache_group`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_download`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_download_cache_group`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_artwork`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_download_artwork`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `offline_danmaku_snapshot`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON");
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes any FTS sync triggers before a migration rewrites tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Compares each table in turn against its expected layout and returns on the first mismatch,
      // so later tables are not checked. For example, a file whose offline_download table lacks
      // auth_expires_at fails at that table. The error text names the table and entity class and
      // prints the expected and found layouts.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The initial capacity of 17 matches the number of columns declared for media_cache_group.
        final Map<String, TableInfo.Column> _columnsMediaCacheGroup = new HashMap<String, TableInfo.Column>(17);
        // Arguments are column name, declared type, NOT NULL flag, primary key position (1 is the
        // first key column, 0 is not part of the key) and default value (none here).
        _columnsMediaCacheGroup.put("group_hash", new TableInfo.Column("group_hash", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("key_schema", new TableInfo.Column("key_schema", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("content_identity", new TableInfo.Column("content_identity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("content_revision", new TableInfo.Column("content_revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("rendition_id", new TableInfo.Column("rendition_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("normalization_profile", new TableInfo.Column("normalization_profile", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("controlled_origin", new TableInfo.Column("controlled_origin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("scope_path_prefix", new TableInfo.Column("scope_path_prefix", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("protection_state", new TableInfo.Column("protection_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("last_accessed_at", new TableInfo.Column("last_accessed_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("estimated_bytes", new TableInfo.Column("estimated_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("observed_bytes", new TableInfo.Column("observed_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMediaCacheGroup.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // TableInfo.equals also compares foreign keys and indices, so these empty sets must stay
        // in step with the CREATE statement; adding an index there without adding it here makes
        // validation fail.
        final Set<TableInfo.ForeignKey> _foreignKeysMediaCacheGroup = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesMediaCacheGroup = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMediaCacheGroup = new TableInfo("media_cache_group", _columnsMediaCacheGroup, _foreignKeysMediaCacheGroup, _indicesMediaCacheGroup);
        // Reads the live layout of the table from the open connection; a table missing from the
        // file gives a layout that does not match.
        final TableInfo _existingMediaCacheGroup = TableInfo.read(connection, "media_cache_group");
        if (!_infoMediaCacheGroup.equals(_existingMediaCacheGroup)) {
          return new RoomOpenDelegate.ValidationResult(false, "media_cache_group(com.obnetor.xfdm.data.local.download.MediaCacheGroupEntity).\n"
                  + " Expected:\n" + _infoMediaCacheGroup + "\n"
                  + " Found:\n" + _existingMediaCacheGroup);
        }
        // Capacity 23 matches the column count of offline_download.
        final Map<String, TableInfo.Column> _columnsOfflineDownload = new HashMap<String, TableInfo.Column>(23);
        _columnsOfflineDownload.put("download_id", new TableInfo.Column("download_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("rendition_id", new TableInfo.Column("rendition_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("content_identity", new TableInfo.Column("content_identity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("content_revision", new TableInfo.Column("content_revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("expected_bytes", new TableInfo.Column("expected_bytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("access_scope", new TableInfo.Column("access_scope", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The false flags here and on the later nullable columns match the columns declared
        // without NOT NULL in the CREATE statement; a mismatch in nullability fails validation.
        _columnsOfflineDownload.put("owner_user_id", new TableInfo.Column("owner_user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("installation_binding", new TableInfo.Column("installation_binding", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("lease_id", new TableInfo.Column("lease_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("lease_issued_at", new TableInfo.Column("lease_issued_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("lease_valid_until", new TableInfo.Column("lease_valid_until", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("last_server_decision", new TableInfo.Column("last_server_decision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("integrity_state", new TableInfo.Column("integrity_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("attachment_state", new TableInfo.Column("attachment_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("last_played_at", new TableInfo.Column("last_played_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("lease_last_trusted_at", new TableInfo.Column("lease_last_trusted_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("last_failure", new TableInfo.Column("last_failure", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownload.put("auth_expires_at", new TableInfo.Column("auth_expires_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineDownload = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOfflineDownload = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineDownload = new TableInfo("offline_download", _columnsOfflineDownload, _foreignKeysOfflineDownload, _indicesOfflineDownload);
        final TableInfo _existingOfflineDownload = TableInfo.read(connection, "offline_download");
        if (!_infoOfflineDownload.equals(_existingOfflineDownload)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_download(com.obnetor.xfdm.data.local.download.OfflineDownloadEntity).\n"
                  + " Expected:\n" + _infoOfflineDownload + "\n"
                  + " Found:\n" + _existingOfflineDownload);
        }
        final Map<String, TableInfo.Column> _columnsOfflineDownloadCacheGroup = new HashMap<String, TableInfo.Column>(3);
        // Key positions 1, 2 and 3 follow the order download_id, group_hash, role in the PRIMARY
        // KEY clause; reordering one side alone breaks equality.
        _columnsOfflineDownloadCacheGroup.put("download_id", new TableInfo.Column("download_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownloadCacheGroup.put("group_hash", new TableInfo.Column("group_hash", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownloadCacheGroup.put("role", new TableInfo.Column("role", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineDownloadCacheGroup = new HashSet<TableInfo.ForeignKey>(2);
        // ForeignKey arguments are referenced table, on-delete action, on-update action, local
        // columns and referenced columns, matching ON DELETE CASCADE and ON UPDATE NO ACTION.
        _foreignKeysOfflineDownloadCacheGroup.add(new TableInfo.ForeignKey("offline_download", "CASCADE", "NO ACTION", Arrays.asList("download_id"), Arrays.asList("download_id")));
        _foreignKeysOfflineDownloadCacheGroup.add(new TableInfo.ForeignKey("media_cache_group", "CASCADE", "NO ACTION", Arrays.asList("group_hash"), Arrays.asList("group_hash")));
        final Set<TableInfo.Index> _indicesOfflineDownloadCacheGroup = new HashSet<TableInfo.Index>(1);
        // Non-unique index on group_hash in ascending order, as created by the CREATE INDEX
        // statement.
        _indicesOfflineDownloadCacheGroup.add(new TableInfo.Index("index_offline_download_cache_group_group_hash", false, Arrays.asList("group_hash"), Arrays.asList("ASC")));
        final TableInfo _infoOfflineDownloadCacheGroup = new TableInfo("offline_download_cache_group", _columnsOfflineDownloadCacheGroup, _foreignKeysOfflineDownloadCacheGroup, _indicesOfflineDownloadCacheGroup);
        final TableInfo _existingOfflineDownloadCacheGroup = TableInfo.read(connection, "offline_download_cache_group");
        if (!_infoOfflineDownloadCacheGroup.equals(_existingOfflineDownloadCacheGroup)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_download_cache_group(com.obnetor.xfdm.data.local.download.OfflineDownloadCacheGroupEntity).\n"
                  + " Expected:\n" + _infoOfflineDownloadCacheGroup + "\n"
                  + " Found:\n" + _existingOfflineDownloadCacheGroup);
        }
        // Seven artwork columns, with asset_hash as the only key column.
        final Map<String, TableInfo.Column> _columnsOfflineArtwork = new HashMap<String, TableInfo.Column>(7);
        _columnsOfflineArtwork.put("asset_hash", new TableInfo.Column("asset_hash", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineArtwork.put("source_url", new TableInfo.Column("source_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineArtwork.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineArtwork.put("relative_path", new TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineArtwork.put("byte_size", new TableInfo.Column("byte_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineArtwork.put("ref_count", new TableInfo.Column("ref_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineArtwork.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineArtwork = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesOfflineArtwork = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineArtwork = new TableInfo("offline_artwork", _columnsOfflineArtwork, _foreignKeysOfflineArtwork, _indicesOfflineArtwork);
        final TableInfo _existingOfflineArtwork = TableInfo.read(connection, "offline_artwork");
        if (!_infoOfflineArtwork.equals(_existingOfflineArtwork)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_artwork(com.obnetor.xfdm.data.local.download.OfflineArtworkEntity).\n"
                  + " Expected:\n" + _infoOfflineArtwork + "\n"
                  + " Found:\n" + _existingOfflineArtwork);
        }
        // Two key columns: download_id at position 1 and asset_hash at position 2.
        final Map<String, TableInfo.Column> _columnsOfflineDownloadArtwork = new HashMap<String, TableInfo.Column>(2);
        _columnsOfflineDownloadArtwork.put("download_id", new TableInfo.Column("download_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDownloadArtwork.put("asset_hash", new TableInfo.Column("asset_hash", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineDownloadArtwork = new HashSet<TableInfo.ForeignKey>(2);
        _foreignKeysOfflineDownloadArtwork.add(new TableInfo.ForeignKey("offline_download", "CASCADE", "NO ACTION", Arrays.asList("download_id"), Arrays.asList("download_id")));
        _foreignKeysOfflineDownloadArtwork.add(new TableInfo.ForeignKey("offline_artwork", "CASCADE", "NO ACTION", Arrays.asList("asset_hash"), Arrays.asList("asset_hash")));
        final Set<TableInfo.Index> _indicesOfflineDownloadArtwork = new HashSet<TableInfo.Index>(1);
        // Must carry the same index name that createAllTables uses, because the index name is part
        // of the comparison.
        _indicesOfflineDownloadArtwork.add(new TableInfo.Index("index_offline_download_artwork_asset_hash", false, Arrays.asList("asset_hash"), Arrays.asList("ASC")));
        final TableInfo _infoOfflineDownloadArtwork = new TableInfo("offline_download_artwork", _columnsOfflineDownloadArtwork, _foreignKeysOfflineDownloadArtwork, _indicesOfflineDownloadArtwork);
        final TableInfo _existingOfflineDownloadArtwork = TableInfo.read(connection, "offline_download_artwork");
        if (!_infoOfflineDownloadArtwork.equals(_existingOfflineDownloadArtwork)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_download_artwork(com.obnetor.xfdm.data.local.download.OfflineDownloadArtworkEntity).\n"
                  + " Expected:\n" + _infoOfflineDownloadArtwork + "\n"
                  + " Found:\n" + _existingOfflineDownloadArtwork);
        }
        // The snapshot table has a single-column key and one foreign key back to offline_download.
        final Map<String, TableInfo.Column> _columnsOfflineDanmakuSnapshot = new HashMap<String, TableInfo.Column>(7);
        _columnsOfflineDanmakuSnapshot.put("download_id", new TableInfo.Column("download_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDanmakuSnapshot.put("relative_path", new TableInfo.Column("relative_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDanmakuSnapshot.put("schema_version", new TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDanmakuSnapshot.put("fetched_at", new TableInfo.Column("fetched_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDanmakuSnapshot.put("item_count", new TableInfo.Column("item_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDanmakuSnapshot.put("byte_size", new TableInfo.Column("byte_size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOfflineDanmakuSnapshot.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysOfflineDanmakuSnapshot = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysOfflineDanmakuSnapshot.add(new TableInfo.ForeignKey("offline_download", "CASCADE", "NO ACTION", Arrays.asList("download_id"), Arrays.asList("download_id")));
        final Set<TableInfo.Index> _indicesOfflineDanmakuSnapshot = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOfflineDanmakuSnapshot = new TableInfo("offline_danmaku_snapshot", _columnsOfflineDanmakuSnapshot, _foreignKeysOfflineDanmakuSnapshot, _indicesOfflineDanmakuSnapshot);
        final TableInfo _existingOfflineDanmakuSnapshot = TableInfo.read(connection, "offline_danmaku_snapshot");
        if (!_infoOfflineDanmakuSnapshot.equals(_existingOfflineDanmakuSnapshot)) {
          return new RoomOpenDelegate.ValidationResult(false, "offline_danmaku_snapshot(com.obnetor.xfdm.data.local.download.OfflineDanmakuSnapshotEntity).\n"
                  + " Expected:\n" + _infoOfflineDanmakuSnapshot + "\n"
                  + " Found:\n" + _existingOfflineDanmakuSnapshot);
        }
        // Reached only when all six tables matched their expected layouts.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // The schema has no FTS shadow tables and no views, so both maps stay empty.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These six names are the tables whose changes the tracker reports to observers; a new table
    // must be added here to notify them.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "media_cache_group", "offline_download", "offline_download_cache_group", "offline_artwork", "offline_download_artwork", "offline_danmaku_snapshot");
  }

  @Override
  public void clearAllTables() {
    // The true flag marks that these tables use foreign keys, which the cascading links above do.
    super.performClear(true, "media_cache_group", "offline_download", "offline_download_cache_group", "offline_artwork", "offline_download_artwork", "offline_danmaku_snapshot");
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Collects the type converters the DAO needs, keyed by the DAO class.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OfflineDownloadDao.class, OfflineDownloadDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so an empty set is returned.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are supplied.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public OfflineDownloadDao offlineDownloadDao() {
    // Fast path: once the DAO exists it is returned without taking the lock.
    if (_offlineDownloadDao != null) {
      return _offlineDownloadDao;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads that both saw null on the fast path do not
        // each build a DAO.
        if(_offlineDownloadDao == null) {
          _offlineDownloadDao = new OfflineDownloadDao_Impl(this);
        }
        return _offlineDownloadDao;
      }
    }
  }
}
