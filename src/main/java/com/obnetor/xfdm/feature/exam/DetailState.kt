/*
 * Detail screen state is loading, an error that keeps its submission id, or content whose
 * in-progress action and action error default to null.
 */
package com.obnetor.xfdm.feature.exam

import app.profile.ExamSubmission

internal sealed interface DetailState {
    data object Loading : DetailState
    data class Error(val submissionId: String, val code: String) : DetailState
    data class Content(
        val submission: ExamSubmission,
        val actionInProgress: DetailAction? = null,
        val actionError: DetailActionError? = null,
    ) : DetailState
}
