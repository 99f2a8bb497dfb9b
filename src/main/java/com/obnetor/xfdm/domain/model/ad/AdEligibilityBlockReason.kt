/*
 * Reasons ad eligibility can be blocked, as plain enum constants without data.
 */
package com.obnetor.xfdm.domain.model.ad

enum class AdEligibilityBlockReason {
    PrivacyNotAccepted,
    RuntimeDisabled,
    AdFreePermit,
    AdFreeStateUnresolved,
    AdFreeClockUncertain,
    ActiveAdFreeLease,
    PlacementDisabled,
    InvalidPlacement,
}
