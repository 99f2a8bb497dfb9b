/*
 * Forwards each collected session state into a producer scope, so a flow can be collected straight
 * into a channel-backed flow builder.
 */
package com.obnetor.xfdm.data.repository.user

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector
import app.session.UserSessionState

private class SessionStateSender(
    private val channel: ProducerScope<UserSessionState>,
) : FlowCollector<UserSessionState> {
    suspend fun sendState(value: UserSessionState) {
        // send suspends while the channel cannot accept the value, so upstream collection waits on
        // the consumer.
        channel.send(value)
    }

    override suspend fun emit(value: UserSessionState) = sendState(value)
}
