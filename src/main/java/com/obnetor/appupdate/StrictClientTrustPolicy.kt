package com.obnetor.appupdate

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object StrictClientTrustPolicy : ClientTrustEnforcementPolicy {
    /**
     * Constant flow that always reports strict enforcement, shared by every caller.
     */
    override val modeFlow: StateFlow<ClientTrustEnforcementMode> =
        MutableStateFlow(ClientTrustEnforcementMode.Strict).asStateFlow()
}
