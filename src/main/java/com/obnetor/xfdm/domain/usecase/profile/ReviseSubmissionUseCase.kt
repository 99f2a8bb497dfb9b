package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ExamSubmissionDraft
import com.obnetor.xfdm.domain.repository.ContentRepository

class ReviseSubmissionUseCase(
    private val repository: ContentRepository
) {
    /**
     * id, expectedVersion and draft go to revise unchanged; expectedVersion is not checked.
     */
    suspend fun revise(
        id: String,
        expectedVersion: Int,
        draft: ExamSubmissionDraft
    ) = repository.revise(id, expectedVersion, draft)
}
