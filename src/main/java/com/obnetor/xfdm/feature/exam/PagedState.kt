package com.obnetor.xfdm.feature.exam

import app.profile.ExamSubmission

internal sealed interface ListContent {
    data object Loading : ListContent
    data class Error(val code: String) : ListContent
    /**
     * loadingMore defaults to false, so a fresh Content shows no further page loading.
     */
    data class Content(
        val submissions: List<ExamSubmission>,
        val hasMore: Boolean,
        val loadingMore: Boolean = false,
    ) : ListContent
}
