package com.obnetor.xfdm.domain.repository

import app.profile.ExamSubmission
import app.profile.ExamSubmissionDraft
import app.profile.ProfileResult
import app.profile.SubmissionResult

/**
 * The user's exam question submissions and the locally kept draft.
 */
interface ContentRepository {
    suspend fun clearDraft()

    suspend fun submit(draft: ExamSubmissionDraft): SubmissionResult

    suspend fun saveDraft(draft: ExamSubmissionDraft)

    suspend fun loadDraft(): ExamSubmissionDraft?

    suspend fun withdraw(id: String, expectedVersion: Int): SubmissionResult

    /**
     * show and expectedAttributionVersion are set together in one suspending call.
     */
    suspend fun setContributorVisibility(id: String, show: Boolean, expectedAttributionVersion: Int): SubmissionResult

    /**
     * A revision also takes an ExamSubmissionDraft, while withdraw does not.
     */
    suspend fun revise(id: String, expectedVersion: Int, draft: ExamSubmissionDraft): SubmissionResult

    suspend fun get(id: String): SubmissionResult

    suspend fun listMine(limit: Int, offset: Int): ProfileResult<ExamSubmission>
}
