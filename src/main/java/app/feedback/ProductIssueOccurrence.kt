/*
 * One occurrence entry nested in ProductIssueDetail, with every field required.
 */
package app.feedback

import java.time.Instant

data class ProductIssueOccurrence(
    val id: String,
    val kind: String,
    val details: String,
    val createdAt: Instant,
)
