/*
 * Subscribes a create action for an episode through the repository and routes the outcome. A
 * success with a snapshot is dispatched as an enter result, and a success without one reports an
 * unknown-create status.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import app.valralia.RoomAction.CreateAction
import app.valralia.RoomOutcome.FailureOutcome
import app.valralia.RoomOutcome.SuccessOutcome
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaFailureAction
import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaPolicy

private suspend fun runCreate(
    model: WatchTogetherViewModel,
    episodeId: Long,
) {
    val create = CreateAction(episodeId)
    when (val outcome = model.repository.subscribe(create)) {
        is SuccessOutcome -> {
            if (outcome.snapshot == null) {
                model.applyStatus(ValraLiaEffect.CreateUnknown)
            } else {
                model.dispatchEnterResult(outcome)
            }
        }

        is FailureOutcome -> {
            // An unknown result may still have made a room, so recovery is given any room id
            // salvaged from the failure.
            if (
                ValraLiaPolicy.mapFailure(create, outcome.error) ==
                ValraLiaFailureAction.ResultUnknown
            ) {
                model.callRecoverCreate(outcome.salvagedRoomId)
            } else {
                model.applyEnterError(outcome)
            }
        }
    }
}
