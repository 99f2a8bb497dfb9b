package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class WithdrawSubmissionUseCase(
    private val repository: ContentRepository
) {
    /**
     * id and expectedVersion go to withdraw unchanged; expectedVersion is not checked here.
     */
    suspend fun withdraw(
        id: String,
        expectedVersion: Int
    ) = repository.withdraw(id, expectedVersion)
}
