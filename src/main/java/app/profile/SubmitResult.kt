/*
 * Success wraps the exam attempt; Failure has a code plus an optional retry delay and lock
 * details, all null by default.
 */
package app.profile

sealed interface SubmitResult {
    data class Success(val attempt: ProfileExamAttempt) : SubmitResult
    data class Failure(
        val code: String,
        val retryAfterSeconds: Int? = null,
        val lockedUntil: String? = null,
        val lockReason: String? = null
    ) : SubmitResult
}
