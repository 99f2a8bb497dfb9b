/*
 * Success yields a proof id; failure a code and optional reason.
 */
package app.profile

sealed interface ProofResult {
    data class ProofSuccess(
        val proofId: String,
    ) : ProofResult

    data class ProofFailure(
        val code: String,
        val reason: String? = null,
    ) : ProofResult
}
