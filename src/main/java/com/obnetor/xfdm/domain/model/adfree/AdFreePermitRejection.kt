/*
 * Enumerates the seven reasons an ad-free permit can be rejected.
 */
package com.obnetor.xfdm.domain.model.adfree

enum class AdFreePermitRejection {
    Malformed,
    TooLarge,
    UnknownKey,
    BadSignature,
    AccountMismatch,
    InstallationMismatch,
    Unavailable
}
