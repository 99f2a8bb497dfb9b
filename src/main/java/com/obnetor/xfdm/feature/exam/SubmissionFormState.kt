/*
 * Holds the submission form's mode, draft, validation and sync flags, and derives the submit error
 * text from errorCode, retryAfterSeconds and ownSimilarCount.
 */
package com.obnetor.xfdm.feature.exam

import app.profile.ExamSubmissionDraft
import com.obnetor.xfdm.domain.model.profile.ExamSubmissionValidationError

internal data class SubmissionFormState(
    val mode: SubmissionMode,
    val draft: ExamSubmissionDraft,
    val showValidation: Boolean = false,
    val validationErrors: Set<ExamSubmissionValidationError> = emptySet(),
    val syncInFlight: Boolean = false,
    val errorCode: String? = null,
    val retryAfterSeconds: Int? = null,
    val ownSimilarCount: Int = 0,
    // The draft that was rejected as a duplicate.
    val duplicateRejectedDraft: ExamSubmissionDraft? = null,
) {
    val isRevising: Boolean
        get() = mode is SubmissionMode.Revise

    /**
     * Null while errorCode is null; otherwise errorMessage builds the base text, with
     * retryAfterSeconds passed along.
     */
    val submitErrorMessage: String?
        get() = errorCode?.let { code ->
            val base = errorMessage(code, retryAfterSeconds)
            // The pointer to the user's own submissions is appended only for duplicate_question
            // with ownSimilarCount above 0; a count of 0 leaves the base text.
            if (code == "duplicate_question" && ownSimilarCount > 0) {
                "$base。你之前也投过相近的题，可在「我的投稿」中查看"
            } else {
                base
            }
        }
}
