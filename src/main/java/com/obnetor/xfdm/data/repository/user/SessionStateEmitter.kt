/*
 * Loads the locally stored user and, if one exists, sends a fresh SignedIn state into the producer
 * channel; otherwise it sends nothing.
 */
package com.obnetor.xfdm.data.repository.user

import kotlinx.coroutines.channels.ProducerScope
import app.session.UserSessionState

private class SessionStateEmitter(
    private val impl: UserRepositoryImpl,
    private val channel: ProducerScope<UserSessionState>,
) {
    suspend operator fun invoke() {
        val user = impl.loadCurrentUser() ?: return
        channel.send(UserSessionState.SignedIn(user, false, null))
    }
}
