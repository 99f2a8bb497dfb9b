/*
 * Tells the current session, if there is one, each time the network recovers; signals that arrive
 * with no session are dropped.
 */
package com.obnetor.xfdm.feature.play.watchtogether

import kotlinx.coroutines.flow.Flow

private class NetworkRecoveryWatcher(
    private val networkRecoveries: Flow<Unit>,
    private val model: WatchTogetherViewModel,
) {
    suspend fun run() {
        networkRecoveries.collect {
            model.session?.onNetworkRecovered()
        }
    }
}
