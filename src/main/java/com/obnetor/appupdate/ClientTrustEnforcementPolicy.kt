package com.obnetor.appupdate

import kotlinx.coroutines.flow.StateFlow

interface ClientTrustEnforcementPolicy {
    val modeFlow: StateFlow<ClientTrustEnforcementMode>

    fun isStrictMode(): Boolean {
        // Reads the flow's current value. The result is true only for Strict.
        return modeFlow.value == ClientTrustEnforcementMode.Strict
    }
}
