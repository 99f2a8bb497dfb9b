package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class GetProfileSettingsUseCase(
    private val repository: ContentRepository
) {
    /**
     * username is forwarded unchanged to ContentRepository.get, and the result is
     * returned as is.
     */
    suspend fun getSettings(
        username: String
    ) = repository.get(username)
}
