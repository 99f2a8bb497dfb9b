/*
 * Sealed outcome of a play-progress save, so an exhaustive when over the result must handle both
 * Success and Failure.
 */
package app.brasanex

import com.obnetor.xfdm.domain.model.play.SetPlayProgressFailureCode

sealed interface SetPlayProgressResult {
    data class Success(
        val animeId: Long,
        val episodeId: Long,
        val positionMs: Long,
        val autoCompleted: Boolean,
    ) : SetPlayProgressResult

    /**
     * remoteCode and retryAfterSeconds default to null when not supplied.
     */
    data class Failure(
        val code: SetPlayProgressFailureCode,
        val remoteCode: String? = null,
        val retryAfterSeconds: Int? = null,
    ) : SetPlayProgressResult
}
