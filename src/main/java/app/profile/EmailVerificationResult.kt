/*
 * Two outcomes of requesting email verification, matched exhaustively through the sealed
 * interface.
 */
package app.profile

sealed interface EmailVerificationResult {
    data class EmailVerificationSuccess(
        val alreadyVerified: Boolean,
        val expiresAt: String?,
        val maskedEmail: String?,
    ) : EmailVerificationResult

    data class EmailVerificationFailure(
        val code: String,
        val message: String,
        val retryAfterSeconds: Int? = null,
    ) : EmailVerificationResult
}
