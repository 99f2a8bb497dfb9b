/*
 * Feeds the observed session flow into a CurrentUserCollector. run suspends for as long as that
 * flow keeps emitting.
 */
package com.obnetor.xfdm.feature.play

import com.obnetor.xfdm.domain.usecase.user.ObserveSessionUseCase

class CurrentUserSubscription(private val observeCurrentUser: ObserveSessionUseCase, private val model: PlayViewModel) {
    suspend fun run() = observeCurrentUser.observeSession().collect(CurrentUserCollector(model))
}
