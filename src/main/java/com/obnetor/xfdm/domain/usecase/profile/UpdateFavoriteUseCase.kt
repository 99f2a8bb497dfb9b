/*
 * Passes a favorite update for a profile to the profile repository.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.repository.ProfileRepository

class UpdateFavoriteUseCase(private val repository: ProfileRepository) {
    /**
     * A null status reaches setAnimeFavorite unchanged.
     */
    suspend fun updateFavorite(profileId: Long, status: FavoriteStatus?) =
        repository.setAnimeFavorite(profileId, status)
}
