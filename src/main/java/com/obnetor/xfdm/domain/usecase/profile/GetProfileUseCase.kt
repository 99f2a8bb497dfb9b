/*
 * Returns the result of ProfileRepository.clearPlayProgress unchanged; getProfile takes no
 * arguments.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getProfile() = repository.clearPlayProgress()
}
