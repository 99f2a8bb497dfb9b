package com.obnetor.xfdm.domain.repository

import adfree.AdFreeEntitlementState
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncOutcome
import com.obnetor.xfdm.domain.model.adfree.AdFreeSyncTrigger
import kotlinx.coroutines.flow.Flow

interface AdFreeSyncRepository {
    /**
     * Records the highest trusted time seen for the current account's permit.
     */
    suspend fun setSyncTimestamp(elapsedMillis: Long)

    suspend fun requestSync(trigger: AdFreeSyncTrigger): AdFreeSyncOutcome

    suspend fun clearSyncState()

    val state: Flow<AdFreeEntitlementState>
}
