/*
 * Sealed set of six access gate states, so a when over them needs no else branch; only
 * UpdateRequired carries data.
 */
package com.obnetor.xfdm.feature.play

sealed interface AccessGateState {
    data object Refreshing : AccessGateState
    data object VerificationUnavailable : AccessGateState
    data object IntegrityRequired : AccessGateState
    data object ClientSessionUnavailable : AccessGateState
    data class UpdateRequired(val minimumVersionCode: Int?) : AccessGateState
    data object ServiceUnavailable : AccessGateState
}
