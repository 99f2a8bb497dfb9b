/*
 * Offers two paged reads that default to limit 20 and offset 0: getRecentList calls
 * loadContinueWatching, and getFavorites calls loadCachedContinueWatching.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class ProfileListUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getRecentList(
        limit: Int = 20,
        offset: Int = 0
    ) = repository.loadContinueWatching(limit, offset)

    suspend fun getFavorites(
        limit: Int = 20,
        offset: Int = 0
    ) = repository.loadCachedContinueWatching(limit, offset)
}
