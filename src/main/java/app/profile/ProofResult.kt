package app.profile

/**
 * Success yields only a proof id; Failure's reason is optional beside its code.
 */
sealed interface ProofResult {
    data class Success(
        val proofId: String,
    ) : ProofResult

    data class Failure(
        val code: String,
        val reason: String? = null,
    ) : ProofResult
}
