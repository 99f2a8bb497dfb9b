/*
 * Five named diagnostic cases for ad-free entitlement handling, with no fields or behaviour of
 * their own.
 */
package com.obnetor.xfdm.data.repository.ad

enum class AdFreeEntitlementDiagnostic {
    Expired,
    InvalidInterval,
    UnsupportedSource,
    ClockRollback,
    InvalidRewardDuration
}
