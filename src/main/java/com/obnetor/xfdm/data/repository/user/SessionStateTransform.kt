/*
 * Collects the source session flow through SessionStateTransformCollector, so each state is synced
 * or recovered via the repository before reaching the given collector.
 */
package com.obnetor.xfdm.data.repository.user

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import app.session.UserSessionState

private class SessionStateTransform(
    private val source: Flow<UserSessionState>,
    private val impl: UserRepositoryImpl,
) {
    suspend operator fun invoke(collector: FlowCollector<UserSessionState>) {
        source.collect(SessionStateTransformCollector(collector, impl))
    }
}
