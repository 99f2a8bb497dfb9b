package com.obnetor.xfdm.domain.model.user

/** UI-facing membership state. */
enum class MembershipStatus {
    /**
     * Unknown stays apart from NonMember, so an unresolved state is not shown as non-member.
     */
    Unknown,

    Member,

    NonMember
}
