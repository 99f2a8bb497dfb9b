/*
 * Keeps per-user profile data in SQLite through Room: a cached profile, a continue-watching list,
 * favorites with their count summary, plus locally recorded playback progress and progress
 * checkpoints. Writes go through six upsert adapters built once in the constructor. Each adapter
 * tries an INSERT and falls back to an UPDATE keyed by the columns in its WHERE clause. Reads
 * prepare a statement on a connection from the shared RoomDatabase, bind user_id first, map each
 * row column by column into an entity, and close the statement in a finally block. Suspending
 * methods finish through a Continuation, while one method returns a Flow that re-runs when
 * local_play_progress changes. A null userId binds SQL NULL, which `user_id = ?` never matches, so
 * such calls read nothing and change nothing.
 */
package com.obnetor.xfdm.core.database.profile;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.EntityUpsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.coroutines.FlowUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteConnectionUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Concrete ProfileCacheDao. Its only state is the database handle and the six adapters, all
 * assigned once in the constructor and never reassigned, so one instance can serve every caller.
 */
public final class ProfileCacheDaoImpl extends ProfileCacheDao {
  /**
   * Shared database handle. Every method passes it to DBUtil or FlowUtil, which acquire the
   * connection the SQL runs on and decide whether a transaction wraps it.
   */
  public final RoomDatabase __db;

  /**
   * Writes user_profile_cache rows. It inserts first, and on a uniqueness conflict it updates the
   * row whose user_id matches, so there is at most one cached profile per user_id as far as these
   * writes go.
   */
  public final EntityUpsertAdapter<UserProfileCacheEntity> __upsertAdapterOfUserProfileCacheEntity;

  /**
   * Writes continue-watching cache rows. The update half matches on user_id plus anime_id, so
   * re-saving the same anime for a user overwrites that row instead of adding a second one.
   */
  public final EntityUpsertAdapter<ProfileContinueWatchingCacheEntity> __upsertAdapterOfProfileContinueWatchingCacheEntity;

  /**
   * Writes favorite cache rows. Like the continue-watching adapter, its update half matches on
   * user_id plus anime_id.
   */
  public final EntityUpsertAdapter<ProfileFavoriteCacheEntity> __upsertAdapterOfProfileFavoriteCacheEntity;

  /**
   * Writes the per-user favorite count summary, and its update half matches on user_id alone.
   */
  public final EntityUpsertAdapter<ProfileFavoriteSummaryCacheEntity> __upsertAdapterOfProfileFavoriteSummaryCacheEntity;

  /**
   * Writes local_play_progress rows. The update half matches on user_id plus episode_id, so each
   * episode keeps one progress row per user and newer saves overwrite older ones.
   */
  public final EntityUpsertAdapter<LocalPlayProgressEntity> __upsertAdapterOfLocalPlayProgressEntity;

  /**
   * Writes progress checkpoints. The update half matches on user_id plus episode_id, so a new
   * checkpoint for an episode replaces the earlier one.
   */
  public final EntityUpsertAdapter<PlayProgressCheckpointEntity> __upsertAdapterOfPlayProgressCheckpointEntity;

