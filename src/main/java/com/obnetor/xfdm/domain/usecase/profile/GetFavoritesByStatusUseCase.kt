/*
 * Pages favorites by forwarding status, page number and page size to
 * ProfileRepository.loadFavorites.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.model.detail.FavoriteStatus
import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetFavoritesByStatusUseCase(
    private val repository: ProfileRepository
) {
    /**
     * A null status is passed through as is, and the page values are not checked here.
     */
    suspend fun getFavoritesByStatus(
        status: FavoriteStatus?,
        pageNo: Int,
        pageSize: Int
    ) =
        repository.loadFavorites(status, pageNo, pageSize)
}
