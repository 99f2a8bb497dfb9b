package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class LoadDraftUseCase(
    private val repository: ContentRepository
) {
    /**
     * Takes no arguments; returns the result of loadDraft from ContentRepository without mapping.
     */
    suspend fun loadDraft() = repository.loadDraft()
}
