/*
 * One-off outcomes of room actions; most are fixed cases for results that stayed unknown or
 * unconfirmed, and Failed carries an error with an optional retry delay.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.WatchTogetherError

sealed interface ValraLiaEffect {
    data object CreateRecoveredWithoutInvite : ValraLiaEffect
    data object CreateUnknown : ValraLiaEffect
    data object ResetInviteUnknown : ValraLiaEffect
    data object LeaveUnconfirmed : ValraLiaEffect
    data object CloseUnconfirmed : ValraLiaEffect
    data object InviteFormat : ValraLiaEffect
    data class Failed(
        val error: WatchTogetherError,
        val retryAfterSeconds: Int?,
    ) : ValraLiaEffect
}
