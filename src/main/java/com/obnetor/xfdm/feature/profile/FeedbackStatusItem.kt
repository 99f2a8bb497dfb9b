/*
 * Adapts one issue status update into a feedback list entry, ordered by the update's creation
 * time.
 */
package com.obnetor.xfdm.feature.profile

import app.feedback.ProductIssueUpdate
import java.time.Instant

internal data class FeedbackStatusItem(
    val update: ProductIssueUpdate,
) : FeedbackListEntry {
    /**
     * Two updates with the same kind, time and body produce the same key.
     */
    override val key: String = "update:${update.kind}:${update.createdAt}:${update.body}"
    override val timestamp: Instant
        get() = update.createdAt
}
