package com.obnetor.xfdm.domain.usecase.profile

import com.obnetor.xfdm.domain.repository.ContentRepository

class GetExamRecordUseCase(
    private val repository: ContentRepository
) {
    /**
     * examId and index go to removeContentTag unchanged; index is not range-checked here.
     */
    suspend fun getExamRecord(
        examId: String,
        index: Int
    ) = repository.removeContentTag(examId, index)
}