  /**
   * Builds all six adapters eagerly. In each pair, the bind indexes must follow the column order
   * written in that pair's own SQL string. A column added to one string without shifting the
   * matching bind calls would put values into the wrong columns without any error.
   */
  public ProfileCacheDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Room's upsert adapter runs the insert half first and uses the update half only when the
    // insert fails on a unique constraint. Any other SQLite error still propagates to the caller.
    this.__upsertAdapterOfUserProfileCacheEntity = new EntityUpsertAdapter<UserProfileCacheEntity>(new EntityInsertAdapter<UserProfileCacheEntity>() {
      @Override
      public String createQuery() {
        // Thirteen columns and thirteen placeholders. The bind method below fills slots 1 to 13 in
        // exactly this order.
        return "INSERT INTO `user_profile_cache` (`user_id`,`email`,`username`,`display_name`,`avatar_url`,`avatar_asset_hash`,`needs_email_setup`,`email_verified_at`,`vip_expires_at`,`vip_is_permanent`,`username_changed_at`,`needs_username_change`,`synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Nullable text and boxed Long fields bind NULL when absent. The three flags and synced_at
      // are primitives and are always bound as numbers.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final UserProfileCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEmail());
        }
        if (entity.getUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUsername());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDisplayName());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAvatarUrl());
        }
        if (entity.getAvatarAssetHash() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getAvatarAssetHash());
        }
        // Booleans are stored as 1 or 0. getUserProfile reads any non-zero value back as true, so
        // a stored 2 would also read as true.
        final int _tmp = entity.isNeedsEmailSetup() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getEmailVerifiedAt() == null) {
          statement.bindNull(8);
        } else {
          // email_verified_at, vip_expires_at and username_changed_at are boxed Longs. They keep
          // NULL as a distinct "no value" rather than 0.
          statement.bindLong(8, entity.getEmailVerifiedAt());
        }
        if (entity.getVipExpiresAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getVipExpiresAt());
        }
        final int _tmp_1 = entity.isVipPermanent() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        if (entity.getUsernameChangedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUsernameChangedAt());
        }
        final int _tmp_2 = entity.isNeedsUsernameChange() ? 1 : 0;
        statement.bindLong(12, _tmp_2);
        // synced_at is a primitive long and is never NULL in this table's writes.
        statement.bindLong(13, entity.getSyncedAt());
      }
    }, new EntityDeleteOrUpdateAdapter<UserProfileCacheEntity>() {
      @Override
      public String createQuery() {
        // The SET list repeats all thirteen insert columns, and a fourteenth placeholder feeds the
        // WHERE user_id match.
        return "UPDATE `user_profile_cache` SET `user_id` = ?,`email` = ?,`username` = ?,`display_name` = ?,`avatar_url` = ?,`avatar_asset_hash` = ?,`needs_email_setup` = ?,`email_verified_at` = ?,`vip_expires_at` = ?,`vip_is_permanent` = ?,`username_changed_at` = ?,`needs_username_change` = ?,`synced_at` = ? WHERE `user_id` = ?";
      }

      // Slots 1 to 13 are bound exactly as in the insert, then user_id is bound again for the
      // WHERE clause.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final UserProfileCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getEmail() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getEmail());
        }
        if (entity.getUsername() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getUsername());
        }
        if (entity.getDisplayName() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getDisplayName());
        }
        if (entity.getAvatarUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAvatarUrl());
        }
        if (entity.getAvatarAssetHash() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getAvatarAssetHash());
        }
        final int _tmp = entity.isNeedsEmailSetup() ? 1 : 0;
        statement.bindLong(7, _tmp);
        if (entity.getEmailVerifiedAt() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getEmailVerifiedAt());
        }
        if (entity.getVipExpiresAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getVipExpiresAt());
        }
        final int _tmp_1 = entity.isVipPermanent() ? 1 : 0;
        statement.bindLong(10, _tmp_1);
        if (entity.getUsernameChangedAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getUsernameChangedAt());
        }
        final int _tmp_2 = entity.isNeedsUsernameChange() ? 1 : 0;
        statement.bindLong(12, _tmp_2);
        statement.bindLong(13, entity.getSyncedAt());
        // Slot 14 is the row selector. Because user_id is also SET to the same value, the key
        // never changes through this update. For user "u1" the statement reads SET user_id='u1' …
        // WHERE user_id='u1'. A null id matches no row, so nothing is updated.
        if (entity.getUserId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getUserId());
        }
      }
    });
    this.__upsertAdapterOfProfileContinueWatchingCacheEntity = new EntityUpsertAdapter<ProfileContinueWatchingCacheEntity>(new EntityInsertAdapter<ProfileContinueWatchingCacheEntity>() {
      @Override
      public String createQuery() {
        // Fifteen columns. anime_id and episode_id are primitive longs here, while titles, URLs,
        // counts and duration may be NULL.
        return "INSERT INTO `profile_continue_watching_cache` (`user_id`,`anime_id`,`anime_title`,`anime_cover_url`,`thumbnail_url`,`total_episodes`,`is_finished`,`episode_id`,`episode_number`,`episode_title`,`position_ms`,`duration_ms`,`last_player_code`,`last_played_at`,`synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileContinueWatchingCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        // anime_id is always bound. Together with user_id it is the pair the update half later
        // matches on.
        statement.bindLong(2, entity.getAnimeId());
        if (entity.getAnimeTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAnimeTitle());
        }
        if (entity.getAnimeCoverUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAnimeCoverUrl());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getThumbnailUrl());
        }
        // total_episodes is a boxed Integer, so an unknown episode count is stored as NULL rather
        // than 0.
        if (entity.getTotalEpisodes() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getTotalEpisodes());
        }
        // is_finished is stored as 1 or 0 and decoded with != 0 in queryContinueWatching.
        final int _tmp = entity.isFinished() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getEpisodeId());
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getEpisodeNumber());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getEpisodeTitle());
        }
        // position_ms is bound from a primitive, so a continue-watching row always has a position,
        // even if it is 0.
        statement.bindLong(11, entity.getPositionMs());
        if (entity.getDurationMs() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getDurationMs());
        }
        if (entity.getLastPlayerCode() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLastPlayerCode());
        }
        // last_played_at is stored as text, not epoch millis. queryContinueWatching sorts by it,
        // so its order is text comparison of whatever strings were saved.
        if (entity.getLastPlayedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getLastPlayedAt());
        }
        // synced_at is the fifteenth and last insert slot. The update adds two more slots after it
        // for the key.
        statement.bindLong(15, entity.getSyncedAt());
      }
    }, new EntityDeleteOrUpdateAdapter<ProfileContinueWatchingCacheEntity>() {
      @Override
      public String createQuery() {
        // The WHERE clause needs both user_id and anime_id. Two entities for the same user and
        // anime but different episodes therefore collapse into one row, with the later save
        // winning.
        return "UPDATE `profile_continue_watching_cache` SET `user_id` = ?,`anime_id` = ?,`anime_title` = ?,`anime_cover_url` = ?,`thumbnail_url` = ?,`total_episodes` = ?,`is_finished` = ?,`episode_id` = ?,`episode_number` = ?,`episode_title` = ?,`position_ms` = ?,`duration_ms` = ?,`last_player_code` = ?,`last_played_at` = ?,`synced_at` = ? WHERE `user_id` = ? AND `anime_id` = ?";
      }

      // Slots 1 to 15 are bound exactly as in the insert, then slots 16 and 17 repeat the key
      // columns.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileContinueWatchingCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        statement.bindLong(2, entity.getAnimeId());
        if (entity.getAnimeTitle() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getAnimeTitle());
        }
        if (entity.getAnimeCoverUrl() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAnimeCoverUrl());
        }
        if (entity.getThumbnailUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getThumbnailUrl());
        }
        if (entity.getTotalEpisodes() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getTotalEpisodes());
        }
        final int _tmp = entity.isFinished() ? 1 : 0;
        statement.bindLong(7, _tmp);
        statement.bindLong(8, entity.getEpisodeId());
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(9);
        } else {
          statement.bindText(9, entity.getEpisodeNumber());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getEpisodeTitle());
        }
        statement.bindLong(11, entity.getPositionMs());
        if (entity.getDurationMs() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, entity.getDurationMs());
        }
        if (entity.getLastPlayerCode() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getLastPlayerCode());
        }
        if (entity.getLastPlayedAt() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getLastPlayedAt());
        }
        statement.bindLong(15, entity.getSyncedAt());
        // Slot 16 is the user_id half of the WHERE key. When it is null, the update matches
        // nothing.
        if (entity.getUserId() == null) {
          statement.bindNull(16);
        } else {
          statement.bindText(16, entity.getUserId());
        }
        // Slot 17 is the anime_id half of the WHERE key, bound from the same entity, so the key
        // columns are rewritten to their current values.
        statement.bindLong(17, entity.getAnimeId());
      }
    });
    this.__upsertAdapterOfProfileFavoriteCacheEntity = new EntityUpsertAdapter<ProfileFavoriteCacheEntity>(new EntityInsertAdapter<ProfileFavoriteCacheEntity>() {
      @Override
      public String createQuery() {
        // Thirteen columns for a favorite. status and favorited_at are stored as text.
        return "INSERT INTO `profile_favorite_cache` (`user_id`,`anime_id`,`status`,`favorited_at`,`title`,`cover_url`,`release_year`,`bangumi_score`,`is_finished`,`total_episodes`,`current_episodes`,`format`,`synced_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileFavoriteCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        // anime_id is primitive and always bound. With user_id it selects the row in the update
        // half.
        statement.bindLong(2, entity.getAnimeId());
        if (entity.getStatus() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getStatus());
        }
        // favorited_at is text, and queryFavorites orders by it, so the sort order is string
        // order.
        if (entity.getFavoritedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFavoritedAt());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getTitle());
        }
        if (entity.getCoverUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCoverUrl());
        }
        if (entity.getReleaseYear() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getReleaseYear());
        }
        // bangumi_score is a boxed Double. Only a present value is bound with bindDouble, and an
        // absent score stays NULL rather than 0.0.
        if (entity.getBangumiScore() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getBangumiScore());
        }
        // is_finished is stored as 1 or 0. queryFavorites decodes it with != 0.
        final int _tmp = entity.isFinished() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getTotalEpisodes() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getTotalEpisodes());
        }
        if (entity.getCurrentEpisodes() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCurrentEpisodes());
        }
        if (entity.getFormat() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getFormat());
        }
        // synced_at is always bound. It is the last of the thirteen insert values.
        statement.bindLong(13, entity.getSyncedAt());
      }
    }, new EntityDeleteOrUpdateAdapter<ProfileFavoriteCacheEntity>() {
      @Override
      public String createQuery() {
        // The SET list mirrors the insert, and two extra placeholders carry the user_id and
        // anime_id key.
        return "UPDATE `profile_favorite_cache` SET `user_id` = ?,`anime_id` = ?,`status` = ?,`favorited_at` = ?,`title` = ?,`cover_url` = ?,`release_year` = ?,`bangumi_score` = ?,`is_finished` = ?,`total_episodes` = ?,`current_episodes` = ?,`format` = ?,`synced_at` = ? WHERE `user_id` = ? AND `anime_id` = ?";
      }

      // Slots 1 to 13 are bound in insert order, then slots 14 and 15 hold the key, so the
      // positions must stay aligned with the SQL above.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileFavoriteCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        statement.bindLong(2, entity.getAnimeId());
        if (entity.getStatus() == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.getStatus());
        }
        if (entity.getFavoritedAt() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getFavoritedAt());
        }
        if (entity.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getTitle());
        }
        if (entity.getCoverUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getCoverUrl());
        }
        if (entity.getReleaseYear() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getReleaseYear());
        }
        if (entity.getBangumiScore() == null) {
          statement.bindNull(8);
        } else {
          statement.bindDouble(8, entity.getBangumiScore());
        }
        final int _tmp = entity.isFinished() ? 1 : 0;
        statement.bindLong(9, _tmp);
        if (entity.getTotalEpisodes() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getTotalEpisodes());
        }
        if (entity.getCurrentEpisodes() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getCurrentEpisodes());
        }
        if (entity.getFormat() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getFormat());
        }
        statement.bindLong(13, entity.getSyncedAt());
        // Slot 14 is the user_id match. A null id leaves every favorite row untouched.
        if (entity.getUserId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getUserId());
        }
        // Slot 15 is the anime_id match, taken from the same entity being written.
        statement.bindLong(15, entity.getAnimeId());
      }
    });
    this.__upsertAdapterOfProfileFavoriteSummaryCacheEntity = new EntityUpsertAdapter<ProfileFavoriteSummaryCacheEntity>(new EntityInsertAdapter<ProfileFavoriteSummaryCacheEntity>() {
      @Override
      public String createQuery() {
        // Six columns: user_id and four primitive counts plus synced_at, so only user_id can ever
        // be bound as NULL.
        return "INSERT INTO `profile_favorite_summary_cache` (`user_id`,`total`,`plan`,`watching`,`watched`,`synced_at`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileFavoriteSummaryCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        // total, plan, watching and watched are bound as given. No check here ties total to the
        // sum of the other three.
        statement.bindLong(2, entity.getTotal());
        statement.bindLong(3, entity.getPlan());
        statement.bindLong(4, entity.getWatching());
        statement.bindLong(5, entity.getWatched());
        statement.bindLong(6, entity.getSyncedAt());
      }
    }, new EntityDeleteOrUpdateAdapter<ProfileFavoriteSummaryCacheEntity>() {
      @Override
      public String createQuery() {
        // The update is keyed by user_id only, so each user has a single summary row that each
        // upsert overwrites.
        return "UPDATE `profile_favorite_summary_cache` SET `user_id` = ?,`total` = ?,`plan` = ?,`watching` = ?,`watched` = ?,`synced_at` = ? WHERE `user_id` = ?";
      }

      // Binds the six values in insert order, then repeats user_id as the seventh placeholder.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final ProfileFavoriteSummaryCacheEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        statement.bindLong(2, entity.getTotal());
        statement.bindLong(3, entity.getPlan());
        statement.bindLong(4, entity.getWatching());
        statement.bindLong(5, entity.getWatched());
        statement.bindLong(6, entity.getSyncedAt());
        // Slot 7 feeds the WHERE clause. With a null user_id, the update changes no row.
        if (entity.getUserId() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getUserId());
        }
      }
    });
    this.__upsertAdapterOfLocalPlayProgressEntity = new EntityUpsertAdapter<LocalPlayProgressEntity>(new EntityInsertAdapter<LocalPlayProgressEntity>() {
      @Override
      public String createQuery() {
        // Twelve columns. Unlike the cache tables, anime_id is nullable here, while episode_id and
        // the play timestamp are primitives.
        return "INSERT INTO `local_play_progress` (`user_id`,`anime_id`,`episode_id`,`anime_title`,`anime_cover_url`,`episode_number`,`episode_title`,`position_ms`,`duration_ms`,`last_player_code`,`last_played_at_epoch_millis`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalPlayProgressEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        // A progress row can be saved without knowing its anime. Such rows have NULL anime_id and
        // never match the anime_id filters used by the reads and deletes below.
        if (entity.getAnimeId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getAnimeId());
        }
        // episode_id is always bound. With user_id it forms the update key for this table.
        statement.bindLong(3, entity.getEpisodeId());
        if (entity.getAnimeTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAnimeTitle());
        }
        if (entity.getAnimeCoverUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAnimeCoverUrl());
        }
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEpisodeNumber());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEpisodeTitle());
        }
        // position_ms is a primitive long here, unlike the int used by the continue-watching
        // cache.
        statement.bindLong(8, entity.getPositionMs());
        if (entity.getDurationMs() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getDurationMs());
        }
        if (entity.getLastPlayerCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLastPlayerCode());
        }
        // last_played_at_epoch_millis is numeric. Ordering and the <= cutoff in
        // getPlayProgressBetween compare numbers, not strings.
        statement.bindLong(11, entity.getLastPlayedAtEpochMillis());
        // sync_state is stored as free text. The reads and updates below compare it with the
        // literals 'pending' and 'synced', so other spellings are never selected.
        if (entity.getSyncState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getSyncState());
        }
      }
    }, new EntityDeleteOrUpdateAdapter<LocalPlayProgressEntity>() {
      @Override
      public String createQuery() {
        // The update is keyed by user_id and episode_id. Saving a new position for an episode
        // already stored overwrites its row, including sync_state.
        return "UPDATE `local_play_progress` SET `user_id` = ?,`anime_id` = ?,`episode_id` = ?,`anime_title` = ?,`anime_cover_url` = ?,`episode_number` = ?,`episode_title` = ?,`position_ms` = ?,`duration_ms` = ?,`last_player_code` = ?,`last_played_at_epoch_millis` = ?,`sync_state` = ? WHERE `user_id` = ? AND `episode_id` = ?";
      }

      // Slots 1 to 12 follow the insert order, and slots 13 and 14 carry the key.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final LocalPlayProgressEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        if (entity.getAnimeId() == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, entity.getAnimeId());
        }
        statement.bindLong(3, entity.getEpisodeId());
        if (entity.getAnimeTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAnimeTitle());
        }
        if (entity.getAnimeCoverUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAnimeCoverUrl());
        }
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEpisodeNumber());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEpisodeTitle());
        }
        statement.bindLong(8, entity.getPositionMs());
        if (entity.getDurationMs() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getDurationMs());
        }
        if (entity.getLastPlayerCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLastPlayerCode());
        }
        statement.bindLong(11, entity.getLastPlayedAtEpochMillis());
        if (entity.getSyncState() == null) {
          statement.bindNull(12);
        } else {
          statement.bindText(12, entity.getSyncState());
        }
        // Slot 13 is the user_id half of the WHERE clause.
        if (entity.getUserId() == null) {
          statement.bindNull(13);
        } else {
          statement.bindText(13, entity.getUserId());
        }
        // Slot 14 is the episode_id half of the WHERE clause, taken from the same entity.
        statement.bindLong(14, entity.getEpisodeId());
      }
    });
    this.__upsertAdapterOfPlayProgressCheckpointEntity = new EntityUpsertAdapter<PlayProgressCheckpointEntity>(new EntityInsertAdapter<PlayProgressCheckpointEntity>() {
      @Override
      public String createQuery() {
        // Thirteen columns for a checkpoint. Here episode_id comes second and anime_id third, the
        // reverse of local_play_progress, so the bind indexes follow this string, not the other
        // table's.
        return "INSERT INTO `local_play_progress_checkpoint` (`user_id`,`episode_id`,`anime_id`,`anime_title`,`anime_cover_url`,`episode_number`,`episode_title`,`position_ms`,`duration_ms`,`last_player_code`,`trigger`,`playback_generation`,`saved_at_epoch_millis`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PlayProgressCheckpointEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        // episode_id is primitive and always bound. Paired with user_id it keys the update.
        statement.bindLong(2, entity.getEpisodeId());
        // anime_id may be NULL in a checkpoint, the same as in local_play_progress.
        if (entity.getAnimeId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getAnimeId());
        }
        if (entity.getAnimeTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAnimeTitle());
        }
        if (entity.getAnimeCoverUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAnimeCoverUrl());
        }
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEpisodeNumber());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEpisodeTitle());
        }
        statement.bindLong(8, entity.getPositionMs());
        // duration_ms is bound straight from a primitive with no null branch, so every checkpoint
        // stores a numeric duration.
        statement.bindLong(9, entity.getDurationMs());
        if (entity.getLastPlayerCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLastPlayerCode());
        }
        // trigger is optional text and is stored as NULL when absent.
        if (entity.getTrigger() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getTrigger());
        }
        // playback_generation and saved_at_epoch_millis are primitives and are always bound, as
        // the last two insert slots.
        statement.bindLong(12, entity.getPlaybackGeneration());
        statement.bindLong(13, entity.getSavedAtEpochMillis());
      }
    }, new EntityDeleteOrUpdateAdapter<PlayProgressCheckpointEntity>() {
      @Override
      public String createQuery() {
        // The update is keyed by user_id and episode_id, so each episode holds one checkpoint per
        // user and every upsert replaces it.
        return "UPDATE `local_play_progress_checkpoint` SET `user_id` = ?,`episode_id` = ?,`anime_id` = ?,`anime_title` = ?,`anime_cover_url` = ?,`episode_number` = ?,`episode_title` = ?,`position_ms` = ?,`duration_ms` = ?,`last_player_code` = ?,`trigger` = ?,`playback_generation` = ?,`saved_at_epoch_millis` = ? WHERE `user_id` = ? AND `episode_id` = ?";
      }

      // Slots 1 to 13 are bound as in the insert, then slots 14 and 15 hold the key pair.
      @Override
      public void bind(@NonNull final SQLiteStatement statement,
          @NonNull final PlayProgressCheckpointEntity entity) {
        if (entity.getUserId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getUserId());
        }
        statement.bindLong(2, entity.getEpisodeId());
        if (entity.getAnimeId() == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, entity.getAnimeId());
        }
        if (entity.getAnimeTitle() == null) {
          statement.bindNull(4);
        } else {
          statement.bindText(4, entity.getAnimeTitle());
        }
        if (entity.getAnimeCoverUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getAnimeCoverUrl());
        }
        if (entity.getEpisodeNumber() == null) {
          statement.bindNull(6);
        } else {
          statement.bindText(6, entity.getEpisodeNumber());
        }
        if (entity.getEpisodeTitle() == null) {
          statement.bindNull(7);
        } else {
          statement.bindText(7, entity.getEpisodeTitle());
        }
        statement.bindLong(8, entity.getPositionMs());
        statement.bindLong(9, entity.getDurationMs());
        if (entity.getLastPlayerCode() == null) {
          statement.bindNull(10);
        } else {
          statement.bindText(10, entity.getLastPlayerCode());
        }
        if (entity.getTrigger() == null) {
          statement.bindNull(11);
        } else {
          statement.bindText(11, entity.getTrigger());
        }
        statement.bindLong(12, entity.getPlaybackGeneration());
        statement.bindLong(13, entity.getSavedAtEpochMillis());
        // Slot 14 is the user_id match for the WHERE clause.
        if (entity.getUserId() == null) {
          statement.bindNull(14);
        } else {
          statement.bindText(14, entity.getUserId());
        }
        // Slot 15 is the episode_id match. It is bound from the same entity, so the key columns
        // are rewritten to their current values.
        statement.bindLong(15, entity.getEpisodeId());
      }
    });
  }

  // This DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    // Collections.emptyList returns a shared immutable list, so callers cannot add to it.
    return Collections.emptyList();
  }

  /**
   * Runs the inherited ProfileCacheDao body in one transaction. Any write that body makes commits
   * together with the rest, or rolls back if the body throws.
   */
  @Override
  public Object replaceContinueWatching(final String userId,
      final List<ProfileContinueWatchingCacheEntity> items,
      final Continuation<? super Unit> $completion) {
    // __cont is the continuation Room hands to the transaction block. The inherited body must
    // suspend on it, not on $completion, to stay inside the transaction.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ProfileCacheDaoImpl.super.replaceContinueWatching(userId, items, __cont), $completion);
  }

  /**
   * Wraps the inherited favorites replacement, which receives the list and the summary, in one
   * transaction, so readers see either the old state or the new one.
   */
  @Override
  public Object replaceFavorites(final String userId,
      final List<ProfileFavoriteCacheEntity> items,
      final ProfileFavoriteSummaryCacheEntity summary,
      final Continuation<? super Unit> $completion) {
    // The inherited body is called through super with __cont, the same pattern as the
    // continue-watching replacement.
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ProfileCacheDaoImpl.super.replaceFavorites(userId, items, summary, __cont), $completion);
  }

  /**
   * Writes rather than reads: sets avatar_asset_hash on the user_profile_cache row whose user_id
   * matches and returns Unit. When no row matches, nothing changes and no error is raised.
   */
  @Override
  public Object findUserProfile(final String userId, final String avatarAssetHash,
      final Continuation<? super Unit> $completion) {
    // The flags mean not read-only and inside a transaction, so the update runs as its own small
    // transaction.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final String _sql = "UPDATE user_profile_cache SET avatar_asset_hash = ? WHERE user_id = ?";
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null hash binds NULL, which clears the stored hash for that user.
        if (avatarAssetHash == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, avatarAssetHash);
        }
        _argIndex = 2;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // A single step runs the UPDATE. The statement returns no rows, so the step result is
        // ignored.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        // Closing in finally releases the statement even when binding or stepping throws.
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Upserts every item in the list within one transaction. An empty list writes nothing, and a
   * failure part way rolls back the items written before it.
   */
  @Override
  public Object insertContinueWatching(
      @NonNull final List<ProfileContinueWatchingCacheEntity> items,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // Each item goes through the insert-then-update path keyed by user_id and anime_id. Two
      // items with the same key leave only the later one.
      __upsertAdapterOfProfileContinueWatchingCacheEntity.upsert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Upserts the single summary row for its user_id, replacing any earlier counts.
   */
  @Override
  public Object insertFavoriteSummary(
      @NonNull final ProfileFavoriteSummaryCacheEntity summary,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfProfileFavoriteSummaryCacheEntity.upsert(_connection, summary);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Upserts each favorite in one transaction, so a batch is stored whole or not at all.
   */
  @Override
  public Object insertFavorites(@NonNull final List<ProfileFavoriteCacheEntity> items,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfProfileFavoriteCacheEntity.upsert(_connection, items);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Saves one progress row. An existing row for the same user and episode is overwritten,
   * including its sync_state.
   */
  @Override
  public Object insertLocalPlayProgress(@NonNull final LocalPlayProgressEntity item,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfLocalPlayProgressEntity.upsert(_connection, item);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Saves one checkpoint, replacing any earlier checkpoint for the same user and episode.
   */
  @Override
  public Object insertPlayProgressCheckpoint(
      @NonNull final PlayProgressCheckpointEntity checkpoint,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfPlayProgressCheckpointEntity.upsert(_connection, checkpoint);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Upserts the cached profile. An existing row with this user_id has all thirteen columns
   * overwritten, including avatar_asset_hash.
   */
  @Override
  public Object insertUserProfile(@NonNull final UserProfileCacheEntity user,
      @NonNull final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __upsertAdapterOfUserProfileCacheEntity.upsert(_connection, user);
      return Unit.INSTANCE;
    }, $completion);
  }

  /**
   * Reads one page of cached continue-watching rows for a user, newest first, and returns an empty
   * list, not null, when nothing matches.
   */
  @Override
  public Object queryContinueWatching(final String userId, final int limit, final int offset,
      final Continuation<? super List<ProfileContinueWatchingCacheEntity>> $completion) {
    // The order is last_played_at DESC over text values. With limit 10 and offset 20, the result
    // is the 21st to 30th rows in that order.
    final String _sql = "SELECT * FROM profile_continue_watching_cache WHERE user_id = ? ORDER BY last_played_at DESC LIMIT ? OFFSET ?";
    // The flags mean read-only and no transaction, so this read does not take the write
    // transaction path.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        // SQLite treats a negative LIMIT as no limit, so limit -1 returns every remaining row
        // after the offset.
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, offset);
        // Column positions are resolved once, before stepping. If the table lacks any named
        // column, the call throws instead of returning partial rows.
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfAnimeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_title");
        final int _columnIndexOfAnimeCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_cover_url");
        final int _columnIndexOfThumbnailUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "thumbnail_url");
        final int _columnIndexOfTotalEpisodes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_episodes");
        final int _columnIndexOfIsFinished = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_finished");
        final int _columnIndexOfEpisodeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_id");
        final int _columnIndexOfEpisodeNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_number");
        final int _columnIndexOfEpisodeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_title");
        final int _columnIndexOfPositionMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position_ms");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _columnIndexOfLastPlayerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_player_code");
        final int _columnIndexOfLastPlayedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at");
        final int _columnIndexOfSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced_at");
        final List<ProfileContinueWatchingCacheEntity> _result = new ArrayList<ProfileContinueWatchingCacheEntity>();
        // Each step advances one row, and an empty result leaves the loop at once with an empty
        // list.
        while (_stmt.step()) {
          final ProfileContinueWatchingCacheEntity _item;
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final long _tmpAnimeId;
          _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          final String _tmpAnimeTitle;
          if (_stmt.isNull(_columnIndexOfAnimeTitle)) {
            _tmpAnimeTitle = null;
          } else {
            _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle);
          }
          final String _tmpAnimeCoverUrl;
          if (_stmt.isNull(_columnIndexOfAnimeCoverUrl)) {
            _tmpAnimeCoverUrl = null;
          } else {
            _tmpAnimeCoverUrl = _stmt.getText(_columnIndexOfAnimeCoverUrl);
          }
          final String _tmpThumbnailUrl;
          if (_stmt.isNull(_columnIndexOfThumbnailUrl)) {
            _tmpThumbnailUrl = null;
          } else {
            _tmpThumbnailUrl = _stmt.getText(_columnIndexOfThumbnailUrl);
          }
          final Integer _tmpTotalEpisodes;
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null;
          } else {
            // Counts are stored as 64-bit integers and narrowed to int here, so only values in int
            // range come back unchanged.
            _tmpTotalEpisodes = (int) (_stmt.getLong(_columnIndexOfTotalEpisodes));
          }
          final boolean _tmpIsFinished;
          final int _tmp;
          // Any non-zero stored value decodes to true and 0 decodes to false.
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsFinished));
          _tmpIsFinished = _tmp != 0;
          final long _tmpEpisodeId;
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId);
          final String _tmpEpisodeNumber;
          if (_stmt.isNull(_columnIndexOfEpisodeNumber)) {
            _tmpEpisodeNumber = null;
          } else {
            _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber);
          }
          final String _tmpEpisodeTitle;
          if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
            _tmpEpisodeTitle = null;
          } else {
            _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle);
          }
          final int _tmpPositionMs;
          // position_ms is narrowed to int here, while the local progress tables read it as long.
          // Stored values beyond about 2.1 billion ms would not survive this cast.
          _tmpPositionMs = (int) (_stmt.getLong(_columnIndexOfPositionMs));
          final Integer _tmpDurationMs;
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            // duration_ms stays null when the column is NULL. Otherwise it is narrowed to int in
            // the same way as the position.
            _tmpDurationMs = (int) (_stmt.getLong(_columnIndexOfDurationMs));
          }
          final String _tmpLastPlayerCode;
          if (_stmt.isNull(_columnIndexOfLastPlayerCode)) {
            _tmpLastPlayerCode = null;
          } else {
            _tmpLastPlayerCode = _stmt.getText(_columnIndexOfLastPlayerCode);
          }
          final String _tmpLastPlayedAt;
          if (_stmt.isNull(_columnIndexOfLastPlayedAt)) {
            _tmpLastPlayedAt = null;
          } else {
            _tmpLastPlayedAt = _stmt.getText(_columnIndexOfLastPlayedAt);
          }
          final long _tmpSyncedAt;
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt);
          // Arguments follow the entity constructor's parameter order, which matches the insert
          // column order above.
          _item = new ProfileContinueWatchingCacheEntity(_tmpUserId,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimeCoverUrl,_tmpThumbnailUrl,_tmpTotalEpisodes,_tmpIsFinished,_tmpEpisodeId,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpPositionMs,_tmpDurationMs,_tmpLastPlayerCode,_tmpLastPlayedAt,_tmpSyncedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes every continue-watching cache row for the user. Deleting zero rows is not an error.
   */
  @Override
  public Object deleteContinueWatching(final String userId,
      final Continuation<? super Unit> $completion) {
    // The only filter is user_id, so other users' rows are untouched.
    final String _sql = "DELETE FROM profile_continue_watching_cache WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        // One step runs the delete. The number of rows removed is not reported back to the caller.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * The SQL targets profile_favorite_summary_cache and removes that user's summary row.
   * local_play_progress is left as it was.
   */
  @Override
  public Object deleteLocalPlayProgress(final String userId,
      final Continuation<? super Unit> $completion) {
    // Filters by user_id only. Because the summary update is keyed by user_id, at most one such
    // row is expected.
    final String _sql = "DELETE FROM profile_favorite_summary_cache WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * The SQL deletes the user's row from user_profile_cache. The favorite summary table is not
   * touched here.
   */
  @Override
  public Object deleteFavoriteSummary(final String userId,
      final Continuation<? super Unit> $completion) {
    // After this delete, getUserProfile for the same id returns null until insertUserProfile
    // writes the row again.
    final String _sql = "DELETE FROM user_profile_cache WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes all cached favorites for the user. The summary row is a separate table and is kept.
   */
  @Override
  public Object deleteFavorites(final String userId,
      final Continuation<? super Unit> $completion) {
    // The delete is keyed only by user_id, so every anime in the user's favorites goes at once.
    final String _sql = "DELETE FROM profile_favorite_cache WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Removes every local_play_progress row for the user, whatever its sync_state, so pending rows
   * are dropped too.
   */
  @Override
  public Object deleteLocalWatchHistory(final String userId,
      final Continuation<? super Unit> $completion) {
    // Checkpoints live in a different table and are not affected by this delete.
    final String _sql = "DELETE FROM local_play_progress WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * The SQL deletes every checkpoint for the user from local_play_progress_checkpoint.
   * user_profile_cache is unchanged.
   */
  @Override
  public Object deleteUserProfile(final String userId, final Continuation<? super Unit> $completion) {
    // There is no episode filter, so all of the user's checkpoints are removed in one statement.
    final String _sql = "DELETE FROM local_play_progress_checkpoint WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * The SQL deletes the user's rows from user_badge_cache, a table none of this class's adapters
   * write to.
   */
  @Override
  public Object deletePlayProgressCheckpoints(final String userId,
      final Continuation<? super Unit> $completion) {
    // Keyed by user_id only. A user with no rows in that table makes this a no-op.
    final String _sql = "DELETE FROM user_badge_cache WHERE user_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns the user's summary row, or null when none exists or userId is null.
   */
  @Override
  public Object findFavoriteSummary(final String userId,
      final Continuation<? super ProfileFavoriteSummaryCacheEntity> $completion) {
    // LIMIT 1 stops after the first match, so only one step is needed.
    final String _sql = "SELECT * FROM profile_favorite_summary_cache WHERE user_id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfTotal = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total");
        final int _columnIndexOfPlan = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "plan");
        final int _columnIndexOfWatching = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "watching");
        final int _columnIndexOfWatched = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "watched");
        final int _columnIndexOfSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced_at");
        final ProfileFavoriteSummaryCacheEntity _result;
        // A false first step means no row matched, and the result becomes null instead of an
        // entity with zero counts.
        if (_stmt.step()) {
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final int _tmpTotal;
          // The four counts are narrowed from 64-bit storage to int, in the same way as the other
          // integer columns.
          _tmpTotal = (int) (_stmt.getLong(_columnIndexOfTotal));
          final int _tmpPlan;
          _tmpPlan = (int) (_stmt.getLong(_columnIndexOfPlan));
          final int _tmpWatching;
          _tmpWatching = (int) (_stmt.getLong(_columnIndexOfWatching));
          final int _tmpWatched;
          _tmpWatched = (int) (_stmt.getLong(_columnIndexOfWatched));
          final long _tmpSyncedAt;
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt);
          _result = new ProfileFavoriteSummaryCacheEntity(_tmpUserId,_tmpTotal,_tmpPlan,_tmpWatching,_tmpWatched,_tmpSyncedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns the cached profile for a user id, or null when none is stored.
   */
  @Override
  public Object getUserProfile(final String userId, final Continuation<? super UserProfileCacheEntity> $completion) {
    // LIMIT 1 plus a single step reads at most one row.
    final String _sql = "SELECT * FROM user_profile_cache WHERE user_id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfEmail = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email");
        final int _columnIndexOfUsername = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "username");
        final int _columnIndexOfDisplayName = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "display_name");
        final int _columnIndexOfAvatarUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatar_url");
        final int _columnIndexOfAvatarAssetHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "avatar_asset_hash");
        final int _columnIndexOfNeedsEmailSetup = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "needs_email_setup");
        final int _columnIndexOfEmailVerifiedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "email_verified_at");
        final int _columnIndexOfVipExpiresAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vip_expires_at");
        final int _columnIndexOfVipIsPermanent = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "vip_is_permanent");
        final int _columnIndexOfUsernameChangedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "username_changed_at");
        final int _columnIndexOfNeedsUsernameChange = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "needs_username_change");
        final int _columnIndexOfSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced_at");
        final UserProfileCacheEntity _result;
        // Without a matching row the method returns null, so callers must handle a missing cached
        // profile.
        if (_stmt.step()) {
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final String _tmpEmail;
          if (_stmt.isNull(_columnIndexOfEmail)) {
            _tmpEmail = null;
          } else {
            _tmpEmail = _stmt.getText(_columnIndexOfEmail);
          }
          final String _tmpUsername;
          if (_stmt.isNull(_columnIndexOfUsername)) {
            _tmpUsername = null;
          } else {
            _tmpUsername = _stmt.getText(_columnIndexOfUsername);
          }
          final String _tmpDisplayName;
          if (_stmt.isNull(_columnIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName);
          }
          final String _tmpAvatarUrl;
          if (_stmt.isNull(_columnIndexOfAvatarUrl)) {
            _tmpAvatarUrl = null;
          } else {
            _tmpAvatarUrl = _stmt.getText(_columnIndexOfAvatarUrl);
          }
          final String _tmpAvatarAssetHash;
          if (_stmt.isNull(_columnIndexOfAvatarAssetHash)) {
            _tmpAvatarAssetHash = null;
          } else {
            _tmpAvatarAssetHash = _stmt.getText(_columnIndexOfAvatarAssetHash);
          }
          final boolean _tmpNeedsEmailSetup;
          final int _tmp;
          // needs_email_setup decodes as true for any non-zero stored value.
          _tmp = (int) (_stmt.getLong(_columnIndexOfNeedsEmailSetup));
          _tmpNeedsEmailSetup = _tmp != 0;
          final Long _tmpEmailVerifiedAt;
          if (_stmt.isNull(_columnIndexOfEmailVerifiedAt)) {
            _tmpEmailVerifiedAt = null;
          } else {
            // Timestamps are kept as boxed Long, so a NULL column stays null rather than reading
            // as 0.
            _tmpEmailVerifiedAt = _stmt.getLong(_columnIndexOfEmailVerifiedAt);
          }
          final Long _tmpVipExpiresAt;
          if (_stmt.isNull(_columnIndexOfVipExpiresAt)) {
            _tmpVipExpiresAt = null;
          } else {
            _tmpVipExpiresAt = _stmt.getLong(_columnIndexOfVipExpiresAt);
          }
          final boolean _tmpVipIsPermanent;
          final int _tmp_1;
          _tmp_1 = (int) (_stmt.getLong(_columnIndexOfVipIsPermanent));
          // vip_is_permanent is decoded the same way; 0 means false.
          _tmpVipIsPermanent = _tmp_1 != 0;
          final Long _tmpUsernameChangedAt;
          if (_stmt.isNull(_columnIndexOfUsernameChangedAt)) {
            _tmpUsernameChangedAt = null;
          } else {
            _tmpUsernameChangedAt = _stmt.getLong(_columnIndexOfUsernameChangedAt);
          }
          final boolean _tmpNeedsUsernameChange;
          final int _tmp_2;
          _tmp_2 = (int) (_stmt.getLong(_columnIndexOfNeedsUsernameChange));
          // needs_username_change is the third flag, also read as non-zero means true.
          _tmpNeedsUsernameChange = _tmp_2 != 0;
          final long _tmpSyncedAt;
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt);
          _result = new UserProfileCacheEntity(_tmpUserId,_tmpEmail,_tmpUsername,_tmpDisplayName,_tmpAvatarUrl,_tmpAvatarAssetHash,_tmpNeedsEmailSetup,_tmpEmailVerifiedAt,_tmpVipExpiresAt,_tmpVipIsPermanent,_tmpUsernameChangedAt,_tmpNeedsUsernameChange,_tmpSyncedAt);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes the single checkpoint stored for this user and episode and returns Unit.
   */
  @Override
  public Object countPlayProgressBefore(final String userId, final long episodeId,
      final Continuation<? super Unit> $completion) {
    // Both user_id and episode_id must match. Other episodes' checkpoints for the same user stay.
    final String _sql = "DELETE FROM local_play_progress_checkpoint WHERE user_id = ? AND episode_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, episodeId);
        // One step runs the delete. Whether a row was removed is not reported back.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes the continue-watching cache row for one user and anime, and returns how many rows the
   * delete changed.
   */
  @Override
  public Object countLocalWatchHistory(final String userId, final long animeId,
      final Continuation<? super Integer> $completion) {
    // The filter is the same user_id and anime_id pair the upsert uses as its key, so the result
    // is normally 0 or 1.
    final String _sql = "DELETE FROM profile_continue_watching_cache WHERE user_id = ? AND anime_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, animeId);
        _stmt.step();
        // Read right after the step, on the same connection, so it counts this delete. It gives 1
        // if a row for anime 42 existed and 0 if not.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns every local progress row for one anime, most recently played first, or an empty list
   * when none match.
   */
  @Override
  public Object getLocalPlayProgressByAnime(final String userId, final long animeId,
      final Continuation<? super List<LocalPlayProgressEntity>> $completion) {
    // No LIMIT, so all episodes of that anime come back. Rows whose anime_id is NULL never match.
    final String _sql = "SELECT * FROM local_play_progress WHERE user_id = ? AND anime_id = ? ORDER BY last_played_at_epoch_millis DESC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, animeId);
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfEpisodeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_id");
        final int _columnIndexOfAnimeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_title");
        final int _columnIndexOfAnimeCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_cover_url");
        final int _columnIndexOfEpisodeNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_number");
        final int _columnIndexOfEpisodeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_title");
        final int _columnIndexOfPositionMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position_ms");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _columnIndexOfLastPlayerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_player_code");
        final int _columnIndexOfLastPlayedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at_epoch_millis");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sync_state");
        final List<LocalPlayProgressEntity> _result = new ArrayList<LocalPlayProgressEntity>();
        // Loops over all matching rows and builds one entity per row, in the query's order.
        while (_stmt.step()) {
          final LocalPlayProgressEntity _item;
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final Long _tmpAnimeId;
          if (_stmt.isNull(_columnIndexOfAnimeId)) {
            _tmpAnimeId = null;
          } else {
            // anime_id is nullable in this table and is read as a boxed Long.
            _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          }
          final long _tmpEpisodeId;
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId);
          final String _tmpAnimeTitle;
          if (_stmt.isNull(_columnIndexOfAnimeTitle)) {
            _tmpAnimeTitle = null;
          } else {
            _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle);
          }
          final String _tmpAnimeCoverUrl;
          if (_stmt.isNull(_columnIndexOfAnimeCoverUrl)) {
            _tmpAnimeCoverUrl = null;
          } else {
            _tmpAnimeCoverUrl = _stmt.getText(_columnIndexOfAnimeCoverUrl);
          }
          final String _tmpEpisodeNumber;
          if (_stmt.isNull(_columnIndexOfEpisodeNumber)) {
            _tmpEpisodeNumber = null;
          } else {
            _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber);
          }
          final String _tmpEpisodeTitle;
          if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
            _tmpEpisodeTitle = null;
          } else {
            _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle);
          }
          final long _tmpPositionMs;
          // position_ms is read as a full long here; it is not narrowed.
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs);
          final Long _tmpDurationMs;
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
          }
          final String _tmpLastPlayerCode;
          if (_stmt.isNull(_columnIndexOfLastPlayerCode)) {
            _tmpLastPlayerCode = null;
          } else {
            _tmpLastPlayerCode = _stmt.getText(_columnIndexOfLastPlayerCode);
          }
          final long _tmpLastPlayedAtEpochMillis;
          _tmpLastPlayedAtEpochMillis = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMillis);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          // The argument order matches the local_play_progress insert column order.
          _item = new LocalPlayProgressEntity(_tmpUserId,_tmpAnimeId,_tmpEpisodeId,_tmpAnimeTitle,_tmpAnimeCoverUrl,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpPositionMs,_tmpDurationMs,_tmpLastPlayerCode,_tmpLastPlayedAtEpochMillis,_tmpSyncState);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Deletes every local progress row for one anime and returns the changed-row count. Three stored
   * episodes of that anime give 3.
   */
  @Override
  public Object deleteLocalWatchHistoryBefore(final String userId, final long animeId,
      final Continuation<? super Integer> $completion) {
    // The SQL has no time condition, so rows of every age for that anime are removed.
    final String _sql = "DELETE FROM local_play_progress WHERE user_id = ? AND anime_id = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, animeId);
        _stmt.step();
        // The count comes from the connection right after the delete, inside the same transaction.
        return SQLiteConnectionUtil.getTotalChangedRows(_connection);
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Marks progress for one episode as synced, but only if it was played at or before maxPlayedAt.
   * With a cutoff of 4000, a row at 3500 becomes 'synced' and a row rewritten at 5000 keeps its
   * state.
   */
  @Override
  public Object getPlayProgressBetween(final String userId, final long episodeId, final long maxPlayedAt,
      final Continuation<? super Unit> $completion) {
    // The <= comparison makes the cutoff inclusive, and sync_state is set to the literal 'synced'
    // whatever its previous value.
    final String _sql = "UPDATE local_play_progress SET sync_state = 'synced' WHERE user_id = ? AND episode_id = ? AND last_played_at_epoch_millis <= ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, episodeId);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, maxPlayedAt);
        // One step runs the update. If no row passes the three conditions, nothing changes and
        // nothing is reported.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns the user's newest local progress rows, up to limit, across all anime and any
   * sync_state.
   */
  @Override
  public Object getContinueWatchingPage(final String userId, final int limit,
      final Continuation<? super List<LocalPlayProgressEntity>> $completion) {
    // There is no OFFSET, so this always starts from the newest row. limit 5 gives the five most
    // recently played episodes.
    final String _sql = "SELECT * FROM local_play_progress WHERE user_id = ? ORDER BY last_played_at_epoch_millis DESC LIMIT ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        // A negative limit is read by SQLite as no limit and returns every row.
        _stmt.bindLong(_argIndex, limit);
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfEpisodeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_id");
        final int _columnIndexOfAnimeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_title");
        final int _columnIndexOfAnimeCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_cover_url");
        final int _columnIndexOfEpisodeNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_number");
        final int _columnIndexOfEpisodeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_title");
        final int _columnIndexOfPositionMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position_ms");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _columnIndexOfLastPlayerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_player_code");
        final int _columnIndexOfLastPlayedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at_epoch_millis");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sync_state");
        final List<LocalPlayProgressEntity> _result = new ArrayList<LocalPlayProgressEntity>();
        // The loop body maps each row to an entity, in the query's order.
        while (_stmt.step()) {
          final LocalPlayProgressEntity _item;
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final Long _tmpAnimeId;
          if (_stmt.isNull(_columnIndexOfAnimeId)) {
            _tmpAnimeId = null;
          } else {
            _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          }
          final long _tmpEpisodeId;
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId);
          final String _tmpAnimeTitle;
          if (_stmt.isNull(_columnIndexOfAnimeTitle)) {
            _tmpAnimeTitle = null;
          } else {
            _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle);
          }
          final String _tmpAnimeCoverUrl;
          if (_stmt.isNull(_columnIndexOfAnimeCoverUrl)) {
            _tmpAnimeCoverUrl = null;
          } else {
            _tmpAnimeCoverUrl = _stmt.getText(_columnIndexOfAnimeCoverUrl);
          }
          final String _tmpEpisodeNumber;
          if (_stmt.isNull(_columnIndexOfEpisodeNumber)) {
            _tmpEpisodeNumber = null;
          } else {
            _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber);
          }
          final String _tmpEpisodeTitle;
          if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
            _tmpEpisodeTitle = null;
          } else {
            _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle);
          }
          final long _tmpPositionMs;
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs);
          final Long _tmpDurationMs;
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
          }
          final String _tmpLastPlayerCode;
          if (_stmt.isNull(_columnIndexOfLastPlayerCode)) {
            _tmpLastPlayerCode = null;
          } else {
            _tmpLastPlayerCode = _stmt.getText(_columnIndexOfLastPlayerCode);
          }
          final long _tmpLastPlayedAtEpochMillis;
          _tmpLastPlayedAtEpochMillis = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMillis);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          _item = new LocalPlayProgressEntity(_tmpUserId,_tmpAnimeId,_tmpEpisodeId,_tmpAnimeTitle,_tmpAnimeCoverUrl,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpPositionMs,_tmpDurationMs,_tmpLastPlayerCode,_tmpLastPlayedAtEpochMillis,_tmpSyncState);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns the single progress row for a user and episode, or null when none is stored.
   */
  @Override
  public Object getLocalPlayProgressSince(final String userId, final long episodeId,
      final Continuation<? super LocalPlayProgressEntity> $completion) {
    // The SQL has no time filter, only the user_id and episode_id match, with LIMIT 1.
    final String _sql = "SELECT * FROM local_play_progress WHERE user_id = ? AND episode_id = ? LIMIT 1";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, episodeId);
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfEpisodeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_id");
        final int _columnIndexOfAnimeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_title");
        final int _columnIndexOfAnimeCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_cover_url");
        final int _columnIndexOfEpisodeNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_number");
        final int _columnIndexOfEpisodeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_title");
        final int _columnIndexOfPositionMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position_ms");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _columnIndexOfLastPlayerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_player_code");
        final int _columnIndexOfLastPlayedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at_epoch_millis");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sync_state");
        final LocalPlayProgressEntity _result;
        // A false step yields null, so callers get no placeholder entity for an unplayed episode.
        if (_stmt.step()) {
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final Long _tmpAnimeId;
          if (_stmt.isNull(_columnIndexOfAnimeId)) {
            _tmpAnimeId = null;
          } else {
            _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          }
          final long _tmpEpisodeId;
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId);
          final String _tmpAnimeTitle;
          if (_stmt.isNull(_columnIndexOfAnimeTitle)) {
            _tmpAnimeTitle = null;
          } else {
            _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle);
          }
          final String _tmpAnimeCoverUrl;
          if (_stmt.isNull(_columnIndexOfAnimeCoverUrl)) {
            _tmpAnimeCoverUrl = null;
          } else {
            _tmpAnimeCoverUrl = _stmt.getText(_columnIndexOfAnimeCoverUrl);
          }
          final String _tmpEpisodeNumber;
          if (_stmt.isNull(_columnIndexOfEpisodeNumber)) {
            _tmpEpisodeNumber = null;
          } else {
            _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber);
          }
          final String _tmpEpisodeTitle;
          if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
            _tmpEpisodeTitle = null;
          } else {
            _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle);
          }
          final long _tmpPositionMs;
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs);
          final Long _tmpDurationMs;
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
          }
          final String _tmpLastPlayerCode;
          if (_stmt.isNull(_columnIndexOfLastPlayerCode)) {
            _tmpLastPlayerCode = null;
          } else {
            _tmpLastPlayerCode = _stmt.getText(_columnIndexOfLastPlayerCode);
          }
          final long _tmpLastPlayedAtEpochMillis;
          _tmpLastPlayedAtEpochMillis = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMillis);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          // The same field mapping and constructor order as the list queries, applied to the one
          // row.
          _result = new LocalPlayProgressEntity(_tmpUserId,_tmpAnimeId,_tmpEpisodeId,_tmpAnimeTitle,_tmpAnimeCoverUrl,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpPositionMs,_tmpDurationMs,_tmpLastPlayerCode,_tmpLastPlayedAtEpochMillis,_tmpSyncState);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Emits the user's latest last_played_at_epoch_millis as a Flow. Collection runs the query, and
   * Room runs it again whenever local_play_progress is invalidated.
   */
  @Override
  public Flow<Long> observeFavorites(final String userId) {
    // COALESCE turns the empty-set MAX into 0. Rows at 1000 and 2500 give 2500, and no rows give
    // 0.
    final String _sql = "SELECT COALESCE(MAX(last_played_at_epoch_millis), 0) FROM local_play_progress WHERE user_id = ?";
    // The table list tells Room which invalidations re-run the block. Writes to other tables do
    // not trigger a new emission.
    return FlowUtil.createFlow(__db, false, new String[] {"local_play_progress"}, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final Long _result;
        // An aggregate always returns one row, and COALESCE keeps it non-NULL, so this branch
        // yields a number rather than null.
        if (_stmt.step() && !_stmt.isNull(0)) {
          _result = _stmt.getLong(0);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  /**
   * Returns the user's rows whose sync_state is 'pending', oldest play first, or an empty list.
   */
  @Override
  public Object getFavoriteSummary(final String userId,
      final Continuation<? super List<LocalPlayProgressEntity>> $completion) {
    // ASC order hands back the earliest pending progress first. Only the exact text 'pending' is
    // selected.
    final String _sql = "SELECT * FROM local_play_progress WHERE user_id = ? AND sync_state = 'pending' ORDER BY last_played_at_epoch_millis ASC";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfEpisodeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_id");
        final int _columnIndexOfAnimeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_title");
        final int _columnIndexOfAnimeCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_cover_url");
        final int _columnIndexOfEpisodeNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_number");
        final int _columnIndexOfEpisodeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_title");
        final int _columnIndexOfPositionMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position_ms");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _columnIndexOfLastPlayerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_player_code");
        final int _columnIndexOfLastPlayedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_played_at_epoch_millis");
        final int _columnIndexOfSyncState = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "sync_state");
        final List<LocalPlayProgressEntity> _result = new ArrayList<LocalPlayProgressEntity>();
        // Every pending row is returned, since the query has no limit.
        while (_stmt.step()) {
          final LocalPlayProgressEntity _item;
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final Long _tmpAnimeId;
          if (_stmt.isNull(_columnIndexOfAnimeId)) {
            _tmpAnimeId = null;
          } else {
            _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          }
          final long _tmpEpisodeId;
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId);
          final String _tmpAnimeTitle;
          if (_stmt.isNull(_columnIndexOfAnimeTitle)) {
            _tmpAnimeTitle = null;
          } else {
            _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle);
          }
          final String _tmpAnimeCoverUrl;
          if (_stmt.isNull(_columnIndexOfAnimeCoverUrl)) {
            _tmpAnimeCoverUrl = null;
          } else {
            _tmpAnimeCoverUrl = _stmt.getText(_columnIndexOfAnimeCoverUrl);
          }
          final String _tmpEpisodeNumber;
          if (_stmt.isNull(_columnIndexOfEpisodeNumber)) {
            _tmpEpisodeNumber = null;
          } else {
            _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber);
          }
          final String _tmpEpisodeTitle;
          if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
            _tmpEpisodeTitle = null;
          } else {
            _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle);
          }
          final long _tmpPositionMs;
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs);
          final Long _tmpDurationMs;
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null;
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
          }
          final String _tmpLastPlayerCode;
          if (_stmt.isNull(_columnIndexOfLastPlayerCode)) {
            _tmpLastPlayerCode = null;
          } else {
            _tmpLastPlayerCode = _stmt.getText(_columnIndexOfLastPlayerCode);
          }
          final long _tmpLastPlayedAtEpochMillis;
          _tmpLastPlayedAtEpochMillis = _stmt.getLong(_columnIndexOfLastPlayedAtEpochMillis);
          final String _tmpSyncState;
          if (_stmt.isNull(_columnIndexOfSyncState)) {
            _tmpSyncState = null;
          } else {
            _tmpSyncState = _stmt.getText(_columnIndexOfSyncState);
          }
          _item = new LocalPlayProgressEntity(_tmpUserId,_tmpAnimeId,_tmpEpisodeId,_tmpAnimeTitle,_tmpAnimeCoverUrl,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpPositionMs,_tmpDurationMs,_tmpLastPlayerCode,_tmpLastPlayedAtEpochMillis,_tmpSyncState);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Returns all checkpoints for a user. The SQL has no ORDER BY, so SQLite may return them in any
   * order.
   */
  @Override
  public Object getPlayProgressCheckpoint(final String userId,
      final Continuation<? super List<PlayProgressCheckpointEntity>> $completion) {
    // A checkpoint is kept per episode, so the list holds at most one entry per episode for the
    // user.
    final String _sql = "SELECT * FROM local_play_progress_checkpoint WHERE user_id = ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfEpisodeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfAnimeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_title");
        final int _columnIndexOfAnimeCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_cover_url");
        final int _columnIndexOfEpisodeNumber = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_number");
        final int _columnIndexOfEpisodeTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "episode_title");
        final int _columnIndexOfPositionMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "position_ms");
        final int _columnIndexOfDurationMs = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "duration_ms");
        final int _columnIndexOfLastPlayerCode = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "last_player_code");
        final int _columnIndexOfTrigger = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "trigger");
        final int _columnIndexOfPlaybackGeneration = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "playback_generation");
        final int _columnIndexOfSavedAtEpochMillis = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "saved_at_epoch_millis");
        final List<PlayProgressCheckpointEntity> _result = new ArrayList<PlayProgressCheckpointEntity>();
        while (_stmt.step()) {
          final PlayProgressCheckpointEntity _item;
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final long _tmpEpisodeId;
          _tmpEpisodeId = _stmt.getLong(_columnIndexOfEpisodeId);
          final Long _tmpAnimeId;
          if (_stmt.isNull(_columnIndexOfAnimeId)) {
            _tmpAnimeId = null;
          } else {
            _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          }
          final String _tmpAnimeTitle;
          if (_stmt.isNull(_columnIndexOfAnimeTitle)) {
            _tmpAnimeTitle = null;
          } else {
            _tmpAnimeTitle = _stmt.getText(_columnIndexOfAnimeTitle);
          }
          final String _tmpAnimeCoverUrl;
          if (_stmt.isNull(_columnIndexOfAnimeCoverUrl)) {
            _tmpAnimeCoverUrl = null;
          } else {
            _tmpAnimeCoverUrl = _stmt.getText(_columnIndexOfAnimeCoverUrl);
          }
          final String _tmpEpisodeNumber;
          if (_stmt.isNull(_columnIndexOfEpisodeNumber)) {
            _tmpEpisodeNumber = null;
          } else {
            _tmpEpisodeNumber = _stmt.getText(_columnIndexOfEpisodeNumber);
          }
          final String _tmpEpisodeTitle;
          if (_stmt.isNull(_columnIndexOfEpisodeTitle)) {
            _tmpEpisodeTitle = null;
          } else {
            _tmpEpisodeTitle = _stmt.getText(_columnIndexOfEpisodeTitle);
          }
          final long _tmpPositionMs;
          _tmpPositionMs = _stmt.getLong(_columnIndexOfPositionMs);
          final long _tmpDurationMs;
          // duration_ms is read as a primitive with no null check. SQLite returns 0 from getLong
          // for a NULL value.
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs);
          final String _tmpLastPlayerCode;
          if (_stmt.isNull(_columnIndexOfLastPlayerCode)) {
            _tmpLastPlayerCode = null;
          } else {
            _tmpLastPlayerCode = _stmt.getText(_columnIndexOfLastPlayerCode);
          }
          final String _tmpTrigger;
          if (_stmt.isNull(_columnIndexOfTrigger)) {
            _tmpTrigger = null;
          } else {
            _tmpTrigger = _stmt.getText(_columnIndexOfTrigger);
          }
          final long _tmpPlaybackGeneration;
          // playback_generation and saved_at_epoch_millis are read as primitives, matching how
          // they were bound.
          _tmpPlaybackGeneration = _stmt.getLong(_columnIndexOfPlaybackGeneration);
          final long _tmpSavedAtEpochMillis;
          _tmpSavedAtEpochMillis = _stmt.getLong(_columnIndexOfSavedAtEpochMillis);
          // Constructor order follows the checkpoint insert order, with episode_id before
          // anime_id.
          _item = new PlayProgressCheckpointEntity(_tmpUserId,_tmpEpisodeId,_tmpAnimeId,_tmpAnimeTitle,_tmpAnimeCoverUrl,_tmpEpisodeNumber,_tmpEpisodeTitle,_tmpPositionMs,_tmpDurationMs,_tmpLastPlayerCode,_tmpTrigger,_tmpPlaybackGeneration,_tmpSavedAtEpochMillis);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Reads one page of cached favorites for a user, ordered by favorited_at as text, newest string
   * first.
   */
  @Override
  public Object queryFavorites(final String userId, final int limit, final int offset,
      final Continuation<? super List<ProfileFavoriteCacheEntity>> $completion) {
    // With limit 20 and offset 0, this returns the first 20 rows in that order, and offset 20
    // returns the next 20.
    final String _sql = "SELECT * FROM profile_favorite_cache WHERE user_id = ? ORDER BY favorited_at DESC LIMIT ? OFFSET ?";
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userId == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, userId);
        }
        _argIndex = 2;
        // A negative limit returns all remaining rows after the offset.
        _stmt.bindLong(_argIndex, limit);
        _argIndex = 3;
        _stmt.bindLong(_argIndex, offset);
        final int _columnIndexOfUserId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "user_id");
        final int _columnIndexOfAnimeId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "anime_id");
        final int _columnIndexOfStatus = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "status");
        final int _columnIndexOfFavoritedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "favorited_at");
        final int _columnIndexOfTitle = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "title");
        final int _columnIndexOfCoverUrl = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "cover_url");
        final int _columnIndexOfReleaseYear = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "release_year");
        final int _columnIndexOfBangumiScore = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "bangumi_score");
        final int _columnIndexOfIsFinished = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "is_finished");
        final int _columnIndexOfTotalEpisodes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "total_episodes");
        final int _columnIndexOfCurrentEpisodes = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "current_episodes");
        final int _columnIndexOfFormat = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "format");
        final int _columnIndexOfSyncedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "synced_at");
        final List<ProfileFavoriteCacheEntity> _result = new ArrayList<ProfileFavoriteCacheEntity>();
        while (_stmt.step()) {
          final ProfileFavoriteCacheEntity _item;
          final String _tmpUserId;
          if (_stmt.isNull(_columnIndexOfUserId)) {
            _tmpUserId = null;
          } else {
            _tmpUserId = _stmt.getText(_columnIndexOfUserId);
          }
          final long _tmpAnimeId;
          _tmpAnimeId = _stmt.getLong(_columnIndexOfAnimeId);
          final String _tmpStatus;
          if (_stmt.isNull(_columnIndexOfStatus)) {
            _tmpStatus = null;
          } else {
            _tmpStatus = _stmt.getText(_columnIndexOfStatus);
          }
          final String _tmpFavoritedAt;
          if (_stmt.isNull(_columnIndexOfFavoritedAt)) {
            _tmpFavoritedAt = null;
          } else {
            _tmpFavoritedAt = _stmt.getText(_columnIndexOfFavoritedAt);
          }
          final String _tmpTitle;
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null;
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle);
          }
          final String _tmpCoverUrl;
          if (_stmt.isNull(_columnIndexOfCoverUrl)) {
            _tmpCoverUrl = null;
          } else {
            _tmpCoverUrl = _stmt.getText(_columnIndexOfCoverUrl);
          }
          final Integer _tmpReleaseYear;
          if (_stmt.isNull(_columnIndexOfReleaseYear)) {
            _tmpReleaseYear = null;
          } else {
            _tmpReleaseYear = (int) (_stmt.getLong(_columnIndexOfReleaseYear));
          }
          final Double _tmpBangumiScore;
          if (_stmt.isNull(_columnIndexOfBangumiScore)) {
            _tmpBangumiScore = null;
          } else {
            // bangumi_score stays null when no score was stored, and is read as a double
            // otherwise.
            _tmpBangumiScore = _stmt.getDouble(_columnIndexOfBangumiScore);
          }
          final boolean _tmpIsFinished;
          final int _tmp;
          _tmp = (int) (_stmt.getLong(_columnIndexOfIsFinished));
          _tmpIsFinished = _tmp != 0;
          final Integer _tmpTotalEpisodes;
          if (_stmt.isNull(_columnIndexOfTotalEpisodes)) {
            _tmpTotalEpisodes = null;
          } else {
            _tmpTotalEpisodes = (int) (_stmt.getLong(_columnIndexOfTotalEpisodes));
          }
          final Integer _tmpCurrentEpisodes;
          if (_stmt.isNull(_columnIndexOfCurrentEpisodes)) {
            _tmpCurrentEpisodes = null;
          } else {
            _tmpCurrentEpisodes = (int) (_stmt.getLong(_columnIndexOfCurrentEpisodes));
          }
          final String _tmpFormat;
          if (_stmt.isNull(_columnIndexOfFormat)) {
            _tmpFormat = null;
          } else {
            _tmpFormat = _stmt.getText(_columnIndexOfFormat);
          }
          final long _tmpSyncedAt;
          _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt);
          // Arguments follow the favorite insert column order.
          _item = new ProfileFavoriteCacheEntity(_tmpUserId,_tmpAnimeId,_tmpStatus,_tmpFavoritedAt,_tmpTitle,_tmpCoverUrl,_tmpReleaseYear,_tmpBangumiScore,_tmpIsFinished,_tmpTotalEpisodes,_tmpCurrentEpisodes,_tmpFormat,_tmpSyncedAt);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  /**
   * Runs the inherited body, which takes a user id and an episode id, in one transaction, so its
   * steps commit together or roll back together.
   */
  @Override
  public Object removeLocalWatchHistory(final String userId, final long episodeId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ProfileCacheDaoImpl.super.removeLocalWatchHistory(userId, episodeId, __cont), $completion);
  }

  /**
   * Runs the inherited clearing body for the user in one transaction.
   */
  @Override
  public Object clearLocalWatchHistory(final String userId,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ProfileCacheDaoImpl.super.clearLocalWatchHistory(userId, __cont), $completion);
  }

  /**
   * Runs the inherited per-user clearing body in a single transaction. If any step throws, the
   * writes already made in that body roll back.
   */
  @Override
  public Object clearUser(final String userId, final Continuation<? super Unit> $completion) {
    return DBUtil.performInTransactionSuspending(__db, (__cont) -> ProfileCacheDaoImpl.super.clearUser(userId, __cont), $completion);
  }
}
