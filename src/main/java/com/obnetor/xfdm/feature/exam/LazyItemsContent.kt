/*
 * Adds one card per submission to a lazy list, and tapping a card passes that submission's id to
 * onSelect.
 */
package com.obnetor.xfdm.feature.exam

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import app.profile.ExamSubmission

internal fun LazyListScope.submissionItems(
    list: List<ExamSubmission>,
    onSelect: (String) -> Unit,
) {
    items(list) { submission ->
        SubmissionCard(submission) {
            onSelect(submission.id)
        }
    }
}
