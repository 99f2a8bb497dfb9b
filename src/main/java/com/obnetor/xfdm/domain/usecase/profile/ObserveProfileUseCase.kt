/*
 * Non-suspending; returns the result of ProfileRepository.observePlayProgressRevision directly,
 * without transforming it.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class ObserveProfileUseCase(
    private val repository: ProfileRepository
) {
    fun observeProfile() = repository.observePlayProgressRevision()
}
