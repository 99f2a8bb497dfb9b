package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.usecase.user.ObserveCurrentUserUseCase

class CurrentUserSubscription(private val observeCurrentUser: ObserveCurrentUserUseCase, private val model: PlayViewModel) {
    /**
     * Suspends while the current-user flow emits, feeding each value to CurrentUserCollector.
     */
    suspend fun run() = observeCurrentUser().collect(CurrentUserCollector(model))
}
