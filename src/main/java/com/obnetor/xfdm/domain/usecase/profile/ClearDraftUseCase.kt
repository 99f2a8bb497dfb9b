package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class ClearDraftUseCase(
    private val repository: ContentRepository
) {
    /**
     * Takes no arguments and returns the result of ContentRepository.clearDraft as is.
     */
    suspend fun clearDraft() = repository.clearDraft()
}
