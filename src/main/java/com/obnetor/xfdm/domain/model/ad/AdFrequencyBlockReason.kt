/*
 * Reasons an ad is blocked by frequency limits or a detected clock rollback.
 */
package com.obnetor.xfdm.domain.model.ad

enum class AdFrequencyBlockReason {
    SessionCapReached,
    GlobalCooldownActive,
    PlacementCooldownActive,
    DailyCapReached,
    PlacementDailyCapReached,
    ClockRollbackDetected,
}
