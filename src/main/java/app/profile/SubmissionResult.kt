/*
 * Reports a submission outcome: the saved submission with replay and duplicate info, or an error
 * code with an optional retry delay.
 */
package app.profile

sealed interface SubmissionResult {
    data class Success(
        val submission: ExamSubmission,
        val replayed: Boolean,
        val dedup: ExamSubmissionDedup?
    ) : SubmissionResult

    data class Failure(
        val code: String,
        val retryAfterSeconds: Int? = null,
        val dedup: ExamSubmissionDedup? = null
    ) : SubmissionResult
}
