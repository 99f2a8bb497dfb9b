package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class FetchProfilesUseCase(private val repository: ContentRepository) {
    /**
     * Forwards to setContributorVisibility and returns its result; this layer does not check refresh or
     * limit.
     */
    suspend fun fetchProfiles(category: String, refresh: Boolean, limit: Int) =
        repository.setContributorVisibility(category, refresh, limit)
}
