package app.profile

/**
 * Success carries how many history rows were removed.
 */
sealed interface DeletePlayProgressResult {
    data class Success(val deletedCount: Int) : DeletePlayProgressResult

    data class Failure(val code: String, val message: String) : DeletePlayProgressResult
}
