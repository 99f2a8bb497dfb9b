/*
 * Either this member watches, possibly able to claim control, or controls playback under an epoch.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

sealed interface ValraLiaAuthority {
    data class Watching(val reason: ValraLiaWatchReason, val canClaim: Boolean = false) : ValraLiaAuthority
    data class Controlling(val controlEpoch: Long, val leaseValid: Boolean) : ValraLiaAuthority
}
