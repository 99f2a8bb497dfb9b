/*
 * Suspending contract over exam submissions. Every call except listMine takes a user id. revise,
 * withdraw and setContributorVisibility also take an exam id, and submit and revise carry an
 * ExamSubmissionDraft.
 */
package com.obnetor.xfdm.data.supabase.profile

import app.profile.ExamSubmission
import app.profile.ExamSubmissionDraft
import app.profile.ProfileResult
import app.profile.SubmissionResult

/**
 * Suspending source of the user's exam question submissions.
 */
interface ProfileRemoteSource {
    suspend fun get(userId: String): SubmissionResult

    /**
     * Pages the caller's own submissions by limit and offset.
     */
    suspend fun listMine(limit: Int, offset: Int): ProfileResult<ExamSubmission>

    suspend fun setContributorVisibility(userId: String, showContributor: Boolean, examId: Int): SubmissionResult

    suspend fun revise(userId: String, examId: Int, draft: ExamSubmissionDraft): SubmissionResult

    suspend fun withdraw(userId: String, examId: Int): SubmissionResult

    suspend fun submit(userId: String, draft: ExamSubmissionDraft): SubmissionResult
}
