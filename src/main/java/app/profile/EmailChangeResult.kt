/*
 * Two outcomes of an email change; a when over the sealed type covers both exhaustively.
 */
package app.profile

sealed interface EmailChangeResult {
    /**
     * Only rewardPoints must be given; the other fields default to false or null.
     */
    data class EmailChangeSuccess(
        val alreadyVerified: Boolean = false,
        val newEmail: String? = null,
        val previousEmail: String? = null,
        val rewardPoints: Int,
    ) : EmailChangeResult

    data class EmailChangeFailure(
        val code: String,
        val message: String,
    ) : EmailChangeResult
}
