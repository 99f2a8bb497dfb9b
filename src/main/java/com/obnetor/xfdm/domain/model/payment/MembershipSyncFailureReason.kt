/*
 * Gives why a membership sync failed, with ClaimsNotUpdated alongside rate-limit, network and
 * Unknown causes.
 */
package com.obnetor.xfdm.domain.model.payment

enum class MembershipSyncFailureReason {
    RateLimited,
    NetworkFailure,
    ClaimsNotUpdated,
    Unknown,
}
