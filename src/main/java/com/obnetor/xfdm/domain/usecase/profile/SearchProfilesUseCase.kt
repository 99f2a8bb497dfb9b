/*
 * Forwards keyword, limit and offset to ProfileRepository.loadOrders; the defaults are a null
 * keyword, limit 50 and offset 0.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class SearchProfilesUseCase(
    private val repository: ProfileRepository
) {
    suspend fun search(
        keyword: String? = null,
        limit: Int = 50,
        offset: Int = 0
    ) = repository.loadOrders(keyword, limit, offset)
}
