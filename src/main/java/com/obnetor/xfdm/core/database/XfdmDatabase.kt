/*
 * Room database declaration that lists the eleven entity tables and exposes the six DAOs that
 * DatabaseModule provides; Room generates the concrete implementation at build time.
 */
package com.obnetor.xfdm.core.database

import androidx.room.Database
import androidx.room.RoomDatabase
import com.obnetor.xfdm.core.database.detail.AnimeDetailCacheEntity
import com.obnetor.xfdm.core.database.home.HomeFeedCacheEntity
import com.obnetor.xfdm.core.database.profile.LocalPlayProgressEntity
import com.obnetor.xfdm.core.database.profile.PlayProgressCheckpointEntity
import com.obnetor.xfdm.core.database.profile.ProfileCacheDao
import com.obnetor.xfdm.core.database.profile.ProfileContinueWatchingCacheEntity
import com.obnetor.xfdm.core.database.profile.ProfileFavoriteCacheEntity
import com.obnetor.xfdm.core.database.profile.ProfileFavoriteSummaryCacheEntity
import com.obnetor.xfdm.core.database.profile.UserBadgeCacheDao
import com.obnetor.xfdm.core.database.profile.UserBadgeCacheEntity
import com.obnetor.xfdm.core.database.profile.UserProfileCacheEntity
import com.obnetor.xfdm.core.database.search.SearchHistoryEntity
import com.obnetor.xfdm.core.database.snapshot.RemoteSnapshotCacheEntity
import detail.AnimeDetailCacheDao
import app.history.SearchHistoryDao
import homefeed.cache.HomeFeedCacheDao
import app.cache.room.RemoteSnapshotCacheDao

/**
 * version must equal the highest to-version among the migrations in DatabaseModule (MIGRATION_7_8
 * ends at 8), so a schema change to any entity needs a version bump and a matching migration
 * there. exportSchema writes each version's schema as JSON when the build sets a schema location,
 * and migrations can be checked against those files.
 */
@Database(
    entities = [
        AnimeDetailCacheEntity::class,
        HomeFeedCacheEntity::class,
        SearchHistoryEntity::class,
        UserProfileCacheEntity::class,
        ProfileContinueWatchingCacheEntity::class,
        ProfileFavoriteCacheEntity::class,
        ProfileFavoriteSummaryCacheEntity::class,
        LocalPlayProgressEntity::class,
        PlayProgressCheckpointEntity::class,
        UserBadgeCacheEntity::class,
        RemoteSnapshotCacheEntity::class,
    ],
    version = 8,
    exportSchema = true,
)
abstract class XfdmDatabase : RoomDatabase() {
    /**
     * Room implements each abstract getter, and DatabaseModule exposes each one to injection.
     */
    abstract val animeDetailCacheDao: AnimeDetailCacheDao
    abstract val homeFeedCacheDao: HomeFeedCacheDao
    abstract val profileCacheDao: ProfileCacheDao
    abstract val remoteSnapshotDao: RemoteSnapshotCacheDao
    abstract val searchHistoryDao: SearchHistoryDao
    abstract val userBadgeDao: UserBadgeCacheDao
}
