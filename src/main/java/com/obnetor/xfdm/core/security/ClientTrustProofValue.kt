package com.obnetor.xfdm.core.security

import java.util.Locale

@JvmInline
public value class ClientTrustProofValue private constructor(public val value: String) {
    // Keeps the proof out of logs and string output.
    override fun toString(): String = "[redacted]"

    public companion object {
        /**
         * Accepts 64 hex characters or 43 unpadded base64url characters, both encoding 32 bytes.
         */
        private val ENCODING_PATTERN = Regex(
            "^[0-9a-fA-F]{64}$|^[A-Za-z0-9_-]{43}$",
        )

        // 64-character hex proofs are normalized to lower case.
        public fun parse(value: String): ClientTrustProofValue {
            require(ENCODING_PATTERN.matches(value)) {
                "Client Trust proof encoding is invalid"
            }
            // Only the hex form has length 64, so base64url case is left intact.
            val normalized = if (value.length == 64) value.lowercase(Locale.US) else value
            return ClientTrustProofValue(normalized)
        }
    }
}
