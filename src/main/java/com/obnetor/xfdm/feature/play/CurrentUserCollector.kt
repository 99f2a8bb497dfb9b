package com.obnetor.xfdm.feature.play

import account.CloudflareUserProfile
import kotlinx.coroutines.flow.update

class CurrentUserCollector(private val model: PlayViewModel) : kotlinx.coroutines.flow.FlowCollector<CloudflareUserProfile?> {
    override suspend fun emit(value: CloudflareUserProfile?) = updateCurrentUser(value)

    /**
     * Null means signed out: the selected source code becomes null and isSignedIn false.
     */
    suspend fun updateCurrentUser(user: CloudflareUserProfile?) {
        model.setSelectedSourceCode(user?.id?.toString())
        model.mainJob.trySend(Unit)
        model._uiState.update { it.copy(isSignedIn = user != null) }
        model.danmakuController.refreshDanmakuSendGate()
    }
}
