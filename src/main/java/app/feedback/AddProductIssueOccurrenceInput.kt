/*
 * Input for recording a further occurrence of an existing issue.
 */
package app.feedback

data class AddProductIssueOccurrenceInput(
    val issueId: String,
    val details: String?,
    val submissionKey: String,
)
