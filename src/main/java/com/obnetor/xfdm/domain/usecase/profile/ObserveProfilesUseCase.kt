/*
 * Non-suspending; returns the result of ProfileRepository.observeProfile as is, without
 * transforming it.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class ObserveProfilesUseCase(
    private val repository: ProfileRepository
) {
    fun observeProfiles() = repository.observeProfile()
}
