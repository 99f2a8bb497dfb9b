/*
 * Outcome of an exam: Success holds the score, pass state, wrong question ids and feedback, while
 * Failure holds only a code.
 */
package app.profile

sealed interface ExamResult {
    data class Success(
        val passed: Boolean,
        val score: Int,
        val maxScore: Int,
        val passRatio: Double,
        val wrongQuestionIds: List<Long>,
        val feedback: List<ProfileExamFeedback>
    ) : ExamResult

    data class Failure(val code: String) : ExamResult
}
