/*
 * Forwards the String profileId to ProfileRepository.confirmEmailVerification and returns its
 * result unchanged.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileByIdUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getProfileById(profileId: String) =
        repository.confirmEmailVerification(profileId)
}
