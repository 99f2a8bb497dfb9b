package com.obnetor.xfdm.core.security

/**
 * Sealed, so a `when` over Success and Failure needs no else branch.
 */
public sealed interface ClientTrustProofResult {
    public data class Success(val value: ClientTrustProof) : ClientTrustProofResult
    public data class Failure(val reason: ClientTrustProofFailure) : ClientTrustProofResult
}
