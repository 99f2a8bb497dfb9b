/*
 * Claims host on a session, then reports any failure and re-enters only if the model still holds
 * that session.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.valralia.RoomOutcome.FailureOutcome
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession

private suspend fun runClaimHost(
    model: WatchTogetherViewModel,
    current: ValraLiaSession,
) {
    val outcome = current.claimHost()
    // A result from a replaced session is dropped.
    if (outcome is FailureOutcome && model.session === current) model.applyEnterError(outcome)
    if (model.session === current) model.enterSession(current)
}
