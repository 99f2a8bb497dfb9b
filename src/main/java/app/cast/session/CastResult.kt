package app.cast.session

/** Outcome of starting a cast. */
sealed interface CastResult {
    data object Success : CastResult

    data class Failure(val error: CastError) : CastResult
}
