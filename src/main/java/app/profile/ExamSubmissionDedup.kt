package app.profile

/**
 * ownSimilar lists the user's own earlier submissions that look alike.
 */
data class ExamSubmissionDedup(
    val semantic: Boolean,
    val ownSimilar: List<ExamSubmissionOwnSimilar>
)
