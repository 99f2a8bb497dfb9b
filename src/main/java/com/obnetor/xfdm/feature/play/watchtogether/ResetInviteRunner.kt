/*
 * Asks the room for a new invite code and reflects the result in the view model's UI state or
 * status.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaFailureAction
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaPolicy
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession
import kotlinx.coroutines.flow.update
import app.valralia.RoomAction
import app.valralia.RoomOutcome

private suspend fun resetInviteRunner(current: ValraLiaSession, vm: WatchTogetherViewModel) {
    val action = RoomAction.ResetInviteAction(current.roomId())
    // UI changes apply only if vm.session is still this same instance, so a late result can't
    // overwrite a newer room's code. A success with no invite code changes nothing.
    when (val outcome = current.submit(action)) {
        is RoomOutcome.SuccessOutcome -> if (vm.session === current) outcome.inviteCode?.let { invite ->
            vm.mutableUiState.update { it.copy(inviteCode = invite) }
        }
        is RoomOutcome.FailureOutcome -> when (ValraLiaPolicy.mapFailure(action, outcome.error)) {
            // An unknown result clears the code as possibly stale. The status notice is applied
            // even after a session switch.
            ValraLiaFailureAction.ResultUnknown -> {
                if (vm.session === current) vm.mutableUiState.update { it.copy(inviteCode = null) }
                vm.applyStatus(ValraLiaEffect.ResetInviteUnknown)
            }
            else -> vm.applyEnterError(outcome)
        }
    }
}
