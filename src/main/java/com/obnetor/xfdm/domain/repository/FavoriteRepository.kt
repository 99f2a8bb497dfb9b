package com.obnetor.xfdm.domain.repository

import kotlinx.coroutines.flow.Flow

/**
 * Local danmaku filter: the locally blocked ids (observeFavorites) and the ids this user reported
 * (observeFavoriteIds); add and remove suspend.
 */
interface FavoriteRepository {
    fun observeFavorites(): Flow<Set<Long>>

    suspend fun addFavorite(dramaId: Long)

    suspend fun removeFavorite(dramaId: Long)

    fun observeFavoriteIds(): Flow<Set<Long>>
}
