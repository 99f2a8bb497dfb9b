/*
 * Rewrites session states on their way downstream. A signed-in state is emitted once with the
 * synced profile, then a second time only if refreshing the user changed the avatar's local URI.
 * An error falls back to the locally stored user: the problem is reported and a cached SignedIn
 * state carrying an auth message is emitted. Without a stored user, the error is reported and
 * passed through. All other states pass unchanged.
 */
package com.obnetor.xfdm.data.repository.user

import com.obnetor.xfdm.core.observability.ProblemFeature
import com.obnetor.xfdm.core.observability.ProblemOperation
import kotlinx.coroutines.flow.FlowCollector
import app.observability.report
import app.session.UserSessionState

private class SessionStateTransformCollector(
    private val downstream: FlowCollector<UserSessionState>,
    private val impl: UserRepositoryImpl,
) : FlowCollector<UserSessionState> {

    override suspend fun emit(value: UserSessionState) {
        when (value) {
            is UserSessionState.SignedIn -> {
                val cached = impl.syncProfile(value.profile)
                // Emitting before refreshUser lets consumers show the synced profile without
                // waiting for the refresh.
                downstream.emit(value.copy(profile = cached, usingCache = false, authMessage = null))
                val refreshed = impl.refreshUser(cached)
                // Other refreshed fields alone never cause the second emission.
                if (refreshed.avatarLocalUri != cached.avatarLocalUri) {
                    downstream.emit(value.copy(profile = refreshed, usingCache = false, authMessage = null))
                }
            }
            is UserSessionState.Error -> {
                // Fall back to the locally cached user when the session could not be refreshed
                val cached = impl.loadCurrentUser()
                if (cached != null) {
                    impl.problemReporter.report(ProblemFeature.Auth, ProblemOperation.RefreshAuth)
                    val recovered = impl.recoverProfile(cached)
                    downstream.emit(
                        UserSessionState.SignedIn(
                            profile = recovered,
                            usingCache = true,
                            authMessage = "网络暂时不可用，已显示缓存内容",
                        ),
                    )
                    // Returning here skips reportAuthError and the original error emission.
                    return
                }
                impl.reportAuthError(value)
                downstream.emit(value)
            }
            else -> downstream.emit(value)
        }
    }
}
