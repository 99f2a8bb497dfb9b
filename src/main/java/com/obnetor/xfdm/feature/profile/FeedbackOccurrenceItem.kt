/*
 * Adapts one issue occurrence into a feedback list entry, ordered by the occurrence's creation
 * instant.
 */
package com.obnetor.xfdm.feature.profile

import app.feedback.ProductIssueOccurrence
import java.time.Instant

internal data class FeedbackOccurrenceItem(
    val occurrence: ProductIssueOccurrence,
) : FeedbackListEntry {
    /**
     * The "occurrence:" prefix keeps these keys distinct from status update keys.
     */
    override val key: String = "occurrence:${occurrence.id}"
    override val timestamp: Instant
        get() = occurrence.createdAt
}
