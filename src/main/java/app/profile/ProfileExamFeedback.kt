/*
 * Per-question feedback: the correct option list and an optional hint.
 */
package app.profile

data class ProfileExamFeedback(
    val questionId: Long,
    val correctAnswer: List<String>,
    val hint: String?,
)
