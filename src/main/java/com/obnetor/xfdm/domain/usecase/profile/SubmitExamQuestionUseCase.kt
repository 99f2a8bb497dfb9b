package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ExamSubmissionDraft
import com.obnetor.xfdm.domain.repository.ContentRepository

class SubmitExamQuestionUseCase(private val repository: ContentRepository) {
    /**
     * Passes the draft to submit and returns whatever that call returns.
     */
    suspend fun submit(draft: ExamSubmissionDraft) = repository.submit(draft)
}
