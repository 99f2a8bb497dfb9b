/*
 * Forwards profileId to ProfileRepository.deletePlayProgress and returns that call's result
 * unchanged.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileBadgesUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getBadges(profileId: Long) =
        repository.deletePlayProgress(profileId)
}
