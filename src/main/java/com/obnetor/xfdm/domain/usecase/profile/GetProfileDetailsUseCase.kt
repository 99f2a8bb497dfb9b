/*
 * Passes username to ProfileRepository.getMyOrder and returns whatever that call yields, with no
 * mapping.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileDetailsUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getProfileDetails(
        username: String
    ) = repository.getMyOrder(username)
}
