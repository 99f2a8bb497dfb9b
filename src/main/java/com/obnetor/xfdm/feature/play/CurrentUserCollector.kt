/*
 * Applies each session emission. The user id, or null when signed out, becomes the selected source
 * code, the main job is signalled, sign-in state is published, and the danmaku send gate is
 * checked again.
 */
package com.obnetor.xfdm.feature.play

import app.session.UserProfile
import kotlinx.coroutines.flow.update

class CurrentUserCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<UserProfile?> {
    override suspend fun emit(value: UserProfile?) = updateCurrentUser(value)

    suspend fun updateCurrentUser(user: UserProfile?) {
        model.setSelectedSourceCode(user?.id?.toString())
        // The result of trySend is ignored, so if the signal cannot be delivered it is dropped
        // without suspending.
        model.mainJob.trySend(Unit)
        model._uiState.update { it.copy(isSignedIn = user != null) }
        model.danmakuController.refreshDanmakuSendGate()
    }
}
