/*
 * Serves the FavoriteRepository contract from danmaku filter preferences. The favorites stream
 * emits the local blocklist and the favorite-id stream emits the reported danmaku ids, both as
 * sets. Adding a favorite marks an id as reported, and removing one blocks it locally, each
 * through a suspend write to UserPreferencesRepository.
 */
package com.obnetor.xfdm.data.repository.play

import com.obnetor.xfdm.core.datastore.UserPreferencesRepository
import com.obnetor.xfdm.domain.repository.FavoriteRepository
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class DanmakuLocalFilterRepositoryImpl @Inject constructor(
    private val userPreferences: UserPreferencesRepository
) : FavoriteRepository {

    // Flows are obtained once at construction and shared by every caller.
    private val localBlocklist: Flow<Set<Long>> =
        userPreferences.danmakuLocalBlocklistFlow.map { it.toSet() }

    /**
     * Stored ids are strings, so entries that do not parse as Long are dropped and duplicates
     * collapse; for example, ["12", "x", "12"] yields {12}.
     */
    private val reportedIds: Flow<Set<Long>> =
        userPreferences.danmakuLocalReportedIdsFlow.map { ids -> ids.mapNotNull(String::toLongOrNull).toSet() }

    override fun observeFavorites(): Flow<Set<Long>> = localBlocklist

    override fun observeFavoriteIds(): Flow<Set<Long>> = reportedIds

    override suspend fun addFavorite(id: Long) {
        userPreferences.markDanmakuReported(id)
    }

    override suspend fun removeFavorite(id: Long) {
        userPreferences.blockDanmakuLocally(id)
    }
}
