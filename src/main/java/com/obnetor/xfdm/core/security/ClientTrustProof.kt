/*
 * Holds a client-trust proof with its key id, timestamp and source corroboration, and only code in
 * this module can build one through the internal constructor. Equality, hashing and the string
 * form are written by hand over all four fields.
 */
package com.obnetor.xfdm.core.security

public class ClientTrustProof internal constructor(
    public val keyId: String,
    public val proof: ClientTrustProofValue,
    public val timestampEpochSeconds: Long,
    public val sourceCorroboration: ClientTrustSourceCorroboration,
) {
    /**
     * Two proofs are equal when all four fields match, and hashCode combines the same fields, so
     * equal proofs always hash alike.
     */
    override fun equals(other: Any?): Boolean =
        this === other ||
            (other is ClientTrustProof &&
                keyId == other.keyId &&
                proof == other.proof &&
                timestampEpochSeconds == other.timestampEpochSeconds &&
                sourceCorroboration == other.sourceCorroboration)

    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + proof.hashCode()
        result = 31 * result + timestampEpochSeconds.hashCode()
        result = 31 * result + sourceCorroboration.hashCode()
        return result
    }

    /**
     * The proof prints through ClientTrustProofValue.toString, so this string shows "[redacted]"
     * and never the proof text.
     */
    override fun toString(): String =
        "ClientTrustProof(keyId=$keyId, proof=$proof, timestampEpochSeconds=$timestampEpochSeconds, sourceCorroboration=$sourceCorroboration)"
}
