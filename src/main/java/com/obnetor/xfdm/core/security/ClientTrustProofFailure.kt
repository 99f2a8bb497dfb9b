/*
 * Reasons a Client Trust proof could not be produced.
 */
package com.obnetor.xfdm.core.security

enum class ClientTrustProofFailure {
    InvalidInput,
    SourceUnavailable,
    SourceInconsistent,
    CertificateUnavailable,
    CertificateInconsistent,
    SigningUnavailable,
}
