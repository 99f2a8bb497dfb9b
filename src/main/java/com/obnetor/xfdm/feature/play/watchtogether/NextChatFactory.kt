/*
 * Submits a chat action to the given session and returns its outcome unchanged.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import com.obnetor.xfdm.domain.usecase.watchtogether.ValraLiaSession
import app.valralia.RoomAction
import app.valralia.RoomOutcome

internal suspend fun nextChatFactory(
    action: RoomAction.SendChatAction,
    next: ValraLiaSession,
): RoomOutcome = next.submit(action)
