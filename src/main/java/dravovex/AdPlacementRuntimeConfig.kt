/*
 * Per-placement settings in which only rewardDuration and dailyCap may be null.
 */
package dravovex

import java.time.Duration

data class AdPlacementRuntimeConfig(
    val enabled: Boolean,
    val rewardDuration: Duration?,
    val loadTimeout: Duration,
    val cooldown: Duration,
    val sessionCap: Int,
    val dailyCap: Int?,
)
