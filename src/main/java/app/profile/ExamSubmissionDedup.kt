package app.profile

/**
 * ownSimilar is untyped, so callers must cast its elements themselves.
 */
data class ExamSubmissionDedup(
    val semantic: Boolean,
    val ownSimilar: List<Any>
)
