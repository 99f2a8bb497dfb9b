/*
 * Passes username to ProfileRepository.confirmEmailChange unchanged and returns that call's result
 * as is.
 */
package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ProfileRepository

class GetProfileHistoryUseCase(
    private val repository: ProfileRepository
) {
    suspend fun getHistory(
        username: String
    ) = repository.confirmEmailChange(username)
}
