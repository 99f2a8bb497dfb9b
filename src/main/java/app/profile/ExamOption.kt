package app.profile

/**
 * One answer option of an exam question: its key (A, B, …) and text.
 */
data class ExamOption(
    val id: String,
    val text: String,
)
