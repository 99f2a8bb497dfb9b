/*
 * Sealed set of danmaku gate states, so a when needs no else branch; only Banned carries data, an
 * expiry string and optional reason.
 */
package com.obnetor.xfdm.feature.play

sealed interface DanmakuGateState {
    data object Checking : DanmakuGateState
    data object NotSignedIn : DanmakuGateState
    data object EmailNotVerified : DanmakuGateState
    data object EtiquetteRequired : DanmakuGateState
    data object ComprehensiveRequired : DanmakuGateState
    data class Banned(
        val expiresAt: String,
        val reason: String?
    ) : DanmakuGateState
}
