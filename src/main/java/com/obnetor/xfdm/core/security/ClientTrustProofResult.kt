/*
 * An attempt yields either a ClientTrustProof or a ClientTrustProofFailure reason.
 */
package com.obnetor.xfdm.core.security

public sealed interface ClientTrustProofResult {
    public data class ProofSucceeded(val value: ClientTrustProof) : ClientTrustProofResult
    public data class ProofFailed(val reason: ClientTrustProofFailure) : ClientTrustProofResult
}
