/*
 * Forwards profileId to ProfileRepository.loadCachedAnimeWatchProgress and returns its result
 * without mapping.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileStatsUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getStats(profileId: Long) =
        repository.loadCachedAnimeWatchProgress(profileId)
}
