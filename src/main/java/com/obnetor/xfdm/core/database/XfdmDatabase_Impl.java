/*
 * Implements the Room database behind the app's local caches and playback-progress records. On a
 * new file it creates eleven tables, three indexes and Room's master table. On an existing file it
 * checks each table's live columns and indexes against the expected definitions, and it starts the
 * invalidation tracker on every open. It also hands out one lazily built DAO per type, each kept
 * in a volatile field and created under the database's own lock. The same eleven table names are
 * repeated in createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker and
 * clearAllTables, so adding, renaming or removing a table means editing all five places together.
 */
package com.obnetor.xfdm.core.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import com.obnetor.xfdm.core.database.profile.ProfileCacheDao;
import com.obnetor.xfdm.core.database.profile.ProfileCacheDao_Impl;
import com.obnetor.xfdm.core.database.profile.UserBadgeCacheDao;
import com.obnetor.xfdm.core.database.profile.UserBadgeCacheDao_Impl;

import detail.AnimeDetailCacheDao;
import detail.AnimeDetailCacheDao_Impl;
import app.history.SearchHistoryDao;
import history.SearchHistoryDao_Impl;
import homefeed.cache.HomeFeedCacheDao;
import homefeed.HomeFeedCacheDao_Impl;
import app.cache.room.RemoteSnapshotCacheDao;
import snapshot.RemoteSnapshotCacheDao_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class XfdmDatabase_Impl extends XfdmDatabase {
  // Filled on the first call to getAnimeDetailCacheDao. It is volatile so the getter's unlocked
  // null check sees an instance that was fully built and published by whichever thread created it.
  public volatile AnimeDetailCacheDao _animeDetailCacheDao;

  // Cached HomeFeedCacheDao. It stays null until getHomeFeedCacheDao first runs, and is then
  // reused for the life of this database object.
  public volatile HomeFeedCacheDao _homeFeedCacheDao;

  // Cached SearchHistoryDao, written at most once inside the synchronized block of
  // getSearchHistoryDao.
  public volatile SearchHistoryDao _searchHistoryDao;

  // Cached ProfileCacheDao. A single instance serves every profile-related table, because no other
  // DAO field here is typed for those tables.
  public volatile ProfileCacheDao _profileCacheDao;

  // Cached UserBadgeCacheDao. It is filled by getUserBadgeDao, whose name differs from the field's
  // name.
  public volatile UserBadgeCacheDao _userBadgeCacheDao;

  // Cached RemoteSnapshotCacheDao. It is filled by getRemoteSnapshotDao, whose name differs from
  // the field's name.
  public volatile RemoteSnapshotCacheDao _remoteSnapshotCacheDao;

  @Override
  @NonNull
  public RoomOpenDelegate createOpenDelegate() {
    // Schema version 8 plus two hashes. The first string is exactly the identity hash that
    // createAllTables writes into room_master_table, and the third is the legacy identity hash
    // Room checks alongside it. Changing any table definition without updating the version, these
    // hashes and the matching insert leaves existing installs failing Room's identity check when
    // they open.
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(8, "8304b7fee815ac1bb9dd166245de2458", "0acf7c3351340215942df54f1af2fb11") {
      // Runs only when the database file has no schema yet. Because every statement uses IF NOT
      // EXISTS, re-running it against tables that already exist changes nothing, but it also would
      // not alter a table whose columns differ.
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // One row per anime_id, since that column alone is the primary key. tmdb_metadata_json is
        // the only nullable column. The schema_version column is stored per row and is separate
        // from the database version 8 passed to the delegate.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `anime_detail_cache` (`anime_id` INTEGER NOT NULL, `payload_json` TEXT NOT NULL, `tmdb_metadata_json` TEXT, `fetched_at_epoch_millis` INTEGER NOT NULL, `schema_version` INTEGER NOT NULL, PRIMARY KEY(`anime_id`))");
        // Rows are keyed by free-form text in cache_key, so each distinct key holds one cached
        // payload. remote_snapshot_cache below uses exactly the same four columns and types.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `home_feed_cache` (`cache_key` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `fetched_at_epoch_millis` INTEGER NOT NULL, `schema_version` INTEGER NOT NULL, PRIMARY KEY(`cache_key`))");
        // The query text itself is the primary key, so searching the same string twice can only
        // ever occupy one row. Whether a repeat replaces the old timestamp or is rejected depends
        // on the conflict strategy of the DAO that inserts it.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `search_history` (`query` TEXT NOT NULL, `searched_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`query`))");
        // One row per user_id. Apart from the key, username is the only required text column.
        // email_verified_at, vip_expires_at and username_changed_at are nullable INTEGER columns,
        // so each may simply be absent for a user.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `user_profile_cache` (`user_id` TEXT NOT NULL, `email` TEXT, `username` TEXT NOT NULL, `display_name` TEXT, `avatar_url` TEXT, `avatar_asset_hash` TEXT, `needs_email_setup` INTEGER NOT NULL, `email_verified_at` INTEGER, `vip_expires_at` INTEGER, `vip_is_permanent` INTEGER NOT NULL, `username_changed_at` INTEGER, `needs_username_change` INTEGER NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // The composite key (user_id, anime_id) allows one row per anime per user. episode_id is
        // an ordinary column, so the table can hold only one episode's position for each anime.
        // last_played_at is stored as TEXT here, unlike the integer epoch millis used in
        // local_play_progress.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `profile_continue_watching_cache` (`user_id` TEXT NOT NULL, `anime_id` INTEGER NOT NULL, `anime_title` TEXT NOT NULL, `anime_cover_url` TEXT, `thumbnail_url` TEXT, `total_episodes` INTEGER, `is_finished` INTEGER NOT NULL, `episode_id` INTEGER NOT NULL, `episode_number` TEXT NOT NULL, `episode_title` TEXT, `position_ms` INTEGER NOT NULL, `duration_ms` INTEGER, `last_player_code` TEXT, `last_played_at` TEXT NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `anime_id`))");
        // Non-unique index on (user_id, last_played_at), both ascending. It serves per-user
        // lookups ordered by last_played_at, and because that column is TEXT the ordering is
        // string comparison. onValidateSchema expects exactly this name, these columns and this
        // order.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_profile_continue_watching_cache_user_id_last_played_at` ON `profile_continue_watching_cache` (`user_id`, `last_played_at`)");
        // Keyed by (user_id, anime_id), so favoriting the same anime again for the same user hits
        // the existing row. favorited_at is TEXT, and bangumi_score is the only REAL column
        // anywhere in the schema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `profile_favorite_cache` (`user_id` TEXT NOT NULL, `anime_id` INTEGER NOT NULL, `status` TEXT NOT NULL, `favorited_at` TEXT NOT NULL, `title` TEXT NOT NULL, `cover_url` TEXT, `release_year` INTEGER, `bangumi_score` REAL, `is_finished` INTEGER NOT NULL, `total_episodes` INTEGER, `current_episodes` INTEGER, `format` TEXT, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `anime_id`))");
        // Non-unique index on (user_id, favorited_at), both ascending, matching the Index object
        // that validation builds for this table.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_profile_favorite_cache_user_id_favorited_at` ON `profile_favorite_cache` (`user_id`, `favorited_at`)");
        // One summary row per user with four required integer counts. Nothing in the schema ties
        // total to the other three counts or to the rows in profile_favorite_cache, so keeping
        // them consistent is up to the code that writes them.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `profile_favorite_summary_cache` (`user_id` TEXT NOT NULL, `total` INTEGER NOT NULL, `plan` INTEGER NOT NULL, `watching` INTEGER NOT NULL, `watched` INTEGER NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // Keyed by (user_id, episode_id) rather than by anime, so progress is tracked per episode.
        // anime_id and the other display fields are nullable, which lets a row exist without them,
        // while position_ms, last_played_at_epoch_millis and sync_state are always required.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_play_progress` (`user_id` TEXT NOT NULL, `anime_id` INTEGER, `episode_id` INTEGER NOT NULL, `anime_title` TEXT, `anime_cover_url` TEXT, `episode_number` TEXT, `episode_title` TEXT, `position_ms` INTEGER NOT NULL, `duration_ms` INTEGER, `last_player_code` TEXT, `last_played_at_epoch_millis` INTEGER NOT NULL, `sync_state` TEXT NOT NULL, PRIMARY KEY(`user_id`, `episode_id`))");
        // Non-unique index on (user_id, last_played_at_epoch_millis) for per-user queries ordered
        // by the integer timestamp.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_local_play_progress_user_id_last_played_at_epoch_millis` ON `local_play_progress` (`user_id`, `last_played_at_epoch_millis`)");
        // Uses the same (user_id, episode_id) key as local_play_progress, so a user keeps at most
        // one checkpoint per episode. Unlike that table, duration_ms is NOT NULL here. The
        // backquotes are needed because trigger is an SQL keyword, and the same holds for query
        // and plan elsewhere in the schema.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_play_progress_checkpoint` (`user_id` TEXT NOT NULL, `episode_id` INTEGER NOT NULL, `anime_id` INTEGER, `anime_title` TEXT, `anime_cover_url` TEXT, `episode_number` TEXT, `episode_title` TEXT, `position_ms` INTEGER NOT NULL, `duration_ms` INTEGER NOT NULL, `last_player_code` TEXT, `trigger` TEXT NOT NULL, `playback_generation` INTEGER NOT NULL, `saved_at_epoch_millis` INTEGER NOT NULL, PRIMARY KEY(`user_id`, `episode_id`))");
        // One JSON payload per user_id together with the time it was synced.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `user_badge_cache` (`user_id` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `synced_at` INTEGER NOT NULL, PRIMARY KEY(`user_id`))");
        // Same shape as home_feed_cache: a text cache_key primary key, a JSON payload, a fetch
        // time and a per-row schema_version.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `remote_snapshot_cache` (`cache_key` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `fetched_at_epoch_millis` INTEGER NOT NULL, `schema_version` INTEGER NOT NULL, PRIMARY KEY(`cache_key`))");
        // Room's bookkeeping table holds the identity hash of the schema that created the file. It
        // is not one of the eleven entity tables, so it is absent from the drop, clear and
        // invalidation lists.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The value written here must stay identical to the identity hash given to the
        // RoomOpenDelegate constructor above. INSERT OR REPLACE keeps the table at a single row
        // even if createAllTables runs again.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8304b7fee815ac1bb9dd166245de2458')");
      }

      // Removes the eleven entity tables when Room recreates the schema destructively. The indexes
      // need no statements of their own because SQLite drops a table's indexes along with the
      // table, and room_master_table is left in place.
      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `anime_detail_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `home_feed_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `search_history`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `user_profile_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `profile_continue_watching_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `profile_favorite_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `profile_favorite_summary_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_play_progress`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_play_progress_checkpoint`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `user_badge_cache`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `remote_snapshot_cache`");
      }

      // Nothing extra is needed after createAllTables on a fresh file, because all tables and
      // indexes are already created there.
      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Attaches the invalidation tracker to the newly opened connection, so observers of the
        // listed tables are told about writes. This runs on every open and after the schema is
        // already in place.
        XfdmDatabase_Impl.this.internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Clears any FTS sync triggers before migrations run. The shadow-table map in
        // createInvalidationTracker is empty, so no table here is declared as FTS.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      // No post-migration work is defined. Checking the result of a migration is left to
      // onValidateSchema.
      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      // Runs against an existing file to confirm that its tables match the expected schema. For
      // each table it builds an expected TableInfo, reads the live one with TableInfo.read, and
      // compares the two with equals. It stops at the first table that differs, in creation order,
      // so a single run reports at most one mismatch.
      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        // The initial map capacity of 5 equals the number of columns put into it just below. Each
        // later table follows the same pattern with its own column count.
        final Map<String, TableInfo.Column> _columnsAnimeDetailCache = new HashMap<String, TableInfo.Column>(5);
        // The Column arguments are: name, declared type, not-null flag, primary-key position,
        // default value (null here) and where the definition came from. A position of 1 means
        // anime_id is the first and only key column, and 0 means a column is not part of the key.
        _columnsAnimeDetailCache.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimeDetailCache.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The not-null flag is false to match the plain TEXT declaration without NOT NULL in
        // createAllTables. If the two disagree, validation fails.
        _columnsAnimeDetailCache.put("tmdb_metadata_json", new TableInfo.Column("tmdb_metadata_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimeDetailCache.put("fetched_at_epoch_millis", new TableInfo.Column("fetched_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAnimeDetailCache.put("schema_version", new TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are expected. This is consistent with clearAllTables passing false for
        // foreign-key handling.
        final Set<TableInfo.ForeignKey> _foreignKeysAnimeDetailCache = new HashSet<TableInfo.ForeignKey>(0);
        // No indexes are expected on anime_detail_cache, matching the fact that createAllTables
        // creates none for it.
        final Set<TableInfo.Index> _indicesAnimeDetailCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAnimeDetailCache = new TableInfo("anime_detail_cache", _columnsAnimeDetailCache, _foreignKeysAnimeDetailCache, _indicesAnimeDetailCache);
        // Reads the table's actual columns, foreign keys and indexes from the open connection.
        final TableInfo _existingAnimeDetailCache = TableInfo.read(connection, "anime_detail_cache");
        // A mismatch ends validation immediately with a failed result, which Room treats as a
        // failed open rather than using a database whose shape differs.
        if (!_infoAnimeDetailCache.equals(_existingAnimeDetailCache)) {
          // The message names the table and the entity class expected for it, then prints the
          // expected and found definitions so the differing column or index can be seen.
          return new RoomOpenDelegate.ValidationResult(false, "anime_detail_cache(com.obnetor.xfdm.core.database.detail.AnimeDetailCacheEntity).\n"
                  + " Expected:\n" + _infoAnimeDetailCache + "\n"
                  + " Found:\n" + _existingAnimeDetailCache);
        }
        // home_feed_cache expects four columns, with cache_key as the single primary-key column.
        final Map<String, TableInfo.Column> _columnsHomeFeedCache = new HashMap<String, TableInfo.Column>(4);
        _columnsHomeFeedCache.put("cache_key", new TableInfo.Column("cache_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeFeedCache.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeFeedCache.put("fetched_at_epoch_millis", new TableInfo.Column("fetched_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsHomeFeedCache.put("schema_version", new TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysHomeFeedCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesHomeFeedCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoHomeFeedCache = new TableInfo("home_feed_cache", _columnsHomeFeedCache, _foreignKeysHomeFeedCache, _indicesHomeFeedCache);
        final TableInfo _existingHomeFeedCache = TableInfo.read(connection, "home_feed_cache");
        if (!_infoHomeFeedCache.equals(_existingHomeFeedCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "home_feed_cache(com.obnetor.xfdm.core.database.home.HomeFeedCacheEntity).\n"
                  + " Expected:\n" + _infoHomeFeedCache + "\n"
                  + " Found:\n" + _existingHomeFeedCache);
        }
        // search_history expects only two columns, and query is the sole key column at position 1.
        final Map<String, TableInfo.Column> _columnsSearchHistory = new HashMap<String, TableInfo.Column>(2);
        _columnsSearchHistory.put("query", new TableInfo.Column("query", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSearchHistory.put("searched_at_epoch_millis", new TableInfo.Column("searched_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysSearchHistory = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesSearchHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSearchHistory = new TableInfo("search_history", _columnsSearchHistory, _foreignKeysSearchHistory, _indicesSearchHistory);
        final TableInfo _existingSearchHistory = TableInfo.read(connection, "search_history");
        if (!_infoSearchHistory.equals(_existingSearchHistory)) {
          return new RoomOpenDelegate.ValidationResult(false, "search_history(com.obnetor.xfdm.core.database.search.SearchHistoryEntity).\n"
                  + " Expected:\n" + _infoSearchHistory + "\n"
                  + " Found:\n" + _existingSearchHistory);
        }
        // user_profile_cache expects 13 columns, one for each column in its CREATE statement.
        final Map<String, TableInfo.Column> _columnsUserProfileCache = new HashMap<String, TableInfo.Column>(13);
        _columnsUserProfileCache.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("username", new TableInfo.Column("username", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("display_name", new TableInfo.Column("display_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("avatar_url", new TableInfo.Column("avatar_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("avatar_asset_hash", new TableInfo.Column("avatar_asset_hash", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("needs_email_setup", new TableInfo.Column("needs_email_setup", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("email_verified_at", new TableInfo.Column("email_verified_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("vip_expires_at", new TableInfo.Column("vip_expires_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("vip_is_permanent", new TableInfo.Column("vip_is_permanent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("username_changed_at", new TableInfo.Column("username_changed_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("needs_username_change", new TableInfo.Column("needs_username_change", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserProfileCache.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysUserProfileCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesUserProfileCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserProfileCache = new TableInfo("user_profile_cache", _columnsUserProfileCache, _foreignKeysUserProfileCache, _indicesUserProfileCache);
        final TableInfo _existingUserProfileCache = TableInfo.read(connection, "user_profile_cache");
        // Any differing column in type, nullability or key position makes this check fail, for
        // example if email were declared NOT NULL in the live table.
        if (!_infoUserProfileCache.equals(_existingUserProfileCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "user_profile_cache(com.obnetor.xfdm.core.database.profile.UserProfileCacheEntity).\n"
                  + " Expected:\n" + _infoUserProfileCache + "\n"
                  + " Found:\n" + _existingUserProfileCache);
        }
        // profile_continue_watching_cache expects 15 columns and one index.
        final Map<String, TableInfo.Column> _columnsProfileContinueWatchingCache = new HashMap<String, TableInfo.Column>(15);
        _columnsProfileContinueWatchingCache.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // Key position 2 places anime_id after user_id, in the same order as PRIMARY
        // KEY(`user_id`, `anime_id`). Swapping the positions would describe a different key and
        // fail validation.
        _columnsProfileContinueWatchingCache.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("anime_title", new TableInfo.Column("anime_title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("anime_cover_url", new TableInfo.Column("anime_cover_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("thumbnail_url", new TableInfo.Column("thumbnail_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("total_episodes", new TableInfo.Column("total_episodes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("is_finished", new TableInfo.Column("is_finished", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // episode_id is required but has position 0, confirming that it is not part of this
        // table's key.
        _columnsProfileContinueWatchingCache.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("episode_number", new TableInfo.Column("episode_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("episode_title", new TableInfo.Column("episode_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("position_ms", new TableInfo.Column("position_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("last_player_code", new TableInfo.Column("last_player_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("last_played_at", new TableInfo.Column("last_played_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileContinueWatchingCache.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysProfileContinueWatchingCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesProfileContinueWatchingCache = new HashSet<TableInfo.Index>(1);
        // The Index arguments are: name, unique flag (false), column list and per-column sort
        // orders. Both columns are ASC, matching the plain CREATE INDEX statement above.
        _indicesProfileContinueWatchingCache.add(new TableInfo.Index("index_profile_continue_watching_cache_user_id_last_played_at", false, Arrays.asList("user_id", "last_played_at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoProfileContinueWatchingCache = new TableInfo("profile_continue_watching_cache", _columnsProfileContinueWatchingCache, _foreignKeysProfileContinueWatchingCache, _indicesProfileContinueWatchingCache);
        final TableInfo _existingProfileContinueWatchingCache = TableInfo.read(connection, "profile_continue_watching_cache");
        if (!_infoProfileContinueWatchingCache.equals(_existingProfileContinueWatchingCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "profile_continue_watching_cache(com.obnetor.xfdm.core.database.profile.ProfileContinueWatchingCacheEntity).\n"
                  + " Expected:\n" + _infoProfileContinueWatchingCache + "\n"
                  + " Found:\n" + _existingProfileContinueWatchingCache);
        }
        // profile_favorite_cache expects 13 columns and one index, keyed by user_id then anime_id.
        final Map<String, TableInfo.Column> _columnsProfileFavoriteCache = new HashMap<String, TableInfo.Column>(13);
        _columnsProfileFavoriteCache.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("favorited_at", new TableInfo.Column("favorited_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("cover_url", new TableInfo.Column("cover_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("release_year", new TableInfo.Column("release_year", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // REAL is the only floating-point type expected anywhere in the schema, and it is
        // nullable.
        _columnsProfileFavoriteCache.put("bangumi_score", new TableInfo.Column("bangumi_score", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("is_finished", new TableInfo.Column("is_finished", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("total_episodes", new TableInfo.Column("total_episodes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("current_episodes", new TableInfo.Column("current_episodes", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("format", new TableInfo.Column("format", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteCache.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysProfileFavoriteCache = new HashSet<TableInfo.ForeignKey>(0);
        // The capacity of 1 matches the single index added on the next line.
        final Set<TableInfo.Index> _indicesProfileFavoriteCache = new HashSet<TableInfo.Index>(1);
        _indicesProfileFavoriteCache.add(new TableInfo.Index("index_profile_favorite_cache_user_id_favorited_at", false, Arrays.asList("user_id", "favorited_at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoProfileFavoriteCache = new TableInfo("profile_favorite_cache", _columnsProfileFavoriteCache, _foreignKeysProfileFavoriteCache, _indicesProfileFavoriteCache);
        final TableInfo _existingProfileFavoriteCache = TableInfo.read(connection, "profile_favorite_cache");
        if (!_infoProfileFavoriteCache.equals(_existingProfileFavoriteCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "profile_favorite_cache(com.obnetor.xfdm.core.database.profile.ProfileFavoriteCacheEntity).\n"
                  + " Expected:\n" + _infoProfileFavoriteCache + "\n"
                  + " Found:\n" + _existingProfileFavoriteCache);
        }
        // The summary table expects six required columns, with user_id as the only key column.
        final Map<String, TableInfo.Column> _columnsProfileFavoriteSummaryCache = new HashMap<String, TableInfo.Column>(6);
        _columnsProfileFavoriteSummaryCache.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteSummaryCache.put("total", new TableInfo.Column("total", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteSummaryCache.put("plan", new TableInfo.Column("plan", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteSummaryCache.put("watching", new TableInfo.Column("watching", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteSummaryCache.put("watched", new TableInfo.Column("watched", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileFavoriteSummaryCache.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysProfileFavoriteSummaryCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesProfileFavoriteSummaryCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfileFavoriteSummaryCache = new TableInfo("profile_favorite_summary_cache", _columnsProfileFavoriteSummaryCache, _foreignKeysProfileFavoriteSummaryCache, _indicesProfileFavoriteSummaryCache);
        final TableInfo _existingProfileFavoriteSummaryCache = TableInfo.read(connection, "profile_favorite_summary_cache");
        if (!_infoProfileFavoriteSummaryCache.equals(_existingProfileFavoriteSummaryCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "profile_favorite_summary_cache(com.obnetor.xfdm.core.database.profile.ProfileFavoriteSummaryCacheEntity).\n"
                  + " Expected:\n" + _infoProfileFavoriteSummaryCache + "\n"
                  + " Found:\n" + _existingProfileFavoriteSummaryCache);
        }
        // local_play_progress expects 12 columns and one index.
        final Map<String, TableInfo.Column> _columnsLocalPlayProgress = new HashMap<String, TableInfo.Column>(12);
        _columnsLocalPlayProgress.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // anime_id is nullable and has position 0 here, unlike the cache tables where it is a
        // required key column.
        _columnsLocalPlayProgress.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // episode_id is listed third but carries key position 2. The position follows the order in
        // the PRIMARY KEY clause, not the order of the column in the table.
        _columnsLocalPlayProgress.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("anime_title", new TableInfo.Column("anime_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("anime_cover_url", new TableInfo.Column("anime_cover_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("episode_number", new TableInfo.Column("episode_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("episode_title", new TableInfo.Column("episode_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("position_ms", new TableInfo.Column("position_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("last_player_code", new TableInfo.Column("last_player_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("last_played_at_epoch_millis", new TableInfo.Column("last_played_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgress.put("sync_state", new TableInfo.Column("sync_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocalPlayProgress = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesLocalPlayProgress = new HashSet<TableInfo.Index>(1);
        // This index covers the integer last_played_at_epoch_millis column, not a text timestamp.
        _indicesLocalPlayProgress.add(new TableInfo.Index("index_local_play_progress_user_id_last_played_at_epoch_millis", false, Arrays.asList("user_id", "last_played_at_epoch_millis"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoLocalPlayProgress = new TableInfo("local_play_progress", _columnsLocalPlayProgress, _foreignKeysLocalPlayProgress, _indicesLocalPlayProgress);
        final TableInfo _existingLocalPlayProgress = TableInfo.read(connection, "local_play_progress");
        if (!_infoLocalPlayProgress.equals(_existingLocalPlayProgress)) {
          return new RoomOpenDelegate.ValidationResult(false, "local_play_progress(com.obnetor.xfdm.core.database.profile.LocalPlayProgressEntity).\n"
                  + " Expected:\n" + _infoLocalPlayProgress + "\n"
                  + " Found:\n" + _existingLocalPlayProgress);
        }
        // The checkpoint table expects 13 columns, keyed by user_id then episode_id, and no
        // indexes.
        final Map<String, TableInfo.Column> _columnsLocalPlayProgressCheckpoint = new HashMap<String, TableInfo.Column>(13);
        _columnsLocalPlayProgressCheckpoint.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("episode_id", new TableInfo.Column("episode_id", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("anime_id", new TableInfo.Column("anime_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("anime_title", new TableInfo.Column("anime_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("anime_cover_url", new TableInfo.Column("anime_cover_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("episode_number", new TableInfo.Column("episode_number", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("episode_title", new TableInfo.Column("episode_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("position_ms", new TableInfo.Column("position_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // duration_ms is required here, whereas the same column in local_play_progress is
        // nullable. Copying a row from that table with a null duration would therefore violate
        // this table's NOT NULL rule.
        _columnsLocalPlayProgressCheckpoint.put("duration_ms", new TableInfo.Column("duration_ms", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("last_player_code", new TableInfo.Column("last_player_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The column name is plain here and needs no quoting; the backquotes only matter inside
        // the SQL text.
        _columnsLocalPlayProgressCheckpoint.put("trigger", new TableInfo.Column("trigger", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("playback_generation", new TableInfo.Column("playback_generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalPlayProgressCheckpoint.put("saved_at_epoch_millis", new TableInfo.Column("saved_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysLocalPlayProgressCheckpoint = new HashSet<TableInfo.ForeignKey>(0);
        // An empty index set is expected, because createAllTables defines no index for the
        // checkpoint table.
        final Set<TableInfo.Index> _indicesLocalPlayProgressCheckpoint = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLocalPlayProgressCheckpoint = new TableInfo("local_play_progress_checkpoint", _columnsLocalPlayProgressCheckpoint, _foreignKeysLocalPlayProgressCheckpoint, _indicesLocalPlayProgressCheckpoint);
        final TableInfo _existingLocalPlayProgressCheckpoint = TableInfo.read(connection, "local_play_progress_checkpoint");
        if (!_infoLocalPlayProgressCheckpoint.equals(_existingLocalPlayProgressCheckpoint)) {
          return new RoomOpenDelegate.ValidationResult(false, "local_play_progress_checkpoint(com.obnetor.xfdm.core.database.profile.PlayProgressCheckpointEntity).\n"
                  + " Expected:\n" + _infoLocalPlayProgressCheckpoint + "\n"
                  + " Found:\n" + _existingLocalPlayProgressCheckpoint);
        }
        // user_badge_cache expects three required columns with user_id as the key.
        final Map<String, TableInfo.Column> _columnsUserBadgeCache = new HashMap<String, TableInfo.Column>(3);
        _columnsUserBadgeCache.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserBadgeCache.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsUserBadgeCache.put("synced_at", new TableInfo.Column("synced_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysUserBadgeCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesUserBadgeCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUserBadgeCache = new TableInfo("user_badge_cache", _columnsUserBadgeCache, _foreignKeysUserBadgeCache, _indicesUserBadgeCache);
        final TableInfo _existingUserBadgeCache = TableInfo.read(connection, "user_badge_cache");
        if (!_infoUserBadgeCache.equals(_existingUserBadgeCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "user_badge_cache(com.obnetor.xfdm.core.database.profile.UserBadgeCacheEntity).\n"
                  + " Expected:\n" + _infoUserBadgeCache + "\n"
                  + " Found:\n" + _existingUserBadgeCache);
        }
        // remote_snapshot_cache expects the same column definitions as home_feed_cache, checked
        // separately under its own table name.
        final Map<String, TableInfo.Column> _columnsRemoteSnapshotCache = new HashMap<String, TableInfo.Column>(4);
        _columnsRemoteSnapshotCache.put("cache_key", new TableInfo.Column("cache_key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteSnapshotCache.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteSnapshotCache.put("fetched_at_epoch_millis", new TableInfo.Column("fetched_at_epoch_millis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRemoteSnapshotCache.put("schema_version", new TableInfo.Column("schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysRemoteSnapshotCache = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesRemoteSnapshotCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRemoteSnapshotCache = new TableInfo("remote_snapshot_cache", _columnsRemoteSnapshotCache, _foreignKeysRemoteSnapshotCache, _indicesRemoteSnapshotCache);
        final TableInfo _existingRemoteSnapshotCache = TableInfo.read(connection, "remote_snapshot_cache");
        if (!_infoRemoteSnapshotCache.equals(_existingRemoteSnapshotCache)) {
          return new RoomOpenDelegate.ValidationResult(false, "remote_snapshot_cache(com.obnetor.xfdm.core.database.snapshot.RemoteSnapshotCacheEntity).\n"
                  + " Expected:\n" + _infoRemoteSnapshotCache + "\n"
                  + " Found:\n" + _existingRemoteSnapshotCache);
        }
        // Reached only after all eleven tables have matched. A passing result carries no message.
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    // Room calls the returned delegate's create, migrate, validate and open callbacks in its own
    // order. This method only builds the delegate and does not open anything itself.
    return _openDelegate;
  }

  // Builds the tracker that onOpen attaches to each connection.
  @Override
  @NonNull
  public InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema declares no FTS shadow tables and no views.
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these eleven names can be observed. A table added to createAllTables but left out of
    // this list would not trigger change notifications.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "anime_detail_cache","home_feed_cache","search_history","user_profile_cache","profile_continue_watching_cache","profile_favorite_cache","profile_favorite_summary_cache","local_play_progress","local_play_progress_checkpoint","user_badge_cache","remote_snapshot_cache");
  }

  @Override
  public void clearAllTables() {
    // Deletes the rows of every listed table while keeping the tables, indexes and
    // room_master_table. The false argument says no foreign keys are involved, which matches the
    // empty foreign-key sets in validation.
    super.performClear(false, "anime_detail_cache", "home_feed_cache", "search_history", "user_profile_cache", "profile_continue_watching_cache", "profile_favorite_cache", "profile_favorite_summary_cache", "local_play_progress", "local_play_progress_checkpoint", "user_badge_cache", "remote_snapshot_cache");
  }

  @Override
  @NonNull
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes its implementation reports needing. Room
    // uses this map to check the converters supplied when the database is built.
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(AnimeDetailCacheDao.class, AnimeDetailCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(HomeFeedCacheDao.class, HomeFeedCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SearchHistoryDao.class, SearchHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProfileCacheDao.class, ProfileCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UserBadgeCacheDao.class, UserBadgeCacheDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RemoteSnapshotCacheDao.class, RemoteSnapshotCacheDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are required by this schema.
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so this always returns an empty list whatever specs
    // are passed in.
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked lazy creation. The first check reads the volatile field without locking. The
  // check inside synchronized(this) stops two threads that both saw null from building two DAOs.
  @Override
  public AnimeDetailCacheDao getAnimeDetailCacheDao() {
    if (_animeDetailCacheDao != null) {
      return _animeDetailCacheDao;
    } else {
      // Locks on the database object itself, so all six DAO getters share one monitor, and a first
      // call to one waits for a first call to another.
      synchronized(this) {
        if(_animeDetailCacheDao == null) {
          // The DAO receives this database, so every DAO runs against the same connection handling
          // and invalidation tracker.
          _animeDetailCacheDao = new AnimeDetailCacheDao_Impl(this);
        }
        return _animeDetailCacheDao;
      }
    }
  }

  // Same lazy pattern as getAnimeDetailCacheDao. The fast path skips locking once the field is
  // set.
  @Override
  public HomeFeedCacheDao getHomeFeedCacheDao() {
    if (_homeFeedCacheDao != null) {
      return _homeFeedCacheDao;
    } else {
      synchronized(this) {
        if(_homeFeedCacheDao == null) {
          _homeFeedCacheDao = new HomeFeedCacheDao_Impl(this);
        }
        return _homeFeedCacheDao;
      }
    }
  }

  // Returns the one SearchHistoryDao that this database object keeps for its whole life.
  @Override
  public SearchHistoryDao getSearchHistoryDao() {
    if (_searchHistoryDao != null) {
      return _searchHistoryDao;
    } else {
      synchronized(this) {
        if(_searchHistoryDao == null) {
          _searchHistoryDao = new SearchHistoryDao_Impl(this);
        }
        return _searchHistoryDao;
      }
    }
  }

  // Lazily builds a single ProfileCacheDao. Repeated calls return the same instance.
  @Override
  public ProfileCacheDao getProfileCacheDao() {
    if (_profileCacheDao != null) {
      return _profileCacheDao;
    } else {
      synchronized(this) {
        if(_profileCacheDao == null) {
          _profileCacheDao = new ProfileCacheDao_Impl(this);
        }
        return _profileCacheDao;
      }
    }
  }

  // Its name differs from the field's name, but it returns the cached UserBadgeCacheDao through
  // the same locked first creation.
  @Override
  public UserBadgeCacheDao getUserBadgeDao() {
    if (_userBadgeCacheDao != null) {
      return _userBadgeCacheDao;
    } else {
      synchronized(this) {
        if(_userBadgeCacheDao == null) {
          _userBadgeCacheDao = new UserBadgeCacheDao_Impl(this);
        }
        return _userBadgeCacheDao;
      }
    }
  }

  // Lazily creates the RemoteSnapshotCacheDao on first use. Later calls reuse it without taking
  // the lock.
  @Override
  public RemoteSnapshotCacheDao getRemoteSnapshotDao() {
    if (_remoteSnapshotCacheDao != null) {
      return _remoteSnapshotCacheDao;
    } else {
      synchronized(this) {
        if(_remoteSnapshotCacheDao == null) {
          _remoteSnapshotCacheDao = new RemoteSnapshotCacheDao_Impl(this);
        }
        return _remoteSnapshotCacheDao;
      }
    }
  }
}
