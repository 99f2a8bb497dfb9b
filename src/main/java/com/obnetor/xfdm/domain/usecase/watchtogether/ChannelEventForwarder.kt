/*
 * Hands each collected channel event straight to the session's onChannelEvent, suspending until
 * the session has handled it before the next is taken.
 */
package com.obnetor.xfdm.domain.usecase.watchtogether

import com.obnetor.xfdm.domain.model.watchtogether.ValraLiaChannelEvent
import kotlinx.coroutines.flow.FlowCollector

class ChannelEventForwarder(
    private val session: ValraLiaSession,
) : FlowCollector<ValraLiaChannelEvent> {
    override suspend fun emit(value: ValraLiaChannelEvent) {
        session.onChannelEvent(value)
    }
}
