/*
 * Invokes the membership use case and feeds its flow to a MembershipCollector.
 */
package com.obnetor.xfdm.feature.play

class MembershipSubscription(private val observeMembership: com.obnetor.xfdm.domain.usecase.user.ObserveUserUseCase, private val model: PlayViewModel) {
    suspend fun run() = observeMembership().collect(MembershipCollector(model))
}
