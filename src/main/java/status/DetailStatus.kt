package status

/**
 * Where the play page is with the anime detail it plays from.
 */
sealed interface DetailStatus {
    data object Loading : DetailStatus

    data object Loaded : DetailStatus

    /** The anime needs a passed exam before it plays. */
    data object ExamGate : DetailStatus

    /** The anime or its episodes were not found. */
    data object Empty : DetailStatus

    data class Failed(val message: String) : DetailStatus
}
