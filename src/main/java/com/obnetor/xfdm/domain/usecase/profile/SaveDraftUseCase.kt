package com.obnetor.xfdm.domain.usecase.profile

import app.profile.ExamSubmissionDraft
import com.obnetor.xfdm.domain.repository.ContentRepository

class SaveDraftUseCase(
    private val repository: ContentRepository
) {
    /**
     * The whole draft goes to saveDraft unchanged, with no local validation or mapping.
     */
    suspend fun saveDraft(
        draft: ExamSubmissionDraft
    ) = repository.saveDraft(draft)
}
