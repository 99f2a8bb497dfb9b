/*
 * Submits a close action for the session's room and sorts any failure with the shared policy. A
 * reconcile failure keeps the close request and shows an unconfirmed-close status. Any other
 * failure clears the request and reports an enter error.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.valralia.RoomAction.CloseAction
import app.valralia.RoomOutcome.FailureOutcome
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaFailureAction
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaPolicy
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession

private suspend fun runCloseRoom(
    model: WatchTogetherViewModel,
    current: ValraLiaSession,
) {
    val action = CloseAction(current.roomId())
    val outcome = current.submit(action)
    val failure = outcome as? FailureOutcome
    // Success leaves both the close request and the status untouched.
    if (
        failure != null &&
        ValraLiaPolicy.mapFailure(action, failure.error) != ValraLiaFailureAction.Reconcile
    ) {
        model.setCloseRequested(false)
    }
    if (failure != null) {
        if (ValraLiaPolicy.mapFailure(action, failure.error) == ValraLiaFailureAction.Reconcile) {
            model.applyStatus(ValraLiaEffect.CloseUnconfirmed)
        } else {
            model.applyEnterError(failure)
        }
    }
}
