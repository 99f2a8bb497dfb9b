/*
 * Returns the result of ProfileRepository.getExamStatus unchanged; the use case adds no arguments
 * or mapping.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetCurrentProfileUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getCurrentProfile() = repository.getExamStatus()
}
