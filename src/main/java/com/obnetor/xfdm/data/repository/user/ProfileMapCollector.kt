/*
 * Turns a session-state stream into a profile stream by forwarding each state's profile to the
 * downstream collector.
 */
package com.obnetor.xfdm.data.repository.user

import kotlinx.coroutines.flow.FlowCollector
import app.session.UserProfile
import app.session.UserSessionState

private class ProfileMapCollector(
    private val downstream: FlowCollector<UserProfile?>,
) : FlowCollector<UserSessionState> {
    override suspend fun emit(value: UserSessionState) {
        // Any state other than SignedIn emits null rather than being skipped.
        downstream.emit((value as? UserSessionState.SignedIn)?.profile)
    }
}
