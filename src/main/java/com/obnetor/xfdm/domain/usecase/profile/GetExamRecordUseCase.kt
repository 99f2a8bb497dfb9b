package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class GetExamRecordUseCase(
    private val repository: ContentRepository
) {
    /**
     * examId and index go to withdraw unchanged; index is not range-checked here.
     */
    suspend fun getExamRecord(
        examId: String,
        index: Int
    ) = repository.withdraw(examId, index)
}
