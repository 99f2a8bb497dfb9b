/*
 * Sends the ProfileUpdateInput to ProfileRepository.updateProfile unchanged and returns that
 * call's result, with no local validation.
 */
package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ProfileUpdateInput
import com.obnetor.xfdm.domain.repository.ProfileRepository

class SaveProfileUseCase(
    private val repository: ProfileRepository
) {
    suspend fun saveProfile(
        input: ProfileUpdateInput
    ) = repository.updateProfile(input)
}
