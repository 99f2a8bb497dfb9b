package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ExamSubmissionDraft
import com.obnetor.xfdm.domain.repository.ContentRepository

class UpdateExamRecordUseCase(
    private val repository: ContentRepository
) {
    /**
     * examId, index and draft go to revise unchanged; index is not range-checked.
     */
    suspend fun updateExamRecord(
        examId: String,
        index: Int,
        draft: ExamSubmissionDraft
    ) = repository.revise(examId, index, draft)
}
