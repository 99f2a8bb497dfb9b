/*
 * Shared helpers for building proof outcomes. They are a dotted-name pattern, a mapping from
 * thrown errors to failure kinds by exact message text, and readers for a string-array result. In
 * that array, the first element is the value and an optional second element selects the
 * corroboration kind.
 */
package com.obnetor.xfdm.core.security

/**
 * Needs two or more dot-separated segments, each starting with a letter: "a.b_1" matches, while
 * "a" and "a.1b" do not.
 */
internal val QUALIFIED_NAME_PATTERN = Regex(
    "^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+$",
)

/**
 * Only an exact message match selects a specific failure, so a null, reworded or unknown message
 * becomes InvalidInput.
 */
internal fun toProofFailure(error: Throwable): ClientTrustProofFailure =
    when (error.message) {
        "client_trust_source_inconsistent" -> ClientTrustProofFailure.SourceInconsistent
        "client_trust_certificate_inconsistent" -> ClientTrustProofFailure.CertificateInconsistent
        "client_trust_certificate_unavailable" -> ClientTrustProofFailure.CertificateUnavailable
        "client_trust_source_unavailable" -> ClientTrustProofFailure.SourceUnavailable
        "client_trust_signing_unavailable" -> ClientTrustProofFailure.SigningUnavailable
        else -> ClientTrustProofFailure.InvalidInput
    }

/**
 * Reads index 0 directly, so an empty array throws instead of returning a value.
 */
internal fun Array<String>.resultValue(): String = this[0]

// A second element of "content" marks content corroboration; anything else, or none, means identity.
internal fun Array<String>.resultSourceCorroboration(): ClientTrustSourceCorroboration =
    if (getOrNull(1) == "content") {
        ClientTrustSourceCorroboration.Content
    } else {
        ClientTrustSourceCorroboration.Identity
    }
