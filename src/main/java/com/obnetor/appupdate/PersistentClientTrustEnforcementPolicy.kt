/*
 * Keeps the client trust enforcement mode as a StateFlow fed by a stored, nullable mode flow, and
 * uses initialMode whenever storage has nothing. setMode only writes through persistMode, so
 * modeFlow changes only after the stored flow emits the new value back.
 */
package com.obnetor.appupdate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PersistentClientTrustEnforcementPolicy(
    initialMode: ClientTrustEnforcementMode,
    storedMode: Flow<ClientTrustEnforcementMode?>,
    private val scope: CoroutineScope,
    private val persistMode: suspend (ClientTrustEnforcementMode) -> Unit,
) : ClientTrustEnforcementPolicy {
    /**
     * Collection starts eagerly in scope at construction, so modeFlow reads initialMode until
     * storage first emits; a stored null also maps back to initialMode, so emissions null then M
     * read initialMode then M.
     */
    private val modeState: StateFlow<ClientTrustEnforcementMode> =
        storedMode
            .map { it ?: initialMode }
            .stateIn(
                scope = scope,
                started = SharingStarted.Eagerly,
                initialValue = initialMode,
            )

    override val modeFlow: StateFlow<ClientTrustEnforcementMode>
        get() = modeState

    // Persists the new mode in the background; the stored flow feeds it back into modeFlow.
    fun setMode(mode: ClientTrustEnforcementMode) {
        // The caller gets no result or error back; if scope is already cancelled, the write never
        // runs.
        scope.launch {
            persistMode(mode)
        }
    }
}
