package com.obnetor.xfdm.domain.model.profile

/**
 * Gives the membership state of a profile: none, active, or lifetime.
 */
enum class ProfileMembershipState {
    None,
    Active,
    Lifetime,
}
