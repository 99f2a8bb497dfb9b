package com.obnetor.xfdm.domain.model.watchtogether

/** Closed server vocabulary with an unknown bucket. */
enum class ValraLiaTerminalReason {
    /**
     * Unknown takes any server reason that is not listed here.
     */
    HostClosed, FeatureDisabled, IdleTimeout, HardTtl, EmptyTimeout, HostLeaseExpired, Unknown
}
